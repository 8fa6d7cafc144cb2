package com.vellatra.jdaf.pcollection.types;

/**
 * Index 1: a Boolean; integral but not numeric, which is how Column tells a boolean.
 */
public class ColumnTypeBoolean extends ColumnType implements ColumnTypeGetable, ColumnTypeSetable {

	private static final long serialVersionUID = 1L;

	ColumnTypeBoolean() {
		super(1, "boolean");
	}

	public boolean isIntegral() {
		return true;
	}

	public Object fromObject(Object o) {
		return isNull(o) ? o : Boolean.valueOf(toBoolean(o));
	}
}
