package com.vellatra.jdaf.pcollection.types;

/**
 * Index 0: the type of a column that has none; it holds no value.
 */
public class ColumnTypeNull extends ColumnType {

	private static final long serialVersionUID = 1L;

	private static final ColumnTypeNull instance = new ColumnTypeNull();

	private ColumnTypeNull() {
		super(0, "null");
	}

	public static ColumnTypeNull getInstance() {
		return instance;
	}

	public Object fromObject(Object o) {
		return null;
	}
}
