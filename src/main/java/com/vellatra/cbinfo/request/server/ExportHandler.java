/*
 * Turns request data into downloadable files and answers with a one-row result holding the file
 * path and its URL. execute requires an "exportformat" column and dispatches on the operation
 * name. Saved values come from the "session" handler and datasource rows from the "datasource"
 * handler, and both go through transformInternal, which writes Excel, CSV or a .dmp dump into the
 * directory from "cbinfo.imagepath.dir". For datasource exports, any other format is treated as an
 * ogr2ogr target: the named datasource is extracted into the download temp directory, zipped into
 * the image directory, and cleanUp is then called on the extraction target.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.impl.stream.CsvFileTable;
import com.vellatra.cbinfo.datasource.util.DatasourceToTextfileConverter;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.util.ExcelWriter;
import com.vellatra.cbinfo.util.MakeZip;
import com.vellatra.cbinfo.util.Ogr2ogr;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.IdFactory;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

import java.io.File;
import java.io.IOException;

public class ExportHandler implements RequestHandlerInterface {

	/**
	 * Column names read from the request input row; the public constants are also the format
	 * values that callers send.
	 */
	private final static String NAMEPREFIX2 = "nameprefix";
	private final static String DATASOURCE = "datasource";
	private final static String URL = "url";
	private final static String FILENAME = "filename";
	private static final String EXPORT = "export";
	public static final String EXPORTFORMAT = "exportformat";
	public static final String COLUMNS = "columns";
	public static final String EXPORTFORMAT_EXCEL = "excel";
	public static final String EXPORTFORMAT_CSV = "csv";
	public static final String EXPORTFORMAT_CBMAPEXPORT = "cbmapexport";

	public ExportHandler() {
	}

	/**
	 * The format column is checked before the operation name, so a missing format is reported even
	 * for an unknown operation; operation names match case-insensitively.
	 */
	@Override
	public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {
		Row inputRow = req.getInput().toRow();
		if (!inputRow.columnExists(EXPORTFORMAT)) {
			throw new Exception("Column '" + ExportHandler.EXPORTFORMAT + "' missing in input");
		}
		String format = inputRow.column(ExportHandler.EXPORTFORMAT).toString();
		if (req.getOperationName().equalsIgnoreCase("export-from-datasource")) {
			return exportDatasource(sessionState, format, inputRow);
		} else if (req.getOperationName().equalsIgnoreCase("export-saved-values")) {
			return exportSavedValues(sessionState, format, inputRow);
		} else {
			throw new Exception("Invalid operation '" + req.getOperationName() + "'");
		}
	}

	/**
	 * The prefix becomes part of a file name, so dots, slashes, backslashes, the platform
	 * separator and colons are each replaced by underscores; for example "a/b.c:d" becomes
	 * "a_b_c_d". Without a "nameprefix" column the prefix is "export".
	 */
	private PCollection exportDatasource(SessionState sessionState, String format, Row inputRow) throws Exception {
		String namePrefix = ExportHandler.EXPORT;
		if (inputRow.columnExists(NAMEPREFIX2)) {
			namePrefix = inputRow.column(NAMEPREFIX2).toString();
		}
		namePrefix = StringUtil.replaceAllIgnoreCase(namePrefix, ".", "_");
		namePrefix = StringUtil.replaceAllIgnoreCase(namePrefix, "/", "_");
		namePrefix = StringUtil.replaceAllIgnoreCase(namePrefix, "\\", "_");
		namePrefix = StringUtil.replaceAllIgnoreCase(namePrefix, File.separator, "_");
		namePrefix = StringUtil.replaceAllIgnoreCase(namePrefix, ":", "_");
		// Excel, CSV and cbmapexport are written from rows fetched through the datasource handler;
		// every other format string takes the ogr2ogr path, which opens the datasource itself.
		if (!useOgr2Ogr(format)) {
			return exportDatasourceInternal(sessionState, namePrefix, format, inputRow);
		} else {
			return exportOGR2OGR(namePrefix, format, inputRow);
		}
	}

	private PCollection exportSavedValues(SessionState sessionState, String format, Row inputRow) throws Exception {
		// Fetches the data by running the session handler's "get-saved-values" operation with the
		// same input row; the export always uses the fixed prefix "export", so a nameprefix column
		// has no effect here.
		SimpleRequest req = new SimpleRequest("session", "get-saved-values");
		req.setInput(inputRow);
		PCollection data = sessionState.getRequestManager().getHandler("session").execute(sessionState, req, null);
		return transformInternal(ExportHandler.EXPORT, data, format);
	}

	private PCollection exportDatasourceInternal(SessionState sessionState, String namePrefix, String format,
			Row inputRow) throws Exception, IOException {
		SimpleRequest req;
		// The whole input row is passed on, so the datasource handler sees the same columns the
		// export request carried.
		req = new SimpleRequest("datasource", "execute-command");
		req.setInput(inputRow);
		PCollection data = sessionState.getRequestManager().getHandler("datasource").execute(sessionState, req, null);
		return transformInternal(namePrefix, data, format);

	}

	private PCollection transformInternal(String namePrefix, PCollection data, String format) throws Exception {
		// Example: the prefix "ab" becomes "ab___", while a prefix of three or more characters is
		// kept as is. Format names match case-insensitively.
		if (namePrefix.length() < 3) namePrefix = namePrefix + "___"; // createTempFile needs a prefix of three characters
		if (format.equalsIgnoreCase(ExportHandler.EXPORTFORMAT_EXCEL)) {
			return exportToExcel(namePrefix, data);
		} else if (format.equalsIgnoreCase(ExportHandler.EXPORTFORMAT_CBMAPEXPORT)) {
			return exportToCBMapExport(namePrefix, data);
		} else if (format.equalsIgnoreCase(ExportHandler.EXPORTFORMAT_CSV)) {
			return exportToCsv(namePrefix, data);
		} else {
			throw new Exception("Invalid export format: '" + format + "'");
		}
	}

	/**
	 * True for any format string other than the three built-in ones, so in a datasource export
	 * even a misspelt "exel" reaches ogr2ogr rather than the "Invalid export format" error.
	 */
	private boolean useOgr2Ogr(String format) {
		return !format.equalsIgnoreCase(ExportHandler.EXPORTFORMAT_EXCEL)
				&& !format.equalsIgnoreCase(ExportHandler.EXPORTFORMAT_CSV)
				&& !format.equalsIgnoreCase(ExportHandler.EXPORTFORMAT_CBMAPEXPORT);
	}

	private PCollection exportToExcel(String namePrefix, PCollection data) throws IOException, Exception {
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		String imagePathDir = param.getLocalStringValue("cbinfo.imagepath.dir");
		String tmpUrl = param.getLocalStringValue("cbinfo.tmp.url");
		String serverUrl = param.getLocalStringValue("cbinfo.server.url");
		File dir = new File(imagePathDir);
		// createTempFile picks a unique name made of the prefix, a generated number and ".xlsx" in
		// the image directory; the workbook is then written to that path.
		File file = File.createTempFile(namePrefix, ".xlsx", dir);
		ExcelWriter excelWriter = new ExcelWriter();
		excelWriter.writeWorkbook(file.getPath(), data, null);
		Row resultRow = createResultRow();
		// The URL is tmpUrl + "/" + file name; when "cbinfo.server.url" is set and not empty it
		// goes in front, giving server + tmpUrl + "/" + name.
		String url = tmpUrl + "/" + file.getName();
		if (serverUrl != null && !serverUrl.equals("")) {
			url = serverUrl + url;
		}
		resultRow.column(ExportHandler.FILENAME).set(file.getPath());
		resultRow.column(ExportHandler.URL).set(url);
		return resultRow;
	}

	/**
	 * Builds the single result row that every export path returns, with "filename" and "url"
	 * columns that the caller fills.
	 */
	private Row createResultRow() {
		ColumnMetadata[] columns = { new ColumnMetadata(FILENAME, 5),
				new ColumnMetadata(URL, 5) };
		RowMetadata rowMetadata = new RowMetadata("", columns);
		return rowMetadata.createRow();
	}

	/**
	 * The file must not exist. A 'real' file will be created when exporting is
	 * successfull
	 */
	private PCollection exportToCsv(String namePrefix, PCollection data) throws IOException, Exception {
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		String imagePathDir = param.getLocalStringValue("cbinfo.imagepath.dir");
		String tmpUrl = param.getLocalStringValue("cbinfo.tmp.url");
		String serverUrl = param.getLocalStringValue("cbinfo.server.url");
		File dir = new File(imagePathDir);
		File file = File.createTempFile(namePrefix, ".csv", dir);
		file.delete(); // will be written by the converter
		DatasourceToTextfileConverter conv = new DatasourceToTextfileConverter(data.toRowList(), file.getPath(), null,
				null, null, null, Integer.MAX_VALUE);
		// The path and URL are taken from the file the converter returns, not from the reserved
		// name, so the file it actually wrote is the one reported.
		File outFile = conv.convert();
		Row resultRow = createResultRow();
		resultRow.column(ExportHandler.FILENAME).set(outFile.getPath());
		String url = tmpUrl + "/" + outFile.getName();
		if (serverUrl != null && !serverUrl.equals("")) {
			url = serverUrl + url;
		}
		resultRow.column(ExportHandler.URL).set(url);
		return resultRow;
	}

	private PCollection exportToCBMapExport(String namePrefix, PCollection result) throws IOException, Exception {
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		String imagePathDir = param.getLocalStringValue("cbinfo.imagepath.dir");
		String tmpUrl = param.getLocalStringValue("cbinfo.tmp.url");
		File dir = new File(imagePathDir);
		// As in the CSV path, the reserved .dmp name is freed so that CsvFileTable creates a new
		// file there; reset is called after write and before the path is returned.
		File file = File.createTempFile(namePrefix, ".dmp", dir);
		file.delete();
		CsvFileTable cft = new CsvFileTable(file.getAbsolutePath());
		cft.write(result.toRowList());
		cft.reset();
		Row resultRow = createResultRow();
		resultRow.column(ExportHandler.FILENAME).set(file.getPath());
		// Unlike the Excel and CSV paths, this URL never gets the "cbinfo.server.url" prefix.
		resultRow.column(ExportHandler.URL).set(tmpUrl + "/" + file.getName());
		return resultRow;
	}

	private PCollection exportOGR2OGR(String namePrefix, String destFormat, Row inputRow)
			throws IOException, Exception {
		// Needs a "datasource" column naming a datasource of the session that is found from this
		// input row.
		String dsName = inputRow.column(ExportHandler.DATASOURCE).toString();
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
		Datasource ds = ses.getDatasourceManager().getDatasource(dsName);

		String destSrs = null;
		if (inputRow.columnExists("srs")) { // client specific srs if available, else default from setup
			destSrs = inputRow.column("srs").toString();
		} else {
			destSrs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.map.srs");
		}
		// Example: srs "31468" becomes "EPSG:31468", while "EPSG:4326" is kept unchanged.
		if (!destSrs.startsWith("EPSG:")) {
			destSrs = "EPSG:" + destSrs; // must append EPSG: to srs code
		}

		// When the datasource declares no SRS, the source and destination SRS are the same.
		String srcSrs = ds.getSrs() != null ? "EPSG:" + ds.getSrs() : destSrs;

		Ogr2ogr conv = new Ogr2ogr(ds, srcSrs);

		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();

		String tmpDir = param.getLocalStringValue("cbinfo.imagepath.dir");
		String hiddenTmpDir = param.getLocalStringValue("cbinfo.download.temp.dir") + File.separator;

		// The IdFactory id keeps the temp and zip names unique, e.g. the prefix "roads" gives
		// "roads-<id>.zip".
		String uniqueId = IdFactory.getInstance().getId().toString();
		// Strip the first character and the last two characters of the id
		uniqueId = uniqueId.substring(1, uniqueId.length() - 2);

		// Unzipped temporary files are created in the hidden temp directory
		String extractTmpName = hiddenTmpDir + namePrefix + "-" + uniqueId;
		// Only dgn, gml and kml get a lower-cased extension on the extraction target, e.g.
		// "roads-<id>.kml"; every other format uses the bare name.
		if (destFormat.equalsIgnoreCase("dgn") || destFormat.equalsIgnoreCase("gml")
				|| destFormat.equalsIgnoreCase("kml")) {
			extractTmpName = extractTmpName + "." + destFormat.toLowerCase();
		}
		String zipFileName = namePrefix + "-" + uniqueId + ".zip";
		String fullZipFileName = tmpDir + File.separator + zipFileName;

		// cleanUp sits in finally, so it is called for the extraction target whether extract or
		// zip succeeds or throws.
		try {
			conv.extract(extractTmpName, destFormat, destSrs, inputRow);
			MakeZip.zip(extractTmpName, fullZipFileName, true);
		} finally {
			conv.cleanUp(extractTmpName);
		}
		Row resultRow = createResultRow();
		// Here filename holds the full zip path in the image directory, and the URL is the tmp URL
		// plus the zip name, with no server prefix.
		resultRow.column(ExportHandler.FILENAME).set(fullZipFileName);

		resultRow.column(ExportHandler.URL).set(param.getLocalStringValue("cbinfo.tmp.url") + "/"
				+ zipFileName);
		return resultRow;
	}

}
