/*
 * Groups the rows of a dataset expression by a single group expression through a GroupIterator,
 * passing the optional column and function lists on. A non-null fifth argument selects the PkeEll
 * concave hull with that value as alpha. Otherwise SnapHull is chosen and no alpha is set.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.GroupIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Group extends AbstractDatasourceFunction {

    /**
     * Creates a new instance of Group
     */
    public Group() {
        super("Group");
    }

    public Group(String name) {
        super(name);
    }

    @Override
    public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
        validate(parm, 2, "dsexpr, groupexpr [,collist [,funclist [,alpha]]]");
        try {

            SpatialIterator sourceIter = getSpatialIterator(parm[0], v);
            String groupExpression = (String) parm[1];
            // Missing list arguments reach GroupIterator as null.
            String columnList = (parm.length > 2 ? (String) parm[2] : null);
            String functionList = (parm.length > 3 ? (String) parm[3] : null);

            // Alpha must arrive as a Double. When it is absent or null it stays 0 and is never
            // passed on, because SnapHull is used then.
            double alpha = (parm.length > 4 && parm[4] != null ? (Double) parm[4] : 0);

            String[] groupExpr;

            // The single group expression is wrapped in the array form that GroupIterator takes.
            groupExpr = new String[]{groupExpression};

            GroupIterator newIter = new GroupIterator(sourceIter, groupExpr, columnList, functionList);

            // an alpha value selects the PkeEll concave hull, otherwise SnapHull is used
            if (parm.length > 4 && parm[4] != null) {
               newIter.setConcaveHullAlgorithm(GroupIterator.ConcaveHullAlgorithm.PkeEll);
               newIter.setConcaveHullAlpha(alpha);
            }
            else {
               newIter.setConcaveHullAlgorithm(GroupIterator.ConcaveHullAlgorithm.SnapHull);
            }

            return newIter;
        } catch (Exception e) {
            return throwException(null, e);
        }
    }
}
