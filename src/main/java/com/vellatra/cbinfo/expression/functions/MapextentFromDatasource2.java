/*
 * Expression function that computes a map extent from the features a datasource command returns,
 * with a fallback extent and extra request parameters. The arguments are read first. The trailing
 * key=value strings are then split into output settings and a URLParam row. The session's
 * datasource manager, or the global one for a null session id, supplies the connection and
 * command, and SpatialUtil folds the iterator into an envelope that is formatted with the chosen
 * separators.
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
import com.vellatra.jdaf.pcollection.URLParam;
import com.vividsolutions.jts.geom.Envelope;

/**
 * Function to return a request dependent map extent for a get map request
 * 
 *
 */
public class MapextentFromDatasource2 extends AbstractCreateMap{

	private final static String BUFFER = "buffer";
	private final static String SEPARATOR1 = "separator1";
	private final static String SEPARATOR2 = "separator2";
	
	/**
	 * Count of mandatory arguments (session id, datasource, command); the default extent sits at
	 * this index and the key=value pairs start after it.
	 */
	private final static int PARM_COUNT = 3;
	
	public MapextentFromDatasource2 (){
		name = "MapextentFromDatasource2";
	}
	
	/**
	 * Arguments are session id, datasource name and command name, then an optional default extent
	 * at index 3. Every argument after it is parsed as "key=value": buffer, separator1
	 * and separator2 shape the output, and every key is also passed to the iterator as a request
	 * parameter.
	 */
	public String evaluateString(Object [] parm, ValueInterface v) throws ExprException{
		
		if (parm.length < PARM_COUNT){
			throw new ExprException ("Error in function '" + name + "'. Wrong number of arguments. " +
				"Usage: sessionid, datasourcename, command, defaultextent [, 'parm=...' ['parm=...' ..]]");
		}
		
		String sessionId = null;
		Connection con = null;
		SpatialIterator iter = null;
		
		try {
			String datasourceName = null;
			String commandName = "read";
			String defaultExtent = null;
			
			double buffer = 0;
			
			try {
				sessionId = (String) parm [0];
				datasourceName = (String) parm [1];
				commandName = (String) parm [2];
				
				if (parm.length > PARM_COUNT){
					defaultExtent = (String) parm [3];
					// An empty default extent is treated as none, so the fallbacks below return
					// null instead of "".
					if (defaultExtent != null && defaultExtent.equals (""))
						defaultExtent = null;
				}				
			} catch (Exception e){
				throw new ExprException ("Argument error. Usage: sessionid, datasourcename, command, defaultextent [, 'parm=...' ['parm=...' ..]]");
			}		
			
			// The row handed to the iterator always carries sessionid, datasource and command
			// besides the extra pairs.
			URLParam p = new URLParam ();
			p.set ("sessionid", sessionId);
			p.set ("datasource", datasourceName);
			p.set ("command", commandName);
			
			String separator1 = " ";
			String separator2 = " ";
			
			// The key=value parameters follow the default extent at index 3.
			for (int i = PARM_COUNT + 1; i < parm.length; i++){
				String s = (String) parm [i];
				// Only the text between the first and second '=' becomes the value: "a=b=c" gives
				// key a and value b. "buffer=" gives an empty value because split drops trailing
				// empty strings, which makes parseDouble fail.
				String [] s2 = s.split ("=");
				
				String key = null;
				String value = "";
				
				if (s2 != null && s2.length > 0)
					key = s2 [0];
				if (s2 != null && s2.length > 1)
					value = s2 [1];

				// Pairs with an empty key, such as "=x", are skipped; the key is trimmed only
				// after this check, and the value is never trimmed.
				if (key != null && !key.equals (""))
				{
					key = key.trim ();
					if (key.equalsIgnoreCase (BUFFER)){
						buffer = Double.parseDouble (value);
					} else if (key.equalsIgnoreCase (SEPARATOR1)){
						separator1 = value;
					} else if (key.equalsIgnoreCase (SEPARATOR2)){
						separator2 = value;
					} else {
						p.set (key, value);
					}						
					p.set (key, value);
				}											
			}						
			
			DatasourceManager dm = null;
			
			if (sessionId != null){
				CBInfoServerSession ses = CBInfoSessionManager.getInstance ().getSession (sessionId);
				dm = ses.getDatasourceManager ();
			} else {
				dm = GlobalRessources.getInstance ().getDatasourceManager ();
			}
			
			Datasource ds = dm.getDatasource (datasourceName);
			con = ds.createConnection (); 
			Object context = ds.getContext ();
			
			Command command = ds.getCommand (commandName);
			
			// The connection is opened before this check, so the finally block still closes it
			// when the default extent is returned early.
			if (command == null && defaultExtent != null){
				return defaultExtent;
			}						
			
			iter = (SpatialIterator) con.createIterator (command, context, p.toRow ());
			
			// With no features there is no envelope to compute, so the default extent is returned,
			// which may be null.
			if (iter == null || !iter.hasNext ()){
				return defaultExtent;
			}
						
			SpatialUtil su = new SpatialUtil ();
			Envelope env = su.getBoundingBox (iter, buffer);
			
			String mapext = defaultExtent;
			
			// Example: separator1 "," and separator2 " " turn the box (1,2)-(3,4) into "1.0,2.0
			// 3.0,4.0"; separator1 also sits between maxX and maxY.
			if (env != null){
				mapext = "" + env.getMinX ();
				mapext += separator1 + env.getMinY ();
				mapext += separator2 + env.getMaxX ();
				mapext += separator1 + env.getMaxY ();
			}
			
			return mapext;
		} catch (Exception e){
		    throw new ExprException (3, "Error in function '" + name + "'. " + e);	
		} finally {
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
