/*
 * Expression function that runs a datasource command and returns the bounding box of the features
 * it yields, as "minx miny maxx maxy". It takes the datasource manager of the given session, or
 * the global one when the session id is null, opens a connection and hands the command's iterator
 * to SpatialUtil, which computes the envelope. The iterator and then the connection are closed in
 * the finally block.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Envelope;

public class MapextentFromDatasource extends AbstractFunction{

	private String name = "MapextentFromDatasource";
	
	public String getReturnType (){
		return "java.lang.String";
	}
	
	public String getName (){
		return name;
	}
	
	public String evaluateString(Object [] parm, ValueInterface v) throws ExprException{
		
		Connection con = null;
		SpatialIterator iter = null;
		
		try {
			String datasourceName = null;
			String sessionid = null;
			String commandName = "read";
			double buffer = 0;
			
			try {
				datasourceName = (String) parm [0];
				sessionid = (String) parm [1];
				// parm[1] is read unconditionally, so at least two arguments are needed; the
				// command defaults to "read" and the buffer to 0.
				if (parm.length > 2){
					commandName = (String) parm [2];
					if (parm.length > 3){
						// The buffer must arrive as a Double; any other type, like a missing
						// index, is reported as an argument error.
						buffer = (Double) parm [3];
					}
				}
			} catch (Exception e){
				throw new ExprException ("Argument error. Usage: datasourcename [,sessionid [,command [, buffer]]]");
			}		
			DatasourceManager dm = null;
			
			if (sessionid != null){
				CBInfoServerSession ses = CBInfoSessionManager.getInstance ().getSession (sessionid);
				dm = ses.getDatasourceManager ();
			} else {
				dm = GlobalRessources.getInstance ().getDatasourceManager ();
			}
			
			Datasource ds = dm.getDatasource (datasourceName);
			con = ds.createConnection (); 
			Object context = ds.getContext ();
			Command command = ds.getCommand (commandName);
			iter = (SpatialIterator) con.createIterator (command, context, null);
			
			SpatialUtil su = new SpatialUtil ();
			Envelope env = su.getBoundingBox (iter, buffer);
			// Concatenating doubles uses their default string form, so an envelope from (1,2) to
			// (3,4) becomes "1.0 2.0 3.0 4.0".
			String mapext = "";
			mapext += env.getMinX ();
			mapext += " " + env.getMinY ();
			mapext += " " + env.getMaxX ();
			mapext += " " + env.getMaxY ();
			return mapext;
		} catch (Exception e){
		    throw new ExprException (3, "Error in function '" + name + "'. " + e);	
		} finally {
			// Errors while closing are swallowed, so they cannot replace the returned extent or
			// the exception already being thrown.
			try {
				if (iter != null){
					iter.close ();
					iter = null;
				}
				if (con != null){
					con.close ();
					con = null;
				}					
			} catch (Exception e2){
				
			}
		}
	}
	
	
}
