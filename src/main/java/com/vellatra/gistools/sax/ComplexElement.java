package com.vellatra.gistools.sax;

/**
 * What one element collects while SAXHandler reads it: the parsed values of its children and its
 * own text.
 */
public abstract class ComplexElement
{
	private StringBuilder text = null;

	public abstract void add(Object value);

	public abstract int size();

	public abstract <T> T get(int index);

	/**
	 * Called by SAXHandler with the character data found directly inside the element.
	 */
	public void appendText(char[] ch, int start, int length)
	{
		if (text == null)
			text = new StringBuilder();
		text.append(ch, start, length);
	}

	/**
	 * The element's own text, or null when the element held no character data at all.
	 */
	public String getText()
	{
		return (text != null) ? text.toString() : null;
	}
}
