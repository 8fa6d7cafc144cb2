package com.vellatra.cbinfo.datasource.datasourcemanager;

import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Manages all the datasources for an application<br>
 * A DatasourceManager instance can have an optional nextManager from where<br>
 * endpoints and datasources can be inherited.<br>
 *
 */
public class DatasourceManager {

  	/**
  	 * Lookups that miss locally are delegated along the nextManager chain, so a local definition
  	 * shadows an inherited one with the same name.
  	 */
  	private DatasourceManager    nextManager = null;
  	private EndpointTypes endpointTypes = null;
    private Endpoints     endpoints     = null;
    private Datasources   datasources   = null;

    /**
     * Stays -1 until setVersion is called. needsReload tests for inequality, so with version 5 a
     * cache version of 4 or 6 both report a reload.
     */
    private long                 version       = -1;

    /**
     * getInstance creates its manager with no nextManager; managers built through the constructors
     * are separate instances.
     */
    private static DatasourceManager   instance = null;

    /**
     * These capacities are read only when a collection is first created lazily, so
     * setInitialCapacity has effect only before the first matching register or set call.
     */
    private int             initialCapacityEndpointTypes = 16;
    private int             initialCapacityEndpoints     = 16;
    private int             initialCapacityDatasources   = 16;

    public DatasourceManager() {}
    public DatasourceManager(DatasourceManager nextManager) {
    	this.nextManager = nextManager;
    }

    /**
     * Return a singleton DatasourceManager instance.
     *
     */
    public static synchronized DatasourceManager getInstance() throws Exception {
        if (instance == null) {
           instance = new DatasourceManager();
        }
        return instance;
    }

    /**
     * Sets initial capacity for the base index collections
     */
    public void setInitialCapacity(int initialCapacityEndpointTypes,int initialCapacityEndpoints,int initialCapacityDatasources) {
        this.initialCapacityEndpointTypes = initialCapacityEndpointTypes;
        this.initialCapacityEndpoints     = initialCapacityEndpoints;
        this.initialCapacityDatasources   = initialCapacityDatasources;
    }

    /**
     * Sets version for this datasourcemanager instance
     */
    public void setVersion(long version) {
        this.version = version;
    }
    /**
     * Tests if the configuration needs reload
     * based on version information
     *
     * @return boolean. True if configuration needs to be reloaded
     */
    public boolean needsReload(long cacheVersion) {
       return (version != cacheVersion);
    }

