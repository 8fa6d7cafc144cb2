package com.vellatra.cbinfo.servlet.adminservlet;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for handling strings containing HTML tags or text to be presented in HTML.
 */
public class HtmlUtils {

    public static final String filterToolTipText =
    "Show only rows containing the specified string. If the search string contains uppercase characters " +
    "the search is exact, otherwise case is ignored.  Prefix by '!' to show all lines that DO NOT contain " +
    "the specified string.  Prefix by '=' to do a case-sensitive search for a lowercase string.  Prefix by " +
    "'\\' to do a literal search for initial '!' or '='.";

    /** Private constructor for HtmlUtils object */
    private HtmlUtils() {}

    /**
     * Escape (entity encode) HTML element "<", ">" and & characters (but not quote) using straight unicode chars.
     * @param str String to escape
     * @return String escaped, or str if no escaping was required
     * @see #htmlescape(String)
     */
    public static String htmlescape_old(final String str) {
        assert str != null;
        int escapechars = 0;
        for (int i = 0; i < str.length(); i++) {
            final char ch = str.charAt(i);
            if (ch == '<' || ch == '>' || ch == '&') escapechars++;
        }
        if (escapechars == 0) return str;
        
        final StringBuilder sb = new StringBuilder(str.length() + escapechars * 4);
        for (int i = 0; i < str.length(); i++) {
            final char ch = str.charAt(i);
                 if (ch == '<') sb.append("&lt;");
            else if (ch == '>') sb.append("&gt;");
            else if (ch == '&') sb.append("&amp;");
            else sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Escape (entity encode) HTML element "<", and & characters (but not quote) using straight unicode chars.
     * @param str String to escape
     * @return String escaped, or str if no escaping was required
     * @see #htmlescape(String)
     */
    public static String htmlescape(final String str) {
        assert str != null;
        final int escapechars = counthtmlescapes(str);
        if (escapechars == 0) return str;
        final StringBuilder sb = new StringBuilder(str.length() + escapechars * 4);
        return _htmlescape(sb,str).toString();
    }
    
    /**
     * Escape (entity encode) HTML element "<", and & characters (but not quote) using straight unicode chars, appending result to a StringBuilder.
     * @param str String to escape
     * @return StringBuilder with str (escaped) concatenated to the current contents.
     * @see #htmlescape(String)
     */
    public static StringBuilder htmlescape(final StringBuilder sb,final String str) {
        assert sb != null;
        assert str != null;
        final int escapechars = counthtmlescapes(str);
        if (escapechars == 0) return sb.append(str);   // Nothing to escape, just append
        return _htmlescape(sb,str);
    }

    /**
     * Count number of characters requiring html escaping in a string.
     * @param str Input string to examine
     * @return  number of characters requiring html escaping in a string.
     */
    protected static int counthtmlescapes(final String str) {
        int escapechars = 0;
        for (int i = 0; i < str.length(); i++) {
            final char ch = str.charAt(i);
            if (ch == '<' || ch == '&') {
                escapechars++;
            }
        }
        return escapechars;
    }

    /**
     * Escape (entity encode) HTML element "<", and & characters (but not quote) using straight unicode chars, appending result to a StringBuilder.
     * Does not optimize the no-escape required case
     * @param str String to escape
     * @return StringBuilder with str (escaped) concatenated to the current contents.
     * @see #htmlescape(String)
     */
    public static StringBuilder _htmlescape(final StringBuilder sb,final String str) {
        assert str != null;
        for (int i = 0; i < str.length(); i++) {

            // append any regular chars we find
            final int start = i;
            while (i < str.length()) {
                final char ch = str.charAt(i);
                if (ch == '<' || ch == '&') break;
                i++;
            }
            if (i > start) sb.append(str.substring(start,i));
            if (i >= str.length()) break;   // if reached end of input string

            // append escaped escapable chars
            final char ch = str.charAt(i);
                 if (ch == '<') sb.append("&lt;");
            else if (ch == '&') sb.append("&amp;");
        }

        return sb;
    }

    /**
     * Escape (entity encode) HTML single and double quote, ampersand, and less-than using unicode chars
     * @param str String to escape
     * @return String escaped, or str if no escaping was required
     */
    public static String attrescape(final String str) {
        assert str != null;
        int escapechars = countattrescapes(str);
        if (escapechars == 0) return str;
        final StringBuilder sb = new StringBuilder(str.length() + escapechars * 6);
        return _attrescape(sb,str).toString();
    }

    /**
     * Escape (entity encode) HTML single and double quote, ampersand, and less-than using unicode chars, appending to StringBuilder
     * @param str String to escape
     * @return StringBuilder containing str, escaped, appended to original current contents of sb
     * @see #attrescape(String)
     */
    public static StringBuilder attrescape(final StringBuilder sb, final String str) {
        assert str != null;
        int escapechars = countattrescapes(str);
        if (escapechars == 0) return sb.append(str);    // Nothing to escape - just append
        return _attrescape(sb,str);
    }

    /**
     * Count number of letters that require escaping in html attribute parameters.
     * ' " & <
     * @param str Input string to examine
     * @return number of chars requiring escaping
     */
    protected static int countattrescapes(final String str) {
        int escapechars = 0;
        for (int i = 0; i < str.length(); i++) {
            final char ch = str.charAt(i);
            if (ch == '\''
            ||  ch == '"'
            ||  ch == '&'
            ||  ch == '<') escapechars++;
        }
        return escapechars;
    }

    /**
     * Escape (entity encode) HTML single and double quote, ampersand, and less-than using unicode chars, appending to StringBuilder
     * Opposed to attrescape(), this does not make the optimization in the case no escaping is required.
     * @param str String to escape
     * @return StringBuilder containing str, escaped, appended to original current contents of sb
     * @see #attrescape(String)
     */
    public static StringBuilder _attrescape(final StringBuilder sb, final String str) {
        for (int i = 0; i < str.length(); i++) {
            final char ch = str.charAt(i);
                 if (ch == '"')  sb.append("&quot;");
            else if (ch == '\'') sb.append("&#39;");
            else if (ch == '&')  sb.append("&amp;");
            else if (ch == '<')  sb.append("&lt;");
            else sb.append(ch);
        }
        return sb;
    }

    /**
     * Escape single quotes, backslashes and control characters so the string can be
     * placed inside a single-quoted javascript string literal.
     * @param str String to make suitable for being placed inside a single-quoted javascript string
     * @return Java string with similar contents as original but suitable for javascript embedding
     */
    public static String javascriptstringescapesingle(final String str) {
        assert str != null;
        int escapechars = 0;
        for (int i = 0; i < str.length(); i++) {
            final char ch = str.charAt(i);
            if (ch == '\''
            ||  ch == '"'
            ||  ch == '\\'
            ||  ch == '\n'
            ||  ch == '\r'
            ||  ch == '\t'
            ||  ch < 32) escapechars++;
        }
        if (escapechars == 0) return str;

        final StringBuilder sb = new StringBuilder(str.length() + escapechars);
        return javascriptstringescapesingle(sb,str).toString();
    }

    /**
     * Escape single quotes, backslashes and control characters so the string can be
     * placed inside a single-quoted javascript string literal, appending to a StringBuilder.
     * @param sb StringBuilder the escaped string is appended to
     * @param str String to make suitable for being placed inside a single-quoted javascript string
     * @return StringBuilder with similar contents as original but suitable for javascript embedding
     */
    public static StringBuilder javascriptstringescapesingle(final StringBuilder sb,final String str) {
        for (int i = 0; i < str.length(); i++) {
            final char ch = str.charAt(i);
            if (ch == '\'') sb.append("\\'");
            else if (ch == '\\') sb.append("\\\\");
            else if (ch == '\n') sb.append("\\n");
            else if (ch == '\r') sb.append("\\r");
            else if (ch == '\t') sb.append("\\t");
            else if (ch < 32) sb.append("\\u" + toHexString4Digits(ch));
            else sb.append(ch);
        }
        return sb;
    }

    /**
     * Escape double quotes, backslashes and control characters so the string can be
     * placed inside a double-quoted javascript string literal.
     * @param str String to make suitable for being placed inside a double-quoted javascript string
     * @return Java string with similar contents as original but suitable for javascript embedding
     */
    public static String javascriptstringescapedouble(final String str) {
        assert str != null;
        int escapechars = 0;
        for (int i = 0; i < str.length(); i++) {
            final char ch = str.charAt(i);
            if (ch == '"'
            ||  ch == '\\'
            ||  ch == '\n'
            ||  ch == '\r'
            ||  ch == '\t'
            ||  ch < 32) escapechars++;
        }
        if (escapechars == 0) return str;

        final StringBuilder sb = new StringBuilder(str.length() + escapechars);
        return javascriptstringescapedouble(sb,str).toString();
    }
    
    /**
     * Escape double quotes, backslashes and control characters so the string can be
     * placed inside a double-quoted javascript string literal, appending to a StringBuilder.
     * @param sb StringBuilder the escaped string is appended to
     * @param str String to make suitable for being placed inside a double-quoted javascript string
     * @return StringBuilder with similar contents as original but suitable for javascript embedding
     */
    public static StringBuilder javascriptstringescapedouble(final StringBuilder sb,final String str) {
        for (int i = 0; i < str.length(); i++) {
            final char ch = str.charAt(i);
            if (ch == '"') sb.append("\\\"");
            else if (ch == '\\') sb.append("\\\\");
            else if (ch == '\n') sb.append("\\n");
            else if (ch == '\r') sb.append("\\r");
            else if (ch == '\t') sb.append("\\t");
            else if (ch < 32) sb.append("\\u" + toHexString4Digits(ch));
            else sb.append(ch);
        }
        return sb;
    }

    /**
     * Returns a string formatting the given integer in the form of a hexadecimal number.
     * The resultant string is left padded with zeros to always be 4 digits long.
     * The literals a-f are always returned in lower case.
     * @param n An integer in the range of 0 to 65535 inclusive.
     * @return String containing 4 hex digits representing n.
     */
    private static String toHexString4Digits(final int n) {
        assert n < (1 << 16);
        return Integer.toHexString((1 << 16) | n).substring(1);
    }
    
    /**
     * Wrap a name in the specified XML tag.
     * @param tag Tag to use, i.e. tags like 'summary' will cause <summary>...</summary> to be generated
     * @param value Name to use inside selected XML tag.
     * @return String with taged value
     */
    public static String wrapElement(final String tag,final String value) {
        assert tag != null;
        assert value != null;
        return '<'+tag+'>'+HtmlUtils.htmlescape(value)+"</"+tag+'>';
    }
    
    /**
     * Wrap a text in HTML XML tags, appending a new-line.
     * @param text Text to wrap
     * @param tag HTML tag name to wrap text in.
     * @return String with text wrapped in <tag> ...text... </tag>
     */
    public static String wrapElementLn(final String tag,final String text) {
        assert tag != null;
        assert text != null;
        return '<'+tag+'>'+HtmlUtils.htmlescape(text)+"</"+tag+">\n";
    }

    /**
     * Wrap a text in HTML XML tags.
     * @param text Text to wrap
     * @param tag HTML tag name to wrap text in.
     * @return String with text wrapped in <tag> ...text... </tag>
     */
    public static String wrapElement(final String tag,final String text,final String append) {
        assert tag != null;
        assert text != null;
        assert append != null;
        return '<'+tag+'>'+HtmlUtils.htmlescape(text)+"</"+tag+'>'+append;
    }
    
    /**
     * Make an hyperlink out of a URL
     * @param url URL
     * @return HTML A element linking to the link.  The url is used as the link text (i.e. the user sees the url name).
     */
    public static String makeLink(final String url) {
        assert url != null;
        return makeLink(url,null);
    }
    
    /**
     * Make an hyperlink out of a URL
     * @param url URL
     * @param name Name to render in hyperlink, to be html escaped.
     * @return HTML A element linking to the link.  If name is null the url is used (i.e. the user sees the url name).
     */
    public static String makeLink(final String url,String name) {
        assert url != null;
        return makeLink(url,name,null);
    }
    
    /**
     * Make an hyperlink out of a URL
     * @param url URL
     * @param name Name to render in hyperlink, to be html escaped.
     * @param attr Optional string to be appended to the '<a href=...>' element to add attributes
     * @return HTML A element linking to the link.  If name is null the url is used (i.e. the user sees the url name).
     */
    public static String makeLink(final String url,String name,final String attr) {
        assert url != null;
        if (name == null) name = url;
        return makeLinkRaw(url,htmlescape(name),attr);
    }
    
    /**
     * Make an hyperlink out of a URL
     * @param url URL
     * @param name Name to render in hyperlink.  Html escaping will not be done; the url is attribute escaped.
     * @param attr Optional string to be appended to the '<a href=...>' element to add attributes
     * @return HTML A element linking to the link.  If name is null the url is used (i.e. the user sees the url name).
     */
    public static String makeLinkRaw(final String url,String name,final String attr) {
        assert url != null;
        if (name == null) name = url;
        final String tabattr = (attr == null) ? "" : ' '+attr;
        return "<a href=\"" + attrescape(url) + '"' + tabattr + '>' + name + "</a>";
    }

    /**
     * Make an hyperlink out of a URL with a tooltip
     * @param url URL
     * @param name Name to render in hyperlink.  Html escaping will be done by this call, so callers don't escape the name.
     * @param tooltip Tooltip to show when user puts the mouse over the link.
     * @return HTML A element linking to the link.  If name is null the url is used (i.e. the user sees the url name).
     */
    public static String makeLinkTooltip(final String url,String name,String tooltip) {
        assert url != null;
        assert tooltip != null;
        final String attr = "title=\"" + attrescape(tooltip) + "\"";
        return makeLink(url,name,attr);
    }
    
    /**
     * Make an hyperlink out of a URL opening it in a new window.
     * @param url Url for target loading in separate window
     * @param name Text to appear in (html escaped) hyperlink
     * @param tooltip Tooltip to show related to hyperlink
     * @return HTML A element linking to the link.  If name is null the url is used.
     */
    public static String makeLinkNewWindowTooltip(final String url,String name,String tooltip) {
        assert url != null;
        assert tooltip != null;
        final String attr = "title=\"" + attrescape(tooltip) + "\" target=\"_blank\"";
        return makeLink(url,name,attr);
    }

    /**
     * Make an hyperlink out of a URL with a tooltip
     * @param url URL
     * @param name Name to render in hyperlink.  Html escaping will not be done by this call.
     * @param tooltip Tooltip to show when user puts the mouse over the element.
     * @return HTML A element linking to the link.  If name is null the url is used.
     */
    public static String makeLinkTooltipRaw(final String url,String name,String tooltip) {
        assert url != null;
        assert tooltip != null;
        final String attr = "title=\"" + attrescape(tooltip) + "\"";
        return makeLinkRaw(url,name,attr);
    }

    /**
     * Make a text provide a tooltip component
     * @param name Text to render.  Html escaping will be done by this call, so callers don't escape the name.
     * @param tooltip Tooltip to show when user puts the mouse over the element.
     * @return HTML SPAN element containing the text with the tooltip as its title.
     */
    public static String makeTooltip(final String name,final String tooltip) {
        assert name != null;
        assert tooltip != null;
        return "<span title='"+attrescape(tooltip)+"'>" + htmlescape(name) + "</span>";
    }

    /**
     * Start a box allowing scrolling regardless of size
     */
    public static String beginScrollBox() {
        return "\n";
    }

    /**
     * End a box allowing scrolling
     */
    public static String endScrollBox() {
        return "\n";
    }

    /**
     * Start a 'pre' block.  Inner newlines will be respected.
     * rendered in fixed pitch font.
     */
    public static String beginPreBlock() {
        return "<pre>\n";
    }

    /**
     * End a 'pre' block.
     */
    public static String endPreBlock() {
        return "\n</pre>\n";
    }

    /**
     * Start a 'pre' block in a scrolling box.
     */
    public static String beginScrollBoxPre() {
        return beginScrollBox() + beginPreBlock();
    }
    
    /**
     * End a 'pre' block in a scrolling box.
     */
    public static String endScrollBoxPre() {
        return endPreBlock() + endScrollBox();
    }
    

    /**
     * Wrap text in an html-escaped pre block so that the text can be displayed
     * as is, rather than the whitespace being crunched.
     * @param text Text to wrap in a html pre block
     * @return String with text wrapped inside pre block.
     */
    public static String wrapTextInPreBlock(final String text) {
        return beginPreBlock() + htmlescape(text) + endPreBlock();
    }
    
    /**
     * Wrap text in an html-escaped pre block so that the text can be displayed
     * as is, rather than the whitespace being crunched.  Also wrap in a scrolling
     * box.
     * @param text Text to wrap in a html pre block
     * @return String with text wrapped inside pre block.
     */
    public static String wrapTextInScrollBoxPre(final String text) {
        return beginScrollBoxPre() + htmlescape(text) + endScrollBoxPre();
    }

    /**
     * Wrap html contents which can be scrolled if too big.
     */
    public static String wrapHtmlInScrollBox(final String text) {
        return beginScrollBox() + text + endScrollBox();
    }
    
    /**
     * Wrap html containing 'pre' blocks in a scrolling box.
     */
    public static String wrapHtmlInScrollBoxPre(final String text) {
        return beginScrollBoxPre() + text + endScrollBoxPre();
    }    
    
    /**
     * Generate a form to specify a filter for a sub-component
     * which then reloads the set.
     */
    public static StringBuilder genFilterForm(final HttpServletRequest servreq,final StringBuilder sb) {
        return genFilterForm(servreq,true,sb);
    }

    /**
     * Generate a form to specify a filter for a sub-component
     * which then reloads the set.  This form does not set focus.
     */
    public static StringBuilder genFilterFormNoFocus(final HttpServletRequest servreq,final StringBuilder sb) {
        return genFilterForm(servreq,false,sb);
    }

    /**
     * Generate a form to specify a filter for a sub-component
     * which then reloads the set.
     * Always use a GET method so that back button works.
     */
    public static StringBuilder genFilterForm(final HttpServletRequest servreq,final boolean focus,final StringBuilder sb) {
        assert servreq != null;
        assert sb != null;
        final AVP[] form = {
            new AVP("name",    "filterform"),
            new AVP("method",  "GET"),
            new AVP("action",  ""),
            new AVP("title",   filterToolTipText),
        };
        genHtmlElement(sb,"form",form);
        sb.append('\n');
        
        genHiddenInputFields(sb,servreq,"filter");
        String filter = servreq.getParameter("filter");
        if (filter == null) filter = "";
        sb.append("   ");
        final AVP[] input = {
            new AVP("name",  "filter"),
            new AVP("type",  "text"),
            new AVP("size",  "40"),
            new AVP("value", filter),
        };
        genHtmlElement(sb,"input",input);
        sb.append('\n');
        
        sb.append("   ");
        AVP[] button = {
            new AVP("type",  "submit"),
            new AVP("class", "myButton"),
        };
        genHtmlElement(sb,"button",button);
        sb.append("Filter");
        sb.append("</button>\n");

        sb.append("   ");
        final String command = QueryStringEncoder.genNewQueryString(servreq,null,"filter");
        button = new AVP[] {
            new AVP("type",    "button"),
            new AVP("class",   "myButton"),
            new AVP("value",   "Clear filter"),
            new AVP("title",   "Clear filter text"),
            new AVP("onclick", "docommand('"+javascriptstringescapesingle(command)+"')"),
        };
        genHtmlElement(sb,"input",button);
        
        sb.append("\n</form>\n");
        
        // Force focus on the filter input field
        if (focus) {
            sb.append("<script type=\"text/javascript\">\n");
            sb.append("   document.filterform.filter.focus();\n");
            sb.append("</script>\n");
        }
        return sb;
    }
    
    /**
     * Create a start tag followed by an arbitrary string.
     * @return Input StringBuilder with <tag attr1="value1" attr2="value2" ...> and append appended to it.  Values are attribute escaped, attributes are assumed safe.
     */
    public static StringBuilder genHtmlElement(final StringBuilder sb,final String tag,final String append,final AVP ...attr) {
        return genHtmlElement(sb,tag,attr).append(append);
    }
    
    /**
     * Start an element, followed by a newline
     * @param tag Tag
     * @param attr Attribute => Value html attribute variable pairs
     * @return StringBuilder with <tag attr1="value1" attr2="value2" ...>\n appended to it.  Value strings are attribute escaped.
     */
    public static StringBuilder genHtmlElementLn(final String tag,final AVP[] attr,final StringBuilder sb) {
        return genHtmlElement(sb,tag,attr).append('\n');
    }

    /**
     * Start an element, followed by a newline
     * Append to a string buffer <tag attr1="value1" attr2="value2" ...>\n
     * @param tag Tag
     * @param attr Attribute => Value html attribute variable pairs
     * @return StringBuilder with <tag attr1="value1" attr2="value2" ...>\n appended to it.  Value strings are attribute escaped.
     */
    public static StringBuilder genHtmlElementLn(final StringBuilder sb,final String tag,final AVP ...attr) {
        return genHtmlElement(sb,tag,attr).append('\n');
    }

    /**
     * Create a start tag
     * Append to a string buffer <tag attr1="value1" attr2="value2" ...>
     * Attributes with a null value are skipped.
     * @param tag Tag
     * @param attr Attribute => Value html attribute variable pairs
     * @return StringBuilder with <tag attr1="value1" attr2="value2" ...> appended to it.  Value strings are attribute escaped.
     */
    public static StringBuilder genHtmlElement(final StringBuilder sb,final String tag,final AVP ...attr) {
        assert sb != null;
        assert tag != null;
        assert attr != null;
        sb.append('<');
        sb.append(tag);
        for (int i = 0; i < attr.length; i++) {
                 if (attr[i].getValue() == null) { /* quietly ignore */ }
            else {
                sb.append(' ');
                sb.append(attr[i].getAttribute());
                sb.append("=\"");
                sb.append(HtmlUtils.attrescape(attr[i].getValue()));
                sb.append('"');
            }
        }
        sb.append('>');
        return sb;
    }

    /**
     * Generate a simple HTML button with onclick event handler which performs
     * an arbitrary javascript action sequence
     * @param id Id for button element
     * @param title Text to appear on button
     * @param onclick Javascript code executed when button clicked
     * @return HTML input definition (i.e. INPUT element) for a button
     */
    public static String genButtonOnclick(final String id,final String title,final String onclick) {
        return genButtonOnclick(id,title,onclick,null);
    }

    /**
     * Generate a simple HTML button with onclick event handler which performs
     * an arbitrary javascript action sequence
     * @param id Id for button element
     * @param title Text to appear on button.
     * @param onclick Javascript code executed when button clicked
     * @param tooltip Tooltip for button (will appear in 'title' attribute).
     * @return HTML input definition (i.e. INPUT element) for a button
     */
    public static String genButtonOnclick(final String id,final String title,final String onclick,final String tooltip) {
        return genButtonOnclick(id,title,onclick,tooltip,"myButton");
    }

    /**
     * Generate a simple HTML button with onclick event handler which performs
     * an arbitrary javascript action sequence
     * @param id Id for button element
     * @param title Text to appear on button.
     * @param onclick Javascript code executed when button clicked
     * @param tooltip Tooltip for button (will appear in 'title' attribute).
     * @param classname Class to attach to INPUT button.
     * @return HTML input definition (i.e. INPUT element) for a button
     */
    public static String genButtonOnclick(final String id,final String title,final String onclick,final String tooltip,final String classname) {
        final AVP[] attr = {
            new AVP("type",    "button"),
            new AVP("id",      id),
            new AVP("class",   classname),
            new AVP("value",   title),
            new AVP("title",   tooltip),
            new AVP("onclick", onclick),
        };
        return genHtmlElement(new StringBuilder(),"input",attr).toString();
    }

    /**
     * Generate a simple HTML button which performs a javascript docommand with the supplied query string
     * @param id Id for button element
     * @param title Text to appear on button
     * @param command Query String
     */
    public static String genButtonCommand(final String id,final String title,final String command) {
        return genButtonCommand(id,title,command,null);
    }

    /**
     * Generate a simple HTML button which performs a javascript docommand with the supplied query string
     * @param id Id for button element
     * @param title Text to appear on button.
     * @param command Query String
     * @param tooltip Tooltip for button (will appear in 'title' attribute).
     */
    public static String genButtonCommand(final String id,final String title,final String command,final String tooltip) {
        return genButtonOnclick(id,title,"docommand('"+command+"')",tooltip);
    }

    /**
     * Generate a simple HTML button which calls the javascript href() function with the supplied url.
     * @param id Id for button element
     * @param title Text to appear on button
     * @param href URL passed to the javascript href() function
     */
    public static String genButtonHref(final String id,final String title,final String href) {
        return genButtonHref(id,title,href,null);
    }

    /**
     * Generate a simple HTML button which calls the javascript href() function with the supplied url.
     * @param id Id for button element
     * @param title Text to appear on button.
     * @param href URL passed to the javascript href() function
     * @param tooltip Tooltip for button (will appear in 'title' attribute).
     */
    public static String genButtonHref(final String id,final String title,final String href,final String tooltip) {
        return genButtonOnclick(id,title,"href('"+href+"')",tooltip);
    }

    /**
     * Generate a simple HTML button used to invoke the javascript goback()
     */
    public static String genBackButton() {
        return genBackButton(null,null);
    }
    
    /**
     * Generate a simple HTML button used to invoke the javascript goback()
     * @param title Text to appear on button.  If null "Back" is used.
     * @param tooltip Tooltip for back button (will appear in 'title' attribute).
     */
    public static String genBackButton(String title,final String tooltip) {
        if (title == null) title = "Back";
        final String helpmsg = (tooltip == null) ? "Go back to previous page" : tooltip;
        return genButtonOnclick("goback",title,"goback()",helpmsg);
    }

    /**
     * Generate an HTML select element giving text but no value attribute for each option.
     */
    public static StringBuilder genHtmlSelect(final StringBuilder sb,final String id,final int selected,final String ...options) {
        return genHtmlSelect(sb,id,selected,options,null);
    }

    /**
     * Generate an HTML select element giving values and optionally text for each option.
     */
    public static StringBuilder genHtmlSelect(final StringBuilder sb,final String id,final int selected,final String[] options,final String[] optionnames) {
        assert sb != null;
        assert id != null;
        assert options != null;
        assert options.length > 0;
        assert selected >= 0 && selected <= options.length : "parameter selected("+selected+") out of range";
        if (optionnames != null) assert options.length == optionnames.length;
        
        HtmlUtils.genHtmlElementLn(sb,"select",new AVP("id",id));
        
        if (optionnames != null) {
            for (int i = 0; i < options.length; i++) {
                if (i == selected) sb.append("   <option value=\"" + attrescape(options[i]) + "\" selected=\"selected\">");
                else sb.append("   <option value=\"" + attrescape(options[i]) + "\">");
                sb.append(htmlescape(optionnames[i]));
                sb.append("</option>\n");
            }
        }
        else {
            for (int i = 0; i < options.length; i++) {
                if (i == selected) sb.append("   <option selected=\"true\">");
                else sb.append("   <option>");
                sb.append(htmlescape(options[i]));
                sb.append("</option>\n");
            }
        }
        
        sb.append("</select>\n");

        return sb;
    }
    
    /**
     * Generate a series of html hidden parameters to pass all the current
     * values of parameters except the ones specified.
     * @param sb Hidden input fields are appended to this StringBuilder
     * @param servreq The current HttpRequest object
     * @param exclude Optional list of zero-or-more parameter names to exclude from the generated parameter list
     * @return The StringBuilder to be appended to
     */
    public static StringBuilder genHiddenInputFields(final StringBuilder sb, final HttpServletRequest servreq,final String... exclude) {
        assert(servreq != null);
        assert(exclude != null);
        assert(sb != null);
        
        final Enumeration<String> params = servreq.getParameterNames();
        while (params.hasMoreElements()) {
            final String param = params.nextElement();
            boolean found = false;
            for (final String s : exclude) {
                if (param.equals(s)) found = true;
            }
            if (found) continue;
            
            // <input name="lens" type="hidden" value="on">
            sb.append("   ");
            final AVP[] input = {
                new AVP("name", param),
                new AVP("type", "hidden"),
                new AVP("value",servreq.getParameter(param)),
            };
            HtmlUtils.genHtmlElementLn("input",input,sb);
        }

        return sb;
    }

    /**
     * Strip all html tags from a string and just return the text not in a html tag.
     * Text like 'This string <em>contains emphasis</em> for the word "contains" will be returned as:
     * 'This string contains emphasis for the word "contains"'.
     * @param html String with html tags to strip out
     * @return String with html tags stripped out, other text copied through.
     */
    public static String stripHtmlTags(final String html) {
        if (html.indexOf('<') < 0) return html;
        return stripHtmlTags(new StringBuilder(html.length()),html).toString();
    }

    /**
     * Strip all html tags from a string and just return the text not in a html tag.
     * Text like 'This string <em>contains emphasis</em> for the word "contains" will be returned as:
     * 'This string contains emphasis for the word "contains"'.
     * @param html String with html tags to strip out
     * @return StringBuilder with html tags stripped out, other text copied through.
     */
    public static StringBuilder stripHtmlTags(final StringBuilder sb,final String html) {
        if (html.indexOf('<') < 0) return sb.append(html);
        
        int state = 0;
        for (int i = 0;i < html.length(); i++) {
            final char ch = html.charAt(i);
            switch(state) {
                case 0: {   // initial state, copy chars to output
                    if (ch == '<') {
                        if (html.startsWith("<!--",i)) state = 4;  // ignore comments
                        else state = 1; // start of html tag, drop chars until end of tag
                    }
                    else sb.append(ch);  // not html tag, just copy through
                    break;
                }
                case 1: {   // dropping chars until see '>'
                    if (ch == '>') {
                        state = 0;  // back to copy chars
                    }
                    else if (ch == '"') state = 2;  // start of double quoted attr value
                    else if (ch == '\'') state = 3; // start of single quoted attr value
                    break;
                }
                case 2: {   // skipping html tag attr value until see closing '"'
                    if (ch == '"') state = 1;  // back to dropping mode
                    break;
                }
                case 3: {   // skipping html tag attr value until see closing single quote '\''
                    if (ch == '\'') state = 1;  // back to dropping mode
                    break;
                }
                case 4: {   // dropping chars until see '-->'
                    if (ch == '-'                   // optimize so we don't compare html.charAt(i+1) for every char we see, cheap, but not that cheap checking boundaries
                    &&  i < html.length()-3
                    &&  html.charAt(i+1) == '-'
                    &&  html.charAt(i+2) == '>'
                    ) {
                        i += 2;
                        state = 0;  // back to copy chars
                    }
                    break;
                }
            }
        }
        return sb;
    }
}
