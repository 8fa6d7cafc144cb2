/*
 * Implements "delete". When the context has an attribute filter, the filter is turned into a
 * predicate for the input row and each matching table row is removed. Without a filter, every row
 * of the table is removed.
 */
package com.vellatra.cbinfo.datasource.impl.memory.command;

import com.vellatra.cbinfo.datasource.impl.memory.MEMContext;
import com.vellatra.cbinfo.datasource.impl.memory.MEMEndpoint;
import com.vellatra.cbinfo.datasource.impl.memory.RowListTable;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

public class MEMDeleteCommand extends MEMCommand{
	/**
	 * Constructor 
	 */
	public MEMDeleteCommand() throws Exception {
	}

	public String getDescription() {
		return null;
	}

	public String getName() {
		return "delete";
	}

	public PCollection execute(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception {
		// The instanceof test also rejects null input.
		if (!(input instanceof Row) ) {
			throw new Exception("Only Row objects supported");
		}
		
		Row inputRow = (Row)input;
		
		String tablename = context.getDatasourceName();
		RowListTable table = endpoint.getRowListTable(tablename);
		if (table == null) {
			throw new Exception("Table '" + tablename + "' don't exist");
		}
		
		if (context.getAttributeFilter() != null) {
			Predicate predicate  = context.getAttributeFilter().buildPredicate(inputRow);
			RowList tableRL      = table.getRowList();
			testAndDelete(predicate, tableRL);
		}
		else {
			table.getRowList().removeAll();
		}

		return null;
	}
	
	private void testAndDelete(Predicate predicate, RowList tableRL) throws ExprException, Exception {
		// Walks from the last index down, so removing row i does not shift the indices still to be
		// visited. For example, with rows 0 to 3 where 1 and 2 match, i=2 removes row 2, then i=1
		// removes row 1, leaving rows 0 and 3.
		for (int i=tableRL.size()-1; i>-1; i--) {
			Row tableRow = tableRL.row(i);
			// RowAdapter passes the row together with its index, so the predicate evaluates
			// against that row's columns.
			if (predicate.evaluate(new RowAdapter(tableRow, i))) {
				tableRL.remove(i);
			}
		}
	}
	
}
