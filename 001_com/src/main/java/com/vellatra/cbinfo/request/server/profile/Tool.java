/*
 * Loads one tool's settings by combining its profile element with the tool's own XML configuration
 * file. The constructor reads the profile attributes, checks the panel and builds the
 * configuration file name, then calls setFilename and init. init fills the fields from the file,
 * including the list of ToolRequires entries. After init returns, the constructor lets non-blank
 * profile attributes for display name, tooltip, image and parameters replace the file's values.
 * Any failure is rethrown as one Exception that names the tool.
 */
package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.pub.ProfileException;
import com.vellatra.cbinfo.util.XMLTools2;

import org.jdom.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A tool referenced from a profile. The settings are read from the tool's own
 * configuration file and may be overridden by attributes on the profile's
 * tool element.
 */
public class Tool extends ConfigFile {

	/**
	 * Each constant is an XML element or attribute name, and several also form parameter keys such
	 * as "cbinfo.tools.panel" and "cbinfo.tools.dir".
	 */
	private static final String PARAMETERS     = "parameters";
	private static final String TOOLS          = "tools";
	private static final String MODULE         = "module";
	private static final String PARENTTOOL     = "parenttool";
	private static final String PANEL          = "panel";
	private static final String DIR            = "dir";
	private static final String ONCLICK        = "onclick";
	private static final String DISPLAYNAME    = "displayname";
	private static final String TOOLTIP        = "tooltip";
	private static final String JSSRC          = "jssrc";
	private static final String HTMLSRC        = "htmlsrc";
	private static final String SRC            = "src";
	private static final String TOOLBAR        = "toolbar";
	private static final String TITLE          = "title";
	private static final String IMG            = "img";
	private static final String TOOL           = "tool";
    private static final String REQUIRES       = "requires";
    private static final String PRIORITY       = "priority";
    private static final String TYPE           = "type";
    private static final String HELPURL        = "helpurl";
   
	/**
	 * Taken from the profile's "name" attribute; it is also the base of the configuration file
	 * name, name + ".xml".
	 */
	private String name = null;

    /**
     * Built by init; it is an empty array, never null, when the file has no requires element.
     */
    private ToolRequires[] requires;
    
	private String img = null;
    
	private String src = null;

	private String jsSrc = null;

	private String htmlSrc = null;

	private String type = null;
    
	private String parentTool = null;

	private String panel = null;

	private String title = null;

	/**
	 * The constructor never sets this, so it is false until setDefaultButton is called.
	 */
	private boolean defaultButton = false;
    
    /**
     * The "" start values for dir and moduleName are replaced in the constructor by JDOM
     * getAttributeValue, which returns null when the attribute is absent.
     */
    private String dir = "";
    
    private String moduleName = "";
    
    /**
     * Set only from the profile attribute, never by init, so it stays "" unless the profile
     * supplies a non-blank value.
     */
    private String parameters = "";

    private String tooltip = null;
 
    private String displayname = null;

    private String onClick = null;
    
    private String helpUrl = null;
    /**
	 * Reads the tool settings from the profile's tool element and the tool's configuration file.
	 * 
	 * @param profileToolNode the tool element in the profile
	 * @throws Exception if the tool cannot be read
	 */
	public Tool (Node profileToolNode) throws Exception {
        // Converted to a JDOM element so the attributes can be read with getAttributeValue.
        Element elem = XMLTools2.getJDOMElement(profileToolNode);
        
		try {
            CBInfoParam params = GlobalRessources.getInstance().getCBInfoParam();

			name = elem.getAttributeValue("name");

            dir = elem.getAttributeValue(DIR);
            
            parentTool = elem.getAttributeValue(PARENTTOOL);
            
            // A panel is read and checked only for top-level tools; a tool with a non-empty
            // parenttool keeps panel null.
            if (parentTool == null || parentTool.equals("")) {
                panel = elem.getAttributeValue(PANEL);
                if (panel == null || panel.equals("")) {
                    // Falls back to the global parameter "cbinfo.tools.panel" when the profile
                    // element gives no panel.
                    panel = params.getLocalStringValue(
                            "cbinfo." +  TOOLS + "." + PANEL);
                }
                // A panel that is still null after the fallback is accepted without a check.
                if (panel != null) {
                    // Lowercasing makes the check case-insensitive, for example "Top-Left" becomes
                    // "top-left" and matches.
                    panel = panel.toLowerCase();
                    String[] valid = {"top-left", "top-right", "middle-left", "middle-right", "bottom-left", "bottom-right"};
                    boolean ok = false;
                    for(String s: valid)
                        if (panel.equals(s))
                            ok = true;
                    if (!ok)
                        throw new Exception("Wrong  value in " + PANEL + " attribute '" + panel +"'");
                }
            }
            
            moduleName = elem.getAttributeValue(MODULE);

			// The file is "<name>.xml", located through the "cbinfo.tools.dir" parameter, the dir
			// attribute, the module manager and moduleName, under the "tools" folder.
			String filename = FileNames.getFilename(
                params, "cbinfo." + TOOLS + "." + DIR, dir,  
                GlobalRessources.getInstance().getModuleManager(), moduleName, TOOLS, name + ".xml");

            // Must come before init, because init loads the document of the file set here through
            // getConfigDoc.
            setFilename(filename);
            
			init();

            // This runs after init, so a non-blank profile attribute replaces the file's value,
            // while an absent or blank one such as tooltip=" " keeps the file's value.
            String dn = elem.getAttributeValue(DISPLAYNAME);
            if (dn != null && !dn.trim().equals(""))
                displayname = dn;

            
            String tt = elem.getAttributeValue(TOOLTIP);
            if (tt != null && !tt.trim().equals(""))
                tooltip = tt;

            String image = elem.getAttributeValue(IMG);
            //Inddata kunne specificeres sammen med tool'en...
            if (image != null && !image.trim().equals(""))
                img = image;

            // Unlike the other settings, parameters has no counterpart in the tool file.
            String parm = elem.getAttributeValue(PARAMETERS);
            //Inddata kunne specificeres sammen med tool'en...
            if (parm != null && !parm.trim().equals(""))
                parameters = parm;
            
		} catch (Exception e) {
			// Also catches ProfileException and number parse errors from init and the panel check;
			// the new message holds the tool name and the original exception's text.
			throw new Exception("Error in tool '" + name + "'. " + e);
		} //slut fejlhndtering

	} //slut klassens constructor

