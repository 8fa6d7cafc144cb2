/*
 * Writes a collection of rows to an .xlsx workbook, one sheet per row list. Nested collections are
 * walked depth-first, so each row list they contain becomes a sheet in order. An optional
 * comma-separated column list limits which columns appear, matched case-insensitively. Each
 * non-empty sheet gets an italic header row from the first row's column names, then one sheet row
 * per data row, with the cell type chosen from the column's type.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelWriter
{
   /**
    * Counts sheets across all calls on this writer and names unnamed sheets, so a second, unnamed
    * list becomes 'sheet2' even if the first list had a name.
    */
   private int sheetCount = 0;
   
   public void writeWorkbook(String filename, PCollection pcol, String columns) throws Exception
   {
      if (pcol == null)
      {
         return;
      }
      
      Properties useColumns = null;

      // For null, '*' or an empty string, useColumns stays null, which selects every column.
      if (columns != null && !columns.equals("*") && !columns.equals(""))
      {
         StringTokenizer st = new StringTokenizer(columns);
         useColumns = new Properties();
         while (st.hasMoreTokens())
         {
            // Passing ',' switches the tokenizer to comma delimiters, so 'Name,Code' gives the
            // keys 'name' and 'code'; spaces around commas stay in the key.
            String col = st.nextToken(",");
            if (col != null)
            {
               useColumns.setProperty(col.toLowerCase(), "true");
            }
         }
      }
      
      XSSFWorkbook wb = new XSSFWorkbook();
      FileOutputStream fileOut = new FileOutputStream(filename);
      try
      {
         // A collection that is neither a row list nor a composite produces a workbook with no
         // sheets.
         if (pcol.isRowList())
         {
            writeWorkbook(wb, pcol.toRowList(), useColumns);
         }
         if (pcol.isPComposite())
         {
            writeWorkbook(wb, pcol.toPComposite(), useColumns);
         }
         
         wb.write(fileOut);
      }
      finally
      {
         fileOut.close();
      }
   }
   
   public void writeWorkbook(XSSFWorkbook wb, RowList rowList, Properties useColumns) throws Exception
   {
      String name = rowList.getName();
      
      sheetCount++;
      
      if (name == null || name.equals(""))
      {
         name = "sheet" + sheetCount;
      }
      
      // A sheet is created even for an empty row list, and it then stays blank.
      XSSFSheet sheet = wb.createSheet(name);
      if (rowList != null && rowList.size() > 0)
      {
         XSSFRow excelRow = sheet.createRow(0);
         XSSFCellStyle style = createheaderStyle(wb);
         Row r = rowList.row(0);
         int colNo = 0;
         // Header cells are packed with colNo, so filtered-out columns leave no gaps; the data
         // loop packs the same way, which keeps the columns aligned.
         for (int i = 0; i < r.size(); i++)
         {
            Column col = r.column(i);
            if (useColumn(col.getName(), useColumns))
            {
               XSSFCell cell = excelRow.createCell(colNo++);
               cell.setCellValue(col.getName());
               cell.setCellStyle(style);
            }
         }
      }
      // One date style per sheet, shared by all timestamp cells on it.
      XSSFCellStyle dateStyle = wb.createCellStyle();
      dateStyle.setDataFormat(wb.createDataFormat().getFormat("m/d/yy h:mm"));
      for (int i = 0; rowList != null && i < rowList.size(); i++)
      {
         Row r = rowList.row(i);
         // Offset by one to leave row 0 for the header.
         XSSFRow excelRow = sheet.createRow(i + 1);
         int colNo = 0;
         for (int h = 0; h < r.size(); h++)
         {
            Column col = r.column(h);

            if (useColumn(col.getName(), useColumns))
            {
               // A null value becomes an empty text cell; integral numbers are written as long and
               // other numbers as double.
               if (col.isNull())
               {
                  excelRow.createCell(colNo).setCellValue(new XSSFRichTextString());
               }
               else if (col.isNumeric())
               {
                  if (col.isIntegral())
                  {
                     excelRow.createCell(colNo).setCellValue(col.toLong());
                  }
                  else
                  {
                     excelRow.createCell(colNo).setCellValue(col.toDouble());
                  }
               }
               else if (col.isBoolean())
               {
                  excelRow.createCell(colNo).setCellValue(col.toBoolean());
               }
               else if (col.isTimestamp())
               {
                  XSSFCell cell = excelRow.createCell(colNo);
                  cell.setCellValue(col.toTimestamp());
                  cell.setCellStyle(dateStyle);
               }
               else
               {
                  String s = col.toString();
                  // Longer strings are cut and marked; for example, 25000 characters become the
                  // first 20000 plus ' [TRUNCATED]...'.
                  if (s.length() > 20000)
                  {
                     s = s.substring(0, 20000) + " [TRUNCATED]...";
                  }
                  XSSFRichTextString rts = new XSSFRichTextString(s);
                  excelRow.createCell(colNo).setCellValue(rts);
               }

               colNo++;
            }
         }
      }
   }

   public void writeWorkbook(XSSFWorkbook wb, PComposite pcomp, Properties useColumns) throws Exception
   {
      for (int i = 0; i < pcomp.size(); i++)
      {
         if (pcomp.get(i).isPComposite())
         {
            writeWorkbook(wb, pcomp.get(i).toPComposite(), useColumns);
         }
         else
         {
            if (pcomp.get(i).isRowList())
            {
               writeWorkbook(wb, pcomp.get(i).toRowList(), useColumns);
            }
         }
      }
   }

   
   private XSSFCellStyle createheaderStyle(XSSFWorkbook wb)
   {
      XSSFCellStyle style;
      XSSFFont font;
      font = wb.createFont();
      font.setItalic(true);
      style = wb.createCellStyle();
      style.setFont(font);
      return style;
   }
   
   /**
    * Builds a five-row sample list with one column of each supported type and writes it with every
    * column included.
    */
   public static void main(String[] args) throws Exception
   {
      ColumnMetadata[] cm = new ColumnMetadata[5];
      cm[0] = new ColumnMetadata("string",5);
      cm[1] = new ColumnMetadata("double",2);
      cm[2] = new ColumnMetadata("long",4);
      cm[3] = new ColumnMetadata("timestamp",6);
      cm[4] = new ColumnMetadata("boolean",1);

      RowMetadata rm = new RowMetadata("",cm);
      RowList rl = rm.createRowList();
      rl.setName("rowlist sheet");
      for (int i=0; i<5; i++)
      {
         Row r = rl.createRow();
   
         r.column("string").set("nr " + i);
         r.column("double").set(123456.789d);
         r.column("long").set(System.currentTimeMillis()%1000000);
         r.column("timestamp").set(new Timestamp(System.currentTimeMillis()));
         r.column("boolean").set(System.currentTimeMillis()%2);
      }
      
      ExcelWriter ew = new ExcelWriter();
      ew.writeWorkbook("c:\\temp\\workbook.xlsx",rl, null);
   }
   
   private boolean useColumn(String name, Properties columns)
   {
      // A column is kept only if its lowercase name was listed; a null filter keeps every column.
      return (columns == null || (columns.getProperty(name.toLowerCase(), "false").equalsIgnoreCase("true"))); 
   }

}
