/*
 * Column type 3, chosen by ColumnTypes for TINYINT, SMALLINT, INTEGER and NUMERIC without decimals
 * up to 9 digits; numeric and integral, unlike boolean.
 */
package com.vellatra.jdaf.pcollection.types;

/**
 * Index 3: a 32 bit Integer.
 */
public class ColumnTypeInt extends ColumnType implements ColumnTypeGetable, ColumnTypeSetable {

	private static final long serialVersionUID = 1L;

	ColumnTypeInt() {
		super(3, "int");
	}

	public boolean isIntegral() {
		return true;
	}

	public boolean isNumeric() {
		return true;
	}

	public Object fromObject(Object o) {
		// Null values pass through unconverted.
		return isNull(o) ? o : Integer.valueOf(toInt(o));
	}
}
