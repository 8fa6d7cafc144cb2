package com.vellatra.cbinfo.servlet.adminservlet;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * This class provides code for manipulating strings and creating
 * equivalent text for display in HTML pages.
 *
 */
public class HtmlUtils {
	/**
	 * Static helpers only; the private constructor keeps the class from being instantiated
	 * elsewhere.
	 */
	private HtmlUtils() {
	}

	/**
	 * The string that opens an XML CDATA section ("&lt;![CDATA[").
	 */
	public static String CDATA_START = "<![CDATA[";
	/**
	 * The string that closes an XML CDATA section ("]]&gt;").
	 */
	public static String CDATA_END = "]]>";

	/**
	 * Used as the title of the filter form and escaped there by attrescape; the matching itself is
	 * done by RowListUtils.filterRowList.
	 */
	public static final String filterToolTipText = "Show only rows containing the specified string. If the search string contains "
			+ "uppercase characters the "
			+ "search is exact, otherwise case is ignored.  Prefix by \'!\' to show all lines that DON\'T contain "
			+ "the specified string.  Prefix by \'=\' to do a case-sensitive search for a lowercase string.  Prefix by"
			+ " '\\\' to do a literal search for initial \'!\' or \'=\'.";

	/**
	 * Escape (replace) <, > and &amp; with equivalents before displaying in an
	 * HTML pre block.
	 *
	 * @param str     string to escape
	 * @return escaped string
	 */
	public static String htmlescape_old(String str) {
		// Gives the same output as htmlescape but appends one char at a time instead of whole
		// runs.
		assert (str != null);
		int escapechars = 0;

		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '<' || str.charAt(i) == '>' || str.charAt(i) == '&') {
				escapechars++;
			}
		}
		if (escapechars == 0) {
			return str;
		}

		StringBuilder sb = new StringBuilder(str.length() + escapechars * 4);
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '<') {
				sb.append("&lt;");
			} else {
				if (str.charAt(i) == '>') {
					sb.append("&gt;");
				} else {
					if (str.charAt(i) == '&') {
						sb.append("&amp;");
					} else {
						sb.append(str.charAt(i));
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * A second version of htmlescape. Escape (replace) <, > and &amp; with equivalents before displaying in an
	 * HTML pre block.  Runs of characters that need no escaping are copied
	 * as whole substrings.
	 *
	 * @param str     string to escape
	 * @return escaped string
	 */
	public static String htmlescape(String str) {
		assert(str != null);
		int escapechars = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '<' || str.charAt(i) == '>' || str.charAt(i) == '&') {
				escapechars++;
			}
		}
		// The same instance is returned when nothing needs escaping, so the common case allocates
		// nothing.
		if (escapechars == 0) {
			return str;
		}

		// Each escape adds at most four chars ("&amp;" replaces one), so this capacity is never
		// exceeded.
		StringBuilder sb = new StringBuilder(str.length() + escapechars * 4);
		// The inner loop copies each run of plain characters as one substring, and the outer i++
		// steps past the special character emitted below. Example: "a<b" gives "a", "&lt;", "b",
		// so "a&lt;b".
		for (int i = 0; i < str.length(); i++) {
			final int start = i;
			for (; i < str.length() && str.charAt(i) != '<' && str.charAt(i) != '>' && str.charAt(i) != '&'; i++);
			if (i > start) {
				sb.append(str.substring(start, i));
			}
			// Stop once the run reaches the end; otherwise charAt below would read past the
			// string.
			if (i >= str.length()) break;
			if (str.charAt(i) == '<') {
				sb.append("&lt;");
			} else if (str.charAt(i) == '>') {
				sb.append("&gt;");
			} else if (str.charAt(i) == '&') {
				sb.append("&amp;");
			}
		}
		return sb.toString();
	}

	/**
	 * Escape (replace) <, > and &amp; with equivalents before displaying in
	 * an XML document.  If more than four such characters are found, the
	 * entire string is placed in a CDATA section instead.
	 *
	 * @param str     string to escape
	 * @return escaped string
	 */
	public static String xmlescape(String str) {
		assert (str != null);
		int escapechars = 0;

		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '<' || str.charAt(i) == '>' || str.charAt(i) == '&') {
				// Counting stops at the fifth special character, and the whole string then goes
				// into CDATA, so at most four entities are ever written inline.
				if (++escapechars > 4) {
					// change escape mode
					return HtmlUtils.cdataencode(str);
				}
			}
		}
		if (escapechars == 0) {
			return str;
		}

		StringBuilder sb = new StringBuilder(str.length() + escapechars * 4);
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '<') {
				sb.append("&lt;");
			} else {
				if (str.charAt(i) == '>') {
					sb.append("&gt;");
				} else {
					if (str.charAt(i) == '&') {
						sb.append("&amp;");
					} else {
						sb.append(str.charAt(i));
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * If the argument contains one or more of the characters '<' or '&amp;',
	 * it is put into a single CDATA section, otherwise it is returned
	 * unchanged.  It is used for embedding without escaping any html or
	 * other characters in an XML container tag.
	 *
	 * @param str string to escape
	 * @return escaped string
	 */
	public static String cdataescape(String str) {
		assert (str != null);
		for (int i = 0; i < str.length(); i++) {
			// A lone '>' does not trigger CDATA; only '<' and '&' do.
			if (str.charAt(i) == '<' || str.charAt(i) == '&') {
				return HtmlUtils.cdataencode(str);
			}
		}
		return str;
	}

	/**
	 * Places str in a CDATA section so that it could be embedded in an XML
	 * container tag or HTML block without the need to escape any
	 * html or other characters.
	 *
	 * If there is a "]]&gt;" string within the str parameter, two or more
	 * CDATA sections will be generated.
	 */
	public static String cdataencode(String str) {
		assert (str != null);
		int idx;
		int last;

		StringBuilder sb =
				new StringBuilder(str.length() + CDATA_START.length() + CDATA_END.length());
		sb.append(CDATA_START);
		// Each "]]>" in the input is split across two sections: "]]" ends one and ">" starts the
		// next, so no section contains its own terminator. Example: "a]]>b" gives
		// "<![CDATA[a]]]]><![CDATA[>b]]>".
		for (last = 0; (idx = str.indexOf("]]>", last)) >= 0; last = idx + 3) {
			sb.append(str.substring(last, idx + 2));
			sb.append(CDATA_END);
			sb.append(CDATA_START);
			sb.append('>');
		}
		sb.append(str.substring(last));
		sb.append(CDATA_END);
		return sb.toString();
	}

	/**
	 * Escape (replace) &quot; and &amp; with equivalents before displaying in an
	 * HTML tag argument.
	 *
	 * @param str     string to escape
	 * @return escaped string
	 */
	public static String attrescape(String str) {
		assert (str != null);
		int escapechars = 0;

		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '"' || str.charAt(i) == '&') {
				escapechars++;
			}
		}

		if (escapechars == 0) {
			return str;
		}

		// Six chars per escape is enough for "&quot;", the longer of the two replacements.
		StringBuilder sb = new StringBuilder(str.length() + escapechars * 6);
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '"') {
				sb.append("&quot;");
			} else {
				if (str.charAt(i) == '&') {
					sb.append("&amp;");
				} else {
					sb.append(str.charAt(i));
				}
			}
		}
		return sb.toString();
	}

	public static String wrapTag(String tag, String value) {
		assert (tag != null);
		assert (value != null);
		// Only the value is escaped; tag is inserted as is, so it must be a plain tag name.
		return '<' + tag + '>' + htmlescape(value) + '<' + '/' + tag + '>';
	}

	public static String wrapTagLn(String tag, String text) {
		assert (tag != null);
		assert (text != null);
		return '<' + tag + '>' + htmlescape(text) + '<' + '/' + tag + '>' + '\n';
	}

	public static String wrapTag(String tag, String text, String append) {
		assert (tag != null);
		assert (text != null);
		assert (append != null);
		return '<' + tag + '>' + htmlescape(text) + '<' + '/' + tag + '>' + append;
	}

	public static String makeLink(String url) {
		assert (url != null);
		return HtmlUtils.makeLink(url, null);
	}

	public static String makeLink(String url, String text) {
		assert (url != null);
		return HtmlUtils.makeLink(url, text, null);
	}

	/**
	 * Make an HTML link with the supplied arguments
	 *
	 * @param url         for the link
	 * @param text        for the link
	 * @param attributes  additional attributes for link e.g. class="myClass"
	 */
	public static String makeLink(String url, String text, String attributes) {
		assert (url != null);
		if (text == null) {
			text = url;
		}
		// text falls back to the URL and is escaped here, so makeLink takes plain text while
		// makeLinkRaw takes ready HTML.
		return makeLinkRaw(url, HtmlUtils.htmlescape(text), attributes);
	}

	public static String makeLinkRaw(String url, String text, String attributes) {
		assert (url != null);
		if (text == null) {
			text = url;
		}
		// The URL is attribute-escaped, but attributes and text are inserted as given.
		attributes = (attributes == null) ? "" : ' ' + attributes;
		return "<a href=\"" + HtmlUtils.attrescape(url) + '"' + attributes + '>' + text + "</a>";
	}

	public static String makeLinkTooltip(String url, String text, String tooltip) {
		assert (url != null);
		assert (tooltip != null);

		// Only the tooltip is escaped into the title attribute; text is handled as makeLink or
		// makeLinkRaw handles it.
		String attributes = "title=\"" + HtmlUtils.attrescape(tooltip) + '"';

		return HtmlUtils.makeLink(url, text, attributes);
	}

	public static String makeLinkTooltipRaw(String url, String text, String tooltip) {
		assert (url != null);
		assert (tooltip != null);

		String attributes = "title=\"" + HtmlUtils.attrescape(tooltip) + '"';

		return HtmlUtils.makeLinkRaw(url, text, attributes);
	}

	/**
	 * Both scroll box markers are plain newlines, so wrapping in a scroll box only adds line
	 * breaks.
	 */
	public static String beginScrollBox() {
		return "\n";
	}

	public static String endScrollBox() {
		return "\n";
	}

	public static String beginPreBlock() {
		return "<pre>\n";
	}

	public static String endPreBlock() {
		return "\n</pre>\n";
	}

	public static String beginScrollBoxPre() {
		return beginScrollBox() + beginPreBlock();
	}

	public static String endScrollBoxPre() {
		return endPreBlock() + endScrollBox();
	}

	/**
	 * Wraps the given text in an html preformatted block.
	 * The entire text must be escaped for display in HTML and newlines must
	 * be preserved
	 *
	 * @param text text to wrap
	 */
	public static String wrapTextInPreBlock(String text) {
		return beginPreBlock() + HtmlUtils.htmlescape(text) + endPreBlock();
	}

	/**
	 * Wraps the given text in an html preformatted block inside a scroll box.
	 * The entire text must be escaped for display in HTML and newlines must
	 * be preserved.
	 *
	 * @param text text to wrap
	 */
	public static String wrapTextInScrollBoxPre(String text) {
		return beginScrollBoxPre() + HtmlUtils.htmlescape(text) + endScrollBoxPre();
	}

	/**
	 * Wraps the given HTML in a html scroll box.
	 *
	 * @param text text to wrap
	 */
	public static String wrapHtmlInScrollBox(String text) {
		return beginScrollBox() + text + endScrollBox();
	}

	/**
	 * Wraps the given HTML in an html preformatted block inside an html
	 * scroll box.
	 * The newlines must be preserved.
	 *
	 * @param text text to wrap
	 */
	public static String wrapHtmlInScrollBoxPre(String text) {
		// Unlike wrapTextInScrollBoxPre, text is not escaped here; callers must pass ready HTML.
		return beginScrollBoxPre() + text + endScrollBoxPre();
	}

	public static StringBuilder genFilterForm(HttpServletRequest servreq, StringBuilder sb) {
		return HtmlUtils.genFilterForm(servreq, true, sb);
	}

	public static StringBuilder genFilterFormNoFocus(HttpServletRequest servreq,
													 StringBuilder sb) {
		return HtmlUtils.genFilterForm(servreq, false, sb);
	}

	public static StringBuilder genFilterForm(HttpServletRequest servreq, boolean focus,
											  StringBuilder sb) {
		assert (servreq != null);
		assert (sb != null);
		// A GET form with an empty action submits back to the current URL; the other request
		// parameters ride along as hidden fields, and the current filter text is shown again.
		AVP[] form = new AVP[]{
				new AVP("name", "filterform"),
				new AVP("method", "GET"),
				new AVP("action", ""),
				new AVP("title", filterToolTipText)};
		HtmlUtils.genHtmlElement(sb, "form", form);
		sb.append('\n');
		// filter is excluded because it is the visible text field below; otherwise it would be
		// submitted twice.
		HtmlUtils.genHiddenInputFields(sb, servreq, "filter");
		String filter = servreq.getParameter("filter");
		// A missing filter shows an empty field; a null value would make genHtmlElement drop the
		// value attribute entirely.
		if (filter == null) {
			filter = "";
		}
		sb.append("   ");
		AVP[] input = new AVP[]{
				new AVP("name", "filter"),
				new AVP("type", "text"),
				new AVP("size", "40"),
				new AVP("value", filter)};
		HtmlUtils.genHtmlElement(sb, "input", input);
		sb.append('\n');

		sb.append("   ");
		AVP[] button = new AVP[]{
				new AVP("type", "submit"),
				new AVP("class", "myButton")};
		HtmlUtils.genHtmlElement(sb, "button", button);
		sb.append("Filter");
		sb.append("</button>\n");

		sb.append("   ");

		String command = QueryStringEncoder.genNewQueryString(servreq, null, "filter");

		button = new AVP[]{
				new AVP("type", "button"),
				new AVP("class", "myButton"),
				new AVP("value", "Clear filter"),
				new AVP("title", "Clear filter text"),
				new AVP("onclick", "docommand('" + command + "')")};
		HtmlUtils.genHtmlElement(sb, "input", button);
		sb.append("\n</form>\n");
		// The focus script depends on the form name "filterform" and the input name "filter" set
		// above.
		if (focus) {
			sb.append("<script type=\"text/javascript\">\n");
			sb.append("   document.filterform.filter.focus();\n");
			sb.append("</script>\n");
		}
		return sb;
	}

	public static StringBuilder genHtmlElement(StringBuilder sb, String tag, String append,
											   AVP... attributes) {
		return genHtmlElement(sb, tag, attributes).append(append);
	}

	public static StringBuilder genHtmlElementLn(String tag, AVP[] attributes, StringBuilder sb) {
		return genHtmlElement(sb, tag, attributes).append('\n');
	}

	public static StringBuilder genHtmlElementLn(StringBuilder sb, String tag,
												 AVP... attributes) {
		return genHtmlElement(sb, tag, attributes).append('\n');
	}

	public static StringBuilder genHtmlElement(StringBuilder sb, String tag, AVP... attributes) {
		assert (sb != null);
		assert (tag != null);
		assert (attributes != null);
		sb.append('<');
		sb.append(tag);
		for (int i = 0; i < attributes.length; i++) {
			// Attributes with a null value are left out, which is how an optional one such as a
			// null tooltip disappears. Values are escaped with attrescape; names are inserted as
			// is.
			if (attributes[i].getValue() != null) {
				sb.append(' ');
				sb.append(attributes[i].getAttribute());
				sb.append("=\"");
				sb.append(HtmlUtils.attrescape(attributes[i].getValue()));
				sb.append('"');
			}
		}
		sb.append('>');
		return sb;
	}

	/**
	 * Generate a button with title that executes the statement onclick.
	 *
	 * @return the generated html for the button not html escaped
	 */
	public static String genButtonOnclick(String id, String title, String onclick) {
		return genButtonOnclick(id, title, onclick, null);
	}

	public static String genButtonOnclick(String id, String title, String onclick,
										   String tooltip) {
		return genButtonOnclick(id, title, onclick, tooltip, "myButton");
	}

	public static String genButtonOnclick(String id, String title, String onclick,
										   String tooltip, String classname) {
		// A null id, tooltip or class produces no attribute at all; title becomes the button's
		// value label.
		AVP[] attr = new AVP[]{new AVP("type", "button"), new AVP("id", id), new AVP("class", classname),
				new AVP("value", title), new AVP("title", tooltip), new AVP("onclick", onclick)};
		return HtmlUtils.genHtmlElement(new StringBuilder(), "input", attr).toString();
	}

	/**
	 * Generate a button with title that executes the URL command using
	 * docommand
	 *
	 * @return the generated html for the button not html escaped
	 */
	public static String genButtonCommand(String id, String title, String command) {
		return genButtonCommand(id, title, command, null);
	}

	public static String genButtonCommand(String id, String title, String command, String tooltip) {
		return HtmlUtils.genButtonOnclick(id, title, "docommand('" + command + "')", tooltip);
	}

	/**
	 * Generate a button with title that executes the URL href using href
	 *
	 * @return the generated html for the button not html escaped
	 */
	public static String genButtonHref(String id, String title, String href) {
		return genButtonHref(id, title, href, null);
	}

	public static String genButtonHref(String id, String title, String href, String tooltip) {
		return HtmlUtils.genButtonOnclick(id, title, "href('" + href + "')", tooltip);
	}

	public static String genBackButton() {
		return genBackButton(null, null);
	}

	public static String genBackButton(String title, String tooltip) {
		if (title == null) {
			title = "Back";
		}

		if (tooltip == null) {
			tooltip = "Go back to previous page";
		}

		return HtmlUtils.genButtonOnclick("goback", title, "goback()", tooltip);
	}

	public static StringBuilder genHtmlSelect(StringBuilder sb, String id, int selected,
											   String... options) {
		return genHtmlSelect(sb, id, selected, options, null);
	}

	public static StringBuilder genHtmlSelect(StringBuilder sb, String id, int selected,
											   String[] options, String[] optionnames) {
		assert (sb != null);
		assert (id != null);
		assert (options != null);
		assert (options.length > 0);
		// selected may equal options.length, which marks no option as selected.
		assert (selected >= 0 && selected <= options.length) : "parameter " + "selected(" +
				selected + ") " + "out of " +
				"range";
		if (optionnames != null) {
			assert (options.length == optionnames.length);
		}

		HtmlUtils.genHtmlElementLn(sb, "select", new AVP("id", id));
		// With optionnames, options are the submitted values and optionnames the shown labels;
		// without them, each option's text serves as both.
		if (optionnames != null) {
			for (int i = 0; i < options.length; i++) {
				if (i == selected) {
					sb.append(
							"   <option " + "value=\"" + HtmlUtils.attrescape(options[i]) + "\" " +
									"selected" +
									"=\"selected\">");
				} else {
					sb.append("   <option value=\"" + HtmlUtils.attrescape(options[i]) + "\">");
				}
				sb.append(HtmlUtils.htmlescape(optionnames[i]));
				sb.append("</option>\n");
			}
		} else {
			for (int i = 0; i < options.length; i++) {
				if (i == selected) {
					sb.append("   <option" + " " + "selected=\"true\"" + ">");
				} else {
					sb.append("   <option" + ">");
				}
				sb.append(HtmlUtils.htmlescape(options[i]));
				sb.append("</option>\n");
			}
		}
		sb.append("</select>\n");
		return sb;
	}

	/**
	 * Generates hidden input elements including each parameter in servreq
	 * unless it is listed in exclude
	 *
	 * @param servreq http request including parameters
	 * @param sb      StringBuilder to fill in generated html
	 */
	public static StringBuilder genHiddenInputFields(StringBuilder sb, HttpServletRequest servreq,
													  String... exclude) {
		assert (servreq != null);
		assert (exclude != null);
		assert (sb != null);
		// Only the first value of a repeated parameter is carried over, since getParameter returns
		// the first.
		Enumeration<String> params = servreq.getParameterNames();
		while (params.hasMoreElements()) {
			String param = params.nextElement();
			boolean found = false;
			for (String s : exclude) {
				if (param.equals(s)) {
					found = true;
				}
			}
			if (found) {
				continue;
			}
			sb.append("   ");
			AVP[] input = new AVP[]
					{new AVP("name", param),
							new AVP("type", "hidden"),
							new AVP("value", servreq.getParameter(param))};
			HtmlUtils.genHtmlElementLn("input", input, sb);
		}
		return sb;
	}
}
