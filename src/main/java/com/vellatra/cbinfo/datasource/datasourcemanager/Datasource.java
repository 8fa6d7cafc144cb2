/*
 * Binds a name to an endpoint, a set of named commands and a context object, and runs those
 * commands through connections that the endpoint creates. execute runs one command inside a
 * transaction and closes its connection itself, while getIterator hands the open connection to a
 * ConnectionCloserIterator. Commands are stored and looked up under a trimmed, lower-cased name.
 * getColumnMetadata builds a list of rows (columnname, columntype, isnumeric, isalfanumeric) from
 * a row mapper, from the first input datasource of a redirect context, or from the first row the
 * "read" command returns, and caches only the last of these. After remove, the command map and
 * most fields are null, so command lookups return null.
 */
package com.vellatra.cbinfo.datasource.datasourcemanager;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.impl.redirect.DSRedirectContext;
import com.vellatra.cbinfo.datasource.impl.redirect.command.RedirectCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ConnectionCloserIterator;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Geometry;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Node;

public class Datasource
{
    private String name = null;
    private String displayName = null;
    private Endpoint endpoint = null;
    /**
     * Set to the same endpoint by the name-taking constructors and changed only through
     * setBaseEndpoint; connections are always created from endpoint, never from this field.
     */
    private Endpoint baseEndpoint = null;

    /**
     * Keys are normalized command names (trimmed, lower case) and values are Command objects. The
     * map is set to null by remove.
     */
    private HashMap commandHash = null;

    private String presentation = null;
    private Object context = null;
    /**
     * Cache filled only by the read-the-datasource branch of getColumnMetadata and emptied by
     * remove.
     */
    private RowList columnMetadata = null;
    private Node configNode = null;
    private String configFilename = null;
    private boolean hidden = false;
    private String permissionLevel = "public";
    private String srs = null;
    private boolean debug = false;
    private String owner = "*admin*";
    private boolean temp = false;

    /**
     * Column layout of the rows that createColumnsRowlistFromMetadata writes; each ColumnMetadata
     * gets its type code passed through as is.
     */
    private ColumnMetadata[] columnCm =
    {
        new ColumnMetadata("columnname", 5),
        new ColumnMetadata("columntype", 5),
        new ColumnMetadata("isnumeric", 1),
        new ColumnMetadata("isalfanumeric", 1)

    };
    /**
     * getColumnMetadata creates a fresh RowList from this metadata on each call that builds a
     * list.
     */
    private RowMetadata columnsRm = new RowMetadata("columns", columnCm);

