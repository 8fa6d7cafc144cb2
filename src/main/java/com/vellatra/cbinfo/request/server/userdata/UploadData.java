/*
 * Takes a multipart upload of one spatial file set for a user session and imports it as a new user
 * datasource. Form fields and files are read first, and the files are written into a fresh
 * temporary directory. The request is then validated, and exactly one registered handler must
 * claim the file names. An inactive row is inserted and committed in "userdata.catalog" before the
 * handler imports into a new table. On success the datasource is marked active; on a failed import
 * the row is deleted and the table dropped. Every reply is JSON built by jsonReturnValue, and the
 * outer finally always closes the connection, removes the temp directory and records request
 * statistics.
 */
package com.vellatra.cbinfo.request.server.userdata;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.util.ActivityRecord;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.servlet.AbstractJDAFServlet;
import com.vellatra.jdaf.session.server.SessionManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.json.JSONObject;

public class UploadData {
	private static final JdafLogger logger = new JdafLogger(UploadData.class);
	/**
	 * Filled once by the static initializer. upload checks every entry and accepts only when
	 * exactly one matches, so the list order never decides which handler is used.
	 */
	static ArrayList<UploadHandlerInterface> handlers;

	static {
		handlers = new ArrayList<UploadHandlerInterface>();
		handlers.add(new UploadShapefile());
		handlers.add(new UploadCSVfile());
		handlers.add(new UploadTABfile());
		handlers.add(new UploadGPXfile());
	}

