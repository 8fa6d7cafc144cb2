/*
 * Serves the request log page, which has three modes chosen by query parameters. With "logging", a
 * role holding privilege 4 starts or stops request logging through a system request and is
 * redirected without that parameter. With "xmlfile", the named file is shown, but only if it
 * appears in the fetched list of log files. Otherwise each file row becomes a link back to this
 * command carrying its own xmlfile value, and the table is emitted raw. For privileged roles, the
 * table is preceded by the filter form from genRequestFilterForm and by start and stop buttons.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestLogListingHandler extends WebRequestHandler {

    /** {@inheritDoc} */
    @Override
    public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session,
            String jdafRequest, RoleDefinition role) throws Exception {
        SimpleRequest req=new SimpleRequest("system", jdafRequest);
        StringBuilder sb=new StringBuilder();

        String logging=servreq.getParameter("logging");
        if(logging!=null) {
            // The privilege check comes before the start/stop request runs, so a role without bit
            // 4 gets only the message and logging state is untouched.
            if(!role.hasPrivilege(4)) {
                return "<b>INSUFFICIENT PRIVILEGES</b>";
            }
            // Any value other than "start", compared case-insensitively, means stop: "START"
            // starts logging, while "pause" stops it.
            String op=logging.equalsIgnoreCase("start") ? "requestlogstart" : "requestlogstop";
            SimpleRequest startstopreq=new SimpleRequest("system", op);
            session.executeRequest(startstopreq);
            // Dropping "logging" from the redirect target means reloading the resulting page does
            // not repeat the start or stop.
            String[] remove={"logging","redirect" };
            response.sendRedirect(servreq.getRequestURL() + "?" + QueryStringEncoder.genNewQueryString(servreq, null, remove));
            return "";
        }        
        
        // The listing is fetched before the xmlfile branch because that branch checks the
        // requested name against this list.
        RowList rl=(RowList) session.executeRequest(req).getOutput();


        // Sorting happens while column 0 still holds plain file names, before the loop below
        // replaces them with link markup.
        RowListUtils.sortAndLinkRows(rl, servreq, "-2");



        String xmlfile=servreq.getParameter("xmlfile");
        // Only a name that exactly equals one of the listed file names reaches showXMLFile; any
        // other value returns the not-found error.
        if(xmlfile!=null) {
            // first check if it exists
            for(int i=0;i<rl.size();i++) {
                Row r=rl.row(i);
                String filename=r.column(0).toString();
                // Rows with an empty name are skipped, so an empty xmlfile parameter never matches
                // one of them.
                if(filename==null||filename.length()==0)
                    continue;
                if(xmlfile.equals(filename)) {
                    // At this point sb has nothing appended yet, so the returned page is just the
                    // file view.
                    return sb.toString() + AdminServletUtils.showXMLFile(session, servreq, "xmlfileremovefromcache", xmlfile);                  
                }
            }
            return "<b>ERROR: File not found</b>";         
        }

        for(int i=0;i<rl.size();i++) {
            Row r=rl.row(i);
            String filename=r.column(0).toString();
            // The link carries the full file name, URL-encoded, which is the value the xmlfile
            // branch above compares against. The visible text is the base name and the tooltip is
            // the full name.
            String url=servreq.getRequestURI()+"?"+"command"+"="+jdafRequest+"&xmlfile="+URLParamEncoder.encode(filename);
            r.column(0).set(HtmlUtils.makeLinkTooltip(url, AdminServletUtils.basename(filename), filename));
            // The table below is written with the raw variant so the link markup in column 0
            // survives, which is why columns 1 and 2 are HTML-escaped here by hand.
            r.column(1).set(HtmlUtils.htmlescape(r.column(1).toString()));  
            r.column(2).set(HtmlUtils.htmlescape(r.column(2).toString()));  
        }

        if(role.hasPrivilege(4)) {
            sb.append("<b>Request log filtering settings</b><br/>\n");
            genRequestFilterForm(servreq, sb);
            sb.append("\n<hr/>\n");
            // Each button adds its logging value and an empty "redirect" to the current query
            // string, so clicking it enters the logging branch above.
            AVP[] add={ new AVP("logging","start"),  new AVP("redirect","") };
            sb.append(HtmlUtils.genButtonCommand("start", "Start Request Logging", QueryStringEncoder.genQueryStringWithContext(servreq, add)));
            sb.append(" \n\n");
            add= new AVP[] {  new AVP("logging","stop"),  new AVP("redirect","") };
            sb.append(HtmlUtils.genButtonCommand("stop", "Stop Request Logging", QueryStringEncoder.genQueryStringWithContext(servreq, add)));
            sb.append("\n<br/>\n");
            sb.append("\n<hr/>\n");
        }       
        sb.append("<br/>XML based request log files (rotated). Newest file first.<br/>\n\n");
        sb.append(HtmlUtils.beginScrollBox());
        RowListUtils.createRawHtmlTable(sb, rl, null);
        sb.append(HtmlUtils.endScrollBox());
        return sb.toString();
    }


    /**
     * Appends to sb, and returns the same builder, a GET form that submits command
     * "requestlogfilter" with an empty "redirect" and the current page's parameters as hidden
     * fields. Its two text fields are prefilled with the filter values currently held in the local
     * configuration, so the form opens showing the filters in force.
     */
    public static StringBuilder genRequestFilterForm(HttpServletRequest servreq, StringBuilder sb) throws Exception {
        AVP[] form={ new AVP("name", "requestfilterform"), new AVP("method", "GET"), new AVP("action","") };
        HtmlUtils.genHtmlElementLn("form", form, sb);
        sb.append("   ");
        AVP[] input={ new AVP("name","command"), new AVP("value","requestlogfilter"), new AVP("type", "hidden") };
        HtmlUtils.genHtmlElementLn("input", input, sb);
        sb.append("   ");
        input= new AVP[] {  new AVP("name","redirect"), new AVP("value","") , new AVP("type", "hidden") };
        HtmlUtils.genHtmlElementLn("input", input, sb);
        HtmlUtils.genHiddenInputFields(sb, servreq, "command");
    
        // If the configuration holds no value, the prefill is whatever genHtmlElement writes for
        // that value; nothing here substitutes a default.
        String inputfilter=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("jdaf.log.xmlloginputexprfilter");
        sb.append("   <tt>");
        input= new AVP[] {  new AVP("name","inputfilter"), new AVP("type", "text"),
                new AVP("size", "50"), new AVP("value",inputfilter),
                new AVP("title", "A boolean expression which evaluates the input row (URL parameters etc). The request is logged if the expression evaluates to true." )        
        };
        HtmlUtils.genHtmlElement(sb,"input", input);
        sb.append("</tt> Input filter expression\n");
        sb.append("<br/>\n");
    
        String requestfilter=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("jdaf.log.xmllogfilter");
        sb.append("   <tt>");
        input= new AVP[] { new AVP("name","requestfilter"), new AVP("type", "text"),
                new AVP("size", "50"), new AVP("value",requestfilter),
                new AVP("title", "A string specifying (part of) the request or operation name. The request is logged if the request or operation name matches the string." ) };
        HtmlUtils.genHtmlElement(sb,"input", input);
        sb.append("</tt> Request filter string\n");
        sb.append("<br/>\n");
    
        sb.append("   ");
        AVP[] button={ new AVP("type","submit"), new AVP("class","myButton"),
                new AVP("title", "Update the request log filters.  The new filter values will be applied to all subsequent requests.") };
        // genHtmlElementLn writes only the opening tag, so the button label and the closing tag
        // are appended by hand.
        HtmlUtils.genHtmlElementLn("button", button, sb);    
        sb.append("Update Request Log Filters");
        sb.append("</button>\n");
    
        sb.append("</form>\n");
        return sb;
    }
}
