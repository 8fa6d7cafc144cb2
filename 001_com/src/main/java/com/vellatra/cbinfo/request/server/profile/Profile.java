package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.cbinfo.request.pub.ProfileException;
import com.vellatra.cbinfo.request.server.mapserver.DOM2Map;
import com.vellatra.cbinfo.request.server.profile.query.Query;
import com.vellatra.cbinfo.request.server.profile.query.QueryCollection;
import com.vellatra.cbinfo.util.FontManager;
import com.vellatra.cbinfo.util.TempDir;
import com.vellatra.cbinfo.util.XMLTools2;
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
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
 * Class for parsing and accessing a profile configuration file.
 */
public class Profile extends ConfigFile {

	// Class instance variables and constants
	private static final JdafLogger logger = new JdafLogger(Profile.class);
	private static final String ANNOTATION = "annotation";
	private static final String ANTIALIAS = "antialias";
	private static final String AUTOPROJECTION = "autoprojection";
	private static final String BUILDLAYER = "buildlayer";
	private static final String CBINFO_METADATA = "cbinfo-metadata";
	private static final String CLASS = "class";
	private static final String CLIENT = "client";
	private static final String CLIENTLAYERS = "clientlayers";
	private static final String COLOR = "color";
	private static final String COMMAND = "command";
	private static final String CONFIG = "CONFIG";
	private static final String CONNECTION = "connection";
	private static final String COPYRIGHT = "copyright";
	private static final int COPYRIGHTBUFFER = 2;
	private static final String DATASOURCE = "datasource";
	private static final String DEBUG = "DEBUG";
	private static final String DEFAULT = "default";
	private static final String DEFAULTEXTENT = "defaultextent";
	private static final String DEFAULTNAMES = "defaultnames";
	private static final String DEFAULTPAGE = "defaultpage";
	private static final String DEFAULTS = "defaults";
	private static final String DEFAULTTHEMES = "defaultthemes";
	private static final String DIR = "dir";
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
	private static final String PATH = "path";
	private static final String POSITION = "position";
	private static final String PROFILE = "profile";
	private static final String PROJECTION = "projection";
	private static final String QUERIES = "queries";
	private static final String QUERY = "query";
	private static final String QUERYFILE = "queryfile";
	private static final String RENDERINGORDER = "renderingorder";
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
	private static final String STANDARD = "standard";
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
	private static final String WEBSETUP = "websetup";
	private static final String WIDTH = "width";
	private static final String WMSCACHING = "wmscaching";

	/**
	 * Stays null unless the profile has a client element; see parseClient.
	 */
	private ClientInfo clientInfo = null;
	private CopyRight copyRight = null;
	private Hashtable copyRightTexts;
	private String datafileName = null;
	private String defaultImageMimeType = null;
	private String defaultMapFileName = null;
	private String defaultPage = "";
	/**
	 * Context name (lowercased) mapped to a Properties object of default values whose keys are
	 * also lowercased; filled by putDefaultValue.
	 */
	private Hashtable defaults = new Hashtable();
	private String displayName;
	private Document doc = null;
	private boolean extendedCopyRight = false;
	private String fullExtent;
	/**
	 * Only stored and returned; no method of this class reads it for its own decisions.
	 */
	private long lastUpdateCheck = 0;
	/**
	 * Cache of legend results keyed by the exact layers string given by the caller; cleared and
	 * nulled by remove.
	 */
	private HashMap legendDataResult = new HashMap();
	/**
	 * Names of every outputformat element in the mapfile parameters, in document order.
	 */
	private ArrayList mapFileImageTypes = null;
	/**
	 * Child elements of the mapfileparameters section; buildXMLMap copies them under the map root
	 * ahead of all theme content.
	 */
	private NodeList mapFileNodes = null;
	private MapSize mapSize;
	private String mapTemplateName = null;
	private String masterCSS = "";
	private String name;
	/**
	 * Names of themes that are on by default, refilled on each build because buildProfile clears
	 * it before buildXMLMap adds to it.
	 */
	private Vector onThemes;
	private QueryCollection queryCollection = new QueryCollection();
	private String resultsPage = "";
	private String skinUrl = null;
	private String skinName = null;
	private Vector themeGroups;
	/**
	 * Lowercased theme name mapped to its ProfileTheme; used to reject a layer whose name equals
	 * another theme's name.
	 */
	private Hashtable themeNames;
	private Vector themes;
	private RowMetadata themesCBInfoMetadataRM = null;
	private Vector tools;
	private RowMetadata toolsCBInfoMetadataRM = null;
	/**
	 * Once true, either from the profile's defaultnames element or from the global parameter, it
	 * stays true for later rebuilds of this instance.
	 */
	private boolean useDefaultLayerAndGroupNames = false;
	/**
	 * Shared with every ProfileTheme created here, so all themes of the profile see the same set.
	 */
	private HashSet usedLayerNames = new HashSet();
	/**
	 * Absolute paths of every mapfile written or named by createMapfile, each at most once;
	 * deleteMapfiles removes these files.
	 */
	private Vector usedMapfileNames = new Vector();

	/**
	 * Class constructor. Creates a new instance of the profile using the 
	 * specified file name as source for the profile configuration
	 * 
	 * @param filename The path&filename for the profile configuration file.
	 * 
	 * @throws Exception Thrown if loading the configuration 
	 * file fails
	 */
	public Profile(String filename) throws Exception {
		super(filename);
		// The profile name is trimmed and lowercased; it becomes the stem of the generated
		// mapfile, debug log and data file names and of the pattern buildMap uses to delete old
		// mapfiles.
		name = FileNames.getNameWithoutExtension(filename).trim().toLowerCase();
		init();
	}

