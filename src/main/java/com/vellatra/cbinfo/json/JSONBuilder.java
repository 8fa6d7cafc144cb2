/*
 * Serializes PCollection trees and Throwables to JSON text by writing fragments straight to a
 * Writer, with the static build methods running the write methods against a StringWriter and
 * returning its contents. writePCollection wraps the tree in an outer object keyed by the root's
 * name. writePCollectionAsNamedJson then recurses by kind: composites put their columns as
 * attributes and other children in a "children" array, row lists put rows in an array named after
 * the list, and rows and columns become attribute objects. Separators are written by the callers,
 * not by writeAttribute, so each step must know whether something already precedes it. Names and
 * values are escaped by encode before being quoted.
 */
package com.vellatra.cbinfo.json;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.io.StringWriter;
import java.io.Writer;

/**
 * This class builds json string representations of pcollections, pcomposites,
 * rows, rowlists and columns It is implemented using standard java string functions as appending
 * In addition string may be run through a encodeString function to ensure than any special Json characters are
 * correctly escaped, this is particularly useful for column names where a string containing quotes will breakdown a
 * materialised json string.
 * */
public class JSONBuilder {

   /**
    * Key under which writeNameAsAttribute puts each object's name.
    */
   public static final String NAME = "_name";
   /**
    * Key written by writeTypeAsAttribute, with one of the four kind constants below as its value.
    */
   public static final String TYPE = "_type";
   public static final String PCOLID = "_pcolid";
   public static final String PCOMPOSITE = "pcomposite";
   public static final String ROWLIST = "rowlist";
   public static final String ROW = "row";
   public static final String COL = "col";

   /**
    *    Exception is converted to Json according to following conventions
    *    Added convention "_class: exception

    
    
Ex.  { throwable
	_class:exception 
        , exception: 
        {
            , message: "..."
            , stacktrace: [...]
        }
    }
    */
   public static String buildException( Throwable e ) throws Exception
   {
      // The whole document is kept in memory, so the buffer is read and returned as the result;
      // closing a StringWriter has no effect on that buffer.
      StringWriter writer = new StringWriter();
      writeException( e, writer );
      StringBuffer buf = writer.getBuffer();
      writer.close();
      writer = null;
      return buf.toString();
   }

   /**
    * Passes only the row list on to GeoJSONBuilder.buildFeatureCollection; geometryColumn is not
    * forwarded.
    */
   public static String buildGeoJson( RowList rl, String geometryColumn ) throws Exception
   {
      return GeoJSONBuilder.buildFeatureCollection( rl );
   }

   

   public static void writeException( Throwable e, Writer writer ) throws Exception
   {
      writeObjectStart( writer );
      // A null throwable yields {"_class":"empty"}, so callers always get an object back.
      if ( e == null )
      {
         writeAttribute( "_class", "empty", writer );
      }
      else
      {
         writeAttribute( "_class", "exception", writer );
         writer.write( ",\"exception\":" );
         writeObjectStart( writer );
         // writeAttribute writes nothing for a null message, so the comma after it is written only
         // when a message exists, and the stacktrace key is then never preceded by a stray comma.
         writeAttribute( "message", e.getMessage(), writer );
         writer.write( e.getMessage() != null ? "," : "" );
         writeArrayStart( "stacktrace", writer );
         // Each frame becomes one string of the form pkg.Cls.m Cls.java:12, with commas written
         // only between frames.
         for ( int i = 0; e.getStackTrace() != null && i < e.getStackTrace().length; i++ )
         {
            StackTraceElement ste = e.getStackTrace()[i];
            String line = ste.getClassName() + "." + ste.getMethodName() + " " + ste.getFileName() + ":" + ste.getLineNumber();
            if ( i > 0 )
            {
               writer.write( "," );
            }
            writer.write( "\"" + encode( line ) + "\"" );
         }
         writeArrayEnd( writer );
         writeObjectEnd( writer );
      }
      writeObjectEnd( writer );
   }

   /**
    * Same StringWriter pattern as buildException, here around writePCollection.
    */
   public static String buildPCollection( PCollection pcol ) throws Exception
   {    
      StringWriter writer = new StringWriter();
      writePCollection( pcol, writer );
      StringBuffer buf = writer.getBuffer();
      writer.close();
      writer = null;
      return buf.toString();
   }
   
