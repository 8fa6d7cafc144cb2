/*
 * Checks natorder through NumExpression with an exact comparison (delta 0).
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.NumExpression;

import org.junit.Assert;
import org.junit.Test;

public class NatorderTest {
  private void doteststringexpression(String expr,
    double expected)
    throws ExprException {
    NumExpression se = new NumExpression(expr);
    Assert.assertEquals(expected, se.evaluate(), 0);
  }

  @Test
  public void testNatorder() throws ExprException {
    // Equal strings, whether differing only in case or both empty, give 0.
    doteststringexpression("Natorder('abc', 'abc')", 0);
    doteststringexpression("Natorder('abc', 'ABC')", 0);
    doteststringexpression("Natorder('', '')", 0);
    // '1.20' orders after '1.9', giving +1.
    doteststringexpression("Natorder('1.20', '1.9')", +1);
  }
}