	/**
	 * Each validation failure prints a JSON failure through errorReturn and returns normally. Only
	 * an unexpected Throwable sets errorCount to 1, is logged and is rethrown wrapped in an Error.
	 */
	public static void upload(HttpServletRequest request, HttpServletResponse response, JspWriter out) throws Exception {
		ActivityRecord activityRecord = null;
		long startTime = System.currentTimeMillis();
		int errorCount = 0;
		ServerLog.logHttpRequest(null, null, "Begin JSP", AbstractJDAFServlet.getRemoteDescription(request));
		String queryString = request.getParameterMap().toString();
		ServerLog.logHttpRequest(null, null, "Parameters", queryString);

		File tmpdir = null;
		Connection con = null;
		UploadHandlerInterface handler = null;
		try {
			// Read with getParameter before the multipart body is parsed; the form-field loop
			// below never sets it.
			String outputType = request.getParameter("output");
			if ("html".equals(outputType)) {
				response.setContentType("text/html");
			}

			ServletRequestContext src = new ServletRequestContext(request);
			// A non-multipart request is rejected before any temporary directory exists, so the
			// finally block has nothing to clean.
			if (!ServletFileUpload.isMultipartContent(src)) {
				errorReturn(startTime, "Incorrect Content-Type, expected multipart/form-data", outputType, out);
				return;
			}
			DiskFileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			// The setting is in megabytes, so a value of 10 allows 10 * 1024 * 1024 = 10485760
			// bytes for the whole request.
			upload.setSizeMax(CBInfoParam.getLongValue("cbinfo.userdata.maxupload") * 1024 * 1024);
			upload.setHeaderEncoding("UTF-8");
			tmpdir = createTempDir(CBInfoParam.getStringValue("cbinfo.private.tmp.dir"), "userdata-", ".d");
			String dsshortid = null;
			String sessionid = null;
			String displayname = null;
			String description = null;
			String permissions = null;
			String encoding = null;
			String temp = null;
			String convertToPoints = null;
			boolean convertLinesToPoints = true;

			@SuppressWarnings("unchecked")
			List<FileItem> items = upload.parseRequest(request);
			List<String> fileNames = new ArrayList<String>(20);
			// Fields may arrive in any order and unknown names are ignored. A repeated field keeps
			// its last value.
			for (Iterator<FileItem> iter = items.iterator(); iter.hasNext();) {
				FileItem item = iter.next();
				if (item.isFormField()) {
					if (item.getFieldName().equals("sessionid")) {
						sessionid = item.getString("UTF-8");
					} else if (item.getFieldName().equals("displayname")) {
						displayname = item.getString("UTF-8");
					} else if (item.getFieldName().equals("description")) {
						description = item.getString("UTF-8");
					} else if (item.getFieldName().equals("permissions")) {
						permissions = item.getString("UTF-8");
					} else if (item.getFieldName().equals("temp")) {
						temp = item.getString("UTF-8");
					} else if (item.getFieldName().equals("encoding")) {
						encoding = item.getString("UTF-8");
					} else if (item.getFieldName().equals("convertToPoints")) {
						convertToPoints = item.getString("UTF-8");
					}
				} else {
					String fileName = item.getName();
					// Keeps only the text after the last backslash, so "C:\data\roads.shp" becomes
					// "roads.shp". Forward slashes are not stripped, so isValidFilename rejects
					// them.
					if (fileName.indexOf('\\') >= 0) {
						int lastIndex = fileName.lastIndexOf('\\');
						fileName = fileName.substring(lastIndex + 1);
					}
					// One bad name aborts the whole upload, even after earlier files were written;
					// those files are removed by cleanTempDir in the finally block.
					if (!isValidFilename(fileName)) {
						errorReturn(startTime, "The filename '" + fileName + "' is not valid", outputType, out);
						return;
					}
					// Two different uploaded names can condition to the same name. The later write
					// then replaces the earlier file, and the name appears twice in fileNames.
					String realfilename = conditionFileName(fileName);
					// Process the uploaded file
					FileItem fileUpload = item;
					File uploadedFile = new File(tmpdir + "/" + realfilename);
					fileUpload.write(uploadedFile);
					fileNames.add(realfilename);
				}
			}
			// Checked only after every file has been written to disk.
			if (displayname == null || displayname.equals("")) {
				errorReturn(startTime, "Missing 'displayname' parameter", outputType, out);
				return;
			}
			// A missing value means 0, and only 0 or 1 pass.
			int permissionValue = 0;
			if (permissions != null) {
				try {
					permissionValue = Integer.parseInt(permissions);
				} catch (NumberFormatException nfe) {
					errorReturn(startTime, "'permissions': Not a valid number (was: '" + permissions + "')", outputType, out);
					return;
				}
				if (permissionValue < 0 || permissionValue > 1) {
					errorReturn(startTime, "'permissions' must be between 0 and 1 inclusive (was: " + permissionValue + ")", outputType, out);
					return;
				}
			}
			// Normalizes the value to "0" or "1" for the catalog insert. When temp is "1", it is
			// forced to "0" whatever was sent.
			permissions = Integer.toString(permissionValue);
			if ("1".equals(temp)) {
				permissions = "0";
			}
			if (fileNames.size() == 0) {
				errorReturn(startTime, "Zero files in upload!", outputType, out);
				return;
			}
			if (encoding != null) {
				if (!isValidEncoding(encoding)) {
					errorReturn(startTime, "'encoding' parameter has incorrect value (was: '" + encoding + "')", outputType, out);
					return;
				}
			}
			if (convertToPoints != null) {
				// parseBoolean gives true only for "true", ignoring case, so any other sent value,
				// including "1", turns conversion off. Without the field, the default stays true.
				convertLinesToPoints = Boolean.parseBoolean(convertToPoints);
			}
			if (sessionid == null) {
				errorReturn(startTime, "Missing 'sessionid' parameter", outputType, out);
				return;
			}
			CBInfoServerSession session = null;
			try {
				// Any exception from the lookup is reported to the client as an invalid session
				// id.
				session = CBInfoSessionManager.getCBInfoSession(sessionid);
			} catch (Exception e) {
				logger.error(e);
				errorReturn(startTime, "Invalid session id", outputType, out);
				return;
			}
			try {
				// Paired with the decrease in the inner finally, which runs on every return below,
				// including the error returns.
				session.increaseActiveRequestCount();
				String userid = session.getPrincipal().getShortId();
				activityRecord = new ActivityRecord("JSP", " Userdata Upload: userid=" + userid + ", sessionid=" + sessionid + ", displayname='" + displayname + "', filename1=" + fileNames.get(0));
				GlobalRessources.getInstance().getRunningHttpRequests().add(activityRecord);
				// The file names are already lowercase, so for example roads.shp, roads.dbf and
				// roads.shx give "roads", while adding rivers.prj gives null.
				String basename = findCommonBasename(fileNames);
				if (basename == null) {
					errorReturn(startTime, "All files must have the same basename", outputType, out);
					return;
				}
				int primaryTypes = 0;
				// handler ends as the last match, but it is used only when primaryTypes is exactly
				// 1. With several matches, it still names the last one in the statistics.
				for (UploadHandlerInterface uhi : handlers) {
					if (uhi.isType(fileNames)) {
						++primaryTypes;
						handler = uhi;
					}
				}
				if (primaryTypes == 0) {
					errorReturn(startTime, "No supported file formats in the uploaded file set", outputType, out);
					return;
				}
				if (primaryTypes > 1) {
					errorReturn(startTime, "Only a single spatial file can be uploaded at a time", outputType, out);
					return;
				}
				if (!handler.hasAllFiles(fileNames)) {
					errorReturn(startTime, "Some required files are missing (" + handler.getRequiredExtensions() + " must be present)", outputType, out);
					return;
				}

				// The catalog row is committed with active "0" before the import starts, so a
				// failed import leaves a row the code below can delete.
				Datasource ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.catalog");
				con = ds.getEndpoint().createConnection();
				dsshortid = UserdataHandler.createUniqueDatasourceId(session, displayname);

				String datasource_id = UserdataHandler.getLongDatasourceId(session, dsshortid);
				String basefile = tmpdir.getAbsolutePath() + '/' + basename;
				Row dsRow = null;
				String tablename = UserdataHandler.getFullTableName(session, dsshortid);
				tablename = UserdataHandler.getUniqueWellformedTableName(tablename);
				String pkcolumn = ((DBEndpoint) ds.getEndpoint()).getOgrPkColumn();
				String geometrycolumn = ((DBEndpoint) ds.getEndpoint()).getOgrGeometryColumn();
				// Column types for the catalog row, in the order of the fields below
				Row params = UploadUtils.createRow(new int[] { 5, 3, 3, 5, 3, 5, 5, 5, 5, 5, 5 }, "id", datasource_id, "active", "0", "temp", temp, "userid", userid, "permissions", permissions, "tablename", tablename, "displayname", displayname, "description", description, "pkcolumn", pkcolumn, "geometrycolumn", geometrycolumn, "geometrytype", "GEOMETRY");
				con.execute(ds.getCommand("insert"), ds.getContext(), params);
				dsRow = UserdataHandler.readRowById2(ds, con, datasource_id);
				con.commitTransaction();

				// A null result means success; any other value is the error text returned to the
				// client.
				String ret = handler.importFile(datasource_id, basefile, tablename, encoding, session, convertLinesToPoints);
				// The delete and the drop sit in separate try blocks, so a failing delete does not
				// prevent the table drop. The drop uses the "userdata.tables" datasource on its
				// own connection, closed in its own finally, while con is still closed by the
				// outer finally.
				if (ret != null) {
					logger.error("Error importing file: " + ret);
					try {
						con.execute(ds.getCommand("delete"), ds.getContext(), UploadUtils.rowField("id", datasource_id));
						con.commitTransaction();
					} catch (Exception e) {
						logger.error(e);
					}
					try {
						ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.tables");
						Connection con2 = null;
						try {
							con2 = ds.getEndpoint().createConnection();
							con2.execute(ds.getCommand("drop-table"), ds.getContext(), UploadUtils.rowField("tablename", tablename));
							con2.commitTransaction();
						} finally {
							if (con2 != null)
								con2.close();
						}
					} catch (Exception e) {
						logger.error(e);
					}
					errorReturn(startTime, "Error importing file: " + ret, outputType, out);
					return;
				}
				// The work is done, mark the datasource as active
				UploadUtils.markDatasourceActive(datasource_id);
				// Runs only after activation, once the import has succeeded.
				UserdataHandler.markUserdataCatalogForReload();
				out.print(jsonReturnValue(true, "The datasource '" + dsshortid + "' has been uploaded", dsRow, outputType));
				ServerLog.logHttpRequest(null, null, "End JSP", null, System.currentTimeMillis() - startTime);
				return;
			} finally {
				if (session != null)
					session.decreaseActiveRequestCount();
			}
		} catch (Throwable e) {
			// Reached only for failures not handled as JSON errors. The outer finally still runs
			// before the wrapped Error propagates.
			errorCount = 1;
			ServerLog.logError(null, null, "Error", "System error '" + e + "'", e);
			throw new Error(e);
		} finally {
			if (con != null)
				con.close();
			if (tmpdir != null)
				cleanTempDir(tmpdir);
			double elapsed = (System.currentTimeMillis() - startTime) / 1000d;
			// The handler name is empty when the request failed before a handler was chosen. The
			// elapsed time is in seconds, so 1500 ms is recorded as 1.5.
			SessionManager.getInstance().updateRequestStat("UploadData", handler != null ? handler.getName() : "", elapsed, 1, errorCount);
			if (activityRecord != null)
				GlobalRessources.getInstance().getRunningHttpRequests().remove(activityRecord);
		}
	}

