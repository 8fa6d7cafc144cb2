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

/**
 * Shows the persistent and transient WMS cache directory trees from the "system" request, and can
 * delete one directory when the request names it in the deletecache parameter.
 */
public class WMSCacheShowHandler extends WebRequestHandler
{

	/**
	 * Column 1 of each cache row holds the directory path. It is matched against deletecache and
	 * is also put into the delete link, so both must read the same column.
	 */
	private static final int PATHCOLUMN = 1;
	
	/// --- Overrides WebRequestHandler
	/**
	 * Returns the cache server cache directories. There are persistent and transient content page caches on the cache server.
	 */	
	public String execute(final CBInfoAdminServlet2 caller,
			final HttpServletRequest servreq,
			final HttpServletResponse response,
			final SessionFacade session, 
			final String jdafRequest,
			final RoleDefinition role) throws Exception
	{
    	// setup requests
    	final SimpleRequest request = new SimpleRequest("system",jdafRequest);

		final StringBuilder sb = new StringBuilder();
        final PComposite pc = (PComposite)session.executeRequest(request).getOutput();
        
        // first check if an item should be deleted
        String deletecache = servreq.getParameter("deletecache");
        // The delete runs only when the parameter exactly equals a path in the current listing.
        // Any other value falls through and the page is rendered unchanged.
        if( deletecache != null && role.hasPrivilege(4)){
        	// find the filename to be deleted
        	for(int i=0;i<pc.size();i++){
        		RowList rl = (RowList)pc.get(i);
        		for(int j=0;j<rl.size();j++){
        			Row r = rl.row(j);
        			String dirpath = r.column(PATHCOLUMN).toString();
        			if( dirpath != null && deletecache.equals(dirpath)){
        				// url is ok; do delete
        		        // setup requests
        		        SimpleRequest deletereq = new SimpleRequest("system","wmscachedelete");
        		        // A single-column input row that carries the path to delete.
        		        ColumnMetadata[] cm = {new ColumnMetadata("file", 5)};
        				Row row = new Row(new RowMetadata("wmscachedelete",cm));
        				row.setColumn(0,new Column(deletecache));
        				deletereq.setInput(row);
        		        // delete request
        		        session.executeRequest(deletereq).getOutput();
        		        // do a redirect to stop the delete tab behaviour of the browser
        		        String querystring = QueryStringEncoder.genNewQueryStringDelete(servreq,"deletecache","redirect");
        		        // The redirect URL drops the deletecache parameter, so reloading the
        		        // resulting page shows the listing instead of repeating the delete.
        		        String redirecturi = servreq.getRequestURI() + '?' + querystring;
        	    		response.sendRedirect(redirecturi);
        	    		// The response is already committed by the redirect, so no HTML is
        	    		// returned.
        	    		return "";
        			}
        		}
        	}
        	// dont know what to do, so do nothing
        }

        int maxLevels = (int)(GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.wms.cache.admin.showlevels"));
        sb.append(HtmlUtils.wrapElementLn("h3", "WMS Cache Directories"));
        sb.append("Only the " + maxLevels + " upper levels are shown.<br/>The number of levels can be set by changing the value the <i>cbinfo.wms.cache.admin.showlevels</i> parameter.<p/>");
		String urlprefix = servreq.getRequestURI() + "?" + AdminServletUtils.genQueryContext(servreq);
		boolean privileged = role.hasPrivilege(4);
        // The output must hold at least two row lists: index 0 is shown as Persistent and index 1
        // as Transient. The delete search above scans every list.
        RowListUtils.createRawHtmlTableOmitCount(sb,formatWMSCacheAsRowList((RowList)pc.get(0),urlprefix,privileged),"Persistent");
        RowListUtils.createRawHtmlTableOmitCount(sb,formatWMSCacheAsRowList((RowList)pc.get(1),urlprefix,privileged),"Transient");

        return HtmlUtils.wrapHtmlInScrollBox(sb.toString());
	}
	

	/**
	 * Input rows are read as column 0 level, 1 path, 2 title and 3 date. Output rows are button,
	 * indented title and date.
	 */
	private RowList formatWMSCacheAsRowList(RowList rl, String urlprefix, boolean privileged){
		ColumnMetadata[] cm = {new ColumnMetadata("",5),new ColumnMetadata("Dir",5), new ColumnMetadata("Date",5)};
		RowMetadata rm = new RowMetadata("",cm);
		RowList tab = rm.createRowList();
		for (int i=0;i<rl.size();i++){
			Row r = rl.row(i);
			int level = r.column(0).toInt();
			
			// insert two empty rows whenverthere is a new top level directoy
			if(level == 0 && i > 0 ){
				RowListUtils.addRow(tab,new String[]{"","",""});
				RowListUtils.addRow(tab,new String[]{"","",""});
			}
			
			String title = HtmlUtils.htmlescape(r.column(2).toString());
			// top level dirs are shown in bold
			if(level == 0) title = "<b>"+title+"</b>";
			
			String path = r.column(PATHCOLUMN).toString();					
			String command = "command=wmscacheshow&deletecache="+URLParamEncoder.encode(path)+"&"+"redirect";
			String tooltip = "Delete all files and subdirectories under \"" + path + "\"";
			String delete = "";
			// Non-privileged roles get an empty cell instead of a button.
			if( privileged ) delete = HtmlUtils.genButtonCommand("delete", "Delete", command, tooltip);

			// Date is added as the last column
			String date =HtmlUtils.htmlescape(r.column(3).toString()); 
			RowListUtils.addRow(tab,new String[]{delete,indentLevel(level)+title,date});					
		}
		return tab;
	}
	
	
	protected static final String spaces = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";

	/**
	 * Adds six &nbsp; per level, e.g. level 2 gives 12. Level 0 or a negative level gives an empty
	 * string.
	 */
	protected String indentLevel(int level){
		StringBuilder sb = new StringBuilder(64);
		for( int i=0;i<level;i++)
			sb.append(spaces);
		return sb.toString();
	}

	
}
