/*
 * Appends every row of the input to the in-memory table named by the context's datasource name and
 * returns null. When the context has a row mapper, each row is first mapped to the table's
 * metadata in the to-datasource direction.
 */
package com.vellatra.cbinfo.datasource.impl.memory.command;

import com.vellatra.cbinfo.datasource.impl.memory.MEMContext;
import com.vellatra.cbinfo.datasource.impl.memory.MEMEndpoint;
import com.vellatra.cbinfo.datasource.impl.memory.RowListTable;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

public class MEMWriteCommand extends MEMCommand {

	public MEMWriteCommand() throws Exception {
		super();
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getName() {
		return "write";
	}

	@Override
	public PCollection execute(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception {
		RowList rl = getRowList(input);
		String tablename = context.getDatasourceName();
		RowListTable table = endpoint.getRowListTable(tablename);
		if(table == null){
			throw new Exception("Table '"+tablename+"' don't exist");
		}
		// Write rowlist to datasource
        RowMapper rowMapper = context.getRowMapper();

		// Rows are appended in input order with no key or duplicate check, and each stored row is
		// its copy() and not the input row object.
		for(int i=0; i<rl.size(); i++){
			Row r = rl.row(i);
			if(rowMapper != null){
				r = rowMapper.getMappedRow(r, null, table.getRowMetadata(), "to-datasource");
			}
			table.getRowList().add(r.copy().toRow());
		}
		// No result
		return null;
	}
}
