/*
 * Handles requests that create, delete, update, rename and import user datasources, and supplies
 * static helpers for ids, table names, ownership checks and geometry types. Each datasource has a
 * catalog row in "userdata.catalog" and a physical table managed through "userdata.tables". Create
 * inserts and commits the catalog row first and only then creates the table, so a failure removes
 * the catalog row again on a fresh connection. The imports first build or load a row list, take
 * its column metadata and geometry type, create an empty datasource through create, add the
 * columns, and then hand the rows to DatasourceHandler's "import" operation. Every committed
 * catalog change ends with markUserdataCatalogForReload, which flags the UserDataManager that the
 * id and table-name lookups here consult.
 */
package com.vellatra.cbinfo.request.server.userdata;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.DatasourceHandler;
import com.vellatra.cbinfo.request.server.usertheme.UserThemeRestHandler;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.user.UserDataManager;
import com.vellatra.cbinfo.user.UserProfile;
import com.vellatra.cbinfo.user.UserProfileManager;
import com.vellatra.jdaf.exception.CbinfoInvalidRequestException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowBuilder;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;
import com.tormeria.spatialmap.rest.exception.SpmBadRequestException;
import com.vividsolutions.jts.geom.Geometry;

import javax.ws.rs.BadRequestException;

/**
 * Has no instance fields: each operation fetches its datasources from GlobalRessources or from the
 * session given in the request input.
 */
public class UserdataHandler  implements RequestHandlerInterface{
    
    /**
     * Used to report SMQL lookups that return null and imports that come back with an error row.
     */
    private static final JdafLogger logger = new JdafLogger(UserdataHandler.class);
    
    /**
     * Upper bound for generated table names: getUniqueWellformedTableName truncates to this
     * length, and to one or two characters less when it appends a numeric suffix, so a suffixed
     * name is still at most 26 characters.
     */
    private static int MAX_TABLENAME_LENGTH = 26;
    
    /**
     * Command names looked up with Datasource.getCommand on the catalog, table and theme
     * datasources.
     */
    public  static final String CREATE_TABLE = "create-table";
    public  static final String READ_ID = "read-id";
    public  static final String INSERT = "insert";
    public  static final String UPDATE = "update";
    public  static final String DELETE = "delete";
    public  static final String RENAME = "rename";
    public  static final String DROP_TABLE = "drop-table";
    public  static final String CHANGE_ACTIVE = "change-active";
    public  static final String SET_GEOMETRYTYPE = "set-geometrytype";
    public  static final String SET_PKCOLUMNNAME = "set-pkcolumnname";
    public  static final String SET_SEQUENCENAME = "set-sequencename";
    public  static final String CREATE_SEQUENCE = "create-sequence";
    
    public  static final String POST_UPLOAD = "post-upload";
    
    
    public  static final String READ_MAX_ID = "read-max-id";
    /**
     * Despite the constant's name, its value is the command that lists user themes by datasource
     * id in "userthemes.catalog"; delete uses it to find the themes to remove.
     */
    public  static final String READ_THEME_ID = "read-by-datasourceid";
    
    
    
    @Override
    public PCollection execute(SessionState ses, SimpleRequest req, PCollection lastResult) throws Exception {
        // Lower-casing makes the match case-insensitive, so "Create-Datasource" reaches create;
        // these operation names are separate from the command-name constants above.
        String operation = req.getOperationName().toLowerCase();
        if (operation.equals("delete-datasource")) {
            return delete(req, lastResult);
        } else if (operation.equals("update-datasource")) {
            return update(req, lastResult);
        } else if (operation.equals("rename-datasource")) {
            return rename(req, lastResult);
        } else if (operation.equals("create-datasource")) {
            return create(req, lastResult);
        } else if (operation.equals("import-savename")) {
            return importSavename(req);
        } else if (operation.equals("import-smql")) {
            return importSMQL(req);
        }
        // Any operation name not matched above ends here, so nothing is executed for it.
        throw new CbinfoInvalidRequestException("UserdataHandler: The request '" + operation + "' is not supported.");
    }

    
    

