package com.vellatra.cbinfo.datasource.datasourcemanager;

import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.datasource.expression.DatasourceResolver;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * A manager may chain to a next manager. Lookups check this manager first, so a local entry hides
 * one with the same name further down the chain, except for endpoint display names.
 */
public class DatasourceManager
{
    private DatasourceManager nextManager = null;
    private EndpointTypes endpointTypes = null;
    private Endpoints endpoints = null;
    private Datasources datasources = null;
    /**
     * -1 marks "no version loaded". clear() resets the version to this value.
     */
    private long version = -1;
    private static DatasourceManager instance = null;
    private int initialCapacityEndpointTypes = 16;
    private int initialCapacityEndpoints = 16;
    private int initialCapacityDatasources = 16;
    /**
     * Constructor
     */
    public DatasourceManager()
    {
    }
    /**
     * Constructor
     * Add link to next datasource manager
     * @param nextManager DatasourceManager
     */
    public DatasourceManager(DatasourceManager nextManager)
    {
        this.nextManager = nextManager;
    }
    /**
     * Get instance of datasource manager
     * @return DatasourceManager
     * @throws Exception
     */
    public synchronized static DatasourceManager getInstance() throws Exception
    {
        // The shared instance is created lazily with no next manager. Callers that need chaining
        // must set it with setNextManager.
        if(instance == null)
        {
            instance = new DatasourceManager();
        }
        return instance;
    }
    /**
     * Set link to next datasource manager
     * @param nextDm DatasourceManager
     */
    public void setNextManager(DatasourceManager nextDm)
    {
        this.nextManager = nextDm;
    }
    /**
     * Set initial capacity
     * @param initialCapacityEndpointTypes int
     * @param initialCapacityEndpoints int
     * @param initialCapacityDatasources int
     */
    public void setInitialCapacity(int initialCapacityEndpointTypes,
                                   int initialCapacityEndpoints,
                                   int initialCapacityDatasources)
    {
        this.initialCapacityEndpointTypes = initialCapacityEndpointTypes;
        this.initialCapacityEndpoints = initialCapacityEndpoints;
        this.initialCapacityDatasources = initialCapacityDatasources;
    }

    public void setVersion(long version)
    {
        this.version = version;
    }

