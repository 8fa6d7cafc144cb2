/*
 * Holds an in-memory table: its row metadata, an optional geometry column name, and a RowList
 * created from the metadata on first access. isOwner decides whether remove empties the list's
 * rows or only drops the reference, so a shared list passed in with isOwner false keeps its rows.
 */
package com.vellatra.cbinfo.datasource.impl.memory;

import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

public class RowListTable {
	private RowMetadata rowMeta = null; 
	private String geoColumn = null;
	private RowList rowList = null;
	/**
	 * Tables built by the other constructors own their list.
	 */
	private boolean isOwner = true;
	
	public RowListTable(){
	}

	public RowListTable(RowList rowList, boolean isOwner) throws Exception {
		// setRowList also takes the metadata from the list.
		setRowList(rowList);
		this.isOwner = isOwner;
	}

	public RowListTable(RowMetadata rm) {
		rowMeta = rm;
	}

	public RowListTable(RowMetadata rm, String geoColumn){
		rowMeta = rm;
		this.geoColumn = geoColumn;
	}
	
	protected void finalize() throws Throwable{
		try {
			remove();
		}
		finally {
			super.finalize();
		}	
	}

	public void remove() {
		geoColumn = null;
		
		// References are always dropped, but only an owning table clears the rows themselves.
		if (rowList != null && isOwner) {
			rowList.removeAll();
		}
		
		rowList = null;
		rowMeta = null;
	}
	
	public String getGeoColumn(){
		return geoColumn;
	}

	public RowMetadata getRowMetadata(){
		return rowMeta;
	}

	public void setRowList(RowList rl) throws Exception {
		rowList = rl;
		
		if (rl != null) {
			rowMeta = rl.getMetadata();
		}
		else {
			rowMeta = null;
		}
		
	}
	
	/**
	 * Requires metadata when no list is set, since the list is created from it.
	 */
	public RowList getRowList() throws Exception {
		if (rowList == null) {
			rowList = rowMeta.createRowList();
		}
		
		return rowList;
	}


	public void setGeoColumn(String geoColumn){
		this.geoColumn = geoColumn;
	}
	
	/**
	 * An existing list is kept as it is; the new metadata only shapes a list created after rowList
	 * becomes null, for example after remove.
	 */
	public void setRowMeta(RowMetadata rowMeta) {
		this.rowMeta = rowMeta;
	}
}
