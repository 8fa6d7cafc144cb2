/*
 * execute reconnects, rejects a null or empty table name, deletes the table and commits. Elapsed
 * seconds are recorded whether or not it succeeds, and the inherited column mapping is not used.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2.command;

import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Connection;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Context;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Row;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeTable;

/**
 * Drops a table from an ArcSDE database. The table's name is taken from the context.
 */
public class SDE2DropCommand extends SDE2AbstractInsertUpdateCommand {

	public SDE2DropCommand(String name) {
		super(name);
	}
	
	@Override
	public Object execute(SDE2Connection connection, SDE2Context context, Object input) throws Exception {
		connection.checkAndReconnect();
		String table = context.getTableName();
		if (table == null || table.equals("")) {
			throw new Exception("ArcSDE tablename is missing");
		}
		Row inputParameters = (Row)input;
		long start = System.currentTimeMillis();
		SeConnection seConn = connection.getSeConnection();
		
		SeTable seTable = new SeTable(seConn, table);
		try {
			// Deletion and commit share the try block, so the statistic is recorded even if either
			// one throws.
			seTable.delete();
			seConn.commitTransaction();
		}
		finally {
			double elapsed = (System.currentTimeMillis()-start)/1000.0;
			GlobalRessources.getInstance().updateStat("stat.arcsde.execute", elapsed);
		}
		return null;
	}

}
