package com.vellatra.gistools.sax;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the parsed values of an element's children in document order.
 */
public class ListElement extends ComplexElement
{
	protected List<Object> results = new ArrayList<Object>();

	public void add(Object value)
	{
		results.add(value);
	}

	public int size()
	{
		return results.size();
	}

	@SuppressWarnings("unchecked")
	public <T> T get(int index)
	{
		return (T) results.get(index);
	}

	public List<Object> getList()
	{
		return results;
	}
}
