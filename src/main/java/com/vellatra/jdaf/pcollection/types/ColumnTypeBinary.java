package com.vellatra.jdaf.pcollection.types;

/**
 * Index 7: a byte array, such as an image.
 */
public class ColumnTypeBinary extends ColumnType implements ColumnTypeGetable, ColumnTypeSetable {

	private static final long serialVersionUID = 1L;

	ColumnTypeBinary() {
		super(7, "binary");
	}

	public boolean isBinary() {
		return true;
	}

	public Object fromObject(Object o) {
		return isNull(o) ? o : toBytes(o);
	}
}