   public static void writePCollection( PCollection pcol, Writer writer ) throws Exception
   {
      writeObjectStart( writer );
      if ( pcol == null )
      {
         writeAttribute( "_class", "empty", writer );
      }
      else
      {
    	 writeAttribute( "_class", "pcollection", writer );
    	 // The root name becomes the key of the nested object; a null name turns into the key
    	 // "null" through String.valueOf.
    	 writer.write( ",\"" + encode( String.valueOf( pcol.getName() ) ) + "\":" );
    	 writePCollectionAsNamedJson( pcol, writer );
      }
      writeObjectEnd( writer );
   }
   
   /**
    * Pcollection is converted to Json according to following conventions
    *    Each object carries _name and, when set, _pcolid.
    *    Columns are attributes.
    *    Other children of a pcomposite are written to a "children" array.
    *    Rows of a rowlist are written to an array named after the rowlist.
    */
   private static void writePCollectionAsNamedJson( PCollection pcol, Writer writer ) throws Exception
   {
	   
      if ( pcol.isPComposite() )
      {
    	  
      }
      
      // Kinds are tested in the order composite, row list, row, column; a value that matches none
      // writes nothing at all.
      if ( pcol.isPComposite() )
      {
         writeObjectStart( writer );
         writeCommonAttributes( pcol, writer );
      	 PComposite pc = pcol.toPComposite();
      	 if ( pc.size() > 0 )
         {
      		 // Columns are written first as attributes, each bringing its own leading comma after
      		 // the common attributes.
      		 int colCount = 0;
	         for ( int i = 0; i < pc.size(); i++ )
	         {
	        	if ( pc.get( i ) != null && pc.get( i ).isColumn() )
        		{    	
		        	colCount++;
		        	writeColumnAsAttribute( (Column) pc.get( i ), writer );
        		}  
	         } 
	         // size minus colCount counts every non-column slot, null ones included, so a
	         // composite whose only extra slots are null still gets an empty children array.
	         if ( pc.size() - colCount > 0 )
	         {
	        	 writer.write( ", " );
		         // firstChild places commas only between written children, because skipped nulls
		         // mean the index alone cannot tell which child comes first.
		         boolean firstChild = true; 	 
		         writeArrayStart( "children", writer );
		         for ( int i = 0; i < pc.size(); i++ )
		         {
		        	 if ( pc.get( i ) != null &&  ! pc.get( i ).isColumn() )
		        	 {
		        		 if ( !firstChild )
		        		 {
		        			 writer.write( ", " );
		        		 }
		        		 firstChild = false;
		        		 writePCollectionAsNamedJson( pc.get( i ), writer );
		        	 }    	 
		         }
		         writeArrayEnd( writer );
	         }
         }
      	 
         writeObjectEnd( writer );
      }
      else if ( pcol.isRowList() )
      {
    	 writeObjectStart( writer );
    	 writeCommonAttributes( pcol, writer );
         RowList rl = pcol.toRowList();
         // An empty row list writes no array, only its common attributes.
         if ( rl.size() > 0 )
         {
        	writer.write( ", " );
         	// The array key is the list's name, or "elements" when that name is null or empty, as
         	// decided in writeArrayStart.
         	writeArrayStart( rl.getName(), writer );
         	for ( int i = 0; i < rl.size(); i++ )
	        {
	        	if ( i > 0 )
	        	{
	        		writer.write( ", " );
	        	}
	        	writePCollectionAsNamedJson ( rl.row( i ), writer );
	        }
            writeArrayEnd( writer );
         }
         writeObjectEnd( writer );
      }
      else if ( pcol.isRow() )
      {
    	 writeObjectStart( writer );  
         writeCommonAttributes( pcol, writer );
         Row row = pcol.toRow();
         if ( row.size() > 0 )
         {
        	
            for ( int i = 0; i < row.size(); i++ )
            {
            	// Each column writes its own leading comma, which follows the common attributes
            	// written just above.
            	writeColumnAsAttribute( row.column( i ), writer );		            
	        }
         }
         writeObjectEnd( writer );
      }
      else if ( pcol.isColumn() )
      {
    	 writeObjectStart( writer );
         Column col = pcol.toColumn();
         // A standalone column is an object with its own _name and id plus a key/value pair for
         // its content, so its name appears both under _name and as the key of its value.
         writeCommonAttributes( pcol, writer );
         writeColumnAsAttribute( col, writer );
    	 writeObjectEnd( writer );
      }

   }
   
   /**
    * Counts children whose names match case-insensitively; for "id", children named "Id" and "ID"
    * give a count of 2 and so false. Every child and its name must be non-null.
    */
   private static boolean isUniqueName ( PComposite pc, String name )
   {
	   int occurenceCount = 0;
	   for ( int i = 0; i < pc.size(); i++ )
       {   
		   if ( pc.get( i ).getName().equalsIgnoreCase( name ) )
		   {
		      occurenceCount++;		   
		   }
	   }
	   if ( occurenceCount > 1 )
	   {
		   return false;
	   }
	   return true;   
   }
  
