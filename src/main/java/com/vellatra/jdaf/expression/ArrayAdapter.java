/*
 * Serves ValueInterface from two parallel arrays: the index from getValueIndex is the position in
 * both, so callers look a name up once and then read by index. The type tests report every value
 * as a string whatever its text, and each typed getter converts the text anew on every call.
 */
package com.vellatra.jdaf.expression;

import com.vellatra.jdaf.global.StringUtil;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.sql.Timestamp;

/**
 * Text values given as two arrays, names[i] holding values[i]. Names match ignoring case. Every
 * value is a string; read as a number it is parsed, as a boolean it is true for the words
 * StringUtil.isTrue knows, as a timestamp it is read in JDBC format, as a geometry as WKT.
 */
public class ArrayAdapter implements ValueInterface
{
    /**
     * Empty by default, so a no-argument adapter finds no names and getAllIndexes is empty.
     */
    protected String[] names= new String[ 0];
    protected String[] values= new String[ 0];

    public ArrayAdapter()
    {
    }

    public ArrayAdapter( String[] names, String[] values)
    {
        setArrays( names, values);
    }

    /**
     * The arrays are stored as given, so later changes to them show through; values must be at
     * least as long as names for every index to be readable.
     */
    public void setArrays( String[] names, String[] values)
    {
        this.names= names;
        this.values= values;
    }

    public int getValueIndex( String variableName)
    {
        // The first match wins for duplicate names, and null names never match.
        for( int i= 0; i < names.length; i++)
        {
            if( names[ i] != null && names[ i].equalsIgnoreCase( variableName)) return i;
        }
        return -1;
    }

    public int[] getAllIndexes()
    {
        final int[] idx= new int[ names.length];
        for( int i= 0; i < idx.length; i++)
            idx[ i]= i;
        return idx;
    }

    public String getValueName( int valueIndex)
    {
        return names[ valueIndex];
    }

    public boolean isNull( int valueIndex)
    {
        return getStringValue( valueIndex) == null;
    }

    public boolean isNumeric( int valueIndex)
    {
        // False even for "12"; getDoubleValue still parses it.
        return false;
    }

    public boolean isBoolean( int valueIndex)
    {
        return false;
    }

    public boolean isString( int valueIndex)
    {
        return true;
    }

    public boolean isTimestamp( int valueIndex)
    {
        return false;
    }

    public boolean isGeometry( int valueIndex)
    {
        return false;
    }

    public boolean isUserDefined( int valueIndex)
    {
        return false;
    }

    public String getStringValue( int valueIndex)
    {
        return values[ valueIndex];
    }

    /**
     * Text that is no number throws NumberFormatException.
     */
    public double getDoubleValue( int valueIndex)
    {
        final String s= getStringValue( valueIndex);
        // A null value gives NaN instead of an exception; " 3.5 " gives 3.5.
        return s == null ? Double.NaN : Double.parseDouble( s.trim());
    }

    public boolean getBooleanValue( int valueIndex)
    {
        return StringUtil.isTrue( getStringValue( valueIndex));
    }

    public Timestamp getTimestampValue( int valueIndex)
    {
        final String s= getStringValue( valueIndex);
        // Expects the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...]; any other text throws
        // IllegalArgumentException.
        return s == null ? null : Timestamp.valueOf( s.trim());
    }

    public Geometry getGeometryValue( int valueIndex)
    {
        final String s= getStringValue( valueIndex);
        if( s == null) return null;
        try
        {
            // Bad WKT is rethrown unchecked, as the other getters fail.
            return new WKTReader().read( s);
        }
        catch( ParseException e)
        {
            throw new IllegalArgumentException( "Error making geometry from WKT string '" + s + "'. " + e.getMessage(), e);
        }
    }

    public Object getUserDefinedValue( int valueIndex)
    {
        // The user-defined value is the raw string.
        return getStringValue( valueIndex);
    }
}
