package com.vellatra.jdaf.expression;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;

/**
 * The columns of a Row as expression values: a variable resolves to the column of that name (exact
 * case first, then ignoring case) and its type follows the column's type. Index 1002 past the
 * columns reads the row's number, which the function RowNum() asks for; it is -1 when the adapter
 * was made without one. A null row (an SMQL run without input) has no columns.
 */
public class RowAdapter implements ValueInterface
{
    private static final int ROWNUM_INDEX= 1002;

    protected Row row;
    protected long rowNum= -1;

    public RowAdapter( Row row)
    {
        this.row= row;
    }

    public RowAdapter( Row row, long rowNum)
    {
        this.row= row;
        this.rowNum= rowNum;
    }

    public int getValueIndex( String variableName)
    {
        return row == null ? -1 : row.metadata().columnIndex( variableName);
    }

    public int[] getAllIndexes()
    {
        final int[] idx= new int[ row == null ? 0 : row.size()];
        for( int i= 0; i < idx.length; i++)
            idx[ i]= i;
        return idx;
    }

    public String getValueName( int valueIndex)
    {
        return row.metadata().column( valueIndex).getName();
    }

    protected Column col( int valueIndex)
    {
        return row.column( valueIndex);
    }

    public boolean isNull( int valueIndex)
    {
        final Column c= col( valueIndex);
        return c.isNull() || c.isIndicatedNull();
    }

    public boolean isNumeric( int valueIndex)
    {
        return col( valueIndex).isNumeric();
    }

    public boolean isBoolean( int valueIndex)
    {
        return col( valueIndex).isBoolean();
    }

    public boolean isString( int valueIndex)
    {
        return col( valueIndex).isAlfanumeric();
    }

    public boolean isTimestamp( int valueIndex)
    {
        return col( valueIndex).isTimestamp();
    }

    public boolean isGeometry( int valueIndex)
    {
        return col( valueIndex).isGeometry();
    }

    /**
     * Columns of any other type (binary, object) are user-defined values.
     */
    public boolean isUserDefined( int valueIndex)
    {
        final Column c= col( valueIndex);
        return !( c.isNumeric() || c.isBoolean() || c.isAlfanumeric() || c.isTimestamp() || c.isGeometry());
    }

    public String getStringValue( int valueIndex)
    {
        return col( valueIndex).toString();
    }

    public double getDoubleValue( int valueIndex)
    {
        if( valueIndex == ROWNUM_INDEX && ( row == null || valueIndex >= row.size()))
            return rowNum;
        return col( valueIndex).toDouble();
    }

    public boolean getBooleanValue( int valueIndex)
    {
        return col( valueIndex).toBoolean();
    }

    public Timestamp getTimestampValue( int valueIndex)
    {
        return col( valueIndex).toTimestamp();
    }

    public Geometry getGeometryValue( int valueIndex)
    {
        return col( valueIndex).toGeometry();
    }

    public Object getUserDefinedValue( int valueIndex)
    {
        return col( valueIndex).toObject();
    }
}
