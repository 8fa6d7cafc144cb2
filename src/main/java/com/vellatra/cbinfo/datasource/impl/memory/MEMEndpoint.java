/*
 * Registry of named row tables shared by the contexts, the factory and the commands, with an
 * optional base directory that contexts use to resolve relative file names. remove empties every
 * table and then drops the registry, so the endpoint is unusable afterwards. Temporary table names
 * come from a counter.
 */
package com.vellatra.cbinfo.datasource.impl.memory;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class MEMEndpoint extends StandardEndpointContext implements Endpoint
{

    /**
     * Maps each table name to its RowListTable; adding under an existing name replaces the entry
     * without calling remove on the old table.
     */
    private HashMap rowListTables = new HashMap();
    private int     tempTableCount = 0;
    private String  dir            = null;

    public MEMEndpoint() throws Exception
    {}

    public MEMEndpoint(String dir) throws Exception
    {
        this.dir = dir;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            remove();
        }
        finally {
            super.finalize();
        }
    }

    @Override
    public void remove() throws Exception
    {
	      // This makes a second remove call, such as from finalize after an explicit remove, a
	      // no-op.
	      if (rowListTables==null) return;

        Iterator iterator = rowListTables.keySet().iterator();
        // The names are copied first because deleteRowListTable removes entries from the map, and
        // doing that while iterating keySet would throw ConcurrentModificationException.
        Vector v = new Vector();
        while (iterator.hasNext()) {
            String name = (String)iterator.next();
            v.add(name);
        }
        for (int i = 0; i < v.size(); i++) {
            String name = (String)v.get(i);
            deleteRowListTable( name);
	      }
        rowListTables.clear();
        // After this, the get, add and delete methods would hit a null map, so the endpoint must
        // not be used again.
        rowListTables = null;
    }

    @Override
    public Properties getCapabilities()
    {
        return null;
    }

    @Override
    public Connection createConnection() throws Exception
    {
        return new MEMConnection(this);
    }

    public RowListTable getRowListTable(String name)
    {
        return (RowListTable)rowListTables.get(name);
    }

    public void addRowListTable(String name, RowListTable rowListTable)
    {
        rowListTables.put(name, rowListTable);
    }

    /**
     * Unknown names are ignored; a known table is emptied through its own remove before it leaves
     * the map.
     */
    public void deleteRowListTable(String name )
    {
        RowListTable table = getRowListTable( name);
        if (table!=null) {
            table.remove();
            rowListTables.remove(name);
        }
    }

    /**
     * The counter is incremented before use, so the first call returns "table1", the next
     * "table2".
     */
    public String getTempTableName()
    {
        this.tempTableCount++;
        return "table" + tempTableCount;
    }

    public String getDir()
    {
        return this.dir;
    }

}
