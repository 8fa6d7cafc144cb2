/*
 * Exercises isnullorempty through StringExpression, so each boolean result is compared in its
 * string form 'true' or 'false'.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.StringExpression;

import org.junit.Assert;
import org.junit.Test;

public class IsNullOrEmptyTest {
  /**
   * Parses and evaluates expr, then asserts the string result equals expected.
   */
  private void doteststringexpression(String expr,
    String expected)
    throws ExprException {
    StringExpression se = new StringExpression(expr);

    Assert.assertEquals(expected, se.evaluate());
  }

  @Test
  public void testIsNullOrEmpty() throws ExprException {
    doteststringexpression("IsNullOrEmpty(null)", "true");
    doteststringexpression("IsNullOrEmpty('')", "true");
    doteststringexpression("IsNullOrEmpty('abc')", "false");
  }

  /**
   * This test and the next two pass zero arguments, two arguments, and a numeric argument, and
   * each expects ExprException. Their expected strings are never reached.
   */
  @Test(expected = ExprException.class)
  public void testIsNullOrEmpty2() throws ExprException {
    doteststringexpression("IsNullOrEmpty()", "NOTUSED");

  }

  @Test(expected = ExprException.class)
  public void testIsNullOrEmpty3() throws ExprException {
    doteststringexpression("IsNullOrEmpty(1, 2)", "NOTUSED");

  }

  @Test(expected = ExprException.class)
  public void testIsNullOrEmpty4() throws ExprException {
    doteststringexpression("IsNullOrEmpty(1.2)", "NOTUSED");

  }
}
