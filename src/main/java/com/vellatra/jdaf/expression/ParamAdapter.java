package com.vellatra.jdaf.expression;

import com.vellatra.jdaf.global.JDAFParam;

import java.util.Vector;

/**
 * The configuration parameters as text values: a variable such as cbinfo.locale reads the
 * parameter of that name, with its [name] references expanded. A parameter without a value is
 * not defined. Indexes come from one table of names shared by all ParamAdapters, so a variable
 * keeps the right index from one ParamAdapter to the next.
 */
public class ParamAdapter extends ArrayAdapter
{
    private static final Vector<String> paramNames= new Vector<String>();

    protected JDAFParam param;

    public ParamAdapter( JDAFParam param)
    {
        this.param= param;
    }

    public int getValueIndex( String variableName)
    {
        if( variableName == null || param.getLocalStringValue( variableName) == null) return -1;
        synchronized( paramNames)
        {
            int i= paramNames.indexOf( variableName);
            if( i < 0)
            {
                paramNames.add( variableName);
                i= paramNames.size() - 1;
            }
            return i;
        }
    }

    public int[] getAllIndexes()
    {
        final Vector<String> v= param.getLocalNames();
        final Vector<Integer> found= new Vector<Integer>();
        for( int i= 0; i < v.size(); i++)
        {
            final int ix= getValueIndex( v.get( i));
            if( ix >= 0) found.add( Integer.valueOf( ix));
        }
        final int[] idx= new int[ found.size()];
        for( int i= 0; i < idx.length; i++)
            idx[ i]= found.get( i).intValue();
        return idx;
    }

    public String getValueName( int valueIndex)
    {
        return paramNames.get( valueIndex);
    }

    public String getStringValue( int valueIndex)
    {
        return param.getLocalStringValue( paramNames.get( valueIndex));
    }
}
