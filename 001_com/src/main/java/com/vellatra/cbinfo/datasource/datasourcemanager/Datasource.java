package com.vellatra.cbinfo.datasource.datasourcemanager;

import com.vellatra.cbinfo.datasource.configuration.StandardMapserverDatasourceContext;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Delivers a datasource configuration. A datasource is an endpoint and
 * one or more commands, indexed by command name.
 * 
 */
public class Datasource {

    private String name = null;
    private String                  displayName     = null;

    private Endpoint endpoint = null;
    /**
     * Commands are stored under their normalized name (trimmed, lower-cased), so " Read " and
     * "read" address the same command.
     */
    private HashMap commandHash = null;
    private String  presentation = null;
    private Object  context    = null;
    private RowList columnMetadata = null;
    private Node    configNode = null;
    private String  configFilename = null;
    private boolean hidden = false;

    public String getConfigFilename() {
        return configFilename;
    }

    public void setConfigFilename(String configFilename) {
        this.configFilename = configFilename;
    }

    /**
     * Layout of the rows built by getColumnMetadata: one row per datasource column with its name,
     * its type name and two boolean type flags.
     */
    private ColumnMetadata[] columnCm = {new ColumnMetadata("columnname", 5), new ColumnMetadata("columntype", 5),new ColumnMetadata("isnumeric", 1),new ColumnMetadata("isalfanumeric", 1) };

    private RowMetadata    columnsRm = new RowMetadata("columns",columnCm);

    /**
     * Constructs a datasource instance
     */
    public Datasource(String name,String displayName, Endpoint endpoint) {
        this.name = name;
        this.displayName = displayName;
        this.endpoint = endpoint;
        commandHash = new HashMap();
    }

    /**
     * Constructs a datasource instance
     */
    public Datasource(String name, Endpoint endpoint) {
        this(name,name, endpoint);
    }

    /**
     * Constructs a datasource instance
     */
    public Datasource(Endpoint endpoint) {
        // This constructor leaves name and displayName null, so getName and getDisplayName both
        // return null.
        this.endpoint = endpoint;
        commandHash = new HashMap();
    }

    /**
     * Registers an array of Command instances
     */
    public void registerCommands(Command[] commands) throws Exception {
        // A null element is skipped by registerCommand, but a null array throws before any command
        // is registered.
        for (int i = 0; i < commands.length; i++) {
            registerCommand(commands[i]);
        }
    }
    /**
     * Registers a Command instance
     */
    private void registerCommand(Command command) throws Exception {
        if (command != null) {
            // A command whose normalized name matches an earlier one replaces it in the map.
            String commandName = normalize(command.getName());
            if (commandName == null) {
            	throw new Exception("Missing command name in datasource.");
            }
            commandHash.put(commandName,command);
        }
    }

    /**
     * Removes the datasource instance from circulation <br>
     * Removes the endpoint and all commands and clears the child objects
     */
    public void remove() throws Exception {
        if (endpoint != null) {
            endpoint.remove();
        }
        // The keys are copied to an array first so entries can be removed from the map while
        // looping over them.
        Object[] n = commandHash.keySet().toArray();
        Command  command = null;
        for(int i = 0; (n != null && i < n.length); i++) {
            command = (Command)commandHash.get(n[i]);
            command.remove();
            commandHash.remove(n[i]);
        }
        commandHash.clear();
        // After remove the command map is null, so this instance must not be used for command
        // lookups again.
        commandHash = null;
        endpoint = null;
        context = null;
        presentation = null;
        name = null;
        configNode = null;
        if (columnMetadata != null) {
        	columnMetadata.removeAll();
        	columnMetadata = null;
        }
    }

    /**
     * Delivers the datasourcename
     *
     * @return name
     */
    public String getName() {
        return name;
    }
    /**
     * Delivers the datasource display name
     *
     * @return name
     */
    public String getDisplayName() {
    	// Falls back to the name, so a datasource built without a display name shows its name.
    	if (displayName == null) {
         return name;
    	}
    	return displayName;
    }

    /**
     * Delivers the Endpoint instance for this datasource
     *
     * @return endpoint
     */
    public Endpoint getEndpoint() {
        return endpoint;
    }

    /**
     * Delivers a Command instance for a command name
     *
     * @param commandName The command name
     *
     * @return command
     */
    public Command getCommand(String commandName) {
        // A null name stays null and finds nothing, since registerCommand never stores a command
        // under a null key.
        commandName = normalize(commandName);
        return (Command)commandHash.get(commandName);
    }


    /**
     * Delivers a array of all the Command instances for this datasource
     *
     * @return command
     */
    public Command[] getCommands() {
    	Vector v = new Vector();
    	Object[] n = commandHash.keySet().toArray();
    	for(int i = 0; (n != null && i < n.length); i++) {
            Command command = (Command)commandHash.get(n[i]);
            if (command != null) {
             v.add(command);
            }
        }
    	// Returns null rather than an empty array when no commands are registered.
    	if (v != null && v.size() > 0) {
    		Command[] commandArray = new Command[v.size()];
    		for(int i = 0; (i < v.size() ); i++) {
    			commandArray[i] = (Command)v.get(i);
    		}
    		return commandArray;
    	}
        return null;
    }
    /**
     * Null is passed through unchanged so registerCommand can reject a command without a name.
     */
    private String normalize(String s) {
        if (s != null && s != null) {
            s = s.trim().toLowerCase();
        }
        return s;
    }

    /**
     * Delivers the presentation name
     *
     * @return presentation
     */
    public String getPresentation() {
        return presentation;
    }
    /**
     * Sets the presentation name
     * @param presentation
     */
    public void setPresentation(String presentation) {
        this.presentation = presentation;
    }

