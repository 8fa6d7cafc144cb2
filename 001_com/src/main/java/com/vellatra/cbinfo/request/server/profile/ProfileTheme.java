package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.pub.ProfileException;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Defines a theme specified in the profile file.
 */
public class ProfileTheme extends ConfigFile {
    private static final String IMG = "img";

    private static final String CHECKBUTTON = "checkbutton";

    private static final String RADIOBUTTON = "radiobutton";

    private static final String VISIBLE = "visible";

    private static final String AVAILABLE = "available";

    private static final String HIDDEN = "hidden";

    private static final String WMSCACHING = "wmscaching";

    private static final String SINGLETILE = "singletile";

    private static final String BUILDLAYER = "buildlayer";

    private static final String SRS = "srs";

    private static final String CONNECTION = "connection";

    private static final String THEME = "theme";

    private static final String LAYER = "layer";

    private static final String PUBLIC = "public";

    private static final String PREFEREDIMAGETYPE = "preferedimagetype";

    private static final String DOWNLOADABLE = "downloadable";

    private static final String GROUP = "group";

    private static final String HELPTEXT = "helptext";

    private static final String INITIALSTATE = "initialstate";

    private static final String SELECTABLE = "selectable";

    private static final String TYPE = "type";

    private static final String HELPURL = "helpurl";

    private static final String THEMESELECTOR = "themeselector";

    private static final String URL = "url";

    private static final String MAXSCALE = "maxscale";

    private static final String MINSCALE = "minscale";

    private static final String DISPLAYNAME = "displayname";

    private static final String MODULE = "module";

    private static final String DIR = "dir";

    private static final String CLIENTLAYERS = "clientlayers";

    private static final String[] INITIALSTATE_TEXT = { "visible", "hidden", "available" };

    public static final String[] BUTTON_TYPE = { "checkbutton", "radiobutton" };

    public static final int SCALE_UNDEFINED = -1;

    public static final int RENDERORDER_UNDEFINED = -1;

    private String name = null;

    private boolean selectable = false;

    private String srs = null;

    private String group = "";

    private String initialState = HIDDEN;

    private String displayName = "";

    private String buttonType = "";

    private String url = "";

    private String helpUrl = "";

    private String helpText = "";

    private double maxScale = SCALE_UNDEFINED;

    private double minScale = SCALE_UNDEFINED;

    private boolean downloadable = false;

    private String preferedImageType = null;

    private boolean isPublic = true;

    private String moduleName = null;

    private ThemeConnection themeConnection = null;

    private ClientLayers clientLayers = null;

    // If the theme is based on client layers, should it be built from
    // the server?
    private boolean buildLayer = false;

    // The order of this theme, independent of multigroup=0/1
    private int renderOrder = RENDERORDER_UNDEFINED;

    private String img = null;

    // If not set in the theme, the value is taken from the cbinfo.theme.wmscaching parameter
    private String wmsCachingType = null;

    // Should this theme always be rendered as a single tile?
    private boolean singleTile = false;

    private Vector<Layer> layerVec = null;

    private String stdErrorText = null;

    private Document themeDefinitionDoc = null;

