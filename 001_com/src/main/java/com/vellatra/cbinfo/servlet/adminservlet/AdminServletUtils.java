package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.request.server.system.SystemUtils;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * General-purpose utility functions for the admin servlet: query parameter filtering, string and path helpers, text and XML file views, cookies,
 * number formatting and hex output.
 */
public class AdminServletUtils {

	/*
	 * -----------------------------------------------------------------
	 * 
	 * AdminServletUtils constructor:
	 */

	private AdminServletUtils() {
		/*
		 * Private constructor; the class is not meant to be instantiated.
		 */
	}

	/*
	 * -----------------------------------------------------------------
	 * 
	 * Filter support:
	 */

	/**
	 * Filter the query parameters used on the HTTP request to only a specified list of keywords.
	 * 
	 * @param req
	 *            HttpServletRequest request.
	 * @param keep
	 *            List of request keywords to keep; must not be null.
	 * @return String containing keyword query parameter encoded pairs, excluding those not in keep.
	 */
	public static String filterQueryContext(final HttpServletRequest req, final String... keep) {
		// Pairs come out in the order of keep, not of the request, and keywords absent from the
		// request are skipped. A keyword present with an empty value is written bare, with no '='.
		// For keep {"tab", "sortcolumn"} and a request of "?sortcolumn=name&tab=&x=1" the result
		// is "tab&sortcolumn=name".
		assert (req != null);
		assert (keep != null);

		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keep.length; i++) {
			assert (keep[i] != null);
			if (req.getParameter(keep[i]) != null) {
				// The '&' goes only between pairs, so the result never starts with one and is
				// empty when nothing matched.
				sb.append((sb.length() > 0) ? "&" : "");
				// Keywords are appended without encoding, so each one must already be in encoded
				// form; only the value goes through the encoder.
				assert (keep[i].equals(URLParamEncoder.encode(keep[i])));
				sb.append(keep[i]);
				if (req.getParameter(keep[i]).length() > 0) {
					sb.append('=');
					sb.append(URLParamEncoder.encode(req.getParameter(keep[i])));
				}
			}
		}