	/**
	 * Fills the profile from its configuration: resets the collections, derives the template and
	 * data file paths, parses each section of the profile element and builds the mapfile. Any
	 * failure is rethrown as a new Exception that carries the profile name and the original stack
	 * trace.
	 */
	private void init() throws Exception {
		try {
			CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();

			tools = new Vector();
			themes = new Vector();
			themeGroups = new Vector();
			onThemes = new Vector();
			copyRightTexts = new Hashtable();

			// Build global variable
			mapTemplateName = FileNames.getAbsTempTemplateFilename(param);
			// The data file is named after the profile, e.g. profile "demo" gives "demo.xml" in
			// the temporary data location.
			datafileName = FileNames.getAbsTempDataFilename(param, name + ".xml");

			// Parsing works on a copy of the configuration document, so nothing done while parsing
			// changes the cached original.
			Document profileDoc = getConfigDocCopy();
			Node profileNode = XMLTools2.getNode(profileDoc, PROFILE);
			// Without a profile element nothing is parsed or built, and fields such as mapSize and
			// defaultMapFileName stay null.
			if (profileNode != null) {
				Node mapNode = XMLTools2.getNode(profileNode, MAPSIZE);
				mapSize = new MapSize(mapNode);

				Node defNode = XMLTools2.getNode(profileNode, DEFAULTNAMES);
				if (defNode != null) {
					// Only an explicit true value turns default names on here; otherwise
					// buildXMLMap may still turn them on from the global parameter.
					useDefaultLayerAndGroupNames = StringUtil.isTrue(XMLTools2.getNodeValue(defNode));
				}
				displayName = XMLTools2.getAttribute(profileNode, DISPLAYNAME);
				defaultPage = XMLTools2.getAttribute(profileNode, DEFAULTPAGE);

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
		} catch (Exception e) {
			Exception e2 = new Exception("Error in profile '" + name + "'. " + e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}

	/**
	 * Stores a legend result under its layers key, replacing any earlier result for that key; null
	 * arguments, or a call after remove, store nothing.
	 */
	public synchronized void addLegendeDataResult(String layers, PCollection result) {

		if (legendDataResult != null && layers != null && result != null) {
			legendDataResult.remove(layers);
			legendDataResult.put(layers, result);
		}
	}

	/**
	 * Gives every layer of the theme copy that has no metadata child a generated one holding the
	 * WMS extent, title, group title and SRS. The title is the theme's display name, or the layer
	 * name when the theme has none, and the group title is the same text.
	 */
	private void addmetadataNodes(Document doc, Element themeElm, ProfileTheme theme) throws Exception {
		NodeList layerNL = XMLTools2.getNodeList(themeElm, LAYER);
		for (int i = 0; (layerNL != null) && (i < layerNL.getLength()); i++) {
			Node layerNode = layerNL.item(i);
			Node metadataNode = XMLTools2.getNode(layerNode, METADATA);
			if (metadataNode == null) {
				String layerName = XMLTools2.getAttribute(layerNode, NAME);
				String title = theme.getDisplayName();
				if (title == null) {
					title = layerName;
				}
				String groupTitle = title;
				// fullExtent comes from parseMapfileParams; with an extent of "0 0 100 100" this
				// entry reads "wms_extent" "0 0 100 100" followed by a newline.
				String metadataText = "\"wms_extent\" \"" + fullExtent + "\"\n";
				metadataText += "\"wms_title\" \"" + title + "\"\n";
				metadataText += "\"wms_group_title\" \"" + groupTitle + "\"\n";
				// The SRS is written as an EPSG code from the global cbinfo.map.srs parameter,
				// e.g. "4326" gives "epsg:4326".
				metadataText += "\"wms_srs\" \"epsg:" + GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.map.srs") + "\"\n";
				Node n = XMLTools2.createNodeWithText(doc, METADATA, metadataText);
				layerNode.appendChild(n);
			}
		}
	}

	/**
	 * Registers a parsed theme: it is indexed by lowercased name, its file is added to the
	 * document cache as a dependency of this profile file, and it is appended to the themes in
	 * rendering order.
	 */
	private void addTheme(ProfileTheme theme) throws Exception {
		themeNames.put(theme.getName().toLowerCase(), theme);

		GlobalRessources.getInstance().getDocumentCache().addDependencyTo(getFilename(), theme.getFilename());

		themes.add(theme);

		String themeGroupName = theme.getGroup();
		if ((themeGroupName != null) && (!"".equalsIgnoreCase(themeGroupName))) {
			// getThemeGroupByName throws when the named group was not parsed, which is why theme
			// groups are parsed first.
			ThemeGroup tg = getThemeGroupByName(themeGroupName);
			tg.addTheme(theme.getName(), theme.isDefaultOn());
			// The group's type selects the button type from ProfileTheme.BUTTON_TYPE.
			theme.setButtonType(ProfileTheme.BUTTON_TYPE[tg.getType()]);
		}

		// Set theme metadata
		if (theme.getCBInfoMetadataRM() != null) {
			// Theme metadata row descriptions are merged into one RowMetadata for the whole
			// profile.
			themesCBInfoMetadataRM = RowMetadata.compose(themesCBInfoMetadataRM, theme.getCBInfoMetadataRM());
		}
	}

	/**
	 * Adds each node that useNode accepts as a theme and numbers it in order. Example: with
	 * themeCount 2 and three accepted nodes, the themes get render orders 3, 4 and 5, and 5 is
	 * returned so the caller can continue numbering.
	 */
	private int addThemes(NodeList themeNodes, int themeCount) throws Exception {
		for (int n = 0; n < themeNodes.getLength(); n++) {
			Node themeNode = themeNodes.item(n);
			if (useNode(themeNode)) {
				themeCount++;
				ProfileTheme theme = new ProfileTheme(themeNode, usedLayerNames);
				theme.setRenderOrder(themeCount);
				// The returned document is not used; the call only makes the theme load its
				// configuration document at this point.
				theme.getConfigDoc(); // Make sure that the theme document is loaded
				addTheme(theme);
			}
		}
		return themeCount;
	}

	/**
	 * Narrows each layer's scale range to the theme's: a layer minscale below the theme minimum is
	 * raised to it, a layer maxscale above the theme maximum is lowered to it, and a missing value
	 * is added. A theme value of -1 leaves that bound of the layers untouched.
	 */
	private void adjustScale(Document doc, Element themeElm, double minScale, double maxScale) throws Exception {
		NodeList layerNL = XMLTools2.getNodeList(themeElm, LAYER);
		for (int i = 0; (layerNL != null) && (i < layerNL.getLength()); i++) {
			Node layerNode = layerNL.item(i);

			// Example: theme minimum 1000 and a layer minscale of 500 becomes "1000.0"; a layer
			// minscale of 2000 is kept.
			if (minScale != -1) {
				Node minScaleNode = XMLTools2.getNode(layerNode, MINSCALE);
				if (minScaleNode != null) {
					double min = Double.parseDouble(XMLTools2.getNodeValue(minScaleNode));
					// Replacing the first child assumes the minscale element holds its value as a
					// single text node.
					if (min < minScale) {
						Text tn = doc.createTextNode("" + minScale);
						minScaleNode.removeChild(minScaleNode.getFirstChild());
						minScaleNode.appendChild(tn);
						// Appending an element that is already a child moves it to the end of the
						// layer element.
						layerNode.appendChild(minScaleNode);
					}
				} else {
					minScaleNode = doc.createElement(MINSCALE);
					Text tn = doc.createTextNode("" + minScale);
					minScaleNode.appendChild(tn);
					layerNode.appendChild(minScaleNode);
				}
			}

			// Example: theme maximum 50000 and a layer maxscale of 80000 becomes "50000.0"; a
			// layer maxscale of 20000 is kept.
			if (maxScale != -1) {
				Node maxScaleNode = XMLTools2.getNode(layerNode, MAXSCALE);
				if (maxScaleNode != null) {
					double max = Double.parseDouble(XMLTools2.getNodeValue(maxScaleNode));
					if (max > maxScale) {
						Text tn = doc.createTextNode("" + maxScale);
						maxScaleNode.removeChild(maxScaleNode.getFirstChild());
						maxScaleNode.appendChild(tn);
						layerNode.appendChild(maxScaleNode);
					}
				} else {
					maxScaleNode = doc.createElement(MAXSCALE);
					Text tn = doc.createTextNode("" + maxScale);
					maxScaleNode.appendChild(tn);
					layerNode.appendChild(maxScaleNode);
				}
			}
		}
	}

	/**
	 * The XML document is built first, so a failure there leaves the existing files in place. Old
	 * mapfiles of this profile (the profile name, an optional _ppi suffix and .map) and its
	 * cached legend files are then deleted before the new default mapfile is written at ppi 0.
	 */
	private void buildMap() throws Exception {
		doc = buildXMLMap();
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();

		// Delete temp mapfiles
		String tempDir = (String) GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.temp.dir");
		// Example: for profile "demo" this pattern matches demo.map and demo_ppi192.map but not
		// demo2.map; Pattern.quote keeps regex characters in the profile name literal.
		TempDir.deleteOlderThan(tempDir, 0, "^" + Pattern.quote(name) + "(_ppi[0-9]+)?\\." + MAP + "$", false);

		// Delete cached legend files
		String legendDir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.legend.cache.dir");
		if (new File(legendDir).exists()) {
			// Here the bare profile name is passed as the pattern, and the legend directory is
			// only touched if it exists.
			TempDir.deleteOlderThan(legendDir, 0, name, false);
		}

		// With jdaf.debug on, the XML map document is also saved next to the mapfile so the input
		// to DOM2Map can be inspected.
		if (param.getLocalBooleanValue("jdaf.debug")) {
			File xmlOutFile = new File(FileNames.getAbsTempMapFilename(param, name, 0, "xml"));
			saveDocument(doc, xmlOutFile, "");
		}
		// The default mapfile uses ppi 0, which createMapfile treats as scale factor 1.
		defaultMapFileName = createMapfile(param, 0);
	}

	/**
	 * Rebuilds all generated files from the parsed state. onThemes is cleared first because
	 * buildXMLMap adds default-on themes again, and mapfiles tracked from earlier builds are
	 * deleted before new ones are written.
	 */
	public synchronized void buildProfile() throws Exception {
		checkIfRemoved();

		onThemes.clear();
		deleteMapfiles();
		buildMap();
		buildTemplate();
	}

	/**
	 * Writes the MapServer template to mapTemplateName, replacing any earlier file; each line
	 * pairs a name with the bracketed placeholder that MapServer fills in.
	 */
	private void buildTemplate() throws Exception {
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(mapTemplateName)));
		// Write template to filesystem
		out.println("<!-- MapServer Template -->");
		out.println("img=[img]");
		out.println("scalebar=[scalebar]");
		out.println("legend=[legend]");
		out.println("ref=[ref]");
		out.println("queryfile=[queryfile]");
		out.println("mapext=[mapext]");
		out.println("imgext=[imgext]");
		out.println("layers=[layers]");
		out.println("mapwidth=[mapwidth]");
		out.println("mapheight=[mapheight]");
		out.println("zoomdir=[zoomdir]");
		out.println("scale=[scale]");
		out.println("dx=[dx]");
		out.println("dy=[dy]");
		out.println("minx=[minx]");
		out.println("miny=[miny]");
		out.println("maxx=[maxx]");
		out.println("maxy=[maxy]");
		out.println("mode=[mode]");
		out.close();
	}

	private Document buildXMLMap() throws Exception {
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();

		// Create base document.
		Document doc = getBaseDocument();

		// Create root node.
		Element root = doc.createElement(MAP);
		// The map is named after the web application parameter, not after the profile.
		root.setAttribute(NAME, param.getLocalStringValue("cbinfo.webapp.name"));
		root.setAttribute(STATUS, "ON");
		String mapserverDebugLevel = param.getLocalStringValue("cbinfo.mapserver.debug.level");
		String mapserverLayerDebugLevel = param.getLocalStringValue("cbinfo.mapserver.layer.debug.level");

		boolean mapserverDebug = false;

		try {

			// A level that StringUtil.isTrue accepts becomes "1"; Integer.parseInt then throws for
			// any remaining non-numeric value, including null, and the empty catch skips the debug
			// settings. Example: "3" turns debug on at level 3, while a value that is neither
			// numeric nor accepted by isTrue leaves debug off.
			if (StringUtil.isTrue(mapserverDebugLevel)) {
				mapserverDebugLevel = "1";
			}

			if (StringUtil.isTrue(mapserverLayerDebugLevel)) {
				mapserverLayerDebugLevel = "1";
			}

			// Is debug on?
			Integer.parseInt(mapserverDebugLevel);

			// Only reached when the level parsed: MapServer errors then go to
			// msdebug_<profile>.log in the cbinfo.log.dir directory.
			root.setAttribute(CONFIG, "\"MS_ERRORFILE\" \"" + FileNames.getAbsFilename(param, "cbinfo.log.dir", "msdebug_" + name + ".log") + "\"");
			root.setAttribute(DEBUG, mapserverDebugLevel);
			mapserverDebug = true;
		} catch (Exception e) {
		}

		// Create size node.
		Element sizeElm = doc.createElement(SIZE);
		// MapServer SIZE is width and height separated by a space, e.g. "800 600".
		sizeElm.appendChild(doc.createTextNode(mapSize.getDefaultWidth() + " " + mapSize.getDefaultHeight()));
		root.appendChild(sizeElm);

		// Append root node to document.
		doc.appendChild(root);

		// Check default values.
		if (!useDefaultLayerAndGroupNames) {
			// Falls back to the global setting only when the profile did not switch default names
			// on itself.
			useDefaultLayerAndGroupNames = param.getLocalBooleanValue("cbinfo.theme.usedefaultlayernames");
		}

		// Deep copies of the mapfile parameter elements go under the root before any theme
		// content, so they appear first in the mapfile.
		for (int i = 0; i < mapFileNodes.getLength(); i++) {
			Node tn = doc.importNode(mapFileNodes.item(i), true);
			root.appendChild(tn);
		}

		// Default srs for layers, taken from the global param file
		String defaultLayerSrs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs");

		// Themes are visited in rendering order, so their layers are appended in that order.
		Iterator it = getThemes();
		while (it.hasNext()) {
			ProfileTheme theme = (ProfileTheme) it.next();

			// A comment naming the theme's source file marks where its layers start in the
			// generated map.
			Node newNode = doc.createComment("Imported from " + theme.getFilename());
			root.appendChild(newNode);

			// Each theme is edited in its own scratch document before its nodes are copied into
			// the map document.
			Document themeDoc = getBaseDocument();
			// Import single theme to master document.
			Element orgElm = theme.getThemeDefinitionDoc().getDocumentElement();

			// Import a copy of the theme so it can be modified
			Element elm = (Element) themeDoc.importNode(orgElm, true);
			// The copy's name attribute is set to the theme name known to the profile, whatever
			// the definition file says.
			elm.removeAttribute(NAME);
			elm.setAttribute(NAME, theme.getName());

			// CBInfo-only layer attributes are stripped from the copy, leaving the cached theme
			// definition unchanged.
			removeNonMapserverNodes(elm);

			// Add metadata
			addmetadataNodes(themeDoc, elm, theme);

			// Scale limits set on the theme are pushed down to its layers; when a limit is unset
			// (-1), it is derived from the layers afterwards. The derived value is stored on the
			// theme, so a later buildProfile on the same instance passes it to adjustScale as
			// though it had been configured.
			adjustScale(themeDoc, elm, theme.getMinScale(), theme.getMaxScale());
			if (theme.getMinScale() == -1) {
				theme.setMinScale(calcThemeMinScale(elm));
			}
			if (theme.getMaxScale() == -1) {
				theme.setMaxScale(calcThemeMaxScale(elm));
			}

			// The edited element is imported again so it becomes the attached root of the scratch
			// document; further edits apply to that copy.
			themeDoc.appendChild(themeDoc.importNode(elm, true));
			Node themeNode = XMLTools2.getNode(themeDoc, THEME);

			setGroup(themeNode, useDefaultLayerAndGroupNames, theme.getGroup());

			// Create copyright text
			getCopyrightText(theme.getName(), themeNode);

			////////////////////////////////////////////
			// Remove CBInfo metadata, connection nodes
			////////////////////////////////////////////
			Node roootNode = XMLTools2.getRootNode(themeDoc);
			// Removes CBInfo metadata and connection elements so only MapServer content reaches
			// the mapfile.
			NodeList metaNodes = XMLTools2.getNodeList(roootNode, CBINFO_METADATA);
			XMLTools2.removeNodes(metaNodes);

			NodeList connectionNodes = XMLTools2.getNodeList(roootNode, CONNECTION);
			XMLTools2.removeNodes(connectionNodes);

			// Remove clientlayers, srs, singletile, wmscaching and
			// buildlayer(sourcelayer)
			NodeList clientLayerNodes = XMLTools2.getNodeList(roootNode, CLIENTLAYERS);
			// Elements used by CBInfo for client, SRS, tiling, caching and layer building are not
			// MapServer keywords and are removed here.
			XMLTools2.removeNodes(clientLayerNodes);
			NodeList srsNodes = XMLTools2.getNodeList(roootNode, SRS);
			XMLTools2.removeNodes(srsNodes);
			NodeList singletileNodes = XMLTools2.getNodeList(roootNode, SINGLETILE);
			XMLTools2.removeNodes(singletileNodes);
			NodeList wmsCachingNodes = XMLTools2.getNodeList(roootNode, WMSCACHING);
			XMLTools2.removeNodes(wmsCachingNodes);
			NodeList builddynamiclayerNodes = XMLTools2.getNodeList(roootNode, BUILDLAYER);
			XMLTools2.removeNodes(builddynamiclayerNodes);

			////////////////////////////////////////////
			// Done removing
			////////////////////////////////////////////

			NodeList nl = getNodeList(themeNode, LAYER);
			// Checks and completes each layer: it requires a name, can rename the layer after the
			// theme, rejects names taken by another theme, ensures a status attribute, and can add
			// projection and debug elements.
			for (int i = 0; (nl != null) && (i < nl.getLength()); i++) {
				Node layerNode = nl.item(i);
				Node layerNameNode = layerNode.getAttributes().getNamedItem(NAME);
				if (layerNameNode == null) {
					throw new Exception("A 'name' attribut is missing in one of the layers in theme '" + theme.getName() + "'.");
				}

				// With default names every layer of a theme takes the theme's name, so all of them
				// answer to that one name.
				if (useDefaultLayerAndGroupNames) {
					layerNameNode.setNodeValue(theme.getName());
				}

				String layerName = layerNameNode.getNodeValue();
				// Test for name conflict
				if (themeNames.containsKey(layerName.toLowerCase())) {
					// A layer may share its own theme's name, but a layer named like a different
					// theme (case-insensitive) is rejected.
					if (themeNames.get(layerName.toLowerCase()) != theme) {
						throw new Exception("Name conflict with layer '" + layerName + "'. A theme with same name exist.");
					}
				}
				// An empty status attribute is created when missing, so the status loops below can
				// always set its value.
				if (layerNode.getAttributes().getNamedItem(STATUS) == null) {
					Attr attr = themeDoc.createAttribute(STATUS);
					layerNode.getAttributes().setNamedItem(attr);
				}

				Layer layer = theme.getLayerByName(layerName);
				// Layers not known to the theme object default to automatic projection.
				boolean autoprojection = true;
				if (layer != null) {
					autoprojection = layer.isAutoprojection();
				}
				Node projNode = XMLTools2.getNode(layerNode, PROJECTION);

				// A layer without a projection gets one from the theme SRS, or else from
				// cbinfo.data.srs, e.g. SRS "4326" gives "init=epsg:4326" in quotes; with neither
				// set, none is added.
				if (autoprojection && projNode == null) {
					if (theme.getSrs() != null) {
						projNode = XMLTools2.createNodeWithText(themeDoc, PROJECTION, "\"init=epsg:" + theme.getSrs() + "\"");
						layerNode.appendChild(projNode);
					} else if (defaultLayerSrs != null && !defaultLayerSrs.equals("")) {
						projNode = XMLTools2.createNodeWithText(themeDoc, PROJECTION, "\"init=epsg:" + defaultLayerSrs + "\"");
						layerNode.appendChild(projNode);
					}

				}

				// Layer debug elements are added only when the map-level debug level parsed; an
				// existing layer debug element is kept.
				if (mapserverDebug) {
					Node debugNode = XMLTools2.getNode(layerNode, DEBUG);
					if (debugNode == null) {
						debugNode = XMLTools2.createNodeWithText(themeDoc, DEBUG, mapserverLayerDebugLevel);
						layerNode.appendChild(debugNode);
					}
				}

			}

			// A default-on theme that cannot be toggled gets status default on all layers; a
			// default-on selectable theme gets on; every other theme gets off. Both default-on
			// cases record the theme in onThemes.
			if (theme.isDefaultOn() && (!theme.isSelectable())) {
				NodeList myNodes = getNodeList(themeNode, LAYER);
				for (int i = 0; i < myNodes.getLength(); i++) {
					// Get layer node
					Node tn = myNodes.item(i);
					// Set status to "default"
					tn.getAttributes().getNamedItem(STATUS).setNodeValue(DEFAULT);
				}
				onThemes.add(theme.getName());
			} else if (theme.isDefaultOn()) {
				onThemes.add(theme.getName());
				NodeList myNodes = getNodeList(themeNode, LAYER);
				for (int i = 0; i < myNodes.getLength(); i++) {
					// Get layer node
					Node tn = myNodes.item(i);
					// Set status to "on"
					tn.getAttributes().getNamedItem(STATUS).setNodeValue(ON);
				}
			} else {
				NodeList myNodes = getNodeList(themeNode, LAYER);
				for (int i = 0; i < myNodes.getLength(); i++) {
					// Get layer node
					Node tn = myNodes.item(i);
					// Set status to "off"
					tn.getAttributes().getNamedItem(STATUS).setNodeValue(OFF);
				}
			}

			// Import a copy of the theme nodes
			NodeList themeNodes = XMLTools2.getElementChildNodes(themeNode);
			// Only the child elements of the theme element are copied into the map, so the theme
			// wrapper itself never reaches the mapfile.
			for (int i = 0; i < themeNodes.getLength(); i++) {
				Node n = themeNodes.item(i);
				Node tn = doc.importNode(n, true);
				root.appendChild(tn);
			}
		}

		// Add internal-copyright layer in mapfile
		if (extendedCopyRight) {
			Element layerNode = doc.createElement(LAYER);
			layerNode.setAttribute(NAME, INTERNAL_COPYRIGHT);
			layerNode.setAttribute(TYPE, ANNOTATION);
			layerNode.setAttribute(STATUS, DEFAULT);
			layerNode.appendChild(XMLTools2.createNodeWithText(doc, TRANSFORM, FALSE));
			Node classNode = doc.createElement(CLASS);
			layerNode.appendChild(classNode);
			Node styleNode = doc.createElement(STYLE);
			classNode.appendChild(styleNode);
			styleNode.appendChild(XMLTools2.createNodeWithText(doc, COLOR, "-1 -1 -1"));
			Node labelNode = doc.createElement(LABEL);
			classNode.appendChild(labelNode);
			labelNode.appendChild(XMLTools2.createNodeWithText(doc, FORCE, TRUE));
			labelNode.appendChild(XMLTools2.createNodeWithText(doc, TYPE, TRUETYPE));
			labelNode.appendChild(XMLTools2.createNodeWithText(doc, FONT, copyRight.getFontName()));
			labelNode.appendChild(XMLTools2.createNodeWithText(doc, SIZE, copyRight.getFontSize()));
			labelNode.appendChild(XMLTools2.createNodeWithText(doc, ANTIALIAS, TRUE));
			labelNode.appendChild(XMLTools2.createNodeWithText(doc, COLOR, copyRight.getFontColor()));
			String outlineFontColor = copyRight.getOutlineFontColor();
			if (outlineFontColor != null) {
				labelNode.appendChild(XMLTools2.createNodeWithText(doc, OUTLINECOLOR, outlineFontColor));
			}
			switch (copyRight.getCopyRightPosition()) {
			case 0:
				labelNode.appendChild(XMLTools2.createNodeWithText(doc, POSITION, LR));
				break;
			case 1:
				labelNode.appendChild(XMLTools2.createNodeWithText(doc, POSITION, UR));
				break;
			case 2:
				labelNode.appendChild(XMLTools2.createNodeWithText(doc, POSITION, LL));
				break;
			case 3:
				labelNode.appendChild(XMLTools2.createNodeWithText(doc, POSITION, UL));
				break;
			default:
				break;
			}
			root.appendChild(layerNode);
		}

		return doc;
	}

	/**
	 * Function for getting the maximum scale of all layers in a theme
	 * 
	 * @param themeElm The original theme node
	 * @return The maximum scale of the theme or -1 if the maxscale attribute is
	 * not found
	 * 
	 * @throws Exception Thrown if the method fails to read from the profile 
	 * configuration document object
	 */
	public synchronized double calcThemeMaxScale(Element themeElm) throws Exception {
		checkIfRemoved();

		// Double.MIN_VALUE is the smallest positive double, so a maxscale of 0 or less never
		// replaces the start value.
		double largestMaxScale = Double.MIN_VALUE;
		NodeList layerNL = XMLTools2.getNodeList(themeElm, LAYER);
		for (int i = 0; (layerNL != null) && (i < layerNL.getLength()); i++) {
			Node layerNode = layerNL.item(i);
			Node maxScaleNode = XMLTools2.getNode(layerNode, MAXSCALE);
			if (maxScaleNode != null) {
				try {
					double max = Double.parseDouble(XMLTools2.getNodeValue(maxScaleNode));
					if (max > largestMaxScale) {
						largestMaxScale = max;
					}
				} catch (Exception e1) {
				}
			} else {
				// A layer without maxscale forces the result to -1, since no later value can be
				// larger than Double.MAX_VALUE. Example: layers with 5000 and 20000 give 20000,
				// while 5000 plus a layer without maxscale gives -1. Values that fail to parse are
				// skipped.
				largestMaxScale = Double.MAX_VALUE;
			}
		}
		// -1 is also returned when there are no layers or no parsable positive value.
		if (largestMaxScale == Double.MIN_VALUE || largestMaxScale == Double.MAX_VALUE) {
			largestMaxScale = -1;
		}
		return largestMaxScale;
	}

	/**
	 * Function for getting the minimum scale of all layers in a theme
	 * 
	 * @param themeElm The original theme node
	 * 
	 * @return The minimum scale of the theme or -1 if the minscale attribute is
	 * not found
	 * 
	 * @throws Exception Thrown if the method fails to read from the profile 
	 * configuration document object
	 */
	public synchronized double calcThemeMinScale(Element themeElm) throws Exception {
		checkIfRemoved();

		// Values that fail to parse are skipped. Example: layers with 1000 and 500 give 500.
		double smallestMinScale = Double.MAX_VALUE;
		NodeList layerNL = XMLTools2.getNodeList(themeElm, LAYER);
		for (int i = 0; (layerNL != null) && (i < layerNL.getLength()); i++) {
			Node layerNode = layerNL.item(i);
			Node minScaleNode = XMLTools2.getNode(layerNode, MINSCALE);
			if (minScaleNode != null) {
				try {
					double min = Double.parseDouble(XMLTools2.getNodeValue(minScaleNode));
					if (min < smallestMinScale) {
						smallestMinScale = min;
					}
				} catch (Exception e1) {
				}
			} else {
				// A layer without minscale sets Double.MIN_VALUE, which yields -1 unless a later
				// layer has a minscale of 0 or less, the only values smaller than it.
				smallestMinScale = Double.MIN_VALUE;
			}
		}
		// -1 is also returned when there are no layers or no parsable value.
		if (smallestMinScale == Double.MAX_VALUE || smallestMinScale == Double.MIN_VALUE) {
			smallestMinScale = -1;
		}
		return smallestMinScale;
	}

	/**
	 * Writes the mapfile for a given ppi from the XML map document built by buildMap and returns
	 * its absolute path. The path is recorded in usedMapfileNames once, so rebuilds and remove
	 * delete it; the file is only written when cbinfo.profile.buildmapfile is on, yet the path is
	 * returned and recorded either way.
	 */
	public synchronized String createMapfile(CBInfoParam param, int ppi) throws FileNotFoundException, UnsupportedEncodingException, Exception, IOException {
		String filename = FileNames.getAbsTempMapFilename(param, name, ppi, MAP);
		File outFile = new File(filename);
		// The encoding parameter can be overridden by a "mapfile_encoding" entry in the web
		// metadata of the map document.
		String encoding = (String) param.getLocalStringValue("cbinfo.mapserver.mapfile.encoding");

		// The XPath reads the text of the metadata element under web, e.g. "MAPFILE_ENCODING"
		// "UTF-8" sets the encoding to UTF-8 because keys are lowercased.
		String metadata = XMLTools2.getNodeValue(doc, "//web/metadata");
		if (metadata != null) {
			Properties p = metadata2Properties(metadata);
			if (p.getProperty("mapfile_encoding") != null) {
				encoding = p.getProperty("mapfile_encoding");
			}
		}

		if (param.getLocalBooleanValue("cbinfo.profile.buildmapfile")) {
			FileOutputStream output = new FileOutputStream(outFile);
			try {
				OutputStreamWriter outWriter = new OutputStreamWriter(output, encoding);
				// DOM2Map writes scale values only when resolution mode is off.
				boolean doScale = !GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.mapserver.useresolution");

				DOM2Map mapfileConverter = new DOM2Map(new PrintWriter(outWriter, true), doScale);
				// Symbol and label sizes are scaled by ppi relative to 96. Example: ppi 192 gives
				// factor 2.0; ppi 0 or below gives 1.
				double scale = ppi > 0 ? ppi / 96f : 1f;
				mapfileConverter.echo(param, doc, (float) scale);
			} finally {
				output.close();
			}
		}
		boolean found = false;
		int i = 0;
		// Linear search keeps each path in the list only once.
		while (i < usedMapfileNames.size() && !found) {
			found = ((String) usedMapfileNames.get(i)).equals(filename);
			i++;
		}
		if (!found) {
			usedMapfileNames.add(filename);
		}

		return filename;
	}

	/**
	 * Deletes every tracked mapfile that still exists and empties the list so the same names can
	 * be recorded again.
	 */
	private void deleteMapfiles() throws Exception {
		if (usedMapfileNames != null) {
			for (int i = 0; i < usedMapfileNames.size(); i++) {
				String filename = (String) usedMapfileNames.get(i);
				File f = new File(filename);
				if (f.exists()) {
					f.delete();
				}
			}
			usedMapfileNames.clear();
		}
	}

	/**
	 * A null path counts as missing, so an unbuilt profile reports that its files do not exist.
	 */
	private synchronized boolean fileExist(String filename) throws Exception {
		checkIfRemoved();
		if (filename != null) {
			File f = new File(filename);
			return f.exists();
		} else {
			return false;
		}
	}

	/**
	 * Returns a new empty DOM document used as the map document and as each theme's scratch
	 * document.
	 */
	private Document getBaseDocument() throws Exception {
		// Create DocumentBuilder Factory.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setIgnoringComments(false);
		factory.setIgnoringElementContentWhitespace(true);
		factory.setCoalescing(false);
		factory.setExpandEntityReferences(true);

		// DOM parser instance.
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document doc = builder.newDocument();
		return doc;
	}

	/**
	 * Accessor method for obtaining information about the available client side
	 * (web) maps and overview maps
	 * 
	 * @return ClientInfo instance containing client and overview map 
	 * information
	 */
	public ClientInfo getClientInfo() {
		return clientInfo;
	}


	public synchronized String getCopyRightAction() throws Exception {
		checkIfRemoved();
		return copyRight.getCopyRightAction();
	}

	public synchronized long[] getCopyRightBounds(String text, long mapW, long mapH)
			throws Exception {
		checkIfRemoved();
		long[] res = new long[4];

		int[] metrics = FontManager.getInstance(CBInfoParam.getStringValue("cbinfo.fontset")).getStringBounds(copyRight.getFontName(),
				copyRight.getFontSize(), text);
		long w = (long) metrics[2];
		long h = (long) metrics[3];

		// The loop zeroes all four entries, so a null text leaves x and y at 0.
		for (int i = 0; i < 4; ) {
			res[i++] = 0;
		}
		res[2] = w;
		res[3] = h;
		// Position 0 puts the text at (1, 1), 1 raises y to the far edge, 2 moves x to the far
		// edge, 3 does both.
		if (text != null) {
			switch (copyRight.getCopyRightPosition()) {
			case 0:
				res[0] = COPYRIGHTBUFFER / 2;
				res[1] = COPYRIGHTBUFFER / 2;
				break;
			case 1:
				res[0] = COPYRIGHTBUFFER / 2;
				// Example: mapH 600 and text height 12 give y = 600 - 12 - 2 - 1 = 585.
				res[1] = mapH - h - COPYRIGHTBUFFER - 1;
				break;
			case 2:
				res[0] = mapW - w;
				res[1] = COPYRIGHTBUFFER / 2;
				break;
			case 3:
				res[0] = mapW - w;
				res[1] = mapH - h - COPYRIGHTBUFFER - 1;
				break;
			default:
				break;
			}
		}
		return res;
	}

	public synchronized String getCopyRightPosition(String size) throws Exception {
		checkIfRemoved();
		if (extendedCopyRight) {
			String xy[] = null;
			// A plus sign selects the plus-separated form, otherwise the size is split on a single
			// space.
			if (size.indexOf("+") > -1) {
				xy = size.split("\\+");
			} else {
				xy = size.split(" ");
			}

			int x = Integer.parseInt(xy[0]);
			int y = Integer.parseInt(xy[1]);
			switch (copyRight.getCopyRightPosition()) {
			case 0:
				return "" + COPYRIGHTBUFFER + "+" + COPYRIGHTBUFFER;
			case 1:
				return "" + COPYRIGHTBUFFER + "+" + (y - COPYRIGHTBUFFER);
			case 2:
				return (x - COPYRIGHTBUFFER) + "+" + COPYRIGHTBUFFER;
			case 3:
				// Example: size "800 600" gives "798+598" here; position 1 would give "2+598" and
				// position 0 "2+2".
				return (x - COPYRIGHTBUFFER) + "+" + (y - COPYRIGHTBUFFER);
			default:
				break;
			}
		}
		return null;
	}

	/**
	 * Same as the two-argument form without URL encoding.
	 */
	public synchronized String getCopyRightText(String layers) throws Exception {
		checkIfRemoved();
		return getCopyRightText(layers, false);
	}

	public synchronized String getCopyRightText(String layers, boolean urlEncode) throws Exception {
		checkIfRemoved();
		// Each '+' and each space separates layer names, e.g. "roads+lakes rivers" yields three
		// names.
		StringTokenizer st = new StringTokenizer(layers, "+ ");
		int nTokens = st.countTokens();
		String[] layerArr = new String[nTokens];

		int i = 0;
		while (st.hasMoreTokens()) {
			layerArr[i++] = st.nextToken().trim();
		}


		return getCopyRightText(layerArr,urlEncode);
	}

	public synchronized String getCopyRightText(String layers[], boolean urlEncode) throws Exception {
		checkIfRemoved();
		// The texts are only filled once buildXMLMap has run; with none recorded for the layers
		// the result is empty.
		if (copyRightTexts == null) {
			return "";
		}
		StringBuffer result = new StringBuffer();


		// The returned vector starts with the requested layers and then goes through the default
		// themes of every theme group of type 1.
		Vector ot = getOnThemes(layers);
		if (ot.size() > 0) {
			int onThemesSize = ot.size();
			// The array is large enough for both parts, so toArray fills its first part and the
			// requested layers are then copied behind it; names occurring twice are harmless
			// because the texts are de-duplicated.
			String[] newArray = (String[]) ot.toArray(new String[onThemesSize
					+ layers.length]);
			// Copy layers into newArray starting at index onThemesSize.
			System.arraycopy(layers, 0, newArray, onThemesSize,
					layers.length);

			layers = newArray;
		}
		
		for (int i = 0; i < layers.length; i++) {
			String delimiter = ", ";

			if (layers[i] != null) {
				if (copyRightTexts.containsKey(layers[i])) {
					String t = (String) copyRightTexts.get(layers[i]);

					// A theme's text may hold several parts separated by ", "; each part is added
					// unless it already occurs in the result. Example: "Alpha, Beta" and "Beta,
					// Gamma" give "Alpha, Beta, Gamma".
					String x[] = t.split(delimiter);
					for (int j = 0; j < x.length; j++) {
						// The test searches the whole result, so a part that is a substring of
						// text already collected is also left out.
						if (result.toString().indexOf(x[j]) == -1) {//unique text
							if (result.toString().length() > 0) {
								result.append(delimiter);
							}
							result.append(x[j]);
						}
					}
				}
			}
		}

		if (urlEncode) {
			return URLEncoder.encode(result.toString(), "UTF-8");
		} else {
			return result.toString();
		}
	}

	private void getCopyrightText(String themeName, Node themeNode) throws Exception {
		Node metaNode = XMLTools2.getNode(themeNode, CBINFO_METADATA);
		if (metaNode == null) {
			return;
		}

		// Fall back to the alternative parameter name
		NodeList copyRightNodes = XMLTools2.getNodeList(metaNode, "param[@name='copyright.text']");
		if (copyRightNodes == null || copyRightNodes.getLength() == 0) {
			copyRightNodes = XMLTools2.getNodeList(metaNode, "param[@name='copyright-text']");
		}			


		for (int i = 0; (copyRightNodes != null) && (i < copyRightNodes.getLength()); i++) {
			Node metadata = (Node) copyRightNodes.item(i);
			if (metadata != null) {
				String keyValue = XMLTools2.getNodeValue(metadata);
				if (keyValue != null) {
					// With several matching params the last one read is kept.
					copyRightTexts.put(themeName, keyValue);
				}
			}
		}

	}

	/**
	 * Accessor method for getting mime type of the default image type
	 * specified for the profile in the available mapfile parameter settings
	 * 
	 * @return The mime type of the image, e.g. image/png; 
	 */
	public String getDefaultImageMimeType() {
		return defaultImageMimeType;
	}

	
	/**
	 * Path of the ppi-0 mapfile written by the last build.
	 */
	public String getDefaultMapFileName() throws Exception {
		checkIfRemoved();
		return defaultMapFileName;
	}

	public synchronized String getDefaultPage() throws Exception {
		checkIfRemoved();
		return defaultPage;
	}
	
	/**
	 * Method for getting the full(=max) extent specified for the map 
	 * for the profile.
	 * 
	 * @return The full extent for the map
	 * 
	 * @throws Exception Thrown if the profile has been removed
	 */
	public synchronized String getFullExtent() throws Exception {
		checkIfRemoved();
		return fullExtent;
	}

	/**
	 * Holds whatever the caller last set with setlastUpdateCheckTimestamp; it starts at 0.
	 */
	public synchronized long getlastUpdateCheckTimestamp() {
		return lastUpdateCheck;
	}

	/**
	 * Returns null when nothing is cached for the exact layers string, when layers is null or
	 * after remove.
	 */
	public synchronized PCollection getLegendeDataResult(String layers) {
		PCollection result = null;
		if (legendDataResult != null && layers != null) {
			result = (PCollection) legendDataResult.get(layers);
		}
		return result;
	}

	/**
	 * Method for getting a list of the output format names defined 
	 * within the mapfile parameter section of the profile configuration file
	 * 
	 * @return Arraylist object containing the output format names defined within 
	 * the mapfile parameter section 
	 * of the profile configuration file
	 */
	public synchronized ArrayList getMapFileImageTypes() {
		return mapFileImageTypes;
	}

	/**
	 * Accessor method for obtaining the mapfile (web) map size information
	 * 
	 * @return MapSize instance containing the 
	 * 		mapfile size information
	 * 
	 * @throws Exception Thrown if the profile has been removed
	 */
	public synchronized MapSize getMapSize() throws Exception {
		checkIfRemoved();
		return mapSize;
	}

	/**
	 * Accessor method for obtaining the name specified for the profile.
	 * The name is extracted from the profile configuration file name
	 * 
	 * @return The name of the profile
	 */
	public synchronized String getName() throws Exception {
		return name;
	}

	/**
	 * Method for getting the themes activated by default for the profile 
	 * map(s), including the default themes of the themegroups
	 * 
	 * @return Vector containing the names of the themes which 
	 * 		are set to be automatically invoked by default 
	 * 		when the profile map is first loaded
	 * 
	 * @throws Exception Thrown if the profile has been removed
	 */
	public synchronized Vector getOnThemes() throws Exception {
		checkIfRemoved();
		// Works on a clone, so the theme groups cannot change the stored list of default-on
		// themes.
		Vector result = (Vector) onThemes.clone();
		Iterator iter = this.getThemeGroups();
		while (iter.hasNext()) {
			ThemeGroup tg = (ThemeGroup) iter.next();
			// Every theme group, whatever its type, gets the chance to extend the result with its
			// default themes.
			result = tg.getDefaultThemes(result);
		}

		return result;
	}

	/**
	 * Starts from the given layer names (null gives an empty start) and lets only theme groups of
	 * type 1 add their default themes.
	 */
	private Vector getOnThemes(String[] layers) throws Exception {
		checkIfRemoved();
		Vector result = new Vector();
		int i = 0;
		while ((layers != null) && (i < layers.length)) {
			result.add(layers[i++]);
		}

		Iterator iter = this.getThemeGroups();
		while (iter.hasNext()) {
			ThemeGroup tg = (ThemeGroup) iter.next();
			if (tg.getType() == 1) {
				result = tg.getDefaultThemes(result);
			}
		}

		return result;
	}

	/**
	 * Method for generating a profile information PCollection instance
	 * (contained within the original map request object) containing information
	 * for the map within the profile
	 * 
	 * @param req The original map request object
	 * 
	 * @return The profile information PCollection instance
	 * 
	 * @throws Exception Thrown if generating the PCollection instance
	 * fails
	 */
	public synchronized PCollection getProfile(SimpleRequest req) throws Exception {
		Row ir = req.getInput().toRow();
		// The request must carry a non-empty profile column, otherwise an exception is thrown.
		if (ir.getMetadata().columnExist(PROFILE) && ir.column(PROFILE).toString().length() > 0) {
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

			Row pRow = new Row(rm);
			pRow.column(NAME).set(getName());
			pRow.column(DISPLAYNAME).set(displayName);
			pRow.column(MAPFILENAME).set(getDefaultMapFileName());
			pRow.column(MAPTEMPLATENAME).set(mapTemplateName);
			pRow.column(MAPWIDTH).set(mapSize.getDefaultWidth());
			pRow.column(MAPHEIGHT).set(mapSize.getDefaultHeight());

			// For agent-specific map sizes, a matching cookie in the request replaces the default
			// width and height with the values the map size derives from the cookie.
			if (mapSize.isAgentSpecific()) {
				String colName = "cookie." + mapSize.getCookieName();
				if (ir.getMetadata().columnExist(colName)) {
					String cookieValue = ir.column(colName).toString();
					pRow.column(MAPWIDTH).set(mapSize.getWidth(cookieValue));
					pRow.column(MAPHEIGHT).set(mapSize.getHeight(cookieValue));
				}
			}

			pRow.column(FULLEXTENT).set(getFullExtent());
			pRow.column(MASTERCSS).set(masterCSS);
			pRow.column(RESULTSPAGE).set(resultsPage);
			// Default themes are joined with spaces, e.g. "roads lakes".
			pRow.column(DEFAULTTHEMES).set(vectorToString(onThemes));
			pRow.column(DEFAULTPAGE).set(getDefaultPage());
			pRow.column(SKINNAME).set(skinName);
			pRow.column(SKINURL).set(skinUrl);
			// Appends the metadata held by the configuration base class to the row.
			pRow = addMetadata(pRow);
			return pRow;
		} else {
			throw new Exception("ProfileHandler.getProfile: Profile parameter missing");
		}
	}

	/**
	 * Method for getting the defined queries in the original 
	 * profile configuration file
	 * 
	 * @return QueryCollection instance containing the defined 
	 * queries in the profile configuration file 
	 * 
	 * @throws Exception Thrown if the profile has been removed
	 */
	public synchronized QueryCollection getQueryCollection() throws Exception {
		checkIfRemoved();
		return queryCollection;
	}

	/**
	 * Method for obtaining the spatial queries defined in the profile
	 * 
	 * @return PCollection instance containing the defined spatial queries
	 * 
	 * @throws Exception Thrown if building the PCollection fails
	 */
	public synchronized PCollection getSpatialQueries() throws Exception {
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata(NAME, 5));
		rm.add(new ColumnMetadata(QUERY, 5));
		rm.add(new ColumnMetadata(QUERYFILE, 5));
		rm.add(new ColumnMetadata(TARGETSET, 5));
		rm.add(new ColumnMetadata(TARGETSETFILE, 5));
		rm.add(new ColumnMetadata(RESULTLAYOUT, 5));

		RowList rl = rm.createRowList("spatialqueries");
		// Kind 1 is the kind parseQueries uses for spatial queries; each one becomes a row of the
		// "spatialqueries" list.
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

	}

