/*
 * Describes one endpoint type: its trimmed name, the class name of its XmlFactory and an optional
 * string of datasource names. getFactory creates the factory by reflection on first use and reuses
 * that instance afterwards. remove() releases the instance and clears the class name. A static
 * check tells whether a type name belongs to a fixed set of local types.
 */
package com.vellatra.cbinfo.datasource.datasourcemanager;

import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;

public class EndpointType {
    private String name = null;
    private String factoryClassName = null;
    private XmlFactory factory = null;
    private String datasources = null;

    public EndpointType(String factoryClassName,
                        String name)
    throws
    Exception {
        // Both arguments must be non-null; surrounding whitespace from configuration is stripped.
        this.factoryClassName = factoryClassName.trim();
        this.name = name.trim();
    }

    public EndpointType(String factoryClassName,
                        String name,
                        String datasources)
    throws
    Exception {
        this(factoryClassName, name);
        this.datasources = (datasources != null ? datasources.trim() : null);  // HINT: internal datasource names are NOT stored in lowercase
    }

    public void remove()
    throws
    Exception {
        if (factory != null) {
            factory.remove();
            factory = null;
        }
        factoryClassName = null;
    }

    public String getFactoryClassName() {
        return factoryClassName;  // full classname
    }

    /**
     * The named class needs a public no-argument constructor and must implement XmlFactory, or the
     * reflection or the cast throws.
     */
    public XmlFactory getFactory()
    throws
    Exception {
        // The instance is cached, so every later call returns the same factory until remove()
        // clears it.
        if (factory == null)
            factory = (XmlFactory) Class.forName(factoryClassName).newInstance();
        return factory;
    }

    public String getName() {
        return name;
    }

    public String getDatasources() {
        return datasources;  // HINT: internal datasource names are NOT stored in lowercase
    }

    /**
     * The match ignores case, so "PostGIS" lowercases to "postgis" and matches; a null argument
     * throws NullPointerException.
     */
    public static boolean isLocalEndpointType(String endpointtype) {
        endpointtype = endpointtype.toLowerCase();
        if (endpointtype.equals("database")) return true;
        if (endpointtype.equals("postgis")) return true;
        if (endpointtype.equals("oraclespatial")) return true;
        if (endpointtype.equals("arcgisrest")) return true;
        if (endpointtype.equals("sde2")) return true;
        if (endpointtype.equals("mssql")) return true;
        if (endpointtype.equals("embedded")) return true;
        if (endpointtype.equals("shapefile")) return true;
        if (endpointtype.equals("memory")) return true;
        if (endpointtype.equals("raster")) return true;
        return false;
    }
}
