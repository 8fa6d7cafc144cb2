/*
 * Holds the WFS request settings for one datasource. They are read once from the datasource XML
 * when the object is built and are then only exposed through getters. The constructor combines the
 * endpoint's parameters and mapfile metadata with this datasource's own "parameters" and
 * "mapfile-metadata" nodes, then lays the endpoint SRS and any values under the "wfs" node on top.
 * buildUrl later turns a Properties set, usually these parameters plus command overrides, into a
 * GET URL on the endpoint's service address, filling bracket placeholders from a row.
 */
package com.vellatra.cbinfo.datasource.impl.wfs;

import com.vellatra.cbinfo.datasource.configuration.StandardMapserverDatasourceContext;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.URLParamEncoder;
import com.vellatra.cbinfo.servlet.adminservlet.XmlUtils;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.tormeria.lib.util.StringUtils;

import java.util.Enumeration;
import java.util.Properties;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

public class WFSContext extends StandardMapserverDatasourceContext {
  private Properties mapfileMetadata  = null;
  private Properties parameters       = null;
  private String     wfsGeometryColumn = null;
  private boolean    debug            = false;
  private String     filename         = null;
  /**
   * Stays at Integer.MAX_VALUE unless a wfsrestriction/maxfeatures element is configured; the text
   * below is replaced by that element's errortext attribute.
   */
  private int        maxFeatureRestriction     = Integer.MAX_VALUE;
  private String     maxFeatureRestrictionText = "Maxfeatures restriction";
  
  private static final String MAPFILE_METADATA = "mapfile-metadata";
  private static final String FILE             = "file";
  private static final String WFS              = "wfs";
  private static final String ERRORTEXT        = "errortext";

  public WFSContext(Node xmlConfig, WFSEndpoint endpoint) throws Exception {
    super(xmlConfig, endpoint);
    
    parameters = XMLTools2.childNodesToProperties(
        XMLTools2.getNode(xmlConfig, "parameters"),
        endpoint.getWfsEndpointParameters(), null);
    mapfileMetadata = XMLTools2.childNodesToProperties(
        XMLTools2.getNode(xmlConfig, MAPFILE_METADATA),
        endpoint.getWfsEndpointMetadata(), null);
    
    // A non-empty debug element wins over the endpoint's flag; an absent or empty one falls back
    // to endpoint.isDebug().
    if(XMLTools2.getNodeValue(xmlConfig, "debug")!=null && !XMLTools2.getNodeValue(xmlConfig, "debug").equals(""))
      this.debug = StringUtil.isTrue(XMLTools2.getNodeValue(xmlConfig, "debug"));
    else
      this.debug = endpoint.isDebug();
    
    Node wfsNode = XMLTools2.getNode(xmlConfig, WFS);
    
    // The endpoint SRS is set before the wfs node is read, so an srsname under the wfs node
    // replaces it.
    String defaultSrs = GlobalRessources.getInstance().getDatasourceManager().getEndpointSrs(endpoint.getName());
    if(defaultSrs!=null){
      parameters.setProperty("srsname", defaultSrs);
    }
    
    if(wfsNode!=null){
      wfsGeometryColumn = XMLTools2.getAttribute(wfsNode, "geometrycolumn");
      if(wfsGeometryColumn.equals("")) wfsGeometryColumn = null;
      
      // Each value found is written twice: under its own name for the URL and under a "wfs_"
      // prefix in the mapfile metadata, e.g. typename also becomes wfs_typename.
      setProperty(parameters, mapfileMetadata, wfsNode, "typename");
      setProperty(parameters, mapfileMetadata, wfsNode, "filter");
      setProperty(parameters, mapfileMetadata, wfsNode, "maxfeatures");
      setProperty(parameters, mapfileMetadata, wfsNode, "srsname");
      setProperty(parameters, mapfileMetadata, wfsNode, "outputformat");
    }
    
    Node maxfeaturesRestrictionNode = XMLTools2.getNode(xmlConfig, "wfsrestriction/maxfeatures");
    if (maxfeaturesRestrictionNode != null)
    {
      // The element text must parse as an int; otherwise Integer.parseInt throws
      // NumberFormatException and the context is not built.
      this.maxFeatureRestriction = Integer.parseInt(XMLTools2.getNodeValue(maxfeaturesRestrictionNode));
      this.maxFeatureRestrictionText = XMLTools2.getAttribute(maxfeaturesRestrictionNode,ERRORTEXT);
    }
    
    filename = XMLTools2.getNodeValue(xmlConfig, FILE);
    // A file value made only of whitespace counts as not set.
    if(filename!=null && filename.trim().equals("")) filename = null;
  }
  
