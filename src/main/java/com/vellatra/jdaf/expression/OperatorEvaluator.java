package com.vellatra.jdaf.expression;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;

/**
 * The standard operators. OR, AND and NOT take booleans; the relational operators go to
 * ValueSymbol.compareTo, so the left operand's type decides how both sides are compared. '+' adds
 * numbers and joins text when either side is a string; '-', '*' and '/' take numbers. A NULL
 * operand makes an arithmetic result NULL. Operator ids this class does not know go to
 * operatorBinaryUSERDEFINED, which a subclass overrides for its own operators.
 */
public class OperatorEvaluator implements OperatorEvaluatorInterface
{
    public void operatorBinary( int operatorId, ValueSymbol a, ValueSymbol b, ValueInterface externalValues, Literal resultLiteral)
        throws ExprException
    {
        switch( operatorId)
        {
        case Symbol.OR:
            resultLiteral.set( a.getBooleanValue( externalValues) | b.getBooleanValue( externalValues));
            break;
        case Symbol.AND:
            resultLiteral.set( a.getBooleanValue( externalValues) & b.getBooleanValue( externalValues));
            break;
        case Symbol.EQ:
        case Symbol.NE:
        case Symbol.LT:
        case Symbol.LE:
        case Symbol.GT:
        case Symbol.GE:
        case Symbol.LIKE:
            resultLiteral.set( a.compareTo( operatorId, b, externalValues));
            break;
        case Symbol.PLUS:
            if( a.isString( externalValues) || b.isString( externalValues))
            {
                if( a.isNull( externalValues) || b.isNull( externalValues))
                    resultLiteral.set( ( String)null);
                else
                    resultLiteral.set( toStringValue( a, externalValues) + toStringValue( b, externalValues));
                break;
            }
            // fall through: numbers
        case Symbol.MINUS:
        case Symbol.MULT:
        case Symbol.DIV:
            if( a.isNull( externalValues) || b.isNull( externalValues))
            {
                resultLiteral.set( Double.NaN);
                break;
            }
            final double d1= a.getDoubleValue( externalValues);
            final double d2= b.getDoubleValue( externalValues);
            switch( operatorId)
            {
            case Symbol.PLUS:  resultLiteral.set( d1 + d2); break;
            case Symbol.MINUS: resultLiteral.set( d1 - d2); break;
            case Symbol.MULT:  resultLiteral.set( d1 * d2); break;
            default:
                if( d2 == 0.0) throw new ExprException( 3, "Division by zero");
                resultLiteral.set( d1 / d2);
            }
            break;
        default:
            operatorBinaryUSERDEFINED( operatorId, a, b, externalValues, resultLiteral);
        }
    }

    public void operatorUnary( int operatorId, ValueSymbol a, ValueInterface externalValues, Literal resultLiteral)
        throws ExprException
    {
        switch( operatorId)
        {
        case Symbol.NOT:
            resultLiteral.set( !a.getBooleanValue( externalValues));
            break;
        case Symbol.NEGATE:
            resultLiteral.set( a.isNull( externalValues) ? Double.NaN : -a.getDoubleValue( externalValues));
            break;
        default:
            throw new ExprException( 3, "Unknown unary operator: " + operatorId);
        }
    }

    /**
     * No user-defined operators are known here.
     */
    public void operatorBinaryUSERDEFINED( int operatorId, ValueSymbol a, ValueSymbol b, ValueInterface externalValues, Literal resultLiteral)
        throws ExprException
    {
        throw new ExprException( 3, "Unknown operator: " + operatorId);
    }

    /**
     * The text of a value: whole numbers without decimals (3.0 gives "3", 2.5 gives "2.5"),
     * booleans as "true" or "false", geometries as WKT. NULL gives null.
     */
    static String toStringValue( ValueSymbol s, ValueInterface values)
        throws ExprException
    {
        if( s.isNull( values)) return null;
        if( s.isString( values)) return s.getStringValue( values);
        if( s.isNumeric( values)) return numberToString( s.getDoubleValue( values));
        if( s.isBoolean( values)) return "" + s.getBooleanValue( values);
        if( s.isTimestamp( values))
        {
            final Timestamp t= s.getTimestampValue( values);
            return t == null ? null : t.toString();
        }
        if( s.isGeometry( values))
        {
            final Geometry g= s.getGeometryValue( values);
            return g == null ? null : g.toText();
        }
        final Object o= s.getUserDefinedValue( values);
        return o == null ? null : o.toString();
    }

    static String numberToString( double d)
    {
        if( d == Math.floor( d) && Math.abs( d) < 1e18)
            return "" + ( long)d;
        return "" + d;
    }

    /**
     * Resolves a value symbol (a variable, a literal) into a new Literal of the same type and
     * value, so it can be read without the external values.
     */
    static Literal toLiteral( ValueSymbol s, ValueInterface values)
        throws ExprException
    {
        if( s.isLiteral()) return ( Literal)s;
        if( s.isNull( values)) return new Literal();
        if( s.isBoolean( values)) return new Literal( s.getBooleanValue( values));
        if( s.isNumeric( values)) return new Literal( s.getDoubleValue( values));
        if( s.isString( values)) return new Literal( s.getStringValue( values));
        if( s.isTimestamp( values)) return new Literal( s.getTimestampValue( values));
        if( s.isGeometry( values)) return new Literal( s.getGeometryValue( values));
        return new Literal( s.getUserDefinedValue( values));
    }

    /**
     * The value as the function classes take it: String, Double, Boolean, Timestamp, Geometry,
     * another object for user-defined values, or null.
     */
    static Object toObject( ValueSymbol s, ValueInterface values)
        throws ExprException
    {
        if( s.isNull( values)) return null;
        if( s.isBoolean( values)) return Boolean.valueOf( s.getBooleanValue( values));
        if( s.isNumeric( values)) return Double.valueOf( s.getDoubleValue( values));
        if( s.isString( values)) return s.getStringValue( values);
        if( s.isTimestamp( values)) return s.getTimestampValue( values);
        if( s.isGeometry( values)) return s.getGeometryValue( values);
        return s.getUserDefinedValue( values);
    }
}
