package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.system.SystemUtils;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;
import com.tormeria.lib.util.Pluralize;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Collection of static utility functions.
 */

public class AdminServletUtils {
	private static final JdafLogger logger = new JdafLogger(AdminServletUtils.class);

	/*
	 * Convert the query string of a server request to the query string for an administration server, keeping only the listed
	 * arguments.
	 */
	public static String filterQueryContext(HttpServletRequest req, String... keep) {
		// Builds "name=value" pairs joined by '&' in the order of the keep list, not the order in
		// the request. A parameter that is present with an empty value is emitted as its bare
		// name, so "tab=" becomes "tab".
		assert req != null;
		assert keep != null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keep.length; i++) {
			assert keep[i] != null;
			if (req.getParameter(keep[i]) != null) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Names are appended without encoding, so each listed name must already be
				// URL-safe; only the values go through the encoder.
				assert keep[i].equals(URLParamEncoder.encode(keep[i]));
				sb.append(keep[i]);
				if (req.getParameter(keep[i]).length() > 0) {
					sb.append('=');
					URLParamEncoder.encode(sb, req.getParameter(keep[i]));
				}
			}
		}
		return sb.toString();
	}

	// Request parameters that are passed on in generated URLs to preserve context
	private static final String[] params = new String[] {"tab", "nojquery", "sortcolumn"};

	/*
	 * Convert the query string of a server request to the query string for an administration server.
	 */
	public static String genQueryContext(HttpServletRequest req) {
		assert req != null;
		return filterQueryContext(req, params);
	}

	/*
	 * Capitalize the first character in the string.
	 */
	public static String capitalize(String str) {
		assert str != null;
		StringBuilder sb = new StringBuilder(str);
		if (sb.length() > 0) {
			sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
		}
		return sb.toString();
	}

	/*
	 * Check if there are any upper case characters in the string.
	 */
	public static boolean hasUpperCase(String str) {
		assert str != null;
		for (int i = 0; i < str.length(); i++) {
			if (Character.isUpperCase(str.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Return the length of common prefix between two strings.
	 */
	public static int prefixLen(String a, String b) {
		assert a != null;
		assert b != null;
		// Compares case-sensitively, unlike the path helpers below. For example, "abcdef" and
		// "abcghi" give 3.
		int max = Math.min(a.length(), b.length());
		int i;
		for (i = 0; i < max; i++) {
			if (a.charAt(i) != b.charAt(i)) {
				break;
			}
		}
		return i;
	}

	/*
	 * Remove the prefix from the path.
	 * 
	 * The "prefix" argument is removed from the start of the "path" argument (using a case-insensitive compare), together with a
	 * directory separator character that directly follows it.
	 */
	public static String stripPathPrefix(String prefix, String path) {
		assert path != null;
		assert prefix != null;
		if (prefix.length() == 0) {
			return path;
		}
		// The whole prefix is compared, ignoring case; a shorter path is returned as is. For example,
		// prefix "/ROOT" and path "/root/base" match on 5 characters, and the '/' that follows is
		// dropped, giving "base".
		if (path.length() < prefix.length()) {
			return path;
		}
		int max = Math.min(path.length(), prefix.length());
		for (int i = 0; i < max; i++) {
			if (Character.toLowerCase(path.charAt(i)) != Character.toLowerCase(prefix.charAt(i))) {
				return path;
			}
		}
		// A separator is dropped here only when the prefix did not already end with one. With
		// prefix "/root/", the loop has already consumed the '/'.
		if ((path.length() > max) && (path.charAt(max) == '/')) {
			max++;
		}
		return path.substring(max);
	}

	/*
	 * Return the length of path prefix up to the last directory boundary.
	 * 
	 * The methods pathPrefixLen() and pathPrefix() return the part of the "path" argument string that is a prefix to the "prefix"
	 * argument string. The match is case-insensitive, and cut off at a directory boundary.
	 */
	private static int pathPrefixLen(String prefix, String path) {
		assert path != null;
		assert prefix != null;
		// prefixlen keeps the index of the last '/' at which both strings agree, so the match
		// stops at a directory boundary, not in the middle of a name. For example, prefix "/a/b/c"
		// and path "/a/B/d" give 4.
		int max = Math.min(path.length(), prefix.length());
		int prefixlen = 0;
		for (int i = 0; i < max; i++) {
			if (path.charAt(i) == '/') {
				if (prefix.charAt(i) != '/') {
					break;
				}
				prefixlen = i;
			}
			else if (Character.toLowerCase(path.charAt(i)) != Character.toLowerCase(prefix.charAt(i))) {
				break;
			}
		}
		return prefixlen;
	}

	/*
	 * Return the part of the path name that shares a common prefix with the given directory prefix name.
	 */
	public static String pathPrefix(String prefix, String path) {
		assert prefix != null;
		assert path != null;
		// The +1 keeps the trailing separator. For the example above the result is "/a/B/",
		// keeping the casing of path.
		return path.substring(0, pathPrefixLen(prefix, path) + 1);
	}

	/*
	 * Convert file name separator endl to external format (slashes).
	 */
	public static String externalizePathName(String filename) {
		assert filename != null;
		return filename.replace('\\', '/');
	}

	/*
	 * Replace the (External) file name separator with the Java file name separator.
	 */
	public static String internalizePathName(String filename) {
		assert filename != null;
		return filename.replace('/', File.separatorChar);
	}

	/*
	 * Return the base name from the path name, using External file name separator convention.
	 */
	public static String basename(String filename) {
		assert filename != null;
		// Both separator styles are honoured. When neither occurs, max is -1 and the whole name is
		// returned. A trailing separator gives "".
		int a = filename.lastIndexOf('/');
		int b = filename.lastIndexOf('\\');
		int index = Math.max(a, b) + 1;
		return filename.substring(index);
	}

	/*
	 * Reduce multiple path separators to one.
	 */
	public static String regularizePathName(String filename) {
		assert filename != null;
		// Without a doubled '/', the input is returned as is. Only forward slashes are collapsed;
		// runs of backslashes are kept.
		if (filename.contains("//") == false) {
			return filename;
		}
		StringBuilder sb = new StringBuilder(filename.length());
		// prev holds the last character appended, so a '/' that directly follows an appended '/'
		// is dropped.
		char prev = '\0';
		for (int i = 0; i < filename.length(); i++) {
			if ((filename.charAt(i) != '/') || (prev != '/')) {
				sb.append(prev = filename.charAt(i));
			}
		}
		return sb.toString();
	}

	/*
	 * Return the last character of the given string, or "\0" on failure.
	 */
	protected static char lastChar(String str) {
		assert str != null;
		// Returning '\0' for an empty string lets callers test for a separator without a length
		// check, as joinpaths does.
		if (str.length() == 0) {
			return '\0';
		}
		return str.charAt(str.length() - 1);
	}

	/*
	 * Return the first character of the given string, or "\0" on failure.
	 */
	protected static char firstChar(String str) {
		assert str != null;
		if (str.length() == 0) {
			return '\0';
		}
		return str.charAt(0);
	}

	/*
	 * Join two partial URL paths.
	 */
	public static String joinpaths(String path, String name) {
		assert path != null;
		assert name != null;
		// A separator is added only when neither side already supplies one. When both do, both are
		// kept: "abc/" and "/def" give "abc//def". An empty name still gets one: "abc" gives
		// "abc/".
		String separator = "/";
		if (path.length() == 0) {
			separator = "";
		}
		else if ((lastChar(path) == '/') || (lastChar(path) == '\\')) {
			separator = "";
		}
		else if ((firstChar(name) == '/') || (firstChar(name) == '\\')) {
			separator = "";
		}
		return path + separator + name;
	}

	/*
	 * Show a text file.
	 */
	public static String showTextFile(SessionFacade session, HttpServletRequest servreq, String file) throws Exception {
		assert session != null;
		assert servreq != null;
		assert file != null;
		return showTextFile(session, servreq, file, null);
	}

	/*
	 * Show a text file.
	 */
	public static String showTextFile(SessionFacade session, HttpServletRequest servreq, String file, String filter)
		throws Exception {
		assert session != null;
		assert servreq != null;
		assert file != null;
		Row res = readTextFile(session, file, filter);
		return formatTextFile(file, servreq, res, true, true).toString();
	}

	/*
	 * Show a text file.
	 */
	public static String showTextFileRefresh(SessionFacade session, HttpServletRequest servreq, String file, String filter)
		throws Exception {
		assert session != null;
		assert servreq != null;
		assert file != null;
		Row res = readTextFile(session, file, filter);
		return formatTextFile(file, servreq, res, true, true, true, true).toString();
	}

	/*
	 * Show a text file.
	 */
	public static String showTextFileNoBackButtonRefresh(SessionFacade session, HttpServletRequest servreq, String file,
		String filter) throws Exception {
		assert session != null;
		assert servreq != null;
		assert file != null;
		Row res = readTextFile(session, file, filter);
		return formatTextFile(file, servreq, res, true, false, true, true).toString();
	}

	/*
	 * Read a text file.
	 */
	public static Row readTextFile(SessionFacade session, String filename, String filter) throws Exception {
		assert session != null;
		assert filename != null;
		return readTextFile(session, "textfile", filename, filter);
	}

	/*
	 * Read a text file.
	 */
	public static Row readTextFile(SessionFacade session, String jdafRequest, String filename, String filter) throws Exception {
		assert session != null;
		assert jdafRequest != null;
		assert filename != null;
		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		// Column 0 carries the file name and column 1 the filter, which may be null.
		ColumnMetadata[] cm = new ColumnMetadata[] {new ColumnMetadata("file", 5),
			new ColumnMetadata("filter", 5)};
		Row row = new Row(new RowMetadata("textfile", cm));
		row.setColumn(0, new Column(filename));
		row.setColumn(1, new Column(filter));
		req.setInput(row);
		// formatTextFile reads the returned row as the text in column 0 and the line count in
		// column 1.
		return (Row) session.executeRequest(req).getOutput();
	}

	/*
	 * Format query results for with a text file.
	 */
	public static StringBuilder formatTextFile(HttpServletRequest servreq, Row res) {
		assert servreq != null;
		assert res != null;
		return formatTextFile(null, servreq, res, true, true);
	}

	/*
	 * Format query results for with a text file.
	 */
	public static StringBuilder formatTextFileNoBackButton(HttpServletRequest servreq, Row res) {
		assert servreq != null;
		assert res != null;
		return formatTextFile(null, servreq, res, true, false);
	}

	/*
	 * Format query results for with a text file.
	 */
	public static StringBuilder formatTextFileNoBackButtonRefresh(HttpServletRequest servreq, Row res) {
		assert servreq != null;
		assert res != null;
		return formatTextFile(null, servreq, res, true, false, true, true);
	}

	/*
	 * Format query results for with a text file.
	 */
	public static StringBuilder formatTextFile(String filename, HttpServletRequest servreq, Row res, boolean filterform,
		boolean backbutton) {
		return formatTextFile(filename, servreq, res, filterform, backbutton, false, false);
	}

	/*
	 * Format query results for with a text file.
	 */
	public static StringBuilder formatTextFile(String filename, HttpServletRequest servreq, Row res, boolean filterform,
		boolean backbutton, boolean refreshtop, boolean refreshbottom) {
		assert servreq != null;
		assert res != null;
		// Sized for the file text plus about 1000 characters of surrounding markup.
		StringBuilder sb = new StringBuilder(res.column(0).toString().length() + 1000);
		if (backbutton) {
			sb.append(HtmlUtils.genBackButton()).append("&nbsp;");
		}
		if (refreshtop) {
			sb.append(HtmlUtils.genButtonHref("bottombutton", "Bottom", "#bottom", "Go to the bottom of the page"));
			sb.append("&nbsp;");
			// Refresh reuses the current query string, so the page reloads with the same file,
			// filter and context.
			sb.append(HtmlUtils.genButtonCommand("refreshtop", "Refresh", servreq.getQueryString(), "Refresh the page"));
		}
		if (filename != null) {
			// Canonicalizing resolves "." and ".." segments and symbolic links. On IOException the
			// name is shown as given.
			try {
				filename = AdminFileUtils.canonicalizeName(new File(filename).getCanonicalPath().toString());
			}
			catch (IOException e) {
				// Use original filename on failure
			}
			File f = new File(filename);
			long modtime = 0;
			long bytes = 0;
			// File.lastModified and File.length return 0 for a missing or unreadable file instead
			// of throwing, so such a file shows time 0 and 0 bytes.
			try {
				modtime = f.lastModified();
				bytes = f.length();
			}
			catch (Exception e) {
				// Ignore in case of failure
			}
			sb.append(" <b>File:</b> " + "\"" + HtmlUtils.htmlescape(filename) + "\""
				+ " (" + SystemUtils.iso8601(modtime) + "; " + bytes + " bytes)");
			sb.append("<hr/>\n");
		}
		if (filterform) {
			HtmlUtils.genFilterForm(servreq, sb);
			sb.append("<hr/>\n");
		}
		// The line count comes from column 1 of the result; the text itself is not counted here.
		long lines = res.column(1).toLong();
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

	/*
	 * Read (or expand) xml file.
	 */
	public static String showXMLFile(SessionFacade session, HttpServletRequest servreq, String jdafRequest, String filename)
		throws Exception {
		assert session != null;
		assert servreq != null;
		assert jdafRequest != null;
		assert filename != null;
		SimpleRequest req = new SimpleRequest("system", jdafRequest);
		// The heading mentions expansion only for the "xmlfilewithincludes" request; any other
		// request name adds nothing.
		String mode = jdafRequest.equals("xmlfilewithincludes") ? " (with includes expanded)" : "";
		ColumnMetadata[] cm = new ColumnMetadata[] {new ColumnMetadata("file", 5)};
		// Unlike in formatTextFile, a failure to canonicalize is not caught here and propagates as
		// an IOException.
		filename = AdminFileUtils.canonicalizeName(new File(filename).getCanonicalPath().toString());
		Row row = new Row(new RowMetadata(jdafRequest, cm));
		row.setColumn(0, new Column(filename));
		req.setInput(row);
		StringBuilder sb = new StringBuilder();
		sb.append(HtmlUtils.genBackButton());
		sb.append(" <b>XML File" + mode + ":</b> " + "\"" + HtmlUtils.htmlescape(filename) + "\"");
		sb.append("<hr/>\n");
		return sb.toString()
			+ HtmlUtils.wrapTextInPreBlock(session.executeRequest(req).getOutput().toColumn().toString());
	}

	/*
	 * Get value from cookies.
	 * 
	 * Cookies can be retrieved using: HttpServletRequest req; Cookie[] cookies = req.getCookies();
	 */
	public static String getCookie(Cookie[] cookies, String name) {
		assert name != null;
		// HttpServletRequest.getCookies returns null when the request has no cookies, so null is
		// accepted here. With duplicate names, the first match wins.
		if (cookies == null) {
			return null;
		}
		for (int i = 0; i < cookies.length; i++) {
			if (name.equals(cookies[i].getName())) {
				return cookies[i].getValue();
			}
		}
		return null;
	}

	private static final DecimalFormat decformat = new DecimalFormat("0.000");

	/*
	 * Format a floating point number.
	 */
	public static String formatDouble(double dbl) {
		// DecimalFormat uses the default locale's decimal separator, and replacing ',' forces a
		// dot. For example, 2.0/3 gives "0.667". The pattern has no grouping, so no other comma
		// can appear.
		synchronized (decformat) {
			return decformat.format(new Double(dbl)).replace(',', '.');
		}
	}

	/*
	 * Round bytes to megabyte blocks.
	 */
	public static long roundToMegabyte(long bytes) {
		final int MEGABYTE = 1024 * 1024;
		// Rounds up to whole megabytes. For example, 0 gives 0, 1 gives 1, 1048576 gives 1 and
		// 1048577 gives 2.
		return (bytes + MEGABYTE - 1) / MEGABYTE;
	}

	/*
	 * Check if a bitmask says it is public or private.
	 */
	public static boolean isPublic(int bitmask) {
		// Only bit 0 is tested; all other bits are ignored.
		return ((bitmask & 1) != 0);
	}

	/*
	 * Find the windows code page that the JVM uses.
	 */
	public static String windowsCodepage() {
		final String S_Code_page = "Code page: ";
		// Returns null off Windows, and "FAILED" if the command cannot be run or read. Otherwise
		// it returns the text after "Code page: " from every matching line, concatenated, followed
		// by any error output.
		if (GlobalRessources.isWindows() == false) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		BufferedReader bri = null;
		BufferedReader bre = null;
		try {
			Process p = Runtime.getRuntime().exec("cmd /c mode con");
			bri = new BufferedReader(new InputStreamReader(p.getInputStream()));
			bre = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			String line;
			while ((line = bri.readLine()) != null) {
				if (line.contains(S_Code_page)) {
					int idx = line.indexOf(S_Code_page);
					sb.append(line.substring(idx + S_Code_page.length()).trim());
				}
			}
			while ((line = bre.readLine()) != null) {
				sb.append(line);
			}
			// waitFor runs only after both outputs are fully read; the exit status is not checked.
			p.waitFor();
		}
		catch (Exception e) {
			logger.error(e);
			return "FAILED";
		}
		finally {
			// Each reader is closed in its own try, so a failure closing one still lets the other
			// be closed.
			try {
				if (bri != null) {
					bri.close();
				}
			}
			catch (IOException ioe) {
				logger.error(ioe);
			}
			try {
				if (bre != null) {
					bre.close();
				}
			}
			catch (IOException ioe) {
				logger.error(ioe);
			}
		}
		return sb.toString();
	}

	public static final String HEXDIGITS = "0123456789ABCDEF";

	/*
	 * Convert byte array to hex value string.
	 */
	public static String bytesToHex(byte[] data) {
		assert data != null;
		return bytesToHex(data, 0, data.length);
	}

	/*
	 * Convert byte array to hex value string.
	 */
	public static String bytesToHex(byte[] data, int length) {
		assert data != null;
		assert length >= 0;
		assert length <= data.length;
		return bytesToHex(data, 0, length);
	}

	/*
	 * Convert byte array to hex value string.
	 */
	public static String bytesToHex(byte[] data, int offset, int length) {
		assert data != null;
		assert offset >= 0;
		assert length >= 0;
		assert offset + length <= data.length;
		// Two uppercase digits per byte, so the result has length * 2 characters.
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = 0; i < length; i++) {
			// The right shift sign-extends a negative byte, and masking with 0xf keeps only the
			// high nibble. For example, byte -1 (0xFF) gives hi 15 and lo 15, so "FF".
			int hi = (data[offset + i] >> 4) & 0xf;
			int lo = (data[offset + i]) & 0xf;
			sb.append(AdminServletUtils.HEXDIGITS.charAt(hi));
			sb.append(AdminServletUtils.HEXDIGITS.charAt(lo));
		}
		return sb.toString();
	}

	/*
	 * Disabled constructor, this class is just a collection of functions.
	 */
	private AdminServletUtils() {
		// empty
	}
}
