/*
 * Builds one map layer definition from a plan configuration DOM node and exposes the parsed
 * settings through getters. The constructor reads the name, scale, label, tolerance and flag
 * settings, then chooses a datasource expression and, when it sets one, strips the connection,
 * connectiontype and data nodes from the passed node. Next it works out whether the layer has a
 * data connection, deletes the datasourceexpression nodes and turns each class element into a
 * LayerClass. The caller's node is therefore modified in place. Any failure is rethrown as a
 * ProfileException carrying the layer name.
 */
package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.pub.ProfileException;
import com.vellatra.cbinfo.user.UserProfileManager;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.cbinfo.util.XMLUtils;
import com.vellatra.jdaf.global.StringUtil;
import com.tormeria.lib.util.StringUtils;

import java.util.Vector;

import org.jdom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Layer
{
	private static final String TILEINDEX="tileindex";
	private static final String RASTER="raster";
	private static final String EMPTY="empty";
	private static final String DATA="data";
	
	
	private static final String CONNECTION="connection";
    private static final String CONNECTIONTYPE="connectiontype";
    private static final String AUTOPROJECTION="autoprojection";
    private static final String DOWNLOADABLE="downloadable";
    private static final String EDITABLE="editable";
    private static final String PROJECTION="projection";

    private static final String DUMP="dump";

    private static final String TOLERANCE="tolerance";
    private static final String TOLERANCEUNITS="toleranceunits";
    private static final String TRANSPARENCY="transparency";
    private static final String LABELMINSCALE="labelminscale";
    private static final String LABELMAXSCALE="labelmaxscale";
    private static final String LABELITEM="labelitem";
    private static final String MINSCALE="minscale";
    private static final String MAXSCALE="maxscale";
    private static final String DATASOURCE="datasource";
    private static final String COMMAND="command";
    private static final String TYPE="type";
    private static final String NAME="name";
    
    private static final String DATASOURCEEXPRESSION="datasourceexpression";


    /**
     * Marker for an unset scale; transparency and tolerance also start at this value when no valid
     * number is configured.
     */
    public static final double SCALE_UNDEFINED=-1;
    
    private String name=null;
    private String type=null;
    private String datasourceName=null;
    private String commandName=null;
    
    private DatasourceExpression datasourceExpression=null;
    
    private double maxscale=SCALE_UNDEFINED;
    private double minscale=SCALE_UNDEFINED;
    private String labelitem=null;
    private double labelmaxscale=SCALE_UNDEFINED;
    private double labelminscale=SCALE_UNDEFINED;
    private double transparency=SCALE_UNDEFINED;
    private double tolerance=SCALE_UNDEFINED;
    private String toleranceunits=null;
    private boolean dump=false;
    private String projection=null;
    private boolean downloadable=false;
    private boolean editable=false;
    private boolean autoprojection=true;
    
    
    /**
     * Set once in the constructor from the data, connection, type and tileindex checks.
     */
    private boolean hasDataConnection=false;
    
    private Vector<LayerClass> classVector=new Vector<LayerClass>();
  
    /**
     * Passes a null owner, so a user theme's owner is looked up from the theme name.
     */
    public Layer(Node planConfig, String defaultLayerName) throws ProfileException 
    {
    	this(planConfig,defaultLayerName,null);
    }
    
    
    /**
     * The owner only matters for user themes: it picks whose user data supplies the datasource
     * manager.
     */
    public Layer(Node planConfig, String defaultLayerName,String owner) throws ProfileException 
    {
        // Attributes and child texts are read through this JDOM view, while node removal and the
        // data-connection checks work on planConfig directly.
        Element elem=XMLTools2.getJDOMElement(planConfig);

        try
        {
            name=elem.getAttributeValue(NAME);
            if (name==null)
            {
                // If both the name attribute and defaultLayerName are null, the underscore check
                // below fails and is rethrown as a ProfileException.
                name=defaultLayerName;
            }

// if false, underscores are not allowed
if (!CBInfoParam.getBooleanValue("cbinfo.theme.allowunderscore"))
{
if (name.indexOf("_")>=0)
{
	ProfileException pe = new ProfileException("", 10);
	throw pe;
}
}


            // Every numeric setting is read as child element text, so a missing or non-numeric
            // child keeps the SCALE_UNDEFINED default.
            maxscale=getDouble(elem,MAXSCALE,maxscale,false);
            minscale=getDouble(elem,MINSCALE,minscale,false);
            labelmaxscale=getDouble(elem,LABELMAXSCALE,labelmaxscale,false);
            labelminscale=getDouble(elem,LABELMINSCALE,labelminscale,false);
            transparency=getDouble(elem,TRANSPARENCY,transparency,false);
            tolerance=getDouble(elem,TOLERANCE,tolerance,false);

            type=elem.getAttributeValue(TYPE);

            datasourceName=elem.getAttributeValue(DATASOURCE);

            commandName=elem.getAttributeValue(COMMAND);
            String autoStr=elem.getAttributeValue(AUTOPROJECTION);

            labelitem=elem.getChildText(LABELITEM);
            toleranceunits=elem.getChildText(TOLERANCEUNITS);
            projection=elem.getChildText(PROJECTION);

            // dump is read from a child element, while downloadable and editable come from
            // attributes.
            dump=StringUtil.isTrue(elem.getChildText(DUMP));
            downloadable=StringUtil.isTrue(elem.getAttributeValue(DOWNLOADABLE));
            editable=StringUtil.isTrue(elem.getAttributeValue(EDITABLE));


            // A missing attribute means true, and any value StringUtil.isTrue rejects means false.
            autoprojection = (autoStr==null ? true: StringUtil.isTrue(autoStr));
            
            // If a datasourceexpression is defined
            // the connection nodes must be disabled.
            String dsExpr=XMLTools2.getNodeValue(planConfig, DATASOURCEEXPRESSION);
            // An explicit expression takes priority over the datasource attribute, and the
            // connection nodes are removed so the layer is not also wired to a direct connection.
            if (!StringUtils.isNullOrBlank(dsExpr))
            {
            	datasourceExpression = new DatasourceExpression(dsExpr);
            	   XMLTools2.removeNodesByPath(planConfig, CONNECTIONTYPE);
                   XMLTools2.removeNodesByPath(planConfig, CONNECTION);
                   XMLTools2.removeNodesByPath(planConfig, DATA);
            }
            else
            {

            	DatasourceManager dm=null;
            	if (UserProfileManager.isUserTheme(name))
            	{
            		// A null owner or "*admin*" means the user id is derived from the theme name;
            		// otherwise the given owner is used.
            		String userId = (owner==null || owner.equalsIgnoreCase("*admin*") ? UserProfileManager.getUserIdByThemeName(name) : owner);
            		dm = GlobalRessources.getInstance().getUserDataManager().getUserData(userId).getDatasourceManager();
            	}
            	else
            	{
            		dm = GlobalRessources.getInstance().getDatasourceManager();
            	}
            	// With no datasource attribute and no expression, datasourceExpression stays null
            	// and the connection nodes are kept.
            	if (!StringUtils.isNullOrBlank(datasourceName)) 
            	{
            		// ref to other datasource instead of mapfile. put "this" into expression.
            		if (dm.getDatasource(datasourceName).getCommand("mapfile-datasource")==null) // the datasource is not a mapfile
            		{
                     // A datasource without a "mapfile-datasource" command is reached through the
                     // expression "this", so the connection nodes are stripped as in the
                     // explicit-expression case.
                     datasourceExpression = new DatasourceExpression("this");
                     XMLTools2.removeNodesByPath(planConfig, CONNECTIONTYPE);
                     XMLTools2.removeNodesByPath(planConfig, CONNECTION);
                     XMLTools2.removeNodesByPath(planConfig, DATA);
            		}
            	}
            	
            }

            
            // The checks below run in order, and each runs only while hasDataConnection is still
            // false: a data child with text "empty", then any connection child, then type equal to
            // "raster", then tileindex equal to "raster".
            Node n=XMLTools2.getNode(planConfig,DATA);
            String v=null;
            if (n!=null)
            {
            	v=XMLTools2.getNodeValue(n);
            	hasDataConnection=(v!=null && v.trim().equalsIgnoreCase(EMPTY) ? true : false);
            }
            
            
            if (!hasDataConnection)
            {
            hasDataConnection=XMLTools2.getNode(planConfig,CONNECTION)!=null;
            }

            if (!hasDataConnection)
            {
            	// A type child node takes priority over a type attribute.
            	n=XMLTools2.getNode(planConfig,TYPE);
            	if (n!=null)
            	{
            		v=XMLTools2.getNodeValue(n);
            	}
            	else
            	{
            		v = XMLTools2.getAttribute(planConfig,TYPE);
            	}
            	hasDataConnection=(v!=null && v.trim().equalsIgnoreCase(RASTER) ? true : false);
            }
            if (!hasDataConnection)
            {
            	n=XMLTools2.getNode(planConfig,TILEINDEX);
            	if (n!=null)
            	{
            		v=XMLTools2.getNodeValue(n);
                	hasDataConnection=(v!=null && v.trim().equalsIgnoreCase(RASTER) ? true : false);
            	}
            }
            
            
            // remove nodes
            	NodeList expressionNodes=XMLTools2.getNodeList(planConfig, DATASOURCEEXPRESSION);
            	XMLTools2.removeNodes(expressionNodes);
                
            
            // class
            NodeList classList=XMLUtils.getNodeList(planConfig,"class");
            int l=classList.getLength();
    
            for (int i=0;i<l;i++)
            {
                classVector.add(new LayerClass(classList.item(i)));
            }
        
            classList=XMLUtils.getNodeList(planConfig,"CLASS");
            l=classList.getLength();
            for (int i=0;i<l;i++)
            {
                classVector.add(new LayerClass(classList.item(i)));
            }

            classList=XMLUtils.getNodeList(planConfig,"Class");
            l=classList.getLength();
            for (int i=0;i<l;i++)
            {
                classVector.add(new LayerClass(classList.item(i)));
            }
        
        } catch (Exception e)
        {
            throw new ProfileException(e,"layer name " + name,1);
        }
    }
    
    
    /**
     * Layers match on name, ignoring case.
     */
    public boolean equals(Object o)
    {
        if (o instanceof Layer)
        {
            Layer l=(Layer)o;
            return name.equalsIgnoreCase(l.getName());
        }
        return false;
    }

    /**
     * Consistent with equals: names that match ignoring case give the same hash.
     */
    public int hashCode()
    {
        int h=0;
        if (name!=null)
        {
            for (int i=0;i<name.length();i++)
            {
                h=31*h+Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
            }
        }
        return h;
    }

    public boolean hasDataConnection()
    {
    	return hasDataConnection;
    }
    
     public boolean isDump()
    {
        return dump;
    }
    
    
    public String getLabelitem()
    {
        return labelitem;
    }
    public double getLabelmaxscale()
    {
        return labelmaxscale;
    }
    public double getLabelminscale()
    {
        return labelminscale;
    }
    public double getMaxscale()
    {
        return maxscale;
    }
    public double getMinscale()
    {
        return minscale;
    }
    public String getName()
    {
        return name;
    }
    public double getTolerance()
    {
        return tolerance;
    }
    public String getToleranceunits()
    {
        return toleranceunits;
    }
    public double getTransparency()
    {
        return transparency;
    }
    public String getType()
    {
    	// The raw value is kept and trimmed and lower-cased only on read, so " Raster " returns
    	// "raster".
    	return type==null ? type: type.trim().toLowerCase();
    }

    public String getDatasourceName()
    {
    	if (datasourceName!=null)
    	{
        return datasourceName.trim();
    	}
    	else
    		return null;
    }
    
    public String getCommandName()
    {
    	if (commandName!=null)
    	{
        return commandName.trim();
    	}
    	else
    	{
    		return null;
    	}
    }
    
    public String getProjection()
    {
        return projection;
    }
    
    public boolean isDownloadable()
    {
        return downloadable;
    }

    public boolean isEditable()
    {
        return editable;
    }
    
    public boolean isAutoprojection()
    {
        return autoprojection;
    }
    
    /**
     * Returns the internal vector itself, so changes made by callers affect this layer.
     */
    public Vector<LayerClass> getClasses()
    {
        return classVector;
    }
    
    public DatasourceExpression getDatasourceExpression()
    {
    	return datasourceExpression;
    }
    
    
    /**
     * Returns defaultValue on any failure. On the attribute path, a missing attribute or
     * non-numeric value throws and falls back. On the child path, a missing child gives null text
     * and Double.valueOf throws. For example, a child text of "5000" gives 5000.0 and "abc" gives
     * the default.
     */
    protected static double getDouble(Element e, String name, double defaultValue, boolean isAttribute)
    {
        double d;
        try
        {
            if (isAttribute)
            {
                d=e.getAttribute(name).getDoubleValue();
            }
            else
            {
                d=Double.valueOf(e.getChildText(name)).doubleValue();
            }
        }
        catch (Exception ex)
        {
            d=defaultValue;
        }
        return d;
    }

    
    public String toString()
    {
        return name;
    }
    
    
}
