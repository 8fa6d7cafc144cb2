/*
 * Returns the JVM system properties as a two-column table of name and value, with one row per
 * string-valued property.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.util.Properties;
import java.util.Set;

/**
 * Returns the system properties currently loaded.
 */

public class SystemProperties extends SystemRequest {
  public PCollection execute (final SimpleRequest req) throws Exception {
    ColumnMetadata[] cm = {
      new ColumnMetadata("Property", 5),
      new ColumnMetadata("Value", 5)
    };

    // The row-list name is taken from the operation name of the request rather than from a fixed
    // label.
    RowMetadata rm = new RowMetadata(req.getOperationName(), cm);
    RowList rl = rm.createRowList();

    Properties prop = System.getProperties();
    // stringPropertyNames keeps only entries whose key and value are both Strings, defaults
    // included, so each key gives a value in the lookup below.
    Set<String> keys = prop.stringPropertyNames();
    for (String key : keys) {
      String value = prop.getProperty(key);
      RowListUtils.addRow(rl, new String[] { key, value });
    }
    return rl;
  }
}
