/*
 * Pins the evaluation rules of the expression language on constant expressions and small rows.
 * Checked are operator precedence and associativity, string versus number results of plus, in,
 * like and nested if, and the switches for short-circuit evaluation and safe mode. The error type,
 * message and expression carried by ExprException for both evaluation and parse failures are
 * checked too. The static defaults for short-circuit evaluation and safe mode are restored in
 * finally blocks, so later tests see them off.
 */
package com.vellatra.jdaf.expression;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import org.junit.Assert;
import org.junit.Test;

/**
 * The rules the expression jobs rest on: precedence, types of results, short-circuit and
 * branch evaluation, safe mode, and the errors.
 */
public class ExpressionRulesTest
{
    /**
     * Evaluates with no value source, so only constants and functions can be used.
     */
    private static double num( String expr) throws ExprException
    {
        return new NumExpression( expr).evaluate();
    }

    private static boolean pred( String expr) throws ExprException
    {
        return new Predicate( expr).evaluate();
    }

    private static String str( String expr) throws ExprException
    {
        return new StringExpression( expr).evaluate();
    }

    /**
     * The constructor runs inside the try, so parse errors are returned as well as evaluation
     * errors; AssertionError is thrown if neither occurs.
     */
    private static ExprException failure( String expr, ValueInterface values)
    {
        try
        {
            new Predicate( expr).evaluate( values);
        }
        catch( ExprException e)
        {
            return e;
        }
        throw new AssertionError( "No error for " + expr);
    }

    @Test
    public void precedence() throws ExprException
    {
        // Multiplication and division first: 1 + 6 - 2 = 5.
        Assert.assertEquals( 5.0, num( "1 + 2 * 3 - 4 / 2"), 0);
        Assert.assertEquals( 9.0, num( "(1 + 2) * 3"), 0);
        // Left associative: (8 - 4) - 3 = 1, not 8 - 1.
        Assert.assertEquals( 1.0, num( "8 - 4 - 3"), 0);
        // Unary minus binds tighter than multiplication: -6 + 10 = 4.
        Assert.assertEquals( 4.0, num( "-2 * 3 + 10"), 0);
        // and binds tighter than or: true or (false and false).
        Assert.assertTrue( pred( "true or false and false"));
        Assert.assertFalse( pred( "(true or false) and false"));
        // not applies to the comparison 1 = 2 only, giving true and 3 > 2.
        Assert.assertTrue( pred( "not 1 = 2 and 2 + 1 > 2"));
        // String comparison ignores case, so 'abc' equals 'ABC'.
        Assert.assertTrue( pred( "'ab' + 'c' = 'ABC'"));
        Assert.assertTrue( pred( "!(1 = 2) && (false || true)"));
    }

    @Test
    public void plusJoinsTextAndNumbersPrintWithoutLocale() throws ExprException
    {
        Assert.assertEquals( "a12", str( "'a' + 1 + 2"));
        Assert.assertEquals( "3a", str( "1 + 2 + 'a'"));
        Assert.assertEquals( "0.5", str( "1 / 2"));
        Assert.assertEquals( "true", str( "1 < 2"));
        // NULL spreads through plus: null as a string, NaN as a number.
        Assert.assertNull( str( "'a' + null"));
        Assert.assertTrue( Double.isNaN( num( "1 + null")));
    }

    @Test
    public void inLikeAndIf() throws ExprException
    {
        // List items may be expressions; 1 + 1 matches 2.
        Assert.assertTrue( pred( "2 in (1, 1 + 1, 3)"));
        Assert.assertFalse( pred( "'d' in ('a', 'b')"));
        // like ignores case and % matches any run; the dot and the parentheses in the next lines
        // are literal characters.
        Assert.assertTrue( pred( "'Roads.shp' like 'road%.shp'"));
        Assert.assertFalse( pred( "'roadsXshp' like 'roads.shp'"));
        Assert.assertTrue( pred( "'f(1).shp' like 'f(1)%'"));
        // Each if needs its own endif, so a nested else if closes twice.
        Assert.assertEquals( "b", str( "if 1 > 2 then 'a' else if 2 > 1 then 'b' else 'c' endif endif"));
        // Only the branch taken is evaluated.
        Assert.assertEquals( 1.0, num( "if true then 1 else 1 / 0 endif"), 0);
    }