    /**
     * Builds a new user datasource from the request input and returns its catalog row as read back
     * inside the insert transaction. The short id comes from displayname, the long id is
     * "userdata.<user>.<shortid>", and the table name is derived from user and short id, truncated
     * and made unique.
     */
    protected PCollection create(SimpleRequest req, PCollection lastResult) throws Exception {
        Datasource ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.catalog");
        Connection con = null;
        Row dsRow = null;
        String datasource_id = null;
        try {
            con = ds.getEndpoint().createConnection();
            
            
            Row input = req.getInput().toRow();
            String sessionid = input.column("sessionid").toString();
            CBInfoServerSession session = CBInfoSessionManager.getCBInfoSession(sessionid);

            
            // Defaults when a column is absent: private permissions "0", empty description,
            // temporary "1", and no geometry type, which becomes the generic "geometry" below.
            String permissions = "0";
            String displayname = null;
            String description = "";
            String geometrytype = null;
            String temp = "1";
            if (input.columnExists("permissions")) {
                permissions = input.column("permissions").toString();
            }
            if (input.columnExists("displayname")) {
                displayname = input.column("displayname").toString();
            }
            if (input.columnExists("description")) {
                description = input.column("description").toString();
            }
            if (input.columnExists("geometrytype")) {
                geometrytype = input.column("geometrytype").toString();
            }

            if (geometrytype == null) {
                geometrytype = "geometry";

            }
            if (input.columnExists("temp")) {
                temp = input.column("temp").toString();
            }

            // Checked before any write; at this point datasource_id is still null, so the catch
            // block only rolls back and skips the catalog cleanup.
            if (displayname == null || displayname.equals("")) {
                throw new Exception("Missing 'displayname' parameter");
            }

            // Any other temp value, such as "0", keeps the permissions given by the caller.
            if (temp != null && temp.equals("1")) {
                // Temporary uploads always get permissions "0"
                permissions = "0";
            }            

            // Example: displayname "My Roads!" is lowercased to "my roads!" and every character
            // that is not a letter, digit, "_" or "-" is replaced, giving "my_roads_"; if that id
            // is taken the next try is "my_roads__1".
            String dsshortname = createUniqueDatasourceId(session, displayname);
            datasource_id = getLongDatasourceId(session, dsshortname);

            // Stored lowercased; validateRowAccess later compares it with the principal's id
            // ignoring case.
            String realuserid = session.getPrincipal().getShortId().toLowerCase();
            String fulltablename = getFullTableName(session, dsshortname);
            String tablename = getUniqueWellformedTableName(fulltablename);
            
            UploadUtils.createRow( 
                    new int[] { 5, 3, 3, 5, 3, 5, 5, 5, 5, 5, 5 }, 
                    "id", datasource_id, 
                    "active", "1",
                    "temp", temp, 
                    "userid", realuserid, 
                    "permissions", permissions, 
                    "tablename", tablename, 
                    "displayname", displayname, 
                    "description", description, 
                    "pkcolumn", "ogc_fid", 
                    "geometrycolumn", "wkb_geometry", 
                    "geometrytype", geometrytype); 
            
            // temp and permissions go through Integer.parseInt, so a non-numeric value throws
            // NumberFormatException. That lands in the catch after datasource_id is set, so
            // cleanup also tries to delete a catalog entry that was never inserted.
            Row params = new RowBuilder()
                .string("id", datasource_id)
                .integer("active", 1L)
                .integer("temp", Integer.parseInt(temp))
                .string("userid", realuserid)
                .integer("permissions", Integer.parseInt(permissions))
                .string("tablename", tablename)
                .string("displayname", displayname)
                .string("description", description)
                .string("pkcolumn", "ogc_fid")
                .string("geometrycolumn", "wkb_geometry")
                .string("geometrytype", geometrytype)
            .build();                    

            con.execute(ds.getCommand("insert"), ds.getContext(), params);

            // Read on the same connection before the commit, so the returned row holds the values
            // as the insert stored them; it is null if the read finds nothing.
            dsRow = readRowById2(ds, con, datasource_id);
            // The catalog row is committed before the table exists because createUserTable works
            // on another datasource and connection; that is why a table failure needs
            // removeDataCatalogEntry rather than a rollback.
            con.commitTransaction();
            
            // create the datatable
            createUserTable(datasource_id, tablename, geometrytype);
            
            markUserdataCatalogForReload();
        } catch (Exception e) {
            // Rollback only undoes work not yet committed; a catalog row that was already
            // committed is removed by the step below.
            if (con != null) {
                con.rollbackTransaction();
            }
            // Errors during cleanup are swallowed so the caller receives the original exception e,
            // not a cleanup failure.
            try {
                if (ds != null && datasource_id != null) {
                    removeDataCatalogEntry(ds, datasource_id);
                    markUserdataCatalogForReload();
                }
            } catch (Exception ex) {
            }
            
            throw e;
        } finally {
            if (con != null) {
                con.close();
            }
        }
        return dsRow;
    }

    /**
     * Deletes one catalog row on its own connection and commits it, independent of the connection
     * whose transaction failed.
     */
    private void removeDataCatalogEntry(Datasource ds, String datasource_id) throws Exception {
        Connection con = ds.getEndpoint().createConnection();
        try {
            con.execute(ds.getCommand("delete"), ds.getContext(), UploadUtils.rowField("id", datasource_id));
            con.commitTransaction();
        } finally {
            if (con != null) {
                con.close();
                con = null;
            }
        }
    }    
    
    
    /**
     * Issues "create-table" on "userdata.tables" on its own connection and commits it. The key
     * column "ogc_fid" and geometry column "wkb_geometry" are the same fixed names that create
     * writes into the catalog row, so catalog and table agree.
     */
    public static void createUserTable(String datasource_id, String tablename, String geometrytype) throws Exception {

        Datasource tableDs = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.tables");
        
        UploadUtils.createRow(
                new int[] { 5, 5, 5, 5, 5 }, 
                "id", datasource_id, 
                "tablename", tablename, 
                "pkcolumn", "ogc_fid",
                "geometrycolumn", "wkb_geometry", 
                "geometrytype", geometrytype); 

        
        Row tparams = new RowBuilder() 
                .string("id", datasource_id)
                .string("tablename", tablename)
                .string("pkcolumn", "ogc_fid")
                .string("geometrycolumn", "wkb_geometry")
                .string("geometrytype", geometrytype)
            .build();                    
        
        Connection tableCon = tableDs.getEndpoint().createConnection();
        try {
            tableCon.execute(tableDs.getCommand("create-table"), tableDs.getContext(), tparams);
            tableCon.commitTransaction();
        } finally {
            if (tableCon != null) {
                tableCon.close();
            }
            
        }        
    }


