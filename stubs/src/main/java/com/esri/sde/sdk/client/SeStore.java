package com.esri.sde.sdk.client;

import com.vividsolutions.jts.geom.Envelope;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the in-process replacement of an ArcSDE server (the ArcSDE client,
 * com.esri.sde.sdk.client): the content of one database, that is the tables with their rows and
 * layers, and the versions. There is one store per server, instance (or port) and database, kept
 * in memory for the life of the JVM and shared by every SeConnection made with those settings.
 * <p>
 * When the system property sde.store.dir names a directory, a store is read from a file there
 * when it is first opened, and written back whenever a connection to it commits or closes after
 * a change.
 * <p>
 * A table belongs to the user who created it, and its qualified name is owner.table. Table names
 * are unique in a database and found without case, with or without the owner (or
 * database.owner) in front.
 */
class SeStore implements Serializable {

	private static final long serialVersionUID = 1L;

	static final String DIR_PROPERTY = "sde.store.dir";

	private static final Map<String, SeStore> STORES = new HashMap<String, SeStore>();

	/** One table; its layer, if it has one, is its spatial column. */
	static class Table implements Serializable {
		private static final long serialVersionUID = 1L;

		String owner;
		String name;
		SeColumnDefinition[] columns;
		List<Object[]> rows = new ArrayList<Object[]>();
		String spatialColumn = null;
		int shapeTypes = 0;
		SeCoordinateReference coordRef = null;

		String qualifiedName() {
			return owner + "." + name;
		}

		String[] columnNames() {
			String[] names = new String[columns.length];
			for (int i = 0; i < columns.length; i++) {
				names[i] = columns[i].getName();
			}
			return names;
		}

		/** The column's position, found without case, or -1. */
		int columnIndex(String column) {
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].getName().equalsIgnoreCase(column)) {
					return i;
				}
			}
			return -1;
		}

		/** Fails when a column that takes no nulls is null in the row. */
		void checkNulls(Object[] values) throws SeException {
			for (int i = 0; i < values.length; i++) {
				if (values[i] == null && !columns[i].allowsNulls()) {
					throw new SeException(SeError.BAD_VALUE, "Column '" + columns[i].getName() + "' can't be null", "Table '" + qualifiedName() + "'");
				}
			}
		}

		/** The envelope of all shapes in the layer's column; a null envelope when there are none. */
		Envelope extent() {
			Envelope env = new Envelope();
			int col = columnIndex(spatialColumn);
			for (int i = 0; col >= 0 && i < rows.size(); i++) {
				SeShape shape = (SeShape) rows.get(i)[col];
				if (shape != null) {
					env.expandToInclude(shape.envelope());
				}
			}
			return env;
		}
	}

	private transient String file = null;
	private transient boolean changed = false;

	private Map<String, Table> tables = new LinkedHashMap<String, Table>();
	private List<SeVersion> versions = new ArrayList<SeVersion>();

	private SeStore() {
		versions.add(new SeVersion("DEFAULT", "sde", 1L));
	}

	/**
	 * The store of the given settings, made or read from the store directory the first time.
	 */
	static synchronized SeStore open(String server, String instance, String database) throws SeException {
		String key = (server == null ? "" : server.toLowerCase()) + "_" + (instance == null ? "" : instance) + "_"
				+ (database == null ? "" : database.toLowerCase());
		SeStore store = STORES.get(key);
		if (store == null) {
			String dir = System.getProperty(DIR_PROPERTY);
			String file = null;
			if (dir != null && !dir.equals("")) {
				file = new File(dir, key.replaceAll("[^A-Za-z0-9._-]", "_") + ".ser").getPath();
			}
			if (file != null && new File(file).exists()) {
				try {
					ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
					try {
						store = (SeStore) in.readObject();
					} finally {
						in.close();
					}
				} catch (Exception e) {
					throw new SeException(SeError.IO, "Can't read the store file '" + file + "'", e.toString());
				}
			} else {
				store = new SeStore();
			}
			store.file = file;
			STORES.put(key, store);
		}
		return store;
	}

	/** The table of the name, or null when there is none. */
	synchronized Table find(String name) {
		if (name == null) {
			return null;
		}
		String[] parts = name.split("\\.");
		Table t = tables.get(parts[parts.length - 1].toLowerCase());
		if (t != null && parts.length > 1 && !parts[parts.length - 2].equalsIgnoreCase(t.owner)) {
			return null;
		}
		return t;
	}

	/** The table of the name; fails when there is none. */
	synchronized Table table(String name) throws SeException {
		Table t = find(name);
		if (t == null) {
			throw new SeException(SeError.NO_TABLE, "Table '" + name + "' does not exist", "No table of that name in this database");
		}
		return t;
	}

	synchronized void addTable(Table t) throws SeException {
		if (tables.containsKey(t.name.toLowerCase())) {
			throw new SeException(SeError.TABLE_EXISTS, "Table '" + t.name + "' already exists", "A table of that name is in this database");
		}
		tables.put(t.name.toLowerCase(), t);
		changed();
	}

	synchronized void removeTable(Table t) {
		tables.remove(t.name.toLowerCase());
		changed();
	}

	/** The versions the where clause (on the columns name, owner and state_id) selects. */
	synchronized SeVersion[] versions(String where) throws SeException {
		SeWhere w = new SeWhere(where, new String[] { "name", "owner", "state_id" });
		List<SeVersion> found = new ArrayList<SeVersion>();
		for (int i = 0; i < versions.size(); i++) {
			SeVersion v = versions.get(i);
			if (w.matches(new Object[] { v.getName(), v.getOwner(), Long.valueOf(v.getStateId()) })) {
				found.add(v);
			}
		}
		return found.toArray(new SeVersion[found.size()]);
	}

	/**
	 * Checks a state given to setState: it must be the state of a version, and the whole state is
	 * read or written (no differences id, which is -1).
	 */
	synchronized void checkState(long stateId, SeObjectId differencesId) throws SeException {
		if (differencesId != null && differencesId.longValue() != -1L) {
			throw new SeException(SeError.NO_STATE, "Differences between states are not kept", "Only -1 is taken as the differences id");
		}
		for (int i = 0; i < versions.size(); i++) {
			if (versions.get(i).getStateId() == stateId) {
				return;
			}
		}
		throw new SeException(SeError.NO_STATE, "State " + stateId + " does not exist", "No version is at that state");
	}

	synchronized void changed() {
		changed = true;
	}

	/** Writes the store to its file, when it has one and has changed since it was last written. */
	synchronized void save() throws SeException {
		if (file == null || !changed) {
			return;
		}
		File f = new File(file);
		File tmp = new File(file + ".tmp");
		try {
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
			try {
				out.writeObject(this);
			} finally {
				out.close();
			}
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			changed = false;
		} catch (IOException e) {
			throw new SeException(SeError.IO, "Can't write the store file '" + file + "'", e.toString());
		}
	}
}
