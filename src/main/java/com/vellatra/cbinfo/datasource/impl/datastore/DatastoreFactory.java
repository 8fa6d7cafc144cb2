/*
 * Builds the datastore context, endpoint and commands from XML configuration.
 */
package com.vellatra.cbinfo.datasource.impl.datastore;

import com.vellatra.cbinfo.datasource.impl.datastore.command.DatastoreDeleteCommand;
import com.vellatra.cbinfo.datasource.impl.datastore.command.DatastoreInsertCommand;
import com.vellatra.cbinfo.datasource.impl.datastore.command.DatastoreReadCommand;
import com.vellatra.cbinfo.datasource.impl.datastore.command.DatastoreUpdateCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;

import org.w3c.dom.Node;

public class DatastoreFactory implements XmlFactory
{

    public void remove() throws Exception
    {
	return;
    }

    @Override
    public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception
    {
	return (new DatastoreContext(xmlConfig, endpoint));
    }

    /**
     * Ignores both arguments and always returns four new commands: insert, read, delete and
     * update, in that order. These are the types DatastoreConnection.execute accepts.
     */
    @Override
    public Command[] createCommands(Node xmlConfig, Object context) throws Exception
    {
       Command cmd[] = new Command[4];
       cmd[0] = new DatastoreInsertCommand();
       cmd[1] = new DatastoreReadCommand();
       cmd[2] = new DatastoreDeleteCommand();
       cmd[3] = new DatastoreUpdateCommand();

       return (cmd);
    }

    @Override
    public Endpoint createEndpoint(Node xmlConfig) throws Exception
    {
	// After the constructor reads wraps and the two table names, the same config is also passed to
	// the inherited set method.
	DatastoreEndpoint endpoint = new DatastoreEndpoint(xmlConfig);
	endpoint.set(xmlConfig);

	return(endpoint);
    }
}
