/*
 * Adds two optional SQL Server settings read from the datasource XML to the database context: the
 * spatialindex attribute of the table element and the text of the geometrytype element. Each stays
 * null when its element is absent.
 */
package com.vellatra.cbinfo.datasource.impl.mssql;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.util.XMLTools2;

import org.w3c.dom.Node;

public class MSSQLContext extends DBContext {
  // sub element under datasource
  private static final String TABLE = "table";

  // attribute under table
  private static final String SPATIALINDEX = "spatialindex";
  private String spatialindex = null;

  // sub element under datasource
  private static final String GEOMETRYTYPE = "geometrytype";
  /**
   * The VRT-based extract uses this as the layer geometry type and falls back to wkbUnknown when
   * it is null.
   */
  private String geomType = null;

  public MSSQLContext(Node xmlConfig, Endpoint endpoint) throws Exception {
    super(xmlConfig, endpoint);
    Node tableNode = XMLTools2.getNode(xmlConfig, TABLE);
    if (tableNode != null) {
      spatialindex = XMLTools2.getAttribute(tableNode, SPATIALINDEX);
    }

    Node geomTypeNode = XMLTools2.getNode(xmlConfig, GEOMETRYTYPE);
    if (geomTypeNode != null) {
      geomType = XMLTools2.getNodeValue(geomTypeNode);
    }

  }

  public String getSpatialindex() {
    return spatialindex;
  }

  public String getGeomType() {
    return geomType;
  }


}
