package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;

/**
 * This is an abstract superclass for functions. It covers a small problem: users of the FunctionInterface are forced to implement all methods always, even if they are not used. This class just builds a generic error
 * message in all not implemented methods and throws it as an ExprException.
 */

public abstract class AbstractFunction implements FunctionInterface {

    /**
     * Defaults for return types a function does not support. A subclass overrides only the
     * evaluate method that matches its getReturnType(). Each default builds its message from
     * getName().
     */
    @Override
    public double evaluateDouble(final Object[] parm, final ValueInterface valueInterface) throws ExprException {
        throw evaluationException("Returntype double not valid for function " + getName());
    }

    @Override
    public String evaluateString(final Object[] parm, final ValueInterface valueInterface) throws ExprException {
        throw evaluationException("Returntype String not valid for function " + getName());
    }

    @Override
    public boolean evaluateBoolean(final Object[] parm, final ValueInterface valueInterface) throws ExprException {
        throw evaluationException("Returntype boolean not valid for function " + getName());
    }

    @Override
    public Timestamp evaluateTimestamp(final Object[] parm, final ValueInterface valueInterface) throws ExprException {
        throw evaluationException("Returntype Timestamp not valid for function " + getName());
    }

    @Override
    public Geometry evaluateGeometry(final Object[] parm, final ValueInterface valueInterface) throws ExprException {
        throw evaluationException("Returntype Geometry not valid for function " + getName());
    }

    @Override
    public Object evaluateUserdefined(final Object[] parm, final ValueInterface valueInterface) throws ExprException {
        throw evaluationException("Returntype 'userdefined' not valid for function " + getName());
    }

    /*******************************************************************************
     * Creates an ExprException.
     ******************************************************************************/
    protected ExprException evaluationException(final String msg) {
        // Every function error carries code 3, the same code Variable uses for evaluation errors.
        return new ExprException(3, msg);
    }

    /*******************************************************************************
     * Creates an ExprException.
     ******************************************************************************/
    protected ExprException evaluationException(final String msg, final Throwable th) {
        // Like the one-argument form, but keeps the underlying failure as the cause.
        return new ExprException(3, msg, th);
    }


}
