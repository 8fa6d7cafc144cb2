/*
 * Streams the rows of one ArcSDE table as Row objects, optionally limited by shape filters against
 * the layer's spatial column and read from a given version's state. The constructor only describes
 * the table and builds the filters; the query is run lazily by reset on the first hasNext or next.
 * The iterator always keeps one row fetched ahead in next, so hasNext only tests it and next hands
 * it out before fetching the following one. Column renames and the where clause are read when
 * reset runs, and the row metadata is built only once, so both should be set before the first
 * hasNext or next.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.esri.sde.sdk.client.SeColumnDefinition;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeException;
import com.esri.sde.sdk.client.SeFilter;
import com.esri.sde.sdk.client.SeLayer;
import com.esri.sde.sdk.client.SeObjectId;
import com.esri.sde.sdk.client.SeQuery;
import com.esri.sde.sdk.client.SeRow;
import com.esri.sde.sdk.client.SeShape;
import com.esri.sde.sdk.client.SeShapeFilter;
import com.esri.sde.sdk.client.SeSqlConstruct;
import com.esri.sde.sdk.client.SeTable;
import com.esri.sde.sdk.client.SeVersion;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.sql.Timestamp;
import java.util.Properties;

public class SDE2Iterator implements Iterator, SpatialIterator {
  private SeLayer layer = null;
  private RowMetadata rm = null;
  private SeConnection conn = null;
  private SeSqlConstruct sqlConstruct = null;
  private SeQuery spatialQuery = null;
  private SeColumnDefinition[] tableDef = null;
  /**
   * Row fetched ahead of the caller; null means the query is exhausted or not yet run.
   */
  private Row next = null;
  private String[] cols = null;
  private SeShapeFilter[] filters = null;
  private SeVersion version = null;
  private SDE2GeometryBuilders gb = new SDE2GeometryBuilders((new GeometryFactory(new PrecisionModel(8388608.0))));
  private Properties columnRenames = null;
  /**
   * Set by reset, so hasNext and next start the query only on their first call.
   */
  private boolean isInitDone = false;
  /**
   * Names are lowercased before rename lookups, so rename keys are matched against the lowercased
   * name first.
   */
  private boolean columnnamesToLowercase = true;
  
  /**
   * Columns are kept in describe order, and createRowMetadata and next rely on index i meaning the
   * same column in tableDef, cols and the fetched SeRow. Passing shapes without a layer fails at
   * once, because each filter needs the layer's spatial column. Each shape gets its own filter
   * using the same method.
   */
  public SDE2Iterator(SeConnection conn, SeLayer layer, SeTable table, SeVersion version, SeShape[] shape, int method) throws Exception {
    if (shape != null && layer == null)
      throw new Exception("No ArcSDE layer defined for table '" + table.getQualifiedName() + "'");
      
    try {
      this.layer = layer;
      this.conn = conn;
      this.sqlConstruct = new SeSqlConstruct(table.getQualifiedName());
      this.version = version;
      this.tableDef = table.describe();
      this.cols = new String[tableDef.length];
      
      for (int i = 0; i < tableDef.length; i++) {
        cols[i] = tableDef[i].getName();
      }
      
      if (shape != null) {
        filters = new SeShapeFilter[shape.length];
        SeShapeFilter filter = null;
        
        for (int i = 0; i < shape.length; i++) {
          filter = new SeShapeFilter(layer.getQualifiedName(), layer.getSpatialColumn(), shape[i], method);
          filters[i] = filter;
        }
      }
    } catch (SeException e) {
      Exception newExp = SDE2Util.extractSDEError(e);
      throw newExp;
    }
  }
  
  /**
   * Builds one ColumnMetadata per described column at the same index, mapping each SDE type code
   * to a metadata type; for example, types 1 and 2 both become 3. Unlisted types fall back to 5,
   * after printing a notice. Renames try the name as it stands, then lowercased, then uppercased.
   * For example, "ROAD_ID" becomes "road_id", and a property "ROAD_ID=id" is still found by the
   * uppercase lookup.
   */
  private void createRowMetadata() {
    ColumnMetadata[] cmArray = new ColumnMetadata[tableDef.length];
    ColumnMetadata cm = null;
    
    for (int i = 0; i < tableDef.length; i++) {
      int type = tableDef[i].getType();
      
      // maps SDE column types to ColumnMetadata types
      switch (type) {
        case 1:
        case 2:
          
          cm = new ColumnMetadata(tableDef[i].getName(), 3);
          cmArray[i] = cm;
          break;
        
        case 3:
        case 4:
          
          cm = new ColumnMetadata(tableDef[i].getName(), 2);
          cmArray[i] = cm;
          break;
        
        case 6:
          cm = new ColumnMetadata(tableDef[i].getName(), 7);
          cmArray[i] = cm;
          break;
        
        case 7:
          cm = new ColumnMetadata(tableDef[i].getName(), 6);
          cmArray[i] = cm;
          break;
        
        case 8:
          cm = new ColumnMetadata(tableDef[i].getName(), 9);
          cmArray[i] = cm;
          break;
        
        case 11:
          cm = new ColumnMetadata(tableDef[i].getName(), 4);
          cmArray[i] = cm;
          break;
        
        case 5:
        case 12:
        case 14:
        case 15:
          
          cm = new ColumnMetadata(tableDef[i].getName(), 5);
          cmArray[i] = cm;
          break;
        
        default:
          System.out.println("Unknown Type");
          
          cm = new ColumnMetadata(tableDef[i].getName(), 5);
          cmArray[i] = cm;
          break;
      }
      
      if (columnnamesToLowercase) {
        cm.setName(cm.getName().toLowerCase());
      }
    }
    
    if (columnRenames != null) {
      // hvis det skal lave om på navne, sker det lige her
      for (int i = 0; i < cmArray.length; i++) {
        String newName = columnRenames.getProperty(cmArray[i].getName());
        
        if (newName == null) {
          newName = columnRenames.getProperty(cmArray[i].getName().toLowerCase());
        }
        
        if (newName == null) {
          newName = columnRenames.getProperty(cmArray[i].getName().toUpperCase());
        }
        
        if (newName != null) {
          cmArray[i].setName(newName);
        }
      }
    }
    
    // Built only when rm is null, so renames set after the first reset do not change the metadata.
    rm = new RowMetadata("", cmArray);
  }
  
  /**
   * The query is closed only while the connection is still open. The finally block clears every
   * field even when closing throws, so the iterator holds no SDE objects afterwards.
   */
  public void close() throws Exception {
    try {
      if (conn != null && !conn.isClosed() && spatialQuery != null) {
        spatialQuery.close();
      }
      
      if (gb != null) {
        gb.close();
      }
    } catch (SeException e) {
      Exception newExp = SDE2Util.extractSDEError(e);
      throw newExp;
    } finally {
      this.layer = null;
      this.rm = null;
      this.conn = null;
      this.sqlConstruct = null;
      this.spatialQuery = null;
      this.tableDef = null;
      this.next = null;
      this.cols = null;
      this.filters = null;
      this.version = null;
      this.gb = null;
    }
  }
  
  public boolean hasNext() throws Exception {
    if (!isInitDone) {
      reset();
    }
    
    return (next != null);
  }
  
  /**
   * Returns the row fetched earlier and fetches the next one. On the first call, reset runs a
   * nested next that returns null and stores row 1; this call then returns row 1 and prefetches
   * row 2.
   */
  public Object next() throws Exception {
    long start = 0;
    
    try {
      if (!isInitDone) {
        reset();
      }
      
      start = System.currentTimeMillis();
      Row returnRow = this.next;
      next = null;
      
      SeRow row = spatialQuery.fetch();
      
      if (row != null) {
        Row newRow = rm.createRow();
        
        for (int i = 0; i < rm.size(); i++) {
          // Only columns whose indicator is 2 are filled; the rest keep whatever value createRow
          // gave them.
          if (row.getIndicator(i) == 2) {
            int type = tableDef[i].getType();
            
            switch (type) {
              case 7:
                
                // SDE time values are turned into a Timestamp through their milliseconds.
                newRow.column(i).set(new Timestamp(row.getTime(i).getTimeInMillis()));
                break;
              
              case 1:
                Short s = row.getShort(i);
                
                if (s != null) {
                  try {
                    // The short is widened to Integer; a failure here leaves the column unset
                    // instead of stopping the row.
                    Integer iger = new Integer(s.intValue());
                    newRow.column(i).set(iger);
                  } catch (Exception e) {
                  }
                }
                
                break;
              
              case 3:
                
                newRow.column(i).set(row.getDouble(i));
                break;
              
              case 4:
                newRow.column(i).set(row.getDouble(i));
                break;
              
              case 5:
                newRow.column(i).set(row.getString(i));
                break;
              
              case 8:
                SeShape shape = row.getShape(i);
                // The geometry builder turns the SDE shape into a JTS Geometry using the fixed
                // precision model.
                Geometry g = gb.createGeometry(shape);
                newRow.column(i).set(g);
                break;
              
              case 11:
                newRow.column(i).set(row.getLong(i));
                break;
              
              case 2:
                newRow.column(i).set(row.getInteger(i));
                break;
              
              default:
                newRow.column(i).set(row.getString(i));
                break;
            }
          }
        }
        
        next = newRow;
      }
      
      return returnRow;
    } catch (SeException e) {
      Exception newExp = SDE2Util.extractSDEError(e);
      throw newExp;
    } finally {
      // start is still 0 when reset failed before timing began, so no read time is recorded then.
      // Time is logged in seconds; 250 ms becomes 0.25.
      if (start > 0) {
        double elapsed = ((System.currentTimeMillis() - start) / 1000.);
        GlobalRessources.getInstance().updateStat("stat.arcsde.readrow", elapsed);
      }
    }
  }
  
  /**
   * Each call replaces any open query with a new one built from cols and sqlConstruct, so the
   * where clause in effect at that moment applies. Spatial constraints are set after prepareQuery
   * and before execute.
   */
  public void reset() throws Exception {
    long start = System.currentTimeMillis();
    
    try {
      if (rm == null) {
        createRowMetadata();
      }
      
      if (spatialQuery != null) {
        spatialQuery.close();
      }
      
      spatialQuery = new SeQuery(conn, cols, sqlConstruct);
      
      if (version != null) {
        // Reads from the version's state rather than the default state.
        spatialQuery.setState(version.getStateId(), new SeObjectId(-1L), 0);
      }
      
      spatialQuery.prepareQuery();
      
      if (filters != null) {
        spatialQuery.setSpatialConstraints((short) 3, false, (SeFilter[]) filters);
      }
      
      spatialQuery.execute();
      // Must be set before the nested next, which would otherwise call reset again without end.
      isInitDone = true;
      next();
    } catch (SeException e) {
      Exception newExp = SDE2Util.extractSDEError(e);
      throw newExp;
    } finally {
      // This figure includes the first row fetch done by the nested next, which is also recorded
      // under the read statistic.
      double elapsed = ((System.currentTimeMillis() - start) / 1000.);
      GlobalRessources.getInstance().updateStat("stat.arcsde.execute", elapsed);
    }
  }
  
  /**
   * Looks up renames by exact name and then by lowercase only, and does not apply the lowercasing
   * flag. The returned name can therefore differ from the column name in the row metadata.
   */
  public String getGeoColumn() {
    if (layer == null) {
      return null;
    }
    
    String name = layer.getSpatialColumn();
    
    if (columnRenames != null && name != null) {
      if (columnRenames.containsKey(name)) {
        name = columnRenames.getProperty(name);
      } else if (columnRenames.containsKey(name.toLowerCase())) {
        name = columnRenames.getProperty(name.toLowerCase());
      }
    }
    
    return name;
  }
  
  public Properties getColumnRenames() {
    return columnRenames;
  }

  public void setColumnRenames(Properties columnRenames) {
    this.columnRenames = columnRenames;
  }

  /**
   * Takes effect at the next reset, because each query is built from sqlConstruct when it is
   * created.
   */
  public void setFilter(String filter) {
    sqlConstruct.setWhere(filter);
  }
}
