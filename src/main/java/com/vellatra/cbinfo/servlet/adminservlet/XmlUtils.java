package com.vellatra.cbinfo.servlet.adminservlet;

/**
 * XMLUtils is a collection of methods which format XML data as strings. 
 * <p>
 * This class holds no state.
 *
 */
public class XmlUtils
{

	/**
	 * Only static helpers, so instances are never created.
	 */
	private XmlUtils(){
		// don't create XmlUtils objects
	}
	
	
	// -- XML Escaping
	/**
	 * Escape all XML special chars used as normal data. 
	 * Escape {@literal <,&} as {@literal &lt;,&amp;}. 
	 * <p>
	 * Superfluous escaping is consider ok (eg. escaping an already escaped string - for almost a robots sake). 
	 * <p>
	 * This method does not escape {@literal &gt;} chars because they are not reuired to be escaped.
	 * It is also more efficient to leave alone and this is common case for output which are numbers.
	 *
	 * @param str the String to escape.
	 * @return the escaped version of the input String
	 */
	public static String xmlescape(final String str) {
		assert str != null;
		final int escapechars = countxmlescapes(str);
		// Returns the same instance when there is nothing to escape.
		if( escapechars == 0 ) return str;
		// only alloc once
		final StringBuilder sb = new StringBuilder(str.length() + escapechars * 4); // &lt; , &amp; instead of < , &
		return _xmlescape(sb,str).toString();
	}

	/**
	 * FIXME test!
	 * Escape all XML special chars used as normal data by appending the given String to the given StringBuilder. 
	 * Escape {@literal <,&} as {@literal &lt;,&amp;}. 
	 * <p>
	 * Superfluous escaping is consider ok (eg. escaping an already escaped string - for almost a robots sake). 
	 * <p>
	 * This method does not escape {@literal &gt;} chars because they are not reuired to be escaped.
	 * It is also more efficient to leave alone and this is common case for output which are numbers.
	 *
	 * @param sb The {@link StringBuilder} to which to append the escaped String.
	 * @param str the String to escape.
	 * @return the escaped version of the input String
	 */
	public static StringBuilder xmlescape(final StringBuilder sb, final String str){
		assert str != null;
		final int escapechars = countxmlescapes(str);
		if( escapechars == 0 ) return sb.append(str);
		return _xmlescape(sb, str);
	}

	/**
	 * Copies each run of plain characters with one append, then escapes the char that stopped the
	 * run. The for loop's i++ then steps past it. No counting pass runs here.
	 */
	public static StringBuilder _xmlescape(final StringBuilder sb, final String str)
	{
		assert str != null;
		// iterate through string
		for (int i = 0; i < str.length(); i++) {
			int start,ch;
			start = i;
			while (i < str.length() &&	((ch = str.charAt(i)) != '<') && (ch != '&') ){
				i++;
			}
			if (i > start)
				sb.append(str.substring(start, i));
			// The last run reached the end of the string, so there is no special char left to
			// escape.
			if (i >= str.length())
				break;
			char c = str.charAt(i);
			// Encode using encoded entities
			if (c == '<') {
				sb.append("&lt;");
			} else if (c == '&') {
				sb.append("&amp;");
			}
		}
		return sb;
	}

	protected static int countxmlescapes(final String str)
	{
		int escapechars = 0;
		for( int i=0; i<str.length(); i++ ){
			char c = str.charAt(i);
			if( c == '<' || c == '&' ) escapechars++;
		}
		return escapechars;
	}
	
	
	/// -- CDATA
	/**
	 * Add CDATA section to an XML string. This is safe, since if the string already contains CDATA section 
	 * ends ({@literal ]]>}) this string is split into two CDATA sections.
	 * 
	 * @param str the string which might contain  {@literal ]]>} strings.
	 * @return the encoded CDATA data
	 */
	public static String cdataencode(final String str)
	{
		assert str != null;
		// probably the most common case
		if( str.indexOf('<') < 0 && str.indexOf('&') < 0 && str.indexOf(CDATA_END) < 0 ) return str;
		// Capacity covers one wrap. Each extra split from a "]]>" grows the builder.
		return _cdataencode(new StringBuilder(str.length() + CDATA_START.length() + CDATA_END.length()), str).toString();
	}
	
	/**
	 * Public and non-final: reassigning either constant changes the output of every encode call.
	 */
	public static String CDATA_START = "<![CDATA[";
	public static String CDATA_END = "]]>";
	/**
	 * Add CDATA section to an XML string. This is safe, since if the string already contains CDATA section 
	 * ends ({@literal ]]>}) this string is split into two CDATA sections.
	 * 
	 * @param str the string which might contain  {@literal ]]>} strings.
	 * @param sb the StringBuilder in which to append to.
	 * @return the modified StringBuilder with the cdataencoded str appended.
	 */
	public static StringBuilder cdataencode(StringBuilder sb, String str)
	{
		assert sb != null;
		assert str != null;
		// probably the most common case
		if( str.indexOf('<') < 0 && str.indexOf('&') < 0 && str.indexOf(CDATA_END) < 0 ) return sb.append(str);
		return _cdataencode(sb, str);
	}
	
