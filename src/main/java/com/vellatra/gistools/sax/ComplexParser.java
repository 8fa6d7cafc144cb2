package com.vellatra.gistools.sax;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses one kind of element. SAXHandler calls startElement when the element opens, reads its
 * children with the parsers of getMap(), and calls endElement with the element that receives
 * the result.
 */
public interface ComplexParser
{
	/**
	 * The parsers for the children of this parser's elements.
	 */
	public ParserMap getMap();

	public ComplexElement startElement(String elementName, Attributes attrs) throws SAXException;

	/**
	 * The value that the element stands for, built from what it collected.
	 */
	public Object parseContents(ComplexElement element) throws SAXException;

	/**
	 * Hands the element's value on to its parent.
	 */
	public void endElement(String elementName, ComplexElement element, ComplexElement parent) throws SAXException;
}