    /**
     * Removes a user datasource, its themes and its table. The two datasources each get their own
     * connection, both are committed only after deleteDatasourceInTransaction finished without
     * error, and any exception rolls back both before it is rethrown. Returns the theme rows that
     * were deleted, or null when the userthemes module is absent.
     */
    protected PCollection delete(SimpleRequest req, PCollection lastResult) throws Exception {
        RowList deletedThemesList = null;
        Row input = req.getInput().toRow();
        String datasourceId = input.column("id").toString();
        Datasource dataCatalogDs = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.catalog");
        Datasource tablesDs = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.tables");
        Connection userdatatablesConnection = null;
        Connection userdatasystemConnection = null;
        
        try {
            userdatatablesConnection = tablesDs.getEndpoint().createConnection();
            userdatasystemConnection = dataCatalogDs.getEndpoint().createConnection();
            String sessionid = input.column("sessionid").toString();
            deletedThemesList = deleteDatasourceInTransaction(userdatatablesConnection, userdatasystemConnection, datasourceId, CBInfoSessionManager.getCBInfoSession(sessionid));
            userdatatablesConnection.commitTransaction();
            userdatasystemConnection.commitTransaction();
            // Runs only after both commits, so a failed delete leaves the catalog flag untouched.
            markUserdataCatalogForReload();
        } 
        catch (Exception e) {
            if (userdatatablesConnection != null) {
                userdatatablesConnection.rollbackTransaction();
            }
            if (userdatasystemConnection != null) {
                userdatasystemConnection.rollbackTransaction();
            }
            throw e;
        } 
        finally {
            if (userdatatablesConnection != null) {
                userdatatablesConnection.close();
            }
            if (userdatasystemConnection != null) {
                userdatasystemConnection.close();
            }
           
        }         
        return deletedThemesList;
    }
    
    

    /**
     * Deletes the catalog entry, the user themes based on it and the data table of a user datasource
     * using the given connections. The caller commits or rolls back the transactions.
     */
    public static RowList deleteDatasourceInTransaction(Connection userdatatablesConnection, Connection userdatasystemConnection, String datasourceId, CBInfoServerSession session) throws Exception {
        RowList themesToDelete = null;
        Datasource datasourceCatalogDs = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.catalog");
        Datasource tablesDs = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.tables");
            
        // Throws SpmBadRequestException for an unknown id, so nothing is deleted and no access
        // check runs for a datasource that does not exist.
        Row r = readRowById(datasourceCatalogDs, userdatasystemConnection, datasourceId );
        String tablename = r.column("tablename").toString();
        
        // Ownership is checked before any delete; a caller who is neither the owner nor an
        // administrator gets an exception and the transactions stay untouched.
        validateRowAccess(session, r);
        
        if (hasUserthemeModule()) {
            Datasource themesCatalogDs = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userthemes.catalog");
            // The theme query and theme deletes run on the catalog connection, so they commit or
            // roll back together with the catalog row delete.
            themesToDelete = (RowList) userdatasystemConnection.execute(themesCatalogDs.getCommand(READ_THEME_ID), themesCatalogDs.getContext(), UploadUtils.rowField("datasourceid", datasourceId));
            
            for (int i = 0; themesToDelete != null && i < themesToDelete.size(); i++) {
                UserThemeRestHandler.deleteUserThemeInTransaction(userdatasystemConnection, themesCatalogDs, themesToDelete.row(i).column("id").toString(), session, true);
            }
        }
        // The catalog row goes first and then the table; the table name comes from the catalog row
        // read above, not from the request.
        userdatasystemConnection.execute( datasourceCatalogDs.getCommand(DELETE), datasourceCatalogDs.getContext(), UploadUtils.rowField("id", datasourceId));
        userdatatablesConnection.execute( tablesDs.getCommand(DROP_TABLE), tablesDs.getContext(), UploadUtils.rowField("tablename", tablename));

        return themesToDelete;
    }
    


    /**
     * Runs the catalog UPDATE command with the whole request input as parameters after an
     * ownership check. When the userthemes module exists and the request sets permissions to "0",
     * it first refuses if "has-other-or-public-themes" returns any row for this datasource and
     * user. Always returns null.
     */
    protected PCollection update(SimpleRequest req, PCollection lastResult) throws Exception {
        Datasource ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.catalog");
        Connection con = null;
        Row input = req.getInput().toRow();
        String id = input.column("id").toString();
        
        try {
            con = ds.getEndpoint().createConnection();            
            
            String sessionid = input.column("sessionid").toString();
            CBInfoServerSession session = CBInfoSessionManager.getCBInfoSession(sessionid);
            
            // validate that a private userdatasource is not in use by a usertheme
            if (hasUserthemeModule() && input.column("permissions").toString().equals("0")) {
                Datasource themesCatalogDs = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userthemes.catalog");
                // The user id is passed as given by the principal, without the lower-casing create
                // applies to stored user ids.
                RowList rl = (RowList)con.execute(themesCatalogDs.getCommand("has-other-or-public-themes"), themesCatalogDs.getContext(), UploadUtils.createRow(new int[]{5,5}, "datasourceid", id, "userid", session.getPrincipal().getShortId()));
                if (rl != null && rl.size() > 0) {
                    throw new Exception("The datasource can't be set to private because it is currently being used by one or more public themes.");
                }
            }       
            
            Row r = readRowById2(ds, con, id);
            validateRowAccess(session, r);
            // The entire input row is passed, so the command takes whichever of its parameters the
            // request carries, including "id" and "sessionid".
            con.execute( ds.getCommand(UPDATE), ds.getContext(), input );
            con.commitTransaction();
            markUserdataCatalogForReload();
        } finally {
            if (con != null) {
                con.close();
            }
        }
        return null;
    }
    

