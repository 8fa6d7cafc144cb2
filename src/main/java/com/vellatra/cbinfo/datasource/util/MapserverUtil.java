package com.vellatra.cbinfo.datasource.util;

import com.vellatra.cbinfo.servlet.adminservlet.XmlUtils;
import com.vellatra.cbinfo.util.XMLTools2;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapserverUtil 
{
  private MapserverUtil()
  {
    
  }
  /**
   * Get the mapserver processing options from the datasouce context node
   * @param datasouceContextNode
   * The datasource configuration node for the datasource definition
   * @return
   * A vector with the processing options 
   * @throws Exception
   */
  public static Vector<String> getMapserverProcessingOptions(Node datasouceContextNode)
    throws Exception
  {
    Vector<String> vec = new Vector<String>();
    
    Node mapserverNode = XMLTools2.getNode(datasouceContextNode, "mapserver");
    
    if (mapserverNode != null)
    {
      NodeList nl = XMLTools2.getNodeList(mapserverNode, "processing");
      for (int i=0;nl != null && i<nl.getLength();i++)
      {
        Node n = nl.item(i);
        if (n != null)
        {
          String v = XMLTools2.getNodeValue(n);
          if (v != null && !v.trim().equals(""))
          {
            vec.add(v.trim());
          }
        }
      }
    }
    
    return vec;
  }
  
  /**
   * Builds an xml string of the MapServer processing options
   * @param mapserverProcessingOptions
   * The MapServer processing options
   * @return
   * An xml string containing the MapServer processing options
   */
  public static String getMapserverProcessingOptionXMLString(
      Vector<String> mapserverProcessingOptions)
  {
    StringBuilder xml = new StringBuilder(1024);
    
    for (int i=0;mapserverProcessingOptions!=null && i<mapserverProcessingOptions.size();i++)
    {
      xml.append(XmlUtils.wrapElement("processing", mapserverProcessingOptions.get(i).trim()));
    }
    
    return xml.toString();
  }
}
