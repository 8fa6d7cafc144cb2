/*
 * Wraps a base iterator and copies every row it delivers into an in-memory row list, so rows can
 * be replayed after reset() or fetched by position through getRow(). A mode flag decides where
 * reads come from. In BUILDING_CACHE, rows are pulled from the base and copies are appended. In
 * USING_CACHE, rows are read from a MEMIterator over the same list until it runs out, then reading
 * falls back to the base. The cache list and its MEMIterator are created together from the first
 * row's metadata, and close() or releaseCachedRows() drop them.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

/**
  * Iterator that caches all rows for later random access. Randomaccess is done by using the method getRow(position).
  * The iterator creates and returns copies of the rows from the baseiterator.
  * 
  */ 

public class RowCacheIterator implements SpatialIterator{
   
   /**
    * Mode values for the mode field; only reads in USING_CACHE come from memIterator.
    */
   private final int BUILDING_CACHE=1;
   private final int USING_CACHE=2;
   
   private Iterator baseIterator=null;
   private RowList cache = null;
   private MEMIterator memIterator=null;
   private String geoColumn = null;
   private int mode = BUILDING_CACHE;
   
   
   public RowCacheIterator(Iterator baseIterator) throws Exception{
      this.baseIterator=baseIterator;
      
      if(baseIterator instanceof SpatialIterator){
         geoColumn=((SpatialIterator)baseIterator).getGeoColumn();
      }
   }
   
   
   protected void finalize() throws Throwable {
      try {
         close();
      }  finally {
         super.finalize();
      }
   }
   
     
   /**
    * Does nothing until at least one row has been cached, since memIterator is only created by
    * addToCache; the base iterator itself is never reset, so replay covers only rows already read.
    */
   public void reset() throws Exception{
      if(memIterator!=null){
         memIterator.reset();
         mode=USING_CACHE;
      }
   }
     
   public void close() throws Exception {
      if(baseIterator!=null){
         baseIterator.close();
         baseIterator=null;
      }
      if(memIterator!=null){
         memIterator.close();
         memIterator=null;
      }
      
      if(cache!=null){
         cache.removeAll();
         cache=null;
      }
   };
   
   /**
    * When replaying, cached rows are tried first; once they are used up the base is asked, and a
    * true answer from it switches back to BUILDING_CACHE so next() reads the base.
    */
   public boolean hasNext() throws Exception {
      boolean found=false;
      
      if(memIterator!=null && mode==USING_CACHE){
         found=memIterator.hasNext();
      }
        
      if(!found && baseIterator!=null){
         found=baseIterator.hasNext();
         mode=(found) ? BUILDING_CACHE:mode;
      }
        
      return found;
   };
   
   public Object next() throws Exception {
      Row r=null;
                      
      // In USING_CACHE mode an exhausted cache makes memIterator.next() give null here, which lets
      // the base supply the row instead.
      if(mode==USING_CACHE){
        r=(Row)memIterator.next();
      }
        
      if(r==null && baseIterator!=null){
         r=(Row)baseIterator.next();
         mode=(r!=null) ? BUILDING_CACHE:mode;  
            
         if(r!=null){
           // The caller receives the cache's copy, not the base row.
           r=addToCache(r);
         }
                
      }
        
      return r;
   };
   
   
   public Row getRow(int pos) throws Exception{
   
      // Positions already cached are returned without touching the base; otherwise rows are read
      // forward until the cache covers pos, so with 3 cached rows getRow(5) reads 3 more rows and
      // returns cache.row(5), or null if the base runs out first.
      if(cache!=null && pos>=0 && pos<cache.size()){
        return cache.row(pos);
      }
      
      //Fill the cache up to the position
      while(hasNext() && (cache==null || pos>=cache.size())){
         next();
      }
      
      return (cache!=null && pos<cache.size()) ? cache.row(pos):null;
      
   }
   
   /**
    * Builds the cache using the baseIterator. After this all rows are accessed from the cache.
    */
   
   public void copyAllToCache() throws Exception {
            
       // The first reset only has an effect when a cache already exists; the second one switches
       // to USING_CACHE so later reads start at the first cached row.
       reset();
       
       while(hasNext()){
         next();
       }
       
       reset();
   }
   
   
   private Row addToCache(Row r) throws Exception {
       Row r2=null;
        
         if(cache==null){
            // The list is built from the first row's metadata, so all later rows are copied into
            // that layout.
            cache=r.getMetadata().createRowList();
            memIterator=new MEMIterator(cache,true);
         }
            
         r2=cache.createRow();
         // The fill loop in getRow depends on each call here growing cache.size().
         r2.copyValues(r);
            
         return r2;
   }
      
   
   
   public String getGeoColumn() {
      return geoColumn;
   }
   
   public void releaseCachedRows() throws Exception{
      // Unlike close(), this leaves the base open so reading can continue and build a new cache; a
      // nested RowCacheIterator base is released as well.
      if(memIterator!=null){
         memIterator.close();
         memIterator=null;
         cache=null;
         mode=BUILDING_CACHE;
      }
      
      if(baseIterator!=null && baseIterator instanceof RowCacheIterator){
         ((RowCacheIterator)baseIterator).releaseCachedRows();
      }
   }
}