    /**
     * Renames the datasource id and its table in one command. Example: newname "My-Data 2" is
     * lowercased and cleaned to "my-data_2"; the new id becomes "userdata.<owner>.my-data_2" and,
     * with "-" turned into "_", the new table is "<owner>_my_data_2". The owner comes from the
     * catalog row, so an administrator's rename keeps the owner's prefix.
     */
    protected PCollection rename(SimpleRequest req, PCollection lastResult) throws Exception{
        Datasource ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.catalog");
        Datasource tablesDs = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.tables");
        Connection con = null;
        Row input = req.getInput().toRow();
        String id = input.column("id").toString();
        String newname = makeIdValid(input.column("newname").toString().toLowerCase());

        try {
            con = ds.getEndpoint().createConnection();
            Row r = readRowById2(ds, con, id);
            String userid = r.column("userid").toString();
            String oldtablename = r.column("tablename").toString();
            
            String name = newname.replace("-", "_");
            String newtablename = userid + "_" + name;
            
            
            String sessionid = input.column("sessionid").toString();
            CBInfoServerSession session = CBInfoSessionManager.getCBInfoSession(sessionid);
            
            validateRowAccess(session, r);
            String newid = "userdata." + userid + "." + newname;
            
            Row params = UploadUtils.createRow(
                    new int[] { 5, 5, 5, 5 }, 
                    "id", id, 
                    "newname", newid, 
                    "oldtablename", oldtablename, 
                    "newtablename", newtablename);                    
            
            // The RENAME command and context come from the tables datasource but run on the
            // catalog connection, so the single commit below covers the whole change.
            con.execute( tablesDs.getCommand(RENAME), tablesDs.getContext(), params );
            con.commitTransaction();
            markUserdataCatalogForReload();
        } finally {
            if (con != null) {
                con.close();
            }
        }
        return null;
    }
    

    /**
     * Called after every committed catalog change in this class so the UserDataManager is marked
     * for reload.
     */
    protected static void markUserdataCatalogForReload() throws Exception {
        GlobalRessources.getInstance().getUserDataManager().markForReload();
    }

    /**
     * Runs READ_ID with the id and returns only the first row, or null when the iterator is null
     * or empty. The iterator is closed in finally, so it is released even on the early return.
     */
    public static Row readRowById2(Datasource ds, Connection connection, String id) throws Exception{
        Iterator iter = connection.createIterator(ds.getCommand(READ_ID), ds.getContext(), UploadUtils.rowField("id", id));
        try {
            if (iter == null || !iter.hasNext()) {
                return null; 
            }
            return (Row)iter.next();
        } finally {
            if (iter != null) {
                iter.close(); 
                iter = null;
            }
        }
    }

    
    /**
     * Like readRowById2, but a missing row becomes SpmBadRequestException carrying the id and the
     * datasource, so callers can use the result without a null check.
     */
    public static Row readRowById(Datasource ds, Connection connection, String id) throws Exception{
        Row r = readRowById2(ds, connection, id);
        if (r == null) {
            throw new SpmBadRequestException("userdata.badrequest.id_does_not_exist", id, ds.toString()); 
        }
        return r;
    }
    
    
    
    /**
     * Get the distinct values of a column in a datasource using the SMQL function "DistinctValues".
     */
    public static RowList getDistinctValues (CBInfoServerSession session, String datasource, String column) throws BadRequestException, Exception
    {

        
        
        // Both arguments are checked before any SMQL is built, so a null never reaches the query
        // string.
        if (datasource == null) {
            throw new SpmBadRequestException("userdata.badrequest.distinctvalues.datasource_missing");
        }
        if (column == null) {
            throw new SpmBadRequestException("userdata.badrequest.distinctvalues.column_missing");
        }        
        
        // The datasource is inserted as is and the column inside double quotes; for datasource
        // "userdata.u1.roads" and column "type" the query is: select * from
        // DistinctValues(userdata.u1.roads, "type").
        String smql = "select * from DistinctValues(" + datasource + ", \"" + column + "\")";
        
        
        
        
        RowList rl = session.getDatasourceManager().excuteSMQL2RowList(smql, null, null);
        
        // A null result is logged with the full SMQL and turned into a bad request naming the
        // column and datasource.
        if (rl == null) {
            logger.info("SMQL: " + smql  + " -  returned null when trying to get distinct values for column (" + column + ") in datasource ("+ datasource + ").");
            
            throw new SpmBadRequestException("userdata.badrequest.distinctvalues.result_missing", column, datasource);
        }
        
        return rl;
    }
    
    /**
     * Get the min and max column values
     */    
    public static RowList getValueBounds (CBInfoServerSession session, String datasource, String column) throws BadRequestException, Exception
    {
        if (datasource == null) {
            throw new SpmBadRequestException("userdata.badrequest.minmaxvalues.datasource_missing");
        }
        if (column == null) {
            throw new SpmBadRequestException("userdata.badrequest.minmaxvalues.column_missing");
        }        
        // Here the column is not quoted; for column "pop" and datasource "userdata.u1.cities" the
        // query is: select min(pop) as min, max(pop) as max from userdata.u1.cities, giving one
        // row with columns min and max.
        String smql = "select min(" + column + ") as min, max(" + column + ") as max from "+ datasource;
        
        
        
        
        RowList rl = session.getDatasourceManager().excuteSMQL2RowList(smql, null, null);
        
        if (rl == null) {
            logger.info("SMQL: " + smql  + " -  returned null when trying to get min/max values for column (" + column + ") in datasource ("+ datasource + ").");
            throw new SpmBadRequestException("userdata.badrequest.minmaxvalues.result_missing", column, datasource);
        }
        return rl;
    }
    

