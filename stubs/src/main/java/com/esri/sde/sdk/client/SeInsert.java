package com.esri.sde.sdk.client;

/**
 * Stand-in for an insert of the ArcSDE client (com.esri.sde.sdk.client), part of the in-process
 * replacement of an ArcSDE server: intoTable names the table and columns, getRowToSet gives the
 * row to fill, and each execute adds that row to the table; the columns not named are null.
 */
public class SeInsert extends SeOperation {

	private SeStore.Table table = null;
	private int[] indexes = null;
	private SeRow row = null;

	public SeInsert(SeConnection conn) throws SeException {
		super(conn);
	}

	public void intoTable(String tableName, String[] columns) throws SeException {
		SeStore store = store();
		synchronized (store) {
			table = store.table(tableName);
			indexes = columnIndexes(table, columns);
			row = new SeRow(definitions(table, indexes), new Object[indexes.length]);
		}
	}

	/**
	 * Write mode lets a server buffer rows between executes; here every execute writes its row at
	 * once, so there is nothing to switch.
	 */
	public void setWriteMode(boolean writeMode) {
	}

	public SeRow getRowToSet() throws SeException {
		store();
		if (row == null) {
			throw new SeException(SeError.BAD_CALL, "No table given", "Call intoTable before getRowToSet");
		}
		return row;
	}

	/**
	 * Adds the row; fails when a column that takes no nulls is left null.
	 */
	public void execute() throws SeException {
		SeStore store = store();
		getRowToSet();
		synchronized (store) {
			if (store.find(table.qualifiedName()) != table) {
				throw new SeException(SeError.NO_TABLE, "Table '" + table.qualifiedName() + "' was dropped", "The table went before the insert ran");
			}
			Object[] values = new Object[table.columns.length];
			Object[] set = row.values();
			for (int i = 0; i < indexes.length; i++) {
				values[indexes[i]] = set[i];
			}
			table.checkNulls(values);
			table.rows.add(values);
			store.changed();
		}
	}
}
