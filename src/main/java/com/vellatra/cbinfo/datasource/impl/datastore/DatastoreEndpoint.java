/*
 * Configures a datastore endpoint from XML: the name of the database endpoint it wraps, plus the
 * object and attribute table names that DatastoreContext reads back.
 */
package com.vellatra.cbinfo.datasource.impl.datastore;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.util.XMLTools2;

import org.w3c.dom.Node;

public class DatastoreEndpoint extends StandardEndpointContext implements Endpoint
{
    private static final String WRAPS     = "wraps";
    private static final String OBJECTTABLE = "objecttable";
    private static final String ATTRIBUTETABLE = "attributetable";
    private String  wraps = null;
    private String objectTableName = null;
    private String attributeTableName = null;

    /**
     * The no-argument constructor leaves all three settings null.
     */
    public DatastoreEndpoint()
    {
	// Bean methods
    }

    public DatastoreEndpoint (Node xmlConfig) throws Exception
    {
	super(xmlConfig);

	wraps = XMLTools2.getNodeValue(xmlConfig, WRAPS);
        objectTableName = XMLTools2.getNodeValue(xmlConfig, OBJECTTABLE);
        attributeTableName = XMLTools2.getNodeValue(xmlConfig, ATTRIBUTETABLE);
    }

    /**
     * Each call returns a new DatastoreConnection that only keeps a reference to this endpoint.
     */
    @Override
    public Connection createConnection() throws Exception
    {
	return (new DatastoreConnection(this));
    }

    @Override
    public void remove() throws Exception
    {
	return;
    }

    /**
     * Looks up the wrapped endpoint by name in the DatasourceManager on every call. The cast
     * throws if that endpoint is not a DBEndpoint.
     */
    public DBEndpoint getWrappedEndpoint() throws Exception
    {
       return((DBEndpoint) DatasourceManager.getInstance().getEndpoint(wraps));
   }

    public String getObjectTableName() 
    {
       return(objectTableName);
    }

    public String getAttributeTableName() 
    {
       return(attributeTableName);
    }
}
