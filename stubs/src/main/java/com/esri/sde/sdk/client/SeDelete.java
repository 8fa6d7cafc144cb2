package com.esri.sde.sdk.client;

/**
 * Stand-in for a delete of the ArcSDE client (com.esri.sde.sdk.client), part of the in-process
 * replacement of an ArcSDE server: fromTable deletes the rows of the table that meet the where
 * clause, or all rows when it is null.
 */
public class SeDelete extends SeOperation {

	public SeDelete(SeConnection conn) throws SeException {
		super(conn);
	}

	public void fromTable(String tableName, String where) throws SeException {
		SeStore store = store();
		synchronized (store) {
			SeStore.Table table = store.table(tableName);
			SeWhere w = new SeWhere(where, table.columnNames());
			boolean[] gone = new boolean[table.rows.size()];
			for (int r = 0; r < gone.length; r++) {
				gone[r] = w.matches(table.rows.get(r));
			}
			for (int r = gone.length - 1; r >= 0; r--) {
				if (gone[r]) {
					table.rows.remove(r);
				}
			}
			store.changed();
		}
	}
}
