/*
 * Checks FormatDecimal through whole string expressions under a Danish default locale, where the
 * decimal separator is a comma. Each case builds a StringExpression and compares the result of
 * evaluate with the expected text. The failing cases expect an ExprException.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.StringExpression;

import java.util.Locale;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormatDecimalTest {
    @BeforeClass
    public static void setDKLocale() {
        final Locale locale = new Locale("da", "DK");
        // This sets the default locale for the whole JVM before any test runs, and it stays set
        // afterwards.
        Locale.setDefault(locale);

    }

    private void dotestformatdecimal(final String expr, final String expected) throws ExprException {
        final StringExpression se = new StringExpression(expr);
        Assert.assertEquals(expected, se.evaluate());
    }

    @Test
    public void testFormatDecimal1() throws ExprException {
        // A plain literal is not formatted, so it keeps its dot despite the locale.
        dotestformatdecimal("123.45", "123.45");
        // With one argument, the shared pattern drops trailing zeros and uses the comma separator.
        // 123456.789 on the next line shows that it adds no grouping separators.
        dotestformatdecimal("FormatDecimal(123.45)", "123,45");
        dotestformatdecimal("FormatDecimal(123456.789)", "123456,789");
        // The pattern "0.000" pads to three decimals, giving 123,450. The number and the pattern
        // may come in either order.
        dotestformatdecimal("FormatDecimal(123.45, \"0.000\")", "123,450");
        dotestformatdecimal("FormatDecimal(\"0.000\", 123.45)", "123,450");
    }

    @Test(expected = ExprException.class)
    public void testFormatDecimal2() throws ExprException {
        dotestformatdecimal("FormatDecimal(\"hello\")", "NOTUSED");
    }

    @Test(expected = ExprException.class)
    public void testFormatDecimal3() throws ExprException {
        // Two strings match the pattern-first variant, and the second argument then fails the
        // number check.
        dotestformatdecimal("FormatDecimal(\"hello\", \"hello\")", "NOTUSED");
    }

    @Test(expected = ExprException.class)
    public void testFormatDecimal4() throws ExprException {
        // Three arguments match none of the variants.
        dotestformatdecimal("FormatDecimal(\"hello\", 123.45, 678)", "NOTUSED");
    }

    @Test(expected = ExprException.class)
    public void testFormatDecimal5() throws ExprException {
        dotestformatdecimal("FormatDecimal()", "NOTUSED");
    }

}
