/*
 * Column type 2, chosen by ColumnTypes for REAL, FLOAT, DOUBLE and for NUMERIC with decimals,
 * unknown precision or over 18 digits.
 */
package com.vellatra.jdaf.pcollection.types;

/**
 * Index 2: a Double.
 */
public class ColumnTypeDouble extends ColumnType implements ColumnTypeGetable, ColumnTypeSetable {

	private static final long serialVersionUID = 1L;

	ColumnTypeDouble() {
		super(2, "double");
	}

	public boolean isNumeric() {
		return true;
	}

	public Object fromObject(Object o) {
		// A value isNull accepts is returned unconverted.
		return isNull(o) ? o : Double.valueOf(toDouble(o));
	}
}
