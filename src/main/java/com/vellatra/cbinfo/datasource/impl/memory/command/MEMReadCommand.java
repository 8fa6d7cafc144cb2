/*
 * Reads rows of the in-memory table named by the context's datasource name. execute checks that
 * the table exists, gets an iterator from createIterator, which the context wraps, and has the
 * context collect rows from it using the input row. createIterator is public so a subclass can
 * supply a different source.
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

public class MEMReadCommand extends MEMCommand {

	public MEMReadCommand() throws Exception {
		super();
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getName() {
		return "read";
	}

	@Override
	public PCollection execute(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception {
		// The input must be a Row; any other PCollection fails here with a ClassCastException.
		Row inputRow = (Row)input;
		String tablename = context.getDatasourceName();
		RowListTable table = endpoint.getRowListTable(tablename);
		if(table == null){
			throw new Exception("Table '"+tablename+"' don't exist");
		}
		// Create iterator
		Iterator iter = createIterator(endpoint, context, input);
		RowList rl = context.getRowList(iter, inputRow);
		// A null result from the context is returned as null; otherwise the caller gets the copy()
		// of it instead of the context's own list.
		if(rl != null){
			rl = rl.copy().toRowList();
		}
		return rl;
	}

	public Iterator createIterator(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception {
		RowListTable table = endpoint.getRowListTable(context.getDatasourceName());
		Iterator iter = null;
		// Without a context geometry column the iterator runs over the table's own row list; with
		// one, the spatial iterator gets a copy() of it.
		if(context.getGeometryColumn() == null){
			iter = new MEMIterator(table.getRowList(), false);
		}else{
			iter = new MEMSpatialIterator(table.getRowList().copy().toRowList(), context.getGeometryColumn(), false);
		}
		iter = context.composeIterator(iter, (Row)input);
		return iter;
	}
}
