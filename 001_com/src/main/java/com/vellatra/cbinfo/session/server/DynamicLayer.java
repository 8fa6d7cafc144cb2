package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;

import java.io.File;

/********************************************************************
 * Contains state for a dynamic layer.                              *
  *******************************************************************/
public class DynamicLayer {
	/**
	 * Holds the per-session state of one dynamic layer: its optional map file, imagemap settings
	 * and visibility.
	 */
	private static final JdafLogger logger = new JdafLogger(DynamicLayer.class);

	private String layerName = null;
	// Complete filename of mapfile (if this is a mapfile)
	private String layerFilename = null;

	private boolean createImagemap = false;
	/**
	 * Radius in pixels, default 20, used when the layer is set to create an imagemap.
	 */
	private int pointRadiusInPixel = 20;
	private String url = null;
	private String target = null;
	private String toolTip = null;
	private boolean visible = true; // Specifies if layer should be rendered to screen.
	private int level = 0;

	public DynamicLayer() {
		super();
	}

	public DynamicLayer (String layerName, String layerFilename) {
		super();
		this.layerName = layerName;
		this.layerFilename = layerFilename;
	}

	public DynamicLayer (int layerType,
			String layerName,
			String layerFilename,
			boolean createImagemap,
			int pointRadiusInPixel,
			String toolTip,
			String url) {

		this(layerName, layerFilename);
		this.createImagemap = createImagemap;
		this.pointRadiusInPixel = pointRadiusInPixel;
		this.toolTip = toolTip;
		this.url = url;


	}

	/**
	 * With removeFiles set, this deletes the layer file together with its .shp, .shx, .dbf and
	 * .qix companions, ignoring the result of each delete. The fields are cleared either way, so
	 * name, filename, url, target and tooltip return null afterwards.
	 */
	public void remove(boolean removeFiles) {

		if (removeFiles && layerFilename != null) {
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

		layerFilename = null;
		layerName = null;
		url = null;
		target = null;
		toolTip = null;

	}

	/**
	 *
	 * Indicates if debug logging is enabled.
	 */
	private  boolean isDebug() throws Exception{
        return GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.debug");
	}

	/**
	 *
	 * Logs a debug message.
	 */
	public void printlnDebug(String msg) throws Exception{
		// The local logger is used only when jdaf.debug is set, but ServerLog always gets the
		// message. Unlike the session manager's helpers, a failure here reaches the caller.
		if (isDebug() == true) {
			logger.debug(msg);
		}
		ServerLog.logDebug(this, null, msg, null);
	}


	/**
	 * @return Returns the createImagemap.
	 */
	public boolean isCreateImagemap() {
		return createImagemap;
	}
	/**
	 * @return Returns the layerFilename.
	 */
	public String getLayerFilename() {
		return layerFilename;
	}
	/**
	 * @return Returns the layerName.
	 */
	public String getLayerName() {
		return layerName;
	}
	/**
	 * @return Returns the pointRadiusInPixel.
	 */
	public int getPointRadiusInPixel() {
		return pointRadiusInPixel;
	}
	/**
	 * @return Returns the url.
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @return Returns the target.
	 */
	public String getTarget() {
		return target;
	}
	/**
	 * @return Returns the toolTip.
	 */
	public String getToolTip() {
		return toolTip;
	}
	/**
	 * @return Returns the visible.
	 */
	public boolean isVisible() {
		return visible;
	}
	/**
	 * @param visible The visible to set.
	 */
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