    /**
     * Constructor
     * @param name String
     * @param displayName String
     * @param endpoint Endpoint
     */
    public Datasource(String name, String displayName, Endpoint endpoint)
    {
        this.name = name;
        this.displayName = displayName;
        this.endpoint = endpoint;
        this.baseEndpoint = endpoint;
        this.commandHash = new HashMap();
    }
    /**
     * Constructor
     * @param name String
     * @param endpoint Endpoint
     */
    public Datasource(String name, Endpoint endpoint)
    {
        // The name doubles as the display name.
        this(name, name, endpoint);
    }
    /**
     * Constructor
     * @param endpoint Endpoint
     */
    public Datasource(Endpoint endpoint)
    {
        // Leaves name, displayName and baseEndpoint null, so getName and getDisplayName return
        // null until nothing else sets them.
        this.endpoint = endpoint;
        this.commandHash = new HashMap();
    }
    /**
     * Create a datasource witch point to a smql
     * @param name String
     * @param displayName String
     * @param smql String
     * @return Datasource
     * @throws Exception
     */
    public static Datasource createSMQLDatasource(String name, String displayName, String smql) throws Exception
    {
        // The shared manager must already hold an endpoint under this name; otherwise getEndpoint
        // throws and no datasource is built.
        Endpoint endp = GlobalRessources.getInstance().getDatasourceManager().getEndpoint("datasource-redirect-endpoint");
        Datasource ds = new Datasource(name, displayName, endp);
        // The context carries the smql and is handed to the connection on every execute and
        // getIterator call.
        ds.setContext(new DSRedirectContext(name, smql));
        // Only "read" is registered, so execute or getIterator with any other name throws.
        ds.registerCommand(new RedirectCommand("read",null));
        return ds;
    }
    /**
     * Register commands in datasource
     * @param commands Command[]
     * @throws Exception
     */
    public void registerCommands(Command[] commands) throws Exception
    {
        // A null array throws NullPointerException; null elements are skipped by registerCommand.
        for(int i=0; i<commands.length; i++)
        {
            registerCommand(commands[i]);
        }
    }
    private synchronized void registerCommand(Command command) throws Exception
    {
        // A null command is silently ignored.
        if(command != null)
        {
            String commandName = normalize(command.getName());
            // normalize returns null only for a null name; a blank name becomes "" and is accepted
            // as a key.
            if(commandName == null)
            {
                throw new Exception("Missing command name in datasource.");
            }
            // A later command with the same normalized name replaces the earlier one, e.g. "Read "
            // and "read" share the key "read".
            commandHash.put(commandName, command);
        }
    }
    /**
     * Remove this datasource
     * @throws Exception
     */
    public synchronized void remove() throws Exception
    {
        try
        {
            int err = 0;
            if(commandHash != null)
            {
                // The keys are copied to an array first, so removing map entries inside the loop
                // does not disturb a live key-set iterator.
                Object[] n = commandHash.keySet().toArray();
                for(int i = 0; n!= null && i<n.length; i++)
                {
                    if(n[i] != null)
                    {
                        Command command = (Command)commandHash.get(n[i]);
                        if(command != null)
                        {
                            // If any command's remove throws, the catch below ends the whole
                            // teardown, and the remaining commands and the field resets are
                            // skipped.
                            command.remove();
                            commandHash.remove(n[i]);
                        }
                    }
                }

                commandHash.clear();
                // From here on getCommand and getCommands return null, so execute and getIterator
                // throw "not valid"; registerCommand would hit a null map.
                commandHash = null;
            }
            else
                err++;
            // baseEndpoint, displayName and the flag fields keep their values; createConnection
            // now fails on the null endpoint.
            endpoint = null;
            context = null;
            presentation = null;
            name = null;
            configNode = null;
            if(columnMetadata != null)
            {
                columnMetadata.removeAll();
                columnMetadata = null;
            }
        }
        catch(Exception e)
        {
            // Exceptions are printed and not rethrown, so callers cannot detect a partial removal.
            e.printStackTrace();
        }
    }
    /**
     * Get name of datasource
     * @return String
     */
    public String getName()
    {
        return name;
    }
    /**
     * Get displayname for datasource.
     * Return name if none stored
     * @return String
     */
    public String getDisplayName()
    {
        // Falls back to name, which is itself null when the endpoint-only constructor was used.
        if(displayName == null)
        {
            return name;
        }

        return displayName;
    }
    /**
     * Get enpoint of datasource
     * @return Endpoint
     */
    public Endpoint getEndpoint()
    {
        return endpoint;
    }
    /**
     * Get baseendpoint
     * @return Endpoint
     */
    public Endpoint getBaseEndpoint()
    {
       return baseEndpoint;
    }
    /**
     * Set base endpoint
     * @param endpoint Endpoint
     */
    public void setBaseEndpoint(Endpoint endpoint)
    {
       baseEndpoint = endpoint;
    }
    /**
     * Get command in datasource by name
     * @param commandName String
     * @return Command
     */
    public Command getCommand(String commandName)
    {
        // A null name gives null rather than an exception; execute and getIterator turn that into
        // their "not valid" exception.
        if(commandName == null)
            return null;
        // Uses the same normalization as registration, so " READ" finds the command stored as
        // "read".
        commandName = normalize(commandName);
        if(commandHash != null)
        {
            return (Command)commandHash.get(commandName);
        }
        else
            return null;
    }
    /**
     * Get commands for this datasource
     * @return Command[]
     */
    public synchronized Command[] getCommands()
    {
        // Null after remove.
        if(commandHash == null)
            return null;
        Vector v = new Vector();
        // Snapshot of the keys; the result order follows the HashMap, not the order of
        // registration.
        Object[] n = commandHash.keySet().toArray();
        for(int i = 0; n!= null && i<n.length; i++)
        {
            Command command = (Command)commandHash.get(n[i]);
            if(command != null)
            {
                v.add(command);
            }
        }
        // An empty map yields null rather than an empty array, so callers must check for null.
        if(v != null && v.size() > 0)
        {
            Command[] commandArray = new Command[v.size()];
            for(int i=0; i<v.size(); i++)
            {
                commandArray[i] = (Command)v.get(i);
            }
            return commandArray;
        }
        else
            return null;
    }
    private String normalize(String s)
    {
        if(s != null)
        {
            if(s != null)
            {
                // toLowerCase() uses the default locale; e.g. "  Read " becomes "read".
                s = s.trim().toLowerCase();
            }
        }
        return s;
    }
    /**
     * Get presentation for datasource
     * @return String
     */
    public String getPresentation()
    {
        return presentation;
    }
    /**
     * Set presentation for datasource
     * @param presentation String
     */
    public void setPresentation(String presentation)
    {
        this.presentation = presentation;
    }
    /**
     * Set context for datasource
     * @param context Object
     */
    public void setContext(Object context)
    {
        this.context = context;
    }
    /**
     * Get context for datasource
     * @return Object
     */
    public Object getContext()
    {
        return context;
    }
    /**
     * Check if datasource should be hidden
     * @return boolean
     */
    public boolean isHidden()
    {
        return hidden;
    }
    /**
     * Set if datasource should be hidden
     * @param hidden boolean
     */
    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public String getPermissionLevel()
    {
        return permissionLevel;
    }

