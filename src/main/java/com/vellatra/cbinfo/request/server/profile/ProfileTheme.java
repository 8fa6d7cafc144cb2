/*
 * Builds one map theme's settings from two XML sources: the theme's entry in a profile (name,
 * directory, module, scale limits, selector options) and a separate theme definition document
 * found by file name through the ConfigFile base class. The constructor resolves that file name
 * first, reads the profile node, then calls readThemeDefinition on the definition's theme element.
 * That step builds the Layer objects and registers their lowercase names in a table shared by all
 * themes passed the same table, renaming clashes. Later queries derive the primary and first
 * editable datasource from those layers, cache them in fields, and check session permissions layer
 * by layer.
 */
package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.pub.ProfileException;
import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.user.UserProfileManager;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProfileTheme extends ConfigFile {

  private static final String FEATUREDATASOURCE = "featuredatasource";
  
  private static final String IMG = "img";
  
  private static final String CHECKBUTTON = "checkbutton";
  
  private static final String RADIOBUTTON = "radiobutton";
  
  public static final String VISIBLE = "visible";
  
  public static final String AVAILABLE = "available";
  
  public static final String HIDDEN = "hidden";
  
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

  private static final String EXTENT = "extent";
 
  private static final String GEOMETRYTYPE = "geometrytype";
  
  private static final String INITIALSTATE_TEXT[] = new String[]{ VISIBLE, HIDDEN, AVAILABLE };
  
  public static final String BUTTON_TYPE[] = new String[]{ CHECKBUTTON, RADIOBUTTON };
  
  /**
   * Default for minScale and maxScale when the child element is absent or its text does not parse
   * as a number.
   */
  public static final int SCALE_UNDEFINED = -1;
  
  public static final int RENDERORDER_UNDEFINED = -1;
  
  private String name = null;
  
  private boolean selectable = false;
  
  private String srs = null;
  
  private String group = "";
  
  /**
   * Stays "hidden" unless the selector gives a valid initialstate, so isDefaultOn is false by
   * default.
   */
  private String initialState = HIDDEN;
  
  private String displayName = "";
  
  private String buttonType = "";
  
  private String url = "";
  
  private String helpUrl = "";
  
  private String helpText = "";
  
  private double maxScale = SCALE_UNDEFINED;
  
  private double minScale = SCALE_UNDEFINED;
  
  private boolean downloadable = false;
  
  private String preferredImageType = null;
    
  private boolean isPublic = true;
    
  private String moduleName = null;
  
  private ThemeConnection themeConnection = null;
   
  private ClientLayers clientLayers = null;
  
  private boolean buildLayer = false;
    
  /**
   * Cache for getFirstEditableDatasourceName; while no editable layer is found it stays null and
   * the search is repeated on each call.
   */
  private String firstEditableDatasourceName = null;

  /**
   * Passed to every Layer built in readThemeDefinition; a later setOwner does not reach layers
   * that already exist.
   */
  private String owner = "*admin*";
  
  private boolean isDynamicTheme = false;
  
  private String img = null;  
  
  private String wmsCachingType = null;
  
  private boolean singleTile = false; 
  
  private Vector<Layer> layerVec = null;
  
  private String featureDatasourceName = null;
  
  private String featureDatasourceGeometryType = null;
  
  /**
   * Set from the featuredatasource element when that element names a datasource, otherwise filled
   * on demand by getPrimaryDatasourceName.
   */
  private String primaryDatasourceName = null;
  
  private String primaryGeometryType = null;
  
  private String extent = null;
  
  private String stdErrorText = null;
  
  /**
   * Filled once by getConfigDoc; readThemeDefinition writes renamed layer names into this
   * document.
   */
  private Document themeDefinitionDoc = null;
  
  /**
   * Leaves every field at its default: no file name, and a null layer list, so hasLayers is false.
   */
  public ProfileTheme() throws Exception
  {
  }
  
  /**
   * Passes no group list, so the selector's group name is not checked against known groups.
   */
  public ProfileTheme(Node themeNode, Hashtable<String,ProfileTheme> usedLayerNames) throws Exception{
    this(themeNode,null,usedLayerNames);
  }
  
  public ProfileTheme (  Node themeNode, Vector<ThemeGroup> themeGroups, Hashtable<String,ProfileTheme> usedLayerNames) throws Exception
  { 
    try
    {
        if (themeNode == null)
          throw new Exception("Theme not defined");
        name = XMLTools2.getAttribute(themeNode, "name");
        String dir = XMLTools2.getAttribute(themeNode, DIR);
        moduleName = XMLTools2.getAttribute(themeNode, MODULE);
        CBInfoParam params = GlobalRessources.getInstance().getCBInfoParam();

        // User themes take their file name from the owning user profile; others are resolved from
        // the cbinfo.themes.dir parameter, the dir and module attributes, a "themes" folder and
        // name plus ".xml" (theme "roads" gives a file named roads.xml). The file name must be set
        // here, before getConfigDoc reads the definition further down.
        if( UserProfileManager.isUserTheme(name))
        {
          String filename = GlobalRessources.getInstance().getUserProfileManager().getUserProfileByThemeName(name).getThemeFilename(name);
          setFilename(filename);
        }
        else
        {
          String filename = FileNames.getFilename(
                  params, "cbinfo.themes.dir"
                  , dir, GlobalRessources.getInstance().getModuleManager(), moduleName
                  , "themes", name+".xml");
          setFilename(filename);
        }
        stdErrorText = "Error in theme '"+name+"': ";
        // Names containing "_" are rejected with error code 10 unless cbinfo.theme.allowunderscore
        // is true.
        if (!CBInfoParam.getBooleanValue("cbinfo.theme.allowunderscore") && name.indexOf("_") >= 0 ) 
          throw new ProfileException(stdErrorText, 10);        
        // Replaced further down by the selector's displayname whenever a themeselector element
        // exists.
        displayName = XMLTools2.getAttribute(themeNode, DISPLAYNAME);
        minScale = getDoubleFromChild(themeNode, MINSCALE, minScale);
        maxScale = getDoubleFromChild(themeNode, MAXSCALE, maxScale);
        // Falls back to null only if getAttribute throws.
        url = getString(themeNode, URL, null);
        Node selectorNode = XMLTools2.getNode(themeNode,THEMESELECTOR);
        if (selectorNode != null)
        {
          helpUrl = XMLTools2.getNodeValue(selectorNode,HELPURL);
          helpText = XMLTools2.getNodeValue(selectorNode,HELPTEXT);
          img = XMLTools2.getNodeValue(selectorNode,IMG);
          String bt = XMLTools2.getAttribute(selectorNode,TYPE);
          setButtonType(bt);
          selectable = StringUtil.isTrue(XMLTools2.getNodeValue(selectorNode,SELECTABLE));
          String initialStateStr = XMLTools2.getNodeValue(selectorNode,INITIALSTATE);
          // An absent or empty initialstate keeps the current value; anything other than visible,
          // hidden or available, in any case, fails.
          if (initialStateStr != null && !initialStateStr.equals(""))
          {
            boolean legalState = false;
            for (int i = 0; i < INITIALSTATE_TEXT.length; ++i)
            {
              if (initialStateStr.equalsIgnoreCase(INITIALSTATE_TEXT[i]))
              {
                legalState = true;
                initialStateStr = INITIALSTATE_TEXT[i];
              }
            }
            if (!legalState)
            {
              throw new ProfileException(stdErrorText+initialStateStr+" is not a legal " +
                                             "initialstate value. It must be 'visible', 'hidden' or 'available'");
            }
            // Stored in its canonical form. The check above ignores case, so "Visible" is accepted
            // and kept as "visible".
            initialState = initialStateStr;
          }
            
          group = XMLTools2.getNodeValue(selectorNode,GROUP);
           // replace "." characters in the group name
          group = ThemeGroup.makeGroupNameValid(group);
          // Only checked when a group is named and a group list was given. The name has had "."
          // replaced before this exact, case-sensitive comparison, as ThemeGroup names have, so
          // "base.maps" and "base_maps" both match a group declared as "base.maps". An unknown
          // group fails with code 7.
          if (group != null &&  !group.equals("") && themeGroups != null)
          {
            Iterator i = themeGroups.iterator();
            boolean exists = false;
            while (i.hasNext() && !exists)
            {
              String groupName = ((ThemeGroup)i.next()).getName();
              if (group.equals(groupName))
              {
                exists = true;
              }
            }
            if (!exists)
            {
              throw new ProfileException(stdErrorText+"Group name "+group, 7);
            }
          }
          displayName = XMLTools2.getNodeValue(selectorNode,DISPLAYNAME);
        }  // if theme selector

        downloadable = StringUtil.isTrue(XMLTools2.getNodeValue(themeNode,DOWNLOADABLE));
        preferredImageType = XMLTools2.getNodeValue(themeNode,PREFEREDIMAGETYPE);   

        // First use of getConfigDoc, which loads the definition document; its theme element
        // supplies srs, layers, connection and the other definition settings.
        Node themeDefinitionNode = XMLTools2.getNode(this.getConfigDoc(), THEME);
        readThemeDefinition(themeDefinitionNode, usedLayerNames);
    }
     
    catch( Exception e )
    {
          // Every failure, including a ProfileException, becomes a plain Exception whose message
          // carries the theme name; the original stack trace is kept, but the exception type and
          // error code remain only as message text.
          Exception e2 = new Exception("Error in theme '"+name+"'. " + e);
          e2.setStackTrace(e.getStackTrace());
          throw e2;
    }        
  }
  
  /**
   * Synchronized so that concurrent first calls store a single document; all later calls return
   * that same instance.
   */
  public synchronized Document getConfigDoc() throws ProfileException, Exception
  {
    if (themeDefinitionDoc == null) {
        themeDefinitionDoc = super.getConfigDocCopy();
    }
    return themeDefinitionDoc;
  }
 
  
  // Gets this theme's own copy of the definition XML document
  public Document getThemeDefinitionDoc() throws Exception{
      return getConfigDoc();
  }
  
  /**
   * Reads the theme definition and renames duplicate layer names
   * in the definition to avoid conflicts.
   * @param themeDefinitionNode
   * @param usedLayerNames
   * @throws Exception
   * @throws ProfileException
   */
public void readThemeDefinition( Node themeDefinitionNode, Hashtable<String,ProfileTheme> usedLayerNames ) throws Exception, ProfileException
  {      
  	CBInfoParam params = GlobalRessources.getInstance().getCBInfoParam();
  	// A definition without srs uses the cbinfo.data.srs parameter.
  	srs = XMLTools2.getNodeValue(themeDefinitionNode, SRS);
  	if (srs == null)
  		srs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue( "cbinfo.data.srs" );
  	buildLayer = StringUtil.isTrue( XMLTools2.getNodeValue(themeDefinitionNode,BUILDLAYER));
  	singleTile = StringUtil.isTrue( XMLTools2.getNodeValue(themeDefinitionNode,SINGLETILE));
  	// A wmscaching element in the definition wins over the cbinfo.theme.wmscaching parameter.
  	if( XMLTools2.getNodeValue(themeDefinitionNode,WMSCACHING) != null)
  		wmsCachingType = XMLTools2.getNodeValue(themeDefinitionNode,WMSCACHING);
  	else
  		wmsCachingType = params.getLocalStringValue( "cbinfo.theme.wmscaching" );
  	
  	NodeList layers = XMLTools2.getNodeList(themeDefinitionNode, LAYER);
  	layerVec = new Vector<Layer>();
  	boolean hasDataConnection = false;
  	
  	if (layers != null) {
  		int l = layers.getLength();
  		
  		for(int i = 0 ; i < l; i++){
  			Node layerNode = layers.item(i);
  			String layerName = ((Element)layerNode).getAttribute("name");
  			// An unnamed layer takes the theme's name and that name is written back into the
  			// document.
  			if (layerName == null || layerName.equals("")) {
  				layerName = name;
  				((Element)layerNode).setAttribute("name", layerName);
  			}
  			// Names are compared lowercase, so "Roads" clashes with "roads". Each attempt appends
  			// "-i" plus the table's size to the previous candidate, and the size does not change
  			// within the loop: with 5 names registered, "roads" becomes "roads-i5", then
  			// "roads-i5-i5". After ten attempts the last candidate is registered whether or not it
  			// is free.
  			if (usedLayerNames.get(layerName.toLowerCase()) != null) {
  				String newLayerName = layerName;
  				int count = 0;
  				do {
  					newLayerName = newLayerName+"-i"+usedLayerNames.size();
  					count++; 
  				} while (usedLayerNames.get(newLayerName.toLowerCase()) != null && count < 10);
  				((Element)layerNode).setAttribute("name", newLayerName);
  				usedLayerNames.put(newLayerName.toLowerCase(), this);
  				println("Duplicate layer name '"+layerName+"' -> changing to '"+newLayerName+"'");
  			} else {
  				usedLayerNames.put(layerName.toLowerCase(), this);
  			}
  			// Built after any rename, so the Layer reads the final name attribute.
  			Layer layer = new Layer(layerNode, name, owner);
  			layerVec.addElement(layer);
  			hasDataConnection = hasDataConnection || layer.hasDataConnection();
  		}
  	}
  	
  	// Dynamic means a single layer, no layer with a data connection, and not a user theme.
  	isDynamicTheme = ( !hasDataConnection && layers.getLength() == 1 && !UserProfileManager.isUserTheme(name) ); 
  	
    // Public unless the public attribute is explicitly false; an absent attribute counts as
    // public.
    isPublic =  !StringUtil.isFalse( XMLTools2.getAttribute(themeDefinitionNode, PUBLIC)); 
      
  	Node themeConnectionNode = XMLTools2.getNode(themeDefinitionNode, CONNECTION);
  	if (themeConnectionNode != null)
  	{
  		themeConnection = new ThemeConnection(themeConnectionNode);
  	}
    	
  	Node clientLayersNode = XMLTools2.getNode(themeDefinitionNode, CLIENTLAYERS);
  	// Built even when the definition has no clientlayers element, in which case the node passed is
  	// null.
  	clientLayers = new ClientLayers(clientLayersNode);
  	
    // A blank geometrytype is stored as null. A non-blank name becomes the primary datasource with
    // its case kept, so getPrimaryDatasourceName returns it without looking at the layers.
    Node featureDatasourceNode = XMLTools2.getNode(themeDefinitionNode, FEATUREDATASOURCE);
    if(featureDatasourceNode != null) {
    	featureDatasourceGeometryType = XMLTools2.getAttribute(featureDatasourceNode, GEOMETRYTYPE);
    	if(featureDatasourceGeometryType != null && featureDatasourceGeometryType.trim().length() > 0) {
    		featureDatasourceGeometryType = featureDatasourceGeometryType.trim();
    	} else {
    		featureDatasourceGeometryType = null;
    	}
    	featureDatasourceName = XMLTools2.getAttribute(featureDatasourceNode, "name");
    	if(featureDatasourceName != null && featureDatasourceName.trim().length() > 0) {
    		featureDatasourceName = featureDatasourceName.trim();
    		primaryDatasourceName = featureDatasourceName;
    		primaryGeometryType = featureDatasourceGeometryType;
    	}
    }
    
    // Stored trimmed, or null when absent or blank.
    extent = XMLTools2.getNodeValue(themeDefinitionNode, EXTENT);
    if(extent != null && extent.trim().length() > 0) {
    	extent = extent.trim();
    } else {
    	extent = null;
    }
  }
  
  public String toString()
  {
    return name;
  }

  protected void init() throws Exception {

  }

  public String getGroup()
  {
    return group;
  }

  public String getName()
  {
    return name;
  }

  public boolean isSelectable()
  {
    return selectable;
  }

  /**
   * Only "visible" counts; "available" and "hidden" both give false. setInitialState does no
   * validation, so values set there must already be lowercase to match.
   */
  public boolean isDefaultOn()
  {
    return initialState.equals(VISIBLE);
  }
  public void setGroup( String string )
  {
    group = string;
  }

  public void setName( String string )
  {
    name = string;
  }

  public void setSelectable( boolean b )
  {
    selectable = b;
  }

  public String getDisplayName()
  {
    return displayName;
  }
  
  public String geturl()
  {
    return url;
  }  
  
  public String getHelpUrl()
  {
    return helpUrl;
  }

 public String getHelpText()
  {
    return helpText;
  }
  
  public void setDisplayName( String string )
  {
    displayName = string;
  }
  
  public String getButtonType()
  {
    return buttonType;
  }
  
  /**
   * Null or empty means checkbutton. Unlike initialstate the comparison is case-sensitive, so
   * "RadioButton" fails with code 8.
   */
  public void setButtonType( String string )  throws ProfileException
  {
    if (string == null || string.equals(""))
      string = CHECKBUTTON;
    if (!(string.equals(CHECKBUTTON) || string.equals(RADIOBUTTON)))
      throw new ProfileException("This type is not allowed "+string, 8 );
    buttonType = string;
  }
  
  /**
   * Text "25000" gives 25000.0; a missing child or text such as "1:5000" that Double.valueOf
   * rejects gives defaultValue.
   */
  private double getDoubleFromChild( Node parent, String childName, double defaultValue )
  {
    double d;
    try
    {
      Node child = XMLTools2.getNode(parent, childName);
      if( child != null )
        d = Double.valueOf(XMLTools2.getNodeValue(child)).doubleValue();
      else
        d = defaultValue;
    }
    catch( Exception ex )
    {
      d = defaultValue;
    }
    return d;
  }
  
  /**
   * defaultValue is used only when getAttribute throws, not when it returns null or an empty
   * value.
   */
  private String getString( Node n, String attribute, String defaultValue )
  {
    String s;
    try
    {
      s = XMLTools2.getAttribute( n, attribute );
    }
    catch( Exception ex )
    {
      s = defaultValue;
    }
    return s; 
  }

  public double getMaxScale()
  {
    return maxScale;
  }

  public double getMinScale()
  {
    return minScale;
  }
  
  public void setMaxScale(double scale )
  {
    maxScale = scale;
  }

  public void setMinScale(double scale)
  {
    minScale = scale;
  }
  public void setInitialState(String initialState)
  {
    this.initialState = initialState;
  }

  public String getInitialState()
  {
    return initialState;
  }
  
  public boolean isDownloadable()
  {
    return downloadable;
  }
  
  public void setDownloadable(boolean downloadable)
  {
    this.downloadable = downloadable;
  }
  
  public boolean isDynamicTheme()
  {
    return isDynamicTheme;
  }

  public boolean hasLayers()
  {
    return layerVec != null && layerVec.size() > 0;
  }
  
  public Vector<Layer> getLayers()
  {
    return layerVec;
  }
  
  /**
   * Exact, case-sensitive match on the layer name; a null name or no layer list gives null.
   */
  public Layer getLayerByName(String name)
  {
      for(int i = 0; name != null && layerVec != null && i < layerVec.size() ; i++)
      {
          Layer l = layerVec.get(i);
          if(l != null  && name.equals(l.getName()))
              return l;
      }
      return null;
  }
  
  public void setLayers(Vector<Layer> layerVec)
  {
      this.layerVec = layerVec;
  }
  
  public String getPreferedImageType()
  {
    return preferredImageType;
  }
  
  public boolean isPublic()
  {
    return isPublic;
  }

  public String getOwner()
  {
    return owner;
  }

  
  public void setOwner( String owner )
  {
    this.owner = owner;
  }
  
  public String getModuleName()
  {
    return moduleName;
  }
  
  public void setModuleName( String moduleName )
  {
    this.moduleName = moduleName;
  }
   
  public ThemeConnection getThemeConnection()
  {
    return themeConnection;
  }
 
  public ClientLayers getClientLayers()
  {
    return clientLayers;
  }
  
  public String getSrs()
  {
    return srs;
  }
  
  public void setSrs( String srs)
  {
    this.srs = srs;
  }
  
 
  
  public boolean isBuildLayer()
  {
    return buildLayer;
  }
  
  public String getWmsCachingType()
  {
    return wmsCachingType;
  }
  
  public void setWmsCachingType( String cachingType)
  {
    wmsCachingType = cachingType;
  }
  
  public boolean isSingleTile()
  {
    return singleTile;
  }
  
  public void setSingleTile( boolean singleTile)
  {
    this.singleTile = singleTile;
  }
  
  
  public String getImg()
  {
    return img;
  }

  /**
   * A featuredatasource name wins. Otherwise the layers' non-blank datasource names are trimmed
   * and lowercased into a set: "Roads " and "roads" give {"roads"}, so that becomes the primary,
   * with the geometry type of the last such layer. No name, or two distinct names, gives null;
   * nothing is cached then and the search runs again on the next call.
   */
  public String getPrimaryDatasourceName() {
	  if(primaryDatasourceName != null && primaryDatasourceName.length() > 0) {
		  return primaryDatasourceName;
	  } else if(layerVec != null && layerVec.size() > 0) {
		  HashSet<String> hs = new HashSet<String>();
		  String ds = null;
		  Layer layer = null;
		  for(Layer l : layerVec)
		  {
			  ds = l.getDatasourceName();
			  if(ds == null || ds.trim().equals("")) {
				  continue;
			  }
			  ds = ds.trim().toLowerCase();
			  layer = l;
			  hs.add(ds);
		  }
		  
		  if(hs.size() == 1) {
			  primaryDatasourceName = hs.iterator().next();
			  primaryGeometryType = layer.getType() != null ? layer.getType().trim() : null;
			  return primaryDatasourceName;
		  } else {
			  hs.clear();
			  return null;
		  }
	  } else {
		  return null;
	  }
  }
  
  public String getPrimaryGeometryType() {
	  // Called for its effect of filling primaryGeometryType.
	  getPrimaryDatasourceName();
	  return primaryGeometryType;
  }
  public String getExtent() {
	  return extent;
  }
  
  /**
   * The first layer that is editable and has a non-blank datasource supplies the trimmed name.
   * Once found it is cached, and setLayers does not clear it.
   */
  public String getFirstEditableDatasourceName() {
	  if(firstEditableDatasourceName == null && layerVec != null && layerVec.size() > 0) {
		  for(Layer l : layerVec)
		  {
			  if(l.isEditable() && l.getDatasourceName() != null && !l.getDatasourceName().trim().equals("")) {
				  firstEditableDatasourceName = l.getDatasourceName().trim();
				  return firstEditableDatasourceName;
			  }
		  }
	  }
	  return firstEditableDatasourceName;
  }
  
  /**
   * Every layer with a non-blank datasource must pass PermissionUtil; layers without one are
   * skipped, and a theme with no layers is allowed.
   */
  public boolean hasPermission(CBInfoServerSession ses) throws Exception {
	  if(layerVec != null && layerVec.size() > 0) {
		  for(Layer l : layerVec)
		  {
			  if(l.getDatasourceName() != null && !l.getDatasourceName().trim().equals("")) {
				  if(!PermissionUtil.hasDatasourcePermission(ses, l.getDatasourceName())) {
					  return false;
				  }
			  }
		  }
		  return true;
	  } else {
		  return true;
	  }
  }

  
  /**
   * Grants when the session's set holds the lowercased first editable datasource or "*". It
   * refuses when there is no editable datasource or the session has no set.
   */
  public boolean hasSfsPermission(CBInfoServerSession ses) throws Exception {
	  String dsName = getFirstEditableDatasourceName();
	  HashSet<String> p = ses.getSfsPermissions();
	  if(dsName != null && p != null) {
		  return p.contains(dsName.trim().toLowerCase()) || p.contains("*");
	  } else {
		  return false;
	  }
  }
}
