package com.esri.sde.sdk.client;

/**
 * Part of the in-process replacement of an ArcSDE server (the ArcSDE client,
 * com.esri.sde.sdk.client): what a query, insert, update and delete share, namely the connection,
 * the state they are directed at, and closing.
 */
abstract class SeOperation {

	protected SeConnection conn;
	private boolean closed = false;

	SeOperation(SeConnection conn) throws SeException {
		conn.store();
		this.conn = conn;
	}

	/**
	 * Directs the operation at a state, which must be the state of a version (the default
	 * version's state is the tables' content), read or written whole: the differences id must be
	 * -1. The difference type matters only with a differences id.
	 */
	public void setState(long stateId, SeObjectId differencesId, int differenceType) throws SeException {
		store().checkState(stateId, differencesId);
	}

	public void close() throws SeException {
		closed = true;
	}

	/** The store, while the operation and its connection are open. */
	SeStore store() throws SeException {
		if (closed) {
			throw new SeException(SeError.CLOSED, "The operation is closed", "A closed query, insert, update or delete can't be used");
		}
		return conn.store();
	}

	/** The positions of the named columns in the table; "*" names all columns. */
	static int[] columnIndexes(SeStore.Table t, String[] columns) throws SeException {
		if (columns == null || columns.length == 0) {
			throw new SeException(SeError.BAD_CALL, "No columns given", "Table '" + t.qualifiedName() + "'");
		}
		if (columns.length == 1 && "*".equals(columns[0])) {
			int[] all = new int[t.columns.length];
			for (int i = 0; i < all.length; i++) {
				all[i] = i;
			}
			return all;
		}
		int[] indexes = new int[columns.length];
		for (int i = 0; i < columns.length; i++) {
			String name = columns[i] == null ? "" : columns[i];
			indexes[i] = t.columnIndex(name);
			if (indexes[i] < 0 && name.indexOf('.') >= 0) {
				indexes[i] = t.columnIndex(name.substring(name.lastIndexOf('.') + 1));
			}
			if (indexes[i] < 0) {
				throw new SeException(SeError.NO_COLUMN, "Unknown column '" + name + "'", "Table '" + t.qualifiedName() + "' has no such column");
			}
		}
		return indexes;
	}

	/** The definitions of the columns at the positions. */
	static SeColumnDefinition[] definitions(SeStore.Table t, int[] indexes) {
		SeColumnDefinition[] defs = new SeColumnDefinition[indexes.length];
		for (int i = 0; i < indexes.length; i++) {
			defs[i] = t.columns[indexes[i]];
		}
		return defs;
	}
}
