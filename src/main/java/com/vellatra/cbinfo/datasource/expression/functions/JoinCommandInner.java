/*
 * Offers JoinCommand with an inner join and no alias. It rebuilds the argument array with
 * "innerjoin" and a null alias at positions 3 and 4, then delegates to JoinCommand's evaluation.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class JoinCommandInner extends JoinCommand
{
    public JoinCommandInner() {super("JoinCommandInner");}
    @Override
    public Object evaluateUserdefined(Object parm[], ValueInterface v) throws ExprException
    {
        validate(parm, 3, "dsexpr, ds, command [,filter [,parmname, parmvalue, ...]]");
        try
        {
            //----- Insert join type and alias after the command
            Object[] parm2 = new Object[parm.length+2];
            // The first three arguments keep their places and the rest move two slots right, so a
            // filter given at index 3 lands at index 5, where JoinCommand reads it, and key pairs
            // start at 6.
            for (int i=0; i<parm.length; i++)
                if (i<3)
                    parm2[i] = parm[i];
                else
                    parm2[i+2] = parm[i];
            parm2[3] = "innerjoin";
            // JoinCommand skips a null alias, so slave columns keep their names without a prefix.
            parm2[4] = null;    //----- Alias
            return super.evaluateUserdefined(parm2, v);
        }
        catch (Exception e) {return throwException(null, e);}
    }
}