	/**
	 * Method for obtaining a specific theme object from the list 
	 * of loaded themes
	 * 
	 * @param theme Theme name for the theme to obtain
	 * 
	 * @return The specified theme as an instance of the ProfileTheme class
	 * 
	 * @throws Exception Thrown if the specified theme does not exist
	 */
	public synchronized ProfileTheme getThemeByName(String theme) throws Exception {
		checkIfRemoved();

		// Names match case-insensitively and the first match in rendering order wins.
		for (int i = 0; (i < themes.size()); i++) {
			ProfileTheme t = (ProfileTheme) themes.get(i);
			if (t.getName().equalsIgnoreCase(theme)) {
				return t;
			}
		}
		throw new Exception("Profile: Theme " + theme + " does not exist.");
	}

	/**
	 * Method for obtaining a specific theme group from the profile 
	 * by using the group reference name
	 * 
	 * @param groupName The group name to obtain the definition for.
	 * 
	 * @return The theme group definition
	 * 
	 * @throws Exception Thrown if the specified theme group does not exist
	 */
	public synchronized ThemeGroup getThemeGroupByName(String groupName) throws Exception {
		checkIfRemoved();

		// Names match case-insensitively and the first match in document order wins.
		for (int i = 0; (i < themeGroups.size()); i++) {
			ThemeGroup tg = (ThemeGroup) themeGroups.get(i);
			if (tg.getName().equalsIgnoreCase(groupName)) {
				return tg;
			}
		}
		throw new Exception("Profile: Themegroup " + groupName + " does not exist.");
	}

