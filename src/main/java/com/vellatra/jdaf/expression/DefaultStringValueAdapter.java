package com.vellatra.jdaf.expression;

/**
 * Gives one text value for every name, typically as the last of CascadingAdapters, so that a
 * variable no other value set defines reads this default (for instance null or "") instead of
 * failing. It lists no values of its own.
 */
public class DefaultStringValueAdapter extends ArrayAdapter
{
    protected String defaultValue;

    public DefaultStringValueAdapter( String defaultValue)
    {
        this.defaultValue= defaultValue;
    }

    public int getValueIndex( String variableName)
    {
        return 0;
    }

    public String getValueName( int valueIndex)
    {
        return null;
    }

    public String getStringValue( int valueIndex)
    {
        return defaultValue;
    }
}
