/*
 * Builds a map-layer definition from an XML element, using a JDOM view of the node for names,
 * scales, flags and projection. It picks a datasource expression from explicit text or from the
 * named datasource in the global DatasourceManager. It strips the expression nodes from the
 * caller's DOM and collects nested class elements as LayerClass objects. Errors are raised as
 * ProfileException.
 */
package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.pub.ProfileException;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.cbinfo.util.XMLUtils;
import com.vellatra.jdaf.global.StringUtil;

import java.util.Vector;

import org.jdom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Denne klasse indeholder en metode til at definere et map-layer.
 */
public class Layer {
  private static final String AUTOPROJECTION = "autoprojection";
  private static final String DOWNLOADABLE = "downloadable";
  private static final String EDITABLE = "editable";
  private static final String PROJECTION = "projection";
  private static final String DUMP = "dump";
  private static final String TOLERANCE = "tolerance";
  private static final String TOLERANCEUNITS = "toleranceunits";
  private static final String TRANSPARENCY = "transparency";
  private static final String LABELMINSCALE = "labelminscale";
  private static final String LABELMAXSCALE = "labelmaxscale";
  private static final String LABELITEM = "labelitem";
  private static final String MINSCALE = "minscale";
  private static final String MAXSCALE = "maxscale";
  private static final String DATASOURCE = "datasource";
  private static final String COMMAND = "command";
  private static final String TYPE = "type";
  private static final String NAME = "name";
  
  private static final String DATASOURCEEXPRESSION = "datasourceexpression";
  
  /**
   * Marks a scale, transparency or tolerance the config did not give, and serves as the fallback
   * passed to getDouble.
   */
  public static final double SCALE_UNDEFINED = -1;
  
  private String name = null;
  private String type = null;
  private String datasourceName = null;
  private String commandName = null;
  private DatasourceExpression datasourceExpression = null;
  private double maxscale = SCALE_UNDEFINED;
  private double minscale = SCALE_UNDEFINED;
  private String labelitem = null;
  private double labelmaxscale = SCALE_UNDEFINED;
  private double labelminscale = SCALE_UNDEFINED;
  private double transparency = SCALE_UNDEFINED;
  private double tolerance = SCALE_UNDEFINED;
  private String toleranceunits = null;
  private boolean dump = false;
  private String projection = null;
  private boolean downloadable = false;
  private boolean editable = false;
  private boolean autoprojection = true;
  
  /**
   * Classes in the order the constructor finds them; getClasses returns this same vector.
   */
  private Vector<LayerClass> classVector = new Vector<LayerClass>();