	/**
	 * Initieringsmetoden. Overskriver metoden i superklassen.
	 */
	protected void init() throws Exception {

        int requiresCount;
        int i;
        String strPriority;
        int intPriority;

        //hente en dom-rod for hele dokumentet
		Document toolDoc = getConfigDoc();

		//tjeck om dokumentet kunne lses, ellers smid fejl.
		if (toolDoc == null) {
  		    // The constructor catches this and rethrows it with the tool name added.
  		    throw new ProfileException("Cannot load " + getFilename());
       }

        //hente rod fra XML filen tool.
		Node toolNode = XMLTools2.getNode(toolDoc, TOOL);

        // A missing or empty type attribute on the tool root means "toolbar".
        type = XMLTools2.getAttribute(toolNode, TYPE);
        if (type == null || type.equals("")) 
            type = TOOLBAR;
        
        //find require elmentet
		Node requiresNode = XMLTools2.getNode(toolNode, REQUIRES);
        if (requiresNode !=  null) {
           // Every element child counts as one requirement, whatever its tag name.
           NodeList requiresNodeList = XMLTools2.getElementChildNodes(requiresNode);
           
           requiresCount = requiresNodeList.getLength();
           
           requires = new ToolRequires[requiresCount];

           for (i=0; i < requiresCount; i++) {
               Node n = requiresNodeList.item(i);
               // A missing or empty priority gives 0, so priority="5" gives 5 and no attribute
               // gives 0.
               intPriority = 0;
               strPriority = XMLTools2.getAttribute(n, PRIORITY);
               if (strPriority != null && strPriority.length() > 0)
                  intPriority = Integer.parseInt(strPriority);
               requires[i] = new ToolRequires(XMLTools2.getAttribute(n, TYPE), 
                                    XMLTools2.getAttribute(n, "name"), 
                                    intPriority);
            }
        } else {
           // The empty array lets getRequiresCount return 0 and lets callers loop over nothing.
           requires = new ToolRequires[0];
        }

        // These values come from child elements of the tool root; img, tooltip and displayname may
        // be replaced afterwards by the constructor.
        img = XMLTools2.getNodeValue(toolNode, IMG);
        title = XMLTools2.getNodeValue(toolNode, TITLE);

		src = XMLTools2.getNodeValue(toolNode, SRC);

        htmlSrc = XMLTools2.getNodeValue(toolNode, HTMLSRC);

        jsSrc = XMLTools2.getNodeValue(toolNode, JSSRC);

        tooltip = XMLTools2.getNodeValue(toolNode, TOOLTIP);
         
        displayname = XMLTools2.getNodeValue(toolNode, DISPLAYNAME);
         
        onClick = XMLTools2.getNodeValue(toolNode, ONCLICK);         

        helpUrl = XMLTools2.getNodeValue(toolNode, HELPURL);         

	} //slut metoden init.

    ///////////////////////// General Methods ///////////////////////////////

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

    public int getRequiresCount() {

		return requires.length;

	}

    public ToolRequires getToolRequires(int index) {

		// Valid indexes run from 0 to getRequiresCount() - 1; any other index throws
		// ArrayIndexOutOfBoundsException, and the same holds for the other index-based accessors.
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
    
    public void setRequirePriority(int index, int newPriority) {

		// Changes the stored ToolRequires object itself, so the new priority is also seen through
		// getToolRequires.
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

	public String getHtmlSrc () {
		return htmlSrc;
	}

	public String getJsSrc () {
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
    
}