	/**
	 * Method for obtaining an Iterator for the list of theme groups in the
	 * profile configuration file
	 * 
	 * @param reverseOrder True if the list of theme groups should be provided in 
	 * reverseOrder
	 * 
	 * @return The Iterator for the theme group list
	 * 
	 * @throws Exception Thrown if the profile has been removed
	 */
	public synchronized Iterator getThemeGroups(boolean reverseOrder) throws Exception {
		checkIfRemoved();

		Vector v = null;
		// The reversed copy is built by inserting each group at the front, so the live list is
		// left untouched.
		if (reverseOrder) {
			if (themeGroups != null) {
				v = new Vector(themeGroups.size());
				Iterator iter = themeGroups.iterator();
				while (iter.hasNext()) {
					v.insertElementAt(iter.next(), 0);
				}
				iter = null;
			}
		} else {
			// Without reversing, the iterator runs over the live list.
			v = themeGroups;
		}
		if (v != null) {
			return v.iterator();
		} else {
			return null;
		}
	}

	public synchronized Iterator getThemeGroups() throws Exception {
		return getThemeGroups(false);
	}

	/**
	 * Looks up a theme element by exact name under profile/themes in the cached configuration
	 * document; returns null when there is no themes section or no match.
	 */
	private Node getThemeNode(String themeName) throws Exception {
		checkIfRemoved();
		Node themeNode = null;
		Node themesNode = getThemesNode();
		if (themesNode != null) {
			// The name is placed into the XPath between double quotes, so the match is
			// case-sensitive.
			themeNode = XMLTools2.getNode(themesNode, "theme[attribute::name=\"" + themeName + "\"]");
		}
		return themeNode;
	}

