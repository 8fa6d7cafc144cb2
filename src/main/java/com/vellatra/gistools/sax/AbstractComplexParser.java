package com.vellatra.gistools.sax;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A parser that collects its children in a ListElement and adds its own value to the parent.
 */
public abstract class AbstractComplexParser implements ComplexParser
{
	private final ParserMap map;

	public AbstractComplexParser()
	{
		this(new ParserMap());
	}

	/**
	 * The map may be shared with other parsers.
	 */
	public AbstractComplexParser(ParserMap map)
	{
		this.map = map;
	}

	public ParserMap getMap()
	{
		return map;
	}

	public ComplexElement startElement(String elementName, Attributes attrs) throws SAXException
	{
		return new ListElement();
	}

	/**
	 * A null value adds nothing to the parent.
	 */
	public void endElement(String elementName, ComplexElement element, ComplexElement parent) throws SAXException
	{
		Object o = parseContents(element);
		if (o != null)
			parent.add(o);
	}
}
