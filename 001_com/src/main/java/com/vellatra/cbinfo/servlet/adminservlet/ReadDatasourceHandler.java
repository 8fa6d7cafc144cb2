/*
 * Reads one datasource through a system request and renders it as an admin page. The required
 * "datasource" parameter and the optional "sessionid" parameter are packed into a two-column input
 * row, and the session executes the request. The returned row list is filtered and sorted, then
 * written as an escaped HTML table inside a scroll box, below a back button and a filter form. An
 * error fragment is returned when the parameter is missing or the request yields no row list.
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public  class ReadDatasourceHandler extends WebRequestHandler {

    /** {@inheritDoc} */
    @Override
    public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session,
            String jdafRequest, RoleDefinition role) throws Exception {
        SimpleRequest req=new SimpleRequest("system", jdafRequest);
        StringBuilder sb=new StringBuilder();
        String datasource=servreq.getParameter("datasource");
        String sessionid=servreq.getParameter("sessionid");
        // Only datasource is required; sessionid is not checked, so an absent value goes into the
        // second column as null.
        if(datasource==null) {
            return "<b>ERROR: Missing \"datasource\" parameter</b>";
        }
        // The metadata order must match the setColumn indexes below: datasource at 0, sessionid at
        // 1.
        ColumnMetadata[] cm={new ColumnMetadata("datasource", 5), new ColumnMetadata("sessionid", 5)};
        Row row=new Row(new RowMetadata(jdafRequest, cm));
        row.setColumn(0, new Column(datasource));
        row.setColumn(1, new Column(sessionid));
        req.setInput(row);
        RowList rl=(RowList) session.executeRequest(req).getOutput();
        // A null output means the request found nothing, so the error is returned before any
        // filtering or sorting touches the list.
        if(rl==null) {
            return "<b>ERROR: No datasource found</b>";
        }
        
        // Filtering runs before sorting, so the "filter" parameter narrows the rows first and only
        // the survivors are ordered, with default key "1".
        RowListUtils.filterRowList(rl, servreq.getParameter("filter"));
 
        
        RowListUtils.sortAndLinkRows(rl, servreq, "1");


        sb.append(HtmlUtils.genBackButton());
        sb.append("<hr/>\n");

        HtmlUtils.genFilterForm(servreq, sb);

        // String concatenation turns a missing session id into the text "null", e.g. "Datasource
        // main null".
        String title="Datasource "+datasource+' '+sessionid;
        sb.append(HtmlUtils.beginScrollBox());
        RowListUtils.createEscapedHtmlTable(sb, rl, title);
        sb.append(HtmlUtils.endScrollBox());
        
        return sb.toString();
    }
}
