/*
 * Serializes PCollection trees and Throwables to JSON text with the same escaping as JSONBuilder,
 * but as an instance with two flags that are set before a build and change the output:
 * suppressPcolid drops _pcolid, and jsonTypes writes finite numbers and booleans without quotes.
 * writePCollectionAsNamedJson recurses from the root with no outer wrapper. Each composite or row
 * list becomes an object with _name and _class plus an array keyed "row", rows carry their columns
 * as attributes, and nulls become {"_class":"empty"}. Separators are written by the structural
 * methods, while writeAttribute always writes a pair when it is given a name.
 */
package com.vellatra.cbinfo.json;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.StringWriter;
import java.io.Writer;

/**
 * This class builds json string representations of pcollections, pcomposites,
 * rows, rowlists and columns It is implemented using standard java string functions as appending
 * In addition string may be run through a encodeString function to ensure than any special Json characters are
 * correctly escaped, this is particularly useful for column names where a string containing quotes will breakdown a
 * materialised json string.
 * */
public class JSONBuilder2 {

   private static final String PCOLLECTION = "pcollection";
   public static final String NAME = "_name";
   public static final String PCOLID = "_pcolid";
   public static final String PCOMPOSITE = "pcomposite";
   public static final String ROWLIST = "rowlist";
   public static final String ROW = "row";
   public static final String COL = "col";

   private static final String EMPTY = "empty";
   private static final String STACKTRACE = "stacktrace";
   private static final String MESSAGE = "message";
   private static final String EXCEPTION = "exception";

   private static final String _CLASS = "_class";

   /**
    * When true, writeCommonAttributes leaves out _pcolid even when an id exists.
    */
   private boolean suppressPcolid = false;

   /**
    * When set, numeric and boolean columns are written as JSON numbers and booleans, not strings.
    */
   private boolean jsonTypes = false;

   public void setSuppressPcolid( boolean suppressPcolid ) {
      this.suppressPcolid = suppressPcolid;
   }

   public void setJsonTypes( boolean jsonTypes ) {
      this.jsonTypes = jsonTypes;
   }

   /**
    * Exception is converted to Json according to following conventions Added
    * convention "_class: exception
    * 
    * Ex. { _class:exception , exception: { message: "..." , stacktrace: [ "..." ] } }
    */
   public String buildException( Throwable e ) throws Exception {
      // The write methods fill an in-memory StringWriter, whose buffer becomes the returned
      // string.
      StringWriter writer = new StringWriter();
      writeException( e, writer );
      StringBuffer buf = writer.getBuffer();
      writer.close();
      writer = null;
      return buf.toString();
   }

   public String buildPCollection( PCollection pcol ) throws Exception {
      StringWriter writer = new StringWriter();
      writePCollection( pcol, writer );
      StringBuffer buf = writer.getBuffer();
      writer.close();
      writer = null;
      return buf.toString();
   }

   /**
    * Pcollection is converted to Json according to following conventions
    * { _name : pcollname , _class : pcomposite , _pcolid : id , row: [ ... ] }
    * Children of pcomposites and rows of rowlists are written to an array named "row".
    * Columns of a row are attributes; a column without a name is called "value".
    * A null pcollection is written as { _class : empty }.
    * Row containing two columns
    * { _name: "row", _class: "row", col1: "qqqqqq", col2: "1000" } 
    */
   public void writePCollection( PCollection pcol, Writer writer ) throws Exception {

      // No outer wrapper object is added here, unlike JSONBuilder.writePCollection.
      writePCollectionAsNamedJson( pcol, writer );

   }

   private void writeException( Throwable e, Writer writer ) throws Exception {
      writeObjectStart( writer );
      if ( e == null ) {
         writeAttribute( _CLASS, EMPTY, writer );
      }
      else {
         writeAttribute( _CLASS, EXCEPTION, writer );
         writer.write( ",\"exception\":" );
         writeObjectStart( writer );
         writeAttribute( MESSAGE, e.getMessage(), writer );
         // The comma is written unconditionally because this class's writeAttribute writes
         // "message":"" for a null message.
         writer.write( "," );
         writeArrayStart( STACKTRACE, writer );
         for ( int i = 0; e.getStackTrace() != null && i < e.getStackTrace().length; i++ ) {
            StackTraceElement ste = e.getStackTrace()[i];
            String line = ste.getClassName() + "." + ste.getMethodName() + " " + ste.getFileName() + ":"
               + ste.getLineNumber();
            if ( i > 0 ) {
               writer.write( "," );
            }
            writer.write( "\"" + encode( line ) + "\"" );
         }
         writeArrayEnd( writer );
         writeObjectEnd( writer );
      }
      writeObjectEnd( writer );
   }