	/**
	 * Method for obtaining an Iterator for the list of themes in the
	 * profile configuration file
	 * 
	 * @param reverseOrder True if the list of themes should be provided in 
	 * reverseOrder
	 * 
	 * @return The Iterator for the theme list
	 * 
	 * @throws Exception Thrown if the profile has been removed
	 */
	public synchronized Iterator getThemes(boolean reverseOrder) throws Exception {
		checkIfRemoved();

		Vector v = null;
		// The reversed copy is built by inserting each theme at the front; without reversing, the
		// iterator runs over the live list.
		if (reverseOrder) {
			if (themes != null) {
				v = new Vector(themes.size());
				Iterator iter = themes.iterator();
				while (iter.hasNext()) {
					v.insertElementAt(iter.next(), 0);
				}
				iter = null;
			}
		} else {
			v = themes;
		}
		if (v != null) {
			return v.iterator();
		} else {
			return null;
		}
	}

	/**
	 * Method for obtaining an Iterator for the list of themes in the
	 * profile configuration file in rendering order
	 *  
	 * @return The Iterator for the theme list
	 * 
	 * @throws Exception Thrown if the profile has been removed
	 */
	public synchronized Iterator getThemes() throws Exception {
		return getThemes(false);
	}

	public RowMetadata getThemesCBInfoMetadataRM() {
		return themesCBInfoMetadataRM;
	}

