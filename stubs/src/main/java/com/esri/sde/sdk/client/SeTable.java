package com.esri.sde.sdk.client;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a table of the ArcSDE client (com.esri.sde.sdk.client), part of the in-process
 * replacement of an ArcSDE server: creates, describes and drops a table of the connection's
 * store. The name may be plain or qualified (owner.table).
 */
public class SeTable {

	private SeConnection conn;
	private String name;

	public SeTable(SeConnection conn, String name) throws SeException {
		conn.store();
		this.conn = conn;
		this.name = name;
	}

	/**
	 * owner.table of the existing table; for a table not yet created, the name with the
	 * connection's user in front unless an owner is given.
	 */
	public String getQualifiedName() {
		SeStore.Table t = find();
		if (t != null) {
			return t.qualifiedName();
		}
		return name.indexOf('.') >= 0 ? name : conn.getUser() + "." + name;
	}

	/**
	 * The columns in their order.
	 */
	public SeColumnDefinition[] describe() throws SeException {
		SeStore store = conn.store();
		synchronized (store) {
			return store.table(name).columns.clone();
		}
	}

	/**
	 * Creates the table with the given columns, owned by the owner in the name or else by the
	 * connection's user. Fails when the table exists, when there are no columns, or when a column
	 * name is empty or used twice or a type is not one of the codes SeColumnDefinition lists
	 * (raster excepted).
	 */
	public void create(SeColumnDefinition[] columns) throws SeException {
		SeStore store = conn.store();
		String[] parts = name == null ? new String[0] : name.split("\\.");
		if (parts.length == 0 || parts[parts.length - 1].equals("")) {
			throw new SeException(SeError.BAD_CALL, "No table name given", "A table needs a name");
		}
		if (columns == null || columns.length == 0) {
			throw new SeException(SeError.BAD_CALL, "No columns given for table '" + name + "'", "A table needs at least one column");
		}
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < columns.length; i++) {
			String column = columns[i].getName();
			int type = columns[i].getType();
			if (column == null || column.equals("") || !names.add(column.toLowerCase())) {
				throw new SeException(SeError.BAD_CALL, "Column name '" + column + "' is empty or used twice", "Table '" + name + "'");
			}
			if (type < SeColumnDefinition.TYPE_INT16 || type > SeColumnDefinition.TYPE_NCLOB || type == 9) {
				throw new SeException(SeError.BAD_CALL, "Column '" + column + "' has an unknown or unsupported type " + type, "Table '" + name + "'");
			}
		}
		SeStore.Table t = new SeStore.Table();
		t.owner = parts.length > 1 ? parts[parts.length - 2] : conn.getUser();
		t.name = parts[parts.length - 1];
		t.columns = columns.clone();
		store.addTable(t);
	}

	/**
	 * Drops the table with its rows and layer.
	 */
	public void delete() throws SeException {
		SeStore store = conn.store();
		synchronized (store) {
			store.removeTable(store.table(name));
		}
	}

	private SeStore.Table find() {
		try {
			return conn.store().find(name);
		} catch (SeException e) {
			return null;
		}
	}
}
