package com.vellatra.cbinfo.datasource.datasourcemanager;

import com.vellatra.jdaf.log.server.JdafLogger;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Class managing endpoint types which encapsulate technology specific information about datareaders.
 */
public class EndpointTypes
{
    /**
     * Keyed by lower-cased type name. Because this is a HashMap, getEndpointTypes iterates in no
     * defined order.
     */
    private HashMap endpointTypes = null;


    public EndpointTypes()
    {
        this(16);
    }


    /**
     * Constructor.
     *
     * @param  initialCapacity  The initial capacity of the collection.
     */
    public EndpointTypes(int initialCapacity)
    {
        endpointTypes = new HashMap(initialCapacity);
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
            // Disposes any endpoint types still held. After an explicit remove() this does
            // nothing, because the map is then null.
            remove();
        }
        finally
        {
            super.finalize();
        }
    }


    /**
     * Register an endpoint type.
     *
     * @param  endpointTypeName  The name of the endpoint type.
     * @param  endpointType      The endpoint type to register.
     * 
     * @throws Exception if a problem occur.
     */
    public void registerEndpointType(String endpointTypeName, EndpointType endpointType) throws Exception
    {
      // Ensure name is lower case.
      endpointTypeName = endpointTypeName.toLowerCase();
      
      // A repeated name logs a warning and replaces the earlier type. The earlier type's remove()
      // is not called here.
      if (endpointTypes.containsKey(endpointTypeName))
      {
        // Throw warning.
        JdafLogger logger = new JdafLogger(EndpointTypes.class);
        logger.warn("Endpoint type '" + endpointTypeName + "' is already defined. It will be redefined.");
        endpointTypes.remove(endpointTypeName);
      }
          
      endpointTypes.put(endpointTypeName, endpointType);
    }

    /**
     * This method returns the endpoint type with the specified name. 
     * This method returns null if no endpoint type exists with the 
     * specified name.
     *
     * @param  endpointTypeName  The name of the endpoint type to return.
     * 
     * @return The endpoint type or null if no endpoint types exists with 
     *         the specified name.
     */
    public EndpointType getEndpointType(String endpointTypeName)
    {
        endpointTypeName = endpointTypeName.toLowerCase();
        
        // Are we disposed?
        if (endpointTypes == null)
            return null;     

        // The lookup is case-insensitive. It returns null both for unknown names and after
        // remove().
        return (EndpointType) endpointTypes.get(endpointTypeName);
    }
    
    
    /**
     * This method remove an endpoint type.
     *
     * @param  endpointTypeName  The name of the endpoint type to remove.
     * 
     * @throws  Exception  if the description could not be removed.
     */
    public void removeEndpointType(String endpointTypeName) throws Exception
    {
        endpointTypeName = endpointTypeName.toLowerCase();
        
        // Get the endpoint type.
        EndpointType endpointType = getEndpointType(endpointTypeName);

        // Is endpoint type available?
        if (endpointType != null)
        {
            // dispose endpoint type.
            endpointType.remove();

            // remove endpoint type from list.
            endpointTypes.remove(endpointTypeName);
        }
    }


    /**
     * This method call the EndpointType.remove method on all the 
     * endpoint types defined. After that a call to EndpointTypes
     * objects should not be made.
     *
     * @throws  Exception  Throws if some internal problems occur.
     */
    public void remove() throws Exception
    {
        // Are we disposed?
        if (endpointTypes != null)
        {
            // Remove all endpoint types.
            Iterator i = endpointTypes.values().iterator();
            // Every type is disposed before the map is cleared. An exception from one of them
            // stops the loop and leaves the map in place.
            while (i.hasNext())
                ((EndpointType) i.next()).remove();
            endpointTypes.clear();
            // A null map marks the collection as disposed. getEndpointType, removeEndpointType and
            // getEndpointTypes then return null or do nothing.
            endpointTypes = null;
        }
    }

    /**
     * Create an endpoint type iterator.<br>
     *
     * @return  An endpoint types iterator.
     * @throws Exception if a problem occur
     */
    public Iterator getEndpointTypes() throws Exception
    {
        // Are we disposed?
        if (endpointTypes != null)
          return endpointTypes.values().iterator();

        // Reached only after remove(), so callers must allow for a null iterator.
        return null;
    }
}
