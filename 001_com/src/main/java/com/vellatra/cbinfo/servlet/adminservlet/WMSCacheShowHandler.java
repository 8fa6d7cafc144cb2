/*
 * Lists WMS cache directories and lets users with privilege 4 delete one. execute first runs the
 * JDAF request. If a deletecache parameter is present and allowed, it searches every row list for
 * a row whose path column equals it, sends a wmscachedelete request for that path, and redirects
 * to the same URI without the deletecache and redirect parameters. Otherwise it renders the first
 * two row lists as Persistent and Transient tables through formatWMSCacheAsRowList and wraps the
 * page in a scroll box. Those tables' delete buttons link back here with deletecache set.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WMSCacheShowHandler extends WebRequestHandler
{
  /**
   * Column holding the directory path. It is used both to match deletecache and to build each
   * delete link, so both read the same value.
   */
  private static final int PATHCOLUMN = 1;
  /**
   * Six non-breaking spaces, the indent that indentLevel adds per tree level.
   */
  protected static final String spaces = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";

  public String execute(CBInfoAdminServlet2 caller,
                        HttpServletRequest servreq,
                        HttpServletResponse response,
                        SessionFacade session,
                        String jdafRequest,
                        RoleDefinition role)
    throws Exception
  {

    SimpleRequest req = new SimpleRequest("system",jdafRequest);
    StringBuilder sb = new StringBuilder();

    PComposite pc = (PComposite)session.executeRequest(req).getOutput();

    String deletecache = servreq.getParameter("deletecache");
    // A deletecache value that matches no row falls through to the normal listing, so nothing is
    // deleted for an unknown path.
    if((deletecache != null) && role.hasPrivilege(4))
    {
      for(int i = 0; i < pc.size(); i++)
      {
        RowList rl = (RowList)pc.get(i);
        for(int j = 0; j < rl.size(); j++)
        {
          Row r = rl.row(j);
          String dirpath = r.column(PATHCOLUMN).toString();
          // Only an exact string match triggers deletion, and only the first match is acted on
          // because the method returns right after redirecting.
          if((dirpath != null) && (deletecache.equals(dirpath)))
          {
            // delete this cache
            SimpleRequest deletereq = new SimpleRequest("system","wmscachedelete");

            ColumnMetadata[] cm = new ColumnMetadata[] { new ColumnMetadata("file",5) };
            Row row = new Row(new RowMetadata("wmscachedelete",cm));
            row.setColumn(0,new Column(deletecache));

            deletereq.setInput(row);
            session.executeRequest(deletereq).getOutput();

            // redirect without the deletecache parameter
            String querystring = QueryStringEncoder.genNewQueryStringDelete(servreq,"deletecache","redirect");
            String redirecturi = servreq.getRequestURI() + '?' + querystring;
            response.sendRedirect(redirecturi);
            return "";
          }
        }
      }
    }

    // The configured level count is read as a long, narrowed to int, and echoed in the notice
    // below.
    int maxLevels = (int)GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.wms.cache.admin.showlevels");
    sb.append(HtmlUtils.wrapTagLn("h3","WMS Cache Directories"));
    sb.append("Only the "+maxLevels+" upper levels are shown.<br/>The number of levels can be set by changing the value the <i>"+"cbinfo.wms.cache.admin.showlevels"+"</i> parameter.<p/>");

    // print the persistent and transient caches
    String urlprefix = servreq.getRequestURI()+"?"+AdminServletUtils.genQueryContext(servreq);
    boolean privileged = role.hasPrivilege(4);

    // pc.get(0) is rendered as the persistent cache and pc.get(1) as the transient one, so the
    // composite needs at least two row lists at this point.
    RowListUtils.createRawHtmlTableOmitCount(sb,formatWMSCacheAsRowList((RowList)pc.get(0),urlprefix,privileged),"Persistent");
    RowListUtils.createRawHtmlTableOmitCount(sb,formatWMSCacheAsRowList((RowList)pc.get(1),urlprefix,privileged),"Transient");

    return HtmlUtils.wrapHtmlInScrollBox(sb.toString());

  } // execute

  /**
   * Converts a cache row list into a three-column table of delete button, indented title and date.
   * The source columns are level (0), path (1), title (2) and date (3). A level-0 row after the
   * first starts a new top-level tree, so two blank rows are inserted before it, and level-0
   * titles are bolded. Title and date are HTML-escaped; the button markup is not.
   */
  private RowList formatWMSCacheAsRowList(RowList rl,String urlprefix,boolean privileged)
  {
    ColumnMetadata[] cm = new ColumnMetadata[] { new ColumnMetadata("",5),
                                                 new ColumnMetadata("Dir",5),
                                                 new ColumnMetadata("Date",5) };
    RowMetadata rm = new RowMetadata("",cm);
    RowList tab = rm.createRowList();


    for(int i = 0; i < rl.size(); i++) 
    {
      Row r = rl.row(i);
      int level = r.column(0).toInt();
      if((level == 0) && (i > 0))
      {
        RowListUtils.addRow(tab,new String[] { "", "", "" });
        RowListUtils.addRow(tab,new String[] { "", "", "" });
      }

      String title = HtmlUtils.htmlescape(r.column(2).toString());
      if(level == 0)
      {
        title = "<b>"+title+"</b>";
      }


      String path = r.column(PATHCOLUMN).toString();

      // the delete button
      String command = "command="+"wmscacheshow"+"&"+"deletecache"+"="+URLParamEncoder.encode(path)+"&"+"redirect";
      String tooltip = "Delete all files and subdirectories under \""+path+"\"";
      String delete = "";
      // Without privilege 4 the first cell stays empty.
      if(privileged)
      {
        delete = HtmlUtils.genButtonCommand("delete","Delete",command,tooltip);
      }
      String date = HtmlUtils.htmlescape(r.column(3).toString());

      RowListUtils.addRow(tab,new String[] { delete, indentLevel(level)+title, date });
    }

    return tab;
  }


  /**
   * Builds the indent by repeated concatenation: level 2 yields twelve &nbsp; entities, while
   * level 0 or a negative level yields an empty string.
   */
  protected String indentLevel(int level)
  {
    String res = "";
    for(int i = 0; i < level; i++)
    {
      res += spaces;
    }
    return res;
  } // indentLevel

} // WMSCacheShowHandler
