/*
 * Column type 4, chosen by ColumnTypes for BIGINT and for NUMERIC without decimals of 10 to 18
 * digits, too wide for int.
 */
package com.vellatra.jdaf.pcollection.types;

/**
 * Index 4: a 64 bit Long.
 */
public class ColumnTypeLong extends ColumnType implements ColumnTypeGetable, ColumnTypeSetable {

	private static final long serialVersionUID = 1L;

	ColumnTypeLong() {
		super(4, "long");
	}

	public boolean isIntegral() {
		return true;
	}

	public boolean isNumeric() {
		return true;
	}

	public Object fromObject(Object o) {
		// Null values pass through unconverted.
		return isNull(o) ? o : Long.valueOf(toLong(o));
	}
}
