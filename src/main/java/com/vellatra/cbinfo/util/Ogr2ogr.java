/*
 * Runs an export through a datasource's "extract" command and deletes its output on request.
 * extract fills a Properties set with the configured ogr2ogr executable, the quoted destination
 * format, the optional source and target SRS, and the destination. It turns these into a Row,
 * merges in the caller's row, and executes the command on a new connection, which is closed even
 * when execution throws. cleanUp removes the destination file or directory tree.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.Row;

import java.io.File;
import java.util.Properties;

public class Ogr2ogr {
	private static final String DEST_NAME = "dest_name",
			SRC_SRS = "src_srs", DEST_SRS = "dest_srs",
			DEST_FORMAT = "dest_format", EXE = "exe";
	/**
	 * The datasource supplies the endpoint, command and context. sourceSrs is fixed per instance
	 * and left out of the parameters when it is null.
	 */
	Datasource datasource = null;
	String sourceSrs = null;

	public Ogr2ogr(Datasource ds, String sourceSrs) {
		datasource = ds;
		this.sourceSrs = sourceSrs;
	}

	public int extract(String destination, String destFormat, String destSrs,
			Row inputRow) throws Exception {
		Connection con = null;
		PCollection result = null;
		int resultCode = -1;
		Param param;
		try {
			Properties p = new Properties();
			p.setProperty(EXE, GlobalRessources.getInstance().getCBInfoParam()
					.getLocalStringValue("cbinfo.ogr2ogr.exe"));
			// The format value itself carries the surrounding double quotes.
			p.setProperty(DEST_FORMAT, "\"" + destFormat + "\"");
			if (destSrs != null)
				p.setProperty(DEST_SRS, destSrs);
			if (sourceSrs != null)
				p.setProperty(SRC_SRS, sourceSrs);
			p.setProperty(DEST_NAME, destination);
			con = datasource.getEndpoint().createConnection();
			Command cmd = datasource.getCommand("extract");
			Object context = datasource.getContext();
			param = new Param(p);
			Row r = param.toRow();
			if (inputRow != null) {
				// combine the caller's row with the ogr2ogr parameters
				r = Row.compose(inputRow, r);
			}
			result = (PCollection) con.execute(cmd, context, r);
		} finally {
			if (con != null) {
				con.close();
			}
		}
		// The result is -1 unless the command returns a Column, whose integer value is returned
		// instead.
		if (result != null && result instanceof Column) {
			resultCode = ((Column) result).toInt();
		}
		return resultCode;
	}

	public void cleanUp(String destination) {
		File f = new File(destination);
		if (f.exists()) {
			if (f.isDirectory())
				deleteDir(f);
			else
				f.delete();
		}
	}

	/**
	 * Recurses depth-first, so each directory is emptied before its own delete is attempted.
	 */
	private void deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				deleteDir(new File(dir, children[i]));
			}
		}
		dir.delete();
	}
}
