/*
 * Resolves variable names in expressions to datasource objects. The name "this" maps to a reserved
 * index whose value is an iterator over the master iterator's rows. Any other name is checked
 * against the DatasourceManager and, if found, registered in a list whose position becomes its
 * index. getValueIndex hands out indexes and getUserDefinedValue turns an index back into a
 * Datasource or a cached iterator. Every value is user-defined, so each typed getter returns only
 * false, null or 0. remove() drops the manager and name list and closes the iterators, and
 * finalize calls it.
 */
package com.vellatra.cbinfo.datasource.expression;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.RowCacheIterator;
import com.vellatra.cbinfo.datasource.iterators.SharedRowCacheIterator;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;
import java.util.Vector;

public class DatasourceResolver implements ValueInterface {
  /**
   * Reserved index for "this"; getValueName, isNull and getUserDefinedValue test for it before
   * their range checks on the registered names.
   */
  private static final int MASTER_ITERATOR_INDEX = 9999;
  private static final String MASTER_INDEX_NAME = "this";
  private DatasourceManager dm = null;
  private Iterator masterIterator = null;
  private RowCacheIterator rowCacheIterator = null;
  /**
   * Registered datasource names, where a name's position is the index handed out for it.
   */
  private Vector datasourceNames = new Vector();
  /**
   * Per-request caches made when newMethod is false, kept here so remove can close them.
   */
  private Vector rowCacheIterators = new Vector();
  /**
   * Chooses between one shared row cache wrapped anew per request (true) and a fresh, fully copied
   * cache per request (false).
   */
  private boolean newMethod = true;

  public DatasourceResolver(DatasourceManager dm, Iterator masterIterator) throws Exception{
    this.dm = dm;
    this.masterIterator = masterIterator;
  }

  public DatasourceResolver(DatasourceManager dm) throws Exception{
    this.dm = dm;
  }

  protected void finalize() throws Throwable{
    try {
      remove();
    }
    finally{
      super.finalize();
    }
  }

  /**
   * Exceptions from closing are swallowed, so every step before a failing close has already run.
   */
  public void remove(){
    try {
      dm = null;
      if (datasourceNames != null){
        datasourceNames.removeAllElements();
        datasourceNames = null;
      }
      if (masterIterator != null){
        masterIterator.close();
        masterIterator=null;
        // These caches are built only from the master iterator, so they are closed only when a
        // master iterator was present.
        for (int i=0; i<rowCacheIterators.size(); i++){
          RowCacheIterator iter = (RowCacheIterator)rowCacheIterators.get(i);
          iter.close();
        }
      }
      if (rowCacheIterator != null){
        rowCacheIterator.close();
        rowCacheIterator = null;
      }
    }
    catch(Exception e){}
  }

  /**
   * Returns the 1000 values 0 through 999; the reserved master index is not among them.
   */
  public int[] getAllIndexes(){
    int[] idx = new int[1000];
    for (int i=0; i<idx.length; i++){
      idx[i]=i;
    }
    return idx;
  }

  /**
   * Matching is case-insensitive. On an empty list "roads" gets 0, a later "ROADS" gets 0 again
   * and "rivers" gets 1. Any exception, including an unknown datasource, yields -1.
   */
  public int getValueIndex(String variableName){
    try{
      if (variableName.equalsIgnoreCase(MASTER_INDEX_NAME))
        return MASTER_ITERATOR_INDEX;

      for (int i=0; i<datasourceNames.size(); i++){
        String dsName = (String)datasourceNames.get(i);
        if (dsName.equalsIgnoreCase(variableName))
          return i;
      }

      // throws if the datasource does not exist
      dm.getDatasource(variableName);
      // A name is added only after getDatasource succeeded, so unknown names never take a slot.
      datasourceNames.add(variableName);
      return datasourceNames.size()-1;
    }
    catch (Exception e){
      return -1;
    }
  }

  public String getValueName(int valueIndex){
    if (valueIndex==MASTER_ITERATOR_INDEX)
      return MASTER_INDEX_NAME;

    if (valueIndex < datasourceNames.size())
      return (String)datasourceNames.get(valueIndex);
    else
      return null;
  }

  /**
   * True for -1 from a failed lookup and for any index past the last registered name, but never
   * for the master index.
   */
  public boolean isNull(int valueIndex){
    if (valueIndex!=MASTER_ITERATOR_INDEX && (valueIndex<0 || valueIndex > datasourceNames.size()-1))
      return true;
    else
      return false;
  }

  public boolean isUserDefined(int valueIndex){
    return true;
  }

  public boolean isString(int valueIndex){
    return false;
  }

  public boolean isNumeric(int valueIndex){
    return false;
  }

  public boolean isBoolean(int valueIndex){
    return false;
  }

  public boolean isTimestamp(int valueIndex){
    return false;
  }

  public boolean isGeometry(int valueIndex){
    return false;
  }

  public Object getUserDefinedValue(int valueIndex){
    if (isNull(valueIndex))
      return null;
    if (valueIndex==MASTER_ITERATOR_INDEX){
      Iterator iter = null;
      if (masterIterator!=null){
        try{
          if (newMethod){
            // The master is reset and cached only on the first request; later requests share that
            // cache through a new SharedRowCacheIterator each, so callers do not reset each other.
            if (rowCacheIterator==null){
              masterIterator.reset();
              rowCacheIterator = new RowCacheIterator(masterIterator);
            }
            iter = new SharedRowCacheIterator(rowCacheIterator);
          }
          else {
            // Each request resets the master and copies every row into its own cache before
            // handing it out.
            masterIterator.reset();
            RowCacheIterator rowCacheIter = new RowCacheIterator(masterIterator);
            rowCacheIter.copyAllToCache();
            rowCacheIterators.add(rowCacheIter);
            iter = rowCacheIter;
          }
        }
        catch(Exception e){}
        // If building the iterator failed, the exception was swallowed and null is returned.
        return iter;
      }
      else
        return null;
    }
    else{
      try{
        // The datasource is fetched from the manager by name on every call rather than kept.
        String dsName = (String)datasourceNames.get(valueIndex);
        Datasource ds = dm.getDatasource(dsName);
        return ds;
      }
      catch (Exception e){
        e.printStackTrace();
        return null;
      }
    }
  }

  public String getStringValue(int valueIndex){
    return null;
  }

  public double getDoubleValue(int valueIndex){
    return 0.0d;
  }

  public boolean getBooleanValue(int valueIndex){
    return false;
  }

  public Timestamp getTimestampValue(int valueIndex){
    return null;
  }

  public Geometry getGeometryValue(int valueIndex){
    return null;
  }


}