  /**
   * Empty or missing values leave both maps untouched, so earlier values such as the endpoint SRS
   * survive.
   */
  private void setProperty(Properties param, Properties metadata, Node xmlConfig, String name) throws TransformerException, Exception{
    String value = XMLTools2.getNodeValue(xmlConfig, name);
    if(value!=null && !value.equals("")){
      param.setProperty(name, value);
      metadata.setProperty(WFS+"_"+name, value);
    }
  }


  public String buildUrl(Properties p, Row row) throws Exception {
    StringBuilder url = new StringBuilder(256);
    
    url.append(((WFSEndpoint)getEndpoint()).getWfsService());
    // With no properties, the bare service address is returned.
    if (p == null)
    {
      return url.toString();
    }
    
    Enumeration iter = p.propertyNames();
    String delim="";
    if (url.indexOf("?") >= 0)  delim = "&";
    else delim = "?";
    
    if ((StringUtils.lastChar(url) == '?' || StringUtils.lastChar(url) == '&')) delim = "";
    
    while (iter.hasMoreElements()) {
      String name        = (String)iter.nextElement();
      String value       = p.getProperty(name);
      
      // Bracketed placeholders in the value are resolved against row before the special cases
      // below.
      value = StringUtil.replaceParameters(value, row, "[", "]");
      
      //Fixing the values of the names "filter" and "srsname": a bare filter is wrapped in ogc:Filter,
      //a bare srs code gets the "EPSG:" prefix.
      if(name.equalsIgnoreCase("filter")){
        // A filter that does not start with "<filter" and has no ":filter" after position 0 is
        // wrapped in an ogc:Filter element; "<ogc:Filter>..." is left as is because ":filter"
        // occurs at index 4.
        if(value!=null && !value.trim().toLowerCase().startsWith("<filter") && value.toLowerCase().indexOf(":filter")<=0){
          value = XmlUtils.wrapElementUnencoded("ogc:Filter", value);
        }
      }
      else if(name.equalsIgnoreCase("srsname") && value!=null && value.length()>0 && value.indexOf(":")<0) value = "EPSG:"+value;
      
      // An srsname without a colon has already received the EPSG: prefix, e.g. "4326" becomes
      // "EPSG:4326"; each value is URL-encoded, and every pair after the first is joined with "&".
      url.append(delim);
      url.append(name);
      url.append('=');
     url.append(URLParamEncoder.encode(value));
      delim="&";
    }
    return url.toString();
  }
  
  public Properties getUrlParameters() {
    // Returns the field itself; WFSFactory copies it into new Properties before adding defaults.
    return parameters;
  }
  
  public Properties getMapfileMetadata(){
    return mapfileMetadata;
  }
  
  public String getWfsGeometryColumn(){
    return wfsGeometryColumn;
  }
  
  public boolean isDebug(){
    return debug;
  }
  
  public String getFilename(){
    return this.filename;
  }
  
  public int getMaxFeatureRestriction()
  {
    return this.maxFeatureRestriction;
  }

  public String getMaxFeatureRestrictionText()
  {
    return this.maxFeatureRestrictionText;
  }
}
