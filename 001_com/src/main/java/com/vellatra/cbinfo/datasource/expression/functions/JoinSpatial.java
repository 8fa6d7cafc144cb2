/*
 * Joins each row of a spatial expression with the rows that the datasource's "read-spatial"
 * command returns, as an inner join. For each master row, four keys are built from the bounding
 * box of its shape_wkt column. A predicate then decides which returned rows pair with it, and the
 * Join runs inside a JoinIterator over the master input.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.JoinIterator;
import com.vellatra.cbinfo.datasource.join.Join;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.ValueInterface;

public class JoinSpatial extends AbstractDatasourceFunction
{
    public JoinSpatial() {super("JoinSpatial");}
    public Object evaluateUserdefined(Object parm[], ValueInterface v) throws ExprException
    {
        validate(parm, 2, "dsexpr, ds [,filter]");
        try
        {
            Iterator masterIter     = getSpatialIterator(parm[0], v);
            Datasource ds           = (Datasource)parm[1];
            // When no filter is given, the default predicate is used, which needs both shapes
            // non-null and a common interior point between the a and b shapes.
            Predicate joinPredicate = parm.length>2?new Predicate((String)parm[2]):null;

            //----- Default
            if (joinPredicate==null)
                joinPredicate = new Predicate("a.shape_wkt!=null and b.shape_wkt!=null and CommonInteriorPoint(a.shape_wkt, b.shape_wkt)");

            //----- Create the join
            Join join = new Join(ds, "read-spatial", "innerjoin");
            // The four keys are string expressions over shape_wkt, so each master row supplies its
            // own XMin, YMin, XMax and YMax as text under these names.
            join.addKey("min_x_wc", new StringExpression(" ToString(XMin(ToGeometry(shape_wkt)))"));
            join.addKey("min_y_wc", new StringExpression(" ToString(YMin(ToGeometry(shape_wkt)))"));
            join.addKey("max_x_wc", new StringExpression(" ToString(XMax(ToGeometry(shape_wkt)))"));
            join.addKey("max_y_wc", new StringExpression(" ToString(YMax(ToGeometry(shape_wkt)))"));
            join.setJoinPredicate(joinPredicate);

            Iterator newIter = new JoinIterator(masterIter, null, join);
            return newIter;
        }
        catch (Exception e) {return throwException(null, e);}
    }
}
