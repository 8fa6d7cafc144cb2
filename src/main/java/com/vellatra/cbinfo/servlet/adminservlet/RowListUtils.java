package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.action.Sort;
import com.tormeria.lib.util.Pluralize;
import com.tormeria.lib.util.StringUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * RowListUtils
 */
public class RowListUtils {

	/**
	 * Static helpers only.
	 */
	protected RowListUtils() {
	}

	/**
	 * Generate html table with sorted data
	 * 
	 * @param sb Output string
	 * @param servreq Request
	 * @param rl Row List
	 * @param title Table title
	 * @return StringBuilder
	 * @throws Exception Error
	 */
	public static StringBuilder genEscapedSortedTable(StringBuilder sb, HttpServletRequest servreq, RowList rl, String title) throws Exception {
		assert sb != null : "Null parameter not allowed";
		assert servreq != null : "Null parameter not allowed";

		return genEscapedSortedTable(sb, servreq, rl, title, null);
	}

	/**
	 * Generate html table with sorted data
	 * 
	 * @param sb Output string
	 * @param servreq Request
	 * @param rl Row List
	 * @param title Table title
	 * @param sortcolumn Sort ID
	 * @return StringBuilder
	 * @throws Exception Error
	 */
	public static StringBuilder genEscapedSortedTable(StringBuilder sb, HttpServletRequest servreq, RowList rl, String title, String sortcolumn) throws Exception {

		// A null list writes a notice in place of the table and skips sorting.
		if (rl == null) {
			return sb.append("<b>NO RESULT</b>");
		}

		sortAndLinkRows(rl, servreq, sortcolumn);
		createEscapedHtmlTable(sb, rl, title);
		return sb;
	}

	/**
	 * Generate html table with sorted data
	 * 
	 * @param sb Output string
	 * @param servreq Request
	 * @param rl Row List
	 * @param title Table title
	 * @return StringBuilder
	 * @throws Exception Error
	 */
	public static StringBuilder genRawSortedTable(StringBuilder sb, HttpServletRequest servreq, RowList rl, String title) throws Exception {
		assert sb != null : "Null parameter not allowed";
		assert servreq != null : "Null parameter not allowed";

		return genRawSortedTable(sb, servreq, rl, title, null);
	}

	/**
	 * Generate html table with sorted data
	 * 
	 * @param sb Output string
	 * @param servreq Request
	 * @param rl Row List
	 * @param title Table title
	 * @param sortcolumn Sort ID
	 * @return StringBuilder
	 * @throws Exception Error
	 */
	public static StringBuilder genRawSortedTable(StringBuilder sb, HttpServletRequest servreq, RowList rl, String title, String sortcolumn) throws Exception {
		assert sb != null : "Null parameter not allowed";
		assert servreq != null : "Null parameter not allowed";

		if (rl == null) {
			return sb.append("<b>NO RESULT</b>");
		}

		sortAndLinkRows(rl, servreq, sortcolumn);
		createRawHtmlTable(sb, rl, title);
		return sb;
	}

	/**
	 * Sort and add column name link
	 * 
	 * @param rl Data list
	 * @param request Request
	 */
	public static void sortAndLinkRows(RowList rl, HttpServletRequest request) {
		assert rl != null : "Null parameter not allowed";
		assert request != null : "Null parameter not allowed";

		sortAndLinkRows(rl, request, null);
	}

	/**
	 * Sort and add column name link
	 * 
	 * @param rl Data list
	 * @param request Request
	 * @param defaultsort Default sort column ID
	 */
	public static void sortAndLinkRows(RowList rl, HttpServletRequest request, String defaultsort) {
		sortAndLinkRows(rl, request, defaultsort, false);
	}

	/**
	 * Sort and add column name link
	 * 
	 * @param rl Data list
	 * @param request Request
	 * @param defaultsort Default sort column ID
	 */
	public static void sortAndLinkRowsDontSort(RowList rl, HttpServletRequest request, String defaultsort) {
		sortAndLinkRows(rl, request, defaultsort, true);
	}

