package com.vellatra.jdaf.pcollection.types;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A type whose value is read and written through its own SQL, given the connection and the row.
 */
public interface ColumnTypeCustomObject {
	public Object getObject(Connection con, Row row, Column col) throws SQLException;

	public void setObject(Connection con, Row row, Column col) throws SQLException;
}
