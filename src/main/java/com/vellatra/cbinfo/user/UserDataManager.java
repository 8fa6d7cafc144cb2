/*
 * Holds the shared user-data catalog, loaded by an SMQL query taken from configuration. It also
 * holds one UserData per user and a cache of built Datasource objects keyed by id. Readers first
 * call checkUserDataCatalog, which reloads when the catalog is dirty or not loaded. A successful
 * reload rebuilds the id index, empties the Datasource cache and advances lastUpdated, which
 * UserData compares to decide its own reload. After a failed reload, inError stops further queries
 * until setInError clears it.
 */
package com.vellatra.cbinfo.user;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.FilterIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Objects;

public class UserDataManager {
	private static final String  USERID = "userid"; 
	private static final String  ID = "id"; 
	private static final String MODULE_USERDATA_CATALOGSMQL = "module.userdata.catalogsmql";
	private static final String MODULE_USERDATA_ENDPOINT = "module.userdata.endpoint";
	private static final String ERROR = "error";
	private static final String LASTUPDATED = "lastupdated";
	private static final String TABLECOUNT = "tablecount";

	private static final String USERDATA_MODULENAME = "userdata";
	private String endpointName = null; 
	private String catalogSmql = null;
	/**
	 * One UserData per user short id, created on first request; nothing here removes entries.
	 */
	private HashMap<String,UserData> users = new HashMap<String,UserData>() ;
	private RowList userdataCatalog = null;
	/**
	 * Catalog rows indexed by their id column; with duplicate ids the later row wins.
	 */
	private HashMap<String,Row> userdataCatalogHashmap = new HashMap<String,Row>() ;
	private HashMap<String,Datasource> userdataDatasourceHashmap = new HashMap<String,Datasource>() ;
	private long lastUpdated = 0;
	private Exception lastRegisterUserDataException = null;
	private Exception lastReloadUserDataCatalogException = null;

	/**
	 * Starts true so the first read loads the catalog.
	 */
	private boolean dirty = true;
	private boolean inError = false;

	private static final JdafLogger logger = new JdafLogger(UserDataManager.class);

	void UserManager() throws Exception{

	}
	public boolean isInError() {
		return inError;
	}
	public void setInError(boolean inError) {
		this.inError = inError;
	}
	public long getLastUpdated() throws Exception{
		checkUserDataCatalog();
		return lastUpdated;
	}

	public String getEndpointName() {
		return endpointName;
	}
	public UserData getUserData(String userShortId) throws Exception{
		checkUserDataCatalog();
		UserData user = null;
		if (users != null) {
			// Lookup and creation happen under the users lock, so one user never gets two UserData
			// objects. This lock is taken before the manager lock in registerUserData.
			synchronized(users){
				user = users.get(userShortId);
				if (user == null) {
					// On failure this returns null and nothing is stored, so the next call tries
					// again.
					user = registerUserData(userShortId);
				}
			}
		}
		return user;
	}
	public synchronized Iterator getCatalogIterator() throws Exception {
		checkUserDataCatalog();
		if (userdataCatalog ==null) {
			return null;
		}
		// Iterates over a copy, so callers are unaffected when a reload replaces userdataCatalog.
		return new MEMIterator(userdataCatalog.copy().toRowList(),false);
	}

	public synchronized Iterator getCatalogIterator(Predicate filter) throws Exception {
		checkUserDataCatalog();
		if (userdataCatalog ==null) {
			return null;
		}		
		return new FilterIterator(getCatalogIterator(),filter);
	}
	public synchronized Row getUserDataRow(String datasource) throws Exception {
		checkUserDataCatalog();
		if (userdataCatalog != null && userdataCatalogHashmap != null) {
			return userdataCatalogHashmap.get(datasource);
		}
		return null;
	}
	public static boolean isUserDatasource(String datasourceName) throws Exception {
		// Case-insensitive after trimming; " UserData.x" matches.
		return (datasourceName != null && datasourceName.trim().toLowerCase().startsWith(USERDATA_MODULENAME+"."));
	}
	/**
	 * "userdata.u1.parcels" gives "parcels"; "userdata.u1" gives null.
	 */
	public static String getDSShortNameByDatasourceName(String datasourceName) throws Exception {
		if (isUserDatasource(datasourceName)) {
			String parts[] = datasourceName.split("\\.");
			if (parts.length > 2) {
				return parts[2];
			}
		}
		return null;
	}
	/**
	 * Prefers the catalog row's userid; otherwise "userdata.u1.parcels" gives "u1".
	 */
	public String getUserIdByDatasourceName(String datasourceName) throws Exception {
		if (isUserDatasource(datasourceName)) {
			Row r  = getUserDataRow(datasourceName);
			if (r != null) {
				return r.column(USERID).toString();
			}
			String parts[] = datasourceName.split("\\.");
			if (parts.length > 2) {
				return parts[1];
			}
		}
		return null;
	}
	/**
	 * Only sets flags; the catalog reloads lazily on the next read.
	 */
	public void markForReload() throws Exception {
		dirty = true;
		GlobalRessources.getInstance().getUserProfileManager().markForReload();
	}
	public Row reloadUserdataCatalog() throws Exception {
		Row result;
		if (!UserDataManager.hasUserdataModule()) {
			return null;			
		}
		long start = System.currentTimeMillis();
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata(TABLECOUNT, 4));
		rm.add(new ColumnMetadata(LASTUPDATED, 6));
		rm.add(new ColumnMetadata(ERROR, 5));
		result = rm.createRow();

