/*
 * Returns part of a string from a 1-based start and an optional length, clamping out-of-range
 * values instead of failing. Arguments are type-checked in order, and the start and length are
 * truncated from doubles. Both are then adjusted so the slice lies within the string.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class SubStr extends AbstractFunction {

  public String getName() {
    return "substr";
  }

  public String getReturnType() {
    return "java.lang.String";
  }

  public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
    if ( parm == null || parm.length < 2 )
      throw super.evaluationException("Not enough arguments");
    if ( parm.length > 3 )
      throw super.evaluationException("Too many arguments");
    if ( parm[0] == null || (!(parm[0] instanceof String)) )
      throw super.evaluationException("First argument must be a string type");
    String s = (String)parm[0];
    if ( (parm[1] == null) || (!(parm[1] instanceof Double)) )
      throw super.evaluationException("Second argument must be a number");
    int start = (int)((Double)parm[1]).doubleValue(); // start is 1 - based
    int len = s.length();
    // Without a third argument the length is the whole string length, which the clamp below trims
    // to the rest of the string: substr('abc', 2) gives "bc".
    if ( parm.length > 2 ) {
      if ( parm[2] == null || (!(parm[2] instanceof Double)) )
        throw super.evaluationException("Third argument must be a number");
      len = (int)((Double)parm[2]).doubleValue();
    }
    // A start before position 1 is moved to 1 and a given length shortened to match.
    if ( start < 1 ) {
      // For example, substr('abc', 0, 2) shortens the length to 1 and returns "a".
      if ( parm.length > 2 )
        len = len + start - 1;
      start = 1;
    }
    // A slice running past the end is cut: start 4 and length 5 on "abc" give length 0 and an
    // empty result.
    if ( (start + len - 1) > s.length() ) {
      len = s.length() - start + 1;
    }
    // Zero or negative lengths return an empty string, as in substr('abc', -2, -4), where the
    // length becomes -7.
    if ( len > 0 ) {
      return s.substring(start - 1, start + len - 1);
    } else {
      return "";
    }
  }

}
