/*
 * Shows request statistics and lets a role holding privilege bit 4 reset them. When a "reset"
 * parameter comes from a privileged role, a "resetrequeststats" system request is sent and the
 * browser is redirected to the same URL without "reset" and "redirect". Otherwise the statistics
 * row list is fetched, filtered by "filter", sorted with default key "1" and rendered as an
 * escaped HTML table. For privileged roles the reset button sits above the filter form and the
 * table.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestStatsHandler extends WebRequestHandler {

    /** {@inheritDoc} */
    @Override
    public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session,
            String jdafRequest, RoleDefinition role) throws Exception {
        SimpleRequest req=new SimpleRequest("system", jdafRequest);
        StringBuilder sb=new StringBuilder();
        // Only the presence of "reset" matters; the button below adds it with an empty value.
        if(servreq.getParameter("reset")!=null) {
            if(!role.hasPrivilege(4)) {
                return "<b>INSUFFICIENT PRIVILEGES</b>";
            }
            SimpleRequest resetreq=new SimpleRequest("system", "resetrequeststats");
            session.executeRequest(resetreq);
            // Removing "reset" from the redirect target keeps a reload of the statistics page from
            // resetting the counters again.
            String[] remove={"reset","redirect" };
            response.sendRedirect(servreq.getRequestURL() + "?" + QueryStringEncoder.genNewQueryString(servreq, null, remove));
            return "";            
        }
        // The button is appended before the statistics are fetched, so it appears at the top of
        // the page.
        if(role.hasPrivilege(4)) {           
            AVP[] add={ new AVP("reset",""), new AVP("redirect",""), };
            sb.append(HtmlUtils.genButtonCommand("reset", "Reset Request Statistics", QueryStringEncoder.genNewQueryString(servreq, add)));
            sb.append("\n<br/>\n");
        }
        
        RowList rl=(RowList) session.executeRequest(req).getOutput();

        // Filtering runs before sorting, so only the rows matching "filter" are ordered and shown.
        RowListUtils.filterRowList(rl, servreq.getParameter("filter"));
 
        
        RowListUtils.sortAndLinkRows(rl, servreq, "1");

        HtmlUtils.genFilterForm(servreq, sb);
        
        sb.append(HtmlUtils.beginScrollBox());
        RowListUtils.createEscapedHtmlTable(sb, rl, "Request Statistics");
        sb.append(HtmlUtils.endScrollBox());
        return sb.toString();
    }
}
