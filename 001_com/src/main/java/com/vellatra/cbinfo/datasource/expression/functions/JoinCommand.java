/*
 * Builds a join for the expression language, joining the rows of a spatial data-source expression
 * with the output of a named command on a second Datasource. The arguments configure one Join: the
 * datasource, command and join type, then an optional column prefix, an optional predicate and
 * name/expression key pairs. The Join is wrapped in a JoinIterator over the first input, and any
 * failure is passed to throwException.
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

public class JoinCommand extends AbstractDatasourceFunction
{
    public JoinCommand() {super("JoinCommand");}
    /**
     * Lets subclasses such as JoinCommandInner register under their own function name and reuse
     * this evaluation.
     */
    public JoinCommand(String name) {super(name);}
    public Object evaluateUserdefined(Object parm[], ValueInterface v) throws ExprException
    {
        // Four arguments are the minimum; index 4 is the alias, index 5 the filter, and every
        // argument from index 6 on is read as a key name followed by its expression string.
        validate(parm, 4, "dsexpr, ds, command, jointype [,alias [,filter [,parmname, parmvalue, ...]]]");
        try
        {
            Iterator iter1          = getSpatialIterator(parm[0], v);
            Datasource ds           = (Datasource)parm[1];
            String joinCommand      = (String)parm[2];
            String joinType         = (String)parm[3];
            String alias            = (parm.length>4)?(String)parm[4]:null;
            String predicate        = (parm.length>5)?(String)parm[5]:null;

            //----- Create the join
            Join join = new Join(ds, joinCommand, joinType);
            // A null or blank filter or alias is skipped, so a caller can pass null to reach later
            // positions; alias "p" gives the slave columns the prefix "p.".
            if (predicate!=null && !predicate.trim().equals("")) join.setJoinPredicate(new Predicate(predicate));
            if (alias!=null && !alias.trim().equals(""))
                join.setSlaveRowColumnPrefix(alias+".");

            //----- Add parameters
            for (int i=6; i<parm.length; i+=2)
            {
                String key  = (String)parm[i];
                String expr = (String)parm[i+1];
                join.addKey(key, new StringExpression(expr));
            }

            // The second source argument is null because the slave rows come from the Join's
            // command, not from a second iterator.
            Iterator newIter = new JoinIterator(iter1, null, join);
            return newIter;
        }
        catch (Exception e) {return throwException(null, e);}
    }
}