    public void setPermissionLevel(String permissionLevel)
    {
        this.permissionLevel = permissionLevel;
    }

    public String getSrs()
    {
        return srs;
    }

    public void setSrs(String srs)
    {
        this.srs = srs;
    }

    /**
     * Excute command in datasource
     * @param commandName String
     * @param input Object
     * @return Object
     * @throws Exception
     */
    public synchronized Object execute(String commandName, Object input) throws Exception
    {
        // This method is synchronized, like getIterator, getCommands, registerCommand and remove,
        // so one datasource runs one of them at a time. An unknown or null name throws, and the
        // message keeps the name as the caller passed it.
        Command cmd = getCommand(commandName);
        if(cmd == null)
            throw new Exception("Command '" + commandName + "' is not valid for datasource");
        Object result;
        // Each call opens a new connection from the current endpoint.
        Connection con = getEndpoint().createConnection();

        // If the endpoint gives no connection, the command is not run and null is returned.
        if(con != null)
        {
            try
            {
                // The command runs between begin and commit; any exception rolls back and is
                // rethrown unchanged.
                con.beginTransaction();
                result =  con.execute(cmd, context, input);
                con.commitTransaction();
            }
            catch(Exception e)
            {
                con.rollbackTransaction();
                throw e;
            }
            finally
            {
                // Runs after commit or rollback, so the connection is closed on both paths.
                con.close();
                con = null;
            }
        }
        else
            result = null;

        return result;
    }
    /**
     * Create iterator for datasource
     * @param commandName String
     * @param input Object
     * @return Iterator
     * @throws Exception
     */
    public synchronized Iterator getIterator(String commandName, Object input) throws Exception
    {
        Command cmd = getCommand(commandName);
        if(cmd == null)
            throw new Exception("Command '" + commandName + "' is not valid for datasource");
        Iterator resultIterator = null;
        // No transaction is begun here, unlike execute.
        Connection con = getEndpoint().createConnection();

        if(con != null)
        {
            Iterator iter = null;
            try
            {
                iter = con.createIterator(cmd, context, input);
                // On success the connection is not closed here; it goes to the wrapper together
                // with the iterator.
                ConnectionCloserIterator iter2 = new ConnectionCloserIterator(iter, con);
                resultIterator = iter2;
            }
            catch(Exception e)
            {
                // iter is non-null only when createIterator succeeded but building the wrapper
                // failed.
                if(iter != null)
                    iter.close();
                if(con != null)
                {
                    // Rolls back, closes, and then rethrows the original exception.
                    con.rollbackTransaction();
                    con.close();
                    con = null;
                }
                throw e;
            }
        }
        // Null when the endpoint gave no connection.
        return resultIterator;
    }
    /**
     * Create connection for datasource
     * @return Connection
     * @throws Exception
     */
    public Connection createConnection() throws Exception
    {
        // No transaction is begun and the connection is not closed; the caller owns it.
        return getEndpoint().createConnection();
    }
    /**
     * Get RowList containing columns of datasource
     * RowList contains (columnname, columntype, isnumeric, isalfanumeric) where columntype is the name of the column type
     * @return RowList
     * @throws Exception
     */
    public RowList getColumnMetadata(boolean readDatasourceIfNeeded) throws Exception
    {
        // The branch depends on the context type; any other context falls through to return the
        // cached columnMetadata, which is null unless the read branch ran.
        if(context instanceof DSRedirectContext)
        {
            DSRedirectContext drc = (DSRedirectContext)context;
            RowMapper rowMapper = drc.getRowMapper();

            if(rowMapper != null)
            {
                // The list built from mapper metadata is rebuilt on every call and never cached.
                RowMetadata rm = rowMapper.getMapperRowMetadata("from-datasource");
                RowList columnsRowList = columnsRm.createRowList();
                this.createColumnsRowlistFromMetadata(columnsRowList, rm);
                return columnsRowList;
            }
            else if(drc.getInputDatasources() != null && drc.getInputDatasources().size() > 0)      // might have several sources. Just get first.
            {
                // Only the first input datasource is asked, with the same readDatasourceIfNeeded
                // flag; a null datasource falls through to return the cached value.
                DSRedirectContext.InputDatasource ids = drc.getInputDatasources().get(0);
                Datasource ds = ids.getDatasource();
                if(ds != null)
                {
                    return ds.getColumnMetadata(readDatasourceIfNeeded);
                }
            }
        }
        else if(context instanceof StandardDatasourceContext)
        {
            StandardDatasourceContext sdc = (StandardDatasourceContext)context;
            RowMapper rowMapper = sdc.getRowMapper();

            // When the mapper appends columns, its metadata is not used, and the columns come from
            // reading the datasource instead.
            if(rowMapper != null && rowMapper.isAppendColumns() == false)
            {
                RowMetadata rm = rowMapper.getMapperRowMetadata("from-datasource");
                RowList columnsRowList = columnsRm.createRowList();
                this.createColumnsRowlistFromMetadata(columnsRowList, rm);
                return columnsRowList;
            }
            else if(readDatasourceIfNeeded)
            {
                // An empty cached list counts as missing, so a datasource whose read gave no
                // columns is read again on the next call.
                if(columnMetadata == null || columnMetadata.size() == 0)
                {
                    RowList columnsRowList = columnsRm.createRowList();
                    Connection con = null;
                    Iterator iter = null;
                    try
                    {
                        con = getEndpoint().createConnection();
                        // Without a "read" command the empty list is cached and is read again next
                        // time, because its size is 0.
                        Command cmd = getCommand("read");
                        if(cmd != null)
                        {
                            // The command runs with the standard context and null input; only the
                            // first row's metadata is used, so an empty datasource gives an empty
                            // list.
                            iter = con.createIterator(cmd, sdc, null);
                            if(iter.hasNext())
                            {
                                Row r = (Row)iter.next();
                                if(r != null)
                                {
                                    this.createColumnsRowlistFromMetadata(columnsRowList, r.getMetadata());
                                }
                            }
                        }
                    }
                    finally
                    {
                        // The iterator is closed before its connection.
                        if(iter != null)
                        {
                            iter.close();
                            iter = null;
                        }
                        if(con != null)
                        {
                            con.close();
                            con = null;
                        }
                    }
                    // Reached only when no exception occurred; on failure the exception propagates
                    // and the old cache stays.
                    columnMetadata = columnsRowList;
                }
            }
        }
        // With readDatasourceIfNeeded false this returns the cached value as it stands, possibly
        // null.
        return columnMetadata;
    }

