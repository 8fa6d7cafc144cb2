/*
 * Wraps a DBRowIterator, checking the connection and SQL first and passing the SRID on to it. Once
 * closed, hasNext gives false and next gives null.
 */
package com.vellatra.cbinfo.datasource.impl.database;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.rowstorage.pub.RowstorageSQLException;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.util.Properties;

/**
 *
 * This class is an iterator that wraps DBRowIterator object
 *
 */
public class DBIterator implements Iterator {
	private DBRowIterator iterator = null;

	/**
	 * Rejects a null or disconnected connection and a null or empty SQL string before any inner
	 * iterator is made.
	 */
	public DBIterator(PConnection pcon, String sql,Row inputParameters, int srid, Properties properties) throws Exception {
		if (pcon == null || !pcon.isConnected())
			throw new Exception("PConnection object is null or not connected");
		if (sql == null || sql.length() == 0)
			throw new Exception("SQL statement missing");
		this.iterator = new DBRowIterator(pcon, sql, inputParameters, properties);
		this.iterator.setSrid(srid);
	}

	protected void finalize() throws Throwable {
		try {
			close();
		} finally {
			super.finalize();
		}
	}

	public void reset() throws Exception, RowstorageSQLException {
		iterator.reset();
	}

	/**
	 * Nulling the field makes a repeated close, such as the one from finalize, do nothing.
	 */
	public void close() throws Exception {
		if (iterator != null) {
			iterator.close();
			iterator = null;
		}
	}

	public boolean hasNext() throws Exception {
		if (iterator == null)
			return false;
		else
			return iterator.hasNext();
	}

	/**
	 * Calling hasNext first lets the inner iterator run its query on first use.
	 */
	public Object next() throws Exception {
		if (hasNext())
			return iterator.next();
		else
			return null;
	}

	public void setColumnRenames(Properties columnRenames) {
		iterator.setColumnRenames(columnRenames);
	}
}
