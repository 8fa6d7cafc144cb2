/*
 * Holds one lazily opened ArcSDE connection for an endpoint and routes commands to it. The
 * SeConnection stays null until checkAndReconnect runs and again after close, so commands must
 * call checkAndReconnect before getSeConnection. createIterator and execute both check endpoint
 * permission first, then pass this connection and the SDE2Context to the command. execute picks a
 * command by name or type, and otherwise collects the rows of createIterator into a RowList.
 * SeException is replaced by the exception built by SDE2Util.extractSDEError, and the transaction
 * methods do nothing.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2;

import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2AbstractCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2CommandInterface;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2DeleteCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2ExtractCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2InsertCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2MapserverConStrCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2UpdateCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeException;

public class SDE2Connection implements Connection {
    private SDE2Endpoint endpoint;
    private String mapserverPlugin = null;

    /**
     * Null until checkAndReconnect opens it, and reset to null by close.
     */
    private SeConnection conn = null;
    private String server = null;
    /**
     * The constructor always replaces this default.
     */
    private int port = 5151;
    private String database = null;
    private String user = null;
    private String password = null;

    public SDE2Connection(SDE2Endpoint endpoint,String mapserverPlugin,String server,int port, String database, String username, String password) {
        this.endpoint = endpoint;
        this.mapserverPlugin = mapserverPlugin;
        this.server = server;
        this.port = port;
        this.database = database;
        this.user = username;
        this.password = password;
    }

    public String getServer() {
        return server;
    }
    public String getDatabase() {
        return database;
    }
    public int getPort() {
        return port;
    }
    public String getUsername() {
        return user;
    }
    public String getPassword() {
        return password;
    }
    public void beginTransaction() throws Exception {
    }

    public void close() throws Exception {
        // The finally block clears conn even when closing fails, so the next checkAndReconnect
        // opens a fresh connection.
        try {
            if (conn != null && conn.isClosed() == false) {
                conn.close();
            }
        } catch (SeException e) {
            Exception newExp = SDE2Util.extractSDEError(e);
            throw newExp;
        } finally {
            conn = null;
        }
    }

    public void commitTransaction() throws Exception {
    }

    public Iterator createIterator(Command command, Object context, Object input) throws Exception {
		PermissionUtil.checkEndpointPermission(endpoint, command, context, input);        
        try {
            // The command's iterator is wrapped by the context's composeIterator using the same
            // input, which must be a Row or null.
            Iterator iter = ((SDE2CommandInterface)command).createIterator(this, (SDE2Context) context, input);
            SDE2Context sdeContext = (SDE2Context)context;
            iter = sdeContext.composeIterator(iter, (Row)input);
            return iter;
        } catch (SeException e) {
            Exception newExp = SDE2Util.extractSDEError(e);
            throw newExp;
        }
    }

    public Object execute(Command command, Object context, Object input) throws Exception {
		PermissionUtil.checkEndpointPermission(endpoint, command, context, input);
        try {
            // The order matters. The checks for mapfile-datasource and extract go by name and need
            // no SDE2AbstractCommand. Every later branch casts the command to SDE2AbstractCommand
            // and compares its type ignoring case.
            if (command.getName().equalsIgnoreCase("mapfile-datasource")) {
                return ((SDE2MapserverConStrCommand) command).execute(this, (SDE2Context) context, input);
            } else if (command.getName().equalsIgnoreCase("extract")) {
                return ((SDE2ExtractCommand) command).execute(this, (SDE2Context) context, input);
            } else if (((SDE2AbstractCommand) command).getType() != null
                    && ((SDE2AbstractCommand) command).getType().equalsIgnoreCase(
                            "insert")) {
                return ((SDE2InsertCommand) command).execute(this, (SDE2Context) context, input);
            } else if (((SDE2AbstractCommand) command).getType() != null
                    && ((SDE2AbstractCommand) command).getType().equalsIgnoreCase(
                            "delete")) {
                return ((SDE2DeleteCommand) command).execute(this, (SDE2Context) context, input);
            } else if (((SDE2AbstractCommand) command).getType() != null
                    && ((SDE2AbstractCommand) command).getType().equalsIgnoreCase(
                            "update")) {
                return ((SDE2UpdateCommand) command).execute(this, (SDE2Context) context, input);
            } else if (((SDE2AbstractCommand) command).getType() != null
                    && (((SDE2AbstractCommand) command).getType().equalsIgnoreCase("create")
                    || ((SDE2AbstractCommand) command).getType().equalsIgnoreCase("drop"))) {
                // create and drop go through the generic command interface instead of a dedicated
                // command class.
                return ((SDE2CommandInterface) command).execute(this, (SDE2Context) context, input);
            } else {
                // Any other type is read through createIterator, which repeats the permission
                // check. Rows are collected into a RowList built from the first non-null row's
                // metadata, so null rows before it are skipped and null is returned when no row
                // arrives.
                Iterator iter = null;
                try {
                    iter = createIterator(command, context, input);
                    RowList rl = null;
                    while (iter != null && iter.hasNext()) {
                        Row r = (Row) iter.next();
                        if (r != null && rl == null) {
                            rl = r.getMetadata().createRowList();
                        }
                        if (rl != null) {
                            rl.add(r);
                        }
                    }
                    return rl;
                } finally {
                    // The iterator is closed even when reading fails.
                    if (iter != null) {
                        iter.close();
                        iter = null;
                    }
                }
            }
        } catch (SeException e) {
            // With ignoreError set, the SeException is swallowed and null is returned. Otherwise
            // the converted exception carries the original stack trace.
            if(((SDE2AbstractCommand) command).isIgnoreError() == false){
                Exception newExp = SDE2Util.extractSDEError(e);
                newExp.setStackTrace(e.getStackTrace());
                throw newExp;
            }
            return null;
        }
    }

    public void rollbackTransaction() throws Exception {
    }

    public void checkAndReconnect() throws Exception {
        try{
            // A connection is opened only when none exists or the current one reports closed. An
            // open connection is reused as is.
            if(conn == null || conn.isClosed()){
                reConnect();  
            }          
        } catch (SeException e) {
            Exception newExp = SDE2Util.extractSDEError(e);
            throw newExp;
        }
    }

    public SeConnection getSeConnection() {
        return conn;
    }

    private void reConnect() throws Exception {
        try {
            if (conn != null && conn.isClosed() == false) {
                conn.close();
            }
        } catch (Exception e) {
            // A failure while closing the old connection is only printed, so the reconnect still
            // goes ahead.
            System.out.println("SDE error during reConnect: '" + e + "'");
        }
        // The new SeConnection uses the settings given at construction. A failure here propagates,
        // and checkAndReconnect converts an SeException.
        conn = new SeConnection(server, port, database, user, password);
    }

    public String getMapserverPlugin() {
        return mapserverPlugin;
    }

    public void setMapserverPlugin(String mapserverPlugin) {
        this.mapserverPlugin = mapserverPlugin;
    }    
}