	/**
	 * Sort and add column name link
	 * 
	 * @param rl Data list
	 * @param request Request
	 * @param defaultsort Default sort column ID
	 * @param dontsort Omit sort
	 */
	public static void sortAndLinkRows(RowList rl, HttpServletRequest request, String defaultsort, boolean dontsort) {
		assert rl != null : "Null parameter not allowed";
		assert request != null : "Null parameter not allowed";

		// remove sort parameter
		String requesturi = request.getRequestURI() + '?' + QueryStringEncoder.genNewQueryStringDelete(request, "sortcolumn");
		String sortcolumn = request.getParameter("sortcolumn");
		// A sortcolumn from the request always sorts, even if dontsort is set; dontsort applies
		// only to the default.
		if (sortcolumn != null)
			sortRows(rl, sortcolumn, requesturi, false);
		else
			sortRows(rl, defaultsort, requesturi, dontsort);
	}

	/**
	 * Sort and add link to column name
	 * 
	 * @param rl Data
	 * @param sortcolumn The column to sort on
	 * @param requesturi Base URI
	 * @param dontsort Don't execute sort
	 */
	public static void sortRows(RowList rl, String sortcolumn, String requesturi, boolean dontsort) {
		// sortcolumn is a 1-based column number whose sign gives the direction. "-2" sorts column
		// index 1 with false passed as the direction flag, and "0" means no sort.
		assert rl != null : "Null parameter not allowed";
		assert requesturi != null : "Null parameter not allowed";
		assert requesturi.contains("?") : "requesturi must contain at least on query string parameter";

		// sort
		int col = 0;
		if (requesturi != null) {
			try {
				// A null or non-numeric sortcolumn makes parseInt throw NumberFormatException,
				// giving 0: no sort and no selected column.
				col = Integer.parseInt(sortcolumn);
			} catch (NumberFormatException e) {
				col = 0;
			}
		}
		if (col != 0) {
			if (!dontsort) {
				int physcol = Math.abs(col) - 1;
				// An out-of-range number skips the sort, but the header links below are still
				// rewritten.
				if (physcol < rl.getMetadata().size()) {
					Sort sort = new Sort();
					// Alphanumeric columns are sorted with the numeric-string comparison; other
					// columns use the plain column sort.
					if (rl.getMetadata().column(physcol).isAlfanumeric())
						sort.addColumnNumericString(physcol, col > 0);
					else
						sort.addColumn(physcol, col > 0);
					sort.execute(rl);
				}
			}
		}

		// modify column names
		for (int i = 0; i < rl.getMetadata().size(); i++) {
			String name = rl.getMetadata().column(i).getName();
			// With col 0 nothing is selected, since Math.abs(0) - 1 is -1.
			boolean selected = i == Math.abs(col) - 1;
			String text = (selected ? "<i>" : "") + HtmlUtils.htmlescape(name) + (selected ? "</i>" : "");
			String tooltip = "Sort by this column";
			if (selected) {
				tooltip = col > 0 ? "Sort in descending order" : "Sort in ascending order";
			}
			// The selected column's link flips the sign, e.g. col 2 on column index 1 links to
			// sortcolumn=-2. Other columns link to their own positive 1-based number.
			String url = HtmlUtils.makeLinkTooltipRaw(requesturi + '&' + "sortcolumn" + '=' + (selected ? -col : (i + 1)), text, tooltip);
			// The column name is replaced in place by link HTML. Table output writes names
			// unescaped, and a second call would wrap the link again.
			rl.getMetadata().column(i).setName(url);
		}
	}

	/**
	 * Filter row list
	 * 
	 * @param rl Row list
	 * @param filter Filter string
	 * @return Filtered row list, which is the same as the provided row list instance
	 */
	public static RowList filterRowList(RowList rl, String filter) {
		assert rl != null : "Null parameter not allowed";

		return filterRowList(rl, filter, new ColumnReplacement[0]);
	}

