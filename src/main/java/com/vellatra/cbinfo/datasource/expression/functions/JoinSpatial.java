/*
 * Spatially joins a dataset expression with a Datasource, using the read-spatial command as an
 * inner join. For each master row, the Join gets four bounding-box keys computed from its
 * shape_wkt geometry, and the join predicate decides which returned rows pair up. Without a third
 * argument, a pair needs both geometries non-null and a common interior point.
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

public class JoinSpatial extends AbstractDatasourceFunction {

    /**
     * Creates a new instance of JoinSpatial
     */
    public JoinSpatial() {
        super("JoinSpatial");
    }

    @Override
    public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
        validate(parm, 2, "dsexpr, ds [,filter]");
        try {

            Iterator masterIter = getSpatialIterator(parm[0], v);
            Datasource ds = (Datasource) parm[1];
            // Only a third argument replaces the default predicate below.
            Predicate joinPredicate = (parm.length>2 ? new Predicate((String) parm[2]) : null);
            if( joinPredicate == null){
               joinPredicate = new Predicate("a.shape_wkt!=null and b.shape_wkt!=null and " +
                                      "CommonInteriorPoint(a.shape_wkt, b.shape_wkt)");
            }

            Join join = new Join(ds, "read-spatial", "innerjoin");

            // Each key is the string form of one extent coordinate of the master geometry. For
            // example, LINESTRING(1 2, 5 8) gives minimum x 1, minimum y 2, maximum x 5 and
            // maximum y 8 for the read-spatial command.
            join.addKey("min_x_wc", new StringExpression(" ToString(XMin(ToGeometry(shape_wkt)))"));
            join.addKey("min_y_wc", new StringExpression(" ToString(YMin(ToGeometry(shape_wkt)))"));
            join.addKey("max_x_wc", new StringExpression(" ToString(XMax(ToGeometry(shape_wkt)))"));
            join.addKey("max_y_wc", new StringExpression(" ToString(YMax(ToGeometry(shape_wkt)))"));
            join.setJoinPredicate(joinPredicate);

            // No context row is passed to the iterator here.
            Iterator newIter = new JoinIterator(masterIter, null, join);

            return newIter;
        } catch (Exception e) {
            return throwException(null, e);
        }
    }
}
