/*
 * Chooses a GPX importer for uploaded files and runs it; the type checks only look for a ".gpx"
 * name. importFile marks the datasource active, then tries the 1.1 importer, retrying with the 1.0
 * importer when 1.1 binding fails, and returns any other exception as logged text instead of
 * throwing.
 */
package com.vellatra.cbinfo.request.server.userdata;

import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.jdaf.log.server.JdafLogger;

import java.util.List;

import javax.xml.bind.UnmarshalException;

/**
 * Upload handler for ".gpx" files. It tries the GPX 1.1 binding first and falls back to 1.0.
 */
public class UploadGPXfile implements UploadHandlerInterface {
	private static final JdafLogger logger = new JdafLogger(UploadGPXfile.class);

	public UploadGPXfile() {
	}

	public String getName() {
		return "GPX";
	}

	public String getPrimaryExtension() {
		return ".gpx";
	}

	public String getRequiredExtensions() {
		return ".gpx";
	}

	@Override
	public boolean isType(List<String> filenames) {
		return UploadUtils.haveExtension(filenames, getPrimaryExtension());
	}

	@Override
	public boolean hasAllFiles(List<String> filenames) {
		return UploadUtils.hasAllExtensions(filenames, ".gpx");
	}

	public String importFile(String datasourceid, String basefile, String tablename, String srcencoding, CBInfoServerSession session, boolean convertLinesToPoints) throws Exception {
		UploadUtils.markDatasourceActive(datasourceid);
		try {
			try {
				UploadGPX1_1 gpx1_1 = new UploadGPX1_1();
				return gpx1_1.importFile(datasourceid, basefile, tablename, srcencoding, session, convertLinesToPoints);
			}
			catch (UnmarshalException unmarshalException) {
				// The 1.1 importer parses before creating its table, so this retry starts with no
				// table from that attempt.
				UploadGPX1_0 gpx1_0 = new UploadGPX1_0();
				return gpx1_0.importFile(datasourceid, basefile, tablename, srcencoding, session, convertLinesToPoints);
			}
			catch (Exception ex) {
				logger.error(ex);
				return ex.toString();
			}
		}
		catch (Exception e) {
			// Exceptions thrown by the 1.0 import reach here, not the sibling catch.
			logger.error(e);
			return e.toString();
		}
	}
}
