/*
 * Returns the distinct values of one column of a database-backed datasource, sorted, as an
 * iterator that owns its connection. The column name is checked against an identifier pattern
 * before it is placed into the SQL text, and the table name is qualified with the schema when
 * needed.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.impl.database.DBConnection;
import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.DBIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.ConnectionCloserIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class DistinctValues extends AbstractDatasourceFunction {
	public DistinctValues() {
		super("distinctvalues");
	}
	public Object evaluateUserdefined(Object[] parm, ValueInterface v)
	throws ExprException {
		this.validate(parm, 2, "datasource, column");
		DBConnection con = null;
		Iterator iter = null;
		try {
			Datasource ds = (Datasource)parm[0];
			String columnName = (String)parm[1];
			// Allows identifiers that start with a letter or underscore, optionally qualified by
			// dots. "t.name" passes, but "name; x" or "1abc" is rejected.
			if (columnName == null || ! columnName.matches("[\\p{L}_][\\p{L}\\p{N}_$#]*(\\.[\\p{L}_][\\p{L}\\p{N}_$#]*)*")) {
				throw new Exception("Invalid column name in DistinctValues function");
			}
			DBContext context = (DBContext)ds.getContext();
			String tableName = context.getTableName();
			String schemaName =  context.getTableSchema();
			String t = null;
			// For example, table "roads" with schema "public" becomes "public.roads", while
			// "other.roads" is left unchanged.
			if (! tableName.contains(".") && schemaName != null && ! schemaName.equals("")) {
				tableName = schemaName + "." + tableName;
			}
			// The endpoint is checked after the DBContext cast, so a non-database datasource may
			// already fail at that cast. Both cases end as an ExprException.
			if (! (ds.getEndpoint() instanceof DBEndpoint)) {
				throw new Exception("Only DB endpoints are supported in DistinctValues function");
			}
			DBEndpoint dbEndpoint = (DBEndpoint)(ds.getEndpoint());
			con = (DBConnection)(dbEndpoint.createConnection());
			// "order by 1" sorts by the single selected column, which is aliased as value.
			String sql = "select distinct " + columnName + " as value from " + tableName + " order by 1";

			iter = new DBIterator(con.getPConnection(), sql, null, dbEndpoint.getSrid(), null);
			iter = new ConnectionCloserIterator(iter, con);
			return iter;
		} catch (Exception e) {
			// Releases whatever was already opened before rethrowing, with the iterator closed
			// before the connection. Errors while closing are ignored so that the original
			// exception is the one reported.
			try {
				if (iter != null) {
					iter.close(); iter = null;
				}
				if (con != null) {
					con.close(); con = null;
				}

			} catch (Exception e2) {}
			return this.throwException(null, e);
		}
	}
}