		endpointName = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue(MODULE_USERDATA_ENDPOINT);
		catalogSmql = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue(MODULE_USERDATA_CATALOGSMQL);
		// With either setting missing, no query runs and the result describes the catalog already
		// held.
		if (endpointName != null && catalogSmql != null) {
			if (this.inError) {
				// While in error no query is attempted; the last stored message is reported.
				result.column(ERROR).set(lastReloadUserDataCatalogException != null ? lastReloadUserDataCatalogException.getMessage() : "");
			}else {
				synchronized (this) {
					try {
						// If the query throws, the old catalog and caches stay as they were and
						// dirty stays true.
						userdataCatalog = GlobalRessources.getInstance().getDatasourceManager().excuteSMQL2RowList(catalogSmql, null, null);
						userdataDatasourceHashmap.clear();
						userdataCatalogHashmap.clear();
						for (int i = 0;userdataCatalog != null && i < userdataCatalog.size() ;i++) {
							Row r = userdataCatalog.row(i);
							userdataCatalogHashmap.put(r.column(ID).toString(), r);
						}
						this.lastUpdated = System.currentTimeMillis();
						dirty = false;
						inError = false;
					}catch (Exception e) {
						inError = true;
						// Logs the stack trace only when the message differs from the last logged
						// one, so repeated identical failures do not flood the log.
						if (lastReloadUserDataCatalogException == null || !Objects.equals(lastReloadUserDataCatalogException.getMessage(), e.getMessage())) {
							lastReloadUserDataCatalogException = e;
							logger.error("Can not reload the userdata catalog",e);
						}
						result.column(ERROR).set(e.toString());
					}
				}
			}
		}
		// Also reports the older catalog kept after a failed reload.
		result.column(TABLECOUNT).set(userdataCatalog != null ? userdataCatalog.size() : 0);
		result.column(LASTUPDATED).set(userdataCatalog != null ? new Timestamp(this.lastUpdated) : null);
		GlobalRessources.getInstance().updateStat("stat.userdata.reloadcatalog",  (double)(System.currentTimeMillis() -start)/(double)1000);

		return result;
	}
	public synchronized Datasource getUserDatasource(String id) {
		return userdataDatasourceHashmap == null ? null : userdataDatasourceHashmap.get(id);
	}
	public synchronized void addUserDatasource(Datasource ds) throws Exception{
		if (ds != null && userdataDatasourceHashmap != null) {
			userdataDatasourceHashmap.remove(ds.getName());
			userdataDatasourceHashmap.put(ds.getName(), ds);
		}
	}
	public boolean isDirty() throws Exception {
		return dirty;
	}
	private void checkUserDataCatalog() throws Exception{
		if (dirty || userdataCatalog == null) {
			reloadUserdataCatalog();
		}
	}
    private UserData registerUserData(String userShortId) throws Exception{
    	UserData userData = null;
		DatasourceManager globalDm = GlobalRessources.getInstance().getDatasourceManager();
		try {
			// The manager lock is held while building and registering, which also calls back into
			// the synchronized catalog methods.
			synchronized (this) {

				userData = new UserData(userShortId, globalDm);
				userData.reloadDatasourceManager();
				users.put(userShortId, userData);
			}
		}catch(Exception e) {
			userData = null;
			// Same deduplication as the catalog reload: the full exception is logged once per
			// distinct message, and repeats log only the message.
			if (lastRegisterUserDataException == null || !Objects.equals(lastRegisterUserDataException.getMessage(), e.getMessage())) {
				logger.error(e);
				lastRegisterUserDataException = e;
			}else {
				logger.error(e.getMessage());
			}
		}
		return userData;
    }
    public static boolean hasUserdataModule() throws Exception{
    	return GlobalRessources.getInstance().getModuleManager().moduleExist(USERDATA_MODULENAME);
 	}
}
