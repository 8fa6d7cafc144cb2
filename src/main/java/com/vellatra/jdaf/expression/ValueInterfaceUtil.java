package com.vellatra.jdaf.expression;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.HashSet;
import java.util.Vector;

public class ValueInterfaceUtil
{
    /**
     * Copies the named values of a value set into a new Row, one column each, typed as the value
     * is (boolean, double, string, timestamp, geometry, or object for the rest). Where a name
     * occurs twice, as in a CascadingAdapter, the first wins; values without a name are left out.
     * A null value set gives null.
     */
    public static Row createRow( ValueInterface values)
    {
        if( values == null) return null;
        final int[] all= values.getAllIndexes();
        final RowMetadata rm= new RowMetadata();
        final Vector<Integer> idx= new Vector<Integer>();
        final HashSet<String> seen= new HashSet<String>();
        for( int i= 0; all != null && i < all.length; i++)
        {
            final String name= values.getValueName( all[ i]);
            if( name == null || !seen.add( name.toLowerCase())) continue;
            final int ix= all[ i];
            int type= 10;
            if( values.isBoolean( ix)) type= 1;
            else if( values.isNumeric( ix)) type= 2;
            else if( values.isString( ix)) type= 5;
            else if( values.isTimestamp( ix)) type= 6;
            else if( values.isGeometry( ix)) type= 9;
            rm.add( new ColumnMetadata( name, type));
            idx.add( Integer.valueOf( ix));
        }
        final Row r= rm.createRow();
        for( int i= 0; i < idx.size(); i++)
        {
            final int ix= idx.get( i).intValue();
            if( values.isNull( ix)) continue;
            switch( rm.column( i).getType().getIndex())
            {
            case 1: r.column( i).set( values.getBooleanValue( ix)); break;
            case 2: r.column( i).set( values.getDoubleValue( ix)); break;
            case 5: r.column( i).set( values.getStringValue( ix)); break;
            case 6: r.column( i).set( values.getTimestampValue( ix)); break;
            case 9: r.column( i).set( values.getGeometryValue( ix)); break;
            default: r.column( i).setObject( values.getUserDefinedValue( ix));
            }
        }
        return r;
    }
}
