/*
 * Builds a RowList from a DOM document through XPath lookups done by XMLTools2. The row XPath
 * selects row nodes in the document. The column XPath is applied to each row node, and the name
 * and value XPaths to each column node. A column's name comes from the name XPath, or from the
 * node name when that XPath is null or empty. Metadata is the preset one if given; otherwise it is
 * built from the column names of all rows before any row is filled. Every value is set as a
 * string.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * this class will parse a document object to a RowList
 *
 */
public class Document2RowListParser {
  
  private RowMetadata rowmetadata = null;
  /**
   * The row XPath is evaluated against the document; the other three are evaluated relative to the
   * row or column node.
   */
  private String rowXpath = null;
  private String columnXpath = null;
  private String columnNameXpath = null;
  private String columnValueXpath = null;
  
  
  public Document2RowListParser() {}
  
  public Document2RowListParser(String rowXpath, String columnXpath, String columnNameXpath, String columnValueXpath) { 
    this.rowXpath = rowXpath;
    this.columnXpath = columnXpath;
    this.columnNameXpath = columnNameXpath;
    this.columnValueXpath = columnValueXpath;
  }
  
  public Document2RowListParser(RowMetadata rowmetadata, String rowXpath, String columnXpath, String columnNameXpath, String columnValueXpath) { 
    this(rowXpath, columnXpath, columnNameXpath, columnValueXpath);
    this.rowmetadata = rowmetadata;
  }
  
  
  /**
   * All XPaths must be set, through a constructor or the setters, before this is called.
   */
  public RowList parseDocumentToRowList(Document doc) throws Exception { 
    if (doc == null) {
      throw new Exception("Can not parse to RowList - document object is null");
    }
    RowList rl = null;
    NodeList rows = XMLTools2.getNodeList(doc, rowXpath);
    
    // When no row matches, no RowList is made and null is returned rather than an empty list.
    if (rows != null && rows.getLength()>0) {
      
      RowMetadata rmd = null;
      if (rowmetadata == null) {
        rmd = createRowMetaData(rows);
      } else {
        rmd = rowmetadata;
      }
      
      rl = new RowList(rmd);
      for (int i=0; i<rows.getLength(); i++) {
        Node row = rows.item(i);
        NodeList columns = XMLTools2.getNodeList(row, columnXpath);
        Row r = rl.createRow();
        for (int j=0; j<columns.getLength(); j++) {
          Node col = columns.item(j);
          String name = null;
          
          if (columnNameXpath != null  && !columnNameXpath.equals("")) {
            name = XMLTools2.getNodeValue(col, columnNameXpath);
          } else {
            name = col.getNodeName();
          }
          // Each row is created before its columns are read, so a row node with no column nodes
          // still adds a row.
          String value = XMLTools2.getNodeValue(col, columnValueXpath);
          r.column(name).set(value);
        }
        
      }
      
    }
    
    return rl;
  }

  /**
   * Scans every row, not just the first, so a column that only appears in later rows is still
   * included. Columns keep their first-seen order, repeated names are added once, and all get the
   * same column type code.
   */
  private RowMetadata createRowMetaData(NodeList rows) throws Exception { 
    RowMetadata rmd = new RowMetadata("GFI", 0);
    
    for (int h=0; h<rows.getLength(); h++) {
        Node row = rows.item(h);
        NodeList columns = XMLTools2.getNodeList(row, columnXpath);
        for (int i=0; i<columns.getLength(); i++) {
          Node col = columns.item(i);
          
          String name = null;
          
          if (columnNameXpath != null  && !columnNameXpath.equals("")) {
            name = XMLTools2.getNodeValue(col, columnNameXpath);
          } else {
            name = col.getNodeName();
          }
          
          if (!rmd.columnExist(name)) {
            rmd.add(new ColumnMetadata(name, 5));
          }
        }
      }       
    return rmd;
  }
  
  
  /**
   * Setting this makes parsing skip the scan in createRowMetaData and use these columns as given.
   */
  public void setRowmetadata(RowMetadata rowmetadata) {
    this.rowmetadata = rowmetadata;
  }
  
  public void setRelativeColumnXpath(String columnXpath) {
    this.columnXpath = columnXpath;
  }
  
  public void setRowXpath(String rowXpath) {
    this.rowXpath = rowXpath;
  }
  
  public void setRelativeColumnNameXpath(String columnNameXpath) {
    this.columnNameXpath = columnNameXpath;
  }
  
  public void setRelativeColumnValueXpath(String columnValueXpath) {
    this.columnValueXpath = columnValueXpath;
  }
  
  
  
  
}