    /**
     * Grants access to administrators, whatever the owner, and otherwise to the owner, comparing
     * ids ignoring case because create stores a lowercased user id. Never returns false: a denial
     * is thrown as an exception.
     */
    public static boolean validateRowAccess(CBInfoServerSession session, Row r) throws Exception {
        String userid = r.column("userid").toString();
        String realuserid = session.getPrincipal().getShortId();
        
        if (session.getPrincipal().hasPermission("administrator")) {
            return true;
        }           
        
        if (userid.equalsIgnoreCase(realuserid)) {
            return true;
        } else {
            throw new Exception("Current user (" + realuserid + ") does not have access to the requested resource");
        }
    }
    
    
    
    /**
     * Accepts only ids made of exactly three dot-separated parts, with "userdata" or "usertheme"
     * first in any case and a non-empty third part that passes UploadData.isValidASCIIIdentifier.
     * Example: "UserData.u1.Roads" gives "userdata.u1.roads"; "userdata.u1" has two parts and is
     * rejected. The middle part is not checked.
     */
    public static String validateNewId(String id) throws BadRequestException {
        if (id == null || id.equals("")) {
            throw new SpmBadRequestException("userdata.badrequest.validateid.id_missing");
        }           
        String[] split = id.toLowerCase().split("\\.");
        // The empty branch is the accepted case; every other shape falls to the exception.
        if (split.length ==3 && (split[0].equals("userdata") || split[0].equals("usertheme")) && !split[2].equals("")) {
        } else {
            throw new SpmBadRequestException("userdata.badrequest.validateid.illegal_character", id);
        }
        if (!UploadData.isValidASCIIIdentifier(split[2])){
            throw new SpmBadRequestException("userdata.badrequest.validateid.illegal_form", split[2]);
        }         
        return id.toLowerCase();
    }    
    
 
    
    
    /**
     * Session key under which importSMQL saves the row list returned by its SMQL query.
     */
    private final static String USERDATA_SMQL_RESULT = "userdata-smql-result";

    /**
     * Imports rows previously saved in the session under savename. Returns null without creating a
     * datasource when the saved list is empty. The first row supplies the column metadata; with a
     * single row the iterator is reset so geometry detection sees that row again, while with more
     * rows detection starts from the second row.
     */
    protected PCollection importSavename(SimpleRequest req) throws Exception {
        Row inputRow = req.getInput().toRow();
        CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
        RowList rl = getSavedRowlist(ses, inputRow);
        MEMSpatialIterator iter = null;
        try {
            iter = new MEMSpatialIterator(rl, "shape_wkt", false);
            if (iter == null) { return null;}
            if (! iter.hasNext()) {return null;}
            Row r = (Row) iter.next();
            RowMetadata rm = r.getMetadata();
            if ( ! iter.hasNext()) {iter.reset();}
            String geometryType = getUserDataGeometryType(iter);
            // Closed and cleared before doImport, so the finally block does not close it twice.
            iter.close();
            iter = null;

            rl = null; // set to null to discourage reuse of rl.
            return doImport(ses, req, geometryType, rm, inputRow);
            
        } finally {
            if ( iter != null) {
                iter.close();
                iter = null;
            }
        }
    }

    /**
     * Same flow as importSavename, but the rows come from the SMQL in the input, run with the
     * input row as parameters, and are saved in the session before import. The iterator stays open
     * during doImport and is closed in finally.
     */
    protected PCollection importSMQL(SimpleRequest req) throws Exception {
        Row inputRow = req.getInput().toRow();
        CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
        String smql = inputRow.column("smql").toString();   
        SpatialIterator iter = null;
        
        try {
            RowList rl = ses.getDatasourceManager().excuteSMQL2RowList(smql, null, inputRow);
            ses.savePCollection(USERDATA_SMQL_RESULT, rl);        
            iter = new MEMSpatialIterator(rl, "shape_wkt", false);
            if (iter == null) { return null;}
            if (! iter.hasNext()) {return null;}
            Row r = (Row) iter.next();
            RowMetadata rm = r.getMetadata();
            if ( ! iter.hasNext()) {iter.reset();}
            String geometryType = getUserDataGeometryType(iter);
            return doImport(ses, req, geometryType, rm, inputRow);
            
        } finally {
            if ( iter != null) {
                iter.close();
                iter = null;
            }
        }
    }


    /**
     * Creates an empty datasource named by displayname, adds the columns of rm to its table, and
     * imports the request rows into it through DatasourceHandler. A column "displayname" is
     * required here; an empty value is rejected later by create. Returns the import result.
     */
    private PCollection doImport(CBInfoServerSession ses, SimpleRequest req, String geometryType, RowMetadata rm, Row inputRow) throws Exception {
        String displayname = "";
        String description = "";
        String permissions = "0";
        String temp = "1";
        if ( inputRow.columnExists("displayname")) {
            displayname = inputRow.column("displayname").toString();    
        } else {
            throw new Exception("Missing 'displayname' parameter");
        }
        if (inputRow.columnExists("description")) {
            description = inputRow.column("description").toString();        
        }
        if (inputRow.columnExists("permissions")) {
            permissions = inputRow.column("permissions").toString();            
        }
        if (inputRow.columnExists("temp")) {
            temp = inputRow.column("temp").toString();                
        }
        
        
        // create a dsshortid that is free
        String dsshortid = null;
         // create computes the id again from displayname with the same createUniqueDatasourceId
         // call, so new_datasource_id names the created datasource only while both calls see the
         // same UserDataManager answer.
         dsshortid = createUniqueDatasourceId(ses, displayname);
         
        String new_datasource_id = getLongDatasourceId(ses, dsshortid);
        

        Row createInputRow = UploadUtils.createRow(
                new int[] { 5, 5, 5,  5, 5, 5, 5 }, 
                "sessionid", ses.getSessionId(),
                "geometrytype", geometryType,
                "dsshortname", dsshortid,
                "displayname",displayname,
                "description", description, 
                "permissions",permissions,
                "temp",temp            
        );
        SimpleRequest createReq = req.copy();
        createReq.setInput(createInputRow);
        // Runs with a copy of the request so the original input row stays intact for the import
        // below.
        this.create(createReq, null);
        // Needs the datasource created above; the column metadata comes from the first source row.
        addColumnsToTable(ses, new_datasource_id, rm);
        
        
        DatasourceHandler dh = new DatasourceHandler();
        // The import target is passed as the extra "todatasource" column on a copy of the original
        // input.
        Row importInputRow = inputRow.copyAndAddColumn(new ColumnMetadata("todatasource", 5), new_datasource_id);
        SimpleRequest importReq = req.copy(); 
        importReq.setHandlerName("datasource");
        importReq.setOperationName("import");
        importReq.setInput(importInputRow);
        PCollection result = dh.execute(null, importReq, null);
        // A single Row result is taken as an import error: its errormsg is logged with the
        // datasource id, and the result is still returned to the caller.
        if (result != null && result.isRow()) {
            // Some error during import
            String rc = result.toRow().column("errormsg").toString();  
            logger.warn("Import failed: " + rc + ". Datasource: " + new_datasource_id);
        }
        return result;
    }
    


