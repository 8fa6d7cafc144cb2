package com.esri.sde.sdk.client;

import java.util.Calendar;

/**
 * Stand-in for a row of the ArcSDE client (com.esri.sde.sdk.client), part of the in-process
 * replacement of an ArcSDE server: a row fetched by an SeQuery, or the row an SeInsert or SeUpdate
 * is to write. Columns are addressed by their position among the columns the query, insert or
 * update names.
 * <p>
 * Values are kept by column type: Short (INT16), Integer (INT32), Long (INT64), Float (FLOAT32),
 * Double (FLOAT64), String (the string, text and uuid types), Calendar (DATE) and SeShape (SHAPE).
 * A setter takes only its own column types; a getter reads any stored value that converts.
 */
public class SeRow {

	/** Indicator of a column that holds a value; a null column has another. */
	private static final int VALUE = 2;
	private static final int NULL_VALUE = 1;

	private SeColumnDefinition[] columns;
	private Object[] values;

	SeRow(SeColumnDefinition[] columns, Object[] values) {
		this.columns = columns;
		this.values = values;
	}

	Object[] values() {
		return values;
	}

	public int getNumColumns() {
		return columns.length;
	}

	public SeColumnDefinition getColumnDef(int index) throws SeException {
		check(index);
		return columns[index];
	}

	/**
	 * 2 when the column holds a value, 1 when it is null.
	 */
	public int getIndicator(int index) throws SeException {
		check(index);
		return values[index] != null ? VALUE : NULL_VALUE;
	}

	public Short getShort(int index) throws SeException {
		Number n = number(index);
		return n == null ? null : Short.valueOf(n.shortValue());
	}

	public Integer getInteger(int index) throws SeException {
		Number n = number(index);
		return n == null ? null : Integer.valueOf(n.intValue());
	}

	public Long getLong(int index) throws SeException {
		Number n = number(index);
		return n == null ? null : Long.valueOf(n.longValue());
	}

	public Double getDouble(int index) throws SeException {
		Number n = number(index);
		return n == null ? null : Double.valueOf(n.doubleValue());
	}

	public String getString(int index) throws SeException {
		return text(index);
	}

	public String getNString(int index) throws SeException {
		return text(index);
	}

	public String getUuid(int index) throws SeException {
		return text(index);
	}

	/**
	 * A copy of the date, or null.
	 */
	public Calendar getTime(int index) throws SeException {
		Object v = value(index, Calendar.class);
		return v == null ? null : (Calendar) ((Calendar) v).clone();
	}

	/**
	 * A copy of the shape, or null.
	 */
	public SeShape getShape(int index) throws SeException {
		Object v = value(index, SeShape.class);
		return v == null ? null : ((SeShape) v).copy();
	}

	public void setShort(int index, Short value) throws SeException {
		set(index, value, SeColumnDefinition.TYPE_INT16, -1);
	}

	public void setInteger(int index, Integer value) throws SeException {
		set(index, value, SeColumnDefinition.TYPE_INT32, -1);
	}

	public void setLong(int index, Long value) throws SeException {
		set(index, value, SeColumnDefinition.TYPE_INT64, -1);
	}

	public void setFloat(int index, Float value) throws SeException {
		set(index, value, SeColumnDefinition.TYPE_FLOAT32, -1);
	}

	public void setDouble(int index, Double value) throws SeException {
		set(index, value, SeColumnDefinition.TYPE_FLOAT64, -1);
	}

	/**
	 * For STRING, CLOB, UUID and XML columns; a string longer than the column's size fails.
	 */
	public void setString(int index, String value) throws SeException {
		check(index);
		int type = columns[index].getType();
		int t = type == SeColumnDefinition.TYPE_CLOB || type == SeColumnDefinition.TYPE_UUID || type == SeColumnDefinition.TYPE_XML ? type
				: SeColumnDefinition.TYPE_STRING;
		set(index, value, t, -1);
	}

	/**
	 * For NSTRING and NCLOB columns; a string longer than the column's size fails.
	 */
	public void setNString(int index, String value) throws SeException {
		set(index, value, SeColumnDefinition.TYPE_NSTRING, SeColumnDefinition.TYPE_NCLOB);
	}

	/**
	 * Keeps a copy of the date.
	 */
	public void setTime(int index, Calendar value) throws SeException {
		set(index, value == null ? null : (Calendar) value.clone(), SeColumnDefinition.TYPE_DATE, -1);
	}

	/**
	 * Keeps a copy of the shape.
	 */
	public void setShape(int index, SeShape value) throws SeException {
		set(index, value == null ? null : value.copy(), SeColumnDefinition.TYPE_SHAPE, -1);
	}

	private void check(int index) throws SeException {
		if (index < 0 || index >= columns.length) {
			throw new SeException(SeError.BAD_CALL, "No column " + index + " in the row", "The row has " + columns.length + " columns");
		}
	}

	/** Stores the value when the column is of one of the two types. */
	private void set(int index, Object value, int type, int otherType) throws SeException {
		check(index);
		SeColumnDefinition def = columns[index];
		if (def.getType() != type && def.getType() != otherType) {
			throw new SeException(SeError.BAD_VALUE, "Column '" + def.getName() + "' of type " + def.getType() + " can't take a value of type " + type,
					"The setter does not match the column type");
		}
		if (value instanceof String && def.getSize() > 0 && ((String) value).length() > def.getSize()) {
			throw new SeException(SeError.BAD_VALUE, "Value too long for column '" + def.getName() + "'", "The column takes at most " + def.getSize()
					+ " characters, the value has " + ((String) value).length());
		}
		values[index] = value;
	}

	/** The stored value, which must be of the given kind, or null. */
	private Object value(int index, Class<?> kind) throws SeException {
		check(index);
		Object v = values[index];
		if (v != null && !kind.isInstance(v)) {
			throw new SeException(SeError.BAD_VALUE, "Column '" + columns[index].getName() + "' does not hold a " + kind.getSimpleName(),
					"The getter does not match the column type");
		}
		return v;
	}

	private Number number(int index) throws SeException {
		return (Number) value(index, Number.class);
	}

	/** A string value, or another value as text; null for null. */
	private String text(int index) throws SeException {
		check(index);
		Object v = values[index];
		if (v instanceof SeShape || v instanceof byte[]) {
			throw new SeException(SeError.BAD_VALUE, "Column '" + columns[index].getName() + "' does not hold text", "The getter does not match the column type");
		}
		return v == null ? null : v.toString();
	}
}
