/*
 * Holds a parser type, column name and root element name, and passes them with the given master
 * iterator to a new ParseIterator on each createIterator call.
 */
package com.vellatra.cbinfo.datasource.parse;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.ParseIterator;

public class Parse
{
	private String parserType = null;
	private String columnName = null;
	private String rootElement = null;
	
	public Parse(String parserType, String columnName, String rootElement) throws Exception
	{
		this.parserType = parserType;
		this.columnName = columnName;
		this.rootElement = rootElement;
	}
	public Iterator createIterator(Iterator masterIterator) throws Exception
	{
		return new ParseIterator(masterIterator,parserType,columnName,rootElement);
	}
}
