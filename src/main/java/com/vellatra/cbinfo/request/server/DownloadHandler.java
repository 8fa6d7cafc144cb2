/*
 * Builds a zip download of the data behind the layers of selected profile themes and returns a
 * one-row result describing it. A "make-file" request names a profile, a comma-separated theme
 * list and a format. Each distinct downloadable datasource is extracted into a per-request
 * temporary directory, either by a pluggable ExtractInterface class or by built-in converters and
 * ogr2ogr. The directory is then zipped into the image directory and deleted in every case. Timing
 * and size statistics go to GlobalRessources.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.util.DatasourceToGPXConverter;
import com.vellatra.cbinfo.datasource.util.DatasourceToShapefileConverter;
import com.vellatra.cbinfo.datasource.util.DatasourceToTextfileConverter;
import com.vellatra.cbinfo.datasource.util.Ogr2ogrUtil;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.global.Messages;
import com.vellatra.cbinfo.request.server.download.ExtractInterface;
import com.vellatra.cbinfo.request.server.profile.Layer;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.request.server.profile.ProfileTheme;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.IdFactory;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadHandler implements RequestHandlerInterface
{
	private	static final	String NLT =	"nlt";
	private	static final	String PROFILE =	"profile";
	private	static final	String DOWNLOADTHEMES =	"downloadthemes";
	private	static final	String FORMAT =	"format";
	private	static final	String IMGEXT =	"imgext";
	private	static final	String PROCESSORCLASSNAME = "processorclassname";
	
	private	static final	String DEST_NAME = "dest_name";
	private	static final	String SRC_SRS = "src_srs";
	private	static final	String DEST_SRS = "dest_srs";
	private	static final	String DEST_FORMAT = "dest_format";
	private	static final	String EXE = "exe";
	private	static final	String GPX = "GPX";	// cbinfo specific
	private	static final	String GPXOGR2OGR = "GPXOGR2OGR";
	private	static final	String DEBUG = "debug";
	private	static final	String VERBOSE = "verbose";
	private	static final	String NLN = "nln";
	private	static final	String SRS = "srs";
	private	static final	String SHP = "SHP";	// cbinfo specific
	private	static final	String CSV = "CSV";	// cbinfo specific
	private	static final	String CSVOGR2OGR = "CSVOGR2OGR";
	private	static final	String GML = "GML";
	private	static final	String KML = "KML";
	private	static final	String GEOJSON = "GeoJSON";
	private	static final	String TRANSFORMATION = "transformation";
	
	private	static final	String DOWNLOADREADY =	"downloadready";
	private	static final	String DOWNLOAD =	"download";
	private	static final	String MAXROWSEXCEEDED =	"maxrowsexceeded";
	private	static final	String DATASETCOUNT =	"datasetcount";
	private	static final	String FILENAME =	"filename";

	
	/**
	 * Dispatches on the operation name, ignoring case; any operation other than "make-file" yields
	 * null.
	 */
	public PCollection execute(SessionState ss, SimpleRequest req, PCollection lastResult) throws Exception 
	{
		String operationName = req.getOperationName();
		if (operationName.equalsIgnoreCase("make-file"))
		{	
			return makeFile(req);
		}

		return null;
	}

	private PCollection makeFile(SimpleRequest req) throws Exception 
	{
		long 				startTime = System.currentTimeMillis();
		String 				zipFileName = "";
		Row					inputRow = req.getInput().toRow();
		// May be null; checkAbort and internalExtractAndConvert both handle a missing session.
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);

		String 	downloadThemes = inputRow.column(DOWNLOADTHEMES).toString();

		boolean useExternalDownloadProcessor = false;
		// An external processor is used only if the class name column exists and is non-null and
		// the class reports that the requested format is supported; otherwise the built-in path
		// runs.
		if (inputRow.columnExists(PROCESSORCLASSNAME) && inputRow.column(PROCESSORCLASSNAME).toString() != null)
		{
			// Loaded without static initialisation just to ask about format support;
			// externalExtractAndConvert loads and instantiates the class again for each layer.
			ExtractInterface ei = Class.forName(inputRow.column(PROCESSORCLASSNAME).toString(), false, DownloadHandler.class.getClassLoader()).asSubclass(ExtractInterface.class).newInstance();
			useExternalDownloadProcessor = ei.isFormatSupported(inputRow.column(FORMAT).toString());
		}
		
		CBInfoParam	param = GlobalRessources.getInstance().getCBInfoParam();
		String tmpDir = param.getLocalStringValue("cbinfo.imagepath.dir");
		String hiddenTmpDir = param.getLocalStringValue("cbinfo.download.temp.dir") + File.separator;
		String uniqueId = IdFactory.getInstance().getId().toString();
		// Drops the first character and the last two characters of the id's string form; the
		// result names both the temp directory and the zip.
		uniqueId = uniqueId.substring(1, uniqueId.length() - 2);
		String downloadTmpDir = hiddenTmpDir + "download-" + uniqueId;

		int 	themeCount = 0;
		boolean maxRowsExceeded = false;

		try
		{
			// With no theme list nothing is extracted, and the reply has an empty file name, a
			// count of 0 and downloadready false.
			if (downloadThemes != null)
			{
				File d = new File(downloadTmpDir);
				d.mkdir();
	
				String profileName = inputRow.column(PROFILE).toString();
	
				ProfileManager	pm = GlobalRessources.getInstance().getProfileManager();
				Profile profile = pm.getProfile(profileName);
	
				String[] arr = downloadThemes.split(",");
	
				// Keys are lower-cased datasource names, so a datasource shared by several layers
				// or themes, even in different case, is extracted only once per request.
				HashMap datasourcesProcessed = new HashMap();
	
				for (int i = 0; i < arr.length; i++)
				{
					// Checked before each theme so a user cancel stops the loop between themes;
					// the exception still passes through the finally that deletes the temp
					// directory.
					checkAbort(ses);
					String themeName = arr[i];
					ProfileTheme t = profile.getThemeByName(themeName);
					Vector layers = getNonDupLayers(t.getLayers());
	
					int layerCount = layers.size();
					for (int j = 0; j < layerCount; j++)
					{
						Layer l = (Layer)layers.elementAt(j);
						String dsName = l.getDatasourceName();
						// Layers without a datasource or not marked downloadable are skipped
						// before the name is recorded.
						if (dsName != null && l.isDownloadable() && !datasourcesProcessed.containsKey(dsName.toLowerCase()))
						{
							datasourcesProcessed.put(dsName.toLowerCase(), dsName.toLowerCase());
							long startTime2 = System.currentTimeMillis();
			
							int resultCode = 0;
							if (useExternalDownloadProcessor)
							{
								resultCode = (int)externalExtractAndConvert(l, inputRow, downloadTmpDir);
							}
							else
							{
								resultCode = (int)internalExtractAndConvert(dsName, l.getProjection(), inputRow, downloadTmpDir);
							}
			
							GlobalRessources.getInstance().updateStat("stat.extract", (System.currentTimeMillis() - startTime2) / 1000.0);
			
							// Only 0 and TO_MANY_ROWS count as a delivered dataset; NO_ROWS, -1 or
							// any other code is silently left out of the count.
							switch(resultCode)
							{
								case 0:
									// OK
									themeCount++;
									break;
								case Messages.TO_MANY_ROWS:
									// max rows exceeded, the partial extract is still delivered
									themeCount++;
									maxRowsExceeded = true;
									break;
								default:
									break;
							}
						}
					}
				}

				checkAbort(ses);
				// A zip is built only when at least one dataset was counted; a request whose
				// extracts all came back empty gets no file.
				if (themeCount > 0 && (new File(downloadTmpDir)).exists())
				{
					zipFileName = makeZip(tmpDir, downloadTmpDir, uniqueId);
				}
			}

			// Result row: zip file name relative to the image directory, number of delivered
			// datasets and the two flags.
			ColumnMetadata cm[] = {new ColumnMetadata(FILENAME, 5), new ColumnMetadata(DATASETCOUNT, 3), new ColumnMetadata(DOWNLOADREADY, 1), new ColumnMetadata(MAXROWSEXCEEDED, 1)};
			RowMetadata rm = new RowMetadata(DOWNLOAD, cm);
			Row r = rm.createRow(DOWNLOAD);
			r.column(FILENAME).set(zipFileName);
			r.column(DATASETCOUNT).set(themeCount);
			// Ready exactly when at least one dataset was delivered, e.g. 1 dataset with
			// TO_MANY_ROWS still gives true plus maxrowsexceeded true.
			r.column(DOWNLOADREADY).set(themeCount > 0);
			r.column(MAXROWSEXCEEDED).set(maxRowsExceeded);

			return r;
		}
		
		finally
		{
			// Runs after the zip has been written into tmpDir, and also on exceptions or cancel,
			// so temporary extracts never outlive the request.
			if ((new File(downloadTmpDir)).exists())
			{
				cleanUp(downloadTmpDir);
			}
			
			// Whole request duration in seconds, recorded even when the request fails.
			GlobalRessources.getInstance().updateStat("stat.download", (System.currentTimeMillis() - startTime) / 1000.0);
		}
	}

	private void checkAbort(CBInfoServerSession ses) throws Exception
	{
		if (ses != null)
		{
			ses.checkUserAbort("Download cancelled by user");
		}
	}

	/**
	 * Extracts one datasource into downloadTmpDir and returns 0, TO_MANY_ROWS, NO_ROWS or -1. It
	 * prefers the session's DatasourceManager over the global one.
	 */
	private long internalExtractAndConvert(String dsName, String srs, Row inputRow, String downloadTmpDir) throws Exception
	{
		CBInfoParam	param = GlobalRessources.getInstance().getCBInfoParam();
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
		DatasourceManager 	dsm = (ses == null ? GlobalRessources.getInstance().getDatasourceManager() : ses.getDatasourceManager());

		if (!dsm.datasourceExist(dsName))
		{
			// no features
			return Messages.NO_ROWS;
		}

		Datasource ds = dsm.getDatasource(dsName);
		String downloadFormat = inputRow.column(FORMAT).toString();
		// Transformation defaults to on when the request has no transformation column.
		boolean transformation = (!inputRow.columnExists(TRANSFORMATION) || inputRow.column(TRANSFORMATION).toBoolean());
		String imageExtent = null;
		if (inputRow.columnExists(IMGEXT))
		{
			imageExtent = inputRow.column(IMGEXT).toString();
			// The extent arrives with '+' between values; e.g. "10+20+30+40" becomes "10 20 30
			// 40", split below into min x, min y, max x, max y.
			imageExtent = imageExtent.replace('+',' ');
		}

		Ogr2ogrUtil	ogrUtil = new Ogr2ogrUtil();
		RowMetadata	rmd = ogrUtil.getInputRowMetadata();
		
		Row extractParameters = rmd.createRow();

		// File name is the datasource name plus the format's extension; unmatched formats are
		// given the directory itself.
		String destination = null;
		if (downloadFormat.equalsIgnoreCase(GML))
		{
			destination = downloadTmpDir + File.separator + ds.getName() + ".gml";
		}
		else if (downloadFormat.equalsIgnoreCase(KML))
		{
			destination = downloadTmpDir + File.separator + ds.getName() + ".kml";
		}
		else if (downloadFormat.equalsIgnoreCase(GEOJSON))
		{
			destination = downloadTmpDir + File.separator + ds.getName() + ".json";
		}
		else if (downloadFormat.equalsIgnoreCase("DGN"))
		{
			destination = downloadTmpDir + File.separator + ds.getName() + ".dgn";
		}
		else if (downloadFormat.equalsIgnoreCase("DXF"))
		{
			destination = downloadTmpDir + File.separator + ds.getName() + ".dxf";
		}
		else if (downloadFormat.equalsIgnoreCase(CSV))
		{
			destination = downloadTmpDir + File.separator + ds.getName() + ".csv";
		}
		else if (downloadFormat.equalsIgnoreCase(CSVOGR2OGR))
		{
			destination = downloadTmpDir + File.separator + ds.getName() + ".csv";
		}
		else if (downloadFormat.equalsIgnoreCase(GPXOGR2OGR))
		{
			destination = downloadTmpDir + File.separator + ds.getName() + ".gpx";
		}
		else if (downloadFormat.equalsIgnoreCase(SHP))
		{
			destination = downloadTmpDir + File.separator + ds.getName();
		}
		else
		{
			destination = downloadTmpDir;
		}

		String dest_srs = "";
		if (inputRow.columnExists(SRS))
		{
			dest_srs = inputRow.column(SRS).toString();
		}

		String src_srs = "";
		if (transformation)
		{
			src_srs = srs;		

			// Empty or missing layer projection falls back to the configured data SRS.
			if (src_srs == null || src_srs.equalsIgnoreCase(""))
			{
				src_srs = param.getLocalStringValue("cbinfo.data.srs");
			}
			// A quoted init form is reduced to its bare value, e.g. "\"init=epsg:31467\"" becomes
			// "epsg:31467".
			if (src_srs.startsWith("\"init="))
			{
				src_srs = src_srs.replaceAll("init=", "");
				src_srs = src_srs.replaceAll("\"", "");
			}
			// Bare codes get the prefix, e.g. "31467" becomes "epsg:31467"; with transformation
			// off both SRS values stay as given, src_srs stays empty.
			if (!src_srs.equalsIgnoreCase("") && !src_srs.toLowerCase().startsWith("epsg:"))
			{
				src_srs = "epsg:" + src_srs;
			}

			if (!dest_srs.equalsIgnoreCase("") && !dest_srs.toLowerCase().startsWith("epsg:"))
			{
				dest_srs = "epsg:" + dest_srs;
			}
		}
		
		extractParameters.column(NLN).set(ds.getName());
		StandardDatasourceContext context = null;
		if (ds.getContext() instanceof StandardDatasourceContext)
		{
			context = (StandardDatasourceContext)ds.getContext();
			// The geometry type is only set when the datasource context is a
			// StandardDatasourceContext.
			extractParameters.column(NLT).set(context.getGeometryType());
		}
		extractParameters.column(VERBOSE).set(param.getLocalBooleanValue("jdaf.verbose"));
		extractParameters.column(DEBUG).set(param.getLocalBooleanValue("jdaf.debug"));

		if (imageExtent != null)
		{
			String[] ext = imageExtent.split(" ");
			extractParameters.column("min_x_wc").set(Double.valueOf(ext[0]));
			extractParameters.column("min_y_wc").set(Double.valueOf(ext[1]));
			extractParameters.column("max_x_wc").set(Double.valueOf(ext[2]));
			extractParameters.column("max_y_wc").set(Double.valueOf(ext[3]));
		}
		else
		{
			// Explicit nulls when no extent was sent, so the extent columns never keep values from
			// elsewhere.
			extractParameters.column("min_x_wc").setNull();
			extractParameters.column("min_y_wc").setNull();
			extractParameters.column("max_x_wc").setNull();
			extractParameters.column("max_y_wc").setNull();
		}

		int resultCode = -1;
		// Done before dispatch so every converter and ogr2ogr receive the extra request
		// parameters.
		extractParameters = appendUserParamsToExtractParams(extractParameters, inputRow);
		if (downloadFormat.equalsIgnoreCase(GPX))
		{
			// GPX output is always produced in epsg:4326 whatever SRS was requested, and is
			// reported as success unless the converter throws.
			dest_srs = "epsg:4326";
			extractToGPX(ds, downloadTmpDir, param, extractParameters, dest_srs, src_srs);
			resultCode = 0;
		}
		else if (downloadFormat.equalsIgnoreCase(CSV))
		{
			resultCode = (int)extractToCSV(ds, downloadTmpDir, param, extractParameters, dest_srs, src_srs);
		}
		else if (downloadFormat.equalsIgnoreCase(SHP))
		{
			resultCode = (int)extractToSHP(ds, downloadTmpDir, param, extractParameters, dest_srs, src_srs);
		}
		else
		{
			// The OGR2OGR variants chose their file extension above; here they are mapped to the
			// plain format name passed to ogr2ogr.
			if (downloadFormat.equalsIgnoreCase(GPXOGR2OGR))
			{
				downloadFormat = GPX;
			}
			if (downloadFormat.equalsIgnoreCase(CSVOGR2OGR))
			{
				downloadFormat = CSV;
			}
			resultCode = ogr2ogrExtract(ds, downloadFormat, param, extractParameters, destination, dest_srs, src_srs);
		}
		
		return resultCode;
	}
	
	/**
	 * Delegates the whole extract to the request's processor class, using the global
	 * DatasourceManager only, and returns its status code unchanged.
	 */
	private long externalExtractAndConvert(Layer layer, Row inputRow, String downloadTmpDir) throws Exception
	{
		DatasourceManager 	dsm = GlobalRessources.getInstance().getDatasourceManager();
		String dsName = layer.getDatasourceName();
		Datasource ds = dsm.getDatasource(dsName);

		String className = inputRow.column(PROCESSORCLASSNAME).toString();
		Class c = Class.forName(className);
		ExtractInterface d = (ExtractInterface)c.newInstance();

		long status = d.extract(ds, inputRow, downloadTmpDir, GlobalRessources.getInstance());

		return status;
	}
	
	/**
	 * Runs the datasource's "extract" command with ogr2ogr settings written into the parameter
	 * row. A Column result must be 0 or an exception is thrown. Any other result yields -1, which
	 * makeFile does not count.
	 */
	private int ogr2ogrExtract(Datasource ds, String downloadFormat, CBInfoParam p, Row extractParameters, String destination, String dest_srs, String src_srs) throws Exception
	{
		Connection 	con = null;
		PCollection result = null;
		int resultCode = -1;
		try
		{
			extractParameters.column(EXE).set(p.getLocalStringValue("cbinfo.ogr2ogr.exe"));
			// The format name is wrapped in double quotes before being handed on.
			extractParameters.column(DEST_FORMAT).set("\"" + downloadFormat + "\"");
			extractParameters.column(DEST_SRS).set(dest_srs);
			extractParameters.column(SRC_SRS).set(src_srs);
			extractParameters.column(DEST_NAME).set(destination);
			
			con = ds.getEndpoint().createConnection();
			Command cmd = ds.getCommand("extract");

			Object context = ds.getContext();
			result = (PCollection)con.execute(cmd, context, extractParameters);
		}
		finally
		{
			// Closed even when execute throws, before the result code is inspected.
			if (con != null)
			{
				con.close();
			}
		}

		if (result != null && result instanceof Column)
		{
			resultCode = ((Column)result).toInt();
			if (resultCode != 0)
			{
				throw new Exception("Error from ogr2ogr. Return code is " + resultCode);
			}
		}

		return resultCode;
	}

	private void extractToGPX(Datasource ds, String downloadTmpDir, CBInfoParam p, Row extractParameters, String dest_srs, String src_srs) throws Exception
	{
		String projLib = p.getLocalStringValue("cbinfo.mapserver.projlib");
		String transformerExe = p.getLocalStringValue("cbinfo.transformer.exe");
		DatasourceToGPXConverter gpxConverter = new DatasourceToGPXConverter(extractParameters, ds, downloadTmpDir, src_srs, dest_srs, transformerExe, projLib);
		gpxConverter.convert();
	}
	
	/**
	 * Writes CSV through the text converter, capped at the configured row limit. Exceeding the
	 * limit is checked first, so a capped extract reports TO_MANY_ROWS even though rows were
	 * written.
	 */
	private long extractToCSV(Datasource ds, String downloadTmpDir, CBInfoParam p, Row extractParameters, String dest_srs, String src_srs) throws Exception
	{
		String projLib = p.getLocalStringValue("cbinfo.mapserver.projlib");
		String transformerExe = p.getLocalStringValue("cbinfo.transformer.exe");
		int maxRows = (int)p.getLocalLongValue("cbinfo.download.maxrows");
		DatasourceToTextfileConverter textConverter = new DatasourceToTextfileConverter(extractParameters, ds, downloadTmpDir, src_srs, dest_srs, transformerExe, projLib, maxRows);
		
		textConverter.convert();
		if (textConverter.isMaxRowsExeeded())
		{
			// max rows exceeded
			return Messages.TO_MANY_ROWS;
		}
		else if (textConverter.getRowCount() == 0)
		{
			// no features
			return Messages.NO_ROWS;
		}

		return 0;
	}

	/**
	 * Same limit and result-code rules as extractToCSV, but writing shapefiles.
	 */
	private long extractToSHP(Datasource ds, String downloadTmpDir, CBInfoParam p, Row extractParameters, String dest_srs, String src_srs) throws Exception
	{
		String projLib = p.getLocalStringValue("cbinfo.mapserver.projlib");
		String transformerExe = p.getLocalStringValue("cbinfo.transformer.exe");
		int maxRows = (int)p.getLocalLongValue("cbinfo.download.maxrows");
		DatasourceToShapefileConverter shpConverter = new DatasourceToShapefileConverter(extractParameters, ds, downloadTmpDir, src_srs, dest_srs, transformerExe, projLib, maxRows);
		shpConverter.convert();
		if (shpConverter.isMaxRowsExeeded())
		{
			// max rows exceeded
			return Messages.TO_MANY_ROWS;
		}
		else if (shpConverter.getRowCount() == 0)
		{
			// no features
			return Messages.NO_ROWS;
		}

		return 0;
	}

	/**
	 * Zips downloadTmpDir into tmpDir and returns only the file name. tmpDir is concatenated
	 * without a separator, so it must end with one.
	 */
	private String makeZip(String tmpDir, String downloadTmpDir, Object uniqueId) throws Exception
	{
		String zipFileName = "download-" + uniqueId.toString() + ".zip";
		String zipFilePath = tmpDir + zipFileName;
		ZipOutputStream zos = null;
		
		try
		{
			zos = new ZipOutputStream(new FileOutputStream(zipFilePath));

			File f = new File(downloadTmpDir);
			if (f.exists() && f.isDirectory())
			{
				zipDir(f.getCanonicalPath(), zos);
			}
			else
			{
				zipFile(zos, f, false);
			}
		}

		finally
		{
			if (zos != null)
			{
				zos.close();
				
				File f = new File(zipFilePath);
				// Bytes divided by 1024000, then truncated after adding 0.005; e.g. 1234567 bytes
				// gives 1.2056, then 121.06, then 121, so 1.21 is recorded.
				double size = (double)f.length() / 1024000.0;
				
				// round to two decimals
				size = (double)((long)((size + 0.005) * 100)) / 100;
				GlobalRessources.getInstance().updateStat("stat.download.size", size);
			}
		}
		
		return zipFileName;
	}
	
	// recurses down the directory tree and adds all files under the given directory to the zip
	private void zipDir(String dir2zip, ZipOutputStream zos) throws Exception
	{
		// create a new File object based on the directory we have to zip
		File zipDir = new File(dir2zip);
		
		// get a listing of the directory content
		String[] dirList = zipDir.list();

		// Every file becomes an entry named after its immediate parent directory, e.g.
		// "download-<id>/roads.csv"; files in deeper subdirectories still get only their own
		// parent's name.
		File f;
				
		// loop through dirList, and zip the files
		for (int i = 0; i < dirList.length; i++)
		{
			f = new File(zipDir, dirList[i]);
			if (f.isDirectory())
			{
				String filePath = f.getPath();

				// loop recursively
				zipDir(filePath, zos);
			}
			else
			{
				zipFile(zos, f, true);
			}
		}
	}

	/**
	 * Copies one file into the zip in fixed-size chunks. withParent decides whether the entry name
	 * includes the parent directory's name.
	 */
	private void zipFile(ZipOutputStream zos, File f, boolean withParent) throws IOException
	{
		byte[] readBuffer = new byte[2156];
		int bytesIn = 0;

		FileInputStream fis = new FileInputStream(f);
		try
		{

		String entryName = "";
		if (withParent)
		{
			entryName = f.getParentFile().getName() + "/" + f.getName();
		}
		else
		{
			entryName = f.getName();
		}
		
		// create a new zip entry
		ZipEntry anEntry = new ZipEntry(entryName);

		// place the zip entry in the ZipOutputStream object
		zos.putNextEntry(anEntry);

		// now write the content of the file to the ZipOutputStream
		while((bytesIn = fis.read(readBuffer)) != -1)
		{
			zos.write(readBuffer, 0, bytesIn);
		}
		
		}
		finally
		{
			// close the Stream
			fis.close();
		}
	}
	
	/**
	 * Deletes a file, or a directory together with everything beneath it; a missing path is
	 * ignored.
	 */
	private void cleanUp(String fileName)
	{
		File f = new File(fileName);
		if (f.exists())
		{
			if (f.isDirectory())
			{
				deleteDir(f);
			}
			else
			{
				f.delete();
			}
		}
	}

	/**
	 * Deletes children depth-first because File.delete fails on a non-empty directory; failures
	 * are ignored.
	 */
	private void deleteDir(File dir)
	{
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				deleteDir(new File(dir, children[i]));
			}
		}
		dir.delete();
    }

	/**
	 * Keeps the first occurrence of each layer, as judged by Layer.equals, preserving the original
	 * order.
	 */
	private Vector getNonDupLayers(Vector layers)
	{
		Vector v = new Vector();
		for (int i = 0; i < layers.size(); i++)
		{
			Layer l = (Layer)layers.elementAt(i);
			if (!v.contains(l))
				v.addElement(l);
		}
		return v;
	}

	/**
	 * Adds request columns to the extract parameters, except those in the fixed exclusion list,
	 * those already present and any "cookie." ones. E.g. an input column "layerfilter" is copied,
	 * while "sessionid" and "cookie.id" are dropped.
	 */
	private Row appendUserParamsToExtractParams(Row extractParams, Row inputRow)
	{
		Vector vec = new Vector();
		vec.add("profile");
		vec.add("mapext");
		vec.add("imgext");
		vec.add("page");
		vec.add("sessionid");
		vec.add("querystring");
		vec.add("ipaddr");
		vec.add(SRS);
		
		RowMetadata newMeta = new RowMetadata("newmeta", 0);
		Vector newVec = new Vector();
		int irCount = inputRow.size();
		for (int i = 0; i< irCount; i++)
		{
			Column c = inputRow.column(i);
			String name = c.getName();
			if (name != null)
			{
				if (!vec.contains(name) && !extractParams.columnExists(name) && !name.startsWith("cookie."))
				{
					newVec.add(c);
					newMeta.add(c.getMetadata());
				}
			}
		}
		// Column positions follow the order columns were added to newMeta, so index i matches
		// newVec.
		Row r = newMeta.createRow();
		int i = 0;
		for (Iterator iterator = newVec.iterator(); iterator.hasNext();)
		{
			Column column = (Column)iterator.next();
			r.setColumn(i++, column);
		}

		return Row.compose(extractParams, r);
	}
}
