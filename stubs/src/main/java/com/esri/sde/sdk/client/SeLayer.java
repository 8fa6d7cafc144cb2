package com.esri.sde.sdk.client;

import com.vividsolutions.jts.geom.Envelope;

/**
 * Stand-in for a layer of the ArcSDE client (com.esri.sde.sdk.client), part of the in-process
 * replacement of an ArcSDE server. A layer is a table's spatial (shape) column, registered with
 * the shape types it takes and a coordinate reference; a table has at most one.
 */
public class SeLayer {

	private SeConnection conn;
	private String tableName = null;
	private String spatialColumn = null;
	private int shapeTypes = 0;

	/**
	 * A layer to be described with the setters and then created.
	 */
	public SeLayer(SeConnection conn) throws SeException {
		conn.store();
		this.conn = conn;
	}

	/**
	 * The existing layer of the table on the spatial column (found without case); fails when the
	 * table does not exist or has no layer on that column.
	 */
	public SeLayer(SeConnection conn, String table, String spatialColumn) throws SeException {
		this(conn);
		SeStore store = conn.store();
		synchronized (store) {
			SeStore.Table t = store.table(table);
			if (t.spatialColumn == null || !t.spatialColumn.equalsIgnoreCase(spatialColumn)) {
				throw new SeException(SeError.NO_LAYER, "No layer on '" + table + "." + spatialColumn + "'", "The table has "
						+ (t.spatialColumn == null ? "no layer" : "its layer on column '" + t.spatialColumn + "'"));
			}
			this.tableName = t.qualifiedName();
			this.spatialColumn = t.spatialColumn;
			this.shapeTypes = t.shapeTypes;
		}
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setSpatialColumnName(String spatialColumn) {
		this.spatialColumn = spatialColumn;
	}

	/**
	 * The mask of the shape types the layer takes; it is kept with the layer.
	 */
	public void setShapeTypes(int shapeTypes) {
		this.shapeTypes = shapeTypes;
	}

	/**
	 * Registers the layer on the table's spatial column, adding a shape column when the table has
	 * no column of that name. The two sizes are storage hints for a server's spatial index; this
	 * store needs none. Fails when the table is missing or already has a layer, or when the column
	 * exists and is not a shape column.
	 */
	public void create(int initialSize, int averageSize) throws SeException {
		if (spatialColumn == null || spatialColumn.equals("")) {
			throw new SeException(SeError.BAD_CALL, "No spatial column given for the layer of '" + tableName + "'", "A layer needs a spatial column");
		}
		SeStore store = conn.store();
		synchronized (store) {
			SeStore.Table t = store.table(tableName);
			if (t.spatialColumn != null) {
				throw new SeException(SeError.LAYER_EXISTS, "Table '" + tableName + "' already has a layer", "Its layer is on column '" + t.spatialColumn + "'");
			}
			int col = t.columnIndex(spatialColumn);
			if (col < 0) {
				SeColumnDefinition[] columns = new SeColumnDefinition[t.columns.length + 1];
				System.arraycopy(t.columns, 0, columns, 0, t.columns.length);
				columns[t.columns.length] = new SeColumnDefinition(spatialColumn, SeColumnDefinition.TYPE_SHAPE, 0, 0, true);
				for (int i = 0; i < t.rows.size(); i++) {
					Object[] row = new Object[columns.length];
					System.arraycopy(t.rows.get(i), 0, row, 0, t.columns.length);
					t.rows.set(i, row);
				}
				t.columns = columns;
			} else if (t.columns[col].getType() != SeColumnDefinition.TYPE_SHAPE) {
				throw new SeException(SeError.BAD_CALL, "Column '" + spatialColumn + "' of '" + tableName + "' is not a shape column", "A layer needs a shape column");
			} else {
				spatialColumn = t.columns[col].getName();
			}
			t.spatialColumn = spatialColumn;
			t.shapeTypes = shapeTypes;
			t.coordRef = new SeCoordinateReference();
			tableName = t.qualifiedName();
			store.changed();
		}
	}

	/**
	 * owner.table of the layer's table.
	 */
	public String getQualifiedName() {
		return tableName;
	}

	public String getSpatialColumn() {
		return spatialColumn;
	}

	/**
	 * The envelope of the shapes now in the layer; all zero when it holds none.
	 */
	public SeExtent getExtent() throws SeException {
		SeStore store = conn.store();
		synchronized (store) {
			Envelope env = store.table(tableName).extent();
			if (env.isNull()) {
				return new SeExtent(0, 0, 0, 0);
			}
			return new SeExtent(env.getMinX(), env.getMinY(), env.getMaxX(), env.getMaxY());
		}
	}

	/**
	 * The layer's coordinate reference; null for a layer not yet created.
	 */
	public SeCoordinateReference getCoordRef() {
		try {
			SeStore.Table t = conn.store().find(tableName);
			return t == null ? null : t.coordRef;
		} catch (SeException e) {
			return null;
		}
	}
}
