package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.action.Sort;

import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers that sort, filter, HTML-escape and render a RowList as an HTML table. The RowList
 * passed in is changed in place and also returned.
 */
public class RowListUtils 
{

	protected RowListUtils()
	{
		// no instantiation
	}

	public static StringBuilder genEscapedSortedTable(StringBuilder sb, HttpServletRequest servreq, RowList rl, String title) throws Exception
	{
		assert sb != null: "Null parameter not allowed" ;
		assert servreq != null: "Null parameter not allowed" ;
		return genEscapedSortedTable(sb,servreq,rl,title,null);
	}

	/**
	 * A null RowList writes "NO RESULT" in place of a table. Sorting has to run before rendering,
	 * because it replaces the header names with sort links that the table then writes out without
	 * escaping.
	 */
	public static StringBuilder genEscapedSortedTable(StringBuilder sb, HttpServletRequest servreq, RowList rl, String title, String sortcolumn ) throws Exception
	{
		if (rl==null)
			return sb.append("<b>NO RESULT</b>");
		sortAndLinkRows(rl, servreq,sortcolumn);
		createEscapedHtmlTable(sb, rl, title);
		return sb;
	}
	
	public static StringBuilder genRawSortedTable(StringBuilder sb, HttpServletRequest servreq, RowList rl, String title) throws Exception
	{
		assert sb != null: "Null parameter not allowed" ;
		assert servreq != null: "Null parameter not allowed" ;
		return genRawSortedTable(sb,servreq,rl,title,null);
	}

	public static StringBuilder genRawSortedTable(StringBuilder sb, HttpServletRequest servreq, RowList rl, String title, String sortcolumn ) throws Exception
	{
		assert sb != null: "Null parameter not allowed" ;
		assert servreq != null: "Null parameter not allowed" ;
		if (rl==null)
			return sb.append("<b>NO RESULT</b>");
		sortAndLinkRows(rl, servreq,sortcolumn);
		createRawHtmlTable(sb, rl, title);
		return sb;
	}
	
	public static void sortAndLinkRows(RowList rl,HttpServletRequest request )
	{
		assert rl != null: "Null parameter not allowed" ;
		assert request != null: "Null parameter not allowed" ;
		sortAndLinkRows(rl,request,null);
	}

	public static void sortAndLinkRows(RowList rl,HttpServletRequest request,String defaultsort )
	{
		sortAndLinkRows(rl,request,defaultsort,false);
	}

	public static void sortAndLinkRowsDontSort(RowList rl,HttpServletRequest request,String defaultsort )
	{
		sortAndLinkRows(rl,request,defaultsort,true);
	}

	/**
	 * A "sortcolumn" request parameter always wins over defaultsort, and dontsort only suppresses
	 * the default. The existing "sortcolumn" is taken out of the query string so the one appended
	 * to each header link is not duplicated.
	 */
	public static void sortAndLinkRows(RowList rl,HttpServletRequest request,String defaultsort,boolean dontsort )
	{
		assert rl != null: "Null parameter not allowed" ;
		assert request != null: "Null parameter not allowed" ;
		String requesturi = request.getRequestURI()  + '?' + QueryStringEncoder.genNewQueryStringDelete(request, "sortcolumn");

		// Find the sort column parm from QueryString
		String sortcolumn = request.getParameter("sortcolumn");

		// if no sort parameter, apply default sort
		if (sortcolumn!=null)
		{
			sortRows(rl, sortcolumn, requesturi, false);
		}
		else
		{
			sortRows(rl, defaultsort, requesturi, dontsort);
		}
	}

