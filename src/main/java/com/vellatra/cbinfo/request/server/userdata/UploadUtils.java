/*
 * Builds the process environment for an ogr2ogr-style subprocess and updates single fields of
 * records in the "userdata.catalog" datasource, with small helpers for rows, file extensions and
 * geometry type names. getEnv copies the current system environment, then layers the GDAL
 * directories, the comma-separated "cbinfo.ogr2ogr.env" entries and the caller's extras on top, so
 * a later definition replaces an earlier one of the same name. Each catalog update opens its own
 * connection, builds a parameter Row with createRow, runs one named command, commits and closes
 * the connection in finally.
 */
package com.vellatra.cbinfo.request.server.userdata;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Utilities for the upload stack
public class UploadUtils {

	private UploadUtils() {
		super();
	}

	/**
	 * Returns two arrays: the full environment to pass to the process, and a shorter list with
	 * only the variables added here, not the inherited system ones. For example, with extras "A=1"
	 * and "A=2", both arrays end with just "A=2".
	 */
	public static String[][] getEnv(String... extra) throws Exception {

		// Add the current environment variables
		Map<String, String> sysenv = System.getenv();
		// The extra 10 slots leave room for the variables added below.
		ArrayList<String> env = new ArrayList<>(sysenv.size() + 10);
		ArrayList<String> logenv = new ArrayList<>(10);
		for (Iterator<Map.Entry<String, String>> it = sysenv.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry<String, String> ent = it.next();
			env.add(ent.getKey() + "=" + ent.getValue());
		}
		String gdalData = "GDAL_DATA="
				+ GlobalRessources.getInstance().getCBInfoParam()
						.getLocalStringValue("cbinfo.ogr2ogr.gdal.dir");
		String gdalDriverPath = "GDAL_DRIVER_PATH="
				+ GlobalRessources.getInstance().getCBInfoParam()
						.getLocalStringValue("cbinfo.ogr2ogr.gdalplugins.dir");
		// Each definition goes into both lists, so the second array records exactly what this
		// method changed.
		addEnvironmentVariable(env, gdalData);
		addEnvironmentVariable(logenv, gdalData);
		addEnvironmentVariable(env, gdalDriverPath);
		addEnvironmentVariable(logenv, gdalDriverPath);

		// Add any prewired comma-separated environment vars from the config
		String envVars = GlobalRessources.getInstance().getCBInfoParam()
				.getLocalStringValue("cbinfo.ogr2ogr.env");
		if (envVars != null && !envVars.trim().equals("")) {
			String[] envParts = envVars.split(",");
			for (String envVar : envParts) {
				// Spaces around commas are trimmed, so "X=1, Y=2" yields "X=1" and "Y=2".
				envVar = envVar.trim();
				addEnvironmentVariable(env, envVar);
				addEnvironmentVariable(logenv, envVar);
			}
		}

		// Add the variables from extra
		if (extra != null) {
			for (String envVar : extra) {
				addEnvironmentVariable(env, envVar);
				addEnvironmentVariable(logenv, envVar);
			}
		}

		// Copies the Object[] from toArray into a String[] of the same length.
		String[] envarr = Arrays.copyOf(env.toArray(), env.size(),
				String[].class);
		String[] logenvarr = Arrays.copyOf(logenv.toArray(), logenv.size(),
				String[].class);
		return new String[][] { envarr, logenvarr };
	}

	/**
	 * Replaces any entry with the same variable name, and the new definition is moved to the end.
	 * For example, adding "PATH=/b" to a list holding "PATH=/a" drops "PATH=/a" and appends
	 * "PATH=/b".
	 */
	private static void addEnvironmentVariable(ArrayList<String> env,
			String definition) {
		int idx;
		if ((idx = indexOfEnvironmentVar(env, definition)) >= 0)
			env.remove(idx);
		env.add(definition);
	}

	private static int indexOfEnvironmentVar(List<String> env, String varname) {
		// Only the name before the first '=' is kept; a string with no '=' is used whole as the
		// name.
		int idx = varname.indexOf('=');
		if (idx >= 0)
			varname = varname.substring(0, idx);

		// The '=' suffix keeps "GDAL" from matching an entry such as "GDAL_DATA=...".
		varname = varname + "=";

		for (int i = 0; i < env.size(); i++)
			if (env.get(i).startsWith(varname))
				return i;

		return -1;
	}

	/**
	 * Sets the catalog record's active field to "1"; the two numbers are the column type codes of
	 * id and active.
	 */
	public static void markDatasourceActive(String datasource_id)
			throws Exception {
		Connection con = null;
		try {
			Datasource ds = GlobalRessources.getInstance()
					.getDatasourceManager().getDatasource("userdata.catalog");

			con = ds.getEndpoint().createConnection();
			Row params = UploadUtils.createRow(new int[] { 5, 3 }, "id", datasource_id,
					"active", "1");

			con.execute(ds.getCommand("change-active"), ds.getContext(),
					params);
			con.commitTransaction();
		} finally {
			if(con != null)
				con.close();
		}
	}

