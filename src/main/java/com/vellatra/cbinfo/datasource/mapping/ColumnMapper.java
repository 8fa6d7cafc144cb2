/*
 * Holds one output column: a name, a datatype index and an expression text compiled into the
 * expression class for that type, evaluated against an input row and/or default values.
 * setTypeMapping picks the expression class and rebuilds the column metadata, so a later
 * setColumnType recompiles the expression under the new type. The typed evaluate methods cast the
 * expression, so each only works for the matching type. getEvaluationValues wraps the row,
 * cascades to the defaults, and clears the expression's value index when a row with different
 * metadata arrives.
 */
package com.vellatra.cbinfo.datasource.mapping;

import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Expression;
import com.vellatra.jdaf.expression.GeometryExpression;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueSymbol;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.types.ColumnType;
import com.vellatra.jdaf.pcollection.types.ColumnTypeGeometry;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;
import com.vividsolutions.jts.geom.Geometry;

public class ColumnMapper {
  public final static String MAPPINGTYPE_TODATASOURCE = "to-datasource";
  public final static String MAPPINGTYPE_FROMDATASOURCE = "from-datasource";
  public final static String MAPPINGTYPE_DATASOURCEMETADATA =
      "datasource-metadata";

  private String name = null;
  // datatype of the mapped value to pass along: one of ColumnType.
  private int datatype = 0;
  // Expression instance with the value for the column:
  // StringExpression, NumExpression, Predicate or GeometryExpression
  private Expression expr = null;
  private ColumnMetadata colMeta = null;
  /**
   * Trimmed on construction; an empty or blank usage is stored as null.
   */
  private String usage = null;
  /**
   * Compared by identity in getEvaluationValues.
   */
  private RowMetadata lastRowMetadata = null;
  private String exprString = null;
  private boolean omit = false;

  public ColumnMapper(String name, String exprString, int datatype,
      String usage) throws Exception {
    this.name = name;
    this.exprString = exprString;

    setTypeMapping(datatype);

    if (usage != null) {
      this.usage = usage.trim();
      if (this.usage.equals("")) {
        this.usage = null;
      }
    }
  }

  private void setTypeMapping(int datatype) throws ExprException {
    // Assign the resulting expression according to datatype
    this.datatype = datatype;

    // Without an expression the column name is used. For example, name "id" gives expression "id",
    // copying the input value of the same name. The assignment persists, so setColumnType reuses
    // it.
    if (exprString == null) {
      exprString = name;
    }

    ColumnType ct = ColumnTypes.getInstance().Type(datatype);
    // Alphanumeric is tested first. An integral numeric type gets a NumExpression, while an
    // integral non-numeric type gets a Predicate. A non-integral numeric type gets a
    // NumExpression, geometry a GeometryExpression, and anything else a StringExpression.
    if (ct.isAlfanumeric()) {
      expr = new StringExpression(exprString);
    } else if (ct.isIntegral()) {
      if (ct.isNumeric()) {
        expr = new NumExpression(exprString);
      } else {
        expr = new Predicate(exprString);
      }
    } else if (ct.isNumeric()) {
      expr = new NumExpression(exprString);
    } else if (ct instanceof ColumnTypeGeometry) {
      expr = new GeometryExpression(exprString, false);
    } else {
      // this will catch dates
      expr = new StringExpression(exprString);
    }
    // Rebuilt on every type change so getColumnMetadata and getName reflect the new type.
    colMeta = new ColumnMetadata(name, datatype);
  }

  public ColumnMapper(ColumnMetadata cm, String exprString, String usage)
      throws Exception {
    this(cm.getName(), exprString, cm.getType().getIndex(), usage);
  }

  public void setColumnType(int datatype) throws Exception {
    setTypeMapping(datatype);
  }

  /**
   * expr and colMeta become null, so evaluate and getName cannot be used after close.
   */
  public void close() {
    expr = null;
    colMeta = null;
    usage = null;
    lastRowMetadata = null;
  }

  public int getDatatype() {
    return datatype;
  }

  public void setOmit(boolean isOmit) {
    this.omit = isOmit;
  }

  public boolean isOmit() {
    return omit;
  }

  /**
   * Reads the name from colMeta, not from the name field.
   */
  public String getName() {
    return colMeta.getName();
  }

  public String getExpressionString() {
    return exprString;
  }

  public String getUsage() {
    return usage;
  }

  public ColumnMetadata getColumnMetadata() {
    return colMeta;
  }

  public ValueSymbol evaluate(Row r, ValueInterface defaultValues)
      throws Exception {
    ValueInterface values = getEvaluationValues(r, defaultValues);
    return expr.evaluateExpr(values);
  }

  public String evaluateStringValue(Row r, ValueInterface defaultValues)
      throws Exception {
    ValueInterface values = getEvaluationValues(r, defaultValues);
    // Throws ClassCastException if the datatype did not produce a StringExpression.
    return ((StringExpression) expr).evaluate(values);
  }

  public double evaluateDoubleValue(Row r, ValueInterface defaultValues)
      throws Exception {
    ValueInterface values = getEvaluationValues(r, defaultValues);
    return ((NumExpression) expr).evaluate(values);
  }

  public long evaluateLongValue(Row r, ValueInterface defaultValues)
      throws Exception {
    ValueInterface values = getEvaluationValues(r, defaultValues);
    // The cast truncates toward zero: 3.9 becomes 3 and -3.9 becomes -3.
    return (long) ((NumExpression) expr).evaluate(values);
  }

  public Geometry evaluateGeometryValue(Row r, ValueInterface defaultValues)
      throws Exception {
    ValueInterface values = getEvaluationValues(r, defaultValues);
    return ((GeometryExpression) expr).evaluate(values);
  }

  public boolean evaluateBooleanValue(Row r, ValueInterface defaultValues)
      throws Exception {
    ValueInterface values = getEvaluationValues(r, defaultValues);
    return ((Predicate) expr).evaluate(values);
  }

  private ValueInterface getEvaluationValues(Row r,
      ValueInterface defaultValues) throws ExprException {
    ValueInterface values = null;

    if (r != null) {
      // if RowMetadata has changed, clear the value index
      if (lastRowMetadata != null && lastRowMetadata != r.getMetadata()) {
        expr.clearValueIndex();
      }

      values = new RowAdapter(r);
      if (defaultValues != null) {
        // The row adapter is given first and the defaults second.
        values = new CascadingAdapter(values, defaultValues);
      }
      lastRowMetadata = r.getMetadata();
    } else {
      // With no row only the defaults are used, possibly null, and lastRowMetadata is left
      // unchanged.
      values = defaultValues;
    }
    return values;
  }
}
