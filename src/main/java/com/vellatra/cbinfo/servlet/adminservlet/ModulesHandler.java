/*
 * Lists the application's modules from the row list that the "system" service returns, or shows
 * one module text file when a "showfile" parameter is present. A file is shown only if its path
 * equals the value in column 3 or column 5 of some row. Those two columns hold README and language
 * file paths. For the listing, link replacements for those columns are built first. The rows are
 * then filtered, sorted and escaped, and custom modules are highlighted. Module counts from
 * ModuleManager head the table.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;
import com.tormeria.lib.util.Pluralize;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ModulesHandler extends WebRequestHandler
{
	// ------------------------------------------------------------------------
	// Instance methods

	/** Returns a table of all the modules in the application. */
	@Override
    public String execute (CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
    {
		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		StringBuilder sb = new StringBuilder();
		// The full list is fetched before "showfile" is checked because it serves as the set of
		// paths that may be displayed.
		RowList rl = (RowList) session.executeRequest(req).getOutput();

		String showfile = servreq.getParameter("showfile");

		if (showfile != null)
		{
			// User requested to view the contents of a file. For security
			// reasons, only allow them to view a file that's in this table.
			// Linear search.
			for (int i = 0; i < rl.size(); i++)
			{
				Row r = rl.row(i);
				String readmefile = r.column(3).toString();

				// The match is exact string equality, so a path that differs only in form, such as
				// relative versus absolute, is rejected.
				if (showfile.equals(readmefile))
					return AdminServletUtils.showTextFile(session, servreq, showfile, servreq.getParameter("filter"));

				String langfile = r.column(5).toString();

				if (showfile.equals(langfile))
					return AdminServletUtils.showTextFile(session, servreq, showfile, servreq.getParameter("filter"));
			}

			// Not found
			return "<b>ERROR: File not found</b>";
		}

		// Link markup for columns 3 and 5 is stored per row index and passed to filterRowList
		// rather than written into the rows here.
		ColumnReplacement readme = new ColumnReplacement(rl, 3);
		ColumnReplacement lang = new ColumnReplacement(rl, 5);

		for (int i = 0; i < rl.size(); i++) {
			Row r = rl.row(i);

			String readmefile = r.column(3).toString();
			// A README gets a link only if the path is non-empty and the file exists on local
			// disk. Otherwise it gets an empty replacement, so the cell shows nothing.
			if (readmefile != null && readmefile.length() > 0 && (new File(readmefile)).exists()) {
				AVP[] add = { new AVP("showfile", readmefile) };
				String url = servreq.getRequestURI() + "?" + QueryStringEncoder.genNewQueryString(servreq, add, "filter");
				String basename = AdminServletUtils.basename(readmefile);
				readme.setReplacement(i, HtmlUtils.makeLinkTooltip(url, basename, readmefile), basename);
			} else {
				readme.setReplacement(i, "", "");
			}

			String langfile = r.column(5).toString();
			// Language files are not checked for existence, and an empty path gets no replacement
			// at all.
			if (langfile != null && langfile.length() > 0) {
				AVP[] add = { new AVP("showfile", langfile) };
				String url = servreq.getRequestURI() + "?" + QueryStringEncoder.genNewQueryString(servreq, add, "filter");
				String basename = AdminServletUtils.basename(langfile);
				lang.setReplacement(i, HtmlUtils.makeLinkTooltip(url, basename, langfile), basename);
			}
		}

		// Filter, link, create the table, and return the result
		RowListUtils.filterRowList(rl, servreq.getParameter("filter"), readme, lang);
		RowListUtils.sortAndLinkRows(rl, servreq, "1");
		RowListUtils.htmlEscapeRowList(rl, 3, 5); // Escape README files and Language files
		// Marking runs after escaping, so the added bold and italic tags are not escaped by the
		// call above.
		markCustomModules(rl);

		sb.append(HtmlUtils.beginScrollBox());
		HtmlUtils.genFilterForm(servreq, sb);

		// These counts come from ModuleManager, not from the rows, so they stay the same whatever
		// filter is applied.
		int nmodules = ModuleManager.getInstance().getModuleCount();
		int deprecatedmodules = ModuleManager.getInstance().getDeprecatedCount();
		int errordmodules = ModuleManager.getInstance().getErrorCount();

		sb.append("<br/><b>" + Pluralize.plural_s(nmodules, "module") + " total, " +
			Pluralize.plural_s(deprecatedmodules, "deprecated module") + ", " +
			Pluralize.plural_s(errordmodules, "module") + " with errors</b>\n");

		RowListUtils.createRawHtmlTableOmitCount(sb, rl, "Modules");
		sb.append(HtmlUtils.endScrollBox());
		return sb.toString();
	}

	/** If the module's root directory is not under "standard/", it's part of
	 * the custom module set; its row is shown in bold italics.
	 */
	private static void markCustomModules(RowList rl)
	{
		int cols = rl.getMetadata().size();

		for (int i = 0; i < rl.size(); i++)
		{
			Row r = rl.row(i);
			String rootdir = r.column(4).toString();

			// Column 4 holds the module's root directory. For example, "custom/maps" gets every
			// non-null cell wrapped in bold italics, while "standard/maps" is left unchanged.
			if (!rootdir.startsWith("standard/"))
				for (int j = 0; j < cols; j++)
				{
					String value = r.column(j).toString();

					if (value != null)
						r.column(j).set("<b><i>" + value + "</i></b>");
				}
		}
	}
}
