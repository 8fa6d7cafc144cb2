package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.cbinfo.request.pub.ProfileException;
import com.vellatra.cbinfo.request.server.mapserver.DOM2Map;
import com.vellatra.cbinfo.request.server.mapserver.DOM2Mapfile2;
import com.vellatra.cbinfo.request.server.mapserver.MapServerSymbolsAndFonts;
import com.vellatra.cbinfo.request.server.mapserver.MapServerUtils;
import com.vellatra.cbinfo.request.server.profile.query.Query;
import com.vellatra.cbinfo.request.server.profile.query.QueryCollection;
import com.vellatra.cbinfo.request.server.system.SystemUtils;
import com.vellatra.cbinfo.util.FontManager;
import com.vellatra.cbinfo.util.HttpUtil;
import com.vellatra.cbinfo.util.TempDir;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.exception.CbinfoConfigurationException;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.xml.DocumentCache;
import com.tormeria.lib.util.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * <p>Title: CBInfo Profile class</p>
 * <p>Description:
 * Contains methods to read a profile XML file and to build the site specific
 * XML mapfile.</p>
 */
public class Profile extends ConfigFile {

    private static final JdafLogger logger = new JdafLogger(Profile.class);

    // Tag names
    private static final String ANTIALIAS = "antialias";
    private static final String AUTOPROJECTION = "autoprojection";
    private static final String BUILDLAYER = "buildlayer";
    private static final String CBINFO_METADATA = "cbinfo-metadata";
    private static final String CLASS = "class";
    private static final String CLIENT = "client";
    private static final String CLIENTLAYERS = "clientlayers";
    private static final String COLOR = "color";
    private static final String COMMAND = "command";
    private static final String CONFIG = "config";
    private static final String CONNECTION = "connection";
    private static final String COPYRIGHT = "copyright";
    private static final int COPYRIGHTBUFFER = 2; // available for border, px
    private static final String DATASOURCE = "datasource";
    private static final String FEATUREDATASOURCE = "featuredatasource";
    private static final String DEBUG = "debug";
    private static final String DEFAULT = "default";
    private static final String DEFAULTEXTENT = "defaultextent";
    private static final String DEFAULTNAMES = "defaultnames";
    private static final String DEFAULTPAGE = "defaultpage";
    private static final String DEFAULTS = "defaults";
    private static final String DEFAULTTHEMES = "defaultthemes";
    private static final String DISPLAYNAME = "displayname";
    private static final String DOTLOG = ".log";
    private static final String DOWNLOADABLE = "downloadable";
    private static final String EDITABLE = "editable";
    private static final String EXTENT = "extent";
    private static final String FALSE = "false";
    private static final String FONT = "font";
    private static final String FORCE = "force";
    private static final String FULLEXTENT = "fullextent";
    private static final String GROUP = "group";
    private static final String HEIGHT = "height";
    private static final String IMAGETYPE = "imagetype";
    private static final String INTERNAL_COPYRIGHT = "internal-copyright";
    private static final String LABEL = "label";
    private static final String LAYER = "layer";
    private static final String LL = "ll";
    private static final String LR = "lr";
    private static final String MAP = "map";
    private static final String MAPFILENAME = "mapfilename";
    private static final String MAPFILEPARAMETERS = "mapfileparameters";
    private static final String MAPHEIGHT = "mapheight";
    private static final String MAPSIZE = "mapsize";
    private static final String MAPTEMPLATENAME = "maptemplatename";
    private static final String MAPWIDTH = "mapwidth";
    @Deprecated
    private static final String MASTERCSS = "mastercss";
    private static final String MAXEXTENT = "maxextent";
    private static final String MAXSCALE = "maxscale";
    private static final String METADATA = "metadata";
    private static final String MIMETYPE = "mimetype";
    private static final String MINSCALE = "minscale";
    private static final String MODULE = "module";
    private static final String MSDEBUG_ = "msdebug_";
    private static final String MULTISELECT = "multiselect";
    private static final String NAME = "name";
    private static final String OFF = "off";
    private static final String ON = "on";
    private static final String OUTLINECOLOR = "outlinecolor";
    private static final String OUTPUTFORMAT = "outputformat";
    private static final String OVERVIEWMAP = "overviewmap";
    private static final String PARENTTOOL = "parenttool";
    private static final String POSITION = "position";
    private static final String PROFILE = "profile";
    private static final String PROJECTION = "projection";
    private static final String QUERIES = "queries";
    private static final String QUERY = "query";
    private static final String QUERYFILE = "queryfile";
    private static final String RESOLUTIONS = "resolutions";
    private static final String RESULTLAYOUT = "resultlayout";
    private static final String RESULTSPAGE = "resultspage";
    private static final String SINGLETILE = "singletile";
    private static final String SIZE = "size";
    private static final String SKIN = "skin";
    private static final String SKINURL = "skinurl";
    private static final String SKINNAME = "skinname";
    private static final String SPATIALQUERY = "spatialquery";
    private static final String SPATIALQUERYFILE = "spatialqueryfile";
    private static final String SRS = "srs";
    private static final String STATUS = "status";
    private static final String STYLE = "style";
    private static final String TARGETSET = "targetset";
    private static final String TARGETSETFILE = "targetsetfile";
    private static final String THEME = "theme";
    private static final String THEMEGROUP = "themegroup";
    private static final String THEMEGROUPS = "themegroups";
    private static final String THEMES = "themes";
    private static final String TOOL = "tool";
    private static final String TOOLS = "tools";
    private static final String TRANSFORM = "transform";
    private static final String TRUE = "true";
    private static final String TRUETYPE = "truetype";
    private static final String TYPE = "type";
    private static final String UL = "ul";
    private static final String UR = "ur";
    private static final String URL = "url";
    private static final String WEBSETUP = "websetup";
    private static final String WIDTH = "width";
    private static final String WMSCACHING = "wmscaching";


    private ClientInfo clientInfo = null;
    private CopyRight copyRight = null;
    private Hashtable copyRightTexts;
    private String defaultImageMimeType = null;
    private String defaultMapFileName = null;
    private String defaultPage = ""; // map page, default value
    private Hashtable defaults = new Hashtable();
    private String displayName;
    private boolean extendedCopyRight = false;
    private String fullExtent;
    private long lastUpdateCheck = 0;
    private HashMap legendDataResult = new HashMap();
    private List<String> mapFileImageTypes = null;
    private NodeList mapFileNodes = null; // nodes below mapfile
    private MapSize mapSize;
    private String mapTemplateName = null; // map html-template absolute name (temp_dir/...)


    private String masterCSS = "";
    private String name; // profile name
    /**
     * Filled during buildXMLMap with the themes that are on by default.
     */
    private Vector onThemes; // top themes, default on
    private QueryCollection queryCollection = new QueryCollection();
    private String resultsPage = "";
    private String skinUrl = null;
    private String skinName = null;
    private Vector<ThemeGroup> themeGroups; // config doc themegroup
    private Vector<ThemeGroup> toplevelGroups; // themegroups on the top level
    private Hashtable themeNames; // maps theme/layer names and themes
    private Vector<ProfileTheme> themes; // config doc themes
    private RowMetadata themesCBInfoMetadataRM = null;
    private Vector tools; // on/off buttons and maps
    private RowMetadata toolsCBInfoMetadataRM = null;
    private String profileSrs = null; // SRS code for profile, ie. 32633
    private String wmsSrsList = null; // SRS code(s) for WMS (SRS + data SRS) ie. EPSG:32633
    // If true theme names will be used to layer and
    // group names in map-file instead of the layer name and the groups
    // defined in the maps..
    private boolean useDefaultLayerAndGroupNames = false;
    /**
     * Keyed by lower-cased layer name.
     */
    private Hashtable<String, ProfileTheme> layerToThemeMatrix = new Hashtable<String, ProfileTheme>();
    /**
     * Every mapfile written by createMapfile, kept so it can be deleted on rebuild or remove.
     */
    private List<String> usedMapfileNames = new ArrayList<String>();




    /**
     * Constructor.
     *
     * @param fileName   Profile name.
     * @throws Exception If any errors occur.
     */
    public Profile(String fileName) throws Exception {
        super(fileName);
        // The lower-cased base name is used in generated file names and in the patterns that
        // delete old mapfiles and legend files. For example, "Roads.xml" becomes "roads".
        name = FileNames.getNameWithoutExtension(fileName).trim().toLowerCase();
        init();
    }// Profile



