/*
 * Holds the registered endpoints and their configuration attributes in parallel maps that all use
 * the lowercased endpoint name as key. The endpoints sit in a TreeMap, so iteration runs in name
 * order, while type name, config node, config file name, permission level, log name, SRS and
 * display name each have their own HashMap. registerEndpoint sets the endpoint and its type name;
 * the other attributes are set separately, even for names with no endpoint. removeEndpoint drops
 * one name from every map, and remove() releases all endpoints and discards every map.
 */
package com.vellatra.cbinfo.datasource.datasourcemanager;

import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.jdaf.log.server.JdafLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.Node;

public class Endpoints {
    private static final String DISPLAYNAME = "displayname";
    /**
     * The constructor replaces these initial maps, sizing each HashMap with initialCapacity.
     */
    private TreeMap endpoints = new TreeMap(); // ordered by its keys (Endpoint names)
    private HashMap endpointTypeNames = new HashMap(); // keys (Endpoint names) values (EndpointType names)
    private HashMap configNodes = new HashMap(); // keys (Endpoint names) values (Node)
    private HashMap configFilenames = new HashMap();  // filenames of config
    private HashMap permissionLevels = new HashMap();  // permission levels
    private HashMap logs = new HashMap();              // Log name
    private HashMap srs = new HashMap();               // SRS
    private HashMap displayName = new HashMap();       // Displayname

    public Endpoints() {
        this(16);
    }

