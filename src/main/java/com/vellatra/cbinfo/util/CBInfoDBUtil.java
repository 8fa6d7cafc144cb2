/*
 * Turns named bind markers in SQL into JDBC "?" placeholders and collects the names in order.
 */
package com.vellatra.cbinfo.util;

import java.util.Vector;

public class CBInfoDBUtil {
  
  
  
  
  
  public CBInfoDBUtil() {
    super();
  }
  
  /**
   * Replaces every "[?name]" in the sql with "?" and adds the names, in order, to bindNames.
   */
  public static String parseSQLForBindVariables(String sql, Vector bindNames) throws Exception {
    boolean done = false;
    do {
      
      int start = sql.indexOf("[?");
      if (start >=0) {
        start += 2;
        // If no "]" follows, indexOf gives -1 and end becomes start-1; an empty name "[?]" gives
        // end == start. Both cases throw.
        int end = sql.substring(start).indexOf("]") + start;
        if (end <= start) {
          throw new Exception("Missing end ']' for the '[?<name>'");
        }
        String name = sql.substring(start, end);
        bindNames.add(name);
        // Each pass replaces the first marker and searches again: "a=[?x] and b=[?y]" becomes "a=?
        // and b=?" with bindNames [x, y].
        sql = sql.substring(0,start-2) + "?" + sql.substring(end+1);
      } else {
        done = true;
      }
    } while (!done);
    return sql;
  }
}
