/*
 * Column type 6, chosen by ColumnTypes for DATE, TIME and TIMESTAMP columns, with or without time
 * zone; values become Timestamp.
 */
package com.vellatra.jdaf.pcollection.types;

/**
 * Index 6: a java.sql.Timestamp.
 */
public class ColumnTypeTimestamp extends ColumnType implements ColumnTypeGetable, ColumnTypeSetable {

	private static final long serialVersionUID = 1L;

	ColumnTypeTimestamp() {
		super(6, "timestamp");
	}

	public Object fromObject(Object o) {
		return isNull(o) ? o : toTimestamp(o);
	}
}
