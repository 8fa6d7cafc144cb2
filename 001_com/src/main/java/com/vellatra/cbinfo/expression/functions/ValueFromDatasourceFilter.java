/*
 * Like ValueFromDatasource, runs a datasource command, but it scans the rows for the first one
 * that satisfies a predicate given as the fourth argument. The expression is evaluated against
 * that row, and the result is null when no row matches. Later arguments are only checked for a
 * sessionid=... entry that selects the session's datasource manager; unlike the other function,
 * they are not passed to the command.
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
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;

public class ValueFromDatasourceFilter  extends AbstractCreateMap {
  private static final String DATASOURCE = "datasource";
  private static final String COMMAND = "command";
  private static final String EXPRESSION = "expression";
  private static final String SESSIONID = "sessionid";
  private static final String READ = "read";
  /**
   * Four fixed arguments: datasource, command, expression and predicate.
   */
  private static final int PARM_COUNT = 4;
  
  public ValueFromDatasourceFilter() {
    name = "ValueFromDatasourceFilter";
  }

  public String evaluateString(Object parm[], ValueInterface v) throws ExprException {
    if (parm.length < PARM_COUNT) {
      throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. "
              + "Usage: datasource, command, expression, predicate");
    }
    Connection con = null;
    Iterator iter = null;
    try {
      String datasourceName = null;
      String expression = null;
      String filterStr = null;
      String commandName = READ;

      DatasourceManager dm = null;
      StringExpression expr = null;
      Predicate filter = null;
      try {
        datasourceName = (String) parm[0];
        commandName = (String) parm[1];
        expression = (String) parm[2];
        expr = new StringExpression(expression);
        filterStr = (String) parm[3];
        // Parsing both the expression and the predicate up front means either syntax error is
        // reported as an argument error before any connection is opened.
        filter = new Predicate(filterStr);
        
      } catch (Exception e) {
        throw new ExprException("Argument error. Usage: datasource, command, expression, filter. " + e.getMessage() + ".");
      }

      URLParam p = new URLParam();
      p.set(DATASOURCE, datasourceName);
      p.set(COMMAND, commandName);
      p.set(EXPRESSION, expression);
      String sessionid = null;
      for (int i = PARM_COUNT; i < parm.length; i++) { // additional parms
        // Does a case-insensitive prefix match on "sessionid=" (10 characters), so "SESSIONID=abc"
        // yields session id "abc"; if several match, the last one wins.
        if(((String)parm[i]).regionMatches(true, 0, SESSIONID + "=", 0, SESSIONID.length() + 1)) {
          sessionid = ((String) parm[i]).substring(SESSIONID.length() + 1);
        }
      }
      if (sessionid != null) {
        CBInfoServerSession ses = CBInfoSessionManager.getInstance().getSession(sessionid);
        dm = ses.getDatasourceManager();
      } else {
        dm = GlobalRessources.getInstance().getDatasourceManager();
      }

      Datasource ds = dm.getDatasource(datasourceName);
      con = ds.createConnection();
      Object context = ds.getContext();
      Command command = ds.getCommand(commandName);
      iter = con.createIterator(command, context, p.toRow());
      String value = null;
      Row r = null;
      boolean found = false;
      // The loop stops at the first row whose predicate is true, leaving r on that row; if a later
      // row also matches, it is never read.
      while (iter != null && iter.hasNext() && !found) {
        r = (Row) iter.next();
        found = filter.evaluate(r);
      }
      // When no row matched, value stays null and null is returned.
      if (found) {
        value = expr.evaluate(new RowAdapter(r));
      }
      return value;

    } catch (Exception e) {
      // Every failure inside the try block, including the argument error, is wrapped with code 3
      // and keeps the original stack trace.
      ExprException e2 = new ExprException(3, "Error in function '" + name + "'. " + e);
      e2.setStackTrace(e.getStackTrace());
      throw e2;

    } finally {
      // Closes the iterator before the connection; errors while closing are ignored.
      try {
        if (iter != null) {
          iter.close();
          iter = null;
        }
        if (con != null) {
          con.close();
          con = null;
        }
      } catch (Exception e) {
      }
    }
  }
}