    /**
     * Initiates and builds the profile.
     *
     * @throws Exception If any errors occur.
     */
    private void init() throws Exception {
        try {
            CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();

            // Init
            tools = new Vector();
            themes = new Vector();
            themeGroups = new Vector();
            toplevelGroups = new Vector();
            onThemes = new Vector();
            copyRightTexts = new Hashtable();
            mapTemplateName = FileNames.getAbsTempTemplateFilename(param);

            // Parse config XML document
            Document profileDoc = getConfigDocCopy();
            Node profileNode = XMLTools2.getNode(profileDoc, PROFILE);
            if (profileNode != null) {
                profileSrs = XMLTools2.getAttribute(profileNode, SRS);
                // The profile's srs attribute wins. An absent or empty attribute falls back to
                // cbinfo.map.srs.
                if (profileSrs == null || profileSrs.equals("")) {
                    profileSrs = param.getLocalStringValue("cbinfo.map.srs");
                }
                profileSrs = profileSrs.trim();
                // Builds the SRS list used in wms_srs metadata. Example: profile 25832 with
                // cbinfo.wms.srs "epsg:4326 epsg:25832" gives "EPSG:4326 EPSG:25832", because the
                // list already names the profile code. With "EPSG:4326" it gives "EPSG:25832
                // EPSG:4326".
                wmsSrsList = "EPSG:" + profileSrs;
                String epsgCodeList = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.srs");
                if (epsgCodeList != null && !epsgCodeList.equals("")) {
                    epsgCodeList = epsgCodeList.toUpperCase();
                    if (epsgCodeList.contains(wmsSrsList.toUpperCase())) {
                        wmsSrsList = epsgCodeList;
                    }
                    else wmsSrsList = wmsSrsList + " " + epsgCodeList;
                }

                Node mapNode = XMLTools2.getNode(profileNode, MAPSIZE);
                mapSize = new MapSize(mapNode);
                Node defNode = XMLTools2.getNode(profileNode, DEFAULTNAMES);
                if (defNode != null) {
                    useDefaultLayerAndGroupNames = (StringUtil.isTrue(XMLTools2.getNodeValue(defNode)));
                }
                displayName = XMLTools2.getAttribute(profileNode, DISPLAYNAME);
                defaultPage = XMLTools2.getAttribute(profileNode, DEFAULTPAGE);

                // Order matters. Theme groups must exist before parseThemes, because addTheme
                // looks groups up by name. buildProfile runs last because it needs the themes, the
                // mapfile parameters (fullExtent, mapFileNodes) and profileSrs.
                parseTools(profileNode);
                parseThemegroups(profileNode);
                parseThemes(profileNode);
                parseCopyright(profileNode);
                parseMapfileParams(profileNode);
                parseWebSetup(profileNode);
                parseQueries(profileNode);
                parseClient(profileNode);

                buildProfile();
            }
        }
        catch (Exception e) {
            // The wrapper adds the profile name and keeps the original stack trace. The cause is
            // only kept as text in the message.
            Exception e2 = new Exception("Error in profile '" + name + "'. " + e);
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
    }// init



    /**
     * Caches a legend result per layers string. Null arguments, or a call after remove(), are
     * ignored.
     */
    public synchronized void addLegendeDataResult(String layers, PCollection result) {
        if (legendDataResult != null && layers != null && result != null) {
            legendDataResult.remove(layers);
            legendDataResult.put(layers, result);
        }
    }



    public void setlastUpdateCheckTimestamp(long timestamp) {
        lastUpdateCheck = timestamp;
    }



    public Hashtable<String, ProfileTheme> getLayerToThemeMatrix() {
        return layerToThemeMatrix;
    }



    /**
     * Files from the previous build are deleted before the new mapfile is written. The template
     * comes last.
     */
    public synchronized void buildProfile() throws Exception {
        checkIfRemoved();
        deleteMapfiles();
        buildMapfile();
        buildTemplate();
    }// buildProfile;


    /**
     * Returns the largest maxscale over the theme's layers, or -1 when there is no usable bound. A
     * layer without maxscale makes the theme unbounded above. Its Double.MAX_VALUE sentinel cannot
     * be exceeded, so the result is -1. Unparseable values are skipped. Only values above zero
     * count. Example: 5000 and 20000 give 20000.
     */
    public double calcThemeMaxScale(Element themeElm) throws Exception {
        checkIfRemoved();
        double largestMaxScale = Double.MIN_VALUE;

        NodeList layerNL = XMLTools2.getNodeList(themeElm, LAYER);
        for (int i = 0; layerNL != null && i < layerNL.getLength(); i++) {
            Node layerNode = layerNL.item(i);

            Node maxScaleNode = XMLTools2.getNode(layerNode, MAXSCALE);
            if (maxScaleNode != null) {
                try {
                    double max = Double.parseDouble(XMLTools2.getNodeValue(maxScaleNode));
                    if (max > largestMaxScale) largestMaxScale = max;
                }
                catch (Exception e) {
                    // ignore
                }


            }
            else {
                largestMaxScale = Double.MAX_VALUE; // layers with no maxscale given
            }
        }

        if (largestMaxScale != Double.MIN_VALUE && largestMaxScale != Double.MAX_VALUE)
            return largestMaxScale;
        else
            return -1;
    }// calcThemeMaxScale



    /**
     * Returns the smallest minscale over the theme's layers, or -1. Unparseable values are
     * skipped. Example: 1000 and 500 give 500. A layer without minscale sets the Double.MIN_VALUE
     * sentinel, which only a later value of zero or less can undercut. Otherwise the result is -1.
     */
    public double calcThemeMinScale(Element themeElm) throws Exception {
        checkIfRemoved();
        double smallestMinScale = Double.MAX_VALUE;

        NodeList layerNL = XMLTools2.getNodeList(themeElm, LAYER);
        for (int i = 0; layerNL != null && i < layerNL.getLength(); i++) {
            Node layerNode = layerNL.item(i);

            Node minScaleNode = XMLTools2.getNode(layerNode, MINSCALE);
            if (minScaleNode != null) {
                try {
                    double min = Double.parseDouble(XMLTools2.getNodeValue(minScaleNode));

                    if (min < smallestMinScale) smallestMinScale = min;
                }
                catch (Exception e) {
                    // ignore
                }


            }
            else {
                smallestMinScale = Double.MIN_VALUE;
            }
        }

        if (smallestMinScale != Double.MAX_VALUE && smallestMinScale != Double.MIN_VALUE)
            return smallestMinScale;
        else
            return -1;
    }// calcThemeMinScale



    /**
     * Create a new DOM2Map file object (uses DOM2Map class).
     *
     * @param doc               XML mapfile
     * @param param             CBInfo parameters
     * @param ppi               resolution in pixels per inch
     * @return Absolute mapfilename
     * @throws FileNotFoundException
     * @throws UnsupportedEncodingException
     * @throws Exception            If any errors occur.
     */
    public synchronized String createMapfile(Document doc, CBInfoParam param, int ppi) throws FileNotFoundException, UnsupportedEncodingException, Exception, IOException {
        String filename = FileNames.getAbsTempMapFilename(param, name, ppi, MAP);
        File outFile = new File(filename);

        String encoding = param.getLocalStringValue("cbinfo.mapserver.mapfile.encoding");
        // The web metadata's mapfile_encoding overrides the parameter. The key is matched
        // lower-case because metadata2Properties lower-cases names.
        String metadata = XMLTools2.getNodeValue(doc, "//web/metadata");
        if (metadata != null) {
            Properties p = metadata2Properties(metadata);
            if (p.getProperty("mapfile_encoding") != null) {
                encoding = p.getProperty("mapfile_encoding");
            }
        }
        // Use latin-1 unless the oldstyle mapfile generator is enabled
        if (!param.getLocalBooleanValue("cbinfo.mapserver.mapfile.oldstyle")) {
            // Any cbinfo.mapserver.mapfile.encoding value or mapfile_encoding metadata read above
            // only takes effect when the oldstyle generator flag is on.
            encoding = "ISO-8859-1";
        }

        // Make sure symbol and fontset resources are up to date
        if (!param.getLocalBooleanValue("cbinfo.mapserver.resources.oldstyle")) {
            MapServerSymbolsAndFonts.regenerateResourcesIfNeeded();
        }

        // Create MapServer script file
        if (param.getLocalBooleanValue("cbinfo.profile.buildmapfile")) {
            // The file is written only when cbinfo.profile.buildmapfile is on. The name is still
            // returned and recorded either way. Closing pw in finally also closes the stream
            // beneath it, including on failure.
            FileOutputStream output = new FileOutputStream(outFile);
            OutputStreamWriter outWriter;
            try {
                outWriter = new OutputStreamWriter(output, encoding);
            }
            catch (Exception e) {
                output.close();
                throw e;
            }
            PrintWriter pw = new PrintWriter(outWriter);
            try {

                // MapServer output is scaled against 96 ppi. For example, ppi 192 gives 2.0. A ppi
                // of 0 or less gives 1.
                double scale = ppi > 0 ? ppi /96f : 1;

                // Fall back to the oldstyle mapfile generator if configured (MapServer 5 or older)
                if (CBInfoParam.getInstance().getLocalBooleanValue("cbinfo.mapserver.mapfile.oldstyle")
                    && MapServerUtils.mapserverVersionMajor() <= 5) {

                    // The old generator scales by itself only when MapServer is not set to use
                    // resolution.
                    boolean doScale = !GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.mapserver.useresolution");
                    outWriter.append("# MapServer mapfile generated on " + SystemUtils.iso8601millis(System.currentTimeMillis()) + "\n");
                    outWriter.append("# Using oldstyle mapfile generator (MapServer 5 only)\n");

                    // oldstyle mapfile generator
                    DOM2Map mapfileConverter = new DOM2Map(pw, doScale);
                    // The oldstyle generator is chosen only when the flag is on and MapServer's
                    // major version is 5 or less. Otherwise the new generator runs even if the
                    // flag is set.
                    mapfileConverter.echo(param, doc, (float) scale);

                }
                else {
                    // new style mapfile generator
                    DOM2Mapfile2 mapfileConverter = new DOM2Mapfile2(getName(), param, pw, scale, MapServerUtils.mapserverVersionMajor());
                    mapfileConverter.dump(doc);
                }
            }
            catch (Exception e) {
                logger.error("Caught exception", e);
                throw e;
            }
            finally {
                pw.close();
            }
        }

        // Each file name is recorded once, so deleteMapfiles removes every generated mapfile on
        // the next build or on remove().
        boolean found = false;
        for (int i = 0; i < usedMapfileNames.size() && !found; i++) {
            found = usedMapfileNames.get(i).equals(filename);
        }
        if (!found) usedMapfileNames.add(filename);

        return filename;
    }// createMapfile



    public void putDefaultValue(String context, String name, String value) {
        if (defaults == null) {
            defaults = new Hashtable();
        }
        Properties p = (Properties) defaults.get(context.toLowerCase());
        if (p == null) {
            p = new Properties();
            defaults.put(context.toLowerCase(), p);
        }
        p.put(name.toLowerCase(), value);
    }



    /**
     * Releases all state. Afterwards, calls guarded by checkIfRemoved fail. The parent's remove()
     * runs last.
     */
    public synchronized void remove() throws Exception {
        if (!isRemoved()) println("Removing profile '" + getName() + "'");
        setIsRemoved();

        if (themeNames != null) {
            themeNames.clear();
            themeNames = null;
        }
        mapFileNodes = null; // nodes below mapfile
        defaultMapFileName = null;
        mapTemplateName = null;
        mapSize = null;
        fullExtent = null;
        copyRight = null;

        // Deletion must happen before the list is nulled, because deleteMapfiles reads it.
        if (usedMapfileNames != null) {
            deleteMapfiles();
            usedMapfileNames = null;
        }

        if (legendDataResult != null) {
            legendDataResult.clear();
            legendDataResult = null;
        }

        name = null;
        displayName = null;
        tools = null;
        masterCSS = null;
        defaultPage = null;
        if (themes != null) {
            themes.clear();
            themes = null;
        }
        if (themeGroups != null) {
            themeGroups.clear();
            themeGroups = null;
        }
        if (onThemes != null) {
            onThemes.clear();
            onThemes = null;
        }

        if (queryCollection != null) {
            queryCollection.remove();
            queryCollection = null;
        }

        super.remove();
    }// remove



    /**
     * Returns client info from the profile configuration file.
     *
     * @return Client info.
     */
    public ClientInfo getClientInfo() {
        return clientInfo;
    }// getter



    /**
     * Returns copyright action attribute.
     *
     * @return Copyright action attribute.
     * @throws Exception If any errors occur.
     */
    public String getCopyRightAction() throws Exception {
        checkIfRemoved();
        return copyRight.getCopyRightAction();
    }// getCopyRightAction



    /**
     * Returns top left corner x and y values and text width and height.
     * <p/>
     * Returned array has following values:
     * 0: x
     * 1: y
     * 2: width
     * 3: height
     * @param s     String that will be drawn
     * @param mapW  map width
     * @param mapH  map height
     * @return Following values in an array of longs:0: x, 1: y, 2: width, 3: height
     * @throws Exception If any errors occur.
     */
    public long[] getCopyRightBounds(String s, long mapW, long mapH) throws Exception {
        checkIfRemoved();
        long[] res = new long[4];

        // Font metrics come from the cbinfo.fontset font manager. Index 2 is used as the text
        // width and index 3 as the height.
        int[] metrics = FontManager.getInstance(CBInfoParam.getStringValue("cbinfo.fontset")).getStringBounds(copyRight.getFontName(), copyRight.getFontSize(), s);
        long w = metrics[2];
        long h = metrics[3];


        for (int j = 0; j < 4; res[j++] = 0L) ;// initialize
        res[2] = w;
        res[3] = h;

        if (s != null) {
            switch (copyRight.getCopyRightPosition()) {
                case CopyRight.COPYRIGHT_UPPERLEFT:
                    res[0] = 1;
                    res[1] = 1;
                    break; // UL

                case CopyRight.COPYRIGHT_LOWERLEFT:
                    res[0] = 1;
                    res[1] = mapH - h - COPYRIGHTBUFFER - 1;
                    break; // LL

                case CopyRight.COPYRIGHT_UPPERRIGHT:
                    res[0] = mapW - w;
                    res[1] = 1;
                    break; // UR

                case CopyRight.COPYRIGHT_LOWERRIGHT:
                    res[0] = mapW - w;
                    res[1] = mapH - h - COPYRIGHTBUFFER - 1;
                    break; // LR
            }
        }

        return res;
    }// getCopyRightBounds



    /**
     * Reads copyright info from the profile configuration file
     * and returns it in MapServers internal format.
     *
     * @param size Wanted width and height of map, in
     *             format 'width+height' or 'width height'.
     * @return Copyright info in MapServers format, ex. '2+2'.
     * @throws Exception If any errors occur.
     */
    public String getCopyRightPosition(String size) throws Exception {
        checkIfRemoved();
        if (extendedCopyRight) {
            int x;
            int y;
            String[] xy = null;

            if (size.indexOf("+") > -1) {
                xy = size.split("\\+");
            }
            else {
                xy = size.split(" ");
            }

            x = Integer.parseInt(xy[0]);
            y = Integer.parseInt(xy[1]);

            switch (copyRight.getCopyRightPosition()) {
                case CopyRight.COPYRIGHT_UPPERLEFT:
                    return "2+2";
                case CopyRight.COPYRIGHT_LOWERLEFT:
                    // Example: size "800+600" gives "2+598" for LL, "798+2" for UR and "798+598"
                    // for LR.
                    return "2+" + (y - COPYRIGHTBUFFER);
                case CopyRight.COPYRIGHT_UPPERRIGHT:
                    return (x - COPYRIGHTBUFFER) + "+" + COPYRIGHTBUFFER;
                case CopyRight.COPYRIGHT_LOWERRIGHT:
                    return (x - COPYRIGHTBUFFER) + "+" + (y - COPYRIGHTBUFFER);
            }
        }
        return null;
    }// getCopyRightPosition



    /**
     * Get copyright text from theme element in profile configuration file.
     *
     * @param layers   layers
     * @return Copyright text or an empty string.
     * @throws Exception If any errors occur.
     */
    public String getCopyRightText(String layers) throws Exception {
        checkIfRemoved();
        return getCopyRightText(layers, false);
    }// getCopyRightText



    /**
     * Get copyright text from theme element in profile configuration file.
     *
     * @param layers   layers
     * @param urlEncode Indicator used to URL-encode text or not
     * @return Copyright text or an empty string.
     * @throws Exception If any errors occur.
     */
    public String getCopyRightText(String layers, boolean urlEncode) throws Exception {
        checkIfRemoved();
        // Layers are separated by "+" or spaces, so "roads+rivers parks" yields roads, rivers and
        // parks. A null string throws NullPointerException.
        StringTokenizer st = new StringTokenizer(layers, "+ ");
        int nTokens = st.countTokens();
        String[] layerArr = new String[nTokens];

        int i = 0;
        while (st.hasMoreTokens()) {
            layerArr[i++] = st.nextToken().trim();
        }

        return getCopyRightText(layerArr, urlEncode);
    }// getCopyRightText



    /**
     * Get copyright text from theme element in profile configuration file.
     *
     * @param layers   String[] with layers 
     * @param urlEncode Indicator used to URL-encode text or not
     * @return Copyright text or an empty string.
     * @throws Exception If any errors occur.
     */
    public String getCopyRightText(String[] layers, boolean urlEncode) throws Exception {
        checkIfRemoved();

        // When there is no text table, this always returns an empty string.
        if (copyRightTexts == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();

        // The combined array puts on-themes first and the requested layers after them. Duplicates
        // are harmless, because the text loop below adds each part once.
        Vector ot = getOnThemes(layers);
        if (ot.size() > 0) {
            int onThemesSize = ot.size();
            String[] newArray = (String[]) ot.toArray(new String[onThemesSize + layers.length]);
            System.arraycopy(layers, 0, newArray, onThemesSize, layers.length);
            layers = newArray;
        }

        for (int i = 0; i < layers.length; i++) {
            String delimiter = ", ";
            if (layers[i] != null && copyRightTexts.containsKey(layers[i])) {
                String t = (String) copyRightTexts.get(layers[i]);
                String[] parts = t.split(delimiter);
                // remove duplicate copyright texts
                for (int j = 0; j < parts.length; j++) {
                    // A part is skipped when its text already occurs anywhere in the result.
                    // Example: A "© X, © Y" then B "© Y" gives "© X, © Y".
                    if (result.toString().indexOf(parts[j]) == -1) {
                        if (result.toString().length() > 0) {
                            result.append(delimiter);
                        }
                        result.append(parts[j]);
                    }
                }
            }
        }

        if (urlEncode) {
            // The text is URL-encoded as UTF-8 only on request.
            return HttpUtil.UrlEncode(result.toString(), "UTF-8");
        }

        return result.toString();
    }// getCopyRightText



    /**
     * Returns the default image mime type, i.e., the mime type of the
     * output format named by the image type in the mapfile parameters.
     */
    public String getDefaultImageMimeType() {
        return defaultImageMimeType;
    }// getDefaultImageMimeType



    /**
     * Returns default MapServer mapfile name for this profile, this file
     * does not contain any tools or theme info.
     *
     * @return Absolute default file name.
     * @throws Exception If any errors occur.
     */
    public String getDefaultMapFileName() throws Exception {
        checkIfRemoved();
        return defaultMapFileName;
    }// getDefaultMapFileName



    /**
     * Returns default map page.
     *
     * @return Default map page name
     * @throws Exception If any errors occur.
     */
    public String getDefaultPage() throws Exception {
        checkIfRemoved();
        return defaultPage;
    }// getDefaultPage



    /**
     * Returns full extent.
     *
     * @throws Exception If any errors occur.
     * @return Full extent
     */
    public String getFullExtent() throws Exception {
        checkIfRemoved();
        return fullExtent;
    }// getFullExtent



    public long getlastUpdateCheckTimestamp() {
        return lastUpdateCheck;
    }



    /**
     * Returns null when nothing is cached for the key or after remove().
     */
    public synchronized PCollection getLegendeDataResult(String layers) {
        PCollection result = null;
        if (legendDataResult != null && layers != null) {
            result = (PCollection) legendDataResult.get(layers);
        }
        return result;
    }



    public List<String> getMapFileImageTypes() {
        return mapFileImageTypes;
    }// getMapFileImageTypes



    public MapSize getMapSize() throws Exception {
        checkIfRemoved();
        return mapSize;
    }// getter



    /**
     * Returnes profile name.
     *
     * @return Profile name.
     */
    public String getName() throws Exception {
        return name;
    }// getName



    /**
     * Returns a Vector of name parameters from top level themes that
     * are on at startup (false = default, from profile).
     *
     * @return Vector with top level themes that are on at startup.
     * @throws Exception If any errors occur.
     * @see #getOnThemes(String[])
     */
    public Vector getOnThemes() throws Exception {
        // Works on a copy, so group defaults added by each theme group do not change onThemes.
        checkIfRemoved();
        Vector result = (Vector) onThemes.clone();
        Iterator iter = this.getThemeGroups();
        while (iter.hasNext()) {
            ThemeGroup tg = (ThemeGroup) iter.next();
            result = tg.getDefaultThemes(result);
        }
        return result;
    }// getOnThemes



    /**
     * Return a list of on themes from etc. query string, from themegroups and
     * from ON-themes from profile.
     *
     * @param layers Array of layers
     * @return Vector with on themes
     * @throws Exception If any errors occur.
     * @see #getOnThemes()
     */
    private Vector getOnThemes(String[] layers) throws Exception {
        // Requested layers come first. Only theme groups of type 1 add their default themes.
        checkIfRemoved();
        Vector result = new Vector();
        for (int i = 0; (layers != null) && (i < layers.length);) {
            result.add(layers[i++]);
        }
        Iterator iter = this.getThemeGroups();
        while (iter.hasNext()) {
            ThemeGroup tg = (ThemeGroup) iter.next();
            if (tg.getType() == ThemeGroup.RADIO_BUTTON) {
                result = tg.getDefaultThemes(result);
            }
        }
        return result;
    }// getOnThemes



    /**
     * Create profile PCollection.
     *
     * @param req       Request
     * @return <code>PCollection</code> with profile information.
     * @throws Exception If any errors occur.
     */
    public PCollection getProfile(SimpleRequest req) throws Exception {
        // Params from URL
        Row ir = req.getInput().toRow();

        // A missing or empty profile parameter is rejected.
        if (!ir.getMetadata().columnExists(PROFILE) || ir.column(PROFILE).toString().length() <= 0) {
            throw new Exception("ProfileHandler.getProfile: Profile parameter missing");
        }

        // Create result PCollection
        RowMetadata rm = new RowMetadata(PROFILE, 0);
        rm.add(new ColumnMetadata(NAME, 5));
        rm.add(new ColumnMetadata(DISPLAYNAME, 5));
        rm.add(new ColumnMetadata(MAPFILENAME, 5));
        rm.add(new ColumnMetadata(MAPTEMPLATENAME, 5));
        rm.add(new ColumnMetadata(MAPWIDTH, 3));
        rm.add(new ColumnMetadata(MAPHEIGHT, 3));
        rm.add(new ColumnMetadata(FULLEXTENT, 5));
        rm.add(new ColumnMetadata(MASTERCSS, 5));
        rm.add(new ColumnMetadata(RESULTSPAGE, 5));
        rm.add(new ColumnMetadata(DEFAULTTHEMES, 5));
        rm.add(new ColumnMetadata(QUERIES, 5));
        rm.add(new ColumnMetadata(DEFAULTPAGE, 5));
        rm.add(new ColumnMetadata(SKINNAME, 5));
        rm.add(new ColumnMetadata(SKINURL, 5));
        rm.add(new ColumnMetadata(SRS, 5));
        Row pRow = new Row(rm);
        pRow.column(NAME).set(getName());
        pRow.column(DISPLAYNAME).set(displayName);
        pRow.column(MAPFILENAME).set(getDefaultMapFileName());
        pRow.column(Profile.MAPTEMPLATENAME).set(mapTemplateName);
        pRow.column(MAPWIDTH).set(mapSize.getDefaultWidth());
        pRow.column(MAPHEIGHT).set(mapSize.getDefaultHeight());
        if(mapSize.isAgentSpecific() ) {
            // Agent-specific sizes are read from the request column "cookie.<name>" and override
            // the defaults only when that column is present.
            String colName = "cookie." + mapSize.getCookieName();
            if( ir.getMetadata().columnExists(colName) ) {
                String cookieValue = ir.column(colName).toString();
                pRow.column(MAPWIDTH).set(mapSize.getWidth(cookieValue));
                pRow.column(MAPHEIGHT).set(mapSize.getHeight(cookieValue));
            }
        }
        pRow.column(FULLEXTENT).set(getFullExtent());
        pRow.column(MASTERCSS).set(masterCSS);
        pRow.column(RESULTSPAGE).set(resultsPage);
        // Space-separated theme names, for example "roads rivers". The list is filled by
        // buildXMLMap.
        pRow.column(DEFAULTTHEMES).set(vectorToString(onThemes));
        pRow.column(DEFAULTPAGE).set(getDefaultPage());
        pRow.column(SKINNAME).set(skinName);
        pRow.column(SKINURL).set(skinUrl);
        pRow.column(SRS).set(profileSrs);

        pRow = addMetadata(pRow);
        return pRow;
    }// getProfile



    /**
     * Returns what SRS is used in the profile.
     *
     * @return what SRS is used for the profile.
     */
    public String getProfileSrs() {
        return profileSrs;
    }



    /**
     *
     * @param profileSrs String
     */
    public void setProfileSrs(String profileSrs) {
        this.profileSrs = profileSrs;
    }




    /**
     * Returns QueryCollection object this profile.
     *
     * @return QueryCollection object.
     * @throws Exception If any errors occur.
     */
    public QueryCollection getQueryCollection() throws Exception {
        checkIfRemoved();
        return queryCollection;
    }// getQueryCollection



    /**
     * Returns spatial queries for this profile.
     */
    public PCollection getSpatialQueries() throws Exception {
        RowMetadata rm = new RowMetadata(0);
        rm.add(new ColumnMetadata(NAME, 5));
        rm.add(new ColumnMetadata(QUERY, 5));
        rm.add(new ColumnMetadata(QUERYFILE, 5));
        rm.add(new ColumnMetadata(TARGETSET, 5));
        rm.add(new ColumnMetadata(TARGETSETFILE, 5));
        rm.add(new ColumnMetadata(RESULTLAYOUT, 5));

        RowList rl = rm.createRowList("spatialqueries");

        // Kind 1 holds the entries that parseQueries adds from spatialquery elements. Multiselect
        // entries use kind 2.
        Enumeration e = queryCollection.createQueryEnumeration(1);

        while (e.hasMoreElements()) {
            Row r = rl.createRow();
            Query q = (Query) e.nextElement();

            r.column(NAME).set(q.getName());
            r.column(QUERY).set(q.getQueryName());
            r.column(QUERYFILE).set(q.getQueryFilename());
            r.column(TARGETSET).set(q.getTargetsetName());
            r.column(TARGETSETFILE).set(q.getTargetsetFilename());
            r.column(RESULTLAYOUT).set(q.getResultLayout());
        }

        return rl;
    }// getSpatialQueries



    /**
     * Returns a theme object from the profile theme list, identifed by the
     * name parameter.
     *
     * @param name Theme name.
     * @return ProfileTheme class object.
     * @throws Exception If any errors occur.
     * @see #getThemeByLayerName(String)
     */
    public ProfileTheme getThemeByName(String name) throws Exception {
        checkIfRemoved();
        // Names match case-insensitively. An unknown name throws instead of returning null.
        for (int i = 0; i < themes.size(); i++) {
            ProfileTheme t = themes.get(i);
            if (t.getName().equalsIgnoreCase(name)) return t;
        }
        throw new Exception("Profile: Theme '" + name + "' does not exist.");
    }// getThemeByName



    public ProfileTheme getThemeByLayerName(String layerName) throws Exception {
        checkIfRemoved();
        // Lookup is by trimmed, lower-cased layer name and returns null when the name is unknown.
        // The matrix is handed to each ProfileTheme when it is constructed.
        return layerToThemeMatrix.get(layerName.trim().toLowerCase());
    }// getThemeByLayerName



    /**
     * Returns a themegroup object from the profile themegroup list, identifed by
     * the name parameter.
     *
     * @param name Themegroup name.
     * @return ThemeGroup class object.
     * @throws Exception If any errors occur.
     */
    public ThemeGroup getThemeGroupByName(String name) throws Exception {
        checkIfRemoved();
        for (int i = 0; i < themeGroups.size(); i++) {
            ThemeGroup tg = themeGroups.get(i);
            if (tg.getName().equalsIgnoreCase(name)) return tg;
        }
        throw new Exception("Profile: Themegroup '" + name + "' does not exist.");
    }// getThemeGroupByName



    /**
     * Returns a reference to a ThemeGroup iterator from the profile themegroup
     * list. The themegroup list can be reverse or not.
     *
     * @param reverse Indicator for reverse list or not.
     * @return ThemeGroup Iterator or null.
     * @throws Exception If any errors occur.
     * @see #getThemeGroups()
     * @see #getTopLevelThemeGroups(boolean)
     */
    public Iterator getThemeGroups(boolean reverse) throws Exception {
        checkIfRemoved();
        Vector v = null;

        if (reverse) {
            if (themeGroups != null) {
                v = new Vector(themeGroups.size());
                Iterator iter = themeGroups.iterator();
                while (iter.hasNext()) {
                    v.insertElementAt(iter.next(), 0);
                }
                iter = null;
            }
        }
        else {
            // Without reverse, the iterator runs over the live vector. With reverse, it runs over
            // a reversed copy.
            v = themeGroups;
        }

        if (v != null) return v.iterator();
        return null;
    }// getThemeGroups



    /**
     * Returns a reference to a themes iterator from the themegroup list. The
     * themes list can be reverse or not.
     *
     * @return ThemeGroup Iterator or null.
     * @throws Exception If any errors occur.
     * @see #getThemeGroups(boolean)
     */
    public Iterator getThemeGroups() throws Exception {
        return getThemeGroups(false);
    }// getThemeGroups



    /**
     * Returns a reference to a ThemeGroup iterator from the profile top level themegroup
     * list. The themegroup list can be reverse or not.
     *
     * @param reverse Indicator for reverse list or not.
     * @return ThemeGroup Iterator or null.
     * @throws Exception If any errors occur.
     * @see #getThemeGroups()
     */
    public Iterator getTopLevelThemeGroups(boolean reverse) throws Exception {
        checkIfRemoved();
        Vector v = null;

        if (reverse) {
            if (themeGroups != null) {
                v = new Vector(toplevelGroups.size());
                Iterator iter = toplevelGroups.iterator();
                while (iter.hasNext()) {
                    v.insertElementAt(iter.next(), 0);
                }
                iter = null;
            }
        }
        else {
            v = toplevelGroups;
        }

        if (v != null) return v.iterator();
        return null;
    }// getTopLevelThemeGroups



    /**
     * Returns a reference to a themes iterator from the theme list. The
     * themes list can be reverse or not.
     *
     * @param reverse Indicator for reverse list or not.
     * @return Theme Iterator or null.
     * @throws Exception If any errors occur.
     * @see #getThemes()
     */
    public Iterator<ProfileTheme> getThemes(boolean reverse) throws Exception {
        // The same rule holds for themes: reverse gives a copy, and no reverse gives the live
        // vector.
        checkIfRemoved();
        Vector<ProfileTheme> v = null;

        if (reverse) {
            if (themes != null) {
                v = new Vector<ProfileTheme>(themes.size());
                Iterator<ProfileTheme> iter = themes.iterator();
                while (iter.hasNext()) {
                    v.insertElementAt(iter.next(), 0);
                }
                iter = null;
            }
        }
        else {
            v = themes;
        }

        if (v != null) return v.iterator();
        return null;
    }// getThemes



    /**
     * Returns a reference to a themes iterator from the theme list. The
     * themes list can be reverse or not.
     *
     * @return Theme Iterator or null.
     * @throws Exception If any errors occur.
     * @see #getThemes(boolean)
     */
    public Iterator<ProfileTheme> getThemes() throws Exception {
        return getThemes(false);
    }// getThemes



    public RowMetadata getThemesCBInfoMetadataRM() {
        return themesCBInfoMetadataRM;
    }// getThemesCBInfoMetadataRM



    private Node getThemesNode() throws Exception {
        checkIfRemoved();
        Node themesNode = null;

        Document doc = getConfigDoc();

        if (doc != null) {
            Node n = XMLTools2.getNode(doc, PROFILE);
            if (n != null) {
                themesNode = XMLTools2.getNode(n, THEMES);
            }
        }

        return themesNode;
    }// getThemesNode

    /**
     * Returns a reference to a tools iterator from the tool list.
     *
     * @return Tools Iterator or null.
     * @throws Exception If any errors occur.
     */
    public Iterator getTools() throws Exception {
        checkIfRemoved();
        if (tools != null) return tools.iterator();
        return null;
    }// getTools



    public RowMetadata getToolsCBInfoMetadataRM() {
        return toolsCBInfoMetadataRM;
    }// getToolsCBInfoMetadataRM



    // Init a tool
    // Add tool file to depend list.
    private void initTool(Node toolNode) throws Exception {
        Tool tool = new Tool(toolNode);

        boolean isDefault = StringUtil.isTrue(XMLTools2.getAttribute(toolNode, "default"));
        if (isDefault) {
            tool.setDefaultButton(true);
        }
        String toolType = XMLTools2.getAttribute(toolNode, TYPE);
        if (toolType != null && !"".equals(toolType)) {
            tool.setType(toolType);
            try {
                // valueOf is used only to check the type. An unrecognised type is logged, but the
                // tool is still added with that type.
                ToolType.valueOf(toolType.toLowerCase());
            }
            catch (IllegalArgumentException iae) {                 
                logger.error("Tool '" + tool.getName() + "': Unrecognised tool type '" + toolType + "'");
            }
        }

        String parentTool = XMLTools2.getAttribute(toolNode, PARENTTOOL);
        if (parentTool != null && !"".equals(parentTool)) {
            tool.setParentTool(parentTool);
        }

        // The tool file is registered as a dependency of this profile's file in the document
        // cache.
        GlobalRessources.getInstance().getDocumentCache().addDependencyTo(getFilename(), tool.getFilename());

        tools.add(tool);
        tool.getConfigDoc(); // reads tool configuration

        if (tool.getCBInfoMetadataRM() != null) {
            // Merges the tool's metadata columns into the profile-wide tool metadata, starting
            // from null.
            toolsCBInfoMetadataRM = RowMetadata.compose(toolsCBInfoMetadataRM, tool.getCBInfoMetadataRM());
        }
    }// initTool



    public boolean isChanged(DocumentCache docCache) throws Exception {
        checkIfRemoved();

        // Rebuild mapfile if it does not exist
        boolean updated = !mapAndTemplateFileExists();
        // A missing default mapfile or template always counts as changed, even when no document
        // changed.
        if (!updated) {
            updated = super.isChanged(docCache);
        }
        return updated;
    }// isChanged



    public boolean isCopyRightPersistent() throws Exception {
        checkIfRemoved();
        return copyRight.isPersistent();
    }// isCopyRightPersistent



    public boolean isExtendedCopyRight() throws Exception {
        checkIfRemoved();
        return extendedCopyRight;
    }// isExtendedCopyRight





    // Removes all nodes not supported in mapfile output
    private void removeNonMapserverNodes(Element themeElm) throws Exception {
        // Attributes are removed from layer elements only. The element forms are stripped later in
        // buildXMLMap.
        NodeList layerNL = XMLTools2.getNodeList(themeElm, LAYER);
        for (int i = 0; layerNL != null && i < layerNL.getLength(); i++) {
            Node layerNode = layerNL.item(i);

            // Remove non-mapserver-syntax
            // from theme layer element
            if (layerNode.getAttributes().getNamedItem(DATASOURCE) != null)
                layerNode.getAttributes().removeNamedItem(DATASOURCE);
            if (layerNode.getAttributes().getNamedItem(COMMAND) != null)
                layerNode.getAttributes().removeNamedItem(COMMAND);
            if (layerNode.getAttributes().getNamedItem(DOWNLOADABLE) != null)
                layerNode.getAttributes().removeNamedItem(DOWNLOADABLE);
            if (layerNode.getAttributes().getNamedItem(EDITABLE) != null)
                layerNode.getAttributes().removeNamedItem(EDITABLE);
            if (layerNode.getAttributes().getNamedItem(AUTOPROJECTION) != null)
                layerNode.getAttributes().removeNamedItem(AUTOPROJECTION);
            if (layerNode.getAttributes().getNamedItem(SRS) != null)
                layerNode.getAttributes().removeNamedItem(SRS);
        }
    }// removeNonMapserverNodes



    /**
     * Only layers without a metadata element get a generated block. Double quotes are stripped
     * from the display name because the title is embedded in quotes. Example: "\"wms_title\"
     * \"Roads\"".
     */
    private void addMetadataNodes(Document doc, Element themeElm, ProfileTheme theme) throws Exception {
        NodeList layerNL = XMLTools2.getNodeList(themeElm, LAYER);
        for (int i = 0; layerNL != null && i < layerNL.getLength(); i++) {
            Node layerNode = layerNL.item(i);

            Node metadataNode = XMLTools2.getNode(layerNode, METADATA);
            if (metadataNode == null) {
                String layerName = XMLTools2.getAttribute(layerNode, NAME);
                // metadata
                String title = StringUtil.replaceAllIgnoreCase(theme.getDisplayName(), "\"", "");
                if (title == null) title = layerName; // fall back to the layer name
                String groupTitle = title; // group title is the same as the title
                String metadataText = "\"wms_extent\" \"" + fullExtent + "\"\n";
                metadataText = metadataText + "\"wms_title\" \"" + title + "\"\n";
                metadataText = metadataText + "\"wms_group_title\" \"" + groupTitle + "\"\n";
                metadataText = metadataText + "\"wms_srs\" \"" + wmsSrsList + " \"\n";

                Node n = XMLTools2.createNodeWithText(doc, METADATA, metadataText);
                layerNode.appendChild(n);
            }
        }
    }// addMetadataNodes



    private void addTheme(ProfileTheme theme) throws Exception {
        String themeName = theme.getName().toLowerCase();
        // A duplicate theme name is only logged. The later theme replaces the earlier one in
        // themeNames, but both stay in the themes list.
        if (themeNames.get(themeName) != null) {
            logger.notice("Duplicate definition of theme '" + theme.getName() + "'");
        }

        themeNames.put(themeName, theme); // used to check theme-/layername collisions

        GlobalRessources.getInstance().getDocumentCache().addDependencyTo(getFilename(), theme.getFilename());

        themes.add(theme);

        // Update theme group 'on' theme list
        String themeGroupName = theme.getGroup();
        if (themeGroupName != null && !"".equalsIgnoreCase(themeGroupName)) {
            // An unknown group name throws here. addThemes then rethrows or just logs, depending
            // on cbinfo.theme.failonerror.
            ThemeGroup tg = getThemeGroupByName(themeGroupName);
            tg.addTheme(theme.getName(), theme.isDefaultOn());
            // The group type is used directly as an index into ProfileTheme.BUTTON_TYPE.
            theme.setButtonType(ProfileTheme.BUTTON_TYPE[tg.getType()]);
        }

        // Add CBInfoMetadata
        if (theme.getCBInfoMetadataRM() != null) {
            // compose starts from a null RowMetadata and merges in each theme's metadata columns.
            themesCBInfoMetadataRM = RowMetadata.compose(themesCBInfoMetadataRM, theme.getCBInfoMetadataRM());
        }
    }// addTheme



    private void addThemes(NodeList themeNodes) throws Exception {
        for (int n = 0; n < themeNodes.getLength(); n++) {
            Node themeNode = themeNodes.item(n);
            // A theme whose module is missing is skipped silently.
            if (moduleExists(themeNode)) {
                try {
                    ProfileTheme theme = new ProfileTheme(themeNode,layerToThemeMatrix);
                    // Loading the document inside the try means a broken theme file goes through
                    // the failonerror handling below.
                    theme.getConfigDoc(); // force caching
                    addTheme(theme);
                }
                catch (Exception e) {
                    // With cbinfo.theme.failonerror on, one bad theme aborts the whole profile.
                    // Otherwise that theme is left out and the rest still load.
                    boolean failOnError=
                            GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.theme.failonerror");
                    if (failOnError) {
                        ProfileException pe = new ProfileException("Error loading theme. " + e.getMessage());
                        pe.setStackTrace(e.getStackTrace());
                        throw pe;
                    }
                    else {
                        logger.error("Error loading theme. " + e.getMessage());
                    }
                }
            }
        }
    }// addThemes



    // Clamps the layer minScale/maxScale to the theme's minScale/maxScale,
    // adding the scale to layers that have none.
    private void adjustScale(Document doc, Element themeElm, double minScale, double maxScale) throws Exception {
        // Unlike the calc methods, a non-numeric layer scale throws NumberFormatException here.
        // Example: theme minscale 1000 raises a layer's 500 to 1000 and gives 1000 to a layer that
        // has none.
        NodeList layerNL = XMLTools2.getNodeList(themeElm, LAYER);
        for (int i = 0; layerNL != null && i < layerNL.getLength(); i++) {
            Node layerNode = layerNL.item(i);
            if (minScale != -1.0) {
                Node minScaleNode = XMLTools2.getNode(layerNode, MINSCALE);
                if (minScaleNode != null) {
                    double min = Double.parseDouble(XMLTools2.getNodeValue(minScaleNode));

                    // Layer minScale is lower than theme minScale; adjust
                    if (min < minScale) {
                        Text tn = doc.createTextNode("" + minScale);
                        minScaleNode.removeChild(minScaleNode.getFirstChild());
                        minScaleNode.appendChild(tn); // add text node
                        // appendChild on a node that is already a child moves it to the end of the
                        // layer, so an adjusted scale element always ends up last.
                        layerNode.appendChild(minScaleNode);
                    }
                }
                else {
                    // Add missing minScaleNode
                    minScaleNode = doc.createElement(MINSCALE);
                    Text tn = doc.createTextNode("" + minScale);
                    minScaleNode.appendChild(tn); // add text node
                    layerNode.appendChild(minScaleNode);
                }
            }

            if (maxScale != -1.0) {
                Node maxScaleNode = XMLTools2.getNode(layerNode, MAXSCALE);
                if (maxScaleNode != null) {
                    double max = Double.parseDouble(XMLTools2.getNodeValue(maxScaleNode));

                    // Layer maxScale is higher than theme maxScale; adjust
                    if (max > maxScale) {
                        Text tn = doc.createTextNode("" + maxScale);
                        maxScaleNode.removeChild(maxScaleNode.getFirstChild());
                        maxScaleNode.appendChild(tn); // add text node
                        layerNode.appendChild(maxScaleNode);
                    }
                }
                else {
                    // Add missing maxScaleNode
                    maxScaleNode = doc.createElement(MAXSCALE);
                    Text tn = doc.createTextNode("" + maxScale);
                    maxScaleNode.appendChild(tn); // add text node
                    layerNode.appendChild(maxScaleNode);
                }
            }
        }
    }// adjustScale



    /**
     * Build MapServer mapfile XML object tree and create a CBInfo mapfile file
     */
    // Build MapServer map file as XML object tree (DOM)
    private void buildMapfile() throws Exception {
        Document doc = buildXMLMap();
        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();

        // Delete old map files
        String tempDir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.temp.dir");
        // The file pattern matches only this profile's own mapfile names. For example, "roads"
        // matches "roads.map" and "roads_ppi192.map", but not "roads2.map".
        TempDir.deleteOlderThan(tempDir, 0, "^" + Pattern.quote(name) + "(_ppi[0-9]+)?\\." + MAP + "$", false);

        // Delete old files from the legend cache dir
        String legendDir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.legend.cache.dir");
        if (new File(legendDir).exists()) { // check cache dir exist
            // The legend cache is cleaned only when the directory exists, using the plain profile
            // name as the pattern.
            TempDir.deleteOlderThan(legendDir, 0, name, false);
        }

        // Save mapfile XML file
        if (param.getLocalBooleanValue("jdaf.debug")) {
            // With jdaf.debug on, the intermediate XML map is also written, using ppi 0 and the
            // xml extension.
            File xmlOutFile = new File(FileNames.getAbsTempMapFilename(param, name, 0, "xml"));
            saveDocument(doc, xmlOutFile, "");
        }

        // ppi 0 gives scale 1, and the result is the name getDefaultMapFileName returns.
        defaultMapFileName = createMapfile(doc, param, 0);
    }// buildMapfile



    private void buildTemplate() throws Exception {
        PrintWriter out = new PrintWriter(
                new BufferedWriter(new FileWriter(mapTemplateName)));
        // MapServer replaces each bracketed tag when it renders the template. The file is
        // overwritten on every build.
        out.print("<!-- MapServer Template -->\n" +
                "img=[img]\n" +
                "scalebar=[scalebar]\n" +
                "legend=[legend]\n" +
                "ref=[ref]\n" +
                "queryfile=[queryfile]\n" +
                "mapext=[mapext]\n" +
                "imgext=[imgext]\n" +
                "layers=[layers]\n" +
                "mapwidth=[mapwidth]\n" +
                "mapheight=[mapheight]\n" +
                "zoomdir=[zoomdir]\n" +
                "scale=[scale]\n" +
                "dx=[dx]\n" +
                "dy=[dy]\n" +
                "minx=[minx]\n" +
                "miny=[miny]\n" +
                "maxx=[maxx]\n" +
                "maxy=[maxy]\n" +
                "mode=[mode]\n");
        out.close();
    }// buildTemplate



    /**
     * Returns the XML map built from the profile and its themes.
     * @throws Exception
     * @return Document
     */
    public Document buildXMLMap() throws Exception {
        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
        onThemes.clear();
        // Create new DOM base document
        Document doc = getBaseDocument();

        // MapServer map specification start; in DTD ebnf: (map)
        Element root =
                doc.createElement(MAP);
        root.setAttribute(NAME, StringUtils.mapNullToEmpty(param.getLocalStringValue("cbinfo.webapp.name")));
        root.setAttribute(STATUS, "ON");

        // Set MapServers debug level
        String mapserverDebugLevel = param.getLocalStringValue("cbinfo.mapserver.debug.level");
        String mapserverLayerDebugLevel = param.getLocalStringValue("cbinfo.mapserver.layer.debug.level");
        boolean mapserverDebug = false;
        try {
            // "true" is turned into debug level 1. A value that is neither false nor numeric fails
            // parseInt. That exception is only logged, so no CONFIG or DEBUG attribute is written
            // and mapserverDebug stays false.
            if (!StringUtil.isFalse(mapserverDebugLevel)) {
                if (StringUtil.isTrue(mapserverDebugLevel)) {
                    mapserverDebugLevel = "1";
                }
                if (StringUtil.isTrue(mapserverLayerDebugLevel)) {
                    mapserverLayerDebugLevel = "1";
                }
                Integer.parseInt(mapserverDebugLevel);

                // Each profile has its own MapServer error log under cbinfo.log.dir. For example,
                // profile "roads" writes to msdebug_roads.log.
                root.setAttribute(CONFIG, "\"MS_ERRORFILE\" \"" +
                        FileNames.getAbsFilename(param, "cbinfo.log.dir", MSDEBUG_ + name + DOTLOG) + "\"");
                root.setAttribute(DEBUG, mapserverDebugLevel);
                mapserverDebug = true;
            }
        }
        catch (Exception e) {
            logger.error(e);
        }

        // Set MapServers output image size; in DTD ebnf: [size]
        // <!ELEMENT size (#PCDATA)>.
        // Note: cookie mapsize units will not be included in mapfile
        Element _mapSize = doc.createElement(SIZE);
        // Written as "width height", e.g. "800 600". Sizes from the agent-specific cookie never
        // reach the mapfile.
        _mapSize.appendChild(doc.createTextNode(mapSize.getDefaultWidth() + " " + mapSize.getDefaultHeight()));
        root.appendChild(_mapSize);

        doc.appendChild(root);

        if (!useDefaultLayerAndGroupNames) {
            // The profile's defaultnames element or the global parameter can enable this. Because
            // the field itself is set, once it is true it stays true for later rebuilds.
            useDefaultLayerAndGroupNames = param.getLocalBooleanValue("cbinfo.theme.usedefaultlayernames");
        }

        // Set mapfile params; in DTD ebnf: (mapfileparams)
        //   <!ELEMENT (mapfileparams) (#PCDATA)>.
        for (int i = 0; i < mapFileNodes.getLength(); i++) {
            // mapFileNodes is set only by parseMapfileParams, so the profile needs a
            // mapfileparameters element. When there are several, only the last one's children are
            // imported.
            Node tn = doc.importNode(mapFileNodes.item(i), true);
            root.appendChild(tn);
        }

        // Check projection node
        if (XMLTools2.getNode(root, "/projection") == null) { // find with xpath
            // Added only when the mapfile parameters did not supply a projection. For example, SRS
            // 25832 gives "init=EPSG:25832".
            Node projNode = XMLTools2.createNodeWithText(doc, PROJECTION, "\"init=EPSG:" + profileSrs + "\"");
            root.appendChild(projNode);
        }
        
        String defaultLayerSrs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs");

        // Add all themes
        Iterator it = getThemes();
        while (it.hasNext()) {
            ProfileTheme theme = (ProfileTheme) it.next();

            // Reference to the original theme file name
            Node newNode = doc.createComment("Imported from " + theme.getFilename());
            root.appendChild(newNode);

            // The theme definition is deep-copied into a fresh document, so the edits below change
            // only the copy and not the theme's own document.
            Document themeDoc = getBaseDocument();
            Element orgElm = theme.getThemeDefinitionDoc().getDocumentElement();
            Element elm = (Element) themeDoc.importNode(orgElm, true); // copy Node and sub tree
            elm.removeAttribute(NAME); // name is replaced
            elm.setAttribute(NAME, theme.getName());
            removeNonMapserverNodes(elm);
            // Needs fullExtent and wmsSrsList, so parseMapfileParams and the SRS setup in init
            // must already have run.
            addMetadataNodes(themeDoc, elm, theme);
            // Scales are clamped before the theme scales are derived below, so the derived values
            // already reflect the clamping. A bound of -1 is skipped here and left for derivation.
            adjustScale(themeDoc, elm, theme.getMinScale(), theme.getMaxScale());

            // If the theme has no minScale/maxScale, derive it from its layers
            if (theme.getMinScale() == -1.0)
                theme.setMinScale(calcThemeMinScale(elm));

            if (theme.getMaxScale() == -1.0)
                theme.setMaxScale(calcThemeMaxScale(elm));

            themeDoc.appendChild(themeDoc.importNode(elm, true));

            // setGroup below also needs the theme name attribute set at the top of this loop.
            Node themeNode = XMLTools2.getNode(themeDoc, THEME);
            // Set group on layers that have none
            setGroup(themeNode, useDefaultLayerAndGroupNames, theme.getGroup());

            // Collect the theme's copyright text
            getCopyrightText(theme.getName(), themeNode);

            // Remove unused elements
            Node rootNode = XMLTools2.getRootNode(themeDoc);
            NodeList metaNodes = XMLTools2.getNodeList(rootNode, CBINFO_METADATA);
            XMLTools2.removeNodes(metaNodes);

            NodeList connectionNodes = XMLTools2.getNodeList(rootNode, CONNECTION);
            XMLTools2.removeNodes(connectionNodes);

            NodeList clientLayerNodes = XMLTools2.getNodeList(rootNode, CLIENTLAYERS);
            XMLTools2.removeNodes(clientLayerNodes);

            NodeList srsNodes = XMLTools2.getNodeList(rootNode, SRS);
            XMLTools2.removeNodes(srsNodes);

            NodeList singletileNodes = XMLTools2.getNodeList(rootNode, SINGLETILE);
            XMLTools2.removeNodes(singletileNodes);

            NodeList wmsCachingNodes = XMLTools2.getNodeList(rootNode, WMSCACHING);
            XMLTools2.removeNodes(wmsCachingNodes);

            NodeList builddynamiclayerNodes = XMLTools2.getNodeList(rootNode, BUILDLAYER);
            XMLTools2.removeNodes(builddynamiclayerNodes);

            NodeList featureDatasourceNodes = XMLTools2.getNodeList(rootNode, FEATUREDATASOURCE);
            XMLTools2.removeNodes(featureDatasourceNodes);

            NodeList extentNodes = XMLTools2.getNodeList(rootNode, EXTENT);
            XMLTools2.removeNodes(extentNodes);
            //end remove unused elements


            // Replace layer names with the theme name
            // if useDefaultLayerAndGroupNames is true in profile,
            // otherwise just check for name conflict
            NodeList nl = getNodeList(themeNode, LAYER);
            for (int i = 0; nl != null && i < nl.getLength(); i++) {
                Node layerNode = nl.item(i);
                Node layerNameNode = layerNode.getAttributes().getNamedItem(NAME);

                if (layerNameNode == null) {
                    throw new Exception("A '" + NAME + "' attribute is missing in one of the layers in theme '" + theme.getName() + "'.");
                }

                // With default names, every layer of the theme is renamed to the theme name. The
                // conflict check below then matches this same theme and passes.
                if (useDefaultLayerAndGroupNames) layerNameNode.setNodeValue(theme.getName());

                String layerName = layerNameNode.getNodeValue();
                // A layer may not share its name, case-insensitively, with another theme. Sharing
                // it with its own theme is allowed. themeNames is filled by parseThemes, so it
                // must run before this.
                if (themeNames.containsKey(layerName.toLowerCase()) && themeNames.get(layerName.toLowerCase()) != theme) {
                    throw new Exception("Name conflict with layer '" + layerName + "'. A theme with the same name exists.");
                }

                // Output layer status?
                if (layerNode.getAttributes().getNamedItem(STATUS) == null) {
                    // Every layer needs a status attribute, even an empty one, because the status
                    // loops below call setNodeValue on it without a null check.
                    Attr attr = themeDoc.createAttribute(STATUS); // provide for attribute
                    layerNode.getAttributes().setNamedItem(attr);
                }

                // When the layer cannot be found by name, it is treated as an autoprojection
                // layer.
                boolean autoprojection = true;
                Layer layer = theme.getLayerByName(layerName); // theme specific (number of)
                if (layer != null) autoprojection = layer.isAutoprojection();

                // If no "projection" nodes are set and the layer is an
                // autoprojection layer set projection.
                Node projNode = XMLTools2.getNode(layerNode, PROJECTION);
                if (autoprojection && projNode == null) {
                    //Set layers projection (orignal projection)
                    if (theme.getSrs() != null) {
                        // Projection precedence: the layer's own projection element, then the
                        // theme SRS (the value "profile" means the profile SRS), then
                        // cbinfo.data.srs. If none of these is set, the layer gets no projection.
                        // Example: theme SRS "profile" with profile SRS 25832 writes
                        // "init=EPSG:25832".
                        String srs = theme.getSrs().equalsIgnoreCase("profile") ? profileSrs : theme.getSrs();
                        projNode = XMLTools2.createNodeWithText(themeDoc, PROJECTION, "\"init=EPSG:" + srs + "\"");
                        layerNode.appendChild(projNode);
                    }
                    // else use the default layer srs if set
                    else if (defaultLayerSrs != null && !defaultLayerSrs.equals("")) {
                        projNode = XMLTools2.createNodeWithText(themeDoc, PROJECTION, "\"init=EPSG:" + defaultLayerSrs + "\"");
                        layerNode.appendChild(projNode);
                    }
                }

                // MapServer 8 reads the shapefile MapHandler.createShapeFile builds from a layer's
                // datasource (a user theme's) through runtime substitution, as the dynamic layers do.
                if (layer != null && XMLTools2.getNode(layerNode, "data") == null && MapServerUtils.mapserverVersionMajor() >= 8
                        && (layer.getDatasourceExpression() != null || (!layer.hasDataConnection() && theme.getPrimaryDatasourceName() != null && theme.getLayers().size() == 1))) {
                    String key = "map_" + layerName + "_data";
                    layerNode.appendChild(XMLTools2.createNodeWithText(themeDoc, "data", "%" + key + "%"));
                    layerNode.appendChild(XMLTools2.createNodeWithText(themeDoc, "validation", "\"" + key + "\" \"^[^%]+$\" \"default_" + key + "\" \""
                            + FileNames.getAbsFilename(param, "cbinfo.data.dir", "empty") + "\""));
                }

                // Set MapServer debug level for layer
                if (mapserverDebug) {
                    // Only runs when the map-level debug setting was accepted. Layers that already
                    // have a debug element keep it.
                    Node debugNode = XMLTools2.getNode(layerNode, DEBUG);
                    if (debugNode == null) {
                        debugNode = XMLTools2.createNodeWithText(themeDoc, DEBUG, mapserverLayerDebugLevel);
                        layerNode.appendChild(debugNode);
                    }
                }
            }


            // check if theme is on
            if (theme.isDefaultOn() && !theme.isSelectable()) {
                // Layer status follows the theme. A theme that is on by default and not selectable
                // gets DEFAULT. One that is on by default and selectable gets ON. Any other theme
                // gets OFF. Only themes that are on by default are added to onThemes. The
                // attribute created above guarantees getNamedItem(STATUS) is non-null here.
                NodeList myNodes = getNodeList(themeNode, LAYER);
                for (int i = 0; i < myNodes.getLength(); i++) {
                    Node tn = myNodes.item(i);
                    tn.getAttributes().getNamedItem(STATUS).setNodeValue(DEFAULT);
                }
                onThemes.add(theme.getName());
            }
            else if (theme.isDefaultOn()) {
                onThemes.add(theme.getName());
                NodeList myNodes = getNodeList(themeNode, LAYER);
                for (int i = 0; i < myNodes.getLength(); i++) {
                    Node tn = myNodes.item(i);
                    tn.getAttributes().getNamedItem(STATUS).setNodeValue(ON);
                }
            }
            else {
                NodeList myNodes = getNodeList(themeNode, LAYER);
                for (int i = 0; i < myNodes.getLength(); i++) {
                    Node tn = myNodes.item(i);
                    tn.getAttributes().getNamedItem(STATUS).setNodeValue(OFF);
                }
            }

            // Add theme nodes
            NodeList themeNodes = XMLTools2.getElementChildNodes(themeNode);
            // Only the element children of the theme are copied under the map root. The theme
            // wrapper itself never reaches the mapfile.
            for (int i = 0; i < themeNodes.getLength(); i++) {
                Node n = themeNodes.item(i);
                Node tn = doc.importNode(n, true);
                root.appendChild(tn);
            }
        }

        //Add extended copyright (adds a invisble layer if true)
        if (extendedCopyRight) {
            Element layerNode = doc.createElement(LAYER);
            layerNode.setAttribute(NAME, INTERNAL_COPYRIGHT);
            layerNode.setAttribute("type", "POINT");
            layerNode.setAttribute(STATUS, DEFAULT);

            Node transformNode = XMLTools2.createNodeWithText(doc, TRANSFORM, FALSE);
            layerNode.appendChild(transformNode);

            Node classNode = doc.createElement(CLASS);
            layerNode.appendChild(classNode);

            Node styleNode = doc.createElement(STYLE);
            classNode.appendChild(styleNode);

            Node colorNode = XMLTools2.createNodeWithText(doc, COLOR, "-1 -1 -1");
            styleNode.appendChild(colorNode);

            Node labelNode = doc.createElement(LABEL);
            classNode.appendChild(labelNode);

            Node forceNode = XMLTools2.createNodeWithText(doc, FORCE, TRUE);
            labelNode.appendChild(forceNode);

            Node typeNode = XMLTools2.createNodeWithText(doc, TYPE, TRUETYPE);
            labelNode.appendChild(typeNode);

            Node fontNode = XMLTools2.createNodeWithText(doc, FONT, copyRight.getFontName());
            labelNode.appendChild(fontNode);

            Node sizeNode = XMLTools2.createNodeWithText(doc, SIZE, copyRight.getFontSize());
            labelNode.appendChild(sizeNode);

            Node antialiasNode = XMLTools2.createNodeWithText(doc, ANTIALIAS, TRUE);
            labelNode.appendChild(antialiasNode);

            Node fontColorNode = XMLTools2.createNodeWithText(doc, COLOR, copyRight.getFontColor());
            labelNode.appendChild(fontColorNode);

            String outlineFontColor = copyRight.getOutlineFontColor();
            if (outlineFontColor != null) {
                Node outLineNode = XMLTools2.createNodeWithText(doc, OUTLINECOLOR, outlineFontColor);
                labelNode.appendChild(outLineNode);
            }

            // MapServer's label position gives the side of the anchor point on which the text
            // appears. Position 0 anchors in the upper-left corner (getCopyRightPosition returns
            // "2+2" for it), so the text has to extend to the lower right. The other corners are
            // mirrored the same way.
            switch (copyRight.getCopyRightPosition()) {
                case CopyRight.COPYRIGHT_UPPERLEFT:
                    Node lrNode = XMLTools2.createNodeWithText(doc, POSITION, LR);
                    labelNode.appendChild(lrNode);
                    break; // LR

                case CopyRight.COPYRIGHT_LOWERLEFT:
                    Node urNode = XMLTools2.createNodeWithText(doc, POSITION, UR);
                    labelNode.appendChild(urNode);
                    break; // UR

                case CopyRight.COPYRIGHT_UPPERRIGHT:
                    Node llNode = XMLTools2.createNodeWithText(doc, POSITION, LL);
                    labelNode.appendChild(llNode);
                    break; // LL

                case CopyRight.COPYRIGHT_LOWERRIGHT:
                    Node ulNode = XMLTools2.createNodeWithText(doc, POSITION, UL);
                    labelNode.appendChild(ulNode);
                    break; // UL
            }

            // Add invisible copyright layer
            root.appendChild(layerNode);
        }
        return doc;
    }//buildXMLMap



    // Deletes MapServer script files created during map building
    private void deleteMapfiles() throws Exception {
        // A failed delete is ignored. The list is emptied either way.
        if (usedMapfileNames != null) {
            for (int i = 0; i < usedMapfileNames.size(); i++) {
                String filename = usedMapfileNames.get(i);
                File f = new File(filename);
                if (f.exists()) {
                    f.delete();
                }
            }

            usedMapfileNames.clear();
        }
    }// deleteMapfiles



    // Checks if file exist, does not check readability
    private boolean fileExist(String fileName) throws Exception {
        checkIfRemoved();
        if (fileName != null) {
            File f = new File(fileName);
            return f.exists();
        }
        return false;
    }// fileExist



    // Returns a new empty XML document.
    private Document getBaseDocument() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        factory.setIgnoringComments(false);
        factory.setIgnoringElementContentWhitespace(true);
        factory.setCoalescing(false); // keep CDATA nodes
        factory.setExpandEntityReferences(true); // default is true
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument(); // create new document
        return doc;
    }// getBaseDocument



    // Collects copyright text
    private void getCopyrightText(String themeName, Node themeNode) throws Exception {
        Node metaNode = XMLTools2.getNode(themeNode, CBINFO_METADATA);
        if (metaNode == null) return;

        NodeList copyRightNodes = XMLTools2.getNodeList(metaNode, "param[@name='copyright.text']");
        if (copyRightNodes == null || copyRightNodes.getLength() == 0) {
            copyRightNodes = XMLTools2.getNodeList(metaNode, "param[@name='copyright-text']");
        }

        // Find copyright texts
        for (int i = 0; copyRightNodes != null && i < copyRightNodes.getLength(); i++) {
            Node metadata = copyRightNodes.item(i);
            if (metadata != null) {
                String keyValue = XMLTools2.getNodeValue(metadata);
                if (keyValue != null) {
                    // Texts are keyed by theme name, which getCopyRightText matches against the
                    // requested layer names.
                    copyRightTexts.put(themeName, keyValue);
                }
            }
        }
    }// getCopyrightText



    private boolean mapAndTemplateFileExists() throws Exception {
        return fileExist(defaultMapFileName) && fileExist(mapTemplateName);
    }// mapAndTemplateFileExists



    // Converts a metadata string to a Property object
    private Properties metadata2Properties(String metadata) {
        // Turns MapServer metadata text into properties. The text is split on double quotes, and
        // the non-blank pieces alternate as name and value. Example: "\"wms_title\" \"Roads\"
        // \"mapfile_encoding\" \"UTF-8\"" gives wms_title=Roads and mapfile_encoding=UTF-8. Names
        // are lower-cased.
        metadata = metadata.replaceAll("\\\r", " "); // remove carriage return
        metadata = metadata.replaceAll("\\\n", " "); // remove newline
        String[] parts = metadata.split("\\\""); // split up name and values
        String name = null; // metadata name
        Properties prop = new Properties(); // properties with metadata
        for (int i = 0; i < parts.length; i++) {
            String value = parts[i].trim();
            // Whitespace-only pieces between quoted tokens are skipped. So is an empty quoted
            // value, which makes the next token the value of the pending name. A trailing name
            // with no value is dropped.
            if (!value.equals("")) {
                if (name == null) {
                    name = value; // save metadata name
                }
                else {
                    prop.setProperty(name.toLowerCase(), value); // save metadata value
                    name = null; // next is name
                }
            }
        }
        return prop;
    }// metadata2Properties



    private void parseClient(Node profileNode) throws Exception {
        Node clientNode = XMLTools2.getNode(profileNode, CLIENT);
        if (clientNode != null) {
            ClientMap map = null;
            ClientOverviewMap overviewMap = null;

            Node mapNode = XMLTools2.getNode(clientNode, MAP);
            if (mapNode != null) {
                String resolutions = XMLTools2.getNodeValue(mapNode, RESOLUTIONS);
                Extent defaultExtent = null;
                // Both the map and the overview map default to the profile SRS. An srs child
                // overrides it.
                String srs = profileSrs;

                if (XMLTools2.getNode(mapNode, DEFAULTEXTENT) != null) {
                    defaultExtent = new Extent(XMLTools2.getNode(mapNode, DEFAULTEXTENT));
                }

                Extent maxExtent = null;
                if (XMLTools2.getNode(mapNode, MAXEXTENT) != null) {
                    maxExtent = new Extent(XMLTools2.getNode(mapNode, MAXEXTENT));
                }

                if (XMLTools2.getNode(mapNode, SRS) != null) {
                    srs = XMLTools2.getNodeValue(mapNode, SRS);
                }

                map = new ClientMap(srs, resolutions, defaultExtent, maxExtent);
            }

            Node overviewMapNode = XMLTools2.getNode(clientNode, OVERVIEWMAP);
            if (overviewMapNode != null) {
                String srs = profileSrs;
                if (XMLTools2.getNodeValue(overviewMapNode, SRS) != null) {
                    srs = XMLTools2.getNodeValue(overviewMapNode, SRS);
                }

                String datasourceName = XMLTools2.getNodeValue(overviewMapNode, DATASOURCE);
                String resolutions = XMLTools2.getNodeValue(overviewMapNode, RESOLUTIONS);

                String width = XMLTools2.getNodeValue(overviewMapNode, WIDTH);
                String height = XMLTools2.getNodeValue(overviewMapNode, HEIGHT);

                overviewMap = new ClientOverviewMap(srs, datasourceName, resolutions);

                if (width != null) {
                    // A width or height that is not numeric throws NumberFormatException and fails
                    // the profile.
                    overviewMap.setWidth(Integer.parseInt(width));
                }
                if (height != null) {
                    overviewMap.setHeight(Integer.parseInt(height));
                }
            }

            clientInfo = new ClientInfo(map, overviewMap);
        }
    }// parseClient



    private void parseCopyright(Node profileNode) throws Exception {
        Node copyrightNode = XMLTools2.getNode(profileNode, COPYRIGHT);
        if (copyrightNode != null) {
            extendedCopyRight = true;
            copyRight = new CopyRight(copyrightNode);
        }
    }// parseCopyright



    // Contains mapfile parameters and the MapServer mapfile template parameters
    private void parseMapfileParams(Node profileNode) throws Exception {
        NodeList mapfileParametersNodeList = XMLTools2.getNodeList(profileNode, MAPFILEPARAMETERS);
        for (int i = 0; mapfileParametersNodeList != null && i < mapfileParametersNodeList.getLength(); i++) {
            Node mapfileParametersNode = mapfileParametersNodeList.item(i);
            if (mapfileParametersNode != null) {
                // With several mapfileparameters elements, the last one sets the nodes, image
                // types and extent.
                mapFileNodes = XMLTools2.getElementChildNodes(mapfileParametersNode);

                mapFileImageTypes = new ArrayList<String>();

                String imageType = XMLTools2.getNodeValue(mapfileParametersNode, IMAGETYPE);
                NodeList formatsNl = XMLTools2.getNodeList(mapfileParametersNode, OUTPUTFORMAT);

                if (formatsNl != null) {
                    for (int h = 0; h < formatsNl.getLength(); h++) {
                        String name = XMLTools2.getAttribute(formatsNl.item(h), NAME);
                        mapFileImageTypes.add(name);

                        // The default MIME type is set only when an outputformat name matches
                        // imagetype case-insensitively. Each outputformat needs a name attribute.
                        if (name.equalsIgnoreCase(imageType)) {
                            defaultImageMimeType = XMLTools2.getNodeValue(formatsNl.item(h), MIMETYPE);
                        }
                    }
                }

                fullExtent = XMLTools2.getNodeValue(mapfileParametersNode, EXTENT);
            }
        }
    }// parseMapfileParams



    // Contains spatial query parameters
    private void parseQueries(Node profileNode) throws Exception {
        NodeList queriesNodeList = XMLTools2.getNodeList(profileNode, QUERIES);
        for (int i = 0; queriesNodeList != null && i < queriesNodeList.getLength(); i++) {
            Node queriesNode = queriesNodeList.item(i);
            if (queriesNode != null) {
                Node defaultsNode = XMLTools2.getNode(queriesNode, DEFAULTS);

                // QUERYFILE and SPATIALQUERYFILE are both accepted
                String defaultSpatialQueryFileValue = null;
                // queryfile takes precedence when both are given.
                Node defaultSpatialQueryFile = XMLTools2.getNode(defaultsNode, QUERYFILE);
                if (defaultSpatialQueryFile == null) {
                    defaultSpatialQueryFile = XMLTools2.getNode(defaultsNode, SPATIALQUERYFILE);
                }

                if (defaultSpatialQueryFile != null) {
                    defaultSpatialQueryFileValue = XMLTools2.getNodeValue(defaultSpatialQueryFile);
                    putDefaultValue(QUERY, SPATIALQUERYFILE, defaultSpatialQueryFileValue);
                }

                String defaultTargetsetFileValue = null;
                Node defaultTargetsetQueryFile = XMLTools2.getNode(defaultsNode, TARGETSETFILE);
                if (defaultTargetsetQueryFile != null) {
                    defaultTargetsetFileValue = XMLTools2.getNodeValue(defaultTargetsetQueryFile);
                    putDefaultValue(QUERY, TARGETSETFILE, defaultTargetsetFileValue);
                }

                String defaultTargetsetValue = null;
                Node defaultTargetset = XMLTools2.getNode(defaultsNode, TARGETSET);
                if (defaultTargetset != null) {
                    defaultTargetsetValue = XMLTools2.getNodeValue(defaultTargetset);
                    putDefaultValue(QUERY, TARGETSET, defaultTargetsetValue);
                }

                String defaultResultLayoutValue = null;
                Node defaultResultLayout = XMLTools2.getNode(defaultsNode, RESULTLAYOUT);
                if (defaultResultLayout != null) {
                    defaultResultLayoutValue = XMLTools2.getNodeValue(defaultResultLayout);
                    putDefaultValue(QUERY, RESULTLAYOUT, defaultResultLayoutValue);
                }

                resultsPage = XMLTools2.getNodeValue(queriesNode, RESULTSPAGE);

                QueryCollection qCol = new QueryCollection();

                NodeList spatialqueryNodes = XMLTools2.getNodeList(queriesNode, SPATIALQUERY);

                // Spatial queries receive the defaults read above. Multiselect queries below
                // receive none. Error numbers count from 1 within each list.
                for (int n = 0; n < spatialqueryNodes.getLength(); n++) {
                    try {
                        Node queryNode = spatialqueryNodes.item(n);

                        if (moduleExists(queryNode)) {
                            // Create spatial query object
                            Query query = new Query(queryNode, defaultSpatialQueryFileValue, defaultTargetsetFileValue, defaultTargetsetValue, defaultResultLayoutValue);

                            qCol.addQuery(1, query);
                        }
                    }
                    catch (Exception e) {
                        Exception e2 = new Exception("Error in spatialquery no " + (n + 1) + ". " + e);
                        e2.setStackTrace(e.getStackTrace());
                        throw e2;
                    }
                }

                NodeList multiselectrNodes = XMLTools2.getNodeList(queriesNode, MULTISELECT);

                for (int n = 0; n < multiselectrNodes.getLength(); n++) {
                    try {
                        Node queryNode = multiselectrNodes.item(n);

                        // Create new query object
                        Query query = new Query(queryNode, null, null, null, null);

                        qCol.addQuery(2, query);
                    }
                    catch (Exception e) {
                        Exception e2 = new Exception("Error in spatialquery no " + (n + 1) + ". " + e);
                        e2.setStackTrace(e.getStackTrace());
                        throw e2;
                    }
                }

                // Each queries element replaces the collection, so the last one wins.
                queryCollection = qCol;
            }
        }
    }// parseQueries



    private void parseThemegroups(Node profileNode) throws Exception, ProfileException {
        NodeList themeGroupsNodeList = XMLTools2.getNodeList(profileNode, THEMEGROUPS);
        for (int i = 0; themeGroupsNodeList != null && i < themeGroupsNodeList.getLength(); i++) {
            Node themeGroupsNode = themeGroupsNodeList.item(i);
            if (themeGroupsNode != null) {
                NodeList themeGroupNodes = XMLTools2.getNodeList(themeGroupsNode, THEMEGROUP);
                for (int n = 0; n < themeGroupNodes.getLength(); n++) {
                    // The themegroups are created here, but the themes that belong
                    // to the groups are decided after all themes are created
                    // In addTheme(...) below
                    Node themeGroupNode = themeGroupNodes.item(n);
                    if (moduleExists(themeGroupNode)) {
                        ThemeGroup themeGroup = new ThemeGroup(themeGroupNode);
                        themeGroups.add(themeGroup);
                    }
                }
            }
        }
        // Groups nest at most one level. A parent must itself be top-level. Groups dropped for a
        // missing module cannot serve as parents.
        for (ThemeGroup tg : themeGroups) {
            String parent = tg.getParentGroup();
            if (parent != null) {
                ThemeGroup parentGroup = getThemeGroupByName(parent);
                if (parentGroup == null)
                    throw new CbinfoConfigurationException("Theme group '" + parent + "' does not exist");

                if (parentGroup.getParentGroup() != null)
                    throw new CbinfoConfigurationException("Theme group '" + tg.getName() + "' is too deeply nested");

                parentGroup.addThemeGroup(tg.getName());
            }
            else {
                // Only groups without a parent are top-level.
                toplevelGroups.add(tg);
            }
        }
    }// parseThemegroups



    // Contains a reference to the themes used in this profile
    // Creates all themes in the profile
    private void parseThemes(Node profileNode) throws Exception {
        // Reset on every parse. buildXMLMap uses it to detect layer and theme name conflicts.
        themeNames = new Hashtable(); // check for name conflict

        NodeList themesNodeList = XMLTools2.getNodeList(profileNode, THEMES);
        for (int i = 0; themesNodeList != null && i < themesNodeList.getLength(); i++) {
            Node themesNode = themesNodeList.item(i);
            NodeList themeNodes = XMLTools2.getNodeList(themesNode, THEME);

            // generate list of ProfileThemes
            addThemes(themeNodes);
        }
    }// parseThemes



    private void parseTools(Node profileNode) throws Exception {
        GlobalRessources.getInstance().getModuleManager();

        // Instantiate the tools from the config XML document
        // Loop for each <tools> tag in profile document
        NodeList toolsNodeList = XMLTools2.getNodeList(profileNode, TOOLS);
        for (int i = 0; toolsNodeList != null && i < toolsNodeList.getLength(); i++) {
            Node toolsNode = toolsNodeList.item(i);
            if (toolsNode != null) {
                // Loop for each <tool> tag in profile document
                NodeList toolNodes = XMLTools2.getNodeList(toolsNode, TOOL);
                for (int n = 0; n < toolNodes.getLength(); n++) {
                    Node toolNode = toolNodes.item(n);

                    // Find tool, OBS: if module does not exist for the profile,
                    // the tool will be ignored
                    String moduleName = XMLTools2.getAttribute(toolNode, MODULE);
                    String toolName = XMLTools2.getAttribute(toolNode, NAME);
                    // A tool whose module is missing is logged and skipped. Any other failure
                    // aborts the profile with the tool's 1-based number.
                    if (moduleExists(toolNode)) {
                        // Init the tool
                        try {
                            initTool(toolNode);
                        }
                        catch (Exception e) {
                            throw new Exception("Error in tool '" +
                                    StringUtils.quoteOrNull(toolName) + "' (module " +
                                    StringUtils.quoteOrNull(moduleName) + ", tool number " + (n + 1) + "). " + e);
                        }
                    }
                    else {
                        String msg = "Module '" + moduleName + "': tool '" +
                                toolName + "' does not exist.";
                        logger.error(msg);
                    }
                }
            }
        }
    }// parseTools




    // Contains web design setup info, css master file etc.
    private void parseWebSetup(Node profileNode) throws Exception {
        // The global skin parameters are defaults. The skin element's attributes, trimmed, replace
        // them.
        skinUrl = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.skin.url");
        skinName = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.skin.name");
        Node webNode = XMLTools2.getNode(profileNode, WEBSETUP);
        if (webNode != null) {
            // the profile's master css
            masterCSS = XMLTools2.getNodeValue(webNode, MASTERCSS);

            // skin name and skin url
            Node skinNode = XMLTools2.getNode(webNode, SKIN);
            if (skinNode != null) {
                if (XMLTools2.getAttribute(skinNode, NAME) != null) {
                    skinName = XMLTools2.getAttribute(skinNode, NAME).trim();
                }
                if (XMLTools2.getAttribute(skinNode, URL) != null) {
                    skinUrl = XMLTools2.getAttribute(skinNode, URL).trim();
                }
            }
        }
    }// parseWebSetup



    // Trace
    protected void println(String s) throws Exception {
        // The debug log always gets the message. The verbose log gets it only when jdaf.verbose is
        // on.
        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
        if (param.getLocalBooleanValue("jdaf.verbose")) {
            logger.verbose(s);
        }
        ServerLog.logDebug(this, null, s, "");
    }// println



    // Saves XML object tree on file
    private void saveDocument(Document doc, File file, String dtd) throws TransformerException {
        DOMSource domSource = new DOMSource(doc);
        StreamResult result = new StreamResult(file);
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // A null or empty dtd writes no DOCTYPE.
        if (dtd != null && !dtd.equals("")) {
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtd);
        }
        transformer.transform(domSource, result);
    }// saveDocument