    /**
     * Adds the columns of the given metadata to the data table of the datasource.
     */     
    public static void addColumnsToTable(CBInfoServerSession ses, String datasource, RowMetadata rm) throws Exception {
        Connection tablestoreCon = null;
        try {
            Datasource tablestoreDs = ses.getDatasourceManager().getDatasource("userdata.tables");
            DBContext tablestoreContext = (DBContext) tablestoreDs.getContext();
            Command addColumnCommand = tablestoreDs.getCommand("add-column");
            DBEndpoint tablestoreEndpoint = (DBEndpoint)tablestoreDs.getEndpoint();
            tablestoreCon = tablestoreEndpoint.createConnection(); 
            Datasource ds = ses.getDatasourceManager().getDatasource(datasource);
            DBContext context = (DBContext) ds.getContext();
            
            String tableName = context.getTableName();
            
            RowMetadata parmRm = new RowMetadata();
            parmRm.add( new ColumnMetadata("tablename", 5));
            parmRm.add( new ColumnMetadata("columnname", 5)); 
            parmRm.add( new ColumnMetadata("columntype", 5)); 
            Row parmRow = parmRm.createRow();
            
            parmRow.column("tablename").set(tableName);
            // iterate created metadata, skipping shape_wkt and ogc_fid
            for (int i = 0; i < rm.getColumnMetadata().length; i++) {
                ColumnMetadata cm = rm.column(i);
                String columnName = cm.getName();
                // Skip columns that already exist or need processing
                if (columnName.equalsIgnoreCase("shape_wkt") || columnName.equalsIgnoreCase("ogc_fid")) { continue;}
                int columnType = cm.getType().getIndex();
                String typeName = ColumnTypes.getTypeName(columnType);
                // Column names go through DatasourceHandler.toDBColumnName and types through
                // ColumnTypes.getTypeName, so the table uses database names, not the raw metadata
                // names.
                parmRow.column("columnname").set(DatasourceHandler.toDBColumnName(columnName));
                parmRow.column("columntype").set(typeName);
                tablestoreCon.execute(addColumnCommand, tablestoreContext, parmRow);
            }
        } finally {
            if (tablestoreCon != null) {
                tablestoreCon.close();
            }
        }
    }


    /**
     * Builds the lower case table name from the user id and the short table name.
     */    
    public static String getFullTableName(CBInfoServerSession ses, String shortTableName) {
        // The name is "<user>_<shortTableName>" passed through UploadData.mapNameToSql and
        // lowercased.
        String userid = ses.getPrincipal().getShortId();
        
        // On pg dbs table_names with capitals in sql is an identifier that must be surrounded with quotes e.g. "Tablename" so just strip elegantly the capitals. 
        
        String s = UploadData.mapNameToSql(userid + "_" + shortTableName);
        
        s = s.toLowerCase();
        // Example: a name that begins with a digit or "_", such as "7x_roads", becomes
        // "z7x_roads".
        if (!s.matches("^[a-z].*")) {
        	
        	// table names must start with a letter
        	
        	s = "z" + s;
        }
        return s;
    }
    
    /**
     * Returns a table name of at most MAX_TABLENAME_LENGTH characters that is not used in the userdata catalog,
     * appending a number when the truncated name is already taken.
     */
    public static String getUniqueWellformedTableName(String fulltablename) throws Exception {

        // Uniqueness is checked against the tablename column of the user data catalog. Example
        // with a 30-character name: try its first 26 characters; if taken, try the first 25 plus
        // "1", then "2" and so on; from 10 onwards the first 24 plus the two-digit number, so
        // every candidate has 26 characters.
        String tablename = truncateTablename(fulltablename, UserdataHandler.MAX_TABLENAME_LENGTH);
        boolean isUnique = false;

        // Each pass checks the name built in the pass before, so the names tried are the plain one
        // and suffixes 1 to 97; the name built in the last pass is never checked and the method
        // throws.
        for (int i = 1; i < 99; i++) {
            // validate that the tablename does not exist.
            Predicate filter = new Predicate("tablename='" + tablename+"'");
            Iterator iter = null;
            try {
                iter = GlobalRessources.getInstance().getUserDataManager().getCatalogIterator(filter);
                if (!iter.hasNext()) {
                    isUnique = true;
                    break;
                } else {
                    // The tablename exists in the database
                    iter.close();
                    iter = null;
                    // truncate fulltablename to max length
                    if (i < 10){
                        tablename = truncateTablename(fulltablename, MAX_TABLENAME_LENGTH -1) + i;
                    } else{
                        tablename = truncateTablename(fulltablename, MAX_TABLENAME_LENGTH -2) + i;
                    }
                }
            } finally {
                if (iter != null) {
                    iter.close();
                    iter = null;
                }
            }
        }
        if (isUnique) {
            return tablename;
        }else {
            throw new Exception("Can not create unique tablename from '" + fulltablename + "'");
        }
    }

