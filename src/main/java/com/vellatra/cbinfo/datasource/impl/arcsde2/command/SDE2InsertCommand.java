/*
 * Inserts one row into an ArcSDE table. It reconnects if needed and opens the table, through its
 * layer when a geometry column is set. It then optionally binds the insert to a version state,
 * names the mapped columns, fills their values, executes and commits. The insert is closed and the
 * elapsed time is recorded even when a step fails.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2.command;

import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Column;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Connection;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Context;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Util;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Row;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeCoordinateReference;
import com.esri.sde.sdk.client.SeInsert;
import com.esri.sde.sdk.client.SeLayer;
import com.esri.sde.sdk.client.SeObjectId;
import com.esri.sde.sdk.client.SeRow;
import com.esri.sde.sdk.client.SeTable;
import com.esri.sde.sdk.client.SeVersion;

import java.util.List;

public class SDE2InsertCommand extends SDE2AbstractInsertUpdateCommand {
	public SDE2InsertCommand(String name) {
		super(name);
	}
	
	public Object execute(SDE2Connection connection, SDE2Context context, Object input) throws Exception {
		// Runs before getSeConnection so the connection used below is live.
		connection.checkAndReconnect();
		String table = context.getTableName();
		String geoColumn = context.getTableGeoColumn();
		this.printDebug("Inserting into SDE table '" + table + "'");
		this.printDebugStandardInfo((Row)input);

		if(table==null || table.equals("")) {
			throw new Exception("ArcSDE tablename is missing");
		}
		
		Row inputParameters = (Row)input;
		
		long start = System.currentTimeMillis();
		this.printDebug("Getting SDE connection");
		SeConnection seConn = connection.getSeConnection();
		SeLayer seLayer = null;
		SeTable seTable = null;
		SeCoordinateReference seSrs = null;
		// With a geometry column, the table is opened by the layer's qualified name, and the
		// layer's coordinate reference is kept so setSeRowValues can build shapes; otherwise seSrs
		// stays null.
		if (geoColumn != null) {
			this.printDebug("SDE table is spatial. Geometry column is '" + geoColumn + "'");
			seLayer = new SeLayer(seConn, table, geoColumn);
			seTable = new SeTable(seConn, seLayer.getQualifiedName());
			seSrs = seLayer.getCoordRef();
		} else {
			this.printDebug("SDE table non-spatial");
			seTable = new SeTable(seConn, table);
		}
		
		// A null version leaves the insert without setState.
		SeVersion seVersion = SDE2Util.evaluateVersion(context, seConn, this, inputParameters);
		if(seVersion!=null) {
			this.printDebug("Version is '" + seVersion.getName() + "'");
		}

		SeInsert seInsert = new SeInsert(seConn);
		try {
			this.printDebug("Inserting row");
			if(seVersion != null) {
				seInsert.setState(
					seVersion.getStateId(),
					new SeObjectId(-1),
					0
				);
			}
			
			// Build table definition in SDE terms
			List<SDE2Column> sdeMapping = this.getSdeMapping();
			// This check sits inside the try, so seInsert is still closed and the stat recorded
			// when the mapping is missing.
			if(sdeMapping == null || sdeMapping.size()==0) {
				throw new Exception("Columns mapping is missing");
			}
			// Column names keep the mapping's order, and the same list is then handed to
			// setSeRowValues.
			String[] columns = new String[sdeMapping.size()];
			for(int i=0;i<sdeMapping.size();++i) {
				SDE2Column column = sdeMapping.get(i);
				columns[i] = column.getName();
			}

			seInsert.intoTable(seTable.getQualifiedName(), columns);
			seInsert.setWriteMode(true);
			SeRow seRow = seInsert.getRowToSet();
			setSeRowValues(sdeMapping, seRow, seSrs, inputParameters);
			
			seInsert.execute();
	
			this.printDebug("Commiting transaction");
			// Commit is only reached when execute succeeded; an exception skips it and goes
			// straight to the finally block.
			seConn.commitTransaction();
		} finally {
			seInsert.close();
			// Milliseconds become seconds, e.g. 1250 ms is recorded as 1.25.
			double elapsed = (System.currentTimeMillis() - start)/1000.0;
			GlobalRessources.getInstance().updateStat("stat.arcsde.execute", elapsed);
		}
		return null;
	}
}
