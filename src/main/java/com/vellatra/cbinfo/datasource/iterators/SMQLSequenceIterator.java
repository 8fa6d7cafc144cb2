/*
 * Runs a chain of SMQL statements separated by the word go and exposes the rows of the last one.
 * Each later statement gets values from a DatasourceResolver over the previous statement's
 * iterator, cascaded with the caller's values, so it can read the earlier result. All reads,
 * resets and the geo column delegate to the last iterator. A null statement leaves that iterator
 * null, so no rows are returned.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.expression.DatasourceResolver;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.Row;

public class SMQLSequenceIterator implements SpatialIterator {

  private String smqlString = null;
  SpatialIterator iter = null;

  public SMQLSequenceIterator(String smql, ValueInterface values) throws Exception {
    if (smql != null) {
      smqlString = smql;

      // Splits on a case-insensitive go with whitespace on both sides, so "a go b" gives two
      // statements while "going" or a go at the very start stays inside the text.
      String[] sa = smql.split("(?i)\\s++go\\s++");
      for (String s : sa) {
        if (iter == null) {
          iter = new SMQLIterator(s, values);
        } else {
          DatasourceResolver dsr = new DatasourceResolver(null, iter);
          CascadingAdapter newValues = new CascadingAdapter(dsr, values);
          iter = new SMQLIterator(s, newValues);
        }
      }
    }
  }

  public void close() throws Exception {
    if (iter != null) {
      iter.close();
      iter = null;
    }
  }

  public boolean hasNext() throws Exception {
    if (iter != null) {
      return iter.hasNext();
    }

    return false;
  }

  public Object next() throws Exception {
    if (iter != null) {
      return iter.next();
    }

    return null;
  }

  public void reset() throws Exception {
    if (iter != null) {
      iter.reset();
    }
  }

  public boolean isSpatialIterator() {
    if (iter != null) {
      // Spatial only when the last statement's iterator reports a geo column.
      return iter.getGeoColumn() != null;
    }

    return false;
  }

  public String getGeoColumn() {
    if (isSpatialIterator()) {
      return iter.getGeoColumn();
    }

    return null;
  }

  public static boolean isSMQLStatement(String s) {
    return SMQLIterator.isSMQLStatement(s);
  }

  public static void main(String[] args) throws Exception {

    Iterator iter = new SMQLSequenceIterator("select * from Geometry('POINT(0 0)') go select * from withbuffer(this, 1)",
        null);

    Row r = (Row) iter.next();
    System.out.println(r);

  }
}
