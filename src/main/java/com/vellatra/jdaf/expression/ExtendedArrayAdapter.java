/*
 * Shows a two-dimensional table of doubles as named numeric values. The constructor lays the names
 * out row by row, so index = suffix row * columnCount + column, and getDoubleValue turns an index
 * back into row and column by division and remainder.
 */
package com.vellatra.jdaf.expression;

/**
 * Numbers of a table, values[i][h] named name[h] + "_" + suffix[i]; for example the statistics
 * "area_sum" and "area_count" of the column area. NaN is NULL.
 */
public class ExtendedArrayAdapter extends ArrayAdapter
{
    protected double[][] numbers;
    protected int columnCount;

    public ExtendedArrayAdapter( String[] name, String[] suffix, double[][] values)
    {
        numbers= values;
        columnCount= name.length;
        names= new String[ suffix.length * name.length];
        for( int i= 0; i < suffix.length; i++)
            for( int h= 0; h < name.length; h++)
                names[ i * columnCount + h]= name[ h] + "_" + suffix[ i];
    }

    public boolean isNull( int valueIndex)
    {
        return Double.isNaN( getDoubleValue( valueIndex));
    }

    public boolean isNumeric( int valueIndex)
    {
        return true;
    }

    public boolean isString( int valueIndex)
    {
        return false;
    }

    public double getDoubleValue( int valueIndex)
    {
        return numbers[ valueIndex / columnCount][ valueIndex % columnCount];
    }

    public String getStringValue( int valueIndex)
    {
        final double d= getDoubleValue( valueIndex);
        // NaN gives null text rather than "NaN".
        return Double.isNaN( d) ? null : OperatorEvaluator.numberToString( d);
    }
}
