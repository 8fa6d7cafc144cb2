/*
 * Builds the session administration page. It maps the four session-list command variants to an
 * action and a title, then sends the action to the "sessions" system request. The returned rows
 * are filtered, sorted and HTML-escaped. Link cells are then written into the rows, each carrying
 * the row's session id to per-session commands. The page is a remove-expired-sessions form, the
 * shared filter form, and the table in a scroll box. Mutating links pass the current command as
 * "redirect" so the command handler can send the browser back here.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionsHandler extends WebRequestHandler {

	/**
	 * Fixed column positions in the "sessions" result, with the session id read from column 0. The
	 * cells at indexes 2 to 7 are overwritten with links, so the result must have at least eight
	 * columns.
	 */
	private static final int PCOLCOLUMN = 2;
	private static final int DYNDSCOLUMN = 3;
	private static final int REMOVECOLUMN = 4;
	private static final int ABORTCOLUMN = 5;
	private static final int FILTERCOLUMN = 6;
	private static final int TOGGLEMARKCOLUMN = 7;
		
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse res, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
		SimpleRequest req = new SimpleRequest("system", "sessions");
		String webpath = servreq.getContextPath() + servreq.getServletPath();
		
		String action = null;
		String title = null;
		
		// An unrecognised jdafRequest leaves action and title null; the null action is still
		// placed in the input row.
		if ( jdafRequest.equals("sessionsall") ) {
			action = "all";
			title = "All Sessions";
		}
		else if ( jdafRequest.equals("sessionsnonexpired") ) {
			action = "nonexpired";
			title = "Non-expired Sessions";
		}		
		else if ( jdafRequest.equals("sessionsactive") ) {
			action = "active";
			title = "Running Sessions";
		}
		else if ( jdafRequest.equals("sessionsmarked") ) {
			action = "marked";
			title = "Marked Sessions";
		}
		
		ColumnMetadata[] cm = { new ColumnMetadata("action", 5) };			
		Row row = new Row(new RowMetadata("sessions", cm));
		row.setColumn(0, new Column(action));
		req.setInput(row);
		RowList rl = (RowList)(session.executeRequest(req).getOutput());
		// The order matters. Filtering and sorting run on the raw data, and escaping happens
		// before the link HTML is written into cells below, so the links are not escaped
		// afterwards.
		RowListUtils.filterRowList(rl, servreq.getParameter("filter"));
		RowListUtils.sortAndLinkRows(rl, servreq, "1");
		RowListUtils.htmlEscapeRowList(rl);
		
		for ( int i = 0; i < rl.size(); i++ ) {
			Row r = rl.row(i);
			// The id is read after htmlEscapeRowList, so the escaped cell text is what goes into
			// every link's query string.
			String sessionid = r.column(0).toString();
			
			AVP[] kvps = new AVP[]{ new AVP("command", "pcollections"),
									new AVP("sessionid", sessionid) };
			String url = webpath + "?" + QueryStringEncoder.genNewQueryString(servreq, kvps);
			r.column(PCOLCOLUMN).set(HtmlUtils.makeLink(url, "pcollections", "Show PCollections associated with this session"));
			
			kvps = new AVP[]{ new AVP("command", "datasources"),
					new AVP("sessionid", sessionid) };
			url = webpath + "?" + QueryStringEncoder.genNewQueryString(servreq, kvps);
			r.column(DYNDSCOLUMN).set(HtmlUtils.makeLink(url, "dynamic datasource", "Show Datasources associated with this session"));			
			
			// Remove, abort, filter and toggle-mark links add "redirect" set to the current
			// command. The handler can then return to whichever session list (all, active,
			// marked...) the user came from.
			kvps = new AVP[]{ new AVP("command", "removesession"),
					new AVP("sessionid", sessionid),
					new AVP("redirect", servreq.getParameter("command")) };
			url = webpath + "?" + QueryStringEncoder.genNewQueryString(servreq, kvps);
			r.column(REMOVECOLUMN).set(HtmlUtils.makeLink(url, "remove", "Remove this session"));			
			
			kvps = new AVP[]{ new AVP("command", "abortsession"),
					new AVP("sessionid", sessionid),
					new AVP("redirect", servreq.getParameter("command")) };
			url = webpath + "?" + QueryStringEncoder.genNewQueryString(servreq, kvps);
			r.column(ABORTCOLUMN).set(HtmlUtils.makeLink(url, "abort", "Abort this session"));			
			
			kvps = new AVP[]{ new AVP("command", "filtersession"),
					new AVP("sessionid", sessionid),
					new AVP("redirect", servreq.getParameter("command")) };
			url = webpath + "?" + QueryStringEncoder.genNewQueryString(servreq, kvps);
			r.column(FILTERCOLUMN).set(HtmlUtils.makeLink(url, "filter", "Set the XML request log filter to this session id"));			
			
			kvps = new AVP[]{ new AVP("command", "togglemarksession"),
					new AVP("sessionid", sessionid),
					new AVP("redirect", servreq.getParameter("command")) };
			url = webpath + "?" + QueryStringEncoder.genNewQueryString(servreq, kvps);
			// The toggle cell's own text becomes both the link label and the start of its tooltip.
			// For example, a cell holding "mark" becomes a link "mark" titled "mark this session".
			r.column(TOGGLEMARKCOLUMN).set(HtmlUtils.makeLink(url, r.column(TOGGLEMARKCOLUMN).toString(), r.column(TOGGLEMARKCOLUMN).toString() + " this session"));
		}
		
		StringBuilder sb = new StringBuilder();
		
		genRemoveExpiredForm(servreq, sb);
		HtmlUtils.genFilterForm(servreq, sb);
		sb.append(HtmlUtils.beginScrollBox());
		RowListUtils.createRawHtmlTable(sb, rl, title);
		sb.append(HtmlUtils.endScrollBox());
		
		return sb.toString();
	}
	
	/** Gen the remove expired sessions form */
	public static StringBuilder genRemoveExpiredForm(HttpServletRequest servreq, StringBuilder sb) {
		// The empty action with GET submits back to the same servlet URL. The form's fields then
		// become that request's parameters.
		AVP[] form = { new AVP("name", "removeexpiredform"),
				       new AVP("method", "GET"),
				       new AVP("action", ""),				       
				       new AVP("title", "Specify the minimum age in seconds for removing expired sessions")
					 };
		HtmlUtils.genHtmlElement(sb, "form", form);
		
		    // The hidden "command" makes the submit run removeexpiredsessions. The hidden
		    // "redirect" records the page currently shown so the command can return to it.
		    AVP[] input = { new AVP("name", "command"),
		    		        new AVP("value", "removeexpiredsessions"),
		    		        new AVP("type", "hidden") };
		    sb.append("   ");
		    HtmlUtils.genHtmlElement(sb, "input", input);
		    
		    input = new AVP[] { new AVP("name", "redirect"),
   		        				new AVP("value", servreq.getParameter("command")),
   		                        new AVP("type", "hidden") };
		
		    sb.append("   ");
		    HtmlUtils.genHtmlElement(sb, "input", input);
		
		    // Every other current parameter is copied as a hidden field so filter and sort
		    // settings survive the round trip. "command" and "age" are skipped because this form
		    // supplies its own fields for both.
		    Enumeration<String> params = servreq.getParameterNames();
		    while ( params.hasMoreElements() ) {
		    	String param = params.nextElement();
		    	if ( !(param.equals("command") || param.equals("age")) ) {
		    		input = new AVP[] { new AVP("name", param),
		    				            new AVP("value", servreq.getParameter(param)),
		    				            new AVP("type", "hidden") };
				
		    		sb.append("   ");
		    		HtmlUtils.genHtmlElement(sb, "input", input);
		    	}	
		    }
		    
		    String age = servreq.getParameter("age");
		    // Defaults to 600 seconds when no age was given. Any given value, numeric or not, is
		    // echoed unchanged into the text field.
		    if ( age == null)
		    	age = "600";
		    input = new AVP[] { new AVP("name", "age"),
                                new AVP("type", "text"),
                                new AVP("size", "10"),
                                new AVP("value", age) };
            sb.append("   ");
            HtmlUtils.genHtmlElement(sb, "input", input);
	
            AVP[] button = { new AVP("type", "submit"),
            		         new AVP("class", "myButton"),
            				 new AVP("title", "Remove sessions older than the number of seconds specified in the input field") };
            sb.append("   ");
            // genHtmlElement writes only the opening tag here, so the button label and the closing
            // button and form tags are appended by hand.
            HtmlUtils.genHtmlElement(sb, "button", button);
            sb.append("Remove Expired Sessions");
            sb.append("</button>\n");
            
            sb.append("</form>\n");
			return sb;
	}
}