	private synchronized Node getThemesNode() throws Exception {
		checkIfRemoved();
		Node themesNode = null;
		// Reads the cached configuration document, not the copy used for parsing.
		Document doc = this.getConfigDoc();
		if (doc != null) {
			Node n = XMLTools2.getNode(doc, PROFILE);
			if (n != null) {
				themesNode = XMLTools2.getNode(n, THEMES);
			}
		}
		return themesNode;
	}

	/**
	 * Method for obtaining an Iterator for the list of tools in the 
	 * order given in the profile configuration file
	 * 
	 * @return The Iterator for the tool list
	 * 
	 * @throws Exception Thrown if the profile has been removed
	 */
	public synchronized Iterator getTools() throws Exception {
		checkIfRemoved();

		if (tools != null) {
			return tools.iterator();
		} else {
			return null;
		}
	}

	public RowMetadata getToolsCBInfoMetadataRM() {
		return toolsCBInfoMetadataRM;
	}

	/**
	 * Creates a tool from its node, applies the optional default, type and parenttool attributes,
	 * registers its file as a dependency of this profile in the document cache and merges its
	 * metadata row description into the profile's.
	 */
	private void initTool(Node toolNode) throws Exception {
		Tool tool = new Tool(toolNode);
		boolean isDefault = StringUtil.isTrue(XMLTools2.getAttribute(toolNode, DEFAULT));
		if (isDefault) {
			tool.setDefaultButton(true);
		}
		String toolType = XMLTools2.getAttribute(toolNode, TYPE);
		if (toolType != null && (!"".equals(toolType))) {
			tool.setType(toolType);
		}
		String parentTool = XMLTools2.getAttribute(toolNode, PARENTTOOL);
		if (parentTool != null && (!"".equals(parentTool))) {
			tool.setParentTool(parentTool);
		}

		// The tool is added to the list before its document is loaded, so tools keep their
		// document order.
		GlobalRessources.getInstance().getDocumentCache().addDependencyTo(getFilename(), tool.getFilename());
		tools.add(tool);
		// The returned document is not used; the call only makes the tool load its configuration
		// now.
		tool.getConfigDoc(); // Make sure that the tool document is loaded
		if (tool.getCBInfoMetadataRM() != null) {
			toolsCBInfoMetadataRM = RowMetadata.compose(toolsCBInfoMetadataRM, tool.getCBInfoMetadataRM());
		}
	}

	/**
	 * Reports a change when the default mapfile or the template file is missing, without asking
	 * the base class; otherwise the base class decides from the document cache.
	 */
	@Override
	public synchronized boolean isChanged(DocumentCache docCache) throws Exception {
		checkIfRemoved();
		boolean updated = !mapAndTemplateFileExists();
		if (!updated) {
			updated = super.isChanged(docCache);
		}
		return updated;
	}
	
	public synchronized boolean isCopyRightPersistent() throws Exception {
		checkIfRemoved();
		return copyRight.isPersistent();
	}

	public synchronized boolean isExtendedCopyRight() throws Exception {
		checkIfRemoved();
		return extendedCopyRight;
	}

	/**
	 * Both files must exist; a null path counts as missing.
	 */
	private boolean mapAndTemplateFileExists() throws Exception {
		boolean exists = fileExist(defaultMapFileName) && fileExist(mapTemplateName);
		return exists;
	}

