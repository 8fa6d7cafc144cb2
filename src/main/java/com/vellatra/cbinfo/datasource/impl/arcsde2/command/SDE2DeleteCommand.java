/*
 * Deletes rows from an ArcSDE table and refuses iteration. execute reconnects, resolves the
 * optional version, evaluates the filter against the input row, deletes matching rows and commits.
 * The delete is closed and elapsed seconds are recorded even on failure.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2.command;

import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Connection;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Context;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Filter;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Util;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Row;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeDelete;
import com.esri.sde.sdk.client.SeObjectId;
import com.esri.sde.sdk.client.SeVersion;

public class SDE2DeleteCommand extends SDE2AbstractCommand {

	public SDE2DeleteCommand(String name) {
		super(name);
	}

	@Override
	public Iterator createIterator(SDE2Connection connection, SDE2Context context, Object input) throws Exception {
		throw new Exception("createIterator is not supported in command '" + this.getName() + "'");
	}

    @Override
    public Object execute(SDE2Connection connection, SDE2Context context, Object input) throws Exception {
		connection.checkAndReconnect();
		String table = context.getTableName();
		printDebug("Deleting from SDE table '" + table + "'");
		printDebugStandardInfo((Row)input);
		if (table == null || table.equals("")) {
			throw new Exception("ArcSDE tablename is missing");
		}
		Row inputParameters = (Row)input;
		long start = System.currentTimeMillis();

		printDebug("Getting SDE connection");		
		SeConnection seConn = connection.getSeConnection();

		// The version is resolved from the context, the connection and this command; a null result
		// means no version state is applied.
		SeVersion seVersion = SDE2Util.evaluateVersion(context, seConn, this, inputParameters);
		if (seVersion != null) {
			printDebug("Version is '" + seVersion.getName() + "'");
		}
		SeDelete delete = new SeDelete(seConn);
		try {
			printDebug("Deleting rows");
			if (seVersion != null) {
				// With a version, the delete is bound to that version's state id.
				delete.setState(seVersion.getStateId(), new SeObjectId(-1L), 0);
			}
	
			String filter = null;
			SDE2Filter f = getFilter();
			
			if (f != null) {
				filter = f.getValue(inputParameters);
			}
			// Without a filter the argument is null; otherwise the evaluated text is passed
			// unchanged, including an empty string.
			delete.fromTable(table, filter);
			printDebug("Commiting transaction");
			seConn.commitTransaction();
		}
		finally {
			// The delete is closed before the statistic is recorded, so a failing close skips the
			// statistic.
			delete.close();
			double elapsed = (System.currentTimeMillis()-start)/1000.0;
			GlobalRessources.getInstance().updateStat("stat.arcsde.execute", elapsed);
		}
		return null;
    }

}
