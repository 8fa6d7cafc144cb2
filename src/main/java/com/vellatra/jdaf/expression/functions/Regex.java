/*
 * Returns the first capture group of a case-insensitive regular expression that must match the
 * whole input string, or null when it does not match.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex extends AbstractFunction {

  public String getName() {
    return "regex";
  }

  public String getReturnType() {
    return "java.lang.String";
  }

  public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
    // Only the argument count is checked here; non-string arguments fail the casts below and are
    // reported through the catch.
    if ( parm.length != 2 ) {
      throw super.evaluationException("Function " + getName() + ": 2 string arguments expected");
    } else {
      try {
        String result = null;
        String s = (String)parm[0];
        String regex = (String)parm[1];
        // The pattern is used as given, unlike regex2, so "b(.)" on "abc" fails the full match and
        // yields null; ".*b(.).*" is needed to search inside the string.
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher m = p.matcher(s);
        if ( m.matches() ) {
          result = m.group(1);
        }
        return result;
      } catch ( Exception e ) {
        throw super.evaluationException("Function " + getName() + ": " + e.getMessage());
      }
    }
  }

}
