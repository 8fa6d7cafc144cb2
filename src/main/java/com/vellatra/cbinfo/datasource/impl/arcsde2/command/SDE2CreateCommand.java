/*
 * Creates a new ArcSDE table and spatial layer from the configured column mapping. execute maps
 * each column's declared kind to an SDE type code, builds the column definitions, creates the
 * table, registers a layer on the context's geometry column and commits. Elapsed time is recorded
 * in a statistic even on failure.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2.command;

import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Column;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Connection;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Context;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Row;
import com.esri.sde.sdk.client.SeColumnDefinition;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeLayer;
import com.esri.sde.sdk.client.SeTable;

import java.util.List;

public class SDE2CreateCommand extends SDE2AbstractInsertUpdateCommand {

	public SDE2CreateCommand(String name) {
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
			List<SDE2Column> sdeMapping = this.getSdeMapping();
			// An empty or null mapping is rejected before any table is created.
			if (sdeMapping == null || sdeMapping.size() == 0) {
				throw new Exception("Columns mapping is missing");
			}
			SeColumnDefinition seColumnDef[] = new SeColumnDefinition[sdeMapping.size()];
			for (int i=0; i<sdeMapping.size(); i++) {
				int sdeType = 0;
				String cbinfoType = sdeMapping.get(i).getType();
				if (cbinfoType != null) {
					cbinfoType = cbinfoType.toLowerCase();
				}
				// Kinds are lower-cased and several aliases map to one SDE type. A missing kind or
				// "string" gives STRING, while "number", "double" or "numeric" give FLOAT64.
				if (cbinfoType == null || cbinfoType.equals("string")) {
					sdeType = 5; // STRING
				}
				else if (cbinfoType.equals("number") || cbinfoType.equals("double") || cbinfoType.equals("numeric")) {
					sdeType = 4; // FLOAT64
				}
				else if (cbinfoType.equals("date") || cbinfoType.equals("timestamp")) {
					sdeType = 7; // DATE
				}
				else if (cbinfoType.equals("geometry") ) {
					sdeType = 8; // SHAPE
				}
				else if (cbinfoType.equals("blob") || cbinfoType.equals("pblob")) {
					sdeType = 6; // BLOB
				}
				

				else {
					throw new Exception("Unknown columntype '" + cbinfoType + "'");
				}
				
				// A value of -1 leaves size and precision unset. STRING columns get 30 characters,
				// and FLOAT64 columns get 20 digits with 10 decimals.
				int size = -1;
				int prec = -1;
				if (sdeType == 5) {
					size = 30;
				}
				if (sdeType == 4) {
					size = 20;
					prec = 10;
				}
				//SeColumnDefinition(java.lang.String name, int type, int size, int decimal, boolean allowNulls)
				seColumnDef[i] = new SeColumnDefinition(sdeMapping.get(i).getName(), sdeType, size, prec, true);
			}
			seTable.create(seColumnDef);
			
			// The layer is always created, on the context's geometry column rather than on any
			// mapping entry.
			SeLayer seLayer = new SeLayer(seConn);
			seLayer.setTableName(table);
			seLayer.setSpatialColumnName(context.getGeometryColumn());
			// shape type mask allowing all geometry types
			seLayer.setShapeTypes(262175);
			seLayer.create(100,100);
			seConn.commitTransaction();
		}
		finally {
			// Elapsed time is recorded in seconds, so 1500 ms becomes 1.5.
			double elapsed = (System.currentTimeMillis()-start)/1000.0;
			GlobalRessources.getInstance().updateStat("stat.arcsde.execute", elapsed);
		}
		return null;
	}

}
