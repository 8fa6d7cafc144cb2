package com.vellatra.gistools.sax;

import java.util.HashMap;
import java.util.Map;

/**
 * Parsers by element local name. An element with no parser of its own takes the default parser;
 * without one, SAXHandler skips the element and everything inside it.
 */
public class ParserMap
{
	private Map<String, ComplexParser> parsers = new HashMap<String, ComplexParser>();

	private ComplexParser defaultParser = null;

	public void put(String elementName, ComplexParser parser)
	{
		parsers.put(elementName, parser);
	}

	public void setDefaultParser(ComplexParser parser)
	{
		defaultParser = parser;
	}

	public ComplexParser get(String elementName)
	{
		ComplexParser p = parsers.get(elementName);
		return (p != null) ? p : defaultParser;
	}
}