	/**
	 * Parses MapServer-style metadata text of quoted pairs into Properties. Example:
	 * "MAPFILE_ENCODING" "UTF-8" becomes mapfile_encoding=UTF-8, since keys are lowercased and
	 * values kept as written.
	 */
	private Properties metadata2Properties(String text) {
		text = text.replaceAll("\\\r", " ");
		text = text.replaceAll("\\\n", " ");
		// Splitting on the double quote leaves the quoted words in the tokens; whitespace between
		// quotes trims to an empty token and is skipped.
		String tokens[] = text.split("\\\"");
		String name = null;
		Properties prop = new Properties();
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i].trim();
			if (!token.equals("")) {
				// Non-empty tokens alternate between key and value, so an empty quoted value is
				// skipped too and shifts the pairing; a trailing key without a value is dropped.
				if (name == null) {
					name = token;
				} else {
					prop.setProperty(name.toLowerCase(), token);
					name = null;
				}
			}

		}
		return prop;
	}

	/**
	 * Builds clientInfo from the client section: a client map with SRS, resolutions and default
	 * and maximum extents, and an overview map with SRS, datasource, resolutions and optional
	 * size. When the section exists, clientInfo is created even if both parts are absent.
	 */
	private void parseClient(Node profileNode) throws Exception {
		// Client part
		Node clientNode = XMLTools2.getNode(profileNode, CLIENT);
		if (clientNode != null) {
			ClientMap map = null;
			ClientOverviewMap overviewMap = null;

			Node mapNode = XMLTools2.getNode(clientNode, MAP);
			if (mapNode != null) {
				String resolutions = XMLTools2.getNodeValue(mapNode, RESOLUTIONS);
				Extent defaultExtent = null;
				// The global cbinfo.map.srs is used unless the map element gives its own srs.
				String srs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.map.srs");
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
				String srs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.map.srs");
				
				// The overview map also starts from the global SRS and takes its own srs when one
				// is given.
				if ((XMLTools2.getNodeValue(overviewMapNode,"srs") != null)) {
					srs = (String) XMLTools2.getNodeValue(overviewMapNode, SRS);
				}
				String datasourceName = XMLTools2.getNodeValue(overviewMapNode, DATASOURCE);
				String resolutions = XMLTools2.getNodeValue(overviewMapNode, RESOLUTIONS);
				String width = XMLTools2.getNodeValue(overviewMapNode, WIDTH);
				String height = XMLTools2.getNodeValue(overviewMapNode, HEIGHT);

				overviewMap = new ClientOverviewMap(srs, datasourceName, resolutions);
				// Width and height must be integers when present; Integer.parseInt throws
				// otherwise and the profile fails to load.
				if (width != null) {
					overviewMap.setWidth(Integer.parseInt(width));
				}
				if (height != null) {
					overviewMap.setHeight(Integer.parseInt(height));
				}
			}
			clientInfo = new ClientInfo(map, overviewMap);
		}
	}

	private void parseCopyright(Node profileNode) throws Exception {
		// Copyright
		Node copyrightNode = XMLTools2.getNode(profileNode, COPYRIGHT);
		if (copyrightNode != null) {
			extendedCopyRight = true;
			copyRight = new CopyRight(copyrightNode);
		}
	}

	/**
	 * Reads the mapfile parameter section: its child elements for the map document, the list of
	 * output format names, the MIME type of the format named by imagetype and the extent. With
	 * several sections, the last one read wins.
	 */
	private void parseMapfileParams(Node profileNode) throws Exception {
		// mapfile parameters.
		NodeList mapfileParametersNodeList = XMLTools2.getNodeList(profileNode, MAPFILEPARAMETERS);
		for (int i = 0; (mapfileParametersNodeList != null) && (i < mapfileParametersNodeList.getLength()); i++) {
			Node mapfileParametersNode = mapfileParametersNodeList.item(i);
			if (mapfileParametersNode != null) {

				// buildXMLMap relies on these nodes being set by this step.
				mapFileNodes = XMLTools2.getElementChildNodes(mapfileParametersNode);

				mapFileImageTypes = new ArrayList();
				String imageType = XMLTools2.getNodeValue(mapfileParametersNode, IMAGETYPE);
				NodeList formatsNl = XMLTools2.getNodeList(mapfileParametersNode, OUTPUTFORMAT);
				if (formatsNl != null) {
					for (int h = 0; h < formatsNl.getLength(); h++) {
						String name = XMLTools2.getAttribute(formatsNl.item(h), NAME);
						mapFileImageTypes.add(name);
						// The format whose name matches imagetype, ignoring case, supplies the
						// default image MIME type, e.g. imagetype "png" with an outputformat named
						// "PNG".
						if (name.equalsIgnoreCase(imageType)) {
							defaultImageMimeType = XMLTools2.getNodeValue(formatsNl.item(h), MIMETYPE);
						}
					}
				}
				// This extent becomes the profile's full extent and the wms_extent metadata of
				// layers that have none.
				fullExtent = XMLTools2.getNodeValue(mapfileParametersNode, EXTENT);
			}
		}
	}

	/**
	 * Reads the queries section: default query settings, the results page, spatial queries as kind
	 * 1 and multiselect queries as kind 2. Each section replaces queryCollection, so with several
	 * sections the last one wins.
	 */
	private void parseQueries(Node profileNode) throws Exception {
		// Queries
		NodeList queriesNodeList = XMLTools2.getNodeList(profileNode, QUERIES);
		for (int i = 0; (queriesNodeList != null) && (i < queriesNodeList.getLength()); i++) {
			Node queriesNode = queriesNodeList.item(i);
			if (queriesNode != null) {
				// Defaults

				// Set spatial query defaults
				Node defaultsNode = XMLTools2.getNode(queriesNode, DEFAULTS);
				String defaultSpatialQueryFileValue = null;
				// The default query file comes from queryfile, falling back to spatialqueryfile;
				// either way it is stored under the spatialqueryfile key of the query context.
				Node defaultSpatialQueryFile = XMLTools2.getNode(defaultsNode, QUERYFILE);
				if (defaultSpatialQueryFile == null) {
					// Fall back to <spatialqueryfile>
					defaultSpatialQueryFile = XMLTools2.getNode(defaultsNode, SPATIALQUERYFILE);
				}
				
				if (defaultSpatialQueryFile != null) {
					defaultSpatialQueryFileValue = XMLTools2.getNodeValue(defaultSpatialQueryFile);
					// Defaults are stored in the defaults table and also passed to each spatial
					// query built below.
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
				
				// Set results/info page
				resultsPage = XMLTools2.getNodeValue(queriesNode, RESULTSPAGE);

				// Add queries
				QueryCollection qCol = new QueryCollection();

				// Only spatial queries whose module useNode accepts are built; the error names the
				// query by its 1-based position.
				NodeList spatialqueryNodes = XMLTools2.getNodeList(queriesNode, SPATIALQUERY);
				for (int n = 0; n < spatialqueryNodes.getLength(); n++) {
					try {
						Node queryNode = spatialqueryNodes.item(n);
						if (useNode(queryNode)) {
							Query query = new Query(queryNode, defaultSpatialQueryFileValue, defaultTargetsetFileValue, defaultTargetsetValue,
									defaultResultLayoutValue);
							// Kind 1 is the kind getSpatialQueries enumerates.
							qCol.addQuery(1, query);
						}
					} catch (Exception e) {
						Exception e2 = new Exception("Error in spatialquery no " + (n + 1) + ". " + e);
						e2.setStackTrace(e.getStackTrace());
						throw e2;
					}
				}
				// Multiselect queries
				NodeList multiselectrNodes = XMLTools2.getNodeList(queriesNode, MULTISELECT);
				int n = 0;
				while (n < multiselectrNodes.getLength()) {
					try {
						Node queryNode = multiselectrNodes.item(n);

						// Multiselect queries are built without module filtering and without
						// defaults; their errors are also reported as spatialquery numbers.
						Query query = new Query(queryNode, null, null, null, null);
						qCol.addQuery(2, query);

						n++;
					} catch (Exception e) {
						Exception e2 = new Exception("Error in spatialquery no " + (n + 1) + ". " + e);
						e2.setStackTrace(e.getStackTrace());
						throw e2;
					}
				}

				// The new collection replaces the one from any earlier queries section.
				queryCollection = qCol;
			}
		}
	}

	/**
	 * Creates a theme group for each themegroup node whose module useNode accepts, in document
	 * order.
	 */
	private void parseThemegroups(Node profileNode) throws Exception, ProfileException {
		// Themegroup
		NodeList themeGroupsNodeList = XMLTools2.getNodeList(profileNode, THEMEGROUPS);
		for (int i = 0; (themeGroupsNodeList != null) && (i < themeGroupsNodeList.getLength()); i++) {
			Node themeGroupsNode = themeGroupsNodeList.item(i);
			if (themeGroupsNode != null) {

				NodeList themeGroupNodes = XMLTools2.getNodeList(themeGroupsNode, THEMEGROUP);
				for (int n = 0; n < themeGroupNodes.getLength(); n++) {
					Node themeGroupNode = themeGroupNodes.item(n);
					if (useNode(themeGroupNode)) {
						ThemeGroup themeGroup = new ThemeGroup(themeGroupNode);
						themeGroups.add(themeGroup);
					}
				}
			}
		}
	}

	/**
	 * Builds the themes from each themes section with render orders numbered continuously across
	 * sections. Without a renderingorder element, themes are added in document order; with one,
	 * listed themes come in list order and unlisted themes are placed where "default" appears, or
	 * at the end.
	 */
	private void parseThemes(Node profileNode) throws Exception {
		// Themes
		themeNames = new Hashtable();
		boolean includesDefaultInRenderingOrder = false;
		NodeList themesNodeList = XMLTools2.getNodeList(profileNode, THEMES);

		// Themes get increasing render order numbers in the order they are added
		int themeCount = 0;
		for (int i = 0; (themesNodeList != null) && (i < themesNodeList.getLength()); i++) {
			Node themesNode = themesNodeList.item(i);

			Node renderingOrderNode = XMLTools2.getNode(themesNode, RENDERINGORDER);
			if (renderingOrderNode == null) {
				// No rendering order. Add as specified in profile.xml
				NodeList themeNodes = XMLTools2.getNodeList(themesNode, THEME);
				themeCount = addThemes(themeNodes, themeCount);
			} else {
				// Example: themes A, B, C, D with a rendering order of C, default, A give C=1,
				// B=2, D=3 and A=4.
				includesDefaultInRenderingOrder = false;
				// Add theme as specified in rendering order.
				// Themes not included in the rendering order list are added
				// where "default" is listed, or at the end otherwise.
				NodeList orderedThemeNames = XMLTools2.getNodeList(renderingOrderNode, THEME);
				// The XPath selects themes whose name does not appear in the rendering order list,
				// in document order.
				NodeList defaultThemeNodes = XMLTools2.getNodeList(themesNode, "theme[not(@name=/profile/themes/renderingorder/theme)]");

				for (int n = 0; n < orderedThemeNames.getLength(); n++) {
					String themeName = XMLTools2.getNodeValue(orderedThemeNames.item(n));
					if (themeName != null && themeName.equals(DEFAULT)) {
						includesDefaultInRenderingOrder = true;
						themeCount = addThemes(defaultThemeNodes, themeCount);
					} else {
						// Listed names with no matching theme, or whose module useNode rejects,
						// are skipped without error.
						Node themeNode = XMLTools2.getNode(themesNode, "theme[@name='" + themeName + "']");
						if ((themeNode != null) && useNode(themeNode)) {
							themeCount++;
							ProfileTheme pt = new ProfileTheme(themeNode, usedLayerNames);
							pt.setRenderOrder(themeCount);
							addTheme(pt);
						}

					}
				}

				// Without a "default" entry the unlisted themes follow all listed ones.
				if (!includesDefaultInRenderingOrder) {
					themeCount = addThemes(defaultThemeNodes, themeCount);
				}
			}
		}
	}

	/**
	 * Builds each tool whose module useNode accepts, in document order; a failure is rethrown
	 * naming the tool by its 1-based position.
	 */
	private void parseTools(Node profileNode) throws Exception {
		GlobalRessources.getInstance().getModuleManager();

		// Tools.
		NodeList toolsNodeList = XMLTools2.getNodeList(profileNode, TOOLS);
		for (int i = 0; (toolsNodeList != null) && (i < toolsNodeList.getLength()); i++) {
			Node toolsNode = toolsNodeList.item(i);
			if (toolsNode != null) {

				NodeList toolNodes = XMLTools2.getNodeList(toolsNode, TOOL);
				for (int n = 0; n < toolNodes.getLength(); n++) {
					try {
						Node toolNode = toolNodes.item(n);
						if (useNode(toolNode)) {
							initTool(toolNode);
						}
					} catch (Exception e) {
						throw new Exception("Error in tool no " + (n + 1) + ". " + e);
					}

				}
			}
		}
	}

	/**
	 * Sets the master CSS and the skin from the websetup section; the skin name and URL start from
	 * the global parameters and are replaced by trimmed skin attributes when present.
	 */
	private void parseWebSetup(Node profileNode) throws Exception {
		// Web Setup
		skinUrl = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.skin.url");
		skinName = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.skin.name");
		Node webNode = XMLTools2.getNode(profileNode, WEBSETUP);
		if (webNode != null) {

			masterCSS = XMLTools2.getNodeValue(webNode, MASTERCSS);
			Node skinNode = XMLTools2.getNode(webNode, SKIN);
			if (skinNode != null) {

				if (XMLTools2.getAttribute(skinNode, NAME) != null) {
					skinName = XMLTools2.getAttribute(skinNode, NAME).trim();
				}

				if (XMLTools2.getAttribute(skinNode, "url") != null) {
					skinUrl = XMLTools2.getAttribute(skinNode, "url").trim();
				}

			}
		}
	}

	/**
	 * Writes to the local logger only when jdaf.verbose is on; the server log receives every
	 * message.
	 */
	@Override
	protected void println(String s) throws Exception {

		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		if (param.getLocalBooleanValue("jdaf.verbose")) {
			logger.info(s);
		}
		ServerLog.logInfo(this, null, s, "");
	}

	/**
	 * Method for setting a default value for a given context
	 * 
	 * @param context The context for the default value 
	 * (e.g. query)
	 * 
	 * @param name The name of the default value
	 * @param value The value to set for the new default setting
	 */
	public void putDefaultValue(String context, String name, String value) {
		if (defaults == null)
			defaults = new Hashtable();

		// Contexts are stored lowercased, so "Query" and "query" share one set of defaults.
		Properties p = (Properties) defaults.get(context.toLowerCase());
		if (p == null) {
			p = new Properties();
			defaults.put(context.toLowerCase(), p);
		}

		// The key is lowercased too, and an existing value for the same key is replaced.
		p.put(name.toLowerCase(), value);
	}

	/**
	 * Method for removing the object from memory. Used mapfiles are
	 * deleted and references released
	 * 
	 * @throws Exception Thrown if removing the Profile object from
	 * memory fails
	 */
	@Override
	public synchronized void remove() throws Exception {
		// Logs only the first call, then marks the profile removed before dropping its state, so a
		// repeated call does not log again.
		if (!isRemoved()) {
			println("Removing profile '" + getName() + "'");
		}
		setIsRemoved();
		if (themeNames != null) {
			themeNames.clear();
			themeNames = null;
		}
		mapFileNodes = null;
		defaultMapFileName = null;
		mapTemplateName = null;
		datafileName = null;
		mapSize = null;
		fullExtent = null;
		copyRight = null;
		doc = null;

		// Generated mapfiles are deleted before the list is dropped.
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

		// The base class is removed last, after this class has released its own state.
		super.remove();
	}

	/**
	 * Drops layer attributes that CBInfo uses for its own purposes (datasource, command,
	 * downloadable, editable, autoprojection, srs) so they do not reach the mapfile.
	 */
	private void removeNonMapserverNodes(Element themeElm) throws Exception {
		NodeList layerNL = XMLTools2.getNodeList(themeElm, LAYER);
		for (int i = 0; (layerNL != null) && (i < layerNL.getLength()); i++) {
			Node layerNode = layerNL.item(i);
			if (layerNode.getAttributes().getNamedItem(DATASOURCE) != null) {
				layerNode.getAttributes().removeNamedItem(DATASOURCE);
			}
			if (layerNode.getAttributes().getNamedItem(COMMAND) != null) {
				layerNode.getAttributes().removeNamedItem(COMMAND);
			}
			if (layerNode.getAttributes().getNamedItem(DOWNLOADABLE) != null) {
				layerNode.getAttributes().removeNamedItem(DOWNLOADABLE);
			}
			if (layerNode.getAttributes().getNamedItem(EDITABLE) != null) {
				layerNode.getAttributes().removeNamedItem(EDITABLE);
			}
			if (layerNode.getAttributes().getNamedItem(AUTOPROJECTION) != null) {
				layerNode.getAttributes().removeNamedItem(AUTOPROJECTION);
			}
			if (layerNode.getAttributes().getNamedItem(SRS) != null) {
				layerNode.getAttributes().removeNamedItem(SRS);
			}
		}
	}

	/**
	 * Writes the document to a file with indentation; a non-empty dtd is written as the DOCTYPE
	 * system identifier.
	 */
	private void saveDocument(Document doc, File file, String dtd) throws TransformerException {

		DOMSource domSource = new DOMSource(doc);
		StreamResult result = new StreamResult(file);

		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();

		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		if (dtd != null && (!dtd.equals(""))) {
			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtd);
		}
		transformer.transform(domSource, result);

	}

	/**
	 * Gives each layer without a group element a group: with default names, the theme's group name
	 * (none when the theme has no group); otherwise the theme element's name attribute. Existing
	 * group elements are kept.
	 */
	private void setGroup(Node theme, boolean useDefaultLayerAndGroupNames, String themeGroupName) throws Exception {

		String themeName = XMLTools2.getAttribute(theme, NAME);

		NodeList layerList = XMLTools2.getNodeList(theme, LAYER);
		for (int h = 0; (layerList != null) && (h < layerList.getLength()); h++) {
			Node layer = layerList.item(h);
			Node group = XMLTools2.getNode(layer, GROUP);
			if (group == null) {
				group = theme.getOwnerDocument().createElement(GROUP);
				Text text = null;
				if (useDefaultLayerAndGroupNames) {
					// Get themegroup
					if ((themeGroupName != null) && (!themeGroupName.equals(""))) {
						text = theme.getOwnerDocument().createTextNode(themeGroupName);
					}
				} else {
					text = theme.getOwnerDocument().createTextNode(themeName);
				}
				if (text != null) {
					group.appendChild(text);
					layer.appendChild(group);
				}
			}
		}
	}

	public synchronized void setlastUpdateCheckTimestamp(long timestamp) {
		lastUpdateCheck = timestamp;
	}

	/**
	 * A node is used when it exists and its module attribute is absent, empty, "standard" in any
	 * case, or names a module known to the module manager.
	 */
	private boolean useNode(Node n) throws Exception {
		if (n == null) {
			return false;
		}
		ModuleManager moduleManager = GlobalRessources.getInstance().getModuleManager();
		String moduleName = XMLTools2.getAttribute(n, MODULE);
		boolean useNode = ((moduleName == null) || (moduleName.equalsIgnoreCase(STANDARD)) || (moduleName
				.equals("")) || (moduleManager.moduleExist(moduleName)));
		return useNode;
	}

	/**
	 * Method for joining the String objects of a Vector 
	 * into one String, separated by a space
	 * 
	 * @param v The vector to convert
	 * 
	 * @return The joined String
	 */
	public String vectorToString(Vector v) {
		// Joins with single spaces, e.g. ["roads", "lakes"] gives "roads lakes"; an empty vector
		// gives the empty string.
		if (v.size() == 0) {
			return "";
		}
		String str = (String) v.elementAt(0);
		for (int i = 1; (i < v.size()); i++) {
			str += " " + v.elementAt(i);
		}
		return str;
	}
}
