/*
 * Renders the WMS cache admin page. It runs jdafRequest through the session and turns up to four
 * row lists from the PComposite result into HTML tables. Roles with privilege 4 also get a button
 * that resets the cache statistics.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("javadoc")
public class WMSCacheHandler extends WebRequestHandler
{
    /**
     * Production Constructor
     */
    public WMSCacheHandler()
    {
        super();
    }

    @Override
    public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, 
        HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role)
        throws Exception 
    {
        // The request runs under the name "system" with the caller's jdafRequest as the request
        // text.
        SimpleRequest req = new SimpleRequest("system", jdafRequest);
        StringBuilder sb = new StringBuilder();
        // Only roles holding privilege 4 see the button, which issues the "wmscacheclear" command
        // with "type=stats" in the current query context.
        if (role.hasPrivilege(4)) {
            ArrayList<CommandButton> buttons = new ArrayList<CommandButton>();
            buttons.add(new CommandButton("Reset Statistics", "Reset WMS cache statistics", 
                    "wmscacheclear", "type=stats"));
            CommandButton.genHtmlButtons(sb, AdminServletUtils.genQueryContext(servreq), buttons);
            sb.append("<br/>\n");
        }
        // Output positions are fixed: entries 0 and 1 are tables without headings, 2 is the last
        // used entries and 3 the most used. A null output or a shorter composite simply skips the
        // missing sections.
        PComposite pc = (PComposite)session.executeRequest(req).getOutput();
        RowList rl1 = (pc != null && pc.size()>0) ? pc.get(0).toRowList() : null;
        RowList rl2 = (pc != null && pc.size()>1) ? pc.get(1).toRowList() : null;
        RowList lastUsedRL = (pc != null && pc.size()>2) ? pc.get(2).toRowList() : null;
        RowList mostUsedRL = (pc != null && pc.size()>3) ? pc.get(3).toRowList() : null;
        
        if (rl1 != null) 
        {
            RowListUtils.createRawHtmlTableOmitCount(sb, rl1);
            
        }
        
        if (rl2 != null) 
        {
            RowListUtils.createRawHtmlTableOmitCount(sb, rl2);
        }
        
        if (lastUsedRL != null)
        {
            sb.append("<hr/>\n");
            sb.append(HtmlUtils.wrapElementLn("h3", "Last used entries"));
            // The last-used table is rendered with its row count, unlike the other three tables.
            RowListUtils.createRawHtmlTable(sb, lastUsedRL);
        }
        
        if (mostUsedRL != null)
        {
            sb.append("<hr/>\n");
            sb.append(HtmlUtils.wrapElementLn("h3", "Most used entries"));
            RowListUtils.createRawHtmlTableOmitCount(sb, mostUsedRL);
        }
        return sb.toString();
    }
}
