/*
 * Builds map downloads by running an external MapServer executable with a WMS GetMap query for
 * every requested theme and format, writing each output into a per-request temporary directory and
 * zipping that directory into the image directory. execute handles only "make-file": under a lock
 * on the instance, setupVars copies the request input and configuration into fields and
 * processDownload then reads those fields, so the two must run in that order inside the same lock.
 * Each format gets a subdirectory with one file per theme, plus a combined file at the directory
 * root holding every theme that rendered. The temporary directory is deleted afterwards whether or
 * not zipping succeeds, and the zip's file name is returned in a one-row result.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.util.MapUtils;
import com.vellatra.cbinfo.util.ProcessRunner;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.RequestFactoryInterface;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PrintDownloadHandler implements RequestHandlerInterface,RequestFactoryInterface{

	private static final String PRINTDOWNLOADHANDLER_MAKEFILE="make-file";
	// input fieldnames
	private static final String PROFILE = "profile";
	private static final String DOWNLOADTHEMES = "downloadthemes";
	private static final String FORMATS = "formats";
	private static final String BBOX = "bbox";
	private static final String PROJECTION = "projection";
	private static final String IMGEXT = "imgext";
	private static final String PPI = "ppi";
	private static final String SERVER_CODEPAGE = "server_codepage";

	//output fieldnames
	private static final String OUTFILENAME = "outfilename";
	private static final String DOWNLOAD = "download";
	private static final String DOWNLOADREADY = "downloadready";

	/**
	 * Base name of the combined file for each format, written at the temporary directory's root
	 * rather than inside the format subdirectory.
	 */
	private final String ONE_FILE_BASENAME = "samlet";
	
	private String mapServExe;
	private String mapfile;
	/**
	 * Set by makeTmpDir at the start of each processDownload and removed again by cleanUp.
	 */
	private String tmpDir = null;
	private String tmpBaseDir;
	private String tmpDownloadDir;
	private double xmin;
	private double xmax;
	private double ymin;
	private double ymax;
	private String projdef;
	private String[] formats;
	private String [] themes;
	private String  serverCodepage;
	private int width;
	private int height;
	private int ppi;

	// the request state is kept in fields, so requests are serialized on this instance
	@Override
	public PCollection execute(SessionState ss, SimpleRequest req, PCollection lastResult)
			throws Exception {

		String operationName =req.getOperationName();

		if( operationName.equalsIgnoreCase(PRINTDOWNLOADHANDLER_MAKEFILE) ){

			String zipFile;
			
			synchronized (this) {
				setupVars(req);
				zipFile = processDownload();
			}

			// The result row is built outside the lock because it uses only the local zipFile.
			ColumnMetadata[] cm = new ColumnMetadata[2];
			cm[0] = new ColumnMetadata(OUTFILENAME,5);
			cm[1] = new ColumnMetadata(DOWNLOADREADY,1);
			RowMetadata rm =new RowMetadata(DOWNLOAD,cm);

			Row r= rm.createRow(DOWNLOAD);
			// Only the zip's file name is returned, not its path; the file itself lies in
			// tmpDownloadDir.
			r.column(OUTFILENAME).set(zipFile);
			r.column(DOWNLOADREADY).set(true);
			return r;
		}

		// Any other operation returns null rather than throwing.
		return null;
	}	
	
	private void setupVars(SimpleRequest req) throws Exception{
		
		Row inputRow=req.getInput().toRow();
		CBInfoParam param =GlobalRessources.getInstance().getCBInfoParam();
		
		
		// projection
		projdef=inputRow.column(PROJECTION).toString();
		
		// formats 
		formats=( inputRow.column(FORMATS).toString()).split(",");
		// Duplicate formats are dropped here, for example "png,svg,png" gives two formats, but the
		// resulting order no longer follows the input; names are not trimmed, so " png" and "png"
		// stay distinct.
		HashSet<String>deDupFormats = new HashSet<String>(Arrays.asList(formats));
		formats =deDupFormats.toArray(new String [deDupFormats.size()]);
		
		// Themes are not deduplicated, so a repeated theme is rendered twice.
		themes=inputRow.column(DOWNLOADTHEMES).toString().split(",");
		
		// The four values are taken as xmin, ymin, xmax, ymax; fewer than four makes the indexing
		// below throw.
		double [] bbox=MapUtils.getCoordList(inputRow, BBOX);

		xmin=bbox[0];
		ymin=bbox[1];
		xmax=bbox[2];
		ymax=bbox[3];

		// Expects "width,height", for example "800,600"; a missing part or non-integer makes
		// parseInt or the indexing throw.
		String[] imgext =inputRow.column(IMGEXT).toString().split(",");
		width=Integer.parseInt(imgext[0]);
		height=Integer.parseInt(imgext[1]);					

		ppi= Integer.parseInt(inputRow.column(PPI).toString());
		// The map file is chosen per profile and ppi, so the same profile at another resolution
		// uses a different file.
		mapfile=getMapFileName(inputRow.column(PROFILE).toString(), ppi);

		mapServExe =getMapserverExe(param, inputRow);

		// The per-request directory is created under tmpBaseDir, while the finished zip is written
		// to tmpDownloadDir.
		tmpBaseDir=param.getLocalStringValue("cbinfo.download.temp.dir");
		tmpDownloadDir=param.getLocalStringValue("cbinfo.imagepath.dir");					

		// This codepage decides in handleFormatQuirks whether SVG output is re-encoded.
		this.serverCodepage= inputRow.column(SERVER_CODEPAGE).toString();
	}

	/**
	 * performs ouput to the formats configured from the inputdata
	 * setting up the output in a temporary zipped directory.
	 * 
	 * for each format every theme is rendered to its own file; themes whose output
	 * is missing or a service exception report are dropped, the rest are
	 * rendered together into one collective file
	 *  
	 * @return name of the zipped file
	 * 
	 * @throws Exception
	 */
	public String processDownload() throws Exception {
		ArrayList<String> collectThemes = new ArrayList<String>();
		
		try{
			// The directory is made before validation so the finally block always has a tmpDir to
			// clean up.
			makeTmpDir(tmpBaseDir);

			// split never returns an empty array for an empty string, so these throw only when the
			// value consists of commas alone, such as ",".
			if (formats.length==0) throw new Exception("No formats set");
			if (themes.length==0) throw new Exception("No themes set");
			// Names are used as path parts below, so any ".." segment is rejected before a file is
			// written.
			for (String f : formats) checkName(f);
			for (String t : themes) checkName(t);

			for (int i=0;i<formats.length;i++){
				String formatdir=tmpDir+File.separator+formats[i];
				new File(formatdir).mkdir();
				// The list is reset per format, so each combined file contains only themes that
				// rendered in that format.
				collectThemes.clear();

				for (int j=0;j<themes.length;j++){
					// For format "ESRI Shapefile" and theme "roads" this is tmpDir/ESRI
					// Shapefile/roads.shp.
					String outfilename=formatdir+File.separator+themes[j]+"."+format2extention(formats[i]);
					createMapserverRequest(formats[i], themes[j], outfilename);
					// A missing file or an error report drops the theme from the combined render
					// and deletes what was written.
					if ( fileOk(outfilename) ) {
						handleFormatQuirks(formats[i],outfilename);
						collectThemes.add(themes[j]);
					} else deleteDirAndFiles(new File(outfilename));				
				} // for each theme for current format

				String outfilename=this.tmpDir+File.separator+this.ONE_FILE_BASENAME+ "." +format2extention(formats[i] );
				// The combined render runs even when no theme succeeded, leaving LAYERS empty, and
				// its output is not checked by fileOk.
				createMapserverRequest(formats[i], collectThemes.toArray(new String[0]), outfilename);
				handleFormatQuirks(formats[i],outfilename);
				
			} // for each format

			// A random UUID gives each zip its own name in the shared download directory.
			String outZip = "download-" + UUID.randomUUID().toString() + ".zip";
			zipUp(tmpDownloadDir + File.separator + outZip);
			
			return outZip;
		} finally {
			// Runs on success and on any exception; the zip lies outside the temporary directory
			// and is kept.
			cleanUp();
		}
	} 


	/**
	 * False when the file is absent; otherwise reads up to the first 200 characters, leaving
	 * unfilled slots as zero chars, and treats a case-insensitive "serviceexceptionreport" there
	 * as a failed render.
	 */
	private boolean fileOk(String filename ) throws Exception{
		File filehandle=new File(filename);

		if (!filehandle.exists()) return false; 	
		BufferedReader br=new BufferedReader(new FileReader(filehandle));
		char[] char200= new char[200];
		br.read(char200);
		br.close();
		if(new String(char200).toLowerCase().indexOf("serviceexceptionreport")>=0) return false;
		return true;
	}

	public void cleanUp(){	
		// Cleanup 
		deleteDirAndFiles(new File(tmpDir));
	}

	/**
	 * Children are deleted before the directory itself because File.delete does not remove a
	 * non-empty directory.
	 */
	private void deleteDirAndFiles(File f){
		if (!f.exists()) return; // no dir/file to delete
		if (f.isDirectory()){
			String[] files= f.list();
			for (int i=0;i<files.length;i++){
				deleteDirAndFiles(new File(f, files[i]));
			}
		}
		f.delete();

	}

	/**
	 * Applies only to SVG when the server codepage is neither "utf8" nor "utf-8": the file is read
	 * in that codepage and rewritten as UTF-8 through a temporary file.
	 */
	private void handleFormatQuirks (String format,String outfilename)throws IOException{
		if (format.compareToIgnoreCase("svg")==0 
			&& !( serverCodepage.compareToIgnoreCase("utf8")==0 
				|| serverCodepage.compareToIgnoreCase("utf-8")==0) ){
			String tmpFile=this.tmpDir+File.separator+"conv_tmp.tmp";
			BufferedReader br = null;
			BufferedWriter bw = null;
			try{
				// An unknown codepage name throws UnsupportedEncodingException, which propagates
				// out of processDownload.
				br=new BufferedReader(new InputStreamReader(new FileInputStream(outfilename),serverCodepage));
				bw=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile),"UTF-8"));
				int aChar;
				while((aChar=br.read())>-1) bw.write(aChar);
			}
			finally {
				// The nested finally still closes the reader when closing the writer throws.
				try {
					if (bw != null) bw.close();
				} finally {
					if (br != null) br.close();
				}
			}
			// The original is deleted first because File.renameTo onto an existing file can fail
			// on some platforms.
			new File(outfilename).delete();
			new File(tmpFile).renameTo(new File(outfilename));
		}
		if (format.compareToIgnoreCase("svg")==0){

		}
	}

	/**
	 * The zip file is opened before the directory check, and the stream is closed in the finally
	 * block either way.
	 */
	private void zipUp(String zipfilename ) throws Exception{
		ZipOutputStream zos=null;
		try{
			zos=new ZipOutputStream(new FileOutputStream(zipfilename));

			File f=new File(this.tmpDir);
			if (!f.exists() || !f.isDirectory()){
				throw new FileNotFoundException("Could not find the directory to ZIP up for download");
			}
			// Passing true gives files at the top level bare entry names, such as "samlet.png",
			// while files in format subdirectories get "png/roads.png".
			zipDir(f.getCanonicalPath(), zos,true);
		}
		finally{
			if (zos!= null)zos.close();

		}
	}

	/**
	 * "ESRI Shapefile" in any case maps to "shp"; every other format is just lowercased, so "PNG"
	 * gives "png".
	 */
	private String format2extention(String format){
		if (format.compareToIgnoreCase("esri shapefile")==0) 
			return "shp";
		return format.toLowerCase();
	}

	private void createMapserverRequest(String format,String theme,String outfilename){
		createMapserverRequest(format, new String [] {theme}, outfilename);
	}
	/**
	 * Layer names, format and SRS are URL-encoded, bounding box and image size are appended as
	 * plain numbers, and the whole query is passed quoted as a QUERY_STRING argument; the
	 * program's standard output bytes become the output file.
	 */
	private void createMapserverRequest(String format,String[] themes,String outfilename){
		try{
			String cmd=mapServExe+ " QUERY_STRING=\""
				+"MAP="+mapfile
				+"&LAYERS="+strjoin(enc(themes),",")
				+"&TRANSPARENT=TRUE"
				+"&FORMAT="+enc(format)
				+"&SERVICE=WMS"
				+"&VERSION=1.1.1"
				+"&REQUEST=GetMap"
				+"&STYLES="
				+"&SRS="+enc(projdef)
				+"&BBOX="+xmin+","+ymin+","+xmax+","+ymax
				+"&WIDTH="+width
				+"&HEIGHT="+height
				+"\"";

			String[] env=mapserverEnv();

			ProcessRunner runner=new ProcessRunner();
			try {
			runner.setVerbose(true);
			runner.setDebug(true);
			runner.useDefaultEnvironment(true);
			runner.checkAndSkipOutputContentType(true);

			runner.run(cmd, env);

			byte [] stdout=runner.getStdOutAsByteArray();

			BufferedOutputStream bos=null;
			try{
				FileOutputStream fos= new FileOutputStream(new File(outfilename));
				bos = new BufferedOutputStream( fos );
				bos.write(stdout);
			}
			finally{
				if (bos != null) bos.close();
			}
			} finally {
				runner.close();
			}
		}
		catch (Exception ex){
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * Returns PROJ_LIB first when a proj library is configured, followed by the comma-separated
	 * variables from cbinfo.mapserver.env; returns null when neither is set. With projlib set and
	 * env "A=1,B=2", size is 3, PROJ_LIB goes to index 0 and the two variables to indexes 1 and 2.
	 */
	private String [] mapserverEnv() throws Exception{
		CBInfoParam params=GlobalRessources.getInstance().getCBInfoParam();
		String projLib= params.getLocalStringValue("cbinfo.mapserver.projlib");
		String [] env=null;
		String envVars=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.env");
		String [] e1=null;
		int size = 0;
		if (envVars!=null && !envVars.trim().equals("")){
			e1=envVars.trim().split(",");
			size+=e1.length;
		}
		if (projLib!=null && projLib.trim().length()>0){
			size+=1;
			projLib=FileNames.getCanonicalFilename(projLib);
			env=new String[size];
			env[0]="PROJ_LIB="+ projLib.trim();
		}
		if (e1!=null){
			if (env==null) env=new String[size];
			// configured variables follow PROJ_LIB when that is set
			System.arraycopy(e1, 0, env, size-e1.length, e1.length);
		}
		return env;
	}

	/**
	 * Each call creates a new random UUID subdirectory of basedir and points tmpDir at it.
	 */
	private void makeTmpDir(String basedir){
		String uniqueId= java.util.UUID.randomUUID().toString();
		tmpDir=basedir+File.separator+uniqueId;
		new File(tmpDir).mkdir();
	}

	/**
	 * URLEncoder uses form encoding, so a space becomes "+" and "/" becomes "%2F".
	 */
	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String[] enc(String[] arr) throws IOException {
		String[] out = new String[arr.length];
		for (int i = 0; i < arr.length; i++) out[i] = enc(arr[i]);
		return out;
	}

	/**
	 * Splits on forward and back slashes, so "a/../b" and "a\..\b" throw while "a..b" passes.
	 */
	private static void checkName(String name) throws Exception {
		for (String part : name.split("[/\\\\]"))
			if (part.equals("..")) throw new Exception("Invalid name: " + name);
	}

	/**
	 * No delimiter follows the last element; an empty array gives an empty string.
	 */
	private String strjoin(String [] arr, String delimiter){
		StringBuilder sb=new StringBuilder();
		for(int i=0; i<arr.length; i++){
			sb.append(arr[i]);
			if (i<arr.length-1) sb.append(delimiter);
		}
		return sb.toString() ;
	}


	/**
	 * Recurses with isBaseDir false for subdirectories and writes entries only for files, never
	 * for directories.
	 */
	private void zipDir(String dir2zip, ZipOutputStream zos, boolean isBaseDir) throws Exception {
		File zipDir = new File(dir2zip);
		// list the entries of the directory to zip
		String[] dirList = zipDir.list();
		for (int i = 0; i < dirList.length; i++) {
			File f = new File(zipDir, dirList[i]);
			if (f.isDirectory()) {
				String filePath = f.getPath();
				zipDir(filePath, zos, false);
				continue;
			} else {
				zipFile(zos, f, !isBaseDir);
			}
		}
	}

	/**
	 * With withParent the entry name is only the immediate parent directory's name plus the file
	 * name, for example "png/roads.png".
	 */
	private void zipFile(ZipOutputStream zos, File f, boolean withParent)
		throws IOException {
		byte[] readBuffer = new byte[2156];
		int bytesIn = 0;
		FileInputStream fis = new FileInputStream(f);
		try {
		String entryName = "";
		if (withParent)
			entryName = f.getParentFile().getName() + "/" + f.getName();
		else
			entryName = f.getName();

		ZipEntry anEntry = new ZipEntry(entryName);
		zos.putNextEntry(anEntry);
		while ((bytesIn = fis.read(readBuffer)) != -1) {
			zos.write(readBuffer, 0, bytesIn);
		}
		} finally {
		fis.close();
		}
	}

	/**
	 * Does nothing when no session is given.
	 */
	private void checkAbort(CBInfoServerSession ses) throws Exception {
		if (ses != null)
			ses.checkUserAbort("Cancelled by user");
	}

	/**
	 * An existing temporary map file for this profile and ppi is reused; otherwise the profile is
	 * rebuilt if the document cache reports it changed, and a new map file is written from it.
	 */
	private String getMapFileName(String profile, int ppi) throws Exception {
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		String mapFile = FileNames.getAbsTempMapFilename(param, profile, ppi, "map");
		if (!new File(mapFile).exists()) {

			ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
			Profile p = pm.getProfile(profile);
			if (p.isChanged(GlobalRessources.getInstance().getDocumentCache())) {
				p.buildProfile();
			}
			mapFile = p.createMapfile(p.buildXMLMap(), param, ppi);

		}
		return mapFile;
	}

	/**
	 * returns the mapserver exe given in the input column "exe",
	 * or the one from param when the column is missing;
	 * a given exe must be the one from param
	 * 
	 * @param param
	 * @param ir
	 * @return
	 * @throws Exception
	 */
	private String getMapserverExe(CBInfoParam param, Row ir) throws Exception {
		String mapserverExe = null;
		String allowedExe = FileNames.getAbsMapserverFilename(param);
		// A column lookup that throws is taken to mean the column is missing.
		try {
			// the exe may be given in the input
			mapserverExe = ir.column("exe").toString();
		} catch (Exception e) {
			// If no column, use default mapserver.exe
			mapserverExe = allowedExe;
		}
		if (mapserverExe == null || mapserverExe.length() == 0) throw new Exception("No MapServer exe.");
		// Canonical paths are compared, so a relative or ".."-containing spelling of the
		// configured exe is accepted and any other file throws, as does an unset configured exe.
		if (allowedExe == null || !new File(mapserverExe).getCanonicalPath().equals(new File(allowedExe).getCanonicalPath()))
			throw new Exception("MapServer exe not allowed.");
		return mapserverExe;
	}

	/**
	 * Throws when the template column is missing or when the resolved template file does not
	 * exist.
	 */
	private String getTemplate(CBInfoParam param, Row ir) throws Exception {
		String tplFile = null;
		try {
			tplFile = ir.column("template").toString();
		} catch (Exception e) {
			throw new Exception("No MapServer template.");
		}
		tplFile = FileNames.getAbsTempTemplateFilename(param, tplFile);
		if (!new File(tplFile).exists())
			throw new Exception("MapServer template '" + tplFile + "' not found.");
		return tplFile;
	}

	// implementation of RequestFactoryInterface
	@Override
	public SimpleRequest createSimpleRequest(String oprName) throws Exception {
		// Requests created here name this class's fully qualified name as their handler.
		return new SimpleRequest(this.getClass().getName(), oprName); 
	}		
}