	/**
	 * Filter row list
	 * 
	 * @param rl Row list
	 * @param filterstr Filter string
	 * @param repl Column replacement objects, which can be used to dynamically replace one or more column values in the row list
	 * @return Filtered row list, which is the same as the provided row list instance
	 */
	public static RowList filterRowList(RowList rl, String filterstr, ColumnReplacement... repl) {
		assert rl != null : "Null parameter not allowed";
		assert repl != null : "Null parameter not allowed";

		// Without a filter no row is removed, but any replacements are still applied to every row.
		if (filterstr == null || filterstr.length() == 0) {
			if (repl.length == 0)
				return rl;
			for (int i = 0; i < rl.size(); i++) {
				Row r = rl.row(i);
				for (int j = 0; j < repl.length; j++) {
					ColumnReplacement cr = repl[j];
					// Replacements are looked up by row index.
					if (cr.getReplacement(i) != null) {
						r.column(cr.getColumn()).set(cr.getReplacement(i));
					}
				}
			}
			return rl;
		}

		// Filter
		filterstr = StringUtils.decodeUTF8AsLatin1(filterstr);
		LineFilter filter = new LineFilter(filterstr);
		// Inversion is taken out of the filter and applied in matches(), so an inverted filter
		// keeps rows where no column matches.
		boolean inverse = filter.isInverted();
		filter.setInverse(false);

		// various filter combinations
		for (int i = rl.size() - 1; i >= 0; i--) {
			Row r = rl.row(i);
			boolean matches = matches(filter, rl.row(i), inverse);
			if (matches) {
				for (int j = 0; j < repl.length; j++) {
					ColumnReplacement cr = repl[j];
					if (cr.getReplacement(i) != null) {
						r.column(cr.getColumn()).set(cr.getReplacement(i));
					}
				}
			} else
				rl.remove(i);
		}
		return rl;
	}

	protected static boolean matches(LineFilter filter, Row r, boolean inverse) {

		boolean found = false;
		// A row matches as soon as any column's text matches; null texts are skipped.
		for (int j = 0; j < r.size(); j++) {
			@SuppressWarnings("deprecation")
			String text = r.column(j).toString();
			if (text != null) {
				if (filter.matches(text)) {
					found = true;
					break;
				}
			}
		}
		// e.g. found true with inverse true gives false, so the row is removed.
		return found ^ inverse;
	}

	/**
	 * Replace HTML characters
	 * 
	 * @param rl The list to update
	 * @return The modified list
	 */
	public static RowList htmlEscapeRowList(RowList rl) {
		return htmlEscapeRowList(rl, new int[0]);
	}

	/**
	 * Replace HTML characters in all columns, except the excluded columns, with HTML safe characters
	 * 
	 * @param rl The list to update
	 * @param exclude Columns, by their number, to exclude
	 * @return The modified list
	 */
	public static RowList htmlEscapeRowList(RowList rl, int... exclude) {
		assert rl != null : "Null parameter not allowed";
		assert exclude != null : "Null parameter not allowed";

		// exclude holds 0-based column indexes.
		int cols = rl.getMetadata().size();
		for (int j = 0; j < cols; j++) {
			boolean doexclude = false;
			for (int i = 0; i < exclude.length; i++) {
				if (j == exclude[i]) {
					doexclude = true;
					break;
				}
			}
			if (doexclude)
				continue;
			for (int i = 0; i < rl.size(); i++) {
				Row r = rl.row(i);
				String value = r.column(j).toString();
				// Null values are left null and not turned into text.
				if (value != null) {
					r.column(j).set(HtmlUtils.htmlescape(value));
				}
			}
		}
		return rl;
	}

	/*******
	 * html table generation
	 * 
	 *******/

	/**
	 * Simple, raw table, nothing pretty or formatted
	 * 
	 * @param sb String builder
	 * @param rl Row list
	 * @return StringBuilder
	 */
	public static StringBuilder createRawHtmlTable(StringBuilder sb, RowList rl) {
		assert sb != null : "Null parameter not allowed";
		assert rl != null : "Null parameter not allowed";

		return createRawHtmlTable(sb, rl, null);
	}

	/**
	 * Simple, raw table, nothing pretty or formatted
	 * 
	 * @param sb String builder
	 * @param rl Row list
	 * @param title Table title
	 * @return StringBuilder
	 */
	public static StringBuilder createRawHtmlTable(StringBuilder sb, RowList rl, String title) {
		assert sb != null : "Null parameter not allowed";
		assert rl != null : "Null parameter not allowed";

		return createHtmlTable(sb, rl, rawfield, title, false, false);
	}

	/**
	 * Simple, raw table, nothing pretty or formatted
	 * 
	 * @param sb String builder
	 * @param rl Row list
	 * @return StringBuilder
	 */
	public static StringBuilder createRawHtmlTableOmitCount(StringBuilder sb, RowList rl) {
		assert sb != null : "Null parameter not allowed";
		assert rl != null : "Null parameter not allowed";

		return createHtmlTable(sb, rl, rawfield, null, false, true);
	}