	public static void setGeometryType(String datasource_id, String geometrytype)
			throws Exception {
		Connection con = null;
		try {
			Datasource ds = GlobalRessources.getInstance()
					.getDatasourceManager().getDatasource("userdata.catalog");

			con = ds.getEndpoint().createConnection();
			Row params = UploadUtils.createRow(new int[] { 5, 5 }, "id", datasource_id,
					"geometrytype", geometrytype);

			con.execute(ds.getCommand("set-geometrytype"), ds.getContext(),
					params);
			con.commitTransaction();
		} finally {
			if(con != null)
				con.close();
		}
	}

	public static void setPkcolumn(String datasource_id, String pkcolumnname)
			throws Exception {
		Connection con = null;
		try {
			Datasource ds = GlobalRessources.getInstance()
					.getDatasourceManager().getDatasource("userdata.catalog");

			con = ds.getEndpoint().createConnection();
			Row params = UploadUtils.createRow(new int[] { 5, 5 }, "id", datasource_id,
					"pkcolumnname", pkcolumnname);

			con.execute(ds.getCommand("set-pkcolumnname"), ds.getContext(),
					params);
			con.commitTransaction();
		} finally {
			if(con != null)
				con.close();
		}
	}

	/**
	 * Builds a one-column row whose column has type code 5.
	 */
	public static Row rowField(String name, String value) {
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata(name, 5));
		Row r = rm.createRow();
		r.column(name).set(value);
		return r;
	}

	/**
	 * Takes alternating name/value pairs, with one type code per pair. For example, types {5,5}
	 * with "schema","s","table","t" gives two columns; any other argument count throws.
	 */
	public static Row createRow(int[] types, String... args) {
		if (types.length * 2 != args.length)
			throw new IllegalArgumentException("Wrong length of arguments");
		RowMetadata rm = new RowMetadata(0);
		for (int i = 0; i < types.length; i++)
			rm.add(new ColumnMetadata(args[i * 2], types[i]));
		Row r = rm.createRow();
		for (int i = 0; i < types.length; i++)
			r.column(i).set(args[i * 2 + 1]);
		return r;
	}

	/**
	 * Comparison is case-sensitive and includes the dot, for example ".shp"; an empty list gives
	 * false.
	 */
	public static boolean haveExtension(List<String> filenames,
			String primaryExtension) {
		for (String name : filenames)
			if (getExtension(name).equals(primaryExtension))
				return true;
		return false;
	}

	/**
	 * Each extension needs at least one matching filename; with no extensions given, the result is
	 * true.
	 */
	public static boolean hasAllExtensions(List<String> filenames,
			String... extensions) {
		for (String ext : extensions) {
			boolean gotit = false;
			for (String name : filenames) {
				if (getExtension(name).equals(ext)) {
					gotit = true;
					break;
				}
			}
			if (!gotit)
				return false;
		}
		return true;
	}

	/**
	 * Path parts are cut at the last '/' or '\', so "dir.v2/file" yields "" and not ".v2/file".
	 * The result includes the dot: "a.tar.gz" gives ".gz", "x." gives "", and ".shp" gives ".shp".
	 */
	public static String getExtension(String name) {
		int pos = Math.max(name.lastIndexOf('\\'), name.lastIndexOf('/'));
		if (pos >= 0)
			name = name.substring(pos + 1);
		int ext = name.lastIndexOf('.');
		if (ext < 0 || ext == name.length() - 1)
			return "";
		return name.substring(ext);
	}



	/**
	 * Matching ignores case, "GEOMETRY.Point" gives "POINT", and a name not in the list gives
	 * null.
	 */
	public static String mapSpatialMapGeometryTypeToSFS(String geometryType) {

		if (geometryType.equalsIgnoreCase("geometry.point"))
			return "POINT";
		else if (geometryType.equalsIgnoreCase("geometry.multipoint"))
			return "MULTIPOINT";
		else if (geometryType.equalsIgnoreCase("geometry.linestring"))
			return "LINESTRING";
		else if (geometryType.equalsIgnoreCase("geometry.multilinestring"))
			return "MULTILINESTRING";
		else if (geometryType.equalsIgnoreCase("geometry.polygon"))
			return "POLYGON";
		else if (geometryType.equalsIgnoreCase("geometry.multipolygon"))
			return "MULTIPOLYGON";
		else if (geometryType.equalsIgnoreCase("geometry"))
			return "GEOMETRY";
		else
			return null;
	}


}
