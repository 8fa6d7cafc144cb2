/*
 * Keeps the registered datasources in a TreeMap keyed by lowercased name, so lookups ignore case
 * and iteration runs in name order. Registering an existing name replaces it with a warning, and
 * registering null deletes it. remove() releases every datasource and then drops the map. After
 * that, registration returns quietly and lookups return null, and finalize calls remove() as a
 * last resort.
 */
package com.vellatra.cbinfo.datasource.datasourcemanager;

import com.vellatra.jdaf.log.server.JdafLogger;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

public class Datasources {
    private static final JdafLogger logger = new JdafLogger(Datasources.class);
    private TreeMap datasources = new TreeMap(); // ordered by its keys (lowercase datasource names)

    public Datasources() {
        this(16);
    }

    public Datasources(int initialCapacity) {
        datasources = new TreeMap();
    }

    protected void finalize()
    throws
    Throwable {
        try {
            remove();
        }
        finally {
            super.finalize();
        }
    }

    public void registerDatasource(String datasourceName, Datasource datasource)
    throws
    Exception {
        // A null map means remove() has already run, so registration is silently ignored.
        if (datasources == null)
            return;
        // Names must be non-null; lowercasing makes "Roads" and "roads" the same entry.
        datasourceName = datasourceName.toLowerCase();
        if (datasources.containsKey(datasourceName)) {
            logger.warn("Datasource '" + datasourceName + "' is already defined. It will be redefined.");
            datasources.remove(datasourceName);
        }
        // Passing null acts as an unregister, after the warning above if the name already existed.
        if (datasource == null)
            datasources.remove(datasourceName);
        else
            datasources.put(datasourceName, datasource);
    }

    public void unRegisterDatasource(String datasourceName)
    throws
    Exception {
        if (datasources == null)
            return;
        datasourceName = datasourceName.toLowerCase();
        if (datasources.containsKey(datasourceName)) {
            datasources.remove(datasourceName);
        }
    }

    /**
     * The name must be non-null even after remove(), because it is lowercased before the map
     * check.
     */
    public Datasource getDatasource(String datasourceName) {
        datasourceName = datasourceName.toLowerCase();
        if (datasources == null)
            return null;
        return (Datasource) datasources.get(datasourceName);
    }

    public Iterator createIterator() {
        if (datasources == null)
            return null;
        return datasources.values().iterator();
    }

    /**
     * Unlike unRegisterDatasource, this also calls remove() on the datasource before dropping it
     * from the map.
     */
    public void removeDatasource(String datasourceName)
    throws
    Exception {
        datasourceName = datasourceName.toLowerCase();
        Datasource datasource = getDatasource(datasourceName);
        if (datasource != null) {
            datasource.remove();
            datasources.remove(datasourceName);
        }
    }

    public void remove()
    throws
    Exception {
        if (datasources == null)
            return;
        Collection collection = datasources.values();
        if (collection == null)
            return;
        Iterator iterator = collection.iterator();
        int err = 0;
        while (iterator.hasNext()) {
            Datasource d = (Datasource) iterator.next();
            if (d != null)
                d.remove();
            else
                err++;
        }
        // Setting the map to null marks this registry as closed for the null checks in the other
        // methods.
        datasources.clear();
        datasources = null;
    }
}
