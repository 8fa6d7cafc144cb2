/*
 * Writes a PCollection to an Excel workbook file, with one sheet per row list. A composite is
 * walked depth-first, so nested row lists become sheets in the order they are met. Each sheet gets
 * an italic header row taken from the column names of its first row, then one row per data row,
 * typed by the column's value. An optional comma-separated column list, matched
 * case-insensitively, limits which columns are written. Selected columns are packed to the left.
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

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelWriter {
  /**
   * Counts every row list written by this instance, named or not, so an unnamed sheet is called
   * after its position: a named list then an unnamed one gives "sheet2".
   */
  private int sheetCount = 0;
  
  public ExcelWriter() { }
  
  /**
   * A null, empty or "*" column list means all columns. A null pcol returns before any file is
   * created.
   */
  public void writeWorkbook(String filename, PCollection pcol, String columns) throws Exception {
    
    if (pcol == null) return;
      
    Properties useColumns = null;
    if (columns != null && !columns.equals("*") && !columns.equals("")) {
      StringTokenizer st = new StringTokenizer(columns);
      useColumns = new Properties();
      while(st.hasMoreTokens()) {
        // Passing "," switches the tokenizer to commas only, so "a,b" yields "a" and "b", while
        // any spaces around a name stay part of it.
        String col = st.nextToken(",");
        if (col != null) {
          useColumns.setProperty(col.toLowerCase(), "true");
        }
      }
    }
    
    HSSFWorkbook wb = new HSSFWorkbook();
    // The file is opened before any sheet is built and closed in the finally block even when
    // writing fails.
    FileOutputStream fileOut = new FileOutputStream(filename);
    try {
    
    if (pcol.isRowList()) {
      writeWorkbook(wb,pcol.toRowList(),useColumns);
    }
    
    if (pcol.isPComposite()) {
      writeWorkbook(wb,pcol.toPComposite(),useColumns);
    }
    
    wb.write(fileOut);
    } finally {
      fileOut.close();
    }
  }
  
  /**
   * Header and data share the same selection and left-packing, so header cells line up with the
   * data cells below them.
   */
  public void writeWorkbook(HSSFWorkbook wb, RowList rowList, Properties useColumns) throws Exception {
    
    String name = rowList != null ? rowList.getName() : null;
    sheetCount++;
    if (name == null || name.equals("")) {
      name = "sheet" + sheetCount;
    }
    
    HSSFSheet sheet = wb.createSheet(name);

    // Header names come from row 0 only, so every row is expected to have the same column layout.
    if (rowList != null && rowList.size() > 0) {
      HSSFRow excelRow = sheet.createRow((short)0);
      HSSFCellStyle style = createheaderStyle(wb);
      Row r = rowList.row(0);
      short colNo = 0;
      for (int i=0; i<r.size(); i++) {
        Column col = r.column(i);
        if (useColumn(col.getName(),useColumns)) {
          HSSFCell cell = excelRow.createCell(colNo++);
          cell.setCellValue(col.getName());
          cell.setCellStyle(style);
        }
      }
    }
    
    // One date style per sheet, reused for every timestamp cell in it.
    HSSFCellStyle dateStyle = wb.createCellStyle();
    dateStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("m/d/yy h:mm"));
    for (int i=0; rowList != null && i<rowList.size(); i++) {
      Row r = rowList.row(i);
      // Data starts at sheet row 1 because row 0 holds the header, even when the list is empty.
      HSSFRow excelRow = sheet.createRow(i+1);
      short colNo = 0;
      for (int h=0; h<r.size(); h++) {
        Column col = r.column(h);
        if (useColumn(col.getName(),useColumns)) { 
          if (col.isNull()) {
            HSSFCell cell = excelRow.createCell(colNo);
            cell.setCellValue(new HSSFRichTextString());
          } else if (col.isNumeric()) { 
            if (col.isIntegral()) {
              HSSFCell cell = excelRow.createCell(colNo);
              cell.setCellValue(col.toLong());
            } else {
              HSSFCell cell = excelRow.createCell(colNo);
              cell.setCellValue(col.toDouble());
            }
          } else if (col.isBoolean()) {
            HSSFCell cell = excelRow.createCell(colNo);
            cell.setCellValue(col.toBoolean());
          } else if (col.isTimestamp()) {
            HSSFCell cell = excelRow.createCell(colNo);
            cell.setCellValue(col.toTimestamp());
            cell.setCellStyle(dateStyle);
          } else {
            String s = col.toString(); 
            // long texts are cut to 1024 characters including the marker
            if (s != null && s.length() > 1024) {
              // 1009 characters plus the 15-character marker give exactly 1024.
              s = col.toString().substring(0,1009) + " [TRUNCATED]...";
            } 
            HSSFRichTextString rts = new HSSFRichTextString(s);
            HSSFCell cell = excelRow.createCell(colNo);
            cell.setCellValue(rts);
          }
          // Advanced only for selected columns, so skipped columns leave no gaps.
          colNo++;
        }
      }
    }
    
  }
  
  /**
   * Recurses into nested composites and sends each row list to its own sheet; other members are
   * skipped.
   */
  public void writeWorkbook(HSSFWorkbook wb, PComposite pcomp, Properties useColumns) throws Exception {
    
    for (int i=0; i<pcomp.size(); i++) {
      if (pcomp.get(i).isPComposite()) {
        writeWorkbook(wb, pcomp.get(i).toPComposite(),useColumns);
      } else if (pcomp.get(i).isRowList()) {
        writeWorkbook(wb, pcomp.get(i).toRowList(),useColumns);
      }
    }
   
  }
  
  private HSSFCellStyle createheaderStyle(HSSFWorkbook wb) {
    HSSFFont font = wb.createFont();
    font.setItalic(true);
    
    HSSFCellStyle style = wb.createCellStyle();
    style.setFont(font);
    
    return style;
  }
  
  
  /**
   * Builds five rows, one column of each kind, and writes them to a fixed path with all columns
   * selected.
   */
  public static void main(String[] args) throws Exception {
    ColumnMetadata[] cm = { new ColumnMetadata("string", 5),
                            new ColumnMetadata("double", 2),
                            new ColumnMetadata("long", 4),
                            new ColumnMetadata("timestamp", 6),
                            new ColumnMetadata("boolean", 1)
    } ;
    
    RowMetadata rm = new RowMetadata("", cm);
    
    RowList rl = rm.createRowList();
    rl.setName("rowlist sheet");
    for (int i=0; i<5; i++) {
      Row r = rl.createRow();
      r.column("string").set("nr " + i);
      r.column("double").set(123456.789);
      r.column("long").set(System.currentTimeMillis() % 1000000);
      r.column("timestamp").set(new Timestamp(System.currentTimeMillis()));
      r.column("boolean").set(System.currentTimeMillis() % 2);
    }
    
    ExcelWriter ew = new ExcelWriter();
    ew.writeWorkbook("c:\\temp\\workbook.xls", rl, null);
  }
  
  /**
   * With no selection every column is used; otherwise the lowercased name must map to "true".
   */
  private boolean useColumn(String name, Properties columns) {
    
    return columns == null ||
           columns.getProperty(name.toLowerCase(),"false").equalsIgnoreCase("true");
  }
  
  
}