		return sb.toString();
	}

	/**
	 * The order of this array sets the order of the pairs in every generated query context.
	 */
	private static final String[] params = {"tab", "nojquery", "sortcolumn"};

	/**
	 * This routine filters the query HTTP parameters, keeping only the "tab", "nojquery" and "sortcolumn" keywords.
	 * 
	 * @param req
	 *            HttpServletRequest request.
	 * @return String containing keyword query parameter encoded pairs, excluding all other keywords.
	 */
	public static String genQueryContext(final HttpServletRequest req) {
		assert (req != null);
		return filterQueryContext(req, params);
	}

	/*
	 * -----------------------------------------------------------------
	 * 
	 * Simple string utilities:
	 */

	/**
	 * Escape a string for Javascript. Backslashes are doubled, single quotes are preceded with a backslash, and newline characters are written as \n.
	 * 
	 * Note that the string needs to be wrapped in single quotes in the javascript creator code itself; an "var foo = '+ AdminServletUtils.javascriptEscape(value) +';" is usually the best approach to permitting this.
	 * 
	 * @param text
	 *            String text to escape.
	 * @return String text, with characters escaped as necessary.
	 */
	public static String javascriptEscape(final String text) {
		assert (text != null);
		// The first pass counts escapable characters so that text needing no change is returned as
		// the same instance, without building a copy.
		int escapechars = 0;
		for (int i = 0; i < text.length(); i++) {
			if ((text.charAt(i) == '\'') || (text.charAt(i) == '\\') || (text.charAt(i) == '\n')) {
				escapechars++;
			}
		}
		if (escapechars == 0) {
			return text;
		}

		// Each escaped character grows by one, so this capacity is never exceeded. Carriage
		// returns, double quotes and all other characters pass through unchanged.
		final StringBuilder sb = new StringBuilder(text.length() + (escapechars * 2));
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\'') {
				sb.append("\\'");
			} else if (text.charAt(i) == '\\') {
				sb.append("\\\\");
			} else if (text.charAt(i) == '\n') {
				sb.append("\\n");
			} else {
				sb.append(text.charAt(i));
			}
		}

		return sb.toString();
	}

	/**
	 * Capitalize the first character of a string. Non-alphabet first characters are left alone.
	 * 
	 * @param text
	 *            String text to capitalize.
	 * @return String text, with the first character capitalized.
	 */
	public static String capitalize(final String text) {
		assert (text != null);

		final StringBuilder sb = new StringBuilder(text);
		if (sb.length() > 0) {
			// Character.toUpperCase leaves non-letters as they are; an empty string comes back
			// unchanged.
			sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
		}

		return sb.toString();
	}

	/**
	 * Does a string contain at least one uppercase character?
	 * 
	 * @param text
	 *            String text to check.
	 * @return Boolean with true if there's at least one uppercase character, false otherwise.
	 */
	public static boolean hasUpperCase(final String text) {
		assert (text != null);
		for (int i = 0; i < text.length(); i++) {
			if (Character.isUpperCase(text.charAt(i))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Measure the length of a common prefix for two strings. We compare character by character until we run out of characters or the characters differ.
	 * Thus, "abc" "abcdef" has a common prefix length of 3, and "Abc" and "abc" has a common prefix of zero.
	 * 
	 * @param a
	 *            String first string.
	 * @param b
	 *            String second string.
	 * @return int with the (zero or positive) length of the common prefix.
	 */
	public static int prefixLen(final String a, final String b) {
		assert ((a != null) && (b != null));
		// The comparison is case-sensitive, unlike the path helpers below.
		final int max = Math.min(a.length(), b.length());
		int i = 0;
		while ((i < max) && (a.charAt(i) == b.charAt(i))) {
			i++;
		}

		return i;
	}

	/**
	 * Remove a path prefix from another path. The characters are compared case-insensitively (for Windows filesystems) over the length of the shorter of
	 * the two strings; if they all match, that part is removed, along with one '/' slash directly following it. If the characters differ, or the prefix
	 * is empty, return the entire path.
	 * 
	 * @param prefix
	 *            String prefix portion of the path.
	 * @param path
	 *            String path containing prefix to remove.
	 * @return String equal to path, minus prefix and a following slash.
	 */
	public static String stripPathPrefix(final String prefix, final String path) {
		assert (path != null);
		assert (prefix != null);

		// An empty prefix matches nothing, so the path comes back whole.
		if (prefix.length() == 0) {
			return path;
		}
		// Only the shorter length is compared, so a path that is itself a leading part of the
		// prefix is stripped entirely: "/root" against "/ro" yields "". The match need not end at
		// a separator either: "/root" against "/rootdir/a" yields "dir/a".
		final int max = Math.min(path.length(), prefix.length());
		for (int i = 0; i < max; i++) {
			if (Character.toLowerCase(path.charAt(i)) != Character.toLowerCase(prefix.charAt(i))) {
				return path;
			}
		}

		int slashedindex = max;
		// The length check guards charAt when the whole path was matched. Only one slash is
		// removed, so "/root" against "/root//x" yields "/x".
		if ((path.length() > max) && (path.charAt(slashedindex) == '/')) {
			slashedindex++;
		}

		return path.substring(slashedindex);
	}

	/**
	 * Find the end of the common prefix of two paths, bounded by a slash '/' character (which is required to match exactly); other characters are
	 * compared case-insensitively for Windows filesystems. Backslashes are not treated as path separators here.
	 * 
	 * @param prefix
	 *            String prefix of first string.
	 * @param path
	 *            String path containing prefix to check.
	 * @return int with the index of the last matching slash within the common prefix, or zero if there is none.
	 */
	private static int pathPrefixLen(final String prefix, final String path) {
		assert (path != null);
		assert (prefix != null);

		// A slash in path must be matched by a slash in prefix; other characters match
		// case-insensitively. prefixlen holds the index of the last shared slash, so a mismatch in
		// the middle of a segment falls back to it. For prefix "/a/b/c" and path "/a/B/d" the
		// shared slashes are at 0, 2 and 4, giving 4.
		final int max = Math.min(path.length(), prefix.length());
		int prefixlen = 0;
		for (int i = 0; i < max; i++) {
			if (path.charAt(i) == '/') {
				if (prefix.charAt(i) != '/') {
					return prefixlen;
				}
				prefixlen = i;
			} else if (Character.toLowerCase(path.charAt(i)) != Character.toLowerCase(prefix.charAt(i))) {
				return prefixlen;
			}
		}

		return prefixlen;
	}

	/**
	 * Return the common prefix between two paths, up to and including the last matching '/' character.
	 * 
	 * @param prefix
	 *            String prefix of first string.
	 * @param path
	 *            String path containing prefix to check.
	 * @return String with prefix of path, cut after the last matching slash.
	 */
	public static String pathPrefix(final String prefix, final String path) {
		assert (prefix != null);
		assert (path != null);

		// The +1 keeps the slash itself; with the example above this returns "/a/B/". The
		// characters come from path, not prefix. At least one character is always taken, so path
		// must not be empty.
		return path.substring(0, pathPrefixLen(prefix, path) + 1);
	}

	/**
	 * Convert backslash path separators to forward slash characters.
	 * 
	 * @param filename
	 *            String filename to externalize.
	 * @return String filename, with backslashes converted to slashes.
	 */
	public static String externalizePathName(final String filename) {
		assert (filename != null);
		return filename.replace('\\', '/');
	}

	/**
	 * Convert forward slash path separators to the platform's separator character (backslashes on Windows; no change on Unix).
	 * 
	 * @param filename
	 *            String filename to internalize.
	 * @return String filename, with slashes converted to the platform separator.
	 */
	public static String internalizePathName(final String filename) {
		assert (filename != null);
		return filename.replace('/', File.separatorChar);
	}

	/**
	 * Return the "base" name for a filename, with the directory omitted.
	 * 
	 * Note that both forward slashes and backslashes (DOS-style) are treated as path separators.
	 * 
	 * @param filename
	 *            String name of file within path.
	 * @return String base name for filename with directory removed.
	 */
	public static String basename(final String filename) {
		assert (filename != null);
		final int slashIndex = filename.lastIndexOf('/');
		final int backslashIndex = filename.lastIndexOf('\\');
		// lastIndexOf gives -1 for an absent separator, so with neither present the index is 0 and
		// the whole name is returned; a trailing separator gives "".
		final int index = Math.max(slashIndex, backslashIndex) + 1;
		return filename.substring(index);
	}

	/**
	 * Regularize a pathname. This reduces multiple forward slashes to a single forward slash, for a consistent presentation. Backslashes are left
	 * unchanged.
	 * 
	 * @param filename
	 *            String pathname to regularize.
	 * @return String regularized pathname.
	 */
	public static String regularizePathName(final String filename) {
		assert (filename != null);
		// Names without a doubled slash are returned as the same instance.
		if (filename.indexOf("//") == -1) {
			return filename;
		}

		final StringBuilder sb = new StringBuilder(filename.length());
		// prev starts as a non-slash so that a leading slash is kept. It is only updated for
		// appended characters, so every slash in a run after the first is dropped.
		char prev = 0;
		for (int i = 0; i < filename.length(); i++) {
			if ((filename.charAt(i) != '/') || (prev != '/')) {
				sb.append(prev = filename.charAt(i));
			}
		}

		return sb.toString();
	}

	/**
	 * Get the last character for a string or the null character if the string is empty.
	 * 
	 * @param text
	 *            String text to check.
	 * @return char last character in the string, or null character if there are no characters.
	 */
	protected static char lastChar(final String text) {
		assert (text != null);
		if (text.length() == 0) {
			// Zero serves as a no-character value that matches neither separator in joinpaths.
			return 0;
		}
		return text.charAt(text.length() - 1);
	}

	/**
	 * Get the first character for a string or the null character if the string is empty.
	 * 
	 * @param text
	 *            String text to check.
	 * @return char first character in the string, or null character if there are no characters.
	 */
	protected static char firstChar(final String text) {
		assert (text != null);
		if (text.length() == 0) {
			return 0;
		}
		return text.charAt(0);
	}

	/**
	 * This routine combines paths, inserting a slash '/' between them unless the path is empty, the path ends with a slash or backslash '\\', or the
	 * name starts with one.
	 * 
	 * @param path
	 *            String path name, or empty for none.
	 * @param name
	 *            String name to combine.
	 * @return String name, combined with path.
	 */
	public static String joinpaths(final String path, final String name) {
		assert (path != null);
		assert (name != null);

		String separator = "/";
		// Checks run in this order: an empty path, then a trailing separator on path, then a
		// leading one on name. Separators on both sides are both kept, so "abc/" and "/def" give
		// "abc//def". An empty name after a plain path still gets a trailing "/".
		if (path.length() == 0) {
			separator = "";
		} else if ((lastChar(path) == '/') || (lastChar(path) == '\\')) {
			separator = "";
		} else if ((firstChar(name) == '/') || (firstChar(name) == '\\')) {
			separator = "";
		}

		return path + separator + name;
	}

	/*
	 * -----------------------------------------------------------------
	 * 
	 * Important string and output utilities:
	 */

	/**
	 * Generate a view on a text file, read through readTextFile() without a filter.
	 * 
	 * The text is wrapped in a <pre></pre> block, formatted with a BackButton and a filter form.
	 */
	public static String showTextFile(final SessionFacade session, final HttpServletRequest servreq, final String file) throws Exception {
		assert (session != null);
		assert (servreq != null);
		assert (file != null);

		// A null filter is passed through to the request as the filter column.
		return showTextFile(session, servreq, file, null);
	}

	/**
	 * Generate a view on a text file, read through readTextFile() with the given filter.
	 * 
	 * The text is wrapped in a <pre></pre> block, formatted with a BackButton and a filter form.
	 */
	public static String showTextFile(final SessionFacade session, final HttpServletRequest servreq, final String file,
			final String filter) throws Exception {
		assert (session != null);
		assert (servreq != null);
		assert (file != null);

		final Row res = readTextFile(session, file, filter);
		return formatTextFile(file, servreq, res, true, true).toString();
	}

	/**
	 * Generate a view on a text file, with back buttons as well as top and bottom "Refresh" buttons.
	 */
	public static String showTextFileRefresh(final SessionFacade session, final HttpServletRequest servreq, final String file, final String filter)
			throws Exception {
		assert (session != null);
		assert (servreq != null);
		assert (file != null);

		final Row res = readTextFile(session, file, filter);
		return formatTextFile(file, servreq, res, true, true, true, true).toString();
	}

	/**
	 * Generate a view on a text file, with top and bottom "Refresh" buttons but no back buttons.
	 */
	public static String showTextFileNoBackButtonRefresh(final SessionFacade session, final HttpServletRequest servreq, final String file,
			final String filter) throws Exception {
		assert (session != null);
		assert (servreq != null);
		assert (file != null);

		final Row res = readTextFile(session, file, filter);
		return formatTextFile(file, servreq, res, true, false, true, true).toString();
	}

	/**
	 * Read a text file through the JDAF "system" service's "textfile" request, optionally filtered.
	 * 
	 * We call this routine to obtain the raw row output for later formatting with formatTextFile().
	 */
	public static Row readTextFile(final SessionFacade session, final String filename, final String filter) throws Exception {
		assert (session != null);
		assert (filename != null);
		return readTextFile(session, "textfile", filename, filter);
	}

	/*
	 * This is our helper routine that allows us to use different JDAF requests for reading a text file.
	 */
	public static Row readTextFile(final SessionFacade session, final String jdafRequest, final String filename, final String filter) throws Exception {
		assert (session != null);
		assert (jdafRequest != null);
		assert (filename != null);

		// The request goes to the "system" service; jdafRequest selects the operation.
		final SimpleRequest req = new SimpleRequest("system", jdafRequest);

		final ColumnMetadata[] cm = new ColumnMetadata[2];
		// Column positions matter: the file name is column 0 and the filter is column 1.
		cm[0] = new ColumnMetadata("file", 5);
		cm[1] = new ColumnMetadata("filter", 5);
		final Row row = new Row(new RowMetadata("textfile", cm));

		row.setColumn(0, new Column(filename));
		row.setColumn(1, new Column(filter));
		req.setInput(row);

		// The output row is expected to carry the text in column 0 and its line count in column 1,
		// which is how formatTextFile reads it.
		final Row res = (Row) session.executeRequest(req).getOutput();
		return res;
	}

	/**
	 * Format the output of readTextFile() as HTML.
	 * 
	 * This is a "helper" version with the minimal functionality; we have separate versions that add or omit BACK buttons and the like. This one includes
	 * the filter form and the BACK buttons.
	 */
	public static StringBuilder formatTextFile(final HttpServletRequest servreq, final Row res) {
		assert (servreq != null);
		assert (res != null);
		return formatTextFile(null, servreq, res, true, true);
	}

	/**
	 * Format the output of readTextFile() as HTML.
	 * 
	 * This is a "helper" version with the minimal functionality; we have separate versions that add or omit BACK buttons and the like. This one includes
	 * the filter form. This one does omit the BACK button.
	 */
	public static StringBuilder formatTextFileNoBackButton(final HttpServletRequest servreq, final Row res) {
		assert (servreq != null);
		assert (res != null);
		return formatTextFile(null, servreq, res, true, false);
	}

	/**
	 * Format the output of readTextFile() as HTML.
	 * 
	 * This is a "helper" version with the minimal functionality; we have separate versions that add or omit BACK buttons and the like. This one includes
	 * the filter form. This one does omit the BACK button, but includes "Refresh" buttons.
	 */
	public static StringBuilder formatTextFileNoBackButtonRefresh(final HttpServletRequest servreq, final Row res) {
		assert (servreq != null);
		assert (res != null);
		return formatTextFile(null, servreq, res, true, false, true, true);
	}

	/**
	 * Format the output of readTextFile() as HTML, without "Refresh" buttons.
	 */
	public static StringBuilder formatTextFile(final String filename, final HttpServletRequest servreq, final Row res, final boolean filterform,
			final boolean backbutton) {
		return formatTextFile(filename, servreq, res, filterform, backbutton, false, false);
	}

	/**
	 * Format the output of readTextFile() as HTML.
	 * 
	 * This is our "full API" version of the routine.
	 */
	public static StringBuilder formatTextFile(String filename, final HttpServletRequest servreq, final Row res, final boolean filterform,
			final boolean backbutton, final boolean refreshtop, final boolean refreshbottom) {
		assert (servreq != null);
		assert (res != null);

		// The builder is sized for the file text plus room for the surrounding markup.
		final StringBuilder sb = new StringBuilder(res.column(0).toString().length() + 1000);

		if (backbutton) {
			sb.append(HtmlUtils.genBackButton()).append("&nbsp;");
		}

		if (refreshtop) {
			sb.append(HtmlUtils.genButtonHref("bottombutton", "Bottom", "#bottom", "Go to the bottom of the page"));
			sb.append("&nbsp;");
			// The refresh buttons reuse the current query string so that the same view is
			// reloaded.
			sb.append(HtmlUtils.genButtonCommand("refreshtop", "Refresh", servreq.getQueryString(), "Refresh the page"));
		}

		// Display the full canonical name of the file.
		if (filename != null) {
			try {
				// If canonicalization fails, the name is shown as given.
				filename = AdminFileUtils.canonicalizeName(new File(filename).getCanonicalPath().toString());
			} catch (IOException e) {
				// Ignore the error, use the old filename.
			}
			final File f = new File(filename);
			// File.lastModified and File.length return zero for a missing file, so the header then
			// shows zero time and size instead of failing.
			long modtime = 0;
			long bytes = 0;
			try {
				modtime = f.lastModified();
				bytes = f.length();
			} catch (Exception e) {
				// Ignore errors; show zero time and size.
			}

			// The file name is HTML-escaped because it is placed directly into the page.
			sb.append(" <b>File:</b> \"" + HtmlUtils.htmlescape(filename) + "\" " + "(" + SystemUtils.iso8601(modtime) + "; " + bytes + " bytes)");
			sb.append("<hr/>\n");
		}

		if (filterform) {
			HtmlUtils.genFilterForm(servreq, sb);
			sb.append("<hr/>\n");
		}

		// The line count comes from the request output, not from counting the text here.
		final long lines = res.column(1).toLong();
		sb.append(lines + Pluralize.plural_s(" Line", lines) + "<br/>\n");
		sb.append(HtmlUtils.wrapTextInPreBlock(res.column(0).toString()));
		sb.append("<hr/>\n");

		if (backbutton) {
			sb.append(HtmlUtils.genBackButton()).append("&nbsp;");
		}

		if (refreshbottom) {
			sb.append(HtmlUtils.genButtonHref("topbutton", "Top", "#top", "Go to the top of the page"));
			sb.append("&nbsp;");
			sb.append(HtmlUtils.genButtonCommand("refreshbottom", "Refresh", servreq.getQueryString(), "Refresh the page"));
		}

		return sb;
	}

	/**
	 * This routine displays an XML file formatted with a BackButton and file header, wrapped in a <pre></pre> block. With the "xmlfilewithincludes"
	 * request, the included files are expanded.
	 */
	public static String showXMLFile(final SessionFacade session, final HttpServletRequest servreq, final String jdafRequest, String filename)
			throws Exception {
		assert (session != null);
		assert (servreq != null);
		assert (jdafRequest != null);
		assert (filename != null);

		final SimpleRequest req = new SimpleRequest("system", jdafRequest);

		// Only "xmlfilewithincludes" gets a label in the header; any other request name shows
		// none.
		final String mode = jdafRequest.equals("xmlfilewithincludes") ? " (with includes expanded)" : "";

		final ColumnMetadata[] cm = new ColumnMetadata[1];
		cm[0] = new ColumnMetadata("file", 5);
		// Unlike formatTextFile, a canonicalization failure here is not caught and propagates to
		// the caller.
		filename = AdminFileUtils.canonicalizeName(new File(filename).getCanonicalPath().toString());
		// The row metadata is named after the request, whereas readTextFile always uses
		// "textfile".
		final Row row = new Row(new RowMetadata(jdafRequest, cm));
		row.setColumn(0, new Column(filename));
		req.setInput(row);

		final StringBuilder sb = new StringBuilder();

		sb.append(HtmlUtils.genBackButton());
		sb.append(" <b>XML File" + mode + ":</b> \"" + HtmlUtils.htmlescape(filename) + "\"");
		sb.append("<hr/>\n");
		// The header is built before the request runs; if the request throws, nothing is returned.
		return sb.toString() + HtmlUtils.wrapTextInPreBlock((session.executeRequest(req).getOutput().toColumn().toString()));
	}

	/**
	 * Lookup the first value of a cookie with a given name.
	 * 
	 * @param cookies
	 *            Cookie[] request cookie array, or null if there are none.
	 * @param name
	 *            String name of the desired cookie.
	 * @return String value of first cookie found with matching name, or null if not found.
	 */
	public static String getCookie(final Cookie[] cookies, final String name) {
		assert (name != null);
		// HttpServletRequest.getCookies returns null when the request carries no cookies, so its
		// result can be passed in directly.
		if (cookies == null) {
			return null;
		}
		// When names are duplicated, the first cookie in the array wins.
		for (int i = 0; i < cookies.length; i++) {
			if (name.equals(cookies[i].getName())) {
				return cookies[i].getValue();
			}
		}

		return null;
	}

	/*
	 * -----------------------------------------------------------------
	 * 
	 * Formatting routines and constants:
	 */

	/** Decimal format used in formatDouble(). */
	private static final DecimalFormat decformat = new DecimalFormat("0.000");

	/**
	 * Format a double value as a string with three decimals, always using a dot as the decimal separator regardless of the default locale.
	 * 
	 * @param dbl
	 *            double value to format.
	 * @return String with the formatted double.
	 */
	public static String formatDouble(final double dbl) {
		// The pattern has no grouping, so a comma can only be a locale decimal separator; 1234.5
		// becomes "1234.500". Rounding follows DecimalFormat's default half-even mode.
		synchronized (decformat) {
			return decformat.format(new Double(dbl)).replace(',', '.');
		}
	}

	/**
	 * Round up any given number of bytes into megabytes.
	 * 
	 * @param bytes
	 *            long number of bytes.
	 * @return long number of megabytes in the passed-in bytes, rounded up.
	 */
	public static long roundToMegabyte(final long bytes) {
		final int MEGABYTE = 1024 * 1024;
		// Adding MEGABYTE - 1 before dividing rounds up: 0 gives 0, 1 and 1048576 give 1, and
		// 1048577 gives 2. MEGABYTE is widened to long in the sum.
		return ((bytes + MEGABYTE - 1) / (MEGABYTE));
	}

	/*
	 * -----------------------------------------------------------------
	 * 
	 * Bit-masking routines:
	 */

	/**
	 * This routine tells if an object is set to "public", which means the lowest bit (value 1) is set. All other bits are ignored.
	 * 
	 * @param bitmask
	 *            int flags to interpret for the "Public Permission" bit.
	 * @return Boolean with true for object flags set to public object access, false otherwise.
	 */
	public static boolean isPublic(final int bitmask) {
		return ((bitmask & 1) != 0);
	}

	/*
	 * -----------------------------------------------------------------
	 * 
	 * Hex output routines:
	 */

	/** Hexadecimal digit(s), in order. */
	public static final String HEXDIGITS = "0123456789ABCDEF";

	/**
	 * Convert a byte array into a hexadecimal string, using the alphabet ABCDEF (in uppercase).
	 * 
	 * @param data
	 *            byte[] array of data to convert to hex.
	 * @return String of hexadecimal representation of data bytes, using the ABCDEF alphabet. The length of the return value is guaranteed to be twice
	 *         that of the input array.
	 */
	public static String bytesToHex(final byte[] data) {
		assert (data != null);
		return bytesToHex(data, 0, data.length);
	}

	/**
	 * Convert a byte array into a hexadecimal string, using the alphabet ABCDEF (in uppercase). We allow an explicit length, to be lesser or equal to
	 * the length of the array.
	 * 
	 * @param data
	 *            byte[] array of data to convert to hex.
	 * @param length
	 *            int number of bytes comprising data (from index zero) to convert to hex.
	 * @return String of hexadecimal representation of data bytes, using the ABCDEF alphabet. The length of the return value is guaranteed to be twice
	 *         that of the input data.
	 */
	public static String bytesToHex(final byte[] data, final int length) {
		assert (data != null);
		assert (length >= 0);
		assert (length <= data.length);
		return bytesToHex(data, 0, length);
	}

	/**
	 * Convert a byte array into a hexadecimal string, using the alphabet ABCDEF (in uppercase). This is the main routine, that acknowledges explicit
	 * lengths and offsets, allowing e.g. conversion of a subarray within a larger byte buffer.
	 * 
	 * @param data
	 *            byte[] array of data to convert to hex.
	 * @param offset
	 *            int position (from index zero) to start conversion to hex.
	 * @param length
	 *            int number of bytes comprising data (from offset) to convert to hex.
	 * @return String of hexadecimal representation of data bytes, using the ABCDEF alphabet. The length of the return value is guaranteed to be twice
	 *         that of the input data.
	 */
	public static String bytesToHex(final byte[] data, final int offset, final int length) {
		assert (data != null);
		assert (offset >= 0);
		assert (length >= 0);
		assert (offset + length <= data.length);

		// A zero length gives an empty string.
		final StringBuilder sb = new StringBuilder(length * 2);
		for (int i = 0; i < length; i++) {
			// Shift binds tighter than '&', so this is (data >> 4) & 0xF; the mask drops the sign
			// extension of negative bytes. (byte) 0xA7 is -89 and gives the digits 'A' and '7'.
			final int hi = data[offset + i] >> 4 & 0xF;
			final int lo = data[offset + i] & 0xF;
			sb.append(HEXDIGITS.charAt(hi));
			sb.append(HEXDIGITS.charAt(lo));
		}

		return sb.toString();
	}
}
