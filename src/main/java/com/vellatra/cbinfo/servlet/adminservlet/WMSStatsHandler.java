/*
 * Shows WMS layer statistics, or resets them. With a reset parameter, users holding privilege 4
 * trigger wmsstatsreset and are redirected to the same URL minus reset and redirect; others get an
 * error fragment. Otherwise a title is chosen from the JDAF request name and a reset button and
 * filter form are written. Then the request's row list is filtered, sorted and written as an
 * escaped table.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.request.server.system.SystemJDAFResult;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler for COMMAND_WMSSTATISTICS, COMMAND_WMSSTATISTICSTILED, and
 * COMMAND_WMSSTATISTICSNONTILED
 */
public class WMSStatsHandler extends WebRequestHandler
{
  public String execute(CBInfoAdminServlet2 caller,
                        HttpServletRequest servreq,
                        HttpServletResponse response,
                        SessionFacade session,
                        String jdafRequest,
                        RoleDefinition role)
    throws Exception
  {


    SimpleRequest req = new SimpleRequest("system",jdafRequest);

    // variable used to build up the result
    StringBuilder sb = new StringBuilder();

    // Only the presence of reset matters, so an empty value such as ?reset= still resets.
    boolean resettingstats = servreq.getParameter("reset") != null;

    if(resettingstats)
    {
      if(!role.hasPrivilege(4))
      {
        return "<b>INSUFFICIENT PRIVILEGES</b>";
      }

      SimpleRequest resetreq = new SimpleRequest("system","wmsstatsreset");
      session.executeRequest(resetreq);

      String[] remove = new String[] { "reset", "redirect" };
      // Dropping reset from the target keeps a reload of the redirected page from resetting again.
      response.sendRedirect(servreq.getRequestURL() + "?" + QueryStringEncoder.genNewQueryString(servreq,null,remove));
      return "";
    }
    else
    {
      // Any request name other than the two compared here gets the combined title.
      if(jdafRequest.equals("wmsstatstiled"))
      {
        // tiled statistics
        sb.append("<b>WMS Layer Statistics - Tiled Requests</b><br/>\n<br/>\n");
      }
      else if(jdafRequest.equals("wmsstatsnontiled"))
      {
        // nontiled statistics
        sb.append("<b>WMS Layer Statistics - Non Tiled Requests</b><br/>\n<br/>\n");
      }
      else
      {
        // all other statistics (combined)
        sb.append("<b>WMS Layer Statistics - All Requests</b><br/>\n<br/>\n");
      }
    }

    // print reset statistics button
    boolean disabled = !role.hasPrivilege(4);
    // The button adds empty reset and redirect parameters to the current query, which leads back
    // into the reset branch above.
    AVP[] add = new AVP[] { new AVP("reset",""),
                            new AVP("redirect","") };
    sb.append(HtmlUtils.genButtonCommand("reset","Reset Statistics",QueryStringEncoder.genNewQueryString(servreq,add),"Reset WMS statistics"));


    sb.append("\n<br/>\n");

    sb.append("<br/>\n");

    HtmlUtils.genFilterForm(servreq,sb);

    SystemJDAFResult res = (SystemJDAFResult)session.executeRequest(req).getOutput();
    RowList rl = (RowList)res.getResult();

    // Filtering, sorting and rendering act on the same list in this order, so the table shows only
    // rows that pass the filter.
    RowListUtils.filterRowList(rl,servreq.getParameter("filter"));
    RowListUtils.sortAndLinkRows(rl,servreq,"-2");
    RowListUtils.createEscapedHtmlTable(sb,rl);

    return sb.toString();

  } // execute

} // WMSStatsHandler