	/**
	 * Logs the elapsed time and prints a failure object with no datasource. Callers must return
	 * right after calling it, because it does not stop the request.
	 */
	private static void errorReturn(long startTime, String errorMessage, String output, JspWriter out) throws Exception, IOException {
		ServerLog.logError(null, null, "End JSP", null, System.currentTimeMillis() - startTime);
		out.print(jsonReturnValue(false, errorMessage, null, output));
	}

	/**
	 * Lowercases the name, maps the listed Nordic letters to a or o, and turns every other
	 * character outside ASCII letters, digits, '.' and '-' into '_'. For example, "Kart Øst.SHP"
	 * becomes "kart_ost.shp".
	 */
	private static String conditionFileName(String fileName) {
		StringBuilder sb = new StringBuilder(fileName.length());
		for (int i = 0; i < fileName.length(); ++i) {
			char ch = fileName.charAt(i);
			ch = Character.toLowerCase(ch);
			// Replace some Nordic letters with plain counterparts
			if (ch == 0xe6 || ch == 0xe4 || ch == 0xe5)
				ch = 'a';
			else if (ch == 0xf8 || ch == 0xf6)
				ch = 'o';
			// All other non-standard characters are replaced
			if (ch >= 0x7f)
				ch = '_';
			if (!Character.isLetterOrDigit(ch) && ch != '.' && ch != '-') // only allow letter, digit, dash and period
				ch = '_'; // replace other characters
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Replaces only dashes: "my-data" becomes "my_data".
	 */
	protected static String mapDatasourceNametoSql(String dsshortname) {
		if (dsshortname.indexOf('-') >= 0)
			return dsshortname.replace('-', '_');
		else
			return dsshortname;

	}

	/**
	 * Replaces both dashes and dots: "a-b.c" becomes "a_b_c" and "a.b" becomes "a_b".
	 */
	protected static String mapNameToSql(String name) {
		if (name.indexOf('-') >= 0)
			return name.replace('-', '_').replace('.', '_');
		else if (name.indexOf('.') >= 0)
			return name.replace('.', '_');
		else
			return name;
	}

	/**
	 * Runs on the raw name after backslash stripping and before conditioning. A leading dot also
	 * rejects names such as ".shp" and "..".
	 */
	private static boolean isValidFilename(String filename) {
		if (filename.length() == 0)
			return false;
		if (filename.indexOf('/') >= 0)
			return false;
		if (filename.indexOf('\\') >= 0)
			return false;
		// Reject a leading minus, a leading dot and a trailing dot
		if (filename.charAt(0) == '-')
			return false;
		if (filename.charAt(0) == '.')
			return false;
		if (filename.charAt(filename.length() - 1) == '.')
			return false;
		return true;
	}

	/**
	 * Exactly two encodings pass, compared case-insensitively. An absent encoding stays null and
	 * is passed as null to importFile.
	 */
	private static boolean isValidEncoding(String encoding) {
		if (encoding.equalsIgnoreCase("UTF-8"))
			return true;
		if (encoding.equalsIgnoreCase("ISO-8859-1"))
			return true;
		return false;
	}

	/**
	 * Returns null both for an empty list and for a mismatch, and otherwise returns the base name
	 * of the first file. The names are compared case-insensitively.
	 */
	private static String findCommonBasename(List<String> fileNames) {
		if (fileNames.size() == 0)
			return null;
		String basename = getNameWithoutExtension(fileNames.get(0));
		for (int i = 1; i < fileNames.size(); ++i) {
			if (!getNameWithoutExtension(fileNames.get(i)).equalsIgnoreCase(basename))
				return null;
		}
		return basename;
	}

	/**
	 * The name is built from the current millisecond. If mkdir fails because the directory already
	 * exists, a new name is tried; any other failure is thrown.
	 */
	private static File createTempDir(String basedir, String prefix, String suffix) throws IOException {
		while (true) {
			// mkdir creates no parent directories, so a missing basedir gives a path that still
			// does not exist, and the IOException is thrown.
			File dir = new File(basedir + '/' + prefix + System.currentTimeMillis() + suffix);
			if (dir.mkdir())
				return dir;
			if (!dir.exists())
				throw new IOException("Unable to create temporary directory '" + dir + "'");
		}
	}

	/**
	 * Deletes only direct entries, which matches upload writing every file straight into this
	 * directory. A failed delete of the directory itself is not reported.
	 */
	private static void cleanTempDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (String name : children) {
				if (!new File(dir, name).delete())
					logger.caution("Unable to delete temporary file '" + dir + "/" + name + "'");
			}
		}
		// The directory is now empty so delete it
		dir.delete();
	}

