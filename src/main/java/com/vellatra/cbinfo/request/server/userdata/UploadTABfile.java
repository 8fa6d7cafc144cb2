package com.vellatra.cbinfo.request.server.userdata;

import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.DbEndpointType;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.mapserver.MapServerUtils;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.util.ProcessRunner;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.tormeria.lib.util.StringUtils;

import java.util.List;

public class UploadTABfile implements UploadHandlerInterface {

	private static final JdafLogger logger = new JdafLogger(UploadTABfile.class);

	public UploadTABfile() {
	}

	@Override
	public String getName() {
		return "TAB";
	}

	@Override
	public String getPrimaryExtension() {
		return ".tab";
	}

	@Override
	public String getRequiredExtensions() {
		return ".tab, .id, .map, .dat";
	}

	@Override
	public boolean isType(List<String> filenames) {
		return UploadUtils.haveExtension(filenames, getPrimaryExtension());
	}

	@Override
	public boolean hasAllFiles(List<String> filenames) {
		return UploadUtils.hasAllExtensions(filenames, ".tab", ".id", ".map", ".dat");
	}

	@Override
	public String importFile(String datasourceid, String basefile, String tablename, String srcencoding,
			CBInfoServerSession session,
			boolean convertLinesToPoints
	) throws Exception {

		// get database type and connect info
		DBEndpoint endpoint = (DBEndpoint) GlobalRessources.getInstance().getDatasourceManager()
				.getDatasource("userdata.tables").getEndpoint();
		String dbtype = endpoint.getOgr2ogrEndpointType();
		String dbconnect = endpoint.getOgr2ogrConnectString();

		String geometrycolumn = "wkb_geometry";

		// Build ogr2ogr command
		StringBuilder ogrcmd = new StringBuilder(512);
		ogrcmd.append(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.ogr2ogr.exe"));
		ogrcmd.append(" ");

		addOption(ogrcmd, "-gt", "65536");
		addOption(ogrcmd, "-lco", "PRECISION=no");
		addOption(ogrcmd, "-lco", "LAUNDER=yes");
		addOption(ogrcmd, "-a_srs", "EPSG:" + CBInfoParam.getStringValue("cbinfo.data.srs"));

		if (endpoint.getDbEndpointType() == DbEndpointType.ORACLE) {
			addOption(ogrcmd, "-lco", "srid=" + CBInfoParam.getStringValue("cbinfo.data.srs"));
		}

		addOption(ogrcmd, "-overwrite");
		addOption(ogrcmd, "-lco", "DIM=2");
		addOption(ogrcmd, "-lco", "schema=" + CBInfoParam.getStringValue("module.userdata.db.tableschema")); // PostgreSQL target schema
		addOption(ogrcmd, "-lco", "GEOM_NAME=" + geometrycolumn); // PostgreSQL geometry column name
		addOption(ogrcmd, "-lco", "GEOMETRY_NAME=" + geometrycolumn); // Oracle geometry column name

		// output type-specific connection string
		addOption(ogrcmd, "-f", dbtype, "\"" + dbconnect + "\"");

		addOption(ogrcmd, "-nln", tablename);

		addOption(ogrcmd, basefile + ".tab");

		// Run the command
		ProcessRunner ogr2ogr = new ProcessRunner();
		ogr2ogr.setDebug(true);
		ogr2ogr.setVerbose(true);
		// client encoding for PostgreSQL
		String[][] envs = UploadUtils.getEnv("PGCLIENTENCODING=Latin1");

		if ( // show command if debugging enabled
				CBInfoParam.getInstance().getLocalBooleanValue("cbinfo.ogr2ogr.showcommand") ||
						CBInfoParam.getInstance().getLocalBooleanValue("jdaf.debug")
		) {
			logger.debug("Showcommand:\n" + MapServerUtils.environmentToString(envs[1]) + ogrcmd.toString());
		}
		int rc = ogr2ogr.run(ogrcmd.toString(), envs[0], 20 * 60);

		String errStr = ogr2ogr.getStdErrAsString();
		if (StringUtils.isNullOrEmpty(errStr)) {
			errStr = null;
		}
		if (rc != 0 && errStr == null) {
			errStr = "ogr2ogr exited with code " + rc;
		}

		// Ignore error output of a successful run if it only reports a missing Oracle object or warnings
		if (rc == 0 && errStr != null &&
				(errStr.indexOf("ORA-04043") >= 0 // table does not exist
						|| errStr.toLowerCase().contains("warning"))) {
			logger.warn("Uploading to datasource '" + datasourceid + "':\n" + errStr);
			// Cancel failure for expected result
			errStr = null;
		}

		if (errStr != null)
			return errStr;

		/** Mark datasource as active
		 */
		UploadUtils.markDatasourceActive(datasourceid);
		GlobalRessources.getInstance().getUserDataManager().markForReload();

		/**
		 * Save detected geometry type in database for later retrieval
		 */
		SpatialIterator iter = (SpatialIterator) session.getDatasourceManager()
			.getDatasource(datasourceid)
			.getIterator("read", null);
		String geometryType;
		try {
			geometryType = UserdataHandler.getUserDataFullGeometryType(iter);
		} finally {
			iter.close();
		}
		logger.info("TAB file geometry type is: '" + geometryType + "'");
		if (geometryType != null)
			UploadUtils.setGeometryType(datasourceid, geometryType);

		// Post import steps
		UploadCommon.postUpload(
				endpoint.getDbEndpointType(),
				datasourceid,
				tablename,
				endpoint.getOgrPkColumn(),
				geometrycolumn,
				session
		);

		return null;
	}

	/**
	 * Add command option without argument string to StringBuilder.
	 * @param sb StringBuilder
	 * @param option Option name
	 * @return StringBuilder for subsequent calls
	 */
	private static StringBuilder addOption(StringBuilder sb, String option) {

		return addOption(sb, option, null, null);
	
	}

	/**
	 * Add command option with optional argument to StringBuilder.
	 * 
	 * @param sb StringBuilder
	 * @param option Option name
	 * @param arg1 Argument, or null
	 * @return StringBuilder for subsequent calls
	 */
	private static StringBuilder addOption(StringBuilder sb, String option, String arg1) {
	
		return addOption(sb, option, arg1, null);
	
	}

	/**
	 * Add command option followed by up to two arguments to StringBuilder.
	 * 
	 * @param sb StringBuilder
	 * @param option Option name
	 * @param arg1 First argument, or null
	 * @param arg2 Second argument, or null (only used if arg1 is set)
	 * @return StringBuilder for subsequent calls
	 */
	private static StringBuilder addOption(StringBuilder sb, String option, String arg1, String arg2) {
	
		sb.append(" "); // preceding blank usually required
		sb.append(option);
		if (null != arg1) {
			sb.append(" ");
			sb.append(arg1);
			if (null != arg2) {
				sb.append(" ");
				sb.append(arg2);
			}
		}
	return sb;
	}

}
