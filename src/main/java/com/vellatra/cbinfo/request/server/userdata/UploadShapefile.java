package com.vellatra.cbinfo.request.server.userdata;

import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.DbEndpointType;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.mapserver.MapServerUtils;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.util.ProcessRunner;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.tormeria.lib.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class UploadShapefile implements UploadHandlerInterface {

	private static final JdafLogger logger = new JdafLogger(UploadShapefile.class);

	/**
	 * Configuration parameter for default encoding of uploaded shapefiles
	 * <p/>
	 * cbinfo.sys.param {'#this':
	 * 'module.userdata.upload.defaultencoding='ISO-8859-1'
	 */
	public final static String S_module_userdata_upload_defaultencoding = "module.userdata.upload.defaultencoding";

	private static final int SHAPE_MAGIC_BE = 9994;
	private static final int SHAPE_VERSION_LE = 1000;

	private static final int SHAPEFILE_TYPE_POINT = 1;
	private static final int SHAPEFILE_TYPE_POINTZ = 11;
	private static final int SHAPEFILE_TYPE_POINTM = 21;

	private static final int SHAPEFILE_TYPE_MULTIPOINT = 8;
	private static final int SHAPEFILE_TYPE_MULTIPOINTZ = 18;
	private static final int SHAPEFILE_TYPE_MULTIPOINTM = 28;

	private static final int SHAPEFILE_TYPE_POLYLINE = 3;
	private static final int SHAPEFILE_TYPE_POLYLINEZ = 13;
	private static final int SHAPEFILE_TYPE_POLYLINEM = 23;

	private static final int SHAPEFILE_TYPE_POLYGON = 5;
	private static final int SHAPEFILE_TYPE_POLYGONM = 25;
	private static final int SHAPEFILE_TYPE_POLYGONZ = 15;

	public UploadShapefile() {
	}

	@Override
	public String getName() {
		return "Shapefile";
	}

	@Override
	public String getPrimaryExtension() {
		return ".shp";
	}

	@Override
	public String getRequiredExtensions() {
		return ".shp, .shx, .dbf";
	}

	@Override
	public boolean isType(List<String> filenames) {
		return UploadUtils.haveExtension(filenames, getPrimaryExtension());
	}

	@Override
	public boolean hasAllFiles(List<String> filenames) {
		return UploadUtils.hasAllExtensions(filenames, ".shp", ".shx", ".dbf");
	}

	@Override
	public String importFile(String datasourceid, String basefile, String tablename, String srcencoding,
			CBInfoServerSession session,
			boolean convertLinesToPoints
	) throws Exception {
		// transform shapefile type to geometry type
		String geometrytype = null;
		try {
			int shapetype = getShapeGeometryType(basefile + ".shp");
			geometrytype = shapeTypeToGeometryName(shapetype);
			if (geometrytype == null) {
				return "Unsupported Shape file geometry type " + shapetype +
						"; only Point, Multipoint, Polyline, and Polygon supported";
			}
		}
		catch (Exception e) {
			return e.getMessage();
		}

		/**
		 * Save detected geometry type in database for later retrieval
		 */
		UploadUtils.setGeometryType(datasourceid, geometrytype);

		// detect desired target encoding
		if (srcencoding == null)
			srcencoding = GlobalRessources.getInstance().getCBInfoParam()
					.getLocalStringValue(S_module_userdata_upload_defaultencoding);
		if (!isSupportedOgr2ogrShapeEncoding(srcencoding))
			throw new Exception("'" + srcencoding + "' is not a supported source encoding.");

		// determine codepage (read .cpg file) if available
		String codepage = readShapeCodepage(basefile);
		if (codepage != null) {
			srcencoding = cpgToEncoding(codepage);
			if (srcencoding == null) {
				return "Unsupported encoding '" + codepage + "' in .cpg file";
			}
		}

		// determine if a .prj file exists that we can reproject from
		boolean havePrj = false;
		if (new File(replaceExtension(basefile, ".shp", ".prj")).exists())
			havePrj = true;

		// get database type and connect info
		DBEndpoint endpoint = (DBEndpoint) GlobalRessources.getInstance().getDatasourceManager()
				.getDatasource("userdata.tables").getEndpoint();
		String dbtype = endpoint.getOgr2ogrEndpointType();
		String dbconnect = endpoint.getOgr2ogrConnectString();

		String geometrycolumn = "wkb_geometry";

		// Build the ogr2ogr command
		StringBuilder ogrcmd = new StringBuilder(512);
		ogrcmd.append(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.ogr2ogr.exe"));
		ogrcmd.append(" ");
		addOption(ogrcmd, "-gt", "65536");
		addOption(ogrcmd, "-lco", "PRECISION=no");
		addOption(ogrcmd, "-lco", "LAUNDER=yes");
		if (havePrj)
			addOption(ogrcmd, "-t_srs", "EPSG:" + CBInfoParam.getStringValue("cbinfo.data.srs"));
		else
			addOption(ogrcmd, "-a_srs", "EPSG:" + CBInfoParam.getStringValue("cbinfo.data.srs"));
		addOption(ogrcmd, "-overwrite");
		addOption(ogrcmd, "-lco", "DIM=2");
		addOption(ogrcmd, "-lco", "schema=" + CBInfoParam.getStringValue("module.userdata.db.tableschema")); // PostgreSQL target schema
		addOption(ogrcmd, "-lco", "GEOM_NAME=" + geometrycolumn); // PostgreSQL geometry column name
		addOption(ogrcmd, "-lco", "GEOMETRY_NAME=" + geometrycolumn); // Oracle geometry column name
		addOption(ogrcmd, "-lco", "FID=ogc_fid"); // PostgreSQL PK primary key name
		if (endpoint.getDbEndpointType() == DbEndpointType.ORACLE) {
			addOption(ogrcmd, "-lco", "srid=" + CBInfoParam.getStringValue("cbinfo.data.srs"));
		}
		/**
		 * specify encoding for either ogr2ogr input layer or for database column encoding (or both).
		 */
		String[] extra = null;
		if (endpoint.getDbEndpointType() == DbEndpointType.ORACLE) {
			extra = new String[] { "NLS_LANG=DANISH_DENMARK.UTF8" };
		}
		// ogr2ogr option: the source encoding, which ogr2ogr recodes to Unicode before storing into database
		addOption(ogrcmd, "--config", "SHAPE_ENCODING", srcencoding.toUpperCase());

		// output type-specific connection string
		addOption(ogrcmd, "-f", dbtype, "\"" + dbconnect + "\"");
		addOption(ogrcmd, "-nlt", "PROMOTE_TO_MULTI");
		addOption(ogrcmd, "-nln", tablename);

		// input
		addOption(ogrcmd, basefile + ".shp");

		// Run the ogr2ogr command
		ProcessRunner ogr2ogr = new ProcessRunner();
		ogr2ogr.setDebug(true);
		ogr2ogr.setVerbose(true);
		String[][] envs = UploadUtils.getEnv(extra);

		if ( // show command if debugging enabled
				CBInfoParam.getInstance().getLocalBooleanValue("cbinfo.ogr2ogr.showcommand") ||
						CBInfoParam.getInstance().getLocalBooleanValue("jdaf.debug")
		) {
			logger.debug("Showcommand:\n" + MapServerUtils.environmentToString(envs[1]) + ogrcmd.toString());
		}
		int rc = ogr2ogr.run(ogrcmd.toString(), envs[0], 20 * 60);

		logger.info("ogr2ogr returned " + rc);

		String errStr = ogr2ogr.getStdErrAsString();
		if (StringUtils.isNullOrEmpty(errStr)) {
			errStr = null;
		}
		if (rc != 0 && errStr == null) {
			errStr = "ogr2ogr returned " + rc;
		}

		/**
		 * Ignore error output of a successful run if it only reports a missing Oracle
		 * object (ORA-04043) or contains warnings.
		 */
		if (rc == 0 && errStr != null &&
				(errStr.indexOf("ORA-04043") >= 0 // table does not exist
								|| errStr.toLowerCase().contains("warning"))) {
			logger.warn("Uploading to datasource '" + datasourceid + "':\n" + errStr);
			// Cancel failure for expected result
			errStr = null;
		}

		if (errStr != null)
			return errStr;

		// Post import steps
		UploadCommon.postUpload(
				endpoint.getDbEndpointType(),
				datasourceid,
				tablename,
				endpoint.getOgrPkColumn(),
				geometrycolumn,
				session
		);

		// OK
		return null;
	}

	/**
	 * Read .cpg codepage file for shape file.
	 * 
	 * @param shapefile The name of the shapefile, with or without .shp extension.
	 * @return String First line of the .cpg file, trimmed, or null if no .cpg file exists or it is empty
	 */
	protected static String readShapeCodepage(String shapefile)
			throws IOException {

		if (StringUtils.endsWithIgnoreCase(shapefile, ".shp")) {
			shapefile = shapefile.substring(0, shapefile.length() - 4);
		}

		String cpgfile = shapefile + ".cpg";
		File cpg = new File(cpgfile);
		if (!cpg.exists())
			return null; // no .cpg file
		BufferedReader br = null;
		String line;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(cpg)));
			line = br.readLine();
		}
		finally {
			if (null != br)
				br.close();
		}
		return (line != null ? line.trim() : null);
	}

	/**
	 * Determine geometry type of shapefile.
	 * 
	 * @param shapefile Name of the shape file, possibly including path
	 * @return int SHAPEFILE_TYPE_* constant
	 * @throws Exception
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	protected static int getShapeGeometryType(String shapefile)
			throws Exception, FileNotFoundException, IOException {

		// read shape header	
		byte[] buf = new byte[100];
		FileInputStream fis = new FileInputStream(shapefile);
		int n;
		try {
			n = fis.readNBytes(buf, 0, buf.length);
		}
		finally {
			fis.close();
		}
		if (n != buf.length) {
			throw new Exception("'" + shapefile + "': short read (" + n
					+ " bytes read), input is not a valid SHP file");
		}

		// @formatter:off
		// shp file header
		//  Position Field       Value       Type    Order
		//  Byte 0   File Code   9994        Integer Big
		//  Byte 4   Unused      0           Integer Big     
		//  Byte 8   Unused      0           Integer Big     
		//  Byte 12  Unused      0           Integer Big     
		//  Byte 16  Unused      0           Integer Big     
		//  Byte 20  Unused      0           Integer Big     
		//  Byte 24  File Length File Length Integer Big     
		//  Byte 28  Version     1000        Integer Little  
		//  Byte 32  Shape Type  Shape Type  Integer Little  
		//  Byte 36  Bounding Box Xmin       Double  Little  
		//  Byte 44  Bounding Box Ymin       Double  Little  
		//  Byte 52  Bounding Box Xmax       Double  Little  
		//  Byte 60  Bounding Box Ymax       Double  Little  
		//  Byte 68* Bounding Box Zmin       Double  Little  
		//  Byte 76* Bounding Box Zmax       Double  Little  
		//  Byte 84* Bounding Box Mmin       Double  Little  
		//  Byte 92* Bounding Box Mmax       Double  Little  
		// @formatter:on
		// Test shp file header

		// Test Magic
		int magic = getShapeMagic(buf);
		if (magic != SHAPE_MAGIC_BE) {
			throw new Exception("'" + shapefile + "': invalid magic number " + magic + ", not a shapefile");
		}
		// Test version
		int version = getShapeVersion(buf);
		if (version != SHAPE_VERSION_LE) {
			throw new Exception("'" + shapefile + "': unsupported version number " + version +
					", only version " + SHAPE_VERSION_LE + " supported");
		}
		// Get type
		int type = getShapeType(buf);
		return type;
	}

	/**
	 * Translate shape geometry type to PostGIS type name.
	 * 
	 * @param shapetype Shape geometry type
	 * @return Geometry type name, or null if unsupported
	 */
	public static String shapeTypeToGeometryName(int shapetype) {

		// transform shape types (version 1.0)... 
		switch (shapetype) {
		case SHAPEFILE_TYPE_POINT:
		case SHAPEFILE_TYPE_POINTZ:
		case SHAPEFILE_TYPE_POINTM:
			return "POINT";

		case SHAPEFILE_TYPE_POLYLINE:
		case SHAPEFILE_TYPE_POLYLINEZ:
		case SHAPEFILE_TYPE_POLYLINEM:
			return "MULTILINESTRING";

		case SHAPEFILE_TYPE_POLYGON:
		case SHAPEFILE_TYPE_POLYGONZ:
		case SHAPEFILE_TYPE_POLYGONM:
			return "MULTIPOLYGON";

		case SHAPEFILE_TYPE_MULTIPOINT:
		case SHAPEFILE_TYPE_MULTIPOINTZ:
		case SHAPEFILE_TYPE_MULTIPOINTM:
			return "MULTIPOINT";
		}
		return null;
	}

	/**
	 * Get Shape version (little endian, byte 28) from Shape header
	 * 
	 * @param buf Buffer
	 * @return Shape version
	 */
	private static int getShapeVersion(byte[] buf) {

		return ((buf[31] & 255) << 24) +
				((buf[30] & 255) << 16) +
				((buf[29] & 255) << 8) +
				((buf[28] & 255) << 0);
	}

	/**
	 * Get Shape type (little endian, byte 32) from Shape header
	 * 
	 * @param buf Buffer
	 * @return Shape type
	 */
	private static int getShapeType(byte[] buf) {

		return ((buf[35] & 255) << 24) +
				((buf[34] & 255) << 16) +
				((buf[33] & 255) << 8) +
				((buf[32] & 255) << 0);
	}

	/**
	 * Get Shape magic number from Shape header
	 * 
	 * @param buf Buffer
	 * @return Shape magic number
	 */
	private static int getShapeMagic(byte[] buf) {

		return ((buf[0] & 255) << 24) +
				((buf[1] & 255) << 16) +
				((buf[2] & 255) << 8) +
				((buf[3] & 255) << 0);
	}

	/**
	 * Translate Shapefile codepage entry in .cpg file into Java file encoding name.
	 * 
	 * @param codepage Content of .cpg file for Shapefile
	 * @return String with Java encoding name, or null if no such codepage could be translated (i.e. unsupported codepage)
	 */
	public static String cpgToEncoding(String codepage) {

		// TODO Implement more encodings
		if (codepage.equalsIgnoreCase("latin1"))
			return "ISO-8859-1"; // ? (could also be Latin-9, CP865 etc).
		else if (codepage.equalsIgnoreCase("88591"))
			return "ISO-8859-1";
		else if (codepage.equalsIgnoreCase("1252"))
			return "ISO-8859-1"; // ? (could also be Latin-1, UTF-8 etc).
		else if (codepage.equalsIgnoreCase("ANSI 1252"))
			return "ISO-8859-1"; // ? (could also be Latin-1, UTF-8 etc).
		else if (codepage.equalsIgnoreCase("UTF-8"))
			return "UTF-8";
		return null;
	}

	/**
	 * Add command option without argument string to StringBuilder.
	 * 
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

	/**
	 * Determine if SHAPE_ENCODING parameter supported in org2ogr.
	 * 
	 * @param encoding Encoding to test
	 * @return true if supported, false otherwise
	 */
	private static boolean isSupportedOgr2ogrShapeEncoding(String encoding) {

		// supported ogr encodings
		if (encoding.equalsIgnoreCase("ISO-8859-1"))
			return true;
		if (encoding.equalsIgnoreCase("UTF-8"))
			return true;
		return false;
	}

	/**
	 * Replace extension of pathname.
	 * 
	 * Appends newext unchanged if pathname does not end with oldext.
	 * 
	 * @param pathname Source pathname
	 * @param oldext Old extension
	 * @param newext New extension
	 * @return Filename with changed extension
	 */
	private static String replaceExtension(String pathname, String oldext, String newext) {

		if (pathname.toLowerCase().endsWith(oldext.toLowerCase()))
			pathname = pathname.substring(0, pathname.length() - oldext.length());
		return pathname + newext;
	}
}
