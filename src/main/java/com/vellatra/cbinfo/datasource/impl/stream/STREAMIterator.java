/*
 * Walks the rows of a StreamInterface with one row of read-ahead. The constructor and reset each
 * fetch a row into bufferRow ahead of time, hasNext only checks whether that buffer is filled, and
 * next hands the buffered row out while reading the following one. A null from read marks the end
 * of the stream. When no geometry column name is given, the constructor takes it from the metadata
 * of the first row. After close, reset does nothing and hasNext is false.
 */
package com.vellatra.cbinfo.datasource.impl.stream;

import com.vellatra.cbinfo.datasource.interfaces.CachingIterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;

public class STREAMIterator implements SpatialIterator, CachingIterator
	{
	   private StreamInterface fileTable=null;
	   private String geoColumn=null;
	   private Row bufferRow=null;
   	
       
       public STREAMIterator(StreamInterface fileTable, String geoColumn ) throws Exception
         {
          this.fileTable=fileTable;
          bufferRow=fileTable.read();

          if(geoColumn==null)
           {
            // Try to find geometry column in row metadata
            for(int i=0;bufferRow!=null && i<bufferRow.getMetadata().size();i++)
              if(bufferRow.getMetadata().column(i).getType().getIndex()==9)
                geoColumn=bufferRow.getMetadata().column(i).getName();
           }
          this.geoColumn=geoColumn;
         }  
         
       public STREAMIterator(StreamInterface fileTable ) throws Exception
        {
         this(fileTable,null);
        }  

       protected void finalize() throws Throwable
          {
           try { close(); } 
           finally { super.finalize(); }
          }   
           
       
       public void close() throws Exception
        {
         if(fileTable!=null)
           {
        	fileTable.reset(); 
        	fileTable=null;
        	geoColumn=null;
           }
         bufferRow=null;   // Release pending row, if any     
        }
        
       public void reset() throws Exception
        {
         if(fileTable!=null)
          { 
           fileTable.reset();
           bufferRow=fileTable.read();
          } 
        }      
        
       public boolean hasNext() throws Exception
         {
          if(bufferRow!=null)
             return true;
          return false; 
         }  
         
       public Object next() throws Exception
         {
          if(hasNext())
            {           
             Row r=bufferRow;  
             // Reading ahead here lets hasNext answer without touching the stream; close clears
             // fileTable and bufferRow together, so while bufferRow is non-null fileTable is still
             // set.
             bufferRow=fileTable.read();            
             return r;
            } 
          return null;
         }
         
       public String getGeoColumn()
         {
          return geoColumn;
         }    
	}
