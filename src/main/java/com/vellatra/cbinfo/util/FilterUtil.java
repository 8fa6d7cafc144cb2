/*
 * Fills SQL filter columns on a row from one filter expression, in "and", "where" and Base64
 * forms.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.jdaf.pcollection.Base64;
import com.vellatra.jdaf.pcollection.Row;

public class FilterUtil {
    
  private static final String SQLFILTER = "filter"; 
  private static final String SQLFILTER_BASE64 = "filter_base64";
  private static final String AND_SQLFILTER = "and_filter"; 
  private static final String WHERE_SQLFILTER = "where_filter";  
  
  

  
  
  public FilterUtil() {
    super();
  }
  
  public static Row addFilterColumns(String filter, Row r) {
    if (filter != null && !filter.equals("")) {
      // The filter is trimmed and wrapped: " a=1 " becomes "and (a=1)" and "where (a=1)". A null
      // or empty filter leaves the row unchanged.
      filter = filter.trim();
      String and_filter = "and (" + filter + ")";
      String where_filter = "where (" + filter + ")";
      String filter_base64 = new String(Base64.encodeString(filter));
  
      // Only columns the row already has are set, and the same row object is returned.
      if (r.columnExists(AND_SQLFILTER)) {
        r.column(AND_SQLFILTER).set(and_filter);
      }
      if (r.columnExists(WHERE_SQLFILTER)) {
        r.column(WHERE_SQLFILTER).set(where_filter);
      }
      if (r.columnExists(SQLFILTER_BASE64)) {
        r.column(SQLFILTER_BASE64).set(filter_base64);
      }  
    }  
    return r;  
  }
}
