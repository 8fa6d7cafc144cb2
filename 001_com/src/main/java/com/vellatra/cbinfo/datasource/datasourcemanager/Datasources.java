package com.vellatra.cbinfo.datasource.datasourcemanager;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Class managing a collection of datasources.
 */
public class Datasources
{
    /** Object description of all datasources. */
    private TreeMap datasources = new TreeMap();

    public Datasources()
    {
        this(16);
    }

    /**
     * Constructor.
     *
     * @param  initialCapacity  The initial capacity of the collection.
     */
    public Datasources(int initialCapacity)
    {
        // Keys are kept sorted by lower-cased name, so createIterator returns datasources in name
        // order.
        datasources = new TreeMap();
    }


    /**
     * Destructor.
     *
     * @throws  Throwable  if a problem occur.
     */
    protected void finalize() throws Throwable
    {
        // Disposes any datasources still registered. After an explicit remove() this does nothing,
        // because the map is then null.
        try
        {
            remove();
        }
        finally
        {
            super.finalize();
        }
    }


    /**
     * Register a datasource.
     *
     * @param  datasourceName  The name of the datasource.
     * @param  datasource      The datasource to register.
     * 
     * @throws Exception if a problem occur.
     */
    public void registerDatasource(String datasourceName, Datasource datasource) throws Exception
    {
        // Are we disposed?
        if (datasources != null)
        {
            // Prepare datasource name.
            datasourceName = datasourceName.toLowerCase();
            
            // Remove datasource from list
            if (datasources.containsKey(datasourceName)) 
                datasources.remove(datasourceName);

            // If we should not add a new datasource...
            if (datasource == null)
            {
                // Simply remove the old datasource.
                datasources.remove(datasourceName);
            }
            else
            {
                // Add new datasource.
		            datasources.put(datasourceName, datasource);
            }
        }
    }
    
    
    /**
     * Un-register a datasource.
     *
     * @param  datasourceName  The name of the datasource.
     * 
     * @throws Exception if a problem occur.
     */
    public void unRegisterDatasource(String datasourceName) throws Exception
    {
        // Are we disposed?
        if (datasources != null)
        {
            // Prepare datasource name.
            datasourceName = datasourceName.toLowerCase();
            
            // Remove datasource from list
            if (datasources.containsKey(datasourceName)) 
                datasources.remove(datasourceName);
        }
    }


    /**
     * This method returns the datasource with the specified name - if
     * it is available. This method returns null if the datasource is
     * not configured.
     *
     * @param  datasourceName  The name of the datasource.
     * 
     * @return The datasource or null if the datasource is not configured.
     */
    public Datasource getDatasource(String datasourceName)
    {
        // Prepare datasource name.
        datasourceName = datasourceName.toLowerCase();
        
        // Are we disposed?
        if (datasources == null)
            return null;     

        // Every key is stored lower-cased, so names match case-insensitively. A null name throws
        // NullPointerException before the disposed check.
        return((Datasource) datasources.get(datasourceName));
    }

    
    /**
     * Create a datasource iterator.<br>
     *
     * @return  A datasource iterator.
     */
    public Iterator createIterator()
    {
        // Are we disposed?
        if (datasources == null)
            return null;     

        // Return an iterator of the map data.
        return datasources.values().iterator();
    }


    /**
     * This method remove a datasource description.
     *
     * @param  datasourceName  The name of the datasource description to remove.
     * 
     * @throws  Exception  if the description could not be removed.
     */
    public void removeDatasource(String datasourceName) throws Exception
    {
        // Prep datasource
        datasourceName = datasourceName.toLowerCase();
        
        // Get the datasource.
        Datasource datasource = getDatasource(datasourceName);

        // Is datasource available?
        if (datasource != null)
        {
            // Dispose datasource.
            datasource.remove();

            // Remove datasource from list.
            datasources.remove(datasourceName);
        }
    }


    /**
     * This method call the Datasource.remove method on all the 
     * datasources defined. After that a call to Datasources
     * objects should not be made.
     *
     * @throws  Exception  Throws if some internal problems occur.
     */
    public void remove() throws Exception
    {
        // Are we disposed?
        if (datasources != null)
        {
            // Remove all datasources.
            Iterator i = datasources.values().iterator();
            // Every datasource is disposed before the map is cleared. An exception from one of
            // them stops the loop and leaves the map in place, still holding all entries.
            while (i.hasNext())
                ((Datasource) i.next()).remove();
            datasources.clear();
            // A null map marks the collection as disposed. registerDatasource,
            // unRegisterDatasource and removeDatasource then do nothing, and the getters return
            // null.
            datasources = null;
        }
    }
}
