/*
 * HTML button for a top-level tab. genHtml renders a button element whose value is the tab and
 * whose click calls the page's docommand function. The query string it passes is built from the
 * tab, an empty nojquery parameter and the button's extra arguments. The shorter constructors fill
 * in null for tooltip and arguments.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

//---------------------------------------------------------------------------------------------------------------------

public class TopLevelButton extends CommandButton {

  //-------------------------------------------------------------------------------------------------------------------

  private static final boolean DUMMY = true;

  //-------------------------------------------------------------------------------------------------------------------

  public TopLevelButton(String title) { this(title, null); }
  public TopLevelButton(String title, String tooltip) { this(title, tooltip, null); }
  /**
   * The third argument to CommandButton is null in every constructor here, and DUMMY is passed
   * through unchanged.
   */
  public TopLevelButton(String title, String tooltip, String arguments) { super(title, tooltip, null, arguments, DUMMY); }

  //-------------------------------------------------------------------------------------------------------------------

  @Override
  public String genHtml(String tab, boolean selected) {
    StringBuilder sb = new StringBuilder();

    AVP[] add = { new AVP("tab", tab), new AVP("nojquery", "") };
    // Only the tab and nojquery pairs go through QueryStringEncoder.encode; arguments is joined to
    // them as given.
    String command = "docommand('" + QueryStringEncoder.join(QueryStringEncoder.encode(add), arguments) + "');";
    AVP[] attr = { new AVP("type", "button"),
                   new AVP("name", "command"),
                   new AVP("value", tab),
                   new AVP("title", tooltip),
                   new AVP("onclick", command) };
    HtmlUtils.genHtmlElement(sb, "button", attr);
    if(selected) sb.append("");
    // The title is HTML-escaped here, while the tooltip goes in as an attribute value through
    // genHtmlElement.
    sb.append(HtmlUtils.htmlescape(getTitle()));
    if(selected) sb.append("");
    sb.append("</button>");
    return sb.toString();
  }

  //-------------------------------------------------------------------------------------------------------------------

}

//---------------------------------------------------------------------------------------------------------------------
