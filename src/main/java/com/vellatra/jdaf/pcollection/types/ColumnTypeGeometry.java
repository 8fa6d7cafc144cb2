package com.vellatra.jdaf.pcollection.types;

/**
 * Index 9: a JTS Geometry, read from WKT text or WKB bytes and bound as WKT.
 */
public class ColumnTypeGeometry extends ColumnType implements ColumnTypeGetable, ColumnTypeSetable {

	private static final long serialVersionUID = 1L;

	ColumnTypeGeometry() {
		super(9, "geometry");
	}

	public Object fromObject(Object o) {
		return isNull(o) ? o : toGeometry(o);
	}
}
