/*
 * Formats two numeric arguments as a parenthesized pair in Double's string form, so 3 and 7 become
 * "(3.0,7.0)".
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class ToObjectId extends AbstractFunction {

  public String getName() {
    return "toobjectid";
  }

  public String getReturnType() {
    return "java.lang.String";
  }

  public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
    try {
      return "("  + ((Double)parm[0]).doubleValue() +
               "," + ((Double)parm[1]).doubleValue() +
             ")";
    } catch ( Exception e ) {
        // Missing or non-numeric arguments fail the casts and are reported here; extra arguments
        // are ignored.
        throw super.evaluationException("Function " + getName() + ": 2 integer arguments expected");
    }
  }

}
