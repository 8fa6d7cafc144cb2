package com.vellatra.cbinfo.servlet.adminservlet;

/** A command button that opens its command URL in a new window.
 */
public class NewWindowButton extends CommandButton
{
	// ------------------------------------------------------------------------
	// Constructors

	/** Create a button that opens the given URL in a new window. */
	public NewWindowButton (String title, String tooltip, String url)
	{
		super(title, tooltip, url);
	}

	// ------------------------------------------------------------------------
	// Instance methods

	@Override
	public String genHtml (String tab)
	{
		StringBuilder sb = new StringBuilder();
		// The command URL is escaped for a double-quoted JavaScript string because it sits inside
		// window.open("...") in the onclick attribute.
		String command = "window.open(\"" + HtmlUtils.javascriptstringescapedouble(getCommand()) + "\")";
		// The button's value carries the tab argument. The title is escaped separately when
		// written as the button text.
		AVP[] attr = {
			new AVP("type", "button"),
			new AVP("name", "command"),
			new AVP("value", tab),
			new AVP("title", tooltip),
			new AVP("onclick", command),
		};

		HtmlUtils.genHtmlElement(sb, "button", attr);
		sb.append(HtmlUtils.htmlescape(getTitle()));
		sb.append("</button>");
		return sb.toString();
	}
}
