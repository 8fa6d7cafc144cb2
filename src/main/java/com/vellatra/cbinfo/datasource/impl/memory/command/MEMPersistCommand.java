/*
 * Implements "persist". It looks up the named table and, only when that table is an XmlFileTable,
 * writes its current rows back to its file. Any other kind of table is refused with an exception,
 * and no result collection is returned.
 */
package com.vellatra.cbinfo.datasource.impl.memory.command;

import com.vellatra.cbinfo.datasource.impl.memory.MEMContext;
import com.vellatra.cbinfo.datasource.impl.memory.MEMEndpoint;
import com.vellatra.cbinfo.datasource.impl.memory.RowListTable;
import com.vellatra.cbinfo.datasource.impl.memory.XmlFileTable;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;

public class MEMPersistCommand extends MEMCommand {
	/**
	 * Constructor
	 */
	public MEMPersistCommand() throws Exception{
	}
	public String getDescription() {
		return null;
	}

	public String getName() {
		return "persist";
	}

	public PCollection execute(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception {
		Row inputRow = (Row)input;
		
		String tablename = context.getDatasourceName();
		RowListTable table = endpoint.getRowListTable(tablename);
		if (table == null) {
			throw new Exception("Table '" + tablename + "' don't exist");
		}

		// RowListTable itself has no persist method, so the table has to be type-checked and cast
		// first.
		if (table instanceof XmlFileTable) {
			((XmlFileTable)table).persist();
		}
		else {
			throw new Exception("Cannot persist the table. Only XML file based tables can be persisted.");
		}
		
		return null;
	}
	
	/**
	 * Persist streams no rows, so any request for an iterator throws.
	 */
	public Iterator createIterator(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception {
		throw new Exception("Iterator not supported");
	}
}
