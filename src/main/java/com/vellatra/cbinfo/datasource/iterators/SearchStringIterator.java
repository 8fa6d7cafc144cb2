/*
 * Filters a base iterator down to rows in which some column's text contains a search string,
 * ignoring case. getModifiedRow returns the row itself to keep it or null to drop it. It checks
 * only the given column names when any are given, and every column otherwise.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;

public class SearchStringIterator extends AbstractReadAheadIterator {
  private String searchText = null;
  private String[] columnNames = null;

  public SearchStringIterator(Iterator baseIterator, String searchText, String[] columnNames) throws Exception {
    this(baseIterator, searchText, columnNames, Long.MAX_VALUE);
  }

  public SearchStringIterator(Iterator baseIterator, String searchText, String[] columnNames, long maxResults)
      throws Exception {
    super(baseIterator, maxResults);
    // Lowered once here so each comparison only has to lower the column text; a null searchText
    // fails here.
    this.searchText = searchText.toLowerCase();
    this.columnNames = columnNames;
  }

  protected void finalize() throws Throwable {
    try {
      searchText = null;
    } finally {
      super.finalize();
    }
  }

  protected Row getModifiedRow(Row baseRow) throws Exception {
    return getModifiedRow(baseRow, -1);
  }

  /**
   * position is not used; searching "Oslo" keeps a row whose checked column reads "OSLO city".
   */
  protected Row getModifiedRow(Row baseRow, long position) throws Exception {
    try {
      if (columnNames != null && columnNames.length > 0) {
        for (int i = 0; i < columnNames.length; i++) {
          try {
            // Names are trimmed, and a lookup that throws is ignored, so an unknown column name
            // simply never matches.
            Column c = baseRow.column(columnNames[i].trim());

            if (c != null && !c.isNull() && !c.isIndicatedNull() && c.toString().toLowerCase().contains(searchText)) {
              return baseRow;
            }

          } catch (Exception e) {
            // Fail silently
          }
        }

        return null;
      }

      for (int i = 0; i < baseRow.size(); i++) {
        try {
          Column c = baseRow.column(i);
          // Null and indicated-null columns are skipped; the first column that contains the text
          // keeps the row without checking the rest.
          if (!c.isNull() && !c.isIndicatedNull() && c.toString().toLowerCase().contains(searchText)) {
            return baseRow;
          }
        } catch (Exception e) {
          // Fail silently
        }
      }

      return null;
    } catch (Exception e) {
      Exception e2 = new Exception("Error filtering rows with Search text '" + searchText + "'. " + e.getMessage(), e);
      e2.setStackTrace(e.getStackTrace());
      throw e2;
    }
  }

}