	/**
	 * sortcolumn is a signed, 1-based column number: positive sorts ascending, negative
	 * descending. For example "-3" sorts physical column 2 in descending order. A value of 0 or
	 * one that does not parse leaves the row order unchanged. Header links are built even when no
	 * sort is done.
	 */
	public static void sortRows(RowList rl, String sortcolumn, String requesturi, boolean dontsort ) {
		assert rl != null: "Null parameter not allowed" ;
		assert requesturi != null: "Null parameter not allowed" ;
		assert requesturi.contains("?"): "requesturi must contain at least on query string parameter";
		// Convert to integer. Use 0 if null or parse error
		int col = 0;
		if (requesturi!=null)
			try { col = Integer.parseInt(sortcolumn);} catch (NumberFormatException e) {col = 0;}

		// If sort column specification is either non-specified or not zero => Sort the RowList on that column
		if (col!=0 && dontsort == false)
		{
			// Converts to a 0-based index and drops the sign, which only carries the direction.
			int physcol = Math.abs(col)-1;
			if (physcol < rl.getMetadata().size())
			{
				Sort sort = new Sort();
				// Is this really alphanumeric (not just field in table is alfanumeric)
				if (rl.getMetadata().column(physcol).isAlfanumeric())
					sort.addColumnNumericString(physcol,col>0);
				else
					sort.addColumn(physcol,col>0);
				sort.execute(rl);
			}
		}

		// Create HTML links in all column names to change sort column and sort order
		// New link has
		//		- Column index increased by one (RowList columns starts at zero, but we want the first column to have number 1
		//		- Reverse sort order if clicked column is already sorted
		//		- Normal sort order if clicked column is not sorted
		for (int i=0;i<rl.getMetadata().size();i++)
		{
			@SuppressWarnings("synthetic-access")
			String name = rl.getMetadata().column(i).getName();
			// The selected header is shown in italics, and its link negates the current value to
			// reverse the order. For example, with col=2, column index 1 links to "sortcolumn=-2"
			// and column index 0 links to "sortcolumn=1".
			boolean selected = i==Math.abs(col)-1;
			String text = (selected?"<i>":"") + HtmlUtils.htmlescape(name) + (selected?"</i>":"");
			String url = HtmlUtils.makeLinkTooltipRaw(requesturi + "&" + "sortcolumn" + "="+  (selected?-col:i+1), text, "Reverse sort order");
			// The header name is overwritten with an HTML link around the escaped name. Calling
			// this twice on the same RowList would wrap a link inside another link.
			rl.getMetadata().column(i).setName(url);
		}
	}

	public static RowList filterRowList(RowList rl, String filter)
	{
		assert rl != null: "Null parameter not allowed" ;
		return filterRowList(rl,filter,new ColumnReplacement[0]);
	}
	
	/**
	 * Keeps rows where some non-null column string matches the filter, or, for an inverted filter,
	 * rows where none matches. The replacements are applied only to the rows that are kept. A null
	 * or empty filter skips filtering and applies the replacements to every row.
	 */
	public static RowList filterRowList(RowList rl, String filter,ColumnReplacement ... repl)
	{
		assert rl != null: "Null parameter not allowed" ;
		assert repl != null: "Null parameter not allowed" ;
		if ((filter != null) && filter.length() != 0)
		{
			// Filter rows, scanning each column for specified filter
			LineFilter lfilter = new LineFilter(filter);
			// If the filter contains an inverter "!", one has to scan all rows and take those
			// that DOESN'T match the filter. If it doesn't contain an inverter, scan all rows
			// and take those that MATCHES the filter. This is controlled by boolean "inverse"
			boolean inverse = lfilter.isInverted();

			// Now, this is the tricky part. The LineFilter class has a method to test if
			// it is inverted. However, the method to test for a filter match doesn't know
			// about the inverted state. Therefore, the inverted state must be turned off
			// in the filter.
			lfilter.setInverse(false);
			
			// Scan all rows
			for (int i=rl.size()-1;i>=0;i--)
			{
				Row r = rl.row(i);
				boolean found = false;
				// Search all columns to see if current filter match anything
				for (int j=0;j<r.size();j++)
				{
					String str = r.column(j).toString();
					if (str!=null && lfilter.matches(str))
					{
						found = true;
						break;
					}
				}
				
				// Should matched rows be shown or not shown??
				if (!found ^ inverse)
				{
					// No match => Ignore this line
					rl.remove(i);
				}
				else
				{
					// Is there any replacement for this column?
					for (int j=0;j<repl.length;j++)
					{
						@SuppressWarnings("synthetic-access")
						ColumnReplacement cr = repl[j];
						if (cr.getReplacement(i)!=null)
							r.column(cr.getColumn()).set(cr.getReplacement(i));
					}
				}
			}
			return rl;
		}
		else
		{
			// No filtering. Just apply replacements
			if (repl.length==0)
				return rl;
			for (int i=0;i<rl.size();i++)
			{
				Row r = rl.row(i);
				for (int j=0;j<repl.length;j++)
				{
					ColumnReplacement cr = repl[j];
					if (cr.getReplacement(i)!=null)
						r.column(cr.getColumn()).set(cr.getReplacement(i));
				}
			}
			return rl;
		}
	}
	
	public static RowList htmlEscapeRowList(RowList rl)
	{
		return htmlEscapeRowList(rl,new int[0]);
	}
	