    /**
     * Removes the datasources instance from circulation
     * Unregisters all the datasources and removes all child objects
     */
    public synchronized void remove() {
        // The version is reset first, so needsReload reports true for any cache version other than
        // -1 even if a later step throws.
        version = -1;
        // Removal runs datasources, endpoints, then endpoint types. An exception stops the
        // sequence and is only printed, leaving the later collections and nextManager in place.
        try {
            if (datasources != null) {
        	    datasources.remove();
        	    datasources = null;
          }
          if (endpoints != null) {
          	endpoints.remove();
            endpoints = null;
          }
          if (endpointTypes != null) {
        	    endpointTypes.remove();
        	    endpointTypes = null;
          }
          // The next manager is only detached, not removed.
          nextManager = null;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Delivers a custom Rowlist for data returned by this datasource,<br>
     * when the entrypoint command has been executed.
     * @return RowList
     * @throws Exception
     */

   public synchronized RowList getRowList(String datasourceName, Row input) throws Exception {
   	// Row is passed where a PCollection is expected, and the executed command must return a
   	// PCollection.
   	RowList result = getPCollection(  datasourceName,  input).toRowList();
   	return result;
   }

   /**
    * Delivers the PCollection returned by this datasource,<br>
    * when the entrypoint command has been executed.
    * @return PCollection
    * @throws Exception
    */
   public synchronized PCollection getPCollection(String datasourceName, PCollection input) throws Exception {
   	// A command result of another type throws ClassCastException here.
   	PCollection result = (PCollection)execute(datasourceName,  input);
   	return result;
   }


   /**
    * Generic execute
    */
   public synchronized Object execute(String datasourceName, Object input) throws Exception {
   	Connection          connection = null;
     try {
     	  Datasource  datasource = null;
           // --- Get the nominated datasource
     	  datasource = getDatasource(datasourceName);
           // --- get a new Connection for this entry-point-Datasource (Endpoint)
     	  connection = datasource.getEndpoint().createConnection();
           // The datasource is looked up by its name and executed with the command stored under a
           // null name.
           Command        command = datasource.getCommand(null);
           Object         context = datasource.getContext();
           Object result =  connection.execute(command, context, input);
           // Commit runs only when execute returns normally. If the datasource lookup throws, no
           // connection exists and the finally block closes nothing.
           connection.commitTransaction();
           return result;
       }
     finally {
         if (connection != null) {
       	   connection.close();
         }
       }
   }


    /**
     * Delivers an a boolean result, whether a datasourcename is defined in this datasourcemanager
     *
     * @param  datasourceName The datasourcename
     *
     * @return boolean
     * @throws Exception
     */
    public synchronized boolean datasourceExist(String datasourceName) throws Exception {
    	// An empty or null name throws here; an unknown name returns false rather than throwing.
    	if (datasourceName == null || datasourceName.equals("")) {
    	  throw new Exception("Datasourcename must not be null or empty");
    	}
        Datasource datasource = null;
        try {
        	if (datasources != null) {
               datasource = datasources.getDatasource(datasourceName);
        	}
        	if (datasource == null && nextManager != null) {
       	       // The next manager throws when the name is unknown anywhere in its chain; the catch
       	       // turns that into false.
       	       datasource = nextManager.getDatasource(datasourceName);
        	}
        }
        // A failed lookup is reported as not found
        catch(Exception e) {
        	datasource = null;
        }
        //----
        return datasource != null;
    }

    /**
     * Delivers the Datasource instance for a unique datasourcename
     *
     * @param  datasourceName The datasourcename
     *
     * @return Datasource
     * @throws Exception
     */
    public synchronized Datasource getDatasource(String datasourceName) throws Exception {
    	// Never returns null: a name unknown to the whole chain throws.
    	if (datasourceName == null || datasourceName.equals("")) {
    	  throw new Exception("Datasourcename must not be null or empty");
    	}
        Datasource datasource = null;
    	if (datasources != null) {
           datasource = datasources.getDatasource(datasourceName);
    	}
    	if (datasource == null && nextManager != null) {
          datasource = nextManager.getDatasource(datasourceName);
    	}
        if (datasource == null) {
            throw new Exception("Datasource '" + datasourceName + "' not defined");
        }
        return datasource;
    }


    /**
     * Delivers an iterator containing all the registered Datasource instances of this datasourcemanager
     *
     * @return Iterator
     * @throws Exception
     */
    public synchronized Iterator createLocalDatasourceIterator() throws Exception {
    	  // With a next manager, a copy of the local datasources is returned. Without one, the
    	  // collection's own iterator is returned, or null when nothing is registered.
    	  if (nextManager != null) { // Copy the local datasources only
          Vector         tempDatasourceList = new Vector();
          // Add the local datasource(s)
          if (datasources != null) {
            Iterator iter = datasources.createIterator();
            while (iter != null && iter.hasNext()) {
                tempDatasourceList.add(iter.next());
            }
          }
        	return tempDatasourceList.iterator();
        }
        else {
          if (datasources != null) {
        	 return datasources.createIterator();
          }
          return null;
        }
    }

    public synchronized Iterator createDatasourceIterator() throws Exception {
        // Local datasources come first, then inherited ones; no duplicates are removed, so a name
        // defined at both levels appears twice.
        if (nextManager != null) { // Merge first with inherited datasouces from nextManager
          Vector         tempDatasourceList = new Vector();
          // Add the local datasource(s) first
          if (datasources != null) {
            Iterator iter = datasources.createIterator();
            while (iter != null && iter.hasNext()) {
                tempDatasourceList.add(iter.next());
            }
          }
          // Add the nextManager datasource(s) next
          Iterator iter = nextManager.createDatasourceIterator();
          while (iter != null && iter.hasNext()) {
                tempDatasourceList.add(iter.next());
          }
          return tempDatasourceList.iterator();
        }
        else {
          if (datasources != null) {
        	 return datasources.createIterator();
          }
          return null;
        }
    }

    /**
     * Delivers an iterator containing all the registered Endpoint instances of this datasourcemanager
     *
     * @return Iterator
     * @throws Exception
     */
    public synchronized Iterator createEndpointIterator() throws Exception {
    	  // Same merge order as the datasources: local endpoints first, inherited ones after,
    	  // duplicates kept.
    	  if (nextManager != null) { // Merge first with inherited endpoints from nextManager
          Vector         tempEndpointList = new Vector();
          // Add the local endpoint(s) first
          if (endpoints != null) {
            Iterator iter = endpoints.createIterator();
            while (iter != null && iter.hasNext()) {
                tempEndpointList.add(iter.next());
            }
          }
          // Add the nextManager endpoint(s) next
          Iterator iter = nextManager.createEndpointIterator();
          while (iter != null && iter.hasNext()) {
                tempEndpointList.add(iter.next());
          }
          return tempEndpointList.iterator();
        }
        else {
          if (endpoints != null) {
        	 return endpoints.createIterator();
          }
          return null;
        }
    }

    /**
     * Delivers the EndpointType instance for an endpoint type name
     *
     * @param  endpointTypeName endpoint type name
     *
     * @return EndpointType
     * @throws Exception
     */
    public synchronized EndpointType getEndpointType(String endpointTypeName) throws Exception {
    	EndpointType  endpointType = null;
    	if (endpointTypes != null)  {
    	   endpointType = endpointTypes.getEndpointType(endpointTypeName);
    	}
        if (endpointType == null && nextManager != null) {
        	endpointType = nextManager.getEndpointType(endpointTypeName);
        }
        if (endpointType == null) {
            throw new Exception("Endpointtype '" + endpointTypeName + "' is not defined");
        }
        return endpointType;
    }

    /**
     * Delivers the Enpoint instance for an endpoint name
     *
     * @param  endpoint name
     *
     * @return Endpoint
     * @throws Exception
     */
    public synchronized Endpoint getEndpoint(String endpointName) throws Exception {
        Endpoint  endpoint = null;
        if (endpoints != null)  {
           endpoint = endpoints.getEndpoint(endpointName);
        }
        if (endpoint == null && nextManager != null) {
        	endpoint = nextManager.getEndpoint(endpointName);
        }
        if (endpoint == null) {
            throw new Exception("Endpoint '" + endpointName + "' is not defined");
        }
        return endpoint;
    }

    /**
     * Delivers the Enpoint configNode for an endpoint name
     *
     * @param  endpoint name
     *
     * @return Node
     * @throws Exception
     */
    public synchronized Node getEndpointConfigNode(String endpointName) throws Exception {
    	// Unlike getEndpoint, a missing config node is reported as null rather than an exception.
    	Node  node = null;
        if (endpoints != null)  {
        	node = endpoints.getEndpointConfigNode(endpointName);
        }
        if (node == null && nextManager != null) {
        	node = nextManager.getEndpointConfigNode(endpointName);
        }
        return node;
    }

    /**
     * Delivers the Enpoint config filename for an endpoint name
     *
     * @param  endpoint name
     *
     * @return String
     * @throws Exception
     */
    public synchronized String getEndpointConfigFilename(String endpointName) throws Exception {
    	// Returns null when no manager in the chain has a config filename for the endpoint.
    	String  filename = null;
        if (endpoints != null)  {
        	filename = endpoints.getEndpointConfigFilename(endpointName);
        }
        if (filename == null && nextManager != null) {
        	filename = nextManager.getEndpointConfigFilename(endpointName);
        }
        return filename;
    }
    
    /**
     * Delivers the Enpoint log template for an endpoint name
     *
     * @param  endpoint name
     *
     * @return String
     * @throws Exception
     */
    public synchronized String getEndpointLog(String endpointName) throws Exception {
        // Returns null when no manager in the chain has a log template for the endpoint.
        String  log = null;
        if (endpoints != null)  {
        	log = endpoints.getEndpointLog(endpointName);
        }
        if (log == null && nextManager != null) {
        	log = nextManager.getEndpointLog(endpointName);
        }
        return log;
    }
    
    /**
     * Delivers the Enpoint endpoint type name for an endpoint name
     *
     * @param  endpoint name
     *
     * @return String
     * @throws Exception
     */
    public synchronized String getEndpointTypeName(String endpointName) throws Exception {
    	String  endpointTypeName = null;
        if (endpoints != null)  {
        	endpointTypeName = endpoints.getEndpointTypeName(endpointName);
        }
        if (endpointTypeName == null && nextManager != null) {
        	endpointTypeName = nextManager.getEndpointTypeName(endpointName);
        }
        if (endpointTypeName == null) {
            throw new Exception("Endpoint '" + endpointName + "' is not defined");
        }
        return endpointTypeName;
    }
    public synchronized String getEndpointDisplayName(String endpointName) throws Exception {
    	String  endpointDisplayName = null;
        Endpoint endpoint = null;
        if (endpoints != null)  {
          endpoint = endpoints.getEndpoint(endpointName);
          if (endpoint != null) {
        	  endpointDisplayName = endpoints.getEndpointDisplayname(endpointName);
          }
        }
        // Fall back to the next manager only when the endpoint is not defined locally
        if (endpoint == null && nextManager != null )  {
        	Endpoint nextEndpoint = nextManager.getEndpoint(endpointName);
        	if (nextEndpoint != null) {
        	   endpointDisplayName = nextManager.getEndpointDisplayName(endpointName);
        	}
        }
        return endpointDisplayName;
    }

    /**
     * Registers an EndpointType instance
     *
     * @param name           Name of the endpoint type
     * @param endpointType   EndpointType instance
     * @throws Exception
     */
    public synchronized void registerEndpointType(String name, EndpointType endpointType) throws Exception {
        // The type collection is created lazily on the first registration.
        if (endpointTypes == null) {
            endpointTypes = new EndpointTypes(initialCapacityEndpointTypes);
        }
        //--- register the endpoint type
        endpointTypes.registerEndpointType(name,endpointType);
    }
    /**
     * Registers an Enpoint instance
     *
     * @param name             Name of the endpoint
     * @param endpoint         Endpoint instance
     * @param endpointTypeName Name of the endpoint type
     * @throws Exception
     */
    public synchronized void registerEndpoint(String name, Endpoint endpoint, String endpointTypeName) throws Exception {
        if (endpoints == null) {
            endpoints = new Endpoints(initialCapacityEndpoints);
        }
        //--- register the new endpoint
        endpoints.registerEndpoint(name,endpoint,endpointTypeName);
    }
    /**
     * Sets the endpoint configNode
     *
     * @param name           Name of the endpoint
     * @param node           configNode
     * @throws Exception
     */
    public synchronized void setEndpointConfigNode(String name, Node node) throws Exception {
        if (endpoints == null) {
            endpoints = new Endpoints(initialCapacityEndpoints);
        }
        //--- store the endpoint configNode
        endpoints.setEndpointConfigNode(name,node);
    }
    
    /**
     * Sets the endpoint configfilename
     *
     * @param name           Name of the endpoint
     * @param configFilename configfilename
     *
     * @throws Exception
     */
    public synchronized void setEndpointConfigFilename(String name, String configFilename) throws Exception {
        if (endpoints == null) {
            endpoints = new Endpoints(initialCapacityEndpoints);
        }
        //--- store the new endpoint configfilename
        endpoints.setEndpointConfigFilename(name,configFilename);
    }
    /**
     * Sets the endpoint log
     *
     * @param name           Name of the endpoint
     * @param logTemplate    log template for this endpoint
     * @throws Exception
     */
    public synchronized void setEndpointLog(String name, String logTemplate) throws Exception {
        if (endpoints == null) {
            endpoints = new Endpoints(initialCapacityEndpoints);
        }
        //--- store the new endpoint log template
        endpoints.setEndpointLog(name,logTemplate);
    }
    
    /**
     * Registers a datasource instance in this datasourcemanager.
     *
     * @param  name       The datasourcename
     * @param  datasource Datasource instance
     *
     * @throws Exception
     */
    public synchronized void registerDatasource(String name, Datasource datasource) throws Exception {
        if (datasources == null) {
            datasources = new Datasources(initialCapacityDatasources);
        }
        datasources.registerDatasource(name,datasource);
    }

    /**
     * Removes registered datasource from circulation
     *
     * @param  name Name of the datasource to unregister
     *
     * @throws Exception
     */
    public synchronized void unRegisterDatasource(String name) throws Exception {
 		// Unregistering before any registration first creates an empty collection to unregister
 		// from.
 		if (datasources == null) {
            datasources = new Datasources(initialCapacityDatasources);
 		}
        datasources.unRegisterDatasource(name);
    }

    /**
     * Delivers the datasources registered endpointtypes of this datasourcemanager
     *
     * @return endpointTypes
     */
    public synchronized EndpointTypes getRegisteredEndpointTypes() {
        return endpointTypes;
    }

}
