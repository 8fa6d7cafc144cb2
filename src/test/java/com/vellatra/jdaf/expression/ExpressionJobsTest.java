/*
 * Evaluates string, number, timestamp, predicate and geometry expressions against the value
 * sources the program combines: a RowAdapter over a row, ParamAdapter over configuration,
 * ArrayAdapter over name and value arrays, and DefaultStringValueAdapter for missing names. A
 * CascadingAdapter asks its first source and then its second, so the order in each test decides
 * which value wins. The tests also check null results, constant predicates, conversion of values
 * into a Row, and the Statistic sum expression.
 */
package com.vellatra.jdaf.expression;

import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.pcollection.action.Statistic;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;

import org.junit.Assert;
import org.junit.Test;

/**
 * One test a job: expressions evaluated the way the program's callers evaluate them.
 */
public class ExpressionJobsTest
{
    /**
     * Fixed value, so the timestamp expression's result can be compared with assertEquals.
     */
    private static final Timestamp CREATED= Timestamp.valueOf( "2020-01-02 03:04:05");

    /** A road row: name (string), area (double), created and changed (timestamp), changed NULL. */
    private static Row road()
    {
        RowMetadata rm= new RowMetadata( "roads", new ColumnMetadata[] {
            new ColumnMetadata( "name", 5), new ColumnMetadata( "area", 2),
            new ColumnMetadata( "created", 6), new ColumnMetadata( "changed", 6)});
        Row r= rm.createRow();
        r.column( "name").set( "Vej");
        r.column( "area").set( 12.5);
        // changed is left unset, so every expression sees it as NULL.
        r.column( "created").set( CREATED);
        return r;
    }

    /**
     * Plus joins left to right once a string is involved: "Vej" + " (" + 12.5 + ... gives "12.5"
     * for the double and "2" for the integer literal, with no ".0".
     */
    @Test
    public void stringExpressionOfRow() throws ExprException
    {
        // As DBStatementFactory builds SQL text from the input row.
        Assert.assertEquals( "Vej (12.5 m2, 2 x)",
            new StringExpression( "name + ' (' + area + ' m2, ' + 2 + ' x)'").evaluate( new RowAdapter( road())));
    }

    @Test
    public void numExpressionOfRow() throws ExprException
    {
        // 12.5 * 2 - 1 = 24.
        Assert.assertEquals( 24.0, new NumExpression( "area * 2 - 1").evaluate( new RowAdapter( road())), 0);
    }

    @Test
    public void timestampExpressionOfRow() throws ExprException
    {
        // changed is NULL, so the first branch returns the created timestamp itself.
        Assert.assertEquals( CREATED,
            new TimestampExpression( "if changed = null then created else changed endif").evaluate( new RowAdapter( road())));
    }

    @Test
    public void pageConditionOfUrlAndConfigParameters() throws Exception
    {
        // As CBInfoServlet evaluates a page condition: URL parameters first, then the configuration.
        JDAFParam param= new JDAFParam();
        param.setLocalStringValue( "test.expr.layer", "roads");
        param.setLocalStringValue( "test.expr.zoom", "9");
        // The URL row comes first, so layer resolves to "roads" and zoom to "3" from the URL;
        // dotted names absent from the URL fall through to the configuration.
        ValueInterface values= new CascadingAdapter( new RowAdapter( new URLParam( "zoom=3&layer=roads").toRow()),
            new ParamAdapter( param));
        Assert.assertTrue( new Predicate( "layer = test.expr.layer and zoom = '3'").evaluate( values));
        // test.expr.zoom is only in the configuration, where it is "9", so the URL's zoom=3 does
        // not reach it.
        Assert.assertFalse( new Predicate( "test.expr.zoom = '3'").evaluate( values));
    }

    @Test
    public void datasourceFilterWithRowNumberAndDefaults() throws ExprException
    {
        // As FilterIterator filters rows: the row with its position, the defaults behind it.
        Predicate p= new Predicate( "rownum() <= 2 and name = wanted");
        // wanted is not a column of the road row, so it falls through to the defaults and reads
        // "Vej".
        ValueInterface defaults= new ArrayAdapter( new String[] { "wanted"}, new String[] { "Vej"});
        // The second RowAdapter argument is the row's position read by rownum(): 2 <= 2 holds,
        // while 3 fails the same filter.
        Assert.assertTrue( p.evaluate( new CascadingAdapter( new RowAdapter( road(), 2), defaults)));
        Assert.assertFalse( p.evaluate( new CascadingAdapter( new RowAdapter( road(), 3), defaults)));
    }

