package com.vellatra.gistools.sax;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document with a tree of ComplexParsers. Elements are matched by local name, so
 * namespace prefixes do not matter. An element that its parent's map has no parser for is
 * skipped with everything inside it.
 */
public class SAXHandler extends DefaultHandler
{
	private static class Frame
	{
		final String name;
		final ComplexParser parser;
		final ComplexElement element;

		Frame(String name, ComplexParser parser, ComplexElement element)
		{
			this.name = name;
			this.parser = parser;
			this.element = element;
		}
	}

	private final ParserMap rootMap;

	private final ComplexElement rootParent;

	private final List<Frame> stack = new ArrayList<Frame>();

	/**
	 * Depth inside a skipped element; 0 when no element is being skipped.
	 */
	private int skipDepth = 0;

	private Object result = null;

	private SAXHandler(ParserMap rootMap, ComplexElement rootParent)
	{
		this.rootMap = rootMap;
		this.rootParent = rootParent;
	}

	/**
	 * Parses xml with the parser that map gives for its root element and returns the root's
	 * parsed contents; null when map has no parser for the root. When parent is given, the root's
	 * value is also handed to it as to any other parent.
	 */
	public static Object read(String xml, ParserMap map, ComplexElement parent) throws Exception
	{
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXHandler h = new SAXHandler(map, parent);
		f.newSAXParser().parse(new InputSource(new StringReader(xml)), h);
		return h.result;
	}

	/**
	 * The attribute's value, or defaultValue when the element has no such attribute.
	 */
	public static String getAttribute(Attributes attrs, String uri, String localName, String defaultValue)
	{
		String v = attrs.getValue(uri, localName);
		return (v != null) ? v : defaultValue;
	}

	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException
	{
		if (skipDepth > 0)
		{
			skipDepth++;
			return;
		}
		ParserMap map = stack.isEmpty() ? rootMap : stack.get(stack.size() - 1).parser.getMap();
		ComplexParser parser = (map != null) ? map.get(localName) : null;
		if (parser == null)
		{
			skipDepth = 1;
			return;
		}
		stack.add(new Frame(localName, parser, parser.startElement(localName, attrs)));
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (skipDepth == 0 && !stack.isEmpty())
			stack.get(stack.size() - 1).element.appendText(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (skipDepth > 0)
		{
			skipDepth--;
			return;
		}
		Frame f = stack.remove(stack.size() - 1);
		if (stack.isEmpty())
		{
			result = f.parser.parseContents(f.element);
			if (rootParent != null)
				f.parser.endElement(f.name, f.element, rootParent);
		}
		else
			f.parser.endElement(f.name, f.element, stack.get(stack.size() - 1).element);
	}
}
