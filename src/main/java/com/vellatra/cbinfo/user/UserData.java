/*
 * Keeps one user's view of the user-uploaded datasources: a private DatasourceManager that holds
 * only the catalog rows this user may see. getDatasourceManager drives the flow. On a configured
 * interval it purges the user's expired temporary tables, themes and catalog entries. It then
 * reloads when its own flag, the shared catalog's timestamp or the catalog's dirty flag shows the
 * view is stale. A reload clears the private manager and registers each visible row again, reusing
 * Datasource objects cached in UserDataManager or building new ones from an XML config.
 */
package com.vellatra.cbinfo.user;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceWithValueInterface;
import com.vellatra.cbinfo.datasource.expression.DatasourceResolver;
import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.datasource.iterators.SMQLIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.XmlUtils;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.Row;

import java.sql.Timestamp;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UserData {
	private static final String PKCOLUMN = "pkcolumn";
	private static final String GEOMETRYCOLUMN = "geometrycolumn";
	private static final String DISPLAYNAME = "displayname";
	private static final String  PERMISSIONS = "permissions"; 
	
	private static final String COMMAND_DATACATALOG_DELETE = "delete";
	private static final String COMMAND_THEMECATALOG_DELETE_BY_DSID = "delete-by-dsid";
	private static final String COMMAND_TABLE_DROP_TABLE = "drop-table";

	
	private static final String USERDATA_TABLES = "userdata.tables";
	private static final String USERDATA_CATALOG = "userdata.catalog";
	private static final String USERTHEMES_CATALOG = "userthemes.catalog";

	private static final String  TABLENAME = "tablename"; 
	private static final String  ID = "id"; 
	private static final String  DSID = "dsid"; 
	private static final String  EXPIRES = "expires"; 
	private static final String  USERID = "userid"; 
	private static final String  TEMP = "temp";
	private static final JdafLogger logger = new JdafLogger(UserData.class);
	private String userShortId = null;
	private DatasourceManager dm = null;
	/**
	 * Catalog timestamp recorded at the last completed registration; it is compared with
	 * UserDataManager.getLastUpdated to detect that the shared catalog changed since.
	 */
	private long lastUpdated = 0;
	/**
	 * Millis of the last purge that finished without throwing; the initial 0 makes the first
	 * getDatasourceManager call purge.
	 */
	private long lastDeleteCheck = 0;
	/**
	 * Set by setAdmin, which the constructor calls, so it is never null after construction.
	 */
	private Predicate datasourceFilter = null;
	private boolean isAdmin = false;
	/**
	 * True after a purge deleted something, which forces the next reload check to pass; cleared
	 * when registration starts.
	 */
	private boolean isDirty = false;

	UserData(String userShortId, DatasourceManager masterDm) throws Exception{
		this.userShortId = userShortId;
		// Each user gets a manager instance of its own, which registerUserDatasources clears and
		// refills.
		dm = new DatasourceManager(masterDm);
		setAdmin( false);
	}
	
	String getUserShortId(){
		return userShortId;
	}
	
	public DatasourceManager getDatasourceManager() throws Exception{
 		if (UserDataManager.hasUserdataModule()) {
			// Whole seconds, using integer division. With a frequency of 300, a gap of 301 s
			// purges and 300 s does not; with lastDeleteCheck still 0 the gap is the full epoch
			// time.
			long elapsedSeconds = (System.currentTimeMillis() - lastDeleteCheck)/1000;
			if (elapsedSeconds > GlobalRessources.getInstance().getCBInfoParam().getLongValue("cbinfo.userdata.temp.delete.freq")) {
				// The purge also marks the shared catalog dirty, so the reload below runs for this
				// user and for all others.
				isDirty = deleteExpiredUserTempDatasources();
			}
			reloadDatasourceManager();
		}
		if (dm != null) {
			// Re-links to the current global manager on every call, whether or not a reload
			// happened.
			dm.setNextManager(GlobalRessources.getInstance().getDatasourceManager());
		}
 		return dm;
	}
	
	public boolean datasourceManagerNeedsReload() throws Exception{
		// getLastUpdated reloads a dirty catalog before returning, so the later isDirty() test
		// usually stays true only if that reload failed. Example: catalog reloaded at 1000, this
		// user registered at 900, so a reload is needed.
		if (UserDataManager.hasUserdataModule() &&  (isDirty || GlobalRessources.getInstance().getUserDataManager().getLastUpdated()> lastUpdated || GlobalRessources.getInstance().getUserDataManager().isDirty() )) {
			return true;
		}
		return false;
	}
	public long getLastUpdated() {
		return lastUpdated;

	}

	public void setAdmin(boolean isAdmin) throws Exception {
		this.isAdmin = isAdmin;
		if (isAdmin) {
			datasourceFilter = new Predicate("true");
		}else {
			// Non-admins see rows that have a userid and are either shared (permissions not 0) or
			// owned by this user; the admin filter "true" passes every row.
			datasourceFilter = new Predicate("userid != null and (permissions != 0 or userid = '"+userShortId+"')");
		}
	}
	public boolean isAdmin() {
		return isAdmin;
	}

	/**
	 * Synchronized so two threads for the same user cannot clear and refill dm at once; the second
	 * caller re-checks and returns early.
	 */
	public synchronized void reloadDatasourceManager() throws Exception {
		if (!datasourceManagerNeedsReload()) {
			return;
		}
		registerUserDatasources();

 	}
	private void registerUserDatasources() throws Exception {
		long start = System.currentTimeMillis();
		// Cleared up front. If registration then throws, lastUpdated keeps its old value, so a
		// newer catalog timestamp still triggers a retry.
		isDirty = false;

		Iterator catalogIterator = null;
		 try {
			// Starts empty, so datasources removed from the catalog or no longer passing the
			// filter disappear from this user's view.
			dm.clear();
			UserDataManager um = GlobalRessources.getInstance().getUserDataManager();

			DatasourceManager globalDm = GlobalRessources.getInstance().getDatasourceManager();
			Endpoint userDataEp = globalDm.getEndpoint(um.getEndpointName());
			
			catalogIterator = um.getCatalogIterator(datasourceFilter);
			// Read before the loop but stored only after it completes.
			long timestamp = GlobalRessources.getInstance().getUserDataManager().getLastUpdated();

			// Without the configured endpoint the loop is skipped, yet lastUpdated still advances
			// and dm stays empty.
			while (userDataEp != null && catalogIterator != null && catalogIterator.hasNext()) {
				Row r = (Row)catalogIterator.next();

		 		String datasourceName = r.column(ID).toString();
				// The cache is shared by all users and emptied on every catalog reload, so each
				// datasource is built once per catalog version.
				Datasource ds = um.getUserDatasource(datasourceName);
				if (ds == null) {
					ds = createUserDatasource(globalDm,userDataEp,r);
			 		um.addUserDatasource(ds);
				}
				if (ds!= null && ds.getName() != null) {
					dm.registerDatasource(ds.getName(), ds);
				}
	 		}
			lastUpdated = timestamp;
			
		}finally {
			if (catalogIterator != null) {
				catalogIterator.close();
				catalogIterator = null;
			}
			// Recorded in seconds, also when registration fails.
			GlobalRessources.getInstance().updateStat("stat.userdata.reloaduserdatasources",  (double)(System.currentTimeMillis() -start)/(double)1000);
		}
	}
	private boolean deleteExpiredUserTempDatasources() throws Exception {
		DatasourceManager globalDm = GlobalRessources.getInstance().getDatasourceManager();
		UserDataManager um = GlobalRessources.getInstance().getUserDataManager();
		
		// Queries the unfiltered catalog, so only the userid condition limits the rows. While no
		// catalog could be read (the reload only logs its error) there is nothing to purge.
		Iterator catalog = um.getCatalogIterator();
		if (catalog == null) {
			return false;
		}
		// The resolver wraps the catalog copy, which the query reads as "this".
		DatasourceResolver dsr = new DatasourceResolver(null,catalog);
		String smql = "select * from this ";
		
		// Selects this user's temporary rows whose expiry is at or before the current millisecond.
		// Example: expires 1000, now 1500, so the row is selected.
		smql = smql + "where temp=1 and userid = '"+userShortId+"' and expires <= ToTimestamp("+System.currentTimeMillis()+")";
		Iterator iter = new SMQLIterator(smql,dsr);
		boolean deleteDone = false;
		try {
			while (iter != null && iter.hasNext()) {
				Row r = (Row)iter.next();
				// Called on its own line so every row is processed; inlined after deleteDone || it
				// would stop after the first deletion.
				boolean deleted = deleteTempDatasource(globalDm, r);
				deleteDone = deleteDone || deleted;
			}
		}catch (Exception e) {
			String mesg = "Exception caught while iterating smql statement '"+smql+"'";
			logger.error(mesg+": "+ e.getMessage());
			// Rethrown before lastDeleteCheck is set, so the next getDatasourceManager call tries
			// the purge again.
			throw new Exception(mesg, e);
		}finally {
			if (iter != null) {
				iter.close();
				iter = null;
			}
		}
		if (deleteDone) {
			// Marks the shared catalog (and user profiles) for reload, so every user drops the
			// deleted datasource.
			GlobalRessources.getInstance().getUserDataManager().markForReload();
		}
		lastDeleteCheck = System.currentTimeMillis();
		return deleteDone;
	}
	private boolean deleteTempDatasource(DatasourceManager globalDm, Row r) throws Exception {
		String id = null;
		try {
			long start = System.currentTimeMillis();
			boolean isTemp = r.column(TEMP).toBoolean();
			Timestamp expires = r.column(EXPIRES).toTimestamp();
			// Re-checks each row. Because the time has moved on since the query, a row expiring
			// exactly at the current millisecond is still skipped here.
			if (!isTemp || expires.getTime() >= System.currentTimeMillis()) {
				return false;
			}
			id = r.column(ID).toString();
			String tablename = r.column(TABLENAME).toString();
			logger.info("Deleting expired temporary userdata '"+id+"' and associated user themes");
			Param p = new Param();
			p.set(ID, id);
			p.set(DSID, id);
			p.set(TABLENAME, tablename);
			// Each helper catches its own failure and returns a message, so all three steps run in
			// order: table, themes, catalog entry.
			String errorText = "";
			errorText = errorText + dropTable(globalDm, p);
			errorText = errorText + deleteThemes(globalDm, p);
			errorText = errorText + deleteDatasource(globalDm, p);
			if (errorText != null && !errorText.equals("")) {
				logger.warn("Error deleting expired userdata '"+id+"' and associated user themes." + errorText);
			}
		GlobalRessources.getInstance().updateStat("stat.userdata.deletetempdatasource",  (double)(System.currentTimeMillis() -start)/(double)1000);
			// Returns true even when some steps reported errors; those errors are only logged.
			return true;
		}catch (Exception e) {
			// Any exception here, for example while reading a column, is logged and the row counts
			// as not deleted.
			logger.warn("Problem deleting expired userdata '"+id+"' and associated user themes.", e);
		}
		return false;
	}
	
	/**
	 * Returns "" on success or a labelled message ending in ". " that the caller appends.
	 */
	private String dropTable(DatasourceManager globalDm, Param p) throws Exception {
		try {
			Datasource tableDs = globalDm.getDatasource(USERDATA_TABLES);
			tableDs.execute(COMMAND_TABLE_DROP_TABLE, p.toRow());			
		}catch (Exception e) {
			return "DROP TABLE: "+e.getMessage()+". ";
		}
		return "";
	}

	private String deleteDatasource(DatasourceManager globalDm, Param p) throws Exception {
		try {
			Datasource tableDs = globalDm.getDatasource(USERDATA_CATALOG);
			tableDs.execute(COMMAND_DATACATALOG_DELETE, p.toRow());			
		}catch (Exception e) {
			return "DELETE DATASOURCE: "+e.getMessage()+". ";
		}
		return "";
	}
	private String deleteThemes(DatasourceManager globalDm, Param p) throws Exception {
		// Without the userthemes module there is nothing to delete and no error is reported.
		if (GlobalRessources.getInstance().getModuleManager().moduleExist("userthemes")) {
			try {
				Datasource tableDs = globalDm.getDatasource(USERTHEMES_CATALOG);
				tableDs.execute(COMMAND_THEMECATALOG_DELETE_BY_DSID, p.toRow());			
			}catch (Exception e) {
				return "DELETE THEMES: "+e.getMessage()+". ";
			}
		}
		return "";		
	}
	/**
	 * Builds the datasource from one catalog row. Example: permissions 1 gives the public
	 * category, while 0 or any other value gives private. The geometry and pk attributes are added
	 * only when non-empty.
	 */
	private Datasource createUserDatasource(DatasourceManager globalDm, Endpoint userDataEp, Row r) throws Exception {
		String tableName = r.column(TABLENAME).toString();
		String datasourceName = r.column(ID).toString();
		String displayName = r.column(DISPLAYNAME).toString();
		String userId = r.column(USERID).toString();
		long permissions = r.column(PERMISSIONS).toLong();
		int temp = r.column(TEMP).toInt();

		String geometryColumn = r.column(GEOMETRYCOLUMN).toString();
		String pkColumn = r.column(PKCOLUMN).toString();

	 	StringBuilder config = new StringBuilder(512);
	 	config.append("<datasource"+ XmlUtils.attribute("name",datasourceName) + XmlUtils.attribute("endpoint","userdata")+">");
	 	config.append("<table"+XmlUtils.attribute("name",tableName));
	 	if (geometryColumn != null && !geometryColumn.equals("")) {
	 		config.append( XmlUtils.attribute(GEOMETRYCOLUMN, geometryColumn));
	 	}
	 	if (pkColumn != null && !pkColumn.equals("")) {
	 		config.append( XmlUtils.attribute(PKCOLUMN, pkColumn ));
	 	}	 	
	 	config.append("/>");
	 	config.append("<categories><category>userdata</category>");
	 	config.append(permissions == 1 ? "<category>public</category>" : "<category>private</category>");
	 	config.append("</categories>\n</datasource>");

		Document doc = XMLTools2.createDomDocument(config.toString());
		Node dsNode = XMLTools2.getNode(doc, "datasource");

		Datasource datasource = new DatasourceWithValueInterface(datasourceName,displayName,userDataEp);
		datasource.setOwner(userId);

        String endpointTypeName = globalDm.getEndpointTypeName(userDataEp.getName());
        XmlFactory fac = globalDm.getEndpointType(endpointTypeName).getFactory();
        // The endpoint type's factory builds the context from the datasource node; the cast
        // requires that factory to produce a DBContext.
        DBContext context = (DBContext)fac.createContext(dsNode, userDataEp);
        Command[] commands = fac.createCommands(null, context);
        datasource.setContext(context);
        datasource.registerCommands(commands);
	    datasource.setConfigNode(doc);
	    // Any temp value above 0 marks the datasource temporary; 0 or negative does not.
	    datasource.setTemp((temp > 0 ? true : false));

	    return datasource;
	}
}
