/*
 * Runs one named command on one named datasource per doExecute call. The command input is the
 * caller's input row, a master row and a row of computed key columns. Keys are name and expression
 * pairs added through addKey; their column metadata is built on first use and rebuilt after any
 * later addKey. Each call looks up the datasource, opens a connection, executes the command and
 * closes the connection in finally, even on failure.
 */
package com.vellatra.cbinfo.datasource.execute;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.jdaf.expression.Expression;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Vector;

public class Execute {
	private String datasourceName = null;
	private String commandName = null;
	/**
	 * Holds Key objects in insertion order, which fixes the column order of the key row.
	 */
	private Vector keys = new Vector();
	private RowMetadata keyMetadata = null;
	private DatasourceManager dm = null;

	// ---------------------------------------------------------
	public Execute(DatasourceManager dm, String datasourceName, String commandName) throws Exception {
		this.datasourceName = datasourceName;
		this.commandName = commandName;
		this.dm = dm;
	}

	// ---------------------------------------------------------
	public void addKey(String key, Expression expr) {
		keys.add(new Key(key, expr));
		// Drops the cached metadata so the next createKeyRow includes the new key.
		keyMetadata = null;
	}

	// ---------------------------------------------------------
	public void doExecute(Row masterRow, Row input) throws Exception {
		// The datasource is looked up on every call, so changes made in the manager between calls
		// take effect.
		Datasource ds = dm.getDatasource(datasourceName);
		Command command = ds.getCommand(commandName);
		Object context = ds.getContext();
		Endpoint endpoint = ds.getEndpoint();

		Connection con = null;

		try {
			con = endpoint.createConnection();
			Row keyRow = createKeyRow(masterRow, input);

			// The command sees the input row composed with the master row and the key columns.
			Row inputRow = Row.compose(input, Row.compose(masterRow, keyRow));

			con.execute(command, context, inputRow);

		}
		catch (Exception e) {
			// The message names the datasource and the command; the original exception is kept as
			// the cause.
			throw new Exception("Error executing datasource '" + datasourceName + "'. " + commandName + ": " + e.getMessage(), e);
		}
		finally {
			if (con != null) {
				// A close failure thrown here would replace any exception already in flight from
				// the try block.
				con.close();
				con = null;
			}

			ds = null;
			command = null;
			context = null;
			endpoint = null;
		}

	}

	// ---------------------------------------------------------
	private void createKeyMetadata() {
		keyMetadata = new RowMetadata(0);

		for (int i = 0; i < keys.size(); i++) {
			Key k = (Key) keys.get(i);
			// Each key's column type follows the class of its expression; for example, a
			// NumExpression key "amount" becomes a type-2 column.
			int type = 0;

			// column type codes: 2 = number, 1 = boolean, 5 = string
			if (k.expr instanceof NumExpression)
				type = 2;
			else if (k.expr instanceof Predicate)
				type = 1;
			else
				type = 5;

			keyMetadata.add(new ColumnMetadata(k.key, type));
		}

	}

	// ---------------------------------------------------------
	private Row createKeyRow(Row masterRow, Row input) throws Exception {
		if (keyMetadata == null)
			createKeyMetadata();

		Row keyRow = keyMetadata.createRow();

		// Keys are evaluated against input and masterRow only, so one key expression cannot read
		// another key's value.
		Row r = Row.compose(input, masterRow);

		for (int i = 0; i < keys.size(); i++) {
			Key k = (Key) keys.get(i);

			// The branch order matches createKeyMetadata, so each value is written with the type
			// its column was created with.
			if (k.expr instanceof NumExpression) {
				double d = k.expr.toNumExpression().evaluate(new RowAdapter(r));
				keyRow.column(k.key).set(d);
			}
			else if (k.expr instanceof Predicate) {
				boolean b = k.expr.toPredicate().evaluate(new RowAdapter(r));
				keyRow.column(k.key).set(b);
			}
			else {
				String s = k.expr.toStringExpression().evaluate(new RowAdapter(r));
				keyRow.column(k.key).set(s);
			}

		}
		return keyRow;
	}

	// =========================================================
	private class Key {
		String key = null;
		Expression expr = null;

		public Key(String key, Expression expr) {
			this.key = key;
			this.expr = expr;
		}

	}
}
