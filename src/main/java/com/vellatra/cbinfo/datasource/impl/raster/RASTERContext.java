/*
 * Reads a raster datasource's settings from an XML configuration element, after the superclass
 * constructor has handled the shared mapserver settings. The constructor requires a non-blank file
 * element and a type element of raster or tileindex, and throws otherwise. For a tileindex it may
 * also override the tile column. The getters then expose the parsed values unchanged.
 */
package com.vellatra.cbinfo.datasource.impl.raster;

import com.vellatra.cbinfo.datasource.configuration.StandardMapserverDatasourceContext;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.util.XMLTools2;

import org.w3c.dom.Node;

public class RASTERContext extends StandardMapserverDatasourceContext
{
  /**
   * Names of the child elements read from the configuration, and the two accepted type values.
   */
  private static final String RASTER = "raster";
  private static final String TILEINDEX = "tileindex";
  private static final String FILE = "file";
  private static final String TYPE = "type";
  private static final String TILECOLUMN = "tilecolumn";
  
  private String filename = null;
  private boolean isTileIndex = false;
  /**
   * Default tile item column, used when <tilecolumn> is absent.
   */
  private String tileColumn = "LOCATION";
  
  public RASTERContext(Node xmlConfig, Endpoint ep) throws Exception
  {
    super(xmlConfig, ep);
    
    Node n = XMLTools2.getNode(xmlConfig, FILE);
    this.filename = XMLTools2.getNodeValue(n);
    // Only the check ignores whitespace. The stored file name keeps its surrounding spaces.
    if (filename == null || filename.trim().equals(""))
      throw new Exception("'" + FILE + "' element missing or empty");
    
    n = XMLTools2.getNode(xmlConfig, TYPE);
    String t = null;
    if (n != null)
      t = XMLTools2.getNodeValue(n);
    
    if (t == null || t.trim().equals(""))
      throw new Exception("'" + TYPE + "' element missing or empty");
    
    t = t.trim();
    // Type matching ignores case and surrounding whitespace. Any value other than raster or
    // tileindex is rejected.
    if (t.equalsIgnoreCase(TILEINDEX))
    {
      this.isTileIndex = true;
      // A tilecolumn element is read only for a tileindex: for example "  PATH " becomes PATH,
      // while a blank or absent value keeps LOCATION.
      n = XMLTools2.getNode(xmlConfig, TILECOLUMN);
      if (n != null)
      {
        String c = XMLTools2.getNodeValue(n);
        if (c != null && !c.trim().equals(""))
          this.tileColumn = c.trim();
      }
    }
    else if (t.equalsIgnoreCase(RASTER))
    {
      isTileIndex = false;
    }
    else
    {
      throw new Exception("'" + TYPE + "' must contain either '" + RASTER + "' or '" + TILEINDEX + "'");
    }
  }
  
  public String getFilename()
  {
    return filename;
  }
  
  public boolean isTileIndex()
  {
    return this.isTileIndex;
  }
  
  /**
   * For a plain raster this still returns the default, since the tile column is never read in that
   * case.
   */
  public String getTileColumn()
  {
    return this.tileColumn;
  }
}
