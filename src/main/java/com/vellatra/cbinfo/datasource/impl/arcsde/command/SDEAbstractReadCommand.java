/*
 * Shared base for ArcSDE read commands. createIterator reconnects if needed, requires a table and
 * geometry column in the context, builds the layer and table handles, optionally looks up a
 * version, and then asks the subclass's createSDEIterator for the actual iterator. That iterator
 * is then given a geometry column rename and a row-parameterised filter taken from the context.
 * These commands only support iteration, and execute always throws.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde.command;

import com.vellatra.cbinfo.datasource.impl.arcsde.SDEConnection;
import com.vellatra.cbinfo.datasource.impl.arcsde.SDEContext;
import com.vellatra.cbinfo.datasource.impl.arcsde.SDEIterator;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeLayer;
import com.esri.sde.sdk.client.SeTable;
import com.esri.sde.sdk.client.SeVersion;

import java.util.Properties;

public abstract class SDEAbstractReadCommand implements SDECommandInterface{

	protected String commandName = null;

	public String getName() {
		return commandName;
	}

	public String getDescription() {
		return null;
	}

	public void  remove() throws Exception{
	}

	public Iterator createIterator(SDEConnection conn,SDEContext context,Object input) throws Exception{
		// Reconnecting first ensures getSeConnection below returns an open connection rather than
		// null or a closed one.
		conn.checkAndReconnect();
		//check if mandatory data is there
		String table =  context.getTableName();
		String geocolumn = context.getTableGeoColumn();
		if(table == null || table.equals(""))
			throw new Exception("ArcSDE tablename is missing");
		if(geocolumn == null || geocolumn.equals(""))
			throw new Exception("Name of geometrycolumn for ArcSDE table '"+table+"' is missing");
		SeConnection seConn = conn.getSeConnection();
		// The timing covers only the layer, table and version lookup, not the later iteration, and
		// is recorded in seconds under stat.arcsde.execute.
		long start = System.currentTimeMillis();
		SeLayer seLayer = new SeLayer(seConn,table,geocolumn);
        SeTable seTable = new SeTable(seConn, seLayer.getQualifiedName());
        SeVersion version = null;
		//Check if versioning is enabled
		if(context.getVersion() != null && !context.getVersion().equals("")){
			// The version is selected by name and owner, and quoting keeps an embedded apostrophe
			// from ending the literal. When several versions match, the first is used. When none
			// match, version stays null.
			String where = "name='"+quoteLiteral(context.getVersionName())+"' and owner='"+quoteLiteral(context.getVersionOwner(seConn))+"'" ;
            SeVersion[] seVersions = seConn.getVersionList(where);
            if (seVersions != null && seVersions.length > 0) {
                version = seVersions[0];
            }
		}
		double elapsed =(System.currentTimeMillis()-start)/1000.0;
		GlobalRessources.getInstance().updateStatNoCountIncreement("stat.arcsde.execute", elapsed);
		//create an iterator
		Iterator iter = createSDEIterator((Row)input,seConn,seLayer,seTable,version);
		// A null from the subclass means no result. It is replaced by an empty in-memory spatial
		// iterator, so callers never get null.
		if(iter == null){
			//if nothing is found then return an empty iterator
			iter = new MEMSpatialIterator(null,"shape_wkt",true);
		}
		else{
			//rename the table geometry column if the context uses another name
			if(context.getGeometryColumn() != null && context.getTableGeoColumn() != null && !context.getGeometryColumn().equalsIgnoreCase(context.getTableGeoColumn())){
				// The rename is only applied when the names differ ignoring case. For example,
				// table column SHAPE with context geometry column geom maps SHAPE to geom.
				Properties columnRenames = new Properties();
				columnRenames.setProperty(context.getTableGeoColumn(), context.getGeometryColumn());
				((SDEIterator)iter).setColumnRenames(columnRenames);
			}
			//set the filter
			if(context.getTableFilter() != null && !context.getTableFilter().equals("")){
				// Placeholders delimited by [ and ] are filled from the input row before the
				// filter is handed to the iterator.
				String filter = context.getTableFilter();
				filter = StringUtil.replaceParameters(filter, (Row)input, "[", "]");
				((SDEIterator)iter).setFilter(filter);
			}
		}
		return iter;
	}

	//doubles single quotes so the value can be placed inside a quoted SQL literal
	private static String quoteLiteral(Object value) {
		// For a'b this yields a''b, and a null value stays null.
		return value == null ? null : value.toString().replace("'", "''");
	}

	/**
	 * Subclasses build the query-specific iterator. They may return null for an empty result,
	 * which createIterator turns into an empty iterator.
	 */
	protected abstract SDEIterator createSDEIterator(Row input, SeConnection seConn, SeLayer seLayer, SeTable seTable,SeVersion version) throws Exception;


	public PCollection execute(SDEConnection cennection, SDEContext context,
			Object input) throws Exception {
		throw new Exception("execute is not supported in command '"+getName()+"'");
	}

}
