/*
 * Serves user-data operations: marking a catalog datasource persistent, and listing a table's
 * native column metadata. makePersistent reads the catalog record, checks it against the session,
 * runs "make-persistent" through one connection, and rolls back on any failure before rethrowing.
 * getColumnMetadata first resolves endpoint, schema, table, geometry and key column, from the
 * catalog for "userdata." ids or from the datasource's DBContext otherwise. It then queries the
 * endpoint's "metadata.nativecolumns" datasource.
 */
package com.vellatra.cbinfo.request.server.userdata;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.util.ArrayList;

public class UserDataRestHandler {

	private UserDataRestHandler() {
		super();
	}

	/**
	 * Returns true whenever no exception is thrown; failures come out as exceptions, never as
	 * false.
	 */
	public static Boolean makePersistent(String datasourceId, String sessionId)
			throws Exception {

		Connection userdatasystemConnection = null;
		Datasource dsCatalogDatasource = GlobalRessources.getInstance()
				.getDatasourceManager().getDatasource("userdata.catalog");
		try {
			userdatasystemConnection = dsCatalogDatasource.getEndpoint()
					.createConnection();

			Row r = UserdataHandler.readRowById(dsCatalogDatasource,
					userdatasystemConnection, datasourceId);
			// Access is checked before the update runs, so a refused session changes nothing in
			// the catalog.
			UserdataHandler.validateRowAccess(
					CBInfoSessionManager.getCBInfoSession(sessionId), r);

			userdatasystemConnection.execute(
					dsCatalogDatasource.getCommand("make-persistent"),
					dsCatalogDatasource.getContext(),
					UploadUtils.rowField("id", datasourceId));

			userdatasystemConnection.commitTransaction();
			// The reload mark comes only after the commit, so a failed update never triggers a
			// reload.
			GlobalRessources.getInstance().getUserDataManager().markForReload();
		} catch (Exception e) {

			if (userdatasystemConnection != null)
				userdatasystemConnection.rollbackTransaction();
			throw e;
		} finally {
			if (userdatasystemConnection != null)
				userdatasystemConnection.close();
		}
		
		return true;
	}

	/**
	 * Returns null when the datasource's endpoint is not a DBEndpoint.
	 */
	public static ArrayList<DsColumnMetadata> getColumnMetadata(
			String datasourceId) throws Exception {
		String epName, tableName, schema, geometryColumnName, pkColumnName;
		// Check if datasourceId starts with 'userdata.'

		if (datasourceId.startsWith("userdata.")) {
			Connection userdatasystemConnection = null;
			try {
				Datasource dsCatalogDatasource = GlobalRessources.getInstance()
						.getDatasourceManager().getDatasource("userdata.catalog");
				userdatasystemConnection = dsCatalogDatasource.getEndpoint()
						.createConnection();

				Row r = UserdataHandler.readRowById(dsCatalogDatasource,
						userdatasystemConnection, datasourceId);
					
				geometryColumnName = r.column("geometrycolumn").toString();
				tableName = r.column("tablename").toString();
				// Catalog tables all take their schema from the "module.userdata.db.tableschema"
				// setting and use endpoint "userdata".
				schema = CBInfoParam
						.getStringValue("module.userdata.db.tableschema");
				pkColumnName = r.column("pkcolumn").toString();
				epName = "userdata";
			} finally {
				if (userdatasystemConnection != null)
					userdatasystemConnection.close();
			}
		} else {
			Datasource datasource = GlobalRessources.getInstance().getDatasourceManager().getDatasource(datasourceId);
			if (!(datasource.getEndpoint() instanceof DBEndpoint))
				return null;

			DBContext context = (DBContext) datasource.getContext();
			
			schema = context.getTableSchema();
			tableName = context.getTableName();
			
			//If tablename is 'schema.table' split it
			String split[] = tableName.split("\\.");
			// For example, "public.roads" becomes table "roads", and schema "public" only if the
			// context had none. Names with zero or two or more dots stay unchanged.
			if(split.length == 2) {
				tableName = split[1];
				if(schema == null ) {
					schema = split[0];
				}
			}
			
			geometryColumnName = context.getTableGeoColumn();
			pkColumnName = context.getTablePkColumn();
			epName = datasource.getEndpoint().getName();
		}

		return getColumnMetadata(epName, schema, tableName, geometryColumnName, pkColumnName);
	}

	/**
	 * With a null schema, only the table parameter is sent. Column names are lower-cased, and the
	 * geometry and key flags compare names case-insensitively. A null result list gives an empty
	 * list.
	 */
	public static ArrayList<DsColumnMetadata> getColumnMetadata(String epName, String schema, String tableName, String geometryColumnName, String pkColumnName) throws Exception{
		Row params;
		if (schema == null)
			params = UploadUtils.rowField("table", tableName);
		else
			params = UploadUtils.createRow(new int[] { 5, 5 }, "schema", schema, "table",
					tableName);
		Datasource metaColDs = GlobalRessources.getInstance()
				.getDatasourceManager()
				.getDatasource(epName + ".metadata.nativecolumns");

		ArrayList<DsColumnMetadata> columnsMeta = new ArrayList<>();

		RowList rowList = (RowList) metaColDs.execute("read", params);
		if (rowList != null)
			for (int i = 0; i < rowList.size(); i++) {

				Row r = rowList.row(i);

				DsColumnMetadata cm = new DsColumnMetadata();
				cm.name = r.column("column").toString().toLowerCase();
				cm.dataType = r.column("datatype").toString();
				cm.nativeDataType = r.column("nativetype").toString();
				cm.nullable = r.column("nullable")
						.toBoolean();
				cm.isGeometryColumn = cm.name
						.equalsIgnoreCase(geometryColumnName);
				cm.isPkColumn = cm.name.equalsIgnoreCase(pkColumnName); 
				columnsMeta.add(cm);

			}
		return columnsMeta;
	}

}
