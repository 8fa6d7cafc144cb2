/*
 * Removes sessions older than a given age through a system request, then sends the browser
 * elsewhere. The "age" parameter must parse as a non-negative long and is sent as a single-column
 * input row. After the request runs, the browser is redirected to the same URL with "command" set
 * to the value of the "redirect" parameter and "redirect" dropped. An empty body is returned.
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

public class RemoveExpiredSessionsHandler extends WebRequestHandler {

    /** {@inheritDoc} */
    @Override
    public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session,
            String jdafRequest, RoleDefinition role) throws Exception {
        SimpleRequest req=new SimpleRequest("system", jdafRequest);
        String agestr=servreq.getParameter("age");
        if(agestr==null) {
            return "<b>ERROR: Missing 'age' parameter</b>";
        }
        // -1 acts as a sentinel: unparsable text leaves it unchanged, so the check below rejects
        // malformed and negative input with the same message; "abc" and "-5" both fail, while "0"
        // passes.
        long age=-1;
        try {
            age=Long.parseLong(agestr);
        } catch(NumberFormatException e) {
            // empty
        }
        if(age<0) {
            return "<b>ERROR: Invalid 'age' parameter</b>";
        }
        ColumnMetadata[] cm={new ColumnMetadata("age", 4)};
        Row row=new Row(new RowMetadata(jdafRequest, cm));
        
        row.setColumn(0, new Column(age));        
        req.setInput(row);
        
        // The request's output is ignored; only its side effect matters here.
        session.executeRequest(req);
        // The next page is whatever command the caller named in "redirect", and "redirect" itself
        // is removed so it does not carry into that page's query string.
        AVP[] add={new AVP("command",servreq.getParameter("redirect"))};
        String[] remove={"redirect"};
        response.sendRedirect(servreq.getRequestURL() + "?" + QueryStringEncoder.genNewQueryString(servreq, add, remove));       
        return "";
    }
}
