/*
 * Maps one output column by evaluating a parsed expression against an input row. setTypeMapping
 * picks the expression class from the column type's flags and rebuilds the column metadata. Each
 * evaluate method first builds a value source through getEvaluationValues and then calls the
 * expression. The typed evaluate methods cast the expression to one subclass, so the caller must
 * pick the one that matches the column type.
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
	public static final String MAPPINGTYPE_TODATASOURCE = "to-datasource";
	public static final String MAPPINGTYPE_FROMDATASOURCE = "from-datasource";
	public static final String MAPPINGTYPE_DATASOURCEMETADATA = "datasource-metadata";

	private String name = null;
	private int datatype = 0;
	private Expression expr = null;
	private ColumnMetadata colMeta = null;
	private String usage = null;
	/**
	 * Compared by reference to the next row's metadata to decide whether the expression's cached
	 * column index must be cleared.
	 */
	private RowMetadata lastRowMetadata = null;
	/**
	 * When null, setTypeMapping sets it to the column name, so the expression text is then the
	 * name itself.
	 */
	private String exprString = null;

	/**
	 * A blank or whitespace-only usage is stored as null, which RowMapper treats as matching every
	 * usage.
	 */
	public ColumnMapper(String name, String exprString, int datatype, String usage) throws Exception {
		this.name = name;
		this.exprString = exprString;
		setTypeMapping(datatype);
		if (usage != null) {
			this.usage = usage.trim();
			if (this.usage.equals(""))
				this.usage = null;
		}
	}

	/**
	 * The order of the tests decides the expression class: integral and numeric gives
	 * NumExpression, integral but not numeric gives Predicate, any other numeric type gives
	 * NumExpression, geometry gives GeometryExpression, and anything else gives StringExpression.
	 * It may be called again through setColumnType, which replaces expr and colMeta but keeps
	 * exprString.
	 */
	private void setTypeMapping(int datatype) throws ExprException {
		this.datatype = datatype;
		if (exprString == null)
			exprString = name;

		ColumnType ct = ColumnTypes.getInstance().Type(datatype);
		if (ct.isAlfanumeric()) {
			expr = new StringExpression(exprString);
		} else if (ct.isIntegral()) {
			if (ct.isNumeric())
				expr = new NumExpression(exprString);
			else
				expr = new Predicate(exprString);
		} else if (ct.isNumeric()) {
			expr = new NumExpression(exprString);
		} else if (ct instanceof ColumnTypeGeometry) {
			expr = new GeometryExpression(exprString, false);
		} else {
			expr = new StringExpression(exprString);
		}
		// Built fresh on each call, so metadata that a caller cached before a type change still
		// holds the old ColumnMetadata object.
		colMeta = new ColumnMetadata(name, datatype);
	}

	public ColumnMapper(ColumnMetadata cm, String exprString, String usage) throws Exception {
		this(cm.getName(), exprString, cm.getType().getIndex(), usage);
	}

	public void setColumnType(int datatype) throws Exception {
		setTypeMapping(datatype);
	}

	/**
	 * getName and the evaluate methods read colMeta and expr, so the mapper cannot be used after
	 * close.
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

	/**
	 * Returns the untyped result; RowMapper uses it to infer a column type before any typed
	 * evaluation.
	 */
	public ValueSymbol evaluate(Row r, ValueInterface defaultValues) throws Exception {
		ValueInterface values = getEvaluationValues(r, defaultValues);
		return expr.evaluateExpr(values);
	}

	public String evaluateStringValue(Row r, ValueInterface defaultValues) throws Exception {
		ValueInterface values = getEvaluationValues(r, defaultValues);
		return ((StringExpression) expr).evaluate(values);
	}

	public double evaluateDoubleValue(Row r, ValueInterface defaultValues) throws Exception {
		ValueInterface values = getEvaluationValues(r, defaultValues);
		return ((NumExpression) expr).evaluate(values);
	}

	public long evaluateLongValue(Row r, ValueInterface defaultValues) throws Exception {
		ValueInterface values = getEvaluationValues(r, defaultValues);
		// The cast truncates toward zero: 3.9 becomes 3 and -3.9 becomes -3.
		return (long) ((NumExpression) expr).evaluate(values);
	}

	public Geometry evaluateGeometryValue(Row r, ValueInterface defaultValues) throws Exception {
		ValueInterface values = getEvaluationValues(r, defaultValues);
		return ((GeometryExpression) expr).evaluate(values);
	}

	public boolean evaluateBooleanValue(Row r, ValueInterface defaultValues) throws Exception {
		ValueInterface values = getEvaluationValues(r, defaultValues);
		return ((Predicate) expr).evaluate(values);
	}

	/**
	 * With a null row, the defaults alone are used, and they may themselves be null. With a row,
	 * the row adapter is passed first and the defaults second to the CascadingAdapter.
	 */
	private ValueInterface getEvaluationValues(Row r, ValueInterface defaultValues) throws ExprException {
		ValueInterface values = null;
		if (r != null) {
			// The comparison is by reference; on the first call lastRowMetadata is null, so
			// nothing is cleared.
			if (lastRowMetadata != null && lastRowMetadata != r.getMetadata()) {
				expr.clearValueIndex();
			}
			values = new RowAdapter(r);
			if (defaultValues != null) {
				values = new CascadingAdapter(values, defaultValues);
			}
			lastRowMetadata = r.getMetadata();
		} else
			values = defaultValues;
		return values;
	}
}