    /**
     * Returns the first length characters, or the name unchanged when it is already short enough.
     */
    private static String truncateTablename(String tablename, int length) {
        return tablename.length() > length ? tablename.substring(0, length) : tablename;
    }    

    
    

    
    /**
     * Returns the geometry type of the first row that has a geometry, in the format "geometry.point",
     * "geometry.multipolygon" etc. Unknown types give "geometry", no geometry at all gives null.
     */     
    public static String getUserDataGeometryType(SpatialIterator iter) throws Exception {
        // Reads from the iterator's current position and consumes rows until the first one whose
        // geometry column holds a non-null geometry. Example: a first geometry of JTS type
        // "MultiPolygon" gives "geometry.multipolygon", a "GeometryCollection" gives "geometry".
        if (iter == null) { return null;}
        String geoCol = iter.getGeoColumn();
        while (iter.hasNext()) {
            Row r = (Row)iter.next();
            if (r.columnExists(geoCol)) {
                Geometry g = r.column(geoCol).toGeometry();
                if (g != null) {
                	// Upper-cased so matching does not depend on the case of JTS type names such
                	// as "Point".
                	String gt = g.getGeometryType().toUpperCase();
                	if (gt.equals("POINT")) {
                        return "geometry.point";
                    } else if (gt.equals("MULTIPOINT")) {
                        return "geometry.multipoint";
                    } else if (gt.equals("LINESTRING")) {
                        return "geometry.linestring";
                    } else if (gt.equals("MULTILINESTRING")) {
                        return "geometry.multilinestring";
                    } else if (gt.equals("POLYGON")) {
                        return "geometry.polygon";
                    } else if (gt.equals("MULTIPOLYGON")) {
                        return "geometry.multipolygon";
                    } else {
                        return "geometry";
                    }
                }
            }
        }
        
        return null;
    }    
    
    
    
    
    /**
     * Works as getUserDataGeometryType but combines the types of all rows and returns the complete geometry types such as "MULTIPOINT" instead of "geometry.multipoint".
     * 
     */
    public static String getUserDataFullGeometryType(SpatialIterator iter) throws Exception {
        // Consumes the whole iterator, skipping rows without a geometry, and returns null when
        // none has one. Example: POINT then MULTIPOINT gives MULTIPOINT; POINT then LINESTRING
        // gives GEOMETRY, and GEOMETRY then stays for all further rows because it matches no
        // family in combineGeometryTypes.
        String geoCol = iter.getGeoColumn();
        String geomtype = null;
        while (iter.hasNext()) {
            Row r = (Row)iter.next();
            if (r.columnExists(geoCol)) {
                Geometry g = r.column(geoCol).toGeometry();
                if (g != null) {
                    String gt = g.getGeometryType().toUpperCase();
                    if (geomtype != null) {
                        geomtype = combineGeometryTypes(gt, geomtype);
                    } else {
                        geomtype = gt;
                    }
                }
            }
        }
        return geomtype;
    }
    
    
    /**
     * Works as getUserDataFullGeometryType but input is two geometry types instead of a spatial iterator.
     */    
    protected static String combineGeometryTypes(String a, String b) {
        // Families match by suffix, so "POLYGON" and "MULTIPOLYGON" count as one. Example:
        // ("POLYGON", "MULTIPOLYGON") gives "MULTIPOLYGON"; ("POINT", "POLYGON") gives "GEOMETRY".
        if (a.endsWith("POLYGON") && b.endsWith("POLYGON")) {
            return isMultiGeometry(a,b) ? "MULTIPOLYGON" : "POLYGON";
        } else if (a.endsWith("LINESTRING") && b.endsWith("LINESTRING")) {
            return isMultiGeometry(a,b) ? "MULTILINESTRING" : "LINESTRING";
        } else if (a.endsWith("POINT") && b.endsWith("POINT")) {
            return isMultiGeometry(a,b) ? "MULTIPOINT" : "POINT";
        }
        return "GEOMETRY";
    }
    



    /**
     * True when either type has the "MULTI" prefix, so one multi geometry makes the combined type
     * multi.
     */
    protected static boolean isMultiGeometry(String a, String b) {
        if (a.startsWith("MULTI")) return true;
        if (b.startsWith("MULTI")) return true;
        return false;
    }    
    
    
    
    /**
     * Reads the stored geometry type from the catalog row on the given connection and trims
     * surrounding whitespace. An unknown id throws through readRowById.
     */
    private static String getUserdataGeometryType(Connection con, String datasourceId) throws Exception {
        Datasource ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.catalog");
        Row r = readRowById(ds, con, datasourceId );
        String geometrytype = r.column("geometrytype").toString();
        if (geometrytype == null) {
            throw new SpmBadRequestException("userthemes.badrequest.userdatasource_geometrytype_missing", datasourceId);
        }
        return geometrytype.trim();
    }

    
    
