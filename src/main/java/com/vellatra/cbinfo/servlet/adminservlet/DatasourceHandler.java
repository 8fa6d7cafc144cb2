/*
 * Reads the datasource and sessionid parameters, sends them as a one-row input to a "system"
 * request named by jdafRequest, and renders the returned column as preformatted text in a scroll
 * box below a back button. A missing datasource parameter or a null output each returns a short
 * bold error message instead.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler to show a datasource.
 */
public class DatasourceHandler extends WebRequestHandler {
    public DatasourceHandler() {
    }
    
    public String execute(CBInfoAdminServlet2 caller,
                          HttpServletRequest servreq, HttpServletResponse response,
                          SessionFacade session, String jdafRequest, RoleDefinition role)
                throws Exception {
        SimpleRequest req = new SimpleRequest("system", jdafRequest);
        StringBuilder sb = new StringBuilder();

        String datasource = servreq.getParameter("datasource");
        // sessionid is not checked and is passed on as given, possibly null.
        String sessionid  = servreq.getParameter("sessionid");
        if (datasource == null) {
            return "<b>ERROR: Missing \"datasource\" parameter</b>";
        }
        ColumnMetadata[] cm = new ColumnMetadata[] {
                        new ColumnMetadata("datasource", 5),
                        new ColumnMetadata("sessionid",  5)
                    };
        // The row metadata is named by jdafRequest, and its two columns must match setColumn
        // indexes 0 and 1.
        Row row = new Row(new RowMetadata(jdafRequest, cm));
        row.setColumn(0, new Column(datasource));
        row.setColumn(1, new Column(sessionid));
        req.setInput(row);
        // The cast throws ClassCastException if the request returns any output that is not a
        // Column.
        Column col = (Column) session.executeRequest(req).getOutput();
        
        if (col == null)
            return "<b>ERROR: No datasource found</b>";
        
        // sb is filled only after both checks, so the error paths return bare messages without the
        // back button.
        sb.append(HtmlUtils.genBackButton());
        sb.append("");
        sb.append(HtmlUtils.wrapTextInScrollBoxPre(col.toString()));
        sb.append("");
        return sb.toString();
    }
}
