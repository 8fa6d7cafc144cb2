package com.vellatra.jdaf.expression;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;

/**
 * Two value sets, where the first one wins: a name is looked up in the first, and only when it is
 * not there in the second. Indexes of the first set pass through unchanged; those of the second
 * are moved above the first set's range, which is 10,000,000 for a plain value set and the sum of
 * both ranges for a CascadingAdapter, so the adapters can be nested on either side and the same
 * layout always gives the same indexes. A null set counts as an empty one.
 */
public class CascadingAdapter implements ValueInterface
{
    private static final int RANGE= 10000000;

    protected ValueInterface first;
    protected ValueInterface second;
    private final int offset;
    private final int range;

    public CascadingAdapter( ValueInterface first, ValueInterface second)
    {
        this.first= first;
        this.second= second;
        offset= rangeOf( first);
        range= offset + rangeOf( second);
    }

    private static int rangeOf( ValueInterface v)
    {
        return v instanceof CascadingAdapter ? ( ( CascadingAdapter)v).range : RANGE;
    }

    public int getValueIndex( String variableName)
    {
        int ix= first == null ? -1 : first.getValueIndex( variableName);
        if( ix >= 0) return ix;
        ix= second == null ? -1 : second.getValueIndex( variableName);
        return ix >= 0 ? ix + offset : -1;
    }

    public int[] getAllIndexes()
    {
        final int[] a= first == null ? null : first.getAllIndexes();
        final int[] b= second == null ? null : second.getAllIndexes();
        final int na= a == null ? 0 : a.length;
        final int nb= b == null ? 0 : b.length;
        final int[] all= new int[ na + nb];
        for( int i= 0; i < na; i++)
            all[ i]= a[ i];
        for( int i= 0; i < nb; i++)
            all[ na + i]= b[ i] + offset;
        return all;
    }

    private ValueInterface at( int valueIndex)
    {
        return valueIndex >= offset ? second : first;
    }

    private int ix( int valueIndex)
    {
        return valueIndex >= offset ? valueIndex - offset : valueIndex;
    }

    public String getValueName( int valueIndex)
    {
        return at( valueIndex).getValueName( ix( valueIndex));
    }

    public boolean isNull( int valueIndex)
    {
        return at( valueIndex).isNull( ix( valueIndex));
    }

    public boolean isNumeric( int valueIndex)
    {
        return at( valueIndex).isNumeric( ix( valueIndex));
    }

    public boolean isBoolean( int valueIndex)
    {
        return at( valueIndex).isBoolean( ix( valueIndex));
    }

    public boolean isString( int valueIndex)
    {
        return at( valueIndex).isString( ix( valueIndex));
    }

    public boolean isTimestamp( int valueIndex)
    {
        return at( valueIndex).isTimestamp( ix( valueIndex));
    }

    public boolean isGeometry( int valueIndex)
    {
        return at( valueIndex).isGeometry( ix( valueIndex));
    }

    public boolean isUserDefined( int valueIndex)
    {
        return at( valueIndex).isUserDefined( ix( valueIndex));
    }

    public String getStringValue( int valueIndex)
    {
        return at( valueIndex).getStringValue( ix( valueIndex));
    }

    public double getDoubleValue( int valueIndex)
    {
        return at( valueIndex).getDoubleValue( ix( valueIndex));
    }

    public boolean getBooleanValue( int valueIndex)
    {
        return at( valueIndex).getBooleanValue( ix( valueIndex));
    }

    public Timestamp getTimestampValue( int valueIndex)
    {
        return at( valueIndex).getTimestampValue( ix( valueIndex));
    }

    public Geometry getGeometryValue( int valueIndex)
    {
        return at( valueIndex).getGeometryValue( ix( valueIndex));
    }

    public Object getUserDefinedValue( int valueIndex)
    {
        return at( valueIndex).getUserDefinedValue( ix( valueIndex));
    }
}