    // Set group et layers in theme. That is use the
    // theme name (or the theme group name when default names are used)
    // as group name in all layers not having a group already set.
    private void setGroup(Node theme, boolean useDefaultLayerAndGroupNames, String themeGroupName) throws Exception {
        String themeName = XMLTools2.getAttribute(theme, NAME);
        NodeList layerList = XMLTools2.getNodeList(theme, LAYER);
        for (int h = 0; layerList != null && h < layerList.getLength(); h++) {
            Node layer = layerList.item(h);
            Node group = XMLTools2.getNode(layer, GROUP);
            if (group == null) {
                group = theme.getOwnerDocument().createElement(GROUP);
                Text text = null;
                // Layers that already have a group are left alone. With default names, a theme
                // without a group name leaves its layers without a group.
                if (useDefaultLayerAndGroupNames) {
                    if (themeGroupName != null && !themeGroupName.equals("")) {
                        text = theme.getOwnerDocument().createTextNode(themeGroupName);
                    }
                }
                else {
                    text = theme.getOwnerDocument().createTextNode(themeName);
                }
                if (text != null) {
                    group.appendChild(text);
                    layer.appendChild(group);
                }
            }
        }
    }// setGroup



    // Returns true if the module that a node requires exists, if the node has no module, return true
    private static boolean moduleExists(Node n) throws Exception {
        // A node without a module attribute always counts as present.
        String moduleName = XMLTools2.getAttribute(n, MODULE);
        if (moduleName != null) {
            ModuleManager moduleManager = GlobalRessources.getInstance().getModuleManager();
            return moduleManager.moduleExists(moduleName);
        }
        return true;
    }// moduleExists()



    // Vector to space separated String
    private static String vectorToString(Vector v) {
        // Example: [roads, rivers] gives "roads rivers", and an empty vector gives "".
        if (v.size() == 0) {
            return "";
        }

        String result = (String) v.elementAt(0);
        for (int i = 1; i < v.size(); i++) {
            result += " " + v.elementAt(i);
        }

        return result;
    }// vectorToString

}
