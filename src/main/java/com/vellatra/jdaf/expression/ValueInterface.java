package com.vellatra.jdaf.expression;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;

/**
 * A set of named, typed values that an expression reads its variables from. A variable name is
 * resolved once to an index with getValueIndex; the value is then read by that index.
 */
public interface ValueInterface
{
    /**
     * Returns the index of the named value, or a negative number when the name is unknown.
     */
    public int getValueIndex( String variableName);
    public int[] getAllIndexes();
    public String getValueName( int valueIndex);

    public boolean isNull( int valueIndex);
    public boolean isNumeric( int valueIndex);
    public boolean isBoolean( int valueIndex);
    public boolean isString( int valueIndex);
    public boolean isTimestamp( int valueIndex);
    public boolean isGeometry( int valueIndex);
    public boolean isUserDefined( int valueIndex);

    public String getStringValue( int valueIndex);
    public double getDoubleValue( int valueIndex);
    public boolean getBooleanValue( int valueIndex);
    public Timestamp getTimestampValue( int valueIndex);
    public Geometry getGeometryValue( int valueIndex);
    public Object getUserDefinedValue( int valueIndex);
}
