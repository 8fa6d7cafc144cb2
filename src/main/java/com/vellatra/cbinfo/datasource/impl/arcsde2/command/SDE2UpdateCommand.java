/*
 * Updates rows of an ArcSDE table with values for the mapped columns, restricted by the command's
 * optional filter evaluated against the input row. It reconnects first and opens the table or
 * layer. It checks the mapping and builds the column list before creating the SeUpdate. It
 * optionally binds the update to a version state, then executes, commits and always closes the
 * update and records the elapsed time.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2.command;

import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Column;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Connection;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Context;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Filter;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Util;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Row;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeCoordinateReference;
import com.esri.sde.sdk.client.SeLayer;
import com.esri.sde.sdk.client.SeObjectId;
import com.esri.sde.sdk.client.SeRow;
import com.esri.sde.sdk.client.SeTable;
import com.esri.sde.sdk.client.SeUpdate;
import com.esri.sde.sdk.client.SeVersion;

import java.util.List;

public class SDE2UpdateCommand extends SDE2AbstractInsertUpdateCommand {
	public SDE2UpdateCommand(String name) {
		super(name);
	}
	
	public Object execute(SDE2Connection connection, SDE2Context context, Object input) throws Exception {
		// Must run before getSeConnection so the connection used below is live.
		connection.checkAndReconnect();
		SeUpdate update = null;
		String table = context.getTableName();
		String geoColumn = context.getTableGeoColumn();
		this.printDebug("Updating SDE table '" + table + "'");
		this.printDebugStandardInfo((Row)input);

		if(table==null || table.equals("")) {
			throw new Exception("ArcSDE tablename is missing");
		}
		
		Row inputParameters = (Row)input;
		
		long start = System.currentTimeMillis();
		SeConnection conn = connection.getSeConnection();
		
		SeLayer seLayer = null;
		SeTable seTable = null;
		SeCoordinateReference seSrs = null;
		// The layer's coordinate reference is only kept for spatial tables; it is what
		// setSeRowValues receives for geometry values.
		if (geoColumn != null) {
			this.printDebug("SDE table is spatial. Geometry column is '" + geoColumn + "'");
			seLayer = new SeLayer(conn, table, geoColumn);
			seTable = new SeTable(conn, seLayer.getQualifiedName());
			seSrs = seLayer.getCoordRef();
		} else {
			this.printDebug("SDE table non-spatial");
			seTable = new SeTable(conn, table);
		}
		
		// A null version leaves the update without setState.
		SeVersion seVersion = SDE2Util.evaluateVersion(context, conn, this, inputParameters);
		if(seVersion!=null) {
			this.printDebug("Version is '" + seVersion.getName() + "'");
		}

		List<SDE2Column> sdeMapping = this.getSdeMapping();
		// The check sits before the try, so a missing mapping throws without the stat being
		// recorded.
		if(sdeMapping == null || sdeMapping.size()==0) {
			throw new Exception("Columns mapping is missing");
		}
		String[] columns = new String[sdeMapping.size()];
		for(int i=0;i<sdeMapping.size();++i) {
			SDE2Column column = sdeMapping.get(i);
			columns[i] = column.getName();
		}
				
		try {
			this.printDebug("Updating rows");
			update = new SeUpdate(conn);
			if(seVersion != null) {
				update.setState(
					seVersion.getStateId(),
					new SeObjectId(-1),
					0
				);
			}
			// Without a filter object, null is passed to toTable as the where clause.
			SDE2Filter f = this.getFilter();
			String filter = null;
			if(f!=null) {
				filter = f.getValue(inputParameters);
			}
			update.toTable(table, columns, filter);
			SeRow seRow = update.getRowToSet();
			// Values are filled in mapping order, matching the columns array.
			setSeRowValues(sdeMapping, seRow, seSrs, inputParameters);

			update.execute();	

			this.printDebug("Commiting transaction");
			// Commit is only reached when execute succeeded.
			conn.commitTransaction();
		} finally {
			// The update is still null when the SeUpdate constructor failed, hence the guard.
			if(update != null) {
				update.close();
			}
			// The time is in seconds, measured from before the mapping check, e.g. 800 ms is
			// recorded as 0.8.
			double elapsed = (System.currentTimeMillis() - start)/1000.0;
			GlobalRessources.getInstance().updateStat("stat.arcsde.execute", elapsed);
		}
		return null;
	}
}
