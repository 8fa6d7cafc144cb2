/*
 * Turns each row of a base iterator into a mapped row through a RowMapper, as a read-ahead
 * iterator subclass that supplies getModifiedRow. Optional default values are handed to the mapper
 * with every row, and a dynamic-datatype switch picks the mapper's dynamic variant.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.Row;

public class RowMapperIterator extends AbstractReadAheadIterator {
   
   private RowMapper rowMapper=null;
   private ValueInterface defaultValues = null;
   private boolean dynamicDatatype=false;
   
   
   
   public RowMapperIterator(Iterator baseIterator, RowMapper rowMapper) throws Exception {
      super(baseIterator);
      this.rowMapper=rowMapper;
   }
   
   /**
    * Wraps a default row in a RowAdapter so it is read like any other value source.
    */
   public RowMapperIterator(Iterator baseIterator, RowMapper rowMapper, Row defaultValues) throws Exception {
      this(baseIterator,rowMapper,new RowAdapter(defaultValues));
   }
   
   
   public RowMapperIterator(Iterator baseIterator, RowMapper rowMapper, ValueInterface defaultValues) throws Exception {
      super(baseIterator);
      this.rowMapper=rowMapper;
      this.defaultValues = defaultValues;
   }
   
   public boolean isDynamicDatatype() {
      return dynamicDatatype;
   }
   
   public void setDynamicDatatype(boolean dynamicDatatype) {
      this.dynamicDatatype = dynamicDatatype;
   }
   
   
   protected void finalize() throws Throwable {
     try {
        close();
     }  finally {
        super.finalize();
     }
   }
   
  
   public void close() throws Exception {
      super.close();
      rowMapper=null;
   }
   
   
  /**
   * Any mapper failure is rethrown with a prefixed message and the original as cause;
   * defaultValues stays null when the two-argument constructor was used.
   */
  protected Row getModifiedRow(Row baseRow) throws Exception{
    try{
      
     Row r2 = null;
     // dynamicDatatype selects getMappedRowDynamic; both calls get the same defaults and the
     // "from-datasource" argument.
     if (dynamicDatatype)
       r2=rowMapper.getMappedRowDynamic(baseRow, defaultValues, "from-datasource");
     else  
       r2=rowMapper.getMappedRow(baseRow, defaultValues, "from-datasource");  
       
      
      return r2;
    }catch(Exception e){
       throw new Exception("Error mapping rows. " + e.getMessage(),e);
    }
  }
   
   
  
}
