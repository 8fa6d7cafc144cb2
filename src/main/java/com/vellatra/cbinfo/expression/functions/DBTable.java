/*
 * Expression function that returns table metadata from the DBContext that getDBContext resolves
 * for a datasource name. With one argument it returns the table name; a second argument picks
 * name, schema, geometry column, primary key column or the schema-qualified name. A wrong argument
 * count or an unknown attribute raises a usage error.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class DBTable extends AbstractDBFunction {

	private String name = "dbtable";
	private static final int PARM_COUNT = 2;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getReturnType() {
		return "java.lang.String";
	}

	/**
	 * 
	 * @param parm
	 * @param v
	 * @return String
	 * @throws ExprException
	 */
	@Override
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		// The count check and throwSyntaxError sit inside this try, so usage errors are also
		// caught and rethrown as an ExprException with code 3 whose message embeds the usage text.
		try {
			// Check parameter count
			if (parm.length < 1 || parm.length > PARM_COUNT)
				throwSyntaxError();

			// Get context
			DBContext context = getDBContext((String) parm[0], v);

			// Return name
			if (parm.length == 1)
				return context.getTableName();

			// Return specified attribute
			String attribute = ((String) parm[1]).trim().toLowerCase();
			// The attribute is trimmed and lowercased, so " Schema " matches "schema"; "name",
			// "table" and "tablename" are synonyms.
			if (attribute.equals("name") || attribute.equals("table") || attribute.equals("tablename"))
				return context.getTableName();
			else if (attribute.equals("schema"))
				return context.getTableSchema();
			else if (attribute.equals("geometrycolumn"))
				return context.getTableGeoColumn();
			else if (attribute.equals("pkcolumn"))
				return context.getTablePkColumn();
			else if (attribute.equals("qualifiedname")) {
				String t = context.getTableName();
				String s = context.getTableSchema();
				t = (t == null ? "" : t);
				s = (s == null ? "" : s);
				// Example: table "roads" with schema "public" gives "public.roads"; table
				// "gis.roads" is returned as is; a null schema gives "roads"; both null give "".
				if (t.contains(".") || s.length() == 0)
					// t has it own schema information or s is empty: return t
					return t;
				else
					// Return s.t
					return s + "." + t;
			} else
				throwSyntaxError();

			// Should never be reached
			return null;
		} catch (Exception e) {
			// The original stack trace is copied onto the wrapper so the failure point stays
			// visible.
			ExprException e2 = new ExprException(3, "Error in function '" + name + "'. " + e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}

	// Throws syntax error
	private void throwSyntaxError() throws ExprException {
		throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " + "Usage: datasource [,'name' | 'schema' | 'geometrycolumn' | 'pkcolumn']");
	}
}
