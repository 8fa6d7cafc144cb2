package com.vellatra.jdaf.pcollection.types;

/**
 * Index 5: a String; numbers, timestamps and geometries (as WKT) are stored as their text.
 */
public class ColumnTypeString extends ColumnType implements ColumnTypeGetable, ColumnTypeSetable {

	private static final long serialVersionUID = 1L;

	ColumnTypeString() {
		super(5, "string");
	}

	public boolean isAlfanumeric() {
		return true;
	}

	public Object fromObject(Object o) {
		return isNull(o) ? o : toString(o);
	}
}
