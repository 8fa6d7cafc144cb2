/*
 * Stores new request log filters through a system request. The "inputfilter" and "requestfilter"
 * parameters, which match the field names of the listing page's filter form, are sent as a
 * two-column input row. The browser is then redirected to the "requestloglisting" command with
 * "redirect" removed from the query string, and an empty body is returned.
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

public class RequestLogFilterHandler extends WebRequestHandler {

    /** {@inheritDoc} */
    @Override
    public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session,
            String jdafRequest, RoleDefinition role) throws Exception {
        SimpleRequest req=new SimpleRequest("system", jdafRequest);
        String inputfilter=servreq.getParameter("inputfilter");
        String requestfilter=servreq.getParameter("requestfilter");
        // Only absent parameters are rejected; blank fields pass this check and are sent as empty
        // filter strings.
        if(inputfilter==null || requestfilter==null) {
            return "<b>ERROR: missing \'inputfilter\' or \'requestfilter\' parameters";
        }
        // The column order, inputfilter then requestfilter, must match the setColumn indexes 0 and
        // 1.
        ColumnMetadata[] cm={new ColumnMetadata("inputfilter", 5), new ColumnMetadata("requestfilter", 5)};
        Row row=new Row(new RowMetadata(jdafRequest, cm));
        row.setColumn(0, new Column(inputfilter));        
        row.setColumn(1, new Column(requestfilter));        
        req.setInput(row);
        
        session.executeRequest(req);
        AVP[] add={new AVP("command","requestloglisting")};
        // The target command is fixed here, so the "redirect" value is dropped rather than
        // followed, and the browser always returns to the log listing.
        response.sendRedirect(servreq.getRequestURL() + "?" + QueryStringEncoder.genNewQueryString(servreq, add, "redirect"));       
        return "";
    }

}
