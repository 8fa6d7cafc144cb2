package com.esri.sde.sdk.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a query of the ArcSDE client (com.esri.sde.sdk.client), part of the in-process
 * replacement of an ArcSDE server. It reads the named columns of the rows of the construct's
 * table that meet its where clause and, when spatial constraints are set, pass at least one of
 * the shape filters. prepareQuery checks the table, columns and where clause; execute takes the
 * matching rows as they are at that moment; fetch hands them out in the order they were
 * inserted.
 */
public class SeQuery extends SeOperation {

	private String[] columns;
	private SeSqlConstruct construct;
	private SeStore.Table table = null;
	private int[] indexes = null;
	private SeWhere where = null;
	private SeShapeFilter[] filters = null;
	private int spatialColumn = -1;
	private List<Object[]> result = null;
	private int next = 0;

	/**
	 * @param columns the columns to read, or { "*" } for all
	 */
	public SeQuery(SeConnection conn, String[] columns, SeSqlConstruct construct) throws SeException {
		super(conn);
		this.columns = columns;
		this.construct = construct;
	}

	/**
	 * Finds the table and the columns and parses the where clause.
	 */
	public void prepareQuery() throws SeException {
		SeStore store = store();
		synchronized (store) {
			table = store.table(construct.getTable());
			indexes = columnIndexes(table, columns);
			where = new SeWhere(construct.getWhere(), table.columnNames());
		}
	}

	/**
	 * Restricts the rows to those passing at least one of the filters; all filters must be on the
	 * table's layer column. The search order and the mask calculation only tune a real server's
	 * work; the rows found are the same.
	 */
	public void setSpatialConstraints(short searchOrder, boolean calculateMasks, SeShapeFilter[] filters) throws SeException {
		if (table == null) {
			prepareQuery();
		}
		int col = -1;
		for (int i = 0; filters != null && i < filters.length; i++) {
			SeStore.Table t = store().find(filters[i].getTable());
			if (t != table || t.spatialColumn == null || !t.spatialColumn.equalsIgnoreCase(filters[i].getSpatialColumn())) {
				throw new SeException(SeError.NO_LAYER, "No layer on '" + filters[i].getTable() + "." + filters[i].getSpatialColumn() + "'",
						"A shape filter must be on the layer of the queried table '" + table.qualifiedName() + "'");
			}
			col = t.columnIndex(t.spatialColumn);
		}
		this.filters = filters == null ? null : filters.clone();
		this.spatialColumn = col;
	}

	/**
	 * Selects the matching rows; prepares the query first when that has not been done.
	 */
	public void execute() throws SeException {
		SeStore store = store();
		synchronized (store) {
			if (table == null) {
				prepareQuery();
			} else if (store.find(table.qualifiedName()) != table) {
				throw new SeException(SeError.NO_TABLE, "Table '" + table.qualifiedName() + "' was dropped", "The table went after the query was prepared");
			}
			result = new ArrayList<Object[]>();
			next = 0;
			for (int r = 0; r < table.rows.size(); r++) {
				Object[] row = table.rows.get(r);
				if (!where.matches(row) || !passesFilters(row)) {
					continue;
				}
				Object[] values = new Object[indexes.length];
				for (int i = 0; i < indexes.length; i++) {
					values[i] = row[indexes[i]];
				}
				result.add(values);
			}
		}
	}

	/**
	 * The next row, or null when all have been fetched.
	 */
	public SeRow fetch() throws SeException {
		store();
		if (result == null) {
			throw new SeException(SeError.BAD_CALL, "The query has not been executed", "Call execute before fetch");
		}
		if (next >= result.size()) {
			return null;
		}
		SeColumnDefinition[] defs = definitions(table, indexes);
		return new SeRow(defs, result.get(next++).clone());
	}

	public void close() throws SeException {
		super.close();
		result = null;
	}

	private boolean passesFilters(Object[] row) {
		if (filters == null) {
			return true;
		}
		for (int i = 0; i < filters.length; i++) {
			if (filters[i].passes((SeShape) row[spatialColumn])) {
				return true;
			}
		}
		return false;
	}
}
