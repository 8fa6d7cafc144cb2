/*
 * Runs a named command against a datasource and evaluates a string expression on the first row it
 * returns. evaluateString collects the datasource, command and expression in a URLParam and adds
 * any extra key=value arguments. It then picks the session's or the global DatasourceManager and
 * opens a connection and an iterator, both closed again in the finally block.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;

/**
 * Looks up the first row in the datasource with the given command
 * and evaluates the expression on it.
 */
public class ValueFromDatasource 	extends AbstractFunction
{
	/**
	 * Keys under which the call's own arguments are also passed to the command as parameters.
	 */
	private static final String	DATASOURCE 	= "datasource";
	private static final String COMMAND 	= "command";
	private static final String EXPRESSION 	= "expression";
	private static final String SESSIONID 	= "sessionid";
	private static final String READ 		= "read";

	private static final int 	PARM_COUNT 	= 3;		
	
	private String name = null;
	
	public ValueFromDatasource()
	{
		name = "ValueFromDatasource";
	}

	public String getName()
	{
		// Returns the lower-case name, valuefromdatasource, while error messages use the
		// mixed-case text.
		return name.toLowerCase(); 
	}
	
	public String getReturnType()
	{
		return "java.lang.String";
	}

	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException
	{
		if (parm.length < PARM_COUNT)
		{
			throw new ExprException	("Error in function '" + name + "'. " +
									 "Wrong number of arguments. " +
									 "Usage: datasource, command, expression [, 'parm=...' ['parm=...' ...]]");
		}
		else
		{
			Connection 	con 	 = null;
			Iterator 	iter  	 = null;
			try
			{
				String   	datasourceName 	= null;
				String 		expression	   	= null;
				// READ is only a default; the assignment from parm[1] below replaces it.
				String 		commandName 	= READ;
				
				StringExpression expr = null;
				
				// Cast and expression parsing errors get a usage message here; the outer catch
				// then wraps that in an ExprException with code 3.
				try
				{
					datasourceName 	= (String)parm[0];
					commandName		= (String)parm[1];
					expression	   	= (String)parm[2];
					expr			= new StringExpression(expression);
				}
				catch (Exception e)
				{
					throw new ExprException	("Argument error. Usage: datasource, command, expression [, 'parm=...' ['parm=...' ...]]. " +
										  	 e.getMessage() + ".");
				}
				URLParam p = new URLParam();
				
				p.set(DATASOURCE, datasourceName);
				p.set(COMMAND,	  commandName);
				p.set(EXPRESSION, expression);
				
				String sessionid = null;
				// Extra arguments are "key=value" strings passed on as command parameters; "a=b=c"
				// yields key a with value b, and "flag" yields value "". A sessionid key also
				// selects that session's datasource manager.
				for (int i = 3; i < parm.length; i++)
				{
					String 	s 	 = (String)parm[i];
					String[] s2  = s.split("=");
					String   key = null;
					String   value = "";
					if (s2 != null && s2.length > 0)
					{
						key = s2[0];
					}
					if (s2 != null && s2.length > 1)
					{
						value = s2[1];
					}
					// An empty key, as in "=x", is not set as a parameter.
					if (key != null && !key.equals(""))
					{
						p.set(key, value);
					}
					if (key.equalsIgnoreCase(SESSIONID))
					{
						sessionid = value;
					}
				}
				DatasourceManager dm = null;
				if (sessionid != null)
				{
					CBInfoServerSession ses = CBInfoSessionManager.getInstance().getSession(sessionid);
					dm = ses.getDatasourceManager();
				}
				else
				{
					dm = GlobalRessources.getInstance().getDatasourceManager();
				}
				Datasource ds	 = dm.getDatasource (datasourceName);
				con				 = ds.createConnection();
				Object context 	 = ds.getContext();
				Command command	 = ds.getCommand	(commandName);
				iter 			 = con.createIterator(command, context, p.toRow());
				
				String value 	 = null;
				Row    r         = null;
				// Only the first row is used; with no rows r stays null and the expression is
				// evaluated on a RowAdapter wrapping null.
				if (iter != null && iter.hasNext())
				{
					r = (Row)iter.next();
				}
				value = expr.evaluate(new RowAdapter(r));
				
				return value;
			}
			catch (Exception e)
			{
				ExprException e2 = new ExprException(3, "Error in function '" + name + "'. " + e);
				e2.setStackTrace(e.getStackTrace());
				throw e2;
			}
			finally
			{
				// The iterator is closed before its connection, and errors while closing are
				// ignored so they do not replace the result or the exception being thrown.
				try
				{
					if (iter	!= null)
					{
						iter.close();
						iter = null;
					}
					if (con != null)
					{
						con.close();
						con = null;
					}
				}
				catch (Exception e2)
				{
					// Ignoreres
				}
			}
		}
	}
}