   /**
    * Children are selected by exact, case-sensitive name, unlike the match in isUniqueName.
    */
   private static void writeChildrenWithSameNameAsArray( PComposite pc, String name, Writer writer ) throws Exception
   {   
      writer.write( "\"" + name + "\":" );
      writeArrayStart( name, writer);
      for ( int i = 0; i < pc.size(); i++ )
      {
   	 	if ( pc.get( i ).getName().equals( name ) )
   	 	{
   	 		writePCollectionAsNamedJson( pc.get( i ), writer );
   	 	}	  
      }
      writeArrayEnd( writer );  
   }
   
   private static void writeObjectStart( Writer writer ) throws Exception
   {
      writer.write( "{" );
   }
   
   private static void writeObjectEnd( Writer writer ) throws Exception
   {
      writer.write( "}" );
   }
   
   private static void writeArrayStart( String name, Writer writer ) throws Exception
   {  
	  // A null or empty name falls back to the key "elements", so the array always has a key.
	  if ( name == null || name.equals( "" ) )
	  {
		 writer.write( "\"elements\":[" );   
	  }
      else
      {
         writer.write( "\"" + encode( name ) + "\":[" );
      }
   }
   
   private static void writeArrayEnd( Writer writer ) throws Exception
   {
	  writer.write( "]" );
   }
   
   private static void writeCommonAttributes( PCollection pCol, Writer writer ) throws Exception
   {
	   writeNameAsAttribute( pCol, writer );
	   
	   // _pcolid is added only when the id is non-null, with its text taken from toString.
	   if ( pCol.getId() != null )
       {
		   writer.write( ", " );
		   writeAttribute( PCOLID, pCol.getId().toString(), writer );
       }	   
   }  
   
   private static void writeNameAsAttribute( PCollection pCol, Writer writer ) throws Exception
   {
	   String name = pCol.getName();
	   // A missing name is written as the literal string "null", so _name is always present and
	   // every following separator has something before it.
	   if ( name == null )
	   {
	      writeAttribute( NAME, "null", writer ); 
	   }
	   else
	   {
          writeAttribute( NAME, name, writer );
	   }
   }
   
   private static void writeTypeAsAttribute( PCollection pCol, Writer writer ) throws Exception
   {   
	  // Writes nothing for a value that matches none of the four kinds.
	  if ( pCol.isPComposite() )
      {
	     writeAttribute( TYPE, PCOMPOSITE, writer );
      }
      else if ( pCol.isRowList() )
      {
    	 writeAttribute( TYPE, ROWLIST, writer );
      }
      else if ( pCol.isRow() )
      {
    	 writeAttribute( TYPE, ROW, writer );
      }
      else if ( pCol.isColumn() )
      {
    	 writeAttribute( TYPE, COL, writer );  
      }
   }
   
   /**
    * Writes the column as an attribute preceded by a separator.
    * A null column is written with an empty value.
    * @param col
    * @param writer 
    * @throws Exception
    */
   protected static void writeColumnAsAttribute( Column col, Writer writer ) throws Exception
   { 
	   // The comma comes first because every caller writes the common attributes before any
	   // column.
	   writer.write( ", " );	   
	   // A null column still writes its key, with an empty string as the value.
	   if ( !col.isNull() )
	   { 
		  String s = "";
		  s = col.toString();
          writeAttribute( col.getName(), s, writer );
          
	   }
	   else
	   {
			writeAttribute( col.getName(), "", writer );   
		  
	   }  
   }

   static void writeAttribute( String name, String value, Writer writer ) throws Exception
   {
	   // Writes nothing when the name or the value is null; separators are left to the caller.
	   if ( name != null && value != null )
	   {
		  writer.write( "\"" + encode( name ) + "\":\"" + encode( value ) + "\"" );
	   }   
   }

   private static String encode( String value )
   {
	   // Backslashes are doubled first; if this came later it would also double the backslashes
	   // added for tabs, newlines, returns and quotes. Example: say "hi" becomes say \"hi\".
	   String encodedString = value.replace( "\\", "\\\\" );
	   encodedString = encodedString.replace( "\t", "\\t" );
	   encodedString = encodedString.replace( "\n", "\\n" );
	   encodedString = encodedString.replace( "\r", "\\r" );
	   encodedString = encodedString.replace( "\"", "\\\"" );
	   return encodedString;
   }
}
