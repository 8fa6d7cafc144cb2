/*
 * Lists the text files returned by a system request, or shows one of them when a showfile
 * parameter is present. In listing mode each path cell becomes a link that adds showfile to the
 * current query, displayed relative to the configuration directory with the full path as tooltip.
 * The rows are then filtered, sorted and rendered in a scroll box under a filter form. In show
 * mode the requested name is first matched against that same listing.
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

public class TextsHandler extends WebRequestHandler
{  
  /**
   * Column of each result row that holds the file path, used both to match showfile and to build
   * the links.
   */
  private static final int LANGFILECOLUMN = 1;

  public TextsHandler()
  {
  }
  
  @Override
  public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
  {
    SimpleRequest req = new SimpleRequest("system",jdafRequest);
    StringBuilder sb = new StringBuilder();
    RowList rl = (RowList)session.executeRequest(req).getOutput();
    String showfile = servreq.getParameter("showfile");
    if(showfile != null){
      // only show files that are part of the listing
      for(int i = 0; i < rl.size(); ++i){
        Row r = rl.row(i);
        String langfile = r.column(LANGFILECOLUMN).toString();
        if(showfile.equals(langfile)){
          {
            return AdminServletUtils.showTextFile(session, servreq, showfile, servreq.getParameter("filter"));
          }
        }
      }
      return "<b>ERROR: File not found</b>";
    }
    else{
      String configdir = AdminServletUtils.externalizePathName(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.config.dir"));

      // The trailing slash makes the prefix strip yield a relative name: with config dir conf and
      // file conf/de.txt, conf becomes conf/ and the shown name is de.txt.
      if(!configdir.endsWith("/"))
        configdir += "/";
      
      ColumnReplacement langcol = new ColumnReplacement(rl,LANGFILECOLUMN);
      for(int i = 0; i < rl.size(); ++i){
        Row r = rl.row(i);
        String langfile = r.column(LANGFILECOLUMN).toString();
        String shortpath = langfile;
        if(shortpath.startsWith(configdir))
          shortpath = shortpath.substring(configdir.length());
        
        if(langfile != null && !langfile.isEmpty()){
          AVP[] add = {new AVP("showfile",langfile)};
          String url = servreq.getRequestURI() + "?" + QueryStringEncoder.genNewQueryString(servreq,add,"filter");          
          langcol.setReplacement(i,HtmlUtils.makeLinkTooltip(url,shortpath,langfile),shortpath);
        }
      }    

      RowListUtils.filterRowList(rl, servreq.getParameter("filter"), langcol);
      RowListUtils.sortAndLinkRows(rl,servreq,""+LANGFILECOLUMN);
      RowListUtils.htmlEscapeRowList(rl,LANGFILECOLUMN);

      HtmlUtils.genFilterForm(servreq, sb);
      sb.append(HtmlUtils.beginScrollBox());
      RowListUtils.createRawHtmlTable(sb, rl);
      sb.append(HtmlUtils.endScrollBox());
      return sb.toString();
    }
  }
}
