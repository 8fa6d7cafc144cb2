package com.vellatra.jdaf.pcollection.types;

import com.vellatra.jdaf.pcollection.Column;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A type whose values can be read from a JDBC result set.
 */
public interface ColumnTypeGetable {
	public Object getResultSetObject(int parameterIndex, ResultSet rs, Column col) throws SQLException;
}
