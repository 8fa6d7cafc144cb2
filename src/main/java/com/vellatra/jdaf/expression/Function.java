package com.vellatra.jdaf.expression;

import com.vellatra.jdaf.expression.functions.FunctionInterface;
import com.vellatra.jdaf.expression.functions.IsDefined;
import com.vellatra.jdaf.expression.functions.IsDefinedAndEquals;
import com.vellatra.jdaf.expression.functions.IsDefinedAndFalse;
import com.vellatra.jdaf.expression.functions.IsDefinedAndTrue;

import java.util.Vector;

/**
 * A call of a function that a FunctionManager holds. The Lexer makes one for a name followed by
 * '('; the Parser sets the number of arguments. When evaluated, the arguments are handed to the
 * function as String, Double, Boolean, Timestamp, Geometry, user-defined objects or null, and the
 * return type the function reports decides which evaluate method is called.
 */
public class Function extends Symbol
{
    protected String name;
    protected FunctionManager funcMan;
    protected int argCount= 0;

    public Function( String name, FunctionManager funcMan)
    {
        super( FUNCTION);
        this.name= name;
        this.funcMan= funcMan;
    }

    public Symbol copy()
    {
        final Function f= new Function( name, funcMan);
        f.argCount= argCount;
        return f;
    }

    public boolean isFunction()
    {
        return true;
    }

    public String getName()
    {
        return name;
    }

    void setArgCount( int argCount)
    {
        this.argCount= argCount;
    }

    int getArgCount()
    {
        return argCount;
    }

    /**
     * The functions that test whether a value is defined take a bare variable as its name: in
     * IsDefined(shape_wkt) the argument is the text "shape_wkt", not the column's value.
     */
    protected boolean takesVariableNames( FunctionInterface f)
    {
        final String n= f.getName();
        return IsDefined.ISDEFINED.equalsIgnoreCase( n)
            || IsDefinedAndTrue.ISDEFINEDANDTRUE.equalsIgnoreCase( n)
            || IsDefinedAndFalse.ISDEFINEDANDFALSE.equalsIgnoreCase( n)
            || IsDefinedAndEquals.ISDEFINEDANDEQUALS.equalsIgnoreCase( n);
    }

    /**
     * Calls the function with the given argument symbols and stores its result in resultLiteral.
     */
    void evaluate( Vector<ValueSymbol> args, ValueInterface values, Literal resultLiteral)
        throws ExprException
    {
        final FunctionInterface f= funcMan.getFunction( name);
        if( f == null)
            throw new ExprException( 2, "Invalid function: " + name);

        final boolean byName= takesVariableNames( f);
        final Object[] parm= new Object[ args.size()];
        for( int i= 0; i < parm.length; i++)
        {
            final ValueSymbol s= args.get( i);
            if( byName && s.isVariable())
                parm[ i]= s.toVariable().getName();
            else
                parm[ i]= OperatorEvaluator.toObject( s, values);
        }

        final String type= f.getReturnType() == null ? "" : f.getReturnType().toLowerCase();
        try
        {
            if( type.equals( "double"))
                resultLiteral.set( f.evaluateDouble( parm, values));
            else if( type.equals( "boolean"))
                resultLiteral.set( f.evaluateBoolean( parm, values));
            else if( type.equals( "java.lang.string"))
                resultLiteral.set( f.evaluateString( parm, values));
            else if( type.indexOf( "timestamp") >= 0)
                resultLiteral.set( f.evaluateTimestamp( parm, values));
            else if( type.indexOf( "geometry") >= 0)
                resultLiteral.set( f.evaluateGeometry( parm, values));
            else
                resultLiteral.set( f.evaluateUserdefined( parm, values));
        }
        catch( RuntimeException e)
        {
            throw new ExprException( 3, "Error in function " + name + ": " + e, e);
        }
    }

    public String toString()
    {
        return "Function " + name + "(" + argCount + ")";
    }
}
