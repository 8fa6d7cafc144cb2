/*
 * Connection for a WFS endpoint that passes commands to WFSCommand objects after a permission
 * check. It holds no resources, so close and the transaction methods do nothing. execute and
 * createIterator both call PermissionUtil.checkEndpointPermission with all the arguments, then
 * cast the command, context and input to WFSCommand, WFSContext and Row. createIterator also lets
 * a non-null context wrap the iterator it gets back.
 */
package com.vellatra.cbinfo.datasource.impl.wfs;

import com.vellatra.cbinfo.datasource.configuration.StandardMapserverDatasourceContext;
import com.vellatra.cbinfo.datasource.impl.wfs.command.WFSCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.jdaf.pcollection.Row;

public class WFSConnection implements Connection
   {
     private WFSEndpoint endpoint=null;
    
 
     public WFSConnection(WFSEndpoint endpoint) throws Exception
       {
        this.endpoint=endpoint;
       }  
       
       
     protected void finalize() throws Throwable
       {
        try { close(); } 
        finally { super.finalize(); }
       }          
         
     public void close() throws Exception
       {
        // do nothing
       }   
     
     public void beginTransaction() throws Exception
       {
        // do nothing
       }
       
     public void commitTransaction() throws Exception
       {
        // do nothing
       }
       
     public void rollbackTransaction() throws Exception
       {
        // do nothing
       }  
     
     public Object execute(Command command, Object context,Object input) throws Exception
       {
    	// The check gets the uncast arguments and runs before the command is cast or executed.
    	PermissionUtil.checkEndpointPermission ( endpoint, command, context, input );
    	
    	return ((WFSCommand)command).execute((WFSContext)context, (Row)input);
       }
     
     
    public Iterator createIterator(Command command, Object context, Object input) throws Exception
    {
    	// Check endpoint permission
    	PermissionUtil.checkEndpointPermission ( endpoint, command, context, input );
    	
    	// Create iterator
    	Iterator iter = ((WFSCommand)command).createIterator((WFSContext)context, (Row)input);
    	
    	// Let the context wrap the iterator
    	if ( iter != null && context != null )
        {
        	// The same context object is cast to both WFSContext and
        	// StandardMapserverDatasourceContext, so it must be an instance of both;
        	// composeIterator receives the input row, and its result replaces the command's
        	// iterator.
        	StandardMapserverDatasourceContext ct = (StandardMapserverDatasourceContext)context;
            iter = ct.composeIterator(iter, (Row)input);
        }
    	
    	return iter;
    }


   }
