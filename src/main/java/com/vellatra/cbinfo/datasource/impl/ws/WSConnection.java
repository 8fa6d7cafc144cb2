package com.vellatra.cbinfo.datasource.impl.ws;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.impl.ws.command.WSCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.jdaf.pcollection.Row;

/** <!-- WSConnection -->
 * This class does some Security and Permission checking, beside the normal Connection
 * tasks
 * <!-- /WSConnection -->
  */
public class WSConnection implements Connection {

	private WSEndpoint 			endpoint			= null;

    /**
     * Constructor method for the <code>WSConnection</code> class
     * @throws Exception in case of initialization problems
     */
	public WSConnection(WSEndpoint endpoint) throws Exception {
		this.endpoint = endpoint;
	}


    /**
     * Finalize operation to support garbage collection. <code>close()</code> is called as
     * a final attempt to close/release any resources.
     * @exception Throwable the <code>Exception</code> raised by this method
     */
    protected void finalize() throws Throwable {
        // super.finalize runs even when close throws.
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * Releases this connection by dropping the reference to the endpoint.
     *
     * @throws Exception in case of errors
     */
    public void close() throws Exception{
    	// After close, execute and createIterator pass a null endpoint to the permission check.
    	this.endpoint = null; // release reference to the endpoint
    }

    /**
     * Transactions are not supported; does nothing.
     */
    public void beginTransaction() throws Exception{
    }

    /**
     * Transactions are not supported; does nothing.
     */
    public void commitTransaction() throws Exception{
    }
    
    /**
     * Transactions are not supported; does nothing.
     */
    public void rollbackTransaction() throws Exception{
    }

    /**
     * Execute/invoke the given command after checking the endpoint permission.
     *
     * @param command the command to execute, must be a WSCommand.
     * @param ctx the datasource context, must be a WSContext.
     * @param inputRow this object describes the input to a command.
     * @exception java.lang.Exception  if an error occurs.
     */
    public Object execute(Command command,Object  ctx,Object inputRow) throws Exception {
    	// The permission check runs before the command. The casts require a WSCommand, a WSContext
    	// and a Row.
    	PermissionUtil.checkEndpointPermission(this.endpoint,command,ctx,inputRow);
    	return ((WSCommand)command).execute((WSContext)ctx,(Row)inputRow);
    }


    /**
     * Create an iteration whose members are the result of the given command,
     * after checking the endpoint permission. If a context is given, the iterator
     * is composed by the context.
     *
     * @param command the command to execute, must be a WSCommand.
     * @param ctx the datasource context, must be a WSContext.
     * @param inputRow this object describes the input to a command.
     * @exception java.lang.Exception  if an error occurs.
     */
    public Iterator createIterator(Command command,Object  ctx,Object inputRow) throws Exception{
    	// A null command is rejected before the permission check.
    	if(command == null){
    		throw new Exception("Command name is missing");
    	}
    	Iterator iter = null;
    	PermissionUtil.checkEndpointPermission(this.endpoint,command,ctx,inputRow);
    	iter = ((WSCommand)command).createIterator((WSContext)ctx,(Row)inputRow);
    	// Composition needs both a result and a context. ctx must be a WSContext and also a
    	// StandardDatasourceContext.
    	if(iter != null && ctx != null){
        	StandardDatasourceContext ct = (StandardDatasourceContext)ctx;
        	// The composed iterator replaces the one returned by the command.
        	iter = ct.composeIterator(iter,(Row)inputRow);
    	}
    	return iter;
    }

}
