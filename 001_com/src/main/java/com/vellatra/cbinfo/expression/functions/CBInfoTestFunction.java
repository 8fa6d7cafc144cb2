/*
 * Predicate function named CBInfoTestFunction that prints to standard output when it is created
 * and each time it is evaluated.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class CBInfoTestFunction extends AbstractPredicateFunction {
    
    private String name = "CBInfoTestFunction";

    public CBInfoTestFunction() {
        super();
        System.out.println ("[" + name + "] Creating function");
    }

    public String getName() {
        return name;
    }



    /**
     * Ignores its arguments and v and always returns true.
     */
    public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException {
        System.out.println("[" + name + "] Evaluating function");
        return true;
    }
    
}
