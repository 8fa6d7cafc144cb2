/*
 * Reverses a single string argument and keeps null as null.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Reverse extends AbstractFunction {

  public String getName() {
    return "reverse";
  }

  public String getReturnType() {
    return "java.lang.String";
  }

  public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
    try {
      String s = (String)parm[0];
      if ( s == null ) {
        return null;
      } else if ( s.length() == 1 ) {
        return s;
      } else {
        StringBuilder sb = new StringBuilder(s);
        // StringBuilder.reverse keeps surrogate pairs in order, so characters outside the Basic
        // Multilingual Plane survive intact.
        return sb.reverse().toString();
      }
    } catch ( Exception E ) {
      throw super.evaluationException("Function " + getName() + ": 1 string argument expected");
    }
  }

}
