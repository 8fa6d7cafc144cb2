package com.esri.sde.sdk.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an update of the ArcSDE client (com.esri.sde.sdk.client), part of the in-process
 * replacement of an ArcSDE server: toTable names the table, the columns to set and the where
 * clause of the rows to change (null for all rows), getRowToSet gives the row of new values, and
 * execute writes them into every matching row.
 */
public class SeUpdate extends SeOperation {

	private SeStore.Table table = null;
	private int[] indexes = null;
	private SeWhere where = null;
	private SeRow row = null;

	public SeUpdate(SeConnection conn) throws SeException {
		super(conn);
	}

	public void toTable(String tableName, String[] columns, String where) throws SeException {
		SeStore store = store();
		synchronized (store) {
			table = store.table(tableName);
			indexes = columnIndexes(table, columns);
			this.where = new SeWhere(where, table.columnNames());
			row = new SeRow(definitions(table, indexes), new Object[indexes.length]);
		}
	}

	public SeRow getRowToSet() throws SeException {
		store();
		if (row == null) {
			throw new SeException(SeError.BAD_CALL, "No table given", "Call toTable before getRowToSet");
		}
		return row;
	}

	/**
	 * Sets the columns in all matching rows. The rows are chosen before any is changed, and
	 * nothing changes when a column that takes no nulls would become null.
	 */
	public void execute() throws SeException {
		SeStore store = store();
		getRowToSet();
		synchronized (store) {
			if (store.find(table.qualifiedName()) != table) {
				throw new SeException(SeError.NO_TABLE, "Table '" + table.qualifiedName() + "' was dropped", "The table went before the update ran");
			}
			Object[] set = row.values();
			List<Object[]> changed = new ArrayList<Object[]>();
			for (int r = 0; r < table.rows.size(); r++) {
				if (where.matches(table.rows.get(r))) {
					Object[] values = table.rows.get(r).clone();
					for (int i = 0; i < indexes.length; i++) {
						values[indexes[i]] = set[i];
					}
					table.checkNulls(values);
					changed.add(values);
				} else {
					changed.add(null);
				}
			}
			for (int r = 0; r < changed.size(); r++) {
				if (changed.get(r) != null) {
					table.rows.set(r, changed.get(r));
				}
			}
			store.changed();
		}
	}
}
