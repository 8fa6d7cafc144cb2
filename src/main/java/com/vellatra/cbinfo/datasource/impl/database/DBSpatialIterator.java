/*
 * Adds a geometry column name to the database iterator. Closing clears that name, then closes the
 * wrapped iterator.
 */
package com.vellatra.cbinfo.datasource.impl.database;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.util.Properties;

public class DBSpatialIterator extends DBIterator implements SpatialIterator {
	private String geoColumn = null;

	public DBSpatialIterator(PConnection pcon, String sql, String geoColumn, Row inputParameters, int srid, Properties properties) throws Exception {
		super(pcon, sql, inputParameters, srid, properties);
		this.geoColumn = geoColumn;
	}

	protected void finalize() throws Throwable {
		try {
			close();
		} finally {
			super.finalize();
		}
	}

	public String getGeoColumn() {
		return geoColumn;
	}

	/**
	 * Clearing the name first means getGeoColumn returns null after close, even if the parent
	 * close throws.
	 */
	public void close() throws Exception {
		geoColumn = null;
		super.close();
	}
}
