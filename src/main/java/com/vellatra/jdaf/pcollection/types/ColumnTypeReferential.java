package com.vellatra.jdaf.pcollection.types;

import com.vellatra.jdaf.pcollection.Column;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A type whose column holds a reference to data stored elsewhere, read and written on demand.
 */
public interface ColumnTypeReferential {
	public void getObjectData(Column col) throws SQLException;

	public void setObjectData(Column col) throws SQLException, IOException;
}
