package com.vellatra.jdaf.pcollection.types;

/**
 * Index 10: any object, stored as it is given.
 */
public class ColumnTypeObject extends ColumnType implements ColumnTypeGetable, ColumnTypeSetable {

	private static final long serialVersionUID = 1L;

	ColumnTypeObject() {
		super(10, "object");
	}

	public Object fromObject(Object o) {
		return o;
	}
}
