/*
 * Strips leading and trailing whitespace from one string argument and keeps null as null.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Trim extends AbstractFunction {

  public String getName() {
    return "trim";
  }

  public String getReturnType() {
    return "java.lang.String";
  }

  public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
    try {
      if ( parm.length == 1 ) {
        if ( parm[0] == null )
          return null;
        // String.trim removes characters up to U+0020, which covers spaces, tabs and line breaks
        // but not other Unicode spaces.
        return ((String)parm[0]).trim();
      } else {
        throw new Exception("1 argument expected");
      }
    } catch ( Exception e ) {
      // A non-string argument fails the cast and, like a wrong argument count, is reported with
      // its message.
      throw super.evaluationException("Error in function " + getName() + ": " + e.getMessage());
    }
  }

}
