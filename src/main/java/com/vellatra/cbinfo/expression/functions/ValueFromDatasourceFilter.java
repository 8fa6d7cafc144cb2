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
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;

/**Gets one value from a datasource. The row selected must match the predicate (filter).
 * 
 * Usage: datasource, command, expression, predicate, <br>
 * where: <br>
 *  - datasource: String with name of datasource, <br>
 *  - command: String with name of command: Usally: "read",  <br>
 *  - filter: String with predicate (filter) to evaluate to select which row to use to get the value. <br>
 *  - expression: String with expression to use to get the value. The expression should use the datasource fields. 
 *  The first row matching the predicate will be used to build the value.
 * 
 * <br><br>
 * The optional parameter sessionid can be added. If so, this value is used to identify the session. <br>
 * If the sessionid is not given, the datasources defined in the configuration is used.
 *  
 */
public class ValueFromDatasourceFilter extends AbstractCreateMap {
/**
 * Only the first four arguments are positional: datasource, command, expression, filter. Any
 * further argument is searched for a session id.
 */
private static final String DATASOURCE = "datasource";
private static final String COMMAND = "command";
private static final String EXPRESSION = "expression";
private static final String SESSIONID = "sessionid";
private static final String READ = "read";
private static final int PARM_COUNT = 4;
	
  public ValueFromDatasourceFilter() {
  	super();
    name = "ValueFromDatasourceFilter";
  }

  /**
   * Returns null when no row matches the filter or the command yields no iterator.
   */
  public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
    if (parm.length < PARM_COUNT)
      throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. "
      		+ "Usage: datasource, command, expression, predicate");
      	
    Connection con = null;
    Iterator iter = null;

    try {
      String datasourceName = null;
      String expression = null;
      String filterStr = null;
      String commandName = READ;
      StringExpression expr = null;
      Predicate filter = null;
      
			// The expression and filter are parsed before any connection is opened. A bad cast or
			// syntax error therefore fails without resources to release.
			try {
				datasourceName = (String)parm[0];
				commandName = (String)parm[1];
				expression = (String)parm[2];
				expr = new StringExpression(expression);
				
				filterStr = (String)parm[3];
				filter = new Predicate(filterStr); 
			}catch (Exception e) {
				throw new ExprException("Argument error. Usage: datasource, command, expression, filter. " + e.getMessage() + ".");
      }
		  
			// The datasource, command and expression names are handed to the iterator as its row
			// of parameters.
			URLParam p = new URLParam();
      p.set(DATASOURCE, datasourceName);
      p.set(COMMAND, commandName);
      p.set(EXPRESSION, expression);
		  
      String sessionid = null;
			// Extra arguments must be Strings; any other type fails the cast and ends in the outer
			// catch.
			for (int i = PARM_COUNT; i < parm.length; i++)
				if (((String)parm[i]).regionMatches(true, 0, SESSIONID + "=", 0, SESSIONID.length() + 1))
					sessionid = ((String)parm[i]).substring(SESSIONID.length() + 1);
          
			//Get Datasource manager:
			DatasourceManager dm = null;
			// A session id selects that session's datasource manager instead of the global one.
			if (sessionid != null) {
	 		  CBInfoServerSession ses = CBInfoSessionManager.getInstance().getSession(sessionid);
	 		  dm = ses.getDatasourceManager();
			}else
	 		 	dm = GlobalRessources.getInstance().getDatasourceManager();

      
			//Get datasource:
      Datasource ds = dm.getDatasource(datasourceName);
		  con = ds.createConnection();
		  Object context = ds.getContext();

      Command command = ds.getCommand(commandName);
      iter = con.createIterator(command, context, p.toRow());

      String value = null;
      Row r = null;
  		boolean found = false;
  		
      //Scroll to first matching row:
    	while(iter != null && iter.hasNext()  && !found) {
  			r = (Row)(iter.next());
		    found = filter.evaluate(r);
    	}//endwhile

      //Get value of first matching row:
    	if (found)
    		value = expr.evaluate(new RowAdapter(r));
      
      return value;

    } catch (Exception e) {
      // Every failure, including the argument error above, is wrapped again with code 3 and the
      // function name, keeping the original stack trace.
      ExprException e2 = new ExprException(3, "Error in function '" + name + "'. " + e);
      e2.setStackTrace(e.getStackTrace());
      throw e2;
      	
    } finally {
      // The iterator is closed before the connection it came from. Close errors are ignored so
      // they never replace the result or the exception being thrown.
      try {
        if (iter != null) {
          iter.close();
          iter = null;
        }

        if (con != null) {
          con.close();
          con = null;
        }
      } catch (Exception e2) {
      }
    }
  
  }
  
  
}