    /**
     * For user datasources the geometry type is read from the userdata catalog,
     * otherwise it is taken from the datasource of the datasource manager.
     */
    public static String getGeometryType(CBInfoServerSession session, Connection connection, String datasourceid) throws Exception {
        // The connection is only used for user datasources; all others get their type from the
        // session's datasource manager and getGeometryTypeWktFirst.
        if (UserDataManager.isUserDatasource(datasourceid)) {
            return getUserdataGeometryType(connection, datasourceid);
        }
        return session.getDatasourceManager().getDatasource(datasourceid).getGeometryTypeWktFirst();
    }

    
    
    

    /**
     * savename is required; saveposition defaults to Integer.MAX_VALUE and pcolid to null when
     * absent. A saved single Row is wrapped into a one-row RowList with its own metadata, so
     * callers always receive a row list.
     */
    private RowList getSavedRowlist(CBInfoServerSession ses, Row inputRow) throws Exception {
        String savename = inputRow.column("savename").toString();
        int saveposition = inputRow.columnExists("saveposition")
                ? inputRow.column("saveposition").toInt()
                : Integer.MAX_VALUE;
        String pcolid = inputRow.columnExists("pcolid")
                ? inputRow.column("pcolid").toString()
                : null;
        PCollection pcol = ses.getPCollection(savename, saveposition, pcolid);
        if ( pcol == null) {
            // The message lists all three lookup values, including the defaults, to show what was
            // searched for.
            throw new Exception("Savename '" + savename + "', saveposition  '" + saveposition + "', pcolid '" + pcolid + "' does not exist");
        }
        
        
        RowList rl = null;
        if (pcol.isRowList()) {
            rl = pcol.toRowList();
        } else if (pcol.isRow()) {
            rl = pcol.toRow().getMetadata().createRowList();
            rl.add(pcol.toRow());
        } else {
            throw new Exception("Savename is not a row or rowlist");
        }        
        return rl;
    }


    /**
     * Example: short id "roads" for principal "U1" gives "userdata.u1.roads".
     */
    public static String getLongDatasourceId(CBInfoServerSession ses, String shortid) {
        return getLongId(ses, shortid, "userdata.catalog");
    }

    public static String getLongThemeId(CBInfoServerSession ses, String shortid) {
        return getLongId(ses, shortid, "userthemes.catalog");
    }    
    
    public static String getLongId(CBInfoServerSession ses, String dsshortid, String catalog) {
        // Any catalog other than "userdata.catalog" gets the "usertheme." prefix; only the user id
        // is lowercased, the short id is appended as given.
        return (catalog.equals("userdata.catalog") ? "userdata." : "usertheme." ) + ses.getPrincipal().getShortId().toLowerCase() + "." + dsshortid; 
    }    
    
    
    
    /**
     * Replaces every character other than ASCII letters, digits, "_" and "-" with "_", keeping
     * case. Example: "a.b c" gives "a_b_c"; callers lowercase first.
     */
    static String makeIdValid(String id) {
        return id.replaceAll("[^0-9a-zA-Z_\\-]", "_");
    }
    
    
    
    /**
     * Checks candidates with readRowById2 on the given connection against the named catalog.
     * Example: if "roads" is taken it tries "roads_1", "roads_2" and so on, with no upper limit.
     */
    public static String createUniqueId(Connection userdataConnection, CBInfoServerSession ses, String name, String catalog) throws Exception {
        String shortid = makeIdValid(name.toLowerCase().trim());
        Datasource datasource = ses.getDatasourceManager().getDatasource(catalog);
        
        String chosenName = shortid;
        int i = 0;
        while (readRowById2(datasource, userdataConnection, getLongId(ses, chosenName, catalog)) != null) {
            chosenName = shortid + "_" + ++i;
        }
        return chosenName;
    }
    
    /**
     * Checks candidates against the themes in the user's profile. At most 1000 suffixes are tried;
     * the loop stops at shortid plus "_1000" whatever the lookup says.
     */
    public static String createUniqueUserthemeId(CBInfoServerSession ses, String name) throws Exception {
        String shortid = makeIdValid(name.toLowerCase().trim());
        
        String chosenName = shortid;
        int i = 0;
        
        
        UserProfileManager upm = GlobalRessources.getInstance().getUserProfileManager();
        UserProfile up = upm.getUserProfile(ses.getPrincipal().getShortId().toLowerCase());
        while (upm != null && up.getUserTheme(getLongThemeId(ses, chosenName)) != null && i < 1000) {
            chosenName = shortid + "_" + ++i;
        }
        return chosenName;
    }
    
    public static String createUniqueDatasourceId(CBInfoServerSession ses, String name) throws Exception {
        String shortid = makeIdValid(name.toLowerCase().trim());
        
        String chosenName = shortid;
        int i = 0;

        UserDataManager udm = GlobalRessources.getInstance().getUserDataManager();
        // Checks candidates through UserDataManager.getUserDataRow, stopping at the 1000th suffix;
        // without a UserDataManager the cleaned name is returned as is.
        while (udm != null && udm.getUserDataRow(getLongDatasourceId(ses, chosenName)) != null && i < 1000) {
            chosenName = shortid + "_" + ++i;
        }
        return chosenName;
    }    
    
    
    
    /**
     * Guards theme work: delete removes dependent themes and update checks theme usage only when
     * this module is present.
     */
    private static boolean hasUserthemeModule() throws Exception {
        return GlobalRessources.getInstance().getModuleManager().moduleExists("userthemes");
    }

    /**
     * Reports whether the "userdata" module is registered with the module manager.
     */
    private static boolean hasUserdataModule() throws Exception {
        return GlobalRessources.getInstance().getModuleManager().moduleExists("userdata");
    }
    
}
