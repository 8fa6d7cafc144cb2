package com.vellatra.cbinfo.datasource.datasourcemanager;

import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.log.server.JdafLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.Node;

/**
 * Class managing endpoints.
 */
public class Endpoints
{
    /** Tree structure containing info about all known endpoints. */
    private TreeMap endpoints = new TreeMap();
    
    /** Map of endpoint name to endpoint type name. */
    private HashMap endpointTypeNames = new HashMap();

    /** Map containing the DOM configurations for the endpoints. */
    private HashMap configNodes = new HashMap();

    /** Map containing the DOM configuration filenames for the endpoints. */
    private HashMap configFilenames = new HashMap();

    /** Map containing the log of each endpoint. */
    private HashMap logs = new HashMap();


    public Endpoints()
    {
        this(16);
    }


    /**
     * Constructor.
     *
     * @param  initialCapacity  The initial capacity of the collection.
     */
    public Endpoints(int initialCapacity)
    {
        // Only endpointTypeNames uses the capacity. endpoints is a TreeMap sorted by lower-cased
        // name, so createIterator returns endpoints in name order.
        endpoints = new TreeMap();
        // Replaces the field initializers for these two maps. configNodes, configFilenames and
        // logs keep the empty instances created at declaration.
        endpointTypeNames = new HashMap(initialCapacity);
    }


    /**
     * Destructor.
     *
     * @throws  Throwable  if a problem occur.
     */
    protected void finalize() throws Throwable
    {
        try
        {
            // Disposes any endpoints still registered. After an explicit remove() the endpoint
            // loop is skipped, because the map is then null.
            remove();
        }
        finally
        {
            super.finalize();
        }
    }


    /**
     * Register an endpoint.
     *
     * @param  endpointName      The name of the endpoint
     * @param  endpoint          The actually endpoint.
     * @param  endpointTypeName  The endpoint type definition used.
     * 
     * @throws Exception if a problem occur.
     */
    public void registerEndpoint(String endpointName, Endpoint endpoint, String endpointTypeName) throws Exception
    {
        // Are we disposed?
        if ((endpoints != null) && (endpointTypeNames != null))
        {
            // All five maps are keyed by the lower-cased endpoint name. Lookups are therefore
            // case-insensitive, and removeEndpoint can clear one name from every map.
            endpointName = endpointName.toLowerCase();      
            if (endpoints.containsKey(endpointName))
            {
                // Throw warning.
                JdafLogger logger = new JdafLogger(Endpoints.class);
                logger.warn("Endpoint '" + endpointName + "' is already defined. It will be redefined.");
                // A repeated name logs a warning and replaces the old endpoint without calling its
                // remove(). The stored type name is overwritten as well.
                endpoints.remove(endpointName);
            }
          
            endpoints.put(endpointName, endpoint);
            endpointTypeNames.put(endpointName, endpointTypeName);
        }
    }


    /**
     * This method returns the endpoint with the specified name
     * - if it is available. This method returns null if the endpoint is not configured.
     *
     * @param  endpointName  The name of the endpoint.
     * 
     * @return The endpoint instance or null if the endpoint is not configured.
     */
    public Endpoint getEndpoint(String endpointName)
    {
        endpointName = endpointName.toLowerCase();
        
        // Are we disposed?
        if (endpoints != null)
            return (Endpoint) endpoints.get(endpointName);
        else
            return null;     
    }


    /**
     * This method returns name of configured endpoint type of the specified endpoint.
     * This method returns null if the endpoint is not configured.
     *
     * @param  endpointName  The name of the endpoint.
     * 
     * @return The endpoint type name or null if the endpoint is not configured.
     */
    public String getEndpointTypeName(String endpointName)
    {
        endpointName = endpointName.toLowerCase();
        
        // Are we disposed?
        if (endpointTypeNames != null)
            return (String) endpointTypeNames.get(endpointName);
        else
            return null;     
    }
    
    
    /**
     * This method registers an endpoint DOM configuration.
     *
     * @param  endpointName  The name of the endpoint.
     * @param  configNode    The configuration DOM.
     * 
     * @throws Exception if a problem occur.
     */
    public void setEndpointConfigNode(String endpointName, Node configNode) throws Exception 
    {
        // Are we disposed?
        if ((configNodes != null) && (endpointName != null))
        {
            // A null name is ignored here and in the other config, filename and log accessors.
            // registerEndpoint, getEndpoint and removeEndpoint instead throw NullPointerException
            // on a null name.
            endpointName = endpointName.toLowerCase();
            configNodes.put(endpointName, configNode);
        }
    }
    
    
    /**
     * This method returns the configuration DOM of the specified endpoint.
     *
     * @param  endpointName  The name of the endpoint.
     * 
     * @return The configuration DOM or null if none is registered.
     * 
     * @throws  Exception  if a problem occur.
     */
    public Node getEndpointConfigNode(String endpointName) throws Exception
    {
        if ((configNodes != null) && (endpointName != null))
        {
            endpointName = endpointName.toLowerCase();
            return (Node) configNodes.get(endpointName);
        }
        
        return null;
    }
    

