/*
 * Serves as the connection for an ARESTEndpoint. execute builds an iterator through createIterator
 * and drains it into a RowList. close and the transaction methods do nothing. Only
 * ARESTReadCommand instances, including subclasses, are accepted. The context must be an
 * ARESTContext and the input a Row.
 */
package com.vellatra.cbinfo.datasource.impl.arcgisrest;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.impl.arcgisrest.command.ARESTReadCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

public class ARESTConnection implements Connection{
    /**
     * Kept only to name the endpoint in the unsupported-command message.
     */
    private ARESTEndpoint endpoint = null;
    
    public ARESTConnection(ARESTEndpoint endpoint){
        this.endpoint = endpoint;    
    }
    
    /**
     * The connection holds no resource, so close and the begin, commit and rollback methods below
     * have no effect.
     */
    public void close() throws Exception { }

    public void beginTransaction() throws Exception { }

    public void commitTransaction() throws Exception { }

    public void rollbackTransaction() throws Exception {}

    @Override
    public Object execute(Command command, Object context, Object input) throws Exception {
        Iterator iter = createIterator(command, context, input);
        RowList rl = null;
        while (iter!=null && iter.hasNext()){
            Row r = (Row)iter.next();
            if (rl==null){
                rl = r.getMetadata().createRowList();
            }
            rl.add(r);
        }
        return rl;
    }

    /**
     * Asks the read command for its iterator, then lets the context wrap it through
     * composeIterator with the same input row. Any other command type raises an exception naming
     * the command and this endpoint.
     */
    public Iterator createIterator(Command command, Object context, Object input) throws Exception {
        if (command instanceof ARESTReadCommand){
            Iterator iter = ((ARESTReadCommand)command).createIterator(
                    (ARESTContext)context, (Row)input);
            iter = ((StandardDatasourceContext)context).composeIterator(iter, (Row)input);
            
            return iter;
        }
        else
            throw new Exception(
                    "Command '"+command.getName()+
                    "' not supported on endpoint '" + endpoint.getName()+"'"
                    );
    }
}
