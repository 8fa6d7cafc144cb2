/*
 * Holds a rectangle's four bounds as nullable Doubles, read from xmin, ymin, xmax and ymax child
 * values or given directly. It can export them as a Row named extent.
 */
package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import org.w3c.dom.Node;

public class Extent {
  private static final String XMIN = "xmin";
  private static final String YMIN = "ymin";
  private static final String XMAX = "xmax";
  private static final String YMAX = "ymax";
  
  private Double xMin = null;
  private Double yMin = null;
  private Double xMax = null;
  private Double yMax = null;
  
  public Extent(Node extentConfig) throws Exception{
    // A missing child leaves its bound null; text that is not a number makes Double.parseDouble
    // throw NumberFormatException out of the constructor.
    String s = XMLTools2.getNodeValue(extentConfig,XMIN);
    if (s != null) xMin = Double.parseDouble(s);
    
    s = XMLTools2.getNodeValue(extentConfig,YMIN);
    if (s != null) yMin= Double.parseDouble(s);
    
    s = XMLTools2.getNodeValue(extentConfig,XMAX);
    if (s != null) xMax= Double.parseDouble(s);
    
    s = XMLTools2.getNodeValue(extentConfig,YMAX);
    if (s != null) yMax= Double.parseDouble(s);
  }
  
  /**
   * No ordering check is made, so min values may exceed max ones.
   */
  public Extent(Double minX, Double minY, Double maxX, Double maxY){
    this.xMin = minX;
    this.yMin = minY;
    this.xMax = maxX;
    this.yMax = maxY;
  }
  
  public Double getXMin(){
    return xMin;
  }
  public void setXMin(Double xMin){
    this.xMin = xMin;
  }

  public Double getYMin(){
    return yMin;
  }
  public void setYMin(Double yMin){
    this.yMin = yMin;
  }

  public Double getXMax(){
    return xMax;
  }
  public void setXMax(Double xMax){
    this.xMax = xMax;
  }

  public Double getYMax(){
    return yMax;
  }
  public void setYMax(Double yMax){
    this.yMax = yMax;
  }
  
  /**
   * Each of the four columns uses type code 2 and receives its bound unchanged, including null
   * ones.
   */
  public Row toRow(){
    ColumnMetadata[] cm = {new ColumnMetadata(XMIN, 2), new ColumnMetadata(YMIN, 2), 
        new ColumnMetadata(XMAX, 2), new ColumnMetadata(YMAX, 2)};
    RowMetadata rm = new RowMetadata("extent",cm);
    Row r = rm.createRow();
    r.column(XMIN).set(xMin);r.column(YMIN).set(yMin);r.column(XMAX).set(xMax);r.column(YMAX).set(yMax);
    return r;
  }
}