	/**
	 * Builds {"success":…,"message":…} and, when a row is given, adds "datasource" holding each
	 * catalog column by name. For output "html", the JSON is escaped and wrapped in a textarea, so
	 * a message containing "<" arrives as "&lt;". Any other output gets the plain JSON.
	 */
	@SuppressWarnings("unchecked")
	protected static String jsonReturnValue(boolean success, String message, Row dsRow, String outputType) {
		String result = "";
		if ("html".equals(outputType))
			result = "<textarea>\n";
		JSONObject datasource = new JSONObject(); // the data source JSON Object
		JSONObject response = new JSONObject(); // The object we return
		response.put("success", success);
		response.put("message", message);
		// Add the columns of the data source's catalog row to the object.
		if (dsRow != null) {
			for (int i = 0; i < dsRow.size(); ++i) {
				Column column = dsRow.column(i);
				datasource.put(column.getName(), column.toObject());
			}
			response.put("datasource", datasource);
		}
		// Now save the object to a string
		if ("html".equals(outputType))
			result += escapeHtmlText(response.toString());
		else
			result += response.toString();
		if ("html".equals(outputType))
			result += "</textarea>\n";
		return result;
	}

	/**
	 * Escapes only '&', '<' and '>'; quotes and all other characters are copied unchanged.
	 */
	private static String escapeHtmlText(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			if (ch == '&')
				sb.append("&amp;");
			else if (ch == '<')
				sb.append("&lt;");
			else if (ch == '>')
				sb.append("&gt;");
			else
				sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Because && binds tighter than ||, each test reads as "not allowed, or above 127". The first
	 * character may be a letter, digit or '_', and later characters may also be '-'. So "2-roads"
	 * passes, while "-roads" and "kart_øst" fail.
	 */
	protected static boolean isValidASCIIIdentifier(String id) {
		if (id.isEmpty())
			return false;
		char ch = id.charAt(0);
		if (!Character.isLetterOrDigit(ch) && ch != '_' || ch > 127)
			return false;
		for (int i = 1; i < id.length(); ++i) {
			ch = id.charAt(i);
			if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '-' || ch > 127)
				return false;
		}
		return true;
	}

	/**
	 * The first character must be an ASCII letter or '_', and later ones ASCII letters, digits or
	 * '_'. "roads_2" passes, while "2roads" and "my-data" fail.
	 */
	protected static boolean isValidSQLIdentifier(String id) {
		if (id.isEmpty())
			return false;
		char ch = id.charAt(0);
		if (!Character.isLetter(ch) && ch != '_' || ch > 127)
			return false;
		for (int i = 1; i < id.length(); ++i) {
			ch = id.charAt(i);
			if (!Character.isLetterOrDigit(ch) && ch != '_' || ch > 127)
				return false;
		}
		return true;
	}

	/**
	 * ".shp.xml" is removed as a whole, so "roads.shp.xml" groups with "roads.shp" as "roads".
	 * Otherwise only the last extension goes, so "archive.tar.gz" becomes "archive.tar". Because
	 * pos must be above 0, a name starting with a dot is kept whole.
	 */
	public static String getNameWithoutExtension(String filename) {
		// Remove path
		String name = FileNames.getName(filename);
		if (filename.toLowerCase().endsWith(".shp.xml"))
			return name.substring(0, name.length() - 8);
		int pos = name.lastIndexOf('.');
		if (pos > 0)
			name = name.substring(0, pos);
		return name;
	}
}
