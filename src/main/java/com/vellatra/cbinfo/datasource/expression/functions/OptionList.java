/*
 * Builds a two-column string dataset of code values and display names by passing the arguments to
 * List2ds. A fixed metadata string is added in front of them.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class OptionList extends List2ds
{
    public OptionList() {super("OptionList");}
    @Override
    public Object evaluateUserdefined(Object parm[], ValueInterface v) throws ExprException
    {
        validate(parm, 2, "codevalue1, displayname1 [, codevalue2, displayname2 ...]");
        try
        {
            //----- Prepend the row metadata
            Object[] p2 = new Object[parm.length+1];
            // With this metadata, the arguments "A", "Alpha", "B", "Beta" become two rows, the
            // first with value A and displayname Alpha.
            p2[0] = "value:string,displayname:string";
            for (int i=1; i<p2.length; i++)
                p2[i] = parm[i-1];

            return super.evaluateUserdefined(p2, v);
        }
        catch (Exception e) {return throwException(null, e);}
    }
}