   private void writePCollectionAsNamedJson( PCollection pcol, Writer writer ) throws Exception {

      // Nulls, including null children reached through recursion, are written as
      // {"_class":"empty"}.
      if ( pcol == null ) {
         writeObjectStart( writer );
         writeAttribute( _CLASS, "empty", writer );
         writeObjectEnd( writer );
      }
      else if ( pcol.isPComposite() ) {
         writeObjectStart( writer );
         writeCommonAttributes( pcol, writer );
         writer.write( ", " );
         PComposite pc = pcol.toPComposite();
         
         // The array is written even for an empty composite, giving "row":[], and children of
         // every kind share it.
         writeArrayStart( "row", writer );
         for ( int i = 0; i < pc.size(); i++ ) {
            // Commas go only between elements; a null child still takes a slot as an empty object.
            if ( i > 0 )
               writer.write( ", " );
            
            writePCollectionAsNamedJson( pc.get( i ), writer );
            
         }
         writeArrayEnd( writer );
         writeObjectEnd( writer );
         
      }
      else if ( pcol.isRowList() ) {
         writeObjectStart( writer );
         writeCommonAttributes( pcol, writer );
         writer.write( ", " );
         RowList rl = pcol.toRowList();
         
         writeArrayStart( "row", writer );
         for ( int i = 0; i < rl.size(); i++ ) {
            if ( i > 0 ) {
               writer.write( ", " );
            }
            writePCollectionAsNamedJson( rl.row( i ), writer );
         }
         
         writeArrayEnd( writer );
         writeObjectEnd( writer );
      }
      else if ( pcol.isRow() ) {
         writeObjectStart( writer );
         writeCommonAttributes( pcol, writer );
         Row row = pcol.toRow();
         // One comma separates the common attributes from the first column, and the loop then
         // separates the columns from each other.
         if ( row.size() > 0 ) {
            writer.write( ", " );

            for ( int i = 0; i < row.size(); i++ ) {
               if ( i > 0 ) {
                  writer.write( ", " );
               }
               writeColumnAsAttribute( row.column( i ), writer );
            }
         }
         writeObjectEnd( writer );
      }
      else if ( pcol.isColumn() ) {
         writeObjectStart( writer );
         // A standalone column gets no _name or _class, only its own key/value pair.
         Column col = pcol.toColumn();
         writeColumnAsAttribute( col, writer );
         writeObjectEnd( writer );
      }

   }

   private void writeObjectStart( Writer writer ) throws Exception {
      writer.write( "{" );
   }

   private void writeObjectEnd( Writer writer ) throws Exception {
      writer.write( "}" );
   }

   private void writeArrayStart( String name, Writer writer ) throws Exception {
      // The name is written without encoding or a null check; the callers pass only the fixed keys
      // "row" and "stacktrace".
      writer.write( "\"" + name + "\":[" );
   }

   private void writeArrayEnd( Writer writer ) throws Exception {
      writer.write( "]" );
   }

   private void writeCommonAttributes( PCollection pCol, Writer writer ) throws Exception {
      writeNameAsAttribute( pCol, writer );

      writer.write( ", " );
      // The kind goes under _class, for example "_class":"rowlist".
      writeTypeAsAttribute( pCol, writer );
      // The id is written only when it is non-null and suppressPcolid is off.
      if ( pCol.getId() != null && !suppressPcolid ) {
         writer.write( ", " );
         writeAttribute( PCOLID, pCol.getId().toString(), writer );
      }
   }

   private void writeNameAsAttribute( PCollection pCol, Writer writer ) throws Exception {
      String name = pCol.getName();
      if ( name == null ) {
         writeAttribute( NAME, "null", writer );
      }
      else {
         writeAttribute( NAME, name, writer );
      }
   }

