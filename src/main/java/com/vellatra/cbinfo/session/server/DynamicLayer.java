/*
 * Holds the settings of one per-session map layer backed by files on disk: its name, base
 * filename, image-map options, tooltip, link, visibility and level. remove can delete the base
 * file together with its .shp, .shx, .dbf and .qix siblings, and then it clears the references.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;

import java.io.File;

public class DynamicLayer {
    private static final JdafLogger logger = new JdafLogger(DynamicLayer.class);

    private String layerName = null;
    private String layerFilename = null;

    private boolean createImagemap = false;
    /**
     * The radius defaults to 20 pixels and the layer starts visible at level 0 unless changed.
     */
    private int pointRadiusInPixel = 20;
    private String url = null;
    private String target = null;
    private String toolTip = null;
    private boolean visible = true;
    private int level = 0;


    public DynamicLayer() {
    }

    public DynamicLayer(String layerName, String layerFilename) {
        this.layerName = layerName;
        this.layerFilename = layerFilename;

    }

    /**
     * This constructor does not store layerType or set target. target stays null on every path
     * shown.
     */
    public DynamicLayer(int layerType, String layerName, String layerFilename, boolean createImagemap, int pointRadiusInPixel, String toolTip, String url) {

        this(layerName, layerFilename);

        this.createImagemap = createImagemap;
        this.pointRadiusInPixel = pointRadiusInPixel;
        this.toolTip = toolTip;
        this.url = url;
    }

    /**
     * Each file is checked for existence before it is deleted, and the result of the delete is not
     * checked. Names and links are cleared even when removeFiles is false, so afterwards the layer
     * no longer points to any file.
     */
    public void remove(boolean removeFiles) {
        if (removeFiles) {
            if (layerFilename != null) {
                File f = new File(layerFilename);
                if (f.exists()) {
                    f.delete();
                }

                f = new File(layerFilename + ".shp");
                if (f.exists()) {
                    f.delete();
                }

                f = new File(layerFilename + ".shx");
                if (f.exists()) {
                    f.delete();
                }

                f = new File(layerFilename + ".dbf");
                if (f.exists()) {
                    f.delete();
                }

                f = new File(layerFilename + ".qix");
                if (f.exists()) {
                    f.delete();
                }
                f = null;
            }
        }

        layerFilename = null;
        layerName = null;
        url = null;
        target = null;
        toolTip = null;
    }

    private boolean isDebug() throws Exception {
        return GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.debug");
    }

    /**
     * Always logs to ServerLog, and also to the class logger when jdaf.debug is set. Failures
     * while reading the setting reach the caller.
     */
    public void printlnDebug(String s) throws Exception {
        if (isDebug()) {
            logger.debug(s);
        }

        ServerLog.logDebug(this, null, s, null);
    }

    public boolean isCreateImagemap() {
        return createImagemap;
    }

    public String getLayerFilename() {
        return layerFilename;
    }

    public String getLayerName() {
        return layerName;
    }

    public int getPointRadiusInPixel() {
        return pointRadiusInPixel;
    }

    public String getUrl() {
        return url;
    }

    public String getTarget() {
        return target;
    }

    public String getToolTip() {
        return toolTip;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Tests only the .shp file and not the bare base name. Any exception while checking is
     * reported as false.
     */
    public boolean layerfileExists() {
        try {
            return (layerFilename != null) && new File(layerFilename + ".shp").exists();
        } catch (Exception e) {
            return false;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }


}