  public Layer(Node layerNode) throws ProfileException{
    
    Element elem = XMLTools2.getJDOMElement(layerNode);
    
    try{
    name = elem.getAttributeValue(NAME);
    // When the cbinfo.theme.allowunderscore param is false, a name containing _ raises
    // ProfileException code 10; the name is only dereferenced in that case.
    if (!CBInfoParam.getBooleanValue("cbinfo.theme.allowunderscore") && (name.indexOf("_") >= 0)) throw new ProfileException("",10);
    // All six numbers come from child element text, not attributes; missing or unparsable text
    // keeps SCALE_UNDEFINED.
    maxscale = getDouble(elem,MAXSCALE,maxscale,false);
    minscale = getDouble(elem,MINSCALE,minscale,false);
    labelmaxscale = getDouble(elem,LABELMAXSCALE,labelmaxscale,false);
    labelminscale = getDouble(elem,LABELMINSCALE,labelminscale,false);
    transparency = getDouble(elem,TRANSPARENCY,transparency,false);
    tolerance = getDouble(elem,TOLERANCE,tolerance,false);

    // type, datasource, command, downloadable, editable and autoprojection are read as attributes,
    // while labelitem, toleranceunits, projection and dump are child elements.
    type = elem.getAttributeValue(TYPE);
    datasourceName = elem.getAttributeValue(DATASOURCE);
    commandName = elem.getAttributeValue(COMMAND);
    String autoStr = elem.getAttributeValue(AUTOPROJECTION);

    labelitem = elem.getChildText(LABELITEM);
    toleranceunits = elem.getChildText(TOLERANCEUNITS);
    projection = elem.getChildText(PROJECTION);
    dump = StringUtil.isTrue(elem.getChildText(DUMP));
    downloadable = StringUtil.isTrue(elem.getAttributeValue(DOWNLOADABLE));
    editable = StringUtil.isTrue(elem.getAttributeValue(EDITABLE));
    
    // Autoprojection is on unless the attribute is present and not true.
    autoprojection = autoStr == null || StringUtil.isTrue(autoStr);
    
    String dsExpr = XMLTools2.getNodeValue(layerNode,DATASOURCEEXPRESSION);
    // Non-blank datasourceexpression text wins; otherwise a named datasource lacking a
    // mapfile-datasource command gets the expression this, and a layer with neither keeps null.
    if (dsExpr != null && !dsExpr.trim().equals("")) datasourceExpression = new DatasourceExpression(dsExpr);
    else{
      DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();
      if (datasourceName != null && !datasourceName.trim().equals("")){
        if ((dm.getDatasource(datasourceName)).getCommand("mapfile-datasource") == null){
          datasourceExpression = new DatasourceExpression("this");
        }
      } 
    }

    NodeList expressionNodes = XMLTools2.getNodeList(layerNode,DATASOURCEEXPRESSION);
    // The expression nodes are removed from the caller's DOM node after being read, so later
    // processing of that node no longer sees them.
    XMLTools2.removeNodes(expressionNodes);

    // Class children are gathered in three spellings, lower-case first, then upper-case, then
    // capitalised, keeping document order within each.
    NodeList classList = XMLUtils.getNodeList(layerNode,"class");
    int l = classList.getLength();
    for (int i=0;i < l;i++){
      classVector.add(new LayerClass(classList.item(i)));
    }

    classList = XMLUtils.getNodeList(layerNode,"CLASS");
    l = classList.getLength();
    for (int i=0;i < l;i++){
      classVector.add(new LayerClass(classList.item(i)));
    }
    classList = XMLUtils.getNodeList(layerNode,"Class");
    l = classList.getLength();
    for (int i=0;i < l;i++){
      classVector.add(new LayerClass(classList.item(i)));
    }
    } catch(Exception e){
     // Any failure here, including one from a LayerClass, is rethrown as ProfileException code 1
     // carrying the layer name read so far.
     throw new ProfileException(e, "layer name " + name,1);
    }
  }

  public String toString(){
    return name;
  }
  
  /**
   * Equality is by name, ignoring case.
   */
  public boolean equals(Object o){
    if (o instanceof Layer){
      Layer l = (Layer) o;
      return name.equalsIgnoreCase(l.getName());
    }
    return false;
  }

  public boolean isDump() {
    return dump;
  }

  public String getLabelitem() {
    return labelitem;
  }

  public double getLabelmaxscale() {
    return labelmaxscale;
  }

  public double getLabelminscale() {
    return labelminscale;
  }

  public double getMaxscale() {
    return maxscale;
  }

  public double getMinscale(){
    return minscale;
  }

  public String getName() {
    return name;
  }

  public double getTolerance() {
    return tolerance;
  }

  public String getToleranceunits() {
    return toleranceunits;
  }

  public double getTransparency() {
    return transparency;
  }

  public String getType() {
    return type;
  }

  public String getDatasourceName(){
    // The name is trimmed on read, while null stays null.
    if (datasourceName!=null){
        return datasourceName.trim();
    }
    return null;
  }

  public String getCommandName(){
      if (commandName!=null){
          return commandName.trim();
      }
      return null;
  }

  public String getProjection() {
    return projection;
  }

  public boolean isDownloadable() {
    return downloadable;
  }

  public boolean isEditable() {
    return editable;
  }

  public boolean isAutoprojection() {
    return autoprojection;
  }

  public Vector<LayerClass> getClasses(){
    return classVector;
  }
  
  /**
   * Reads the named attribute or, with isAttribute false, the named child's text; any failure,
   * including a missing entry, returns defaultValue, so text abc for maxscale gives -1.
   */
  static public double getDouble(Element e, String name, double defaultValue, boolean isAttribute){
    double d;
    try{
      if (isAttribute) d = e.getAttribute(name).getDoubleValue();
      else d = Double.valueOf(e.getChildText(name)).doubleValue();
    }catch (Exception ex){
      d = defaultValue;
    }
    return d;
  }
  
  /**
   * Returns the datasource expression of this layer.
   */
  public DatasourceExpression getDatasourceExpression() {
    return datasourceExpression;
  }
}
