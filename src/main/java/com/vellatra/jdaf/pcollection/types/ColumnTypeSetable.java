package com.vellatra.jdaf.pcollection.types;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A type whose values can be bound to a prepared statement; the int variant binds SQL NULL of
 * that JDBC type.
 */
public interface ColumnTypeSetable {
	public void setStatementObject(int parameterIndex, PreparedStatement stmt, Object o) throws SQLException;

	public void setStatementObject(int parameterIndex, PreparedStatement stmt, int jtype) throws SQLException;
}