	/**
	 * exclude holds 0-based column indices that are left unescaped. Null values are skipped.
	 * Escaping the same RowList twice would escape it twice.
	 */
	public static RowList htmlEscapeRowList(RowList rl, int ... exclude)
	{
		assert rl != null: "Null parameter not allowed" ;
		assert exclude != null: "Null parameter not allowed" ;
		// Outside loop: Iterate once for each column
		int cols = rl.getMetadata().size();
		for (int j=0;j<cols;j++)
		{
			// Should this column be html escaped?
			boolean doexclude = false;
			for (int i=0;i<exclude.length;i++)
			{
				if (j==exclude[i])
				{
					doexclude = true;
					break;
				}
			}
			
			if (doexclude == false)
			{
				// Inner loop: Iterate once for each row
				for (int i=0;i<rl.size();i++)
				{
					Row r = rl.row(i);
					String value = r.column(j).toString();
					if (value!=null)
						r.column(j).set(HtmlUtils.htmlescape(value));
				}
			}
		}
		return rl;
	}

	public static StringBuilder createRawHtmlTable(StringBuilder sb, RowList rl)
	{
		assert sb != null: "Null parameter not allowed" ;
		assert rl != null: "Null parameter not allowed" ;
		return createRawHtmlTable(sb,rl,null);
	}

	public static StringBuilder createRawHtmlTable(StringBuilder sb, RowList rl, String title)
	{
		assert sb != null: "Null parameter not allowed" ;
		assert rl != null: "Null parameter not allowed" ;
		return createHtmlTable(sb, rl, rawfield, title, false, false);
	}

	public static StringBuilder createRawHtmlTableOmitCount(StringBuilder sb, RowList rl)
	{
		assert sb != null: "Null parameter not allowed" ;
		assert rl != null: "Null parameter not allowed" ;
		return createHtmlTable(sb, rl, rawfield, null, false, true);
	}

	public static StringBuilder createRawHtmlTableOmitCount(StringBuilder sb, RowList rl, String title)
	{
		assert sb != null: "Null parameter not allowed" ;
		assert rl != null: "Null parameter not allowed" ;
		return createHtmlTable(sb, rl, rawfield, title, false, true);
	}

	public static StringBuilder createRawHtmlTableOmitHeaderAndCount(StringBuilder sb, RowList rl, String title)
	{
		assert sb != null: "Null parameter not allowed" ;
		assert rl != null: "Null parameter not allowed" ;
		return createHtmlTable(sb, rl, rawfield, title, true, true);
	}

	public static StringBuilder createRawHtmlTable(StringBuilder sb, RowList rl, String title, boolean omitcount)
	{
		assert sb != null: "Null parameter not allowed" ;
		assert rl != null: "Null parameter not allowed" ;
		return createHtmlTable(sb, rl, rawfield, title, false, omitcount);
	}

	public static StringBuilder createEscapedHtmlTable(StringBuilder sb, RowList rl)
	{
		assert sb != null: "Null parameter not allowed" ;
		assert rl != null: "Null parameter not allowed" ;
		return createEscapedHtmlTable(sb, rl, null);
	}

	public static StringBuilder createEscapedHtmlTable(StringBuilder sb, RowList rl, String title)
	{
		assert sb != null: "Null parameter not allowed" ;
		assert rl != null: "Null parameter not allowed" ;
		return createHtmlTable(sb, rl, escapefield, title, false, false);
	}

	public static StringBuilder createEscapedHtmlTableOmitCount(StringBuilder sb, RowList rl, String title)
	{
		assert sb != null: "Null parameter not allowed" ;
		assert rl != null: "Null parameter not allowed" ;
		return createHtmlTable(sb, rl, escapefield, title, false, true);
	}

	public static StringBuilder createEscapedHtmlTableOmitHeaderAndCount(StringBuilder sb, RowList rl, String title)
	{
		assert sb != null: "Null parameter not allowed" ;
		assert rl != null: "Null parameter not allowed" ;
		return createHtmlTable(sb, rl, escapefield, title, true, true);
	}

	public static StringBuilder createEscapedHtmlTable(StringBuilder sb, RowList rl, String title, boolean omitcount)
	{
		assert sb != null: "Null parameter not allowed" ;
		assert rl != null: "Null parameter not allowed" ;
		return createHtmlTable(sb, rl, escapefield, title, false, omitcount);
	}
	
