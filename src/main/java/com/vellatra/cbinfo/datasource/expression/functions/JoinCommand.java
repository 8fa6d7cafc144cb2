/*
 * Joins the rows of a dataset expression with rows read from a Datasource through a named command
 * and join type. The Join is configured here and run by a JoinIterator. Optional arguments add a
 * join predicate, an alias prefix for slave columns, and key/expression pairs. The current
 * ValueInterface, when present, is turned into a Row and passed to the iterator.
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
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.pcollection.Row;

public class JoinCommand extends AbstractDatasourceFunction {

    /**
     * Creates a new instance of JoinCommand
     */
    public JoinCommand() {
        super("JoinCommand");
    }

    public JoinCommand(String name) {
        super(name);
    }

    @Override
    public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
        validate(parm, 4, "dsexpr, ds, command, jointype [,alias [,filter [,parmname, parmvalue, ...]]]");
        try {

            Iterator iter1 = getSpatialIterator(parm[0], v);
            Datasource ds = (Datasource) parm[1];
            String joinCommand = (String) parm[2];
            String joinType = (String) parm[3];
            String alias = (parm.length > 4 ? (String) parm[4] : null);
            String predicate = (parm.length > 5 ? (String) parm[5] : null);

            Join join = new Join(ds, joinCommand, joinType);

            // Blank or whitespace-only predicate and alias strings are treated as absent.
            if(predicate!=null && !predicate.trim().equals("")){
                join.setJoinPredicate(new Predicate(predicate));
            }
            if(alias!=null && !alias.trim().equals("")){
                // With alias b, slave row columns are prefixed b., so a column name becomes
                // b.name.
                join.setSlaveRowColumnPrefix(alias+".");
            }

            String key, expr;

            // From index 6 on, arguments come in pairs of key name and expression text. For
            // example, parm 6 = id and parm 7 = objid add key id evaluated from objid.
            for (int i = 6; i < parm.length; i = i + 2) {
                key = (String) parm[i];
                expr = (String) parm[i + 1];
                join.addKey(key, new StringExpression(expr));
            }

            Row r = null;

            // Without a ValueInterface, the JoinIterator receives a null row.
            if(v!=null){
               r = ValueInterfaceUtil.createRow(v);
            }

            Iterator newIter = new JoinIterator(iter1, r, join);

            return newIter;
        } catch (Exception e) {
            return throwException(null, e);
        }
    }
}
