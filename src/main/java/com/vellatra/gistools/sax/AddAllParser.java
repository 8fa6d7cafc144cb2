package com.vellatra.gistools.sax;

import org.xml.sax.SAXException;

/**
 * For wrapper elements: the values of all children are added to the parent one by one, so the
 * wrapper itself leaves no level in the result. As the document root, the ListElement of the
 * children is the result.
 */
public class AddAllParser extends AbstractComplexParser
{
	public AddAllParser()
	{
	}

	public AddAllParser(ParserMap map)
	{
		super(map);
	}

	/**
	 * Parses only children named childName, with childParser.
	 */
	public AddAllParser(String childName, ComplexParser childParser)
	{
		getMap().put(childName, childParser);
	}

	public Object parseContents(ComplexElement element) throws SAXException
	{
		return element;
	}

	public void endElement(String elementName, ComplexElement element, ComplexElement parent) throws SAXException
	{
		ListElement le = (ListElement) element;
		for (Object o : le.getList())
			parent.add(o);
	}
}