   private void writeTypeAsAttribute( PCollection pCol, Writer writer ) throws Exception {
      if ( pCol.isPComposite() ) {
         writeAttribute( _CLASS, PCOMPOSITE, writer );
      }
      else if ( pCol.isRowList() ) {
         writeAttribute( _CLASS, ROWLIST, writer );
      }
      else if ( pCol.isRow() ) {
         writeAttribute( _CLASS, ROW, writer );
      }
      else if ( pCol.isColumn() ) {
         writeAttribute( _CLASS, COL, writer );
      }
   }

   private void writeColumnAsAttribute( Column col, Writer writer ) throws Exception {

      // a column without a name is written as "value"
      String name = ( col.getName() != null && !col.getName().equals( "" ) ? col.getName() : "value" );

      // Typed output needs a non-null numeric or boolean column whose double value is finite,
      // because JSON has no literal for NaN or Infinity, and those values fall back to a quoted
      // string. Example: an integral 1000 gives "col2":1000, a non-integral 2.5 gives 2.5, and a
      // boolean gives true or false.
      if ( jsonTypes && !col.isNull() && ( col.isNumeric() || col.isBoolean() )
         && !Double.isNaN( col.toDouble() ) && !Double.isInfinite( col.toDouble() ) ) {
         writer.write( "\"" + encode( name ) + "\":" + ( col.isBoolean() ? String.valueOf( col.toBoolean() ) : col.isIntegral() ? String.valueOf( col.toLong() ) : String.valueOf( col.toDouble() ) ) );
      }
      else if ( !col.isNull() ) {
         // In all other cases the value is written quoted through toString, which is also what
         // happens for every column while jsonTypes is false.
         String s = col.toString();
         writeAttribute( name, s, writer );

      }
      else {
         // A null column is written with an empty string as its value.
         writeAttribute( name, "", writer );
      }

   }

   private void writeAttribute( String name, String value, Writer writer ) throws Exception {
      // A null value becomes an empty string, so a pair is always written when the name is
      // non-null; a null name writes nothing.
      if ( name != null ) {
         if ( value == null ) {
            writer.write( "\"" + encode( name ) + "\":\"\"" );
         }
         else {
            writer.write( "\"" + encode( name ) + "\":\"" + encode( value ) + "\"" );
         }

      }
   }

   private String encode( String value ) {
      // Backslashes must be doubled before the other replacements, or the backslashes those
      // replacements add would be doubled too.
      String encodedString = value.replace( "\\", "\\\\" );
      encodedString = encodedString.replace( "\t", "\\t" );
      encodedString = encodedString.replace( "\n", "\\n" );
      encodedString = encodedString.replace( "\r", "\\r" );
      encodedString = encodedString.replace( "\"", "\\\"" );
      return encodedString;
   }

   /**
    * Builds a small sample tree and prints pc4, a composite holding the same column twice, through
    * both builders so the two formats can be compared: JSONBuilder writes the columns as
    * attributes inside a named wrapper, and JSONBuilder2 writes each one as its own object in the
    * "row" array.
    */
   public static void main( String[] args ) throws Exception
   {

      Column col = new Column( new ColumnMetadata( "str", 5 ) );
      col.set("abc" );
      RowMetadata rm = new RowMetadata( 0 );
      rm.add( new ColumnMetadata( "col1", 5 ) ); 
      rm.add( new ColumnMetadata( "col2", 5 ) ); 
      rm.add( new ColumnMetadata( "col3", 5 ) ); 
      Row r = rm.createRow( "r" );
      RowList rl = rm.createRowList( "rl" );
      rl.createRow();
      rl.createRow();
      rl.createRow();
      PComposite pc1 =  new PComposite( "pc1" );
      pc1.add( col );
      pc1.add( col );
      PComposite pc2 =  new PComposite( "pc2" );
      pc2.add( col );
      pc2.add( r );
      pc2.add( rl );
      pc2.add( pc1 );
      PComposite pc3 =  new PComposite( "pc3" );
      pc3.add( rl );
      PComposite pc4 =  new PComposite( "pc4" );
      pc4.add( col );
      pc4.add( col ); 
      JSONBuilder2 builder2 = new JSONBuilder2();
      System.out.println( JSONBuilder.buildPCollection( pc4 ));
      System.out.println( builder2.buildPCollection( pc4 ));   
   }
}