	/**
	 * Header names and the caption are written without escaping, so the sort links survive. The
	 * cell formatting depends on iface. Numeric cells are right-aligned, and row classes alternate
	 * starting with "even" at index 0.
	 */
	private static StringBuilder createHtmlTable(StringBuilder sb, RowList rl, FormatColumnInterface iface, String caption, boolean omitheader, boolean omitcount)
	{
		assert sb != null: "Null parameter not allowed" ;
		assert rl != null: "Null parameter not allowed" ;

		if (!omitcount)
		{
			int rows = rl.size();
			// The row count is printed above the table unless omitcount is set.
			sb.append(Pluralize.plural_s(rows, "Row") + "<br/>\n");
		}
		sb.append("<table id=\"rowlist\">\n");
		if (caption!=null)
			sb.append("\n<caption><b>" + caption + "</b></caption>\n\n");

		if (!omitheader)
		{
			sb.append("<tr class=\"header\">\n");
			for (int i=0;i<rl.getMetadata().size();i++)
			{
				sb.append("   <th>");
				sb.append(rl.getMetadata().column(i).getName());
				sb.append("</th>\n");
			}
			sb.append("</tr>\n\n");
		}
		for (int i=0;i<rl.size();i++)
		{
			Row r = rl.row(i);
			sb.append("<tr class=\"" + (i%2 == 0 ? "even" : "odd") + "\">\n");
			for (int h=0;h<r.size();h++)
			{
				String align = r.column(h).isNumeric() ? "align=\"right\"" : "";
				sb.append("   <td " + align + "><tt>");
				sb.append(iface.format(r.column(h)));
				sb.append("</tt></td>\n");
			}
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");
		return sb;
	}
	
	protected interface FormatColumnInterface
	{
		public String format(Column col);
	}
	
	/**
	 * Writes cell text as-is, so the values must already be valid HTML. Null or empty cells become
	 * "&nbsp;". Non-integral numbers go through formatDouble.
	 */
	protected static final FormatColumnInterface rawfield = new FormatColumnInterface()
	{
		@Override
		public String format(Column col)
		{
			assert col != null: "Null parameter not allowed" ;
			if (col.isNull())
				return "&nbsp;";
			if (col.isNumeric() && ! col.isIntegral())
				return AdminServletUtils.formatDouble(col.toDouble());
			else
			{
				String str = col.toString();
				return (str.length() == 0 ? "&nbsp;" : str);
			}
		}
	};
	
	/**
	 * Same as rawfield, except non-empty text is HTML-escaped. Numbers are not escaped.
	 */
	protected static final FormatColumnInterface escapefield = new FormatColumnInterface()
	{
		@Override
		public String format(Column col)
		{
			assert col != null: "Null parameter not allowed" ;
			if (col.isNull())
				return "&nbsp;";
			if (col.isNumeric() && ! col.isIntegral())
				return AdminServletUtils.formatDouble(col.toDouble());
			else
			{
				String str = col.toString();
				return (str.length() == 0 ? "&nbsp;" : HtmlUtils.htmlescape(str));
			}
		}
	};
	
	
	/**
	 * Fills columns 0 to args.length-1 of a new row, in order. The RowList needs at least that
	 * many columns.
	 */
	public static Row addRow(RowList rl, String ... args)
	{
		assert rl != null: "Null parameter not allowed" ;
		assert args != null: "Null parameter not allowed" ;
		Row r = rl.createRow();
		for (int i=0;i<args.length;i++)
			r.column(i).set(args[i]);
		return r;
 	}

	public static Row addRow(RowList rl, String description, long value)
	{
		assert rl != null: "Null parameter not allowed" ;
		Row r = rl.createRow();
		r.column(0).set(description);
		r.column(1).set(value);
		return r;
	}
	
	/**
	 * idx++ puts each argument into the next column, starting at 0.
	 */
	public static Row addRow(RowList rl, String s1, String s2, Double val, String s3)
	{
		assert rl != null: "Null parameter not allowed" ;
		Row r = rl.createRow();
		int idx = 0;
		r.column(idx++).set(s1);
		r.column(idx++).set(s2);
		r.column(idx++).set(val);
		r.column(idx++).set(s3);
		return r;
	}
	
	public static Row addRow(RowList rl, int arg1, String arg2, String arg3, String arg4)
	{
		assert rl != null: "Null parameter not allowed" ;
		Row r = rl.createRow();
		int idx = 0;
		r.column(idx++).set(arg1);
		r.column(idx++).set(arg2);
		r.column(idx++).set(arg3);
		r.column(idx++).set(arg4);
		return r;
	}

	public static Row addRow(RowList rl, String arg1, long arg2, String arg3)
	{
		assert rl != null: "Null parameter not allowed" ;
		Row r = rl.createRow();
		int idx = 0;
		r.column(idx++).set(arg1);
		r.column(idx++).set(arg2);
		r.column(idx++).set(arg3);
		return r;
	}

	public static Row addRow(RowList rl, String arg1, double arg2, long arg3, double arg4)
	{
		assert rl != null: "Null parameter not allowed" ;
		Row r = rl.createRow();
		int idx = 0;
		r.column(idx++).set(arg1);
		r.column(idx++).set(arg2);
		r.column(idx++).set(arg3);
		r.column(idx++).set(arg4);
		return r;
	}

	public static Row addRow(RowList rl, String arg1, double arg2, long arg3, double arg4, double arg5, double arg6)
	{
		assert rl != null: "Null parameter not allowed" ;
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