    public Endpoints(int initialCapacity) {
        endpoints = new TreeMap();                                  // uses the natural ordering of its keys
        endpointTypeNames = new HashMap(initialCapacity);
        configNodes = new HashMap(initialCapacity);
        configFilenames = new HashMap(initialCapacity);
        permissionLevels = new HashMap(initialCapacity);
        logs = new HashMap(initialCapacity);
        srs = new HashMap(initialCapacity);
        displayName = new HashMap(initialCapacity);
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

    /**
     * Re-registering a name replaces the endpoint and its type name but keeps the attributes set
     * earlier for that name, such as the config node or SRS.
     */
    public void registerEndpoint(String endpointName, Endpoint endpoint, String endpointTypeName)
    throws
    Exception {
        // Null maps mean remove() has already run, so registration is silently ignored.
        if ((endpoints == null) || (endpointTypeNames == null)) return;
        endpointName = endpointName.toLowerCase();
        if (endpoints.containsKey(endpointName)) {
            new JdafLogger(Endpoints.class).warn("Endpoint '" + endpointName + "' is already defined. It will be redefined.");
            endpoints.remove(endpointName);
        }
        endpoints.put(endpointName, endpoint);
        endpointTypeNames.put(endpointName, endpointTypeName);
    }

    /**
     * The name must be non-null; lookups ignore case because keys are stored lowercase.
     */
    public Endpoint getEndpoint(String endpointName) {
        endpointName = endpointName.toLowerCase();
        if (endpoints != null) {
            return (Endpoint) endpoints.get(endpointName);
        }
        return null;
    }

    public String getEndpointTypeName(String endpointName) {
        endpointName = endpointName.toLowerCase();
        if (endpointTypeNames != null) {
            return (String) endpointTypeNames.get(endpointName);
        }
        return null;
    }

    public void setEndpointConfigNode(String endpointName, Node configNode)
    throws
    Exception {
        // The config, log and permission setters and getters accept a null name and do nothing or
        // return null, unlike getEndpoint.
        if ((configNodes == null) || (endpointName == null)) return;
        endpointName = endpointName.toLowerCase();
        configNodes.put(endpointName, configNode);
    }

    public Node getEndpointConfigNode(String endpointName)
    throws
    Exception {
        if ((configNodes == null) || (endpointName == null)) return null;
        endpointName = endpointName.toLowerCase();
        return (Node) configNodes.get(endpointName);
    }

    public void setEndpointConfigFilename(String endpointName, String configFilename)
    throws
    Exception {
        if ((configFilenames == null) || (endpointName == null)) return;
        endpointName = endpointName.toLowerCase();
        configFilenames.put(endpointName, configFilename);
    }

    public String getEndpointConfigFilename(String endpointName)
    throws
    Exception {
        if ((configFilenames == null) || (endpointName == null)) return null;
        endpointName = endpointName.toLowerCase();
        return (String) configFilenames.get(endpointName);
    }

    public void setEndpointLog(String endpointName, String log)
    throws
    Exception {
        if ((logs == null) || (endpointName == null)) return;
        endpointName = endpointName.toLowerCase();
        logs.put(endpointName, log);
    }

    public String getEndpointLog(String endpointName)
    throws
    Exception {
        if ((logs == null) || (endpointName == null)) return null;
        endpointName = endpointName.toLowerCase();
        return (String) logs.get(endpointName);
    }

    public void setEndpointPermissionLevel(String endpointName, String level)
    throws
    Exception {
        // A null level is stored as "public", so after this call the name has an explicit level
        // entry.
        if (level == null)
            level = "public";
        if ((permissionLevels == null) || (endpointName == null)) return;
        endpointName = endpointName.toLowerCase();
        permissionLevels.put(endpointName, level);
    }

    public String getPermissionLevel(String endpointName)
    throws
    Exception {
        // Falls back to "public" when the registry is closed, the name is null or no level was
        // set, so callers never get null.
        if ((permissionLevels == null) || (endpointName == null)) return "public";
        String level = (String) permissionLevels.get(endpointName.toLowerCase());
        if (level != null) return level;
        return "public";
    }

    public void setEndpointDisplayname(String endpointName, String dName)
    throws
    Exception {
        // Null or empty display names are ignored, leaving any earlier value in place.
        if ((endpointName == null) || (dName == null) || (dName.equals(""))) return;
        endpointName = endpointName.toLowerCase();
        displayName.put(endpointName, dName);
    }

    public String getEndpointDisplayname(String endpointName)
    throws
    Exception {
        if ((srs == null) || (endpointName == null)) return null;
        // Returns null when no display name was set for this name.
        String dName = (String) displayName.get(endpointName.toLowerCase());
        return dName;
    }

    public void setEndpointSrs(String endpointName, String srsName)
    throws
    Exception {
        // Null or empty SRS names are ignored, leaving any earlier value in place.
        if ((endpointName == null) || (srsName == null) || (srsName.equals(""))) return;
        endpointName = endpointName.toLowerCase();
        srs.put(endpointName, srsName);
    }

    public String getSrs(String endpointName)
    throws
    Exception {
        if ((srs == null) || (endpointName == null)) return null;
        String srsName = (String) srs.get(endpointName.toLowerCase());
        return srsName;
    }

    /**
     * Does nothing unless an endpoint object is registered under the name, so attributes set for a
     * name without an endpoint stay behind.
     */
    public void removeEndpoint(String endpointName)
    throws
    Exception {
        endpointName = endpointName.toLowerCase();
        Endpoint endpoint = getEndpoint(endpointName);
        if (endpoint != null) {
            // The endpoint releases its own resources first; every attribute map then forgets the
            // name, so a later registration starts without old settings.
            endpoint.remove();
            endpoints.remove(endpointName);
            endpointTypeNames.remove(endpointName);
            configNodes.remove(endpointName);
            configFilenames.remove(endpointName);
            permissionLevels.remove(endpointName);
            logs.remove(endpointName);
            srs.remove(endpointName);
            displayName.remove(endpointName);
        }
    }

    /**
     * Releases each endpoint, then clears and nulls every map; the null fields make later guarded
     * calls return null or "public", or do nothing.
     */
    public void remove()
    throws
    Exception {
        if (endpoints != null) {
            Iterator iterator = endpoints.values().iterator();
            while (iterator.hasNext())
                ((Endpoint) iterator.next()).remove();
            endpoints.clear();
            endpoints = null;
        }
        if (endpointTypeNames != null) {
            endpointTypeNames.clear();
            endpointTypeNames = null;
        }
        if (permissionLevels != null) {
            permissionLevels.clear();
            permissionLevels = null;
        }
        if (configNodes != null) {
            configNodes.clear();
            configNodes = null;
        }
        if (configFilenames != null) {
            configFilenames.clear();
            configFilenames = null;
        }
        if (logs != null) {
            logs.clear();
            logs = null;
        }
        if (srs != null) {
            srs.clear();
            srs = null;
        }
        if (displayName != null) {
            displayName.clear();
            displayName = null;
        }
    }

    public Iterator createIterator() {
        // Returns null instead of an empty iterator once remove() has run.
        if (endpoints == null) return null;
        return endpoints.values().iterator();
    }
}
