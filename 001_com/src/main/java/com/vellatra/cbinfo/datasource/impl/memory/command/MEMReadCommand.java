/*
 * Implements the "read" command over an in-memory table. execute checks that the named table
 * exists, builds an iterator over its rows, and lets the context turn that iterator into the
 * result row list for the input row. createIterator chooses a plain or a spatial iterator,
 * depending on whether the context names a geometry column. It then hands the iterator to the
 * context to be composed with further iterators.
 */
package com.vellatra.cbinfo.datasource.impl.memory.command;

import com.vellatra.cbinfo.datasource.impl.memory.MEMContext;
import com.vellatra.cbinfo.datasource.impl.memory.MEMEndpoint;
import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.impl.memory.RowListTable;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

public class MEMReadCommand extends MEMCommand{

	/**
	 * Constructor
	 */
	public MEMReadCommand() throws Exception{
	}
	
	public String getDescription() {
		return null;
	}
	public String getName() {
		return "read";
	}

	public PCollection execute(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception {
		// The input is cast without a check, so any input other than a Row throws
		// ClassCastException here.
		Row inputRow = (Row)input;
		
		String tablename = context.getDatasourceName();
		RowListTable table = endpoint.getRowListTable(tablename);
		if (table == null) {
			throw new Exception("Table '" + tablename + "' don't exist");
		}

    	Iterator iter = createIterator(endpoint, context, input);
		RowList rl    = context.getRowList(iter, inputRow);
		
		return rl;
	}
    public Iterator createIterator(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception {
    	Iterator iter = null;
    	RowListTable table = endpoint.getRowListTable(context.getDatasourceName());
    	// Without a geometry column in the context, the rows are walked plainly. Otherwise the
    	// context's column, not the table's own geo column, drives the spatial iterator.
    	if (context.getGeometryColumn() == null) {
    		iter = new MEMIterator(table.getRowList(), false);
    	}
    	else {
    		iter = new MEMSpatialIterator(table.getRowList(), context.getGeometryColumn(), false);
    	}

		iter = context.composeIterator(iter, (Row)input);

		return iter;
	}
}
