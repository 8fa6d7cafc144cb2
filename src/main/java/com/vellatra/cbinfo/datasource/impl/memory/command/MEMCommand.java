/*
 * Base for the in-memory commands. The constructor builds a placeholder list with one row and one
 * column. getRowList turns a command input into a RowList: null input yields that placeholder, a
 * single Row is wrapped in a new list built from the row's own metadata, and a RowList is passed
 * through unchanged.
 */
package com.vellatra.cbinfo.datasource.impl.memory.command;

import com.vellatra.cbinfo.datasource.impl.memory.MEMContext;
import com.vellatra.cbinfo.datasource.impl.memory.MEMEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

public abstract class MEMCommand implements Command {
	private RowList					dummyRowList			= null;
	
	public MEMCommand() throws Exception {
		// The metadata is sized 1 and its column is set by index, so column(0) below exists.
		RowMetadata dummyRM = new RowMetadata(1);
		dummyRM.set(0, new ColumnMetadata("_dummy_", 5));
		dummyRowList = dummyRM.createRowList();
		Row r = dummyRowList.createRow();
		r.column(0).set("_dummy_");
	}
	
	public void remove() {
		// After this call, getRowList(null) returns null instead of the placeholder.
		dummyRowList = null;
	}
	
	public abstract PCollection execute(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception;

	public RowList getRowList(PCollection input) throws Exception {
		RowList rl = null;
		if (input == null) {
			rl = dummyRowList;
		}
		else if (!input.isRowList() && !input.isRow()) {
			// Checked before the isRow branch, so any other PCollection kind is rejected here.
			throw new Exception("Only Row and RowList objects supported");
		}
		else if (input.isRow()) {
			rl = input.toRow().getMetadata().createRowList();
			rl.add(input.toRow());
		}
		else {
			rl = input.toRowList();
		}
		
		return rl;
	}
}