	/**
	 * Simple, raw table, nothing pretty or formatted
	 * 
	 * @param sb String builder
	 * @param rl Row list
	 * @param title Table title
	 * @return StringBuilder
	 */
	public static StringBuilder createRawHtmlTableOmitCount(StringBuilder sb, RowList rl, String title) {
		assert sb != null : "Null parameter not allowed";
		assert rl != null : "Null parameter not allowed";

		return createHtmlTable(sb, rl, rawfield, title, false, true);
	}

	/**
	 * Simple, raw table, nothing pretty or formatted
	 * 
	 * @param sb String builder
	 * @param rl Row list
	 * @param title Table title
	 * @return StringBuilder
	 */
	public static StringBuilder createRawHtmlTableOmitHeaderAndCount(StringBuilder sb, RowList rl, String title) {
		assert sb != null : "Null parameter not allowed";
		assert rl != null : "Null parameter not allowed";

		return createHtmlTable(sb, rl, rawfield, title, true, true);
	}

	/**
	 * Simple, raw table, nothing pretty or formatted
	 * 
	 * @param sb String builder
	 * @param rl Row list
	 * @param title Table title
	 * @param omitcount Omit print of row count
	 * @return StringBuilder
	 */
	public static StringBuilder createRawHtmlTable(StringBuilder sb, RowList rl, String title, boolean omitcount) {
		assert sb != null : "Null parameter not allowed";
		assert rl != null : "Null parameter not allowed";

		return createHtmlTable(sb, rl, rawfield, title, false, omitcount);
	}

	/**
	 * Simple table with HTML escaped values
	 * 
	 * @param sb String builder
	 * @param rl Row list
	 * @return StringBuilder
	 */
	public static StringBuilder createEscapedHtmlTable(StringBuilder sb, RowList rl) {
		assert sb != null : "Null parameter not allowed";
		assert rl != null : "Null parameter not allowed";

		return createEscapedHtmlTable(sb, rl, null);
	}

	/**
	 * Simple table with HTML escaped values
	 * 
	 * @param sb String builder
	 * @param rl Row list
	 * @param title Table title
	 * @return StringBuilder
	 */
	public static StringBuilder createEscapedHtmlTable(StringBuilder sb, RowList rl, String title) {
		assert sb != null : "Null parameter not allowed";
		assert rl != null : "Null parameter not allowed";

		return createHtmlTable(sb, rl, escapefield, title, false, false);
	}

	/**
	 * Simple table with HTML escaped values
	 * 
	 * @param sb String builder
	 * @param rl Row list
	 * @param title Table title
	 * @return StringBuilder
	 */
	public static StringBuilder createEscapedHtmlTableOmitCount(StringBuilder sb, RowList rl, String title) {
		assert sb != null : "Null parameter not allowed";
		assert rl != null : "Null parameter not allowed";

		return createHtmlTable(sb, rl, escapefield, title, false, true);
	}

	/**
	 * Simple table with HTML escaped values
	 * 
	 * @param sb String builder
	 * @param rl Row list
	 * @param title Table title
	 * @return StringBuilder
	 */
	public static StringBuilder createEscapedHtmlTableOmitHeaderAndCount(StringBuilder sb, RowList rl, String title) {
		assert sb != null : "Null parameter not allowed";
		assert rl != null : "Null parameter not allowed";

		return createHtmlTable(sb, rl, escapefield, title, true, true);
	}

	/**
	 * Simple table with HTML escaped values
	 * 
	 * @param sb String builder
	 * @param rl Row list
	 * @param title Table title
	 * @param omitcount Omit print of row count
	 * @return StringBuilder
	 */
	public static StringBuilder createEscapedHtmlTable(StringBuilder sb, RowList rl, String title, boolean omitcount) {
		assert sb != null : "Null parameter not allowed";
		assert rl != null : "Null parameter not allowed";

		return createHtmlTable(sb, rl, escapefield, title, false, omitcount);
	}