    private void createColumnsRowlistFromMetadata(RowList columnsRowList, RowMetadata rm)
    {
        // Null metadata leaves the list empty.
        if(rm != null)
        {
            for(int i=0; rm != null && i<rm.size(); i++)
            {
                ColumnMetadata cm = rm.column(i);
                // One row per column, in metadata order, and each row is named after its column;
                // metadata with columns "id" and "geom" gives two rows with columnname "id" and
                // "geom".
                Row r = columnsRowList.createRow();
                r.setName(cm.getName());
                r.column("columnname").set(cm.getName());
                r.column("columntype").set(cm.getType().getName());
                r.column("isnumeric").set(cm.getType().isNumeric());
                r.column("isalfanumeric").set(cm.getType().isAlfanumeric());
            }
        }
    }

    public Node getConfigNode()
    {
        return configNode;
    }
    public void setConfigNode(Node configNode)
    {
        this.configNode = configNode;
    }
    public String getConfigFilename()
    {
        return configFilename;
    }
    public void setConfigFilename(String configFilename)
    {
        this.configFilename = configFilename;
    }
    public void setOwner(String owner)
    {
        this.owner = owner;
    }
    public String getOwner()
    {
        return owner;
    }
    /**
     * Get geometry type (lower case) of first geometry in datasource (based on iterator)
     * @return String
     * @throws Exception
     */
    public String getGeometryTypeWktFirst() throws Exception
    {
        String geoCol;
        // Opens its own iterator through the synchronized getIterator; the finally block closes
        // it, and with it the wrapped connection.
        Iterator iter = getIterator("read", null);
        try
        {
            // A non-spatial or null iterator gives null without reading any rows.
            if(iter != null && iter instanceof SpatialIterator)
            {
                geoCol = ((SpatialIterator)iter).getGeoColumn();
                // Skips rows that lack the geometry column or hold a null geometry, and reads to
                // the end if none has one.
                while(iter.hasNext())
                {
                    Row r = (Row)iter.next();
                    if(r.columnExists(geoCol))
                    {
                        Geometry g = r.column(geoCol).toGeometry();
                        if(g != null)
                        {
                            // JTS returns names such as "Point", so the result is "point".
                            return g.getGeometryType().toLowerCase();
                        }
                    }
                }
            }
        }
        finally
        {
            if(iter != null)
                iter.close();
        }
        // Reached when no geometry was found.
        return null;
    }
    public boolean isDebug() {
        return debug;
    }
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    public boolean isTemp() {
        return temp;
    }
    public void setTemp(boolean temp) {
        this.temp = temp;
    }
}