	/**
	 * Always wraps, even an empty string, which gives "<![CDATA[]]>".
	 */
	public static StringBuilder _cdataencode(StringBuilder sb, String str)
	{
		sb.append(CDATA_START);
		int last = 0;
		int idx;
		while ((idx = str.indexOf(CDATA_END, last)) >= 0) {
		    // Appends up to and including "]]" (idx + 3 - 1), closes the section, opens a new one
		    // and emits the '>' inside it. E.g. "a]]>b" gives "<![CDATA[a]]]]><![CDATA[>b]]>".
		    sb.append(str.substring(last, idx + CDATA_END.length() - 1));
		    sb.append(CDATA_END);
		    sb.append(CDATA_START);
		    sb.append('>');
		    // The search resumes after the whole "]]>", so no terminator is handled twice.
		    last = idx + CDATA_END.length();
		}
		sb.append(str.substring(last));
		sb.append(CDATA_END);
		return sb;
	}


	// --- Attribute Escaping
	/**
	 * Escape text suitable for use inside an attribute of an XML element, e.g.
	 * {@code <xyz attr="abc&amp;'{@literal <}{@literal >}{@literal \"} ijk"/>}
	 * 
	 * <p>Do NOT escape &gt; characters for efficiency (their not needed to
	 * be escaped).}
	 * 
	 * @see #attribute(String, String)
	 * @param str
	 *            the string to escape.
	 * @return the escaped version.
	 */
	public static String attrescape(final String str)
	{
		assert str != null;
        // count the number of escapes
        final int escapechars = countattrescapes(str);
        // identity if no escaping is needed
        if( escapechars == 0 ) return str;
		// only alloc once
        final StringBuilder sb = new StringBuilder(str.length() + escapechars*6); // &lt; , &amp; , &apos; &quot; instead of < , & , ' , "
		return _attrescape(sb,str).toString();
	}

	/**
	 * Escape text suitable for use inside an attribute of an XML element, e.g.
	 * {@code <xyz attr="abc&amp;'{@literal <}{@literal >}{@literal \"} ijk"/>}
	 * 
	 * <p>Do NOT escape &gt; characters for efficiency (their not needed to
	 * be escaped).}
	 * 
	 * @see #attribute(String, String)
	 * @param sb the StringBuilder to which to append the escaped string.
	 * @param str
	 *            the string to escape.
	 * @return the escaped version.
	 */
	public static StringBuilder attrescape(final StringBuilder sb, final String str)
	{
		assert str != null;
        // count the number of escapes
        final int escapechars = countattrescapes(str);
        // identity if no escaping is needed
        if( escapechars == 0 ) return sb.append(str);
		return _attrescape(sb,str);
	}


	protected static int countattrescapes(final String str)
	{
		int escapechars = 0;
		for ( int i = 0; i < str.length(); i++) {
			final char ch = str.charAt(i);
			if( ch == '"' || ch == '\'' || ch == '<' || ch == '&' ) escapechars++;
		}
		return escapechars;
	}

	/**
	 * Escapes both quote kinds, so the result fits inside single- or double-quoted attributes.
	 * This entry point skips the counting pass.
	 */
	public static StringBuilder _attrescape(final StringBuilder sb, final String str)
	{
		for ( int i = 0; i < str.length(); i++) {
			final char ch = str.charAt(i);
			if( ch == '"' ) sb.append("&quot;");  // double quote
			else if( ch == '\'' ) sb.append("&apos;"); // single quote (apostrophe)
			// don't escape > (optimisation)
			else if( ch == '<' ) sb.append("&lt;");
			else if( ch == '&' ) sb.append("&amp;");
			else sb.append(ch);
		}
		return sb;
	}

	
	/**
	 * @see #attribute(String, String)
	 * @param name
	 * @param value
	 * @return the attribute {@code name="value"}, or an empty string if {@code value} is null
	 */
	public static String attributeNull(final String name, final String value){
		// A null value yields an empty string, so the attribute is left out entirely.
		String val;
		if( value == null ){
			val = "";
		} else {
			val = attribute(name,value);
		}
		return val;
	}

	
	/**
	 * 
	 * @see #wrapElementLn(String, String)
	 * @param name
	 * @param value
	 * @return {@code value} wrapped in {@code <name>}value{@code </name>}
	 */
	public static String wrapElement(final String name, final String value){
		assert name != null;
		assert value != null;
		// Only the value is escaped; the element name is inserted as given.
		return "<" + name + '>' + xmlescape(value) + "</" + name + '>';
	}
	
	
	/**
	 * 
	 * @see #wrapElementLn(String, String)
	 * @param name
	 * @param value
	 * @return {@code value} wrapped in {@code <name>}value{@code </name>}
	 */
	public static String wrapElementUnencoded(final String name, final String value){
		// The value is inserted without escaping, so the caller must pass text that is already
		// well-formed.
		assert name != null;
		assert value != null;
		// FIXME assert no specail chars
		return "<" + name + '>' + value + "</" + name + '>';
	}
	
	
	/**
	 * 
	 * @see #wrapElement(String, String)
	 * @param name
	 * @param value
	 * @return {@code value} wrapped in {@code <name>}value{@code </name>}\n
	 */
	public static String wrapElementLn(final String name, final String value){
		assert name != null;
		assert value != null;
		return "<" + name + '>' + xmlescape(value) + "</" + name + ">\n";
	}
	
	
	/**
	 * Build an attribute, e.g. attribute("class","redbox") --> " class=\"redbox\"". 
	 * The value is XML Escaped.
	 * @param attribute the attribute name.
	 * @param value the attribute value.
	 * @return the attribute string.
	 */
	public static String attribute(final String attribute, final String value) {
		// The leading space lets the result follow an element name directly. A null value trips
		// the assert in attrescape.
		return " " + attribute + "=\"" + attrescape(value) + "\"";
	}
	
	
}
