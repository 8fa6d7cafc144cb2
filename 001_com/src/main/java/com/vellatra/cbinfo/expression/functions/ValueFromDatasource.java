/*
 * Evaluates an expression-language function that reads a datasource and returns a string computed
 * from its first row. The first three arguments (datasource name, command name, expression) are
 * fixed, and any later arguments of the form key=value become extra command parameters. A
 * sessionid argument makes the lookup use that session's datasource manager instead of the global
 * one. The connection and iterator are opened per call and closed in the finally block.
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

public class ValueFromDatasource extends AbstractFunction {

  /**
   * Parameter keys under which the call's arguments are stored in the URLParam that is handed to
   * the command.
   */
  private static final String DATASOURCE = "datasource";
  private static final String COMMAND = "command";
  private static final String EXPRESSION = "expression";
  private static final String SESSIONID = "sessionid";
  private static final String READ = "read";

  /**
   * Number of fixed positional arguments; optional key=value arguments start at this index.
   */
  private static final int PARM_COUNT = 3;

  private String name = null;

  public ValueFromDatasource() {
    name = "ValueFromDatasource";
  }

  /**
   * @return function name
   */
  public String getName() {
    // Returns "valuefromdatasource", the lowercased form of the name set in the constructor.
    return name.toLowerCase();
  }

  /**
   * @return the type of the function value
   */
  public java.lang.String getReturnType() {
    return "java.lang.String";
  }

  /**
   * Evaluate function.
   *
   * @param parm function parameters
   * @return resulting function value
   * @throws ExprException Wrong arguments or error reading the datasource
   */
  public String evaluateString(Object parm[], ValueInterface v) throws ExprException {
    // This check sits outside the try block, so this exception reaches the caller as is, without
    // the code-3 wrapping applied below.
    if (parm.length < PARM_COUNT) {
      throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. "
              + "Usage: datasource, command, expression [, 'parm=...' ['parm=...' ...]]");
    }
    Connection con = null;
    Iterator iter = null;
    try {
      String datasourceName = null;
      String expression = null;
      String commandName = READ;

      DatasourceManager dm = null;
      StringExpression expr = null;
      try {
        datasourceName = (String) parm[0];  // datasource name
        commandName = (String) parm[1];     // command name
        expression = (String) parm[2];      // what to extract
        // Parsing the expression here means a syntax error is reported as an argument error before
        // any connection is opened.
        expr = new StringExpression(expression);
      } catch (Exception e) {
        // This is thrown inside the outer try, so the catch below wraps it again with code 3.
        throw new ExprException("Argument error. Usage: datasource, command, expression "
                + "[, 'parm=...' ['parm=...' ...]]. " + e.getMessage() + ".");
      }

      // Carries the three fixed arguments plus any extras; it is converted to a Row and passed to
      // the command when the iterator is created.
      URLParam p = new URLParam();
      p.set(DATASOURCE, datasourceName);
      p.set(COMMAND, commandName);
      p.set(EXPRESSION, expression);
      String sessionid = null;
      // For example, "region=north" stores key "region" with value "north", while "flag" stores
      // key "flag" with an empty value.
      for (int i = PARM_COUNT; i < parm.length; i++) { // additional parms
        String s = (String) parm[i];
        String[] s2 = s.split("=");
        String key = null;
        String value = "";
        if (s2 != null && s2.length > 0) {
          key = s2[0];
        }
        if (s2 != null && s2.length > 1) {
          value = s2[1];
        }
        // Arguments with an empty key are not stored as parameters.
        if (key != null && !key.equals("")) {
          p.set(key, value);
        }
        // The match is case-insensitive, so "SessionId=abc" selects session "abc"; the pair has
        // already been stored as an ordinary parameter above.
        if (key.equalsIgnoreCase(SESSIONID)) {
          sessionid = value;
        }
      }
      // With a session id, datasources are resolved through that session's manager; otherwise the
      // global manager is used.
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
      // Only the first row is read; if the iterator is null or empty, r stays null.
      if (iter != null && iter.hasNext()) {
        r = (Row) iter.next();
      }
      // The expression is evaluated even when no row was read, in which case it gets an adapter
      // around a null row.
      value = expr.evaluate(new RowAdapter(r));
      return value;

    } catch (Exception e) {
      // Any failure, including the argument error above, is rethrown as an ExprException with code
      // 3, keeping the original stack trace.
      ExprException e2 = new ExprException(3, "Error in function '" + name + "'. " + e);
      e2.setStackTrace(e.getStackTrace());
      throw e2;

    } finally {
      // The iterator is closed before its connection, and close errors are ignored so they do not
      // replace the returned value or the exception already being thrown.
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
