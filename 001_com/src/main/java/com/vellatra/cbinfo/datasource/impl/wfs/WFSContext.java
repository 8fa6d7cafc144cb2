/*
 * Reads one WFS data source from its XML configuration: URL parameters and mapfile metadata built
 * from the endpoint's defaults, a debug flag, the optional geometry column, typename, filter and
 * maxfeatures from a wfs node, and an optional file name. buildUrl later turns the URL parameters
 * into a query string against the endpoint's service address, filling bracketed placeholders from
 * a row.
 */
package com.vellatra.cbinfo.datasource.impl.wfs;

import com.vellatra.cbinfo.datasource.configuration.StandardMapserverDatasourceContext;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

public class WFSContext extends StandardMapserverDatasourceContext
{
  private final static String FILE = "file";

  private final static String MAPFILE_METADATA = "mapfile-metadata";

  private final static String PARAMETERS = "parameters";

  private final static String GEOMETRYCOLUMN = "geometrycolumn";
  
  private final static String WFS = "wfs";

  private final static String MAXFEATURES = "maxfeatures";
  
  private final static String FILTER = "filter";

  private final static String TYPENAME = "typename";

  private final static String DEBUG = "debug";

  private Properties mapfileMetadata = null;

  private Properties parameters = null;

  private String wfsGeometryColumn = null;
  
  private boolean debug = false;
  
  private String filename = null;

  public WFSContext(Node xmlConfig, WFSEndpoint endpoint) throws Exception    
  {
    super(xmlConfig, endpoint);
    // Built from the parameters child node together with the endpoint-level WFS parameters;
    // mapfile metadata is built the same way from the endpoint metadata.
    parameters = XMLTools2.childNodesToProperties(XMLTools2.getNode(xmlConfig, PARAMETERS), endpoint
        .getWfsEndpointParameters(), null);

    mapfileMetadata = XMLTools2.childNodesToProperties(XMLTools2.getNode(xmlConfig, MAPFILE_METADATA), endpoint
        .getWfsEndpointMetadata(), null);
    
    // A missing or empty debug node falls back to the endpoint's flag; any other value is read
    // with StringUtil.isTrue.
    if(XMLTools2.getNodeValue(xmlConfig, DEBUG) == null || XMLTools2.getNodeValue(xmlConfig, DEBUG).equals(""))
    {
      debug = endpoint.isDebug();
    } else
    {
      debug = StringUtil.isTrue(XMLTools2.getNodeValue(xmlConfig, DEBUG));
    }
    
    Node wfsNode = XMLTools2.getNode(xmlConfig, WFS);
    
    if(wfsNode != null)
    {
      wfsGeometryColumn = XMLTools2.getAttribute(wfsNode, GEOMETRYCOLUMN);
      // An empty geometrycolumn attribute is stored as null, so callers only need to test for
      // null.
      if(wfsGeometryColumn.equals(""))
      {
        wfsGeometryColumn = null;
      }
      setProperty(parameters, mapfileMetadata, wfsNode, TYPENAME);
      setProperty(parameters, mapfileMetadata, wfsNode, FILTER);
      setProperty(parameters, mapfileMetadata, wfsNode, MAXFEATURES);
    }
    
    filename = XMLTools2.getNodeValue(xmlConfig, FILE);  

    // A blank file value is treated as no file.
    if(filename != null && filename.trim().equals("")) 
    {
      filename = null;
    }

  }

  /**
   * Copies a non-empty wfs child value into both sets, with the metadata key prefixed: a typename
   * of roads becomes typename=roads and wfs_typename=roads. An empty or missing value leaves both
   * sets as they were.
   */
  private void setProperty(Properties p, Properties metadata, Node config, String name) throws TransformerException,
      Exception
  {
    String value = XMLTools2.getNodeValue(config, name);
    if(value != null && !value.equals(""))
    {
      p.setProperty(name, value);
      metadata.setProperty("wfs_" + name, value);
    }
  }

  /**
   * Appends "?" whenever p is non-null, then name=value plus the separator for each property name,
   * so a trailing separator remains; for example {typename=roads} with "&" gives
   * service?typename=roads&. Only values are URL-encoded, and names come in the order Properties
   * enumerates them.
   */
  public String buildUrl(Properties p, Row row, String parmSeparator) throws Exception
  {
    StringBuffer url = new StringBuffer(((WFSEndpoint) this.getEndpoint()).getWfsService());
    if(p != null)
    {
      url.append("?");
      Enumeration iter = p.propertyNames();
      while(iter.hasMoreElements())
      {
        String name = (String) iter.nextElement();
        // A parameter whose name is also a column of the row is left out of the URL.
        if(row != null && row.columnExists(name))
        {
          // parameters that are also columns of the row are left out of the URL
        } else
        {
          String value = p.getProperty(name);
          // Bracketed placeholders are filled from the row before encoding, so the brackets
          // themselves never reach the URL.
          value = StringUtil.replaceParameters(value, row, "[", "]");
          url.append(name);
          url.append("=");
          url.append(URLEncoder.encode(value, "UTF-8"));
          url.append(parmSeparator);
        }
      }
    }
    return url.toString();
  }

  public Properties getUrlParameters()
  {
    return parameters;
  }

  public Properties getMapfileMetadata()
  {
    return mapfileMetadata; 
  }

  public String getWfsGeometryColumn()
  {
    return wfsGeometryColumn;
  }

  public boolean isDebug()
  {
    return this.debug;
  }
  
  public String getFilename()
  {
    return this.filename;
  }
  
  
  

}