    /**
     * Sets the global context for this datasource
     * @param context
     */
    public void setContext(Object context) {
    	this.context = context;
    }

    /**
     * Delivers the global context for this datasource
     * @return context
     */
    public Object getContext() {
    	return context;
    }

    /**
     * Delivers the hidden attribute for this datasource
     * @return hidden
     */
    public boolean isHidden() {
    	return hidden;
    }

    /**
     * Sets the hidden attribute for this datasource
     * @param hidden
     */
    public void setHidden(boolean hidden) {
    	this.hidden = hidden;
    }

    /**
     * Generic execute
     */
    public synchronized Object execute(String commandName, Object input) throws Exception {
      Command        cmd = getCommand(commandName);
      if (cmd == null) {
        throw new Exception("Command '" + commandName + "' is not valid for datasource");
      }
      // --- get a new Connection for the Endpoint
      Connection con = getEndpoint().createConnection();
      // When the endpoint yields no connection, the command is not run and null is returned.
      if (con != null) {
    	  // Commit runs only when execute returns normally; on an exception the connection is
    	  // still closed, and no rollback is called here.
    	  try {
                con.beginTransaction();
      	    Object result =  con.execute(cmd, context, input);
                con.commitTransaction();
      	    return result;
    	  }
    	  finally {
    		 con.close();
    	  }
      }
      return null;
    }


    /**
     * Delivers a new Connection instance for the endpoint of this datasource
     *
     * @return Connection
     * @throws Exception
     */
    public Connection createConnection() throws Exception {
    	return getEndpoint().createConnection();
    }

    /**
     * Delivers the columnMetadata for this datasource
     * @param readDatasourceIfNeeded
     * @return RowList with metadata for row resulting from reading from the datasource associated with this DatasourceContext
     * @throws Exception
     */

    public RowList getColumnMetadata(boolean readDatasourceIfNeeded) throws Exception {
    	// Only a StandardMapserverDatasourceContext produces metadata; any other context gets the
    	// cached value, which may still be null.
    	if (context instanceof StandardMapserverDatasourceContext) {
    		StandardMapserverDatasourceContext sdc = (StandardMapserverDatasourceContext) context;
      	//--- get the RowMapper-configuration for the current context
      	RowMapper                          rowMapper = sdc.getRowMapper();
      	// With a row mapper the list is rebuilt on every call from the mapper's "from-datasource"
      	// row metadata and is never cached.
      	if (rowMapper != null) {
      		// Fetch resulting metadata from the rowmapper
      		RowMetadata rm = rowMapper.getMapperRowMetadata("from-datasource");
          RowList     columnsRowList = columnsRm.createRowList();
          createColumnsRowlistFromMetadata(columnsRowList,rm);
          return columnsRowList;
      	}
      	else {
      		// Check if readDatasourceIfNeeded is set
      		if (readDatasourceIfNeeded) {
      			// Store the columnMetadata in this instance (if they can be fetched)
      			if (columnMetadata == null) {
      			  // It's time to fetch the first row from the datasource associated with this context
      				//--- start the fetch-process
      			  Row r      			    = null;
         		  // Without a row mapper the metadata is taken from the first row of the "read"
         		  // command, built once and cached in columnMetadata.
         		  RowList columnsRowList = columnsRm.createRowList();
      			  Connection con 		    = null;
      		    Iterator iter = null;
                  try {
        	          con = getEndpoint().createConnection();
        	          Command cmd = getCommand("read");
        	 	        if (cmd != null) {
        	              iter = con.createIterator(cmd, sdc, null);
        	              // With no "read" command or no rows, an empty list is still cached, so
        	              // the datasource is not queried again.
        	              if (iter.hasNext()) {
        	            	  // --- read the first row and disconnect
        	            	  r = (Row)iter.next();
        	            	  if (r != null) { 
        	                  createColumnsRowlistFromMetadata(columnsRowList,r.getMetadata());
        	            	  }
        	              }
        	          }
        	      }
                  finally {
        	         // The iterator is closed before its connection.
        	         if (iter != null) {
        	        	 iter.close();
        	        	 iter = null;
        	         }
        	         if (con != null) {
        	        	 con.close();
        	        	 con = null;
        	         }
        	      }
        	      //---- update the cache
        	      columnMetadata = columnsRowList;
      			}
      		}
      	}
      	//--- return the columnMetadata for the current context
      	return columnMetadata;
      }
      return columnMetadata;
    }

    // Prepares entries (rows) for each column in this datasource
    // The resulting rowlist will contain rows with metadata
    
    private void createColumnsRowlistFromMetadata(RowList columnsRowList,RowMetadata rm) {
      ColumnMetadata   cm = null;
      Row              r  = null;
      // Null metadata adds no rows. A numeric column "id" yields a row named "id" with columnname
      // "id" and isnumeric true.
      if (rm != null) {
      	// iterate the columns in resulting metadata from datasource and store info in a rowlist that can be returned
          for(int i = 0; (rm != null && i < rm.size()); i++) {
        	       cm = rm.column(i);
        	       r = columnsRowList.createRow();
        	       r.setName(cm.getName());
        	       r.column("columnname").set(cm.getName());
                 r.column("columntype").set(cm.getType().getName());
                 r.column("isnumeric").set(cm.getType().isNumeric());
                 r.column("isalfanumeric").set(cm.getType().isAlfanumeric());
           }      	
      }
    }

    /**
     * @return returns the configNode.
     */
    public Node getConfigNode() {
        return configNode;
    }
    /**
     * @param 
     *        configNode The configNode to set.
     */
    public void setConfigNode(Node configNode) {
        this.configNode = configNode;
    }
}