    @Test
    public void columnMappingOfUndefinedColumn() throws ExprException
    {
        // MEMFactory maps each named column with IsDefined, which takes the bare name.
        StringExpression e= new StringExpression( "if IsDefined(owner) then owner else 'none' endif");
        // owner is neither a column nor set, so IsDefined is false and the else branch gives
        // "none".
        Assert.assertEquals( "none", e.evaluate( new RowAdapter( road())));
        Assert.assertEquals( "Bo", e.evaluate( new ArrayAdapter( new String[] { "owner"}, new String[] { "Bo"})));
    }

    @Test
    public void missingValuesReadTheDefaultString() throws ExprException
    {
        // As CBInfoWmsServlet reads input rows: names the row lacks give "".
        ValueInterface values= new CascadingAdapter( new RowAdapter( road()), new DefaultStringValueAdapter( ""));
        // style is not a column, so the default adapter supplies "" and the result is "Vej-"
        // rather than an error.
        Assert.assertEquals( "Vej-", new StringExpression( "name + '-' + style").evaluate( values));
    }

    @Test
    public void nullBindsAsNull() throws ExprException
    {
        // DBStatementFactory binds a NULL result as SQL NULL.
        ValueInterface values= new RowAdapter( road());
        // evaluateWithNull returns null for a NULL value instead of NaN or false, so the caller
        // can bind SQL NULL.
        Assert.assertNull( new NumExpression( "changed").evaluateWithNull( values));
        // An if without else whose condition is false has no value and yields null.
        Assert.assertNull( new Predicate( "if false then true endif").evaluateWithNull( values));
        // 12.5 > 10 gives a Boolean TRUE object rather than null.
        Assert.assertEquals( Boolean.TRUE, new Predicate( "area > 10").evaluateWithNull( values));
    }

    @Test
    public void constantFilterIsKnownBeforeReading() throws ExprException
    {
        // StandardDatasourceContext drops a tautology and reads nothing for a contradiction.
        Assert.assertTrue( new Predicate( "'a' = 'a'").isTautologi());
        Assert.assertTrue( new Predicate( "1 = 2").isContradiction());
        // A comparison of a column with itself still counts as unknown, because a column makes the
        // predicate non-constant.
        Assert.assertFalse( new Predicate( "area = area").isTautologi());
    }

    @Test
    public void valuesBecomeARowForFunctions() throws ExprException
    {
        // Functions read the session from ValueInterfaceUtil.createRow: the first value set wins.
        Row r= ValueInterfaceUtil.createRow( new CascadingAdapter( new RowAdapter( road()),
            new ArrayAdapter( new String[] { "NAME", "sessionid"}, new String[] { "other", "s1"})));
        // The four road columns plus sessionid make five; NAME matches name regardless of case, so
        // it adds no column and does not replace "Vej".
        Assert.assertEquals( 5, r.size());
        Assert.assertEquals( "Vej", r.column( "name").toString());
        Assert.assertEquals( 12.5, r.column( "area").toDouble(), 0);
        Assert.assertEquals( "s1", r.column( "sessionid").toString());
        // The NULL column is copied into the row as null, not dropped.
        Assert.assertTrue( r.column( "changed").isNull());
    }

    @Test
    public void geometryOperators() throws ExprException
    {
        Geometry g= new GeometryExpression( "'POLYGON((0 0, 2 0, 2 2, 0 2, 0 0))' intersect 'POLYGON((1 1, 3 1, 3 3, 1 3, 1 1))'")
            .evaluate();
        // The squares overlap in the unit square from (1,1) to (2,2), so the area is 1.
        Assert.assertEquals( 1.0, g.getArea(), 1e-9);
    }

    @Test
    public void statisticSumExpression()
    {
        // Statistic names its numbers column_suffix for the sum expression.
        RowMetadata rm= new RowMetadata( "t", new ColumnMetadata[] { new ColumnMetadata( "area", 2)});
        RowList rl= rm.createRowList();
        rl.createRow().column( 0).set( 2.0);
        rl.createRow().column( 0).set( 4.0);
        Statistic stat= new Statistic();
        try
        {
            // Statistic provides area_sum, area_count and area_max, so 6 / 2 + 4 = 7.
            stat.addColumn( "area", new NumExpression( "area_sum / area_count + area_max"));
        }
        catch( ExprException e)
        {
            // Rethrown unchecked because the test method declares no checked exception.
            throw new AssertionError( e);
        }
        PCollection result= stat.execute( rl);
        Assert.assertEquals( 7.0, ( ( RowList)result).row( 0).column( Statistic.SUMEXPR).toDouble(), 0);
    }
}