    /**
     * Construct a new Theme object from configuration data.
     */
    public ProfileTheme(Node themeNode, Vector<ThemeGroup> themeGroups, HashSet usedLayerNames) throws Exception {
        // Reads the theme's attributes from the profile node, then its own definition file.
        // usedLayerNames is shared across themes and is updated here: each layer's lower-case name
        // is added, and a clash renames the layer. Any failure leaves as a plain Exception
        // prefixed with the theme name.
        try {
            if (themeNode == null) {
                throw new Exception("Theme not defined");
            }

            boolean hasVisibleElement = false;
            name = XMLTools2.getAttribute(themeNode, "name");
            String dir = XMLTools2.getAttribute(themeNode, DIR);
            moduleName = XMLTools2.getAttribute(themeNode, MODULE);
            CBInfoParam params = GlobalRessources.getInstance().getCBInfoParam();
            // The definition file is named after the theme, e.g. theme "roads" gives "roads.xml".
            // It is set here, before the definition copy is taken below.
            String filename = FileNames.getFilename(params, "cbinfo.themes.dir", dir, GlobalRessources.getInstance()
                    .getModuleManager(), moduleName, "themes", name + ".xml");
            setFilename(filename);

            // Prefix for the ProfileExceptions thrown below, so each message names the theme.
            stdErrorText = "Error in theme '" + name + "': ";

            // Underscores in theme names are rejected unless cbinfo.theme.allowunderscore is set.
            if (!CBInfoParam.getBooleanValue("cbinfo.theme.allowunderscore")) {
                if (name.indexOf("_") >= 0) {
                    throw new ProfileException(stdErrorText, 10);
                }
            }

            displayName = XMLTools2.getAttribute(themeNode, DISPLAYNAME);
            // A missing or non-numeric minscale or maxscale keeps SCALE_UNDEFINED (-1).
            minScale = getDoubleFromChild(themeNode, MINSCALE, minScale);
            maxScale = getDoubleFromChild(themeNode, MAXSCALE, maxScale);
            // Falls back to null only if reading the attribute throws.
            url = getString(themeNode, URL, null);

            // Get configuration data for the theme selector
            Node selectorNode = XMLTools2.getNode(themeNode, THEMESELECTOR);
            // Without a themeselector element the theme keeps its defaults: not selectable,
            // initial state hidden, empty group, help texts and button type, and img null.
            if (selectorNode != null) {
                helpUrl = XMLTools2.getNodeValue(selectorNode, HELPURL);
                helpText = XMLTools2.getNodeValue(selectorNode, HELPTEXT);
                img = XMLTools2.getNodeValue(selectorNode, IMG);

                String bt = XMLTools2.getAttribute(selectorNode, TYPE);
                setButtonType(bt);

                selectable = StringUtil.isTrue(XMLTools2.getNodeValue(selectorNode, SELECTABLE));

                String initialStateStr = XMLTools2.getNodeValue(selectorNode, INITIALSTATE);
                // Matching ignores case against visible, hidden and available; an empty value
                // keeps the default hidden.
                if ((initialStateStr != null) && !initialStateStr.equals("")) {
                    boolean legalState = false;
                    for (int i = 0; i < ProfileTheme.INITIALSTATE_TEXT.length; i++) {
                        if (initialStateStr.equalsIgnoreCase(ProfileTheme.INITIALSTATE_TEXT[i])) {
                            legalState = true;
                            initialStateStr = ProfileTheme.INITIALSTATE_TEXT[i];
                        }
                    }
                    if (!legalState) {
                        throw new ProfileException(stdErrorText + initialStateStr + " is not a legal initialstate value. "
                                + "It must be '" + VISIBLE + "', '" + HIDDEN + "' or '" + AVAILABLE + "'");
                    }
                    // Stored in its canonical lower-case form, so "Visible" is kept as "visible"
                    // and isDefaultOn reports true for it.
                    initialState = initialStateStr;
                }

                group = XMLTools2.getNodeValue(selectorNode, GROUP);
                // The group is checked against known groups only when themeGroups is given; an
                // unknown name fails with code 7.
                if ((group != null) && !group.equals("") && (themeGroups != null)) {
                    Iterator<ThemeGroup> i = themeGroups.iterator();
                    boolean exists = false;
                    while (i.hasNext() && !exists) {
                        String groupName = i.next().getName();
                        if (group.equals(groupName)) {
                            exists = true;
                        }
                    }

                    if (!exists) {
                        throw new ProfileException(stdErrorText + "Group name " + group, 7);
                    }
                }

                // Overrides display name in theme element!
                displayName = XMLTools2.getNodeValue(selectorNode, DISPLAYNAME);
            }
            downloadable = StringUtil.isTrue(XMLTools2.getNodeValue(themeNode, DOWNLOADABLE));

            preferedImageType = XMLTools2.getNodeValue(themeNode, PREFEREDIMAGETYPE);

            // Read config contents
            themeDefinitionDoc = getConfigDocCopy();
            Node themeDefinitionNode = XMLTools2.getNode(themeDefinitionDoc, THEME);

            // A definition without srs falls back to cbinfo.data.srs.
            srs = XMLTools2.getNodeValue(themeDefinitionNode, SRS);
            if (srs == null) {
                srs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs");
            }
            buildLayer = StringUtil.isTrue(XMLTools2.getNodeValue(themeDefinitionNode, BUILDLAYER));
            singleTile = StringUtil.isTrue(XMLTools2.getNodeValue(themeDefinitionNode, SINGLETILE));

            if (XMLTools2.getNodeValue(themeDefinitionNode, WMSCACHING) != null) {
                wmsCachingType = XMLTools2.getNodeValue(themeDefinitionNode, WMSCACHING);
            } else {
                wmsCachingType = params.getLocalStringValue("cbinfo.theme.wmscaching");
            }

            NodeList layers = XMLTools2.getNodeList(themeDefinitionNode, LAYER);
            layerVec = new Vector<Layer>();
            int l = layers.getLength();
            for (int i = 0; i < l; i++) {
                Node layerNode = layers.item(i);

                // Layer nodes are cast to Element, and each must carry a non-empty name.
                String layerName = ((Element) layerNode).getAttribute("name");
                if ((layerName == null) || layerName.equals("")) {
                    throw new Exception("Layer name in theme " + ((Element) themeNode).getAttribute("name") + " is null");
                }

                // Used names are stored in lower case; rename duplicates
                if (usedLayerNames.contains(layerName.toLowerCase())) {
                    // The suffix uses the set's size at this point and is appended again on each
                    // retry, e.g. with 5 names used "roads" becomes "roads-i5", then
                    // "roads-i5-i5". After 10 tries the last candidate is used even if it is still
                    // taken.
                    String newLayerName = layerName;
                    int count = 0;
                    do {
                        newLayerName = newLayerName + "-i" + usedLayerNames.size();
                        count++;
                    } while (usedLayerNames.contains(newLayerName.toLowerCase()) && (count < 10));
                    ((Element) layerNode).setAttribute("name", newLayerName);
                    usedLayerNames.add(newLayerName.toLowerCase());
                    println("Duplicate layer name '" + layerName + "' -> changing to '" + newLayerName + "'");
                } else {
                    usedLayerNames.add(layerName.toLowerCase());
                }
                Layer layer = new Layer(layerNode);
                layerVec.addElement(layer);
            }
            // Public unless the attribute is explicitly false; a missing attribute means public.
            isPublic = !StringUtil.isFalse(XMLTools2.getAttribute(themeDefinitionNode, PUBLIC));

            Node themeConnectionNode = XMLTools2.getNode(themeDefinitionNode, CONNECTION);
            if (themeConnectionNode != null) {
                themeConnection = new ThemeConnection(themeConnectionNode);
            }

            Node clientLayersNode = XMLTools2.getNode(themeDefinitionNode, CLIENTLAYERS);
            // Built even when there is no clientlayers element, so a constructed theme always has
            // a ClientLayers object.
            clientLayers = new ClientLayers(clientLayersNode);
        } catch (Exception e) {
            // The wrapper keeps the original stack trace but not the exception type, so callers no
            // longer receive a ProfileException or its code.
            Exception e2 = new Exception("Error in theme '" + name + "'. " + e);
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
    }

    public ProfileTheme(Node themeNode, HashSet usedLayerNames) throws Exception {
        this(themeNode, null, usedLayerNames);
    }

    public String toString() {
        return name;
    }

    protected void init() throws Exception {

    }

    /**
     * Returns the name of the group.
     */
    public String getGroup() {
        return group;
    }

    /**
     * Returns the logical name of the theme.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns true if the theme may be selected by the user.
     */
    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Returns true if the theme should be ON by default.
     */
    public boolean isDefaultOn() {
        return initialState.equals(VISIBLE);
    }

    /**
     * Sets the name of the group.
     */
    public void setGroup(String value) {
        group = value;
    }

    /**
     * Sets the logical name of the theme.
     */
    public void setName(String value) {
        name = value;
    }

    /**
     * Sets whether the theme is selectable by the user.
     */
    public void setSelectable(boolean value) {
        selectable = value;
    }

    /**
     * Returns the name av the theme used in the GUI.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the service URL from the theme
     */
    public String geturl() {
        return url;
    }

    /**
     * Returns an URL or URI that can be used as a link in the themeselector
     */
    public String getHelpUrl() {
        return helpUrl;
    }

    /**
     * Returns HTML that can be shown as a hint for the theme in the themeselector
     */
    public String getHelpText() {
        return helpText;
    }

    /**
     * Sets the name of the theme used in the GUI.
     */
    public void setDisplayName(String value) {
        displayName = value;
    }

    public String getButtonType() {
        return buttonType;
    }

    /**
     * A null or empty type means checkbutton. Unlike initialstate, the comparison is
     * case-sensitive, so "Checkbutton" fails with code 8.
     */
    public void setButtonType(String value) throws ProfileException {
        if ((value == null) || value.equals("")) {
            value = CHECKBUTTON;
        }

        if (!(value.equals(CHECKBUTTON) || value.equals(RADIOBUTTON))) {
            throw new ProfileException("This type is not allowed " + value, 8);
        }
        buttonType = value;
    }

    /**
     * Returns the default when the child is missing or its text does not parse as a number.
     */
    private double getDoubleFromChild(Node parent, String childName, double defaultValue) {
        double d;
        try {
            Node child = XMLTools2.getNode(parent, childName);
            if (child != null) {
                d = Double.valueOf(XMLTools2.getNodeValue(child));
            } else {
                d = defaultValue;
            }
        } catch (Exception ex) {
            d = defaultValue;
        }
        return d;
    }

    private String getString(Node n, String attribute, String defaultValue) {
        String s;
        try {
            s = XMLTools2.getAttribute(n, attribute);
        } catch (Exception ex) {
            s = defaultValue;
        }
        return s;
    }

    /** Returns the max scale where the theme is visible. */
    public double getMaxScale() {
        return maxScale;
    }

    /** Returns the min scale where the theme is visible. */
    public double getMinScale() {
        return minScale;
    }

    /** Sets the max scale where the theme is visible. */
    public void setMaxScale(double scale) {
        maxScale = scale;
    }

    /** Sets the min scale where the theme is visible. */
    public void setMinScale(double scale) {
        minScale = scale;
    }

    public String getInitialState() {
        return initialState;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    /**
     * Marks the theme as downloadable
     */
    public void setDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }

    /**
     * Returnerer true hvis theme indeholder et eller flere layers
     */
    public boolean hasLayers() {
        return (layerVec != null) && (layerVec.size() > 0);
    }

    /**
     * Returns a vector containing the layer-objects.
     */
    public Vector<Layer> getLayers() {
        return layerVec;
    }

    public Layer getLayerByName(String name) {
        // Exact, case-sensitive match returning the first hit, although duplicate detection in the
        // constructor ignores case. A null name gives null.
        for (int i = 0; (name != null) && (layerVec != null) && (i < layerVec.size()); i++) {
            Layer l = layerVec.get(i);
            if ((l != null) && name.equals(l.getName())) {
                return l;
            }
        }
        return null;
    }

    /**
     * Lets us manipulate the layer-vector
     */
    public void setLayers(Vector<Layer> layerVec) {
        // Stores the given vector itself, so later changes by the caller show through getLayers.
        this.layerVec = layerVec;
    }

    public String getPreferedImageType() {
        return preferedImageType;
    }

    public boolean isPublic() {
        return isPublic;
    }

    /**
     * Returnerer module-attributten til theme, hvis angivet
     */
    public String getModuleName() {
        return moduleName;
    }

    /**
     * Sætter module-attributten til theme
     */
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public ThemeConnection getThemeConnection() {
        return themeConnection;
    }

    /**
     * Gets the dynamic ClientLayer-objects that should
     * be associated with this theme (if it should be assed
     * as a client layer based theme)
     *
     * @return The clientlayers to be attached to the theme
     */
    public ClientLayers getClientLayers() {
        return clientLayers;
    }

    /**
     * The SRS in which this theme is defined
     */
    public String getSrs() {
        return srs;
    }

    /**
     * Sets the SRS
     */
    public void setSrs(String srs) {
        this.srs = srs;
    }

    /**
     * If the theme is based on client layers, should it be built from
     * the server?
     */
    public boolean isBuildLayer() {
        return buildLayer;
    }

    public String getWmsCachingType() {
        return wmsCachingType;
    }

    public void setWmsCachingType(String cachingType) {
        this.wmsCachingType = cachingType;
    }

    /**
     * Should the layer always be requested as a single tile image?
     */
    public boolean isSingleTile() {
        return singleTile;
    }

    public void setSingleTile(boolean singleTile) {
        this.singleTile = singleTile;
    }

    /**
     * Gets the copy of the configuration document the theme was read from.
     */
    public Document getThemeDefinitionDoc() {
        return themeDefinitionDoc;
    }

    /**
     * The order of this theme, independent of multigroup=0/1.
     *
     * @return The order of this theme, RENDERORDER_UNDEFINED if undefined.
     */
    public int getRenderOrder() {
        return renderOrder;
    }

    public void setRenderOrder(int renderOrder) {
        this.renderOrder = renderOrder;
    }

    public String getImg() {
        return img;
    }

    /**
     * @return first non-null datasource (if any)
     */
    public String getFirstDatasourceName() {
        // Skips blank datasource names and returns the first one trimmed; null when there are no
        // layers or none has a datasource.
        if ((layerVec != null) && (layerVec.size() > 0)) {
            for (Layer l : layerVec) {
                if ((l.getDatasourceName() != null) && !l.getDatasourceName().trim().equals("")) {
                    return l.getDatasourceName().trim();
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * @return first editable non-null datasource (if any)
     */
    public String getFirstEditableDatasourceName() {
        // Same as getFirstDatasourceName, but only editable layers count.
        if ((layerVec != null) && (layerVec.size() > 0)) {
            for (Layer l : layerVec) {
                if (l.isEditable() && (l.getDatasourceName() != null) && !l.getDatasourceName().trim().equals("")) {
                    return l.getDatasourceName().trim();
                }
            }
        } else {
            return null;
        }

        return null;
    }
}