	/**
	 * The caption and header names are written without escaping; only cell values pass through
	 * iface.
	 */
	private static StringBuilder createHtmlTable(StringBuilder sb, RowList rl, FormatColumnInterface iface, String caption, boolean omitheader, boolean omitcount) {
		assert sb != null : "Null parameter not allowed";
		assert rl != null : "Null parameter not allowed";

		if (!omitcount) {
			int rows = rl.size();
			sb.append(Pluralize.plural_s(rows, "Row") + "<br/>\n");
		}
		sb.append("<table id=\"rowlist\">\n");
		if (caption != null) {
			sb.append("\n<caption><b>" + caption + "</b></caption>\n\n");
		}

		if (!omitheader) {
			sb.append("<tr class=\"header\">\n");
			for (int i = 0; i < rl.getMetadata().size(); i++) {
				sb.append("   <th>");
				sb.append(rl.getMetadata().column(i).getName());
				sb.append("</th>\n");
			}
			sb.append("</tr>\n\n");
		}

		for (int i = 0; i < rl.size(); i++) {
			Row r = rl.row(i);
			String align;

			// Row classes alternate, with the first data row (i = 0) getting "even".
			sb.append("<tr class=\"" + (i % 2 == 0 ? "even" : "odd") + "\">\n");
			for (int h = 0; h < r.size(); h++) {
				// Numeric cells are right-aligned, all others take the default alignment.
				align = r.column(h).isNumeric() ? "align=\"right\"" : "";

				sb.append("   <td " + align + "><tt>");
				sb.append(iface.format(r.column(h)));
				sb.append("</tt></td>\n");
			}
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");

		return sb;
	}

	protected static final FormatColumnInterface rawfield = new FormatColumnInterface() {

		@Override
		public String format(Column col) {
			assert col != null : "Null parameter not allowed";

			// Null and empty values both render as &nbsp;, so the cell still has content.
			if (col.isNull())
				return "&nbsp;";
			// Non-integral numbers go through formatDouble in both formatters and are not escaped.
			if (col.isNumeric() && !col.isIntegral())
				return AdminServletUtils.formatDouble(col.toDouble());
			@SuppressWarnings("deprecation")
			String str = col.toString();
			// The raw formatter writes the text unchanged, so any markup in the value reaches the
			// page.
			return str.length() == 0 ? "&nbsp;" : str;
		}
	};

	protected static final FormatColumnInterface escapefield = new FormatColumnInterface() {

		@Override
		public String format(Column col) {
			assert col != null : "Null parameter not allowed";

			if (col.isNull())
				return "&nbsp;";
			if (col.isNumeric() && !col.isIntegral())
				return AdminServletUtils.formatDouble(col.toDouble());
			@SuppressWarnings("deprecation")
			String str = col.toString();
			return str.length() == 0 ? "&nbsp;" : HtmlUtils.htmlescape(str);
		}
	};

	protected interface FormatColumnInterface {
		String format(Column col);
	}

	/*************
	 * Add rows of data
	 *************/

	/**
	 * Add a row to a row list
	 * 
	 * @param rl Row list
	 * @param desc description, column 1 text
	 * @param bool boolean, column 2 boolean
	 * @param str Body value, column 3 text
	 */
	public static Row addRow(RowList rl, String desc, boolean bool, String str) {
		assert rl != null : "Null parameter not allowed";
		assert str != null : "Null parameter not allowed";

		// Columns are set by position, so the list's metadata must have at least as many columns
		// as values set here.
		Row r = rl.createRow();
		r.column(0).set(desc);
		r.column(1).set(bool);
		r.column(2).set(str);
		return r;
	}

	/**
	 * Add a row to a row list
	 * 
	 * @param rl Row list
	 * @param args Values
	 */
	public static Row addRow(RowList rl, String... args) {
		assert rl != null : "Null parameter not allowed";
		assert args != null : "Null parameter not allowed";

		Row r = rl.createRow();
		for (int i = 0; i < args.length; i++) {
			// Column i gets args[i]; columns past args.length are not set by this call.
			r.column(i).set(args[i]);
		}
		return r;
	}

	/**
	 * Add a row to a row list
	 * 
	 * @param rl Row list
	 * @param description description, column 1 text
	 * @param value value, column 2
	 */
	public static Row addRow(RowList rl, String description, long value) {
		assert rl != null : "Null parameter not allowed";

		Row r = rl.createRow();
		r.column(0).set(description);
		r.column(1).set(value);
		return r;
	}

	/**
	 * Values go to columns 0 to 3 in parameter order; column 2 receives the Double as given.
	 */
	public static Row addRow(RowList rl, String s1, String s2, Double val, String s3) {
		assert rl != null : "Null parameter not allowed";

		Row r = rl.createRow();
		int idx = 0;
		r.column(idx++).set(s1);
		r.column(idx++).set(s2);
		r.column(idx++).set(val);
		r.column(idx++).set(s3);
		return r;
	}

	/**
	 * Add a row to a row list
	 * 
	 * @param rl Row list
	 * @param s1 Column 1
	 * @param s2 Column 2
	 * @param s3 Column 3
	 * @param b Column 4
	 */
	public static Row addRow(RowList rl, String s1, String s2, String s3, boolean b) {
		assert rl != null : "Null parameter not allowed";

		Row r = rl.createRow();
		int idx = 0;
		r.column(idx++).set(s1);
		r.column(idx++).set(s2);
		r.column(idx++).set(s3);
		r.column(idx++).set(b);
		return r;
	}

	/**
	 * Add a row to a row list
	 * 
	 * @param rl Row list
	 * @param s1 Column 1
	 * @param s2 Column 2
	 * @param s3 Column 3
	 * @param s4 Column 4
	 * @param b Column 5
	 */
	public static Row addRow(RowList rl, String s1, String s2, String s3, String s4, boolean b) {
		assert rl != null : "Null parameter not allowed";

		Row r = rl.createRow();
		int idx = 0;
		r.column(idx++).set(s1);
		r.column(idx++).set(s2);
		r.column(idx++).set(s3);
		r.column(idx++).set(s4);
		r.column(idx++).set(b);
		return r;
	}

	/**
	 * Add a row to a row list
	 * 
	 * @param rl Row list
	 * @param s1 Column 1
	 * @param s2 Column 2
	 * @param s3 Column 3
	 * @param s4 Column 4
	 * @param s5 Column 5
	 * @param b Column 6
	 */
	public static Row addRow(RowList rl, String s1, String s2, String s3, String s4, String s5, boolean b) {
		assert rl != null : "Null parameter not allowed";

		Row r = rl.createRow();
		int idx = 0;
		r.column(idx++).set(s1);
		r.column(idx++).set(s2);
		r.column(idx++).set(s3);
		r.column(idx++).set(s4);
		r.column(idx++).set(s5);
		r.column(idx++).set(b);
		return r;
	}

	/**
	 * Add a row to a row list
	 * 
	 * @param rl Row list
	 * @param arg1 Column 1
	 * @param arg2 Column 2
	 * @param arg3 Column 3
	 * @param arg4 Column 4
	 */
	public static Row addRow(RowList rl, int arg1, String arg2, String arg3, String arg4) {
		assert rl != null : "Null parameter not allowed";

		Row r = rl.createRow();
		int idx = 0;
		r.column(idx++).set(arg1);
		r.column(idx++).set(arg2);
		r.column(idx++).set(arg3);
		r.column(idx++).set(arg4);
		return r;
	}

	/**
	 * Add a row to a row list
	 * 
	 * @param rl Row list
	 * @param arg1 Column 1
	 * @param arg2 Column 2
	 * @param arg3 Column 3
	 */
	public static Row addRow(RowList rl, String arg1, long arg2, String arg3) {
		assert rl != null : "Null parameter not allowed";

		Row r = rl.createRow();
		int idx = 0;
		r.column(idx++).set(arg1);
		r.column(idx++).set(arg2);
		r.column(idx++).set(arg3);
		return r;
	}

	public static Row addRow(RowList rl, String arg1, double arg2, long arg3, double arg4) {
		assert rl != null : "Null parameter not allowed";

		Row r = rl.createRow();
		int idx = 0;
		r.column(idx++).set(arg1);
		r.column(idx++).set(arg2);
		r.column(idx++).set(arg3);
		r.column(idx++).set(arg4);
		return r;
	}

	public static Row addRow(RowList rl, String arg1, double arg2, long arg3, double arg4, double arg5, double arg6) {
		assert rl != null : "Null parameter not allowed";

		Row r = rl.createRow();
		int idx = 0;
		r.column(idx++).set(arg1);
		r.column(idx++).set(arg2);
		r.column(idx++).set(arg3);
		r.column(idx++).set(arg4);
		r.column(idx++).set(arg5);
		r.column(idx++).set(arg6);
		return r;
	}
}
