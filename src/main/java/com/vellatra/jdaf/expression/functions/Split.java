/*
 * Returns one field of a string split by a separator, with the field chosen by a 1-based position.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Split extends AbstractFunction {

  public String getName() {
    return "split";
  }

  public String getReturnType() {
    return "java.lang.String";
  }

  public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
    try {
      String s = (String)parm[0];
      String splitString = (String)parm[1];
      int pos = (int)((Double)parm[2]).doubleValue();
      // The separator is a regular expression, and String.split drops trailing empty fields:
      // Split('a,b,,', ',', 3) gives "" because only "a" and "b" remain.
      String[] result = s.split(splitString);
      // Positions below 1 or past the last field yield an empty string rather than an error; a
      // fractional position is truncated, so 2.9 picks the second field.
      if ( (result == null) || (pos < 1) || (result.length < pos) ) {
        return "";
      } else {
        return result[pos - 1];
      }
    } catch ( Exception e ) {
      throw super.evaluationException("Function " + getName() + ": usage Split (string, separatorstring, position)");
    }
  }

}
