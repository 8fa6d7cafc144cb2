/*
 * Opens a database table or query as a spatial iterator. The endpoint name is looked up in the
 * datasource manager, and a PConnection is created from the endpoint's type, connect string and
 * credentials. A DBSpatialIterator is then built over the resulting SQL. After a successful return
 * the connection stays open; it is closed here only when building the iterator fails.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.DBSpatialIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.rowstorage.server.DBUtil;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class Table extends AbstractDatasourceFunction {

	public Table() {
		super("table");
	}

	@Override
	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
		validate(parm,2,"endpointname, tablename|sqlSelect [, geocolumn]");
		try
		{
			String endpointName = (String) parm[0];
			String tableName = (String) parm[1];
			
			String geoColumn = parm.length>2 ? (String) parm[2] : null;
			
			// The named endpoint must be a DBEndpoint, because any other endpoint type throws
			// ClassCastException at this cast.
			DBEndpoint endpoint = (DBEndpoint) getDatasourceManager(v).getEndpoint(endpointName);
			PConnection pcon = DBUtil.createConnection(endpoint.getDbType(), endpoint.getConnect(), endpoint.getUser(), endpoint.getPassword());
			
			DBSpatialIterator iter;
			try
			{
				// Input that starts with "select " in any letter case is used as SQL, so "SELECT
				// id FROM roads" passes through unchanged. Any other input is treated as a table
				// name, so "roads" becomes "select * from roads".
				String sql = tableName.toLowerCase().startsWith("select ") ? tableName : "select * from "+tableName;
				iter = new DBSpatialIterator(pcon, sql, geoColumn, null, 0, null);
			}
			catch (Exception e)
			{
				// The connection is closed before rethrowing so that a failed query does not leave
				// it open. The outer catch then reports the error.
				pcon.close();
				throw e;
			}
	
			return iter;
		}
		catch (Exception e)
		{
			throwException(null, e);
			return null;
		}		
	}
}
