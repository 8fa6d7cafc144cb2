/*
 * Describes one admin-page button and renders it as an HTML button element whose click calls the
 * page's docommand script with a query string. The query string is built from the button's
 * command, the caller's query context and any fixed arguments. The many genHtml overloads only
 * fill in defaults and pass everything down to the five-argument version, which does all the
 * rendering. The static genHtmlButtons methods render a whole list of buttons in a row, each with
 * the same context.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import java.util.List;

public class CommandButton
{
	/**
	 * Only passed to pick the protected constructor; its value is never read.
	 */
	private static final boolean DUMMY = true;
	protected final String title;
	protected final String tooltip;
	protected final String command;
	protected final String arguments;
	/**
	 * Starts at 0 and is set only through setPrivilegeBits, not by any constructor.
	 */
	protected int privilegebits;

	public CommandButton(String title, String tooltip, String command)
	{
		this(title,tooltip,command,null,DUMMY);
		assert title != null : "Null parameter not allowed";
		assert tooltip != null : "Null parameter not allowed";
		assert command != null : "Null parameter not allowed";
	}

	public CommandButton(String title, String tooltip, String command, String arguments)
	{
		this(title,tooltip,command,arguments,DUMMY);
		assert title != null : "Null parameter not allowed";
		assert tooltip != null : "Null parameter not allowed";
		assert command != null : "Null parameter not allowed";
		assert arguments != null : "Null parameter not allowed";
	}

	/**
	 * The extra boolean gives this constructor a signature distinct from the public four-string
	 * one, so both can exist; the public ones delegate here and can check their own arguments only
	 * after the this() call.
	 */
	protected CommandButton(String title, String tooltip, String command, String arguments, boolean dummy)
	{
		assert title != null : "Null parameter not allowed";
		this.title = title;
		this.tooltip = tooltip;
		this.command = command;
		this.arguments = arguments;
	}

	public String getTitle()
	{
		return title;
	}
	public String getTooltip()
	{
		return tooltip;
	}
	public String getCommand()
	{
		return command;
	}
	public String getArguments()
	{
		return arguments;
	}
	public int getPrivilegeBits()
	{
		return privilegebits;
	}
	/**
	 * Returns this so it can be chained onto a constructor, e.g. new
	 * CommandButton(...).setPrivilegeBits(bits).
	 */
	public CommandButton setPrivilegeBits(int bits)
	{
		privilegebits = bits;
		return this;
	}

	/**
	 * The genHtml overloads default selected and disabled to false, classname to "myButton" and
	 * tooltip to getTooltip().
	 */
	public String genHtml(String querycontext)
	{
		assert querycontext != null : "Null parameter not allowed";
		return genHtml(querycontext,false);
	}
	public String genHtml(String querycontext, boolean selected)
	{
		assert querycontext != null : "Null parameter not allowed";
		return genHtml(querycontext,selected,false);
	}
	public String genHtml(String querycontext, boolean selected, boolean disabled)
	{
		assert querycontext != null : "Null parameter not allowed";
		return genHtml(querycontext,selected,"myButton",disabled);
	}
	public String genHtml(String querycontext, boolean selected, String classname)
	{
		assert querycontext != null : "Null parameter not allowed";
		assert classname != null : "Null parameter not allowed";
		return genHtml(querycontext,selected,classname,false);
	}
	public String genHtml(String querycontext, boolean selected, String classname, String tooltip)
	{
		assert querycontext != null : "Null parameter not allowed";
		assert classname != null : "Null parameter not allowed";
		return genHtml(querycontext,selected,classname, tooltip, false);
	}
	public String genHtml(String querycontext, boolean selected, String classname, boolean disabled)
	{
		assert querycontext != null : "Null parameter not allowed";
		assert classname != null : "Null parameter not allowed";
		return genHtml(querycontext,selected,classname, getTooltip(), disabled);
	}
	public String genHtml(String querycontext, boolean selected, String classname, String tooltip, boolean disabled)
	{
		assert querycontext != null : "Null parameter not allowed";
		assert classname != null : "Null parameter not allowed";
		StringBuilder sb = new StringBuilder();
		AVP[] add = new AVP[]{
				new AVP("command", getCommand())
		};
		// The command pair is encoded first, then the query context and finally the arguments are
		// appended with QueryStringEncoder.join, so arguments may be null for buttons built
		// without them.
		String command = "docommand('" + QueryStringEncoder.join(QueryStringEncoder.join(QueryStringEncoder.encode(add), querycontext), arguments) + "');";
		// For example, classname "myButton" with selected true gives the class attribute "myButton
		// selected".
		String buttonclass = selected ? (classname + " " + "selected") : classname;
		AVP[] attr;
		// The disabled variant adds a disabled attribute and uses the stored tooltip rather than
		// the tooltip parameter.
		if (disabled)
			attr = new AVP[]{
					new AVP("type", "button"),
					new AVP("class", buttonclass),
					new AVP("name", "command"),
					new AVP("value", getCommand()),
					new AVP("title", getTooltip()),
					new AVP("onclick", command),
					new AVP("disabled", "disabled")
			};
		else
			attr = new AVP[]{
					new AVP("type", "button"),
					new AVP("class", buttonclass),
					new AVP("name", "command"),
					new AVP("value", getCommand()),
					new AVP("title", tooltip),
					new AVP("onclick", command)
			};
		HtmlUtils.genHtmlElement(sb, "button", attr);
		// A selected button also shows its title in bold; the title is always HTML-escaped.
		if (selected)
			sb.append("<b>");
		sb.append(HtmlUtils.htmlescape(getTitle()));
		if (selected)
			sb.append("</b>");
		sb.append("</button>");
		return sb.toString();
	}
	public static String genHtmlButtons(String context, List<CommandButton> vec)
	{
		StringBuilder sb = new StringBuilder();
		return genHtmlButtons(sb,context,vec).toString();
	}
	/**
	 * Appends each button followed by one space; an empty list leaves sb unchanged.
	 */
	public static StringBuilder genHtmlButtons(StringBuilder sb, String context, List<CommandButton> vec)
	{
		assert sb != null : "Null parameter not allowed";
		assert context != null : "Null parameter not allowed";
		assert vec != null : "Null parameter not allowed";
		for(int i=0;i<vec.size();i++)
		{
			sb.append(vec.get(i).genHtml(context));
			sb.append(' ');
		}
		return sb;
	}
}
