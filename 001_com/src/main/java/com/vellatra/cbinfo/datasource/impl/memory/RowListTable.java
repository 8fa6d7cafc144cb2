/*
 * Holds one in-memory table: its row metadata, an optional geometry column name and a row list
 * built lazily from that metadata. Subclasses set the metadata, then fill the list that getRowList
 * returns. remove clears all three fields and empties any existing list.
 */
package com.vellatra.cbinfo.datasource.impl.memory;

import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

public class RowListTable {
	private RowMetadata				rowMeta					= null;
	private String					geoColumn				= null;
	private	RowList					rowList					= null;
	
	/**
	 * Constructor
	 */
	public RowListTable() {
	}

	/**
	 * Constructor
	 * @param rm The RowMetadata
	 */
	public RowListTable(RowMetadata rm) {
		rowMeta				= rm;
	}

	/**
	 * Constructor
	 * @param rm The RowMetadata
	 * @param geoColumn Name of column containing geodata (i.e. WKT representation)
	 */
	public RowListTable(RowMetadata rm, String geoColumn) {
		this.rowMeta	= rm;
		this.geoColumn	= geoColumn;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Runs at garbage collection so the rows are cleared even if no caller removed the
			// table. The finally block makes sure super.finalize still runs if remove throws.
			remove();
		}
		finally {
			super.finalize();
		}
	}
	
	/**
	 * Removes the table
	 */
	public void remove() {
		geoColumn	= null;
		if (rowList != null) {
			rowList.removeAll();
		}
		rowList		= null;
		rowMeta		= null;
	}
	
	public String getGeoColumn() {
		return geoColumn;
	}

	public RowMetadata getRowMetadata() {
		return rowMeta;
	}

	public RowList getRowList() throws Exception {
		// The list is built from rowMeta only on first use, so rowMeta must be set by then. A
		// later setRowMeta has no effect until remove resets rowList to null.
		if (rowList == null) {
			rowList = rowMeta.createRowList();
		}
		return rowList;
	}

	public void setGeoColumn(String geoColumn) {
		this.geoColumn = geoColumn;
	}
	
	public void setRowMeta(RowMetadata rowMeta) {
		this.rowMeta = rowMeta;
	}
	
}