    /**
     * This method add an endpoint filename for configuration.
     *
     * @param  endpointName    The name of the endpoint.
     * @param  configFilename  The file name of the configuration of the endpoint.
     * 
     * @throws Exception if a problem occur.
     */
    public void setEndpointConfigFilename(String endpointName, String configFilename) throws Exception 
    {
        // Are we disposed?
        if ((configFilenames != null) && (endpointName != null))
        {
            endpointName = endpointName.toLowerCase();
            configFilenames.put(endpointName, configFilename);
        }
    } 
    
    
    /**
     * This method returns the configuration file name for the specified endpoint.
     *
     * @param  endpointName  The name of the endpoint.
     * 
     * @return The configuration file name or null if none is registered.
     * 
     * @throws  Exception  if a problem occur.
     */
    public String getEndpointConfigFilename(String endpointName) throws Exception
    {
        if ((configFilenames != null) && (endpointName != null))
        {
            endpointName = endpointName.toLowerCase();
            return (String) configFilenames.get(endpointName);
        }
        
        return null;
    }
    
    
    /**
     * This method sets the log of an endpoint.
     *
     * @param  endpointName  The name of the endpoint.
     * @param  log  The log of the endpoint.
     * 
     * @throws Exception if a problem occur.
     */
    public void setEndpointLog(String endpointName, String log) throws Exception 
    {
        // Are we disposed?
        if ((logs != null) && (endpointName != null))
        {
            endpointName = endpointName.toLowerCase();
            logs.put(endpointName, log);
        }
    }
    
    
    /**
     * This method returns the log of the specified endpoint.
     *
     * @param  endpointName  The name of the endpoint.
     * 
     * @return The log or null if none is registered.
     * 
     * @throws  Exception  if a problem occur.
     */
    public String getEndpointLog(String endpointName) throws Exception
    {
        if ((logs != null) && (endpointName != null))
        {
            endpointName = endpointName.toLowerCase();
            return (String) logs.get(endpointName);
        }
        
        return null;
    }
    
    
    /**
     * This method returns the display name from the configuration DOM of the
     * specified endpoint. This method returns null if no configuration DOM is registered.
     *
     * @param  endpointName  The name of the endpoint.
     * 
     * @return The display name or null if no configuration DOM is registered.
     * 
     * @throws  Exception  if a problem occur.
     */
    public String getEndpointDisplayname(String endpointName) throws Exception
    {
        // Returns null when no configuration DOM is registered. Otherwise the displayname
        // attribute is read through XMLTools2.
        Node n = getEndpointConfigNode(endpointName);
        if (n != null)
            return XMLTools2.getAttribute(n, "displayname");
        else
            return null;
    }
    
    
    /**
     * This method removes an endpoint.
     *
     * @param  endpointName  The name of the endpoint to remove.
     * 
     * @throws  Exception  if the endpoint could not be removed.
     */
    public void removeEndpoint(String endpointName) throws Exception
    {
      // Lower-cased once here because the removals below use this key directly, not through
      // getEndpoint.
      endpointName = endpointName.toLowerCase();
      
      // Get the endpoint.
      Endpoint endpoint = getEndpoint(endpointName);

      // Is endpoint available?
      if (endpoint != null)
      {
          // Dispose endpoint.
          endpoint.remove();

          // Remove endpoint from list.
          endpoints.remove(endpointName);
          // Clears the name from every per-endpoint map. A later registration under the same name
          // therefore starts without an old type name, config node, filename or log.
          endpointTypeNames.remove(endpointName);
          configNodes.remove(endpointName);
          configFilenames.remove(endpointName);
          logs.remove(endpointName);
      }
    }
    
    
    /**
     * This method call the remove method on all the 
     * endpoints defined. After that a call to Endpoints
     * objects should not be made.
     *
     * @throws  Exception  Throws if some internal problems occur.
     */
    public void remove() throws Exception
    {
        // Are we disposed?
        if (endpoints != null)
        {
            // Remove all endpoints.
            Iterator i = endpoints.values().iterator();
            // Every endpoint is disposed before the map is cleared. An exception from one of them
            // stops the loop and leaves both this map and endpointTypeNames in place.
            while (i.hasNext())
                ((Endpoint) i.next()).remove();
            endpoints.clear();
            // A null map marks the endpoints as disposed. registerEndpoint then does nothing, and
            // getEndpoint and createIterator return null.
            endpoints = null;
        }
        
        if (endpointTypeNames != null)
        {
          endpointTypeNames.clear();
          // After this, getEndpointTypeName returns null for every name. configNodes,
          // configFilenames and logs are not cleared here, so their getters still return stored
          // values.
          endpointTypeNames = null;
        }
    }

    
    /**
     * Create an endpoint iterator.<br>
     *
     * @return  An endpoint iterator.
     */
    public Iterator createIterator()
    {
        // Are we disposed?
        if (endpoints == null)
            return null;     

        // Return an iterator of the map data.
        return endpoints.values().iterator();
    }
    
}
