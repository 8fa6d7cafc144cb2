/*
 * Returns one apostrophe as a string, whatever arguments are passed.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class SingleQ extends AbstractFunction {

  public String getName() {
    return "singleq";
  }

  public String getReturnType() {
    return "java.lang.String";
  }

  public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
    return "'";
  }

}