    /**
     * Any difference counts as stale, whether the cache version is higher or lower. After clear(),
     * a cache tagged -1 counts as current.
     */
    public boolean needsReload(long cacheVersion)
    {
        return this.version != cacheVersion;
    }
    /**
     * Clear datasource manager
     */
    public synchronized void clear()
    {
        // Removal runs in the order datasources, endpoints, endpoint types. An exception is only
        // printed, and it leaves the collections not yet reached in place.
        version = -1;
        try
        {
            if(datasources != null)
            {
                datasources.remove();
                datasources = null;
            }
            if(endpoints != null)
            {
                endpoints.remove();
                endpoints = null;
            }
            if(endpointTypes != null)
            {
                endpointTypes.remove();
                endpointTypes = null;
            }
        }
        catch(Exception e){e.printStackTrace();}
    }
    /**
     * Remove datasource manager
     */
    public synchronized void remove()
    {
        clear();
        nextManager = null;
    }
    /**
     * Chech if datasource exist in this or a next datasource manager
     * @param datasourceName String
     * @return boolean
     * @throws Exception
     */
    public boolean datasourceExist(String datasourceName) throws Exception
    {
        // An empty or null name throws here, before the try, so it is not turned into false.
        if(datasourceName == null || datasourceName.equals(""))
            throw new Exception("Datasourcename must not be null or empty");

        Datasource datasource = null;
        try
        {
            if(datasources != null)
            {
                datasource = datasources.getDatasource(datasourceName);
            }
            // getDatasource on the next manager throws when the name is unknown there. The catch
            // below turns that into false.
            if(datasource == null && nextManager != null)
            {
                datasource = nextManager.getDatasource(datasourceName);
            }
        }
        catch(Exception e)
        {
            // ignore
        }

        return datasource != null;
    }
    /**
     * Get datasource by name
     * The datasource can be in this or a next datasource manager
     * @param datasourceName String
     * @return Datasource
     * @throws Exception
     */
    public Datasource getDatasource(String datasourceName) throws Exception
    {
        if(datasourceName == null || datasourceName.equals(""))
            throw new Exception("Datasourcename must not be null or empty");

        Datasource datasource = null;
        Datasources ds = datasources;
        if(ds != null)
        {
            datasource = ds.getDatasource(datasourceName);
        }

        if(datasource == null && nextManager != null)
        {
            datasource = nextManager.getDatasource(datasourceName);
        }
        // This throws rather than returning null, so callers that only need a yes/no answer should
        // use datasourceExist.
        if(datasource == null)
            throw new Exception("Datasource '" + datasourceName + "' not defined");

        return datasource;
    }
    /**
     * Create iterator of local datasources list
     * @return Iterator
     * @throws Exception
     */
    public Iterator createLocalDatasourceIterator() throws Exception
    {
        // With a chain, this returns a copy of the local datasources. Without one, it returns the
        // collection's own iterator. It returns null when there is no chain and nothing is
        // registered.
        if(nextManager != null)
        {
            Vector tempDatasourceList = new Vector();

            if(datasources != null)
            {
                Iterator iter = datasources.createIterator();
                while(iter != null && iter.hasNext())
                    tempDatasourceList.add(iter.next());
            }

            return tempDatasourceList.iterator();
        }
        else
        {
            if(datasources != null)
                return datasources.createIterator();
        }
        return null;
    }
    /**
     * Create iterator of all datasources list
     * @return Iterator
     * @throws Exception
     */
    public Iterator createDatasourceIterator() throws Exception
    {
        if(nextManager != null)
        {
            Vector tempDatasourceList = new Vector();

            if(datasources != null)
            {
                Iterator iter = datasources.createIterator();
                while(iter != null && iter.hasNext())
                    tempDatasourceList.add(iter.next());
            }

            // Entries from the next manager follow the local ones. A name defined in both appears
            // twice, including the entry that getDatasource would never return.
            Iterator iter = nextManager.createDatasourceIterator();
            while(iter != null && iter.hasNext())
                tempDatasourceList.add(iter.next());

            return tempDatasourceList.iterator();
        }
        else
        {
            if(datasources != null)
                return datasources.createIterator();
        }
        return null;
    }
    /**
     * Create iterator of system enpoints list
     * @return Iterator
     * @throws Exception
     */
    public Iterator createEndpointIterator() throws Exception
    {
        if(nextManager != null)
        {
            Vector tempEndpointList = new Vector();

            if(endpoints != null)
            {
                Iterator iter = endpoints.createIterator();
                while(iter != null && iter.hasNext())
                    tempEndpointList.add(iter.next());
            }

            Iterator iter = nextManager.createEndpointIterator();
            while(iter != null && iter.hasNext())
                tempEndpointList.add(iter.next());

            return tempEndpointList.iterator();
        }
        else
        {
            if(endpoints != null)
                return endpoints.createIterator();
        }
        return null;
    }
    /**
     * Get endpointtype by name
     * @param endpointTypeName String
     * @return EndpointType
     * @throws Exception
     */
    public EndpointType getEndpointType(String endpointTypeName) throws Exception
    {
        EndpointType endpointType = null;
        if(endpointTypes != null)
        {
            endpointType = endpointTypes.getEndpointType(endpointTypeName);
        }
        if(endpointType == null && nextManager != null)
        {
            endpointType = nextManager.getEndpointType(endpointTypeName);
        }
        if(endpointType == null)
            throw new Exception("Endpointtype '" + endpointTypeName + "' is not defined");

        return endpointType;
    }
    /**
     * Get endpoint by name from system endopints list
     * @param endpointName String
     * @return Endpoint
     * @throws Exception
     */
    public Endpoint getEndpoint(String endpointName) throws Exception
    {
        Endpoint endpoint = null;
        if(endpoints != null)
        {
            endpoint = endpoints.getEndpoint(endpointName);
        }

        if(endpoint == null && nextManager != null)
        {
            endpoint = nextManager.getEndpoint(endpointName);
        }

        if(endpoint == null)
            throw new Exception("Endpoint '" + endpointName + "' is not defined");

        return endpoint;
    }
    /**
     * Get configurationinfo (as Node) used for config enpointtype
     * @param endpointName String
     * @return Node
     * @throws Exception
     */
    public Node getEndpointConfigNode(String endpointName) throws Exception
    {
        // Unlike getEndpoint, the config lookups below return null when no manager has the entry,
        // instead of throwing.
        Node node = null;

        if(endpoints != null)
        {
            node = endpoints.getEndpointConfigNode(endpointName);
        }

        if(node == null && nextManager != null)
        {
            node = nextManager.getEndpointConfigNode(endpointName);
        }

        return node;
    }
    /**
     * Get configurationfilename used for config enpointtype
     * @param endpointName String
     * @return String
     * @throws Exception
     */
    public String getEndpointConfigFilename(String endpointName) throws Exception
    {
        String filename = null;

        if(endpoints != null)
        {
            filename = endpoints.getEndpointConfigFilename(endpointName);
        }

        if(filename == null && nextManager != null)
        {
            filename = nextManager.getEndpointConfigFilename(endpointName);
        }

        return filename;
    }
    /**
     * Get log string for endpoint
     * @param endpointName String
     * @return String
     * @throws Exception
     */
    public String getEndpointLog(String endpointName) throws Exception
    {
        String log = null;
        if(endpoints != null)
        {
            log = endpoints.getEndpointLog(endpointName);
        }
        if(log == null && nextManager != null)
        {
            log = nextManager.getEndpointLog(endpointName);
        }
        return log;
    }
    /**
     * Get endpointtypes name
     * @param endpointName String
     * @return String
     * @throws Exception
     */
    public String getEndpointTypeName(String endpointName) throws Exception
    {
        // "redirect" in any letter case is returned exactly as passed, without a lookup. A null
        // name throws a NullPointerException here.
        if(endpointName.equalsIgnoreCase("redirect"))
            return endpointName;
        String endpointTypeName = null;
        if(endpoints != null)
        {
            endpointTypeName = endpoints.getEndpointTypeName(endpointName);
        }
        if(endpointTypeName == null && nextManager != null)
        {
            endpointTypeName = nextManager.getEndpointTypeName(endpointName);
        }
        if(endpointTypeName == null)
            throw new Exception("Endpoint '" + endpointName + "' is not defined");
        return endpointTypeName;
    }
    /**
     * Get endpoints displayname
     * @param endpointName String
     * @return String
     * @throws Exception
     */
    public String getEndpointDisplayname(String endpointName) throws Exception
    {
        String endpointDisplayName = null;
        if(endpoints != null && endpoints.getEndpoint(endpointName) != null)
        {
            endpointDisplayName = endpoints.getEndpointDisplayname(endpointName);
        }
        // Here the next manager's value replaces the local one whenever it also knows the
        // endpoint. This is the reverse of the precedence used elsewhere.
        if(nextManager != null && endpointDefined(nextManager, endpointName))
        {
            endpointDisplayName = nextManager.getEndpointDisplayname(endpointName);
        }
        return endpointDisplayName;
    }
    /**
     * Get endpoints permissionlevel
     * @param endpointName String
     * @return String
     * @throws Exception
     */
    public String getEndpointPermissionLevel(String endpointName) throws Exception
    {
        String permissionLevel = null;
        if(endpoints != null && endpoints.getEndpoint(endpointName) != null)
        {
            permissionLevel = endpoints.getPermissionLevel(endpointName);
        }
        // The next manager is only consulted when the local level is null. A local level hides any
        // level set further down the chain.
        if(permissionLevel == null && nextManager != null && endpointDefined(nextManager, endpointName))
        {
            permissionLevel = nextManager.getEndpointPermissionLevel(endpointName);
        }
        return permissionLevel;
    }
    /**
     * Get endpoints Srs
     * @param endpointName String
     * @return String
     * @throws Exception
     */
    public String getEndpointSrs(String endpointName) throws Exception
    {
        String srs = null;
        if(endpoints != null && endpoints.getEndpoint(endpointName) != null)
        {
            srs = endpoints.getSrs(endpointName);
        }
        if(srs == null && nextManager != null && endpointDefined(nextManager, endpointName))
        {
            srs = nextManager.getEndpointSrs(endpointName);
        }
        // When no manager in the chain has an srs for the endpoint, the global "cbinfo.data.srs"
        // parameter is used.
        if(srs == null)
        {
            srs = (GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs"));
        }

        return srs;
    }
    /**
     * Register an endpointtype in datasource manager.
     * @param name String
     * @param endpointType EndpointType
     * @throws Exception
     */
    public synchronized void registerEndpointType(String name, EndpointType endpointType) throws Exception
    {
        // Collections are created on first registration. Capacities from setInitialCapacity only
        // apply to collections that do not exist yet.
        if(endpointTypes == null)
            endpointTypes = new EndpointTypes(initialCapacityEndpointTypes);
        endpointTypes.registerEndpointType(name, endpointType);
    }
    /**
     * Register an endpoint in datasource manager.
     * @param name String
     * @param endpoint Endpoint
     * @param endpointTypeName String
     * @throws Exception
     */
    public synchronized void registerEndpoint(String name, Endpoint endpoint, String endpointTypeName) throws Exception
    {
        if(endpoints == null)
            endpoints = new Endpoints(initialCapacityEndpoints);
        endpoints.registerEndpoint(name, endpoint, endpointTypeName);
    }
    /**
     * Register configuration info for an endpoint in datasource manager.
     * Configurationinfo is an XML Node
     * @param name String
     * @param node Node
     * @throws Exception
     */
    public synchronized void setEndpointConfigNode(String name, Node node) throws Exception
    {
        if(endpoints == null)
            endpoints = new Endpoints(initialCapacityEndpoints);
        endpoints.setEndpointConfigNode(name, node);
    }
    /**
     * Register configuration filename for an endpoint in datasource manager.
     * @param name String
     * @param configFilename String
     * @throws Exception
     */
    public synchronized void setEndpointConfigFilename(String name, String configFilename) throws Exception
    {
        if(endpoints == null)
            endpoints = new Endpoints(initialCapacityEndpoints);
        endpoints.setEndpointConfigFilename(name, configFilename);
    }
    /**
     * Register log template for an endpoint
     * @param name String
     * @param logTemplate String
     * @throws Exception
     */
    public synchronized void setEndpointLog(String name, String logTemplate) throws Exception
    {
        if(endpoints == null)
            endpoints = new Endpoints(initialCapacityEndpoints);
        endpoints.setEndpointLog(name, logTemplate);
    }
    /**
     * Register permessionlevel for an endpoint
     * @param name String
     * @param level String
     * @throws Exception
     */
    public synchronized void setEndpointPermissionLevel(String name, String level) throws Exception
    {
        if(endpoints == null)
            endpoints = new Endpoints(initialCapacityEndpoints);
        endpoints.setEndpointPermissionLevel(name, level);
    }
    /**
     * Register displayname for an endpoint
     * @param name String
     * @param displayname String
     * @throws Exception
     */
    public synchronized void setEndpointDisplayname(String name, String displayname) throws Exception
    {
        if(endpoints == null)
            endpoints = new Endpoints(initialCapacityEndpoints);
        endpoints.setEndpointDisplayname(name, displayname);
    }
    /**
     * Set srs for an endpoint
     * @param name String
     * @param srs String
     * @throws Exception
     */
    public synchronized void setEndpointSrs(String name, String srs) throws Exception
    {
        if(endpoints == null)
            endpoints = new Endpoints(initialCapacityEndpoints);
        endpoints.setEndpointSrs(name, srs);
    }
    /**
     * Register a predefinded datasource
     * This datasource can be fetched by calling getDatasource(name)
     * @param name String
     * @param datasource Datasource
     * @throws Exception
     */
    public synchronized void registerDatasource(String name, Datasource datasource) throws Exception
    {
        if(datasources == null)
            datasources = new Datasources(initialCapacityDatasources);
        datasources.registerDatasource(name, datasource);
    }
    /**
     * Unregister a predefinded datasource
     * @param name String
     * @throws Exception
     */
    public synchronized void unRegisterDatasource(String name) throws Exception
    {
        // Unregistering from an empty manager still creates the datasource collection, so a later
        // createLocalDatasourceIterator returns an iterator rather than null.
        if(datasources == null)
            datasources = new Datasources(initialCapacityDatasources);

        datasources.unRegisterDatasource(name);
    }

    public synchronized EndpointTypes getRegisteredEndpointTypes()
    {
        return endpointTypes;
    }
    /**
     * Excute SMQL
     * @param smql String
     * @param masterIter Iterator
     * @param inputRow Row
     * @return Iterator
     * @throws Exception
     */
    public com.vellatra.cbinfo.datasource.interfaces.Iterator excuteSMQL2Iterator(
        String smql,
        com.vellatra.cbinfo.datasource.interfaces.Iterator masterIter,
        Row inputRow) throws Exception
    {
        DatasourceResolver dr = new DatasourceResolver(this, masterIter);
        // The input row's adapter is placed before the datasource resolver, so the row is
        // consulted first when names are resolved.
        CascadingAdapter ca = new CascadingAdapter(
                new RowAdapter(inputRow),
                dr
        );
        DatasourceExpression expr = new DatasourceExpression(smql);
        Object o = expr.evaluate(ca);
        // If the expression evaluates to anything other than an iterator, this cast throws a
        // ClassCastException.
        return (com.vellatra.cbinfo.datasource.interfaces.Iterator)o;
    }
    /**
     * Excute SMQL returning RowList
     * @param smql String
     * @param masterIter Iterator
     * @param inputRow Row
     * @return RowList
     * @throws Exception
     */
    public RowList excuteSMQL2RowList(
            String smql,
            com.vellatra.cbinfo.datasource.interfaces.Iterator masterIter,
            Row inputRow
            ) throws Exception
    {
        com.vellatra.cbinfo.datasource.interfaces.Iterator iter = excuteSMQL2Iterator(smql, masterIter, inputRow);
        Row r;
        RowList rl = null;
        try
        {
            while(iter != null && iter.hasNext())
            {
                r = (Row)iter.next();
                // The list's metadata comes from the first row, so every later row is added under that
                // layout.
                if(rl == null)
                    rl = r.metadata().createRowList();
                rl.add(r);
            }
        }
        finally
        {
            if(iter != null)
                iter.close();
        }
        iter = null;
        // An empty result gives an empty list with empty metadata, never null.
        if(rl == null)
            rl = new RowList(new RowMetadata());
        return rl;
    }

    private static boolean endpointDefined(DatasourceManager dm, String endpointName)
    {
        try
        {
            return dm.getEndpoint(endpointName) != null;
        }
        catch(Exception e)
        {
            return false;
        }
    }

}
