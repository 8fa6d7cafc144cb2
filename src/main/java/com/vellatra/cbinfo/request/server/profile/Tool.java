/*
 * Builds one tool entry of a profile by merging two sources: the profile's tool element and a
 * separate tool XML file. The constructor reads name, dir, parent tool, panel and module from the
 * element. It then resolves the tool file through FileNames, stores it as the filename and calls
 * init(), which loads that document and fills type, requires, texts and sources. Afterwards,
 * non-blank displayname, tooltip, img and parameters attributes on the profile element replace
 * what init() read. The getters and setters expose the merged result.
 */
package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.pub.ProfileException;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import org.jdom.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Tool extends ConfigFile {
	// Node names in tool xml files.
	private static final String TOOLS = "tools";
	private static final String MODULE = "module";
	private static final String PARENTTOOL = "parenttool";
	private static final String PANEL = "panel";
	private static final String DIR = "dir";
	private static final String ONCLICK = "onclick";
	private static final String JSSRC = "jssrc"; // Source of .js code file.
	private static final String HTMLSRC = "htmlsrc"; // Source of .html file.
	private static final String SRC = "src";
	private static final String TOOLBAR = "toolbar";
	private static final String TOOL = "tool";
	private static final String REQUIRES = "requires";
	private static final String PRIORITY = "priority";
	private static final String TYPE = "type";
	private static final String HELPURL = "helpurl";

	private String name = null;

	private ToolRequires[] requires;

	private String img = null;
	private String src = null;
	private String jsSrc = null;
	private String htmlSrc = null;

	private String type = null; // e.g. "toolbar", "button".

	private String parentTool = null;

	private String panel = null;

	private String title = null;
	private boolean defaultButton = false;

	/**
	 * Replaced in the constructor by the dir attribute, which JDOM returns as null when the
	 * attribute is absent.
	 */
	private String dir = "";

	/**
	 * Also overwritten from the module attribute and so can end up null.
	 */
	private String moduleName = "";
	private String parameters = ""; // parameters
	private String description = null;
	private boolean deprecated = false;
	private String tooltip = null;
	private String displayname = null;
	private String onClick = null;
	private String helpUrl = null; // Custom help page.

	public Tool(Node profileToolNode) throws Exception {
		Element elem = XMLTools2.getJDOMElement(profileToolNode);

		try {
			CBInfoParam params = GlobalRessources.getInstance()
					.getCBInfoParam();

			name = elem.getAttributeValue("name");

			// Read out the dir attr.
			dir = elem.getAttributeValue(DIR);

			// Is this tool defined as a subtool, i.e. a tool on another parent
			// tool?
			parentTool = elem.getAttributeValue(PARENTTOOL);

			// Only top-level tools get a panel; a tool with a non-empty parenttool keeps panel
			// null and skips validation.
			if (parentTool == null || parentTool.equals("")) {
				// Read panel attribute.
				panel = elem.getAttributeValue(PANEL);

				if (panel == null || panel.equals("")) {
					// Falls back to the cbinfo.tools.panel parameter; if that is null too, panel
					// stays null and no check is made.
					panel = params.getLocalStringValue("cbinfo.tools.panel");
				}
				if (panel != null) {
					// Make it lowercase and check that the positions is one of
					// the supported values.
					panel = panel.toLowerCase();
					// Matching is case-insensitive because the value was lowercased first:
					// "Top-Left" passes as "top-left", while "center" throws.
					String[] valid = { "top-left", "top-right", "middle-left",
							"middle-right", "bottom-left", "bottom-right" };

					boolean ok = false;
					for (String s : valid) {
						if (panel.equals(s)) {
							ok = true;
						}
					}

					if (!ok) {
						throw new Exception("Wrong value in panel attribute '"
								+ panel + "'");
					}
				}
			}

			// Read moduleName attribute.
			moduleName = elem.getAttributeValue(MODULE);

			// This finds the full file path of the profile tool given its
			// name + tools dir parameter.
			String filename = FileNames.getFilename(params,
					"cbinfo.tools.dir", dir, GlobalRessources.getInstance()
							.getModuleManager(), moduleName, TOOLS, name
							+ ".xml");

			// Set the filename of the full XML tool text file.
			setFilename(filename);

			// init() loads through getConfigDoc and names getFilename in its error, so the
			// filename must be set before this call. The attributes read below run after init() so
			// that their non-blank values win over the tool file.
			init();

			String dn = elem.getAttributeValue("displayname");
			if (dn != null && !dn.trim().equals("")) {
				displayname = dn;
			}

			String tt = elem.getAttributeValue("tooltip");
			if (tt != null && !tt.trim().equals("")) {
				tooltip = tt;
			}

			// Read img attribute.
			String image = elem.getAttributeValue("img");
			if (image != null && !image.trim().equals("")) {
				img = image;
			}

			// Read parameters attribute.
			String parm = elem.getAttributeValue("parameters");
			if (parm != null && !parm.trim().equals("")) {
				parameters = parm;
			}
		} catch (Exception e) {
			// Every failure, including the panel check, a ProfileException from init() or a bad
			// priority number, is rethrown as a plain Exception prefixed with the tool name. The
			// original type survives only in the message text.
			throw new Exception("Error in tool '" + name + "'. " + e);
		}
	}

	/**
	 * Reads the tool definition from the tool XML file.
	 */
	protected void init() throws Exception {
		Document toolDoc = getConfigDoc();
		// A tool file that cannot be loaded stops construction here.
		if (toolDoc == null) {
			throw new ProfileException("Cannot load " + getFilename());
		}

		Node toolNode = XMLTools2.getNode(toolDoc, TOOL);

		type = XMLTools2.getAttribute(toolNode, TYPE);

		// A missing or empty type attribute on the tool node means "toolbar".
		if (type == null || type.equals("")) {
			type = TOOLBAR;
		}

		Node requiresNode = XMLTools2.getNode(toolNode, REQUIRES);
		if (requiresNode != null) {
			NodeList requiresNodeList = XMLTools2
					.getElementChildNodes(requiresNode);

			int requiresCount = requiresNodeList.getLength();

			// One slot for each element child of the requires node, filled in document order.
			requires = new ToolRequires[requiresCount];

			for (int i = 0; i < requiresCount; i++) {
				Node n = requiresNodeList.item(i);
				// The priority defaults to 0 when the attribute is absent or empty. Non-numeric
				// text throws NumberFormatException, which the constructor wraps.
				int intPriority = 0;
				String strPriority = XMLTools2.getAttribute(n, PRIORITY);
				if (strPriority != null && strPriority.length() > 0) {
					intPriority = Integer.parseInt(strPriority);
				}
				requires[i] = new ToolRequires(XMLTools2.getAttribute(n, TYPE),
						XMLTools2.getAttribute(n, "name"), intPriority);
			}
		} else {
			// An empty array, not null, so getRequiresCount returns 0 for tools without requires.
			requires = new ToolRequires[0];
		}

		// Overwritten here from the tool file; a non-blank img attribute in the profile replaces
		// it again after init() returns.
		img = XMLTools2.getNodeValue(toolNode, "img");
		title = XMLTools2.getNodeValue(toolNode, "title");

		description = XMLTools2.getNodeValue(toolNode, "description");
		// Read through StringUtil.isTrue with false passed as the second argument.
		deprecated = StringUtil.isTrue(
				XMLTools2.getNodeValue(toolNode, "deprecated"), false);

		src = XMLTools2.getNodeValue(toolNode, SRC);
		htmlSrc = XMLTools2.getNodeValue(toolNode, HTMLSRC);
		jsSrc = XMLTools2.getNodeValue(toolNode, JSSRC);

		// These two values can later be replaced by the profile element's non-blank attributes.
		tooltip = XMLTools2.getNodeValue(toolNode, "tooltip");
		displayname = XMLTools2.getNodeValue(toolNode, "displayname");
		onClick = XMLTools2.getNodeValue(toolNode, ONCLICK);

		helpUrl = XMLTools2.getNodeValue(toolNode, HELPURL);
	}

	public void setName(String string) {
		name = string;
	}

	public String getName() {
		return name;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getParameters() {
		return parameters;
	}

	/**
	 * requires is always set by init(), which the constructor calls, so this does not see null on
	 * a constructed Tool.
	 */
	public int getRequiresCount() {
		return requires.length;
	}

	/**
	 * The index is not range-checked; a value outside 0..getRequiresCount()-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public ToolRequires getToolRequires(int index) {
		return requires[index];
	}

	public String getRequireType(int index) {
		return requires[index].getType();
	}

	public String getRequireName(int index) {
		return requires[index].getName();
	}

	public int getRequirePriority(int index) {
		return requires[index].getPriority();
	}

	/**
	 * Public method used to override the priority for a specific requires.
	 */
	public void setRequirePriority(int index, int newPriority) {
		// Changes the shared ToolRequires object in place, so references obtained from
		// getToolRequires see the new priority.
		requires[index].setPriority(newPriority);
	}

	public String getImg() {
		return img;
	}

	public String getSrc() {
		return src;
	}

	public String getType() {
		return type;
	}

	public void setType(String string) {
		type = string;
	}

	public String getParentTool() {
		return parentTool;
	}

	public String getPanel() {
		return panel;
	}

	public void setParentTool(String string) {
		parentTool = string;
	}

	public String getTitle() {
		return title;
	}

	public void setImg(String string) {
		img = string;
	}

	public void setTitle(String string) {
		title = string;
	}

	public boolean isDefaultButton() {
		return defaultButton;
	}

	public void setDefaultButton(boolean b) {
		defaultButton = b;
	}

	public String getHtmlSrc() {
		return htmlSrc;
	}

	public String getJsSrc() {
		return jsSrc;
	}

	public String getDisplayname() {
		return displayname;
	}

	public String getOnClick() {
		return onClick;
	}

	public String getTooltip() {
		return tooltip;
	}

	public String getHelpUrl() {
		return helpUrl;
	}

	public String getDescription() {
		return description;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

}