    @Test
    public void shortCircuit() throws ExprException
    {
        // With short-circuit evaluation "false and ..." skips its right side and "or true"
        // decides, so the undefined name is never looked up.
        Predicate p= new Predicate( "false and undefined = 1 or true or undefined = 2");
        p.useShortCircuitEvaluation( true);
        Assert.assertTrue( p.evaluate());
        // With it off, both sides are evaluated and the lookup of the undefined name fails with
        // its name in the message.
        p.useShortCircuitEvaluation( false);
        try
        {
            p.evaluate();
            Assert.fail( "Both sides must be evaluated");
        }
        catch( ExprException e)
        {
            Assert.assertTrue( e.getMessage(), e.getMessage().indexOf( "undefined") >= 0);
        }

        // The static default applies to predicates built afterwards and is reset in finally so no
        // other test inherits it.
        PostfixExpression.shortCircuitEvaluationDefault( true);
        try
        {
            Assert.assertTrue( new Predicate( "x").isShortCircuitEvaluation());
        }
        finally
        {
            PostfixExpression.shortCircuitEvaluationDefault( false);
        }
        Assert.assertFalse( new Predicate( "x").isShortCircuitEvaluation());
    }

    /**
     * Builds a two-string-column row with the columns in the order given, so the same names can
     * sit at different positions.
     */
    private static Row row( String first, String second, String v1, String v2)
    {
        RowMetadata rm= new RowMetadata( "t", new ColumnMetadata[] {
            new ColumnMetadata( first, 5), new ColumnMetadata( second, 5)});
        Row r= rm.createRow();
        r.column( 0).set( v1);
        r.column( 1).set( v2);
        return r;
    }

    @Test
    public void safeModeResolvesNamesAtEachEvaluation() throws ExprException
    {
        Row ab= row( "a", "b", "1", "2");
        Row ba= row( "b", "a", "2", "1");
        StringExpression plain= new StringExpression( "b");
        Assert.assertEquals( "2", plain.evaluate( new RowAdapter( ab)));
        // Without safe mode the index found first is kept until clearValueIndex.
        Assert.assertEquals( "1", plain.evaluate( new RowAdapter( ba)));
        plain.clearValueIndex();
        Assert.assertEquals( "2", plain.evaluate( new RowAdapter( ba)));

        // Safe mode is read when the expression is built, so it can be switched off again right
        // after.
        PostfixExpression.setSafeMode( true);
        StringExpression safe;
        try
        {
            safe= new StringExpression( "b");
        }
        finally
        {
            PostfixExpression.setSafeMode( false);
        }
        Assert.assertEquals( "2", safe.evaluate( new RowAdapter( ab)));
        // The safe expression resolves b by name each time, so both rows give "2".
        Assert.assertEquals( "2", safe.evaluate( new RowAdapter( ba)));
    }

    @Test
    public void cascadedIndexesStayApartWhenNested() throws ExprException
    {
        ValueInterface inner= new CascadingAdapter( new RowAdapter( row( "a", "b", "1", "2")),
            new ArrayAdapter( new String[] { "c"}, new String[] { "3"}));
        ValueInterface outer= new CascadingAdapter( inner, new ArrayAdapter( new String[] { "d", "a"}, new String[] { "4", "x"}));
        // The inner cascade supplies a, b and c; the outer array's a = "x" loses to the inner row,
        // giving "1234".
        Assert.assertEquals( "1234", new StringExpression( "a + b + c + d").evaluate( outer));
        ValueInterface right= new CascadingAdapter( new ArrayAdapter( new String[] { "d"}, new String[] { "4"}), inner);
        // With the cascade order swapped, d comes from the array and the rest from the nested
        // cascade, which keeps its own indexes.
        Assert.assertEquals( "4123", new StringExpression( "d + a + b + c").evaluate( right));
    }

    @Test
    public void errors()
    {
        ExprException e= failure( "name = 'x'", new RowAdapter( row( "a", "b", "1", "2")));
        // A name with no value is an evaluation error of type 3.
        Assert.assertEquals( 3, e.getErrorType());
        Assert.assertTrue( e.getMessage(), e.getMessage().indexOf( "No value for variable name: name") >= 0);
        Assert.assertEquals( "name = 'x'", e.getExpression());

        e= failure( "1 / (2 - 2) = 1", null);
        // The message ends with the whole expression in "(EXPR: ...)".
        Assert.assertEquals( "Division by zero (EXPR: 1 / (2 - 2) = 1)", e.getMessage());

        e= failure( "'a' = 1", null);
        Assert.assertEquals( 3, e.getErrorType());

        e= failure( "1 + 1", null);
        // A numeric result where a predicate needs a boolean fails.
        Assert.assertTrue( e.getMessage(), e.getMessage().startsWith( "Boolean value expected"));

        String[] bad= { "nosuchfunction(1) = 1", "1 +", "(1 = 1", "1 = 1 2", "", "if true then 1 endif 2", "f(1,)" };
        for( int i= 0; i < bad.length; i++)
        {
            try
            {
                new Predicate( bad[ i]);
                Assert.fail( "No parse error for: " + bad[ i]);
            }
            catch( ExprException pe)
            {
                // Each of these is rejected by the constructor with error type 2.
                Assert.assertEquals( bad[ i], 2, pe.getErrorType());
            }
        }
    }
}
