package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.MakeZip;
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
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class FileHandler implements RequestHandlerInterface
{
	private static final String URLDIR="urldir";
	private static final String ZIPDIR="zipdir";
	private static final String FILEDIR="filedir";
	private static final String FILENAME="filename";
	private static final String FILENAMES="filenames";
	private static final String TMPPATH="tmppath";
	private static final String PATH="path";
	private static final String URL="url";
	private static final String DOWNLOAD="download";
	
	@Override
	public PCollection execute(SessionState profile, SimpleRequest req, PCollection lastResult) throws Exception
	{
		String operationName=req.getOperationName();
		if (operationName.equalsIgnoreCase("delete")) return deleteFile(req);
		if (operationName.equalsIgnoreCase("zip-files")) return zipFiles(req);
		if (operationName.equalsIgnoreCase("write")) return write(req);
		if (operationName.equalsIgnoreCase("validate-filename")) return validateFilename(req);
		
		throw new Exception("Unknown operation: "+req.getOperationName());
	}
	
	
	/**
	 * Delete files.
	 * Input: Row
	 *   filenames: Comma separated names of the files
	 *   path:Path where the files are placed     */
	private PCollection deleteFile(SimpleRequest req) throws Exception
	{
		Row ir=(req.getInput().toRow());
		if (!ir.columnExists(FILENAMES)||!ir.columnExists(PATH)) throw new Exception("Filename or path not specified");
		
		String filenamesText=ir.column(FILENAMES).toString();
		String path=ir.column(PATH).toString();
		
		if(path==null||path=="")throw new Exception("path param must be supplied");
		
		path=FileNames.getCanonicalFilename(path); //Resolve to canonical name (eliminate .\ ..\ etc)
		
		validatePathAccess(path);
		
		if (filenamesText==null||path==null) throw new Exception("Filename or path not specified");

		String[] filenames=filenamesText.toString().split(",");
		//for each file in the list, remove the file
		for (int i=0; i<filenames.length; i++)
		{
			String file=path+File.separator+filenames[i].trim();
			checkInside(path, file);
			File f = new File(file);
			if (!f.delete()) throw new IOException("File '"+file+"' could not be deleted");
		}
		return null;
	}
	
	private void validatePathAccess(String filePath) throws Exception
	{
		String updatePath="";
		String[] updatePaths=null;

		//Configuration param where update paths are stored
		String updatePathParamName="cbinfo.filehandler.updatepath";

		//Get updatePath param from system
		updatePath=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue(updatePathParamName);
		if (updatePath==null || updatePath.equals(""))  throw new Exception("Update path not specified in the '"+updatePathParamName+"' parameter");

		//Split input into array
		updatePaths=updatePath.toString().split(";");

		//Resolve to canonical name (eliminate .\ ..\ etc)
		filePath=FileNames.getCanonicalFilename(filePath);

		//Format updatePaths and validate
		for (int i=0; i<updatePaths.length; i++)
		{ //Trim string and resolve to canonical name
			String f = FileNames.getCanonicalFilename(updatePaths[i].trim());
			if (filePath.equalsIgnoreCase(f)) return; //Valid one found
		}
		throw new Exception("Access to path '"+filePath+"' is denied. It must be defined in the '"+updatePathParamName+"' parameter.");
	}
	
	private void validateFileType(String fileName) throws Exception
	{
		String updateFileTypes="";
		String[] updateFileTypesS=null;

		//Strip filename
		fileName=fileName.trim();
		//Configuration param where update filetypes are stored
		String updateFileTypeParamName="cbinfo.filehandler.updatefiletypes";

		//Get updateFileTypes param from system
		updateFileTypes=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue(updateFileTypeParamName);
		if (updateFileTypes==null || updateFileTypes.equals(""))  throw new Exception("UpdateFileTypes not specified in the '"+updateFileTypeParamName+"' parameter");

		//Split filetypes into array
		updateFileTypesS=updateFileTypes.toString().split(",");

		//Get fileExtension
		int pos=fileName.lastIndexOf('.');
		String fileExt=(pos==-1)?"":fileName.substring(pos+1).toLowerCase();

		//Search updatefiletypes for filetype
		for (int i=0; i<updateFileTypesS.length; i++)
		{
			if (fileExt.equalsIgnoreCase(updateFileTypesS[i].toString().toLowerCase())) return; //Valid one found
		}
		throw new Exception("Filetype for file' "+fileName+" ' is denied. It must be defined in the '"+updateFileTypeParamName+"' parameter.");
	}

	private static void checkInside(String dir, String file) throws IOException
	{
		File base=new File(dir).getCanonicalFile();
		File target=new File(file).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) throw new IOException("File '"+file+"' is not located in '"+dir+"'");
	}

	private void copyFile(String sourceFile, String destFile) throws IOException
	{
		File source=new File(FileNames.getCanonicalFilename(sourceFile));
		File desc=new File(FileNames.getCanonicalFilename(destFile));
		if (source.equals(desc)) return; // the truncation below would empty the source
		try (ImageInputStream in = new FileImageInputStream(source);
			RandomAccessFile raf = new RandomAccessFile(desc, "rw");
			ImageOutputStream out = new FileImageOutputStream(raf))
		{
			raf.setLength(0);
			int len;
			byte[] buf = new byte[16*1024]; //16 KB buf
			while ((len = in.read(buf)) > 0) { out.write(buf, 0, len);}
		}
	}

	/**
	 * Copy file(s) from the temp path to the given path
	 * Input: Row
	 *   filenames: Comma separated names of the files
	 *   path:Path for the files where they must be placed
	 *   tmppath:Path where the files are read from     */
	private PCollection write(SimpleRequest req) throws Exception
	{
  	  	 
		Row ir=(req.getInput().toRow());
		String filenames_text="";
		String path="";
		String tmppath="";
		int i;
		String[] file_names=null;
		List<String> filenames= new ArrayList<>();
		
		if (!ir.columnExists(FILENAMES)||!ir.columnExists(PATH)||!ir.columnExists(TMPPATH)) throw new Exception("Filename or path or tmppath not specified");
		filenames_text=ir.column(FILENAMES).toString();
		path=ir.column(PATH).toString();
		
		if(path==null||path=="")throw new Exception("path param must be supplied");
		validatePathAccess(path);

		tmppath=ir.column(TMPPATH).toString();
		if(tmppath==null||tmppath=="")throw new Exception("temp path must be supplied");
		validatePathAccess(tmppath);

		if (filenames_text==null||path==null) throw new Exception("Filename or path or tmppath not specified");
				
		file_names=filenames_text.toString().split(",");
		
		for (i=0; i<file_names.length; i++)
		{
			//Make sure the file types is ok!
			validateFileType(file_names[i]);
			filenames.add(file_names[i].trim());
		}
		
		if(filenames.size()== 0) throw new Exception("No valid filenames specified");

		for (i=0; i<filenames.size(); i++)
		{
			String sourceFile=tmppath+File.separator+filenames.get(i);
			String destFile=path+File.separator+filenames.get(i);
			checkInside(tmppath, sourceFile);
			checkInside(path, destFile);
			//Read content and copy it to dir
			copyFile(sourceFile,destFile);
		}
		return null;
	}
	
	/**
	 * Validate filename
	 * Input: Row:
	 *   filename: Name of the file
	 */
	private PCollection validateFilename(SimpleRequest req) throws Exception
	{
		Row ir=(req.getInput().toRow());
		String filename="";
		
		if (!ir.columnExists("filename")) throw new Exception("Filename not specified");
		filename=ir.column("filename").toString().trim();
		
		if (filename!=null) 
		{
			//Make sure the file types is ok
			validateFileType(filename);
		}
		else throw new Exception("Filename not specified");
		return null;
	}
	
	/**
	 * Zip files
	 * Input: Row
	 *   filenames: Comma separated names of the files
	 *   filedir:Path where the files are read from
	 *   zipdir:Path where the download is placed
	 *   urldir:Url of zipdir
	 *   Return: Row containing url for zipfile  */
	private PCollection zipFiles(SimpleRequest req) throws Exception
	{		
		Row ir=(req.getInput().toRow());
		String[] filenames=null;
		String urlDir = null;
		String filenames_text=ir.column("filenames").toString();
		String fileDir=null;
		String fileDirTmp=null;
		String zipFilename=null;
		String zipDir=null;
		long start=System.currentTimeMillis();

		String unique_string=IdFactory.getInstance().getId().toString();
		unique_string=unique_string.substring(1,unique_string.length()-2);

		try
		{
			if (filenames_text==null) throw new Exception("Filenames not specified");
			filenames=filenames_text.toString().split(",");
				
			if (!ir.columnExists(FILEDIR)||!ir.columnExists(ZIPDIR)||!ir.columnExists(URLDIR)) throw new Exception("filedir, zipdir and urldir must be specified");
			fileDir=FileNames.getCanonicalFilename(ir.column(FILEDIR).toString());
			zipDir=FileNames.getCanonicalFilename(ir.column(ZIPDIR).toString());
			urlDir = ir.column(URLDIR).toString();

			validatePathAccess(zipDir);
			validatePathAccess(fileDir);
		
			String[] orgFilenames=new String[filenames.length];
			if(filenames.length==1)
			{
				//Strip the two leading '-' separated prefixes from the filename
				orgFilenames[0]=filenames[0].substring(filenames[0].indexOf("-")+1);
				orgFilenames[0]=orgFilenames[0].substring(orgFilenames[0].indexOf("-")+1);

				zipFilename=orgFilenames[0];
				//Copy to files to download
				checkInside(fileDir, fileDir+File.separator+filenames[0]);
				checkInside(zipDir, zipDir+File.separator+orgFilenames[0]);
				copyFile(fileDir+File.separator+filenames[0], zipDir+File.separator+orgFilenames[0]);
			}
			else
			{
				fileDirTmp = zipDir+File.separator+"download-"+unique_string;
				zipFilename=zipDir+File.separator+"download-"+unique_string+".zip";
				//Mkdir
				File d = new File(fileDirTmp);
				d.mkdir();
			
				for (int i=0; i<filenames.length; i++)
				{
					orgFilenames[i]=filenames[i].substring(filenames[i].indexOf("-")+1);
					orgFilenames[i]=orgFilenames[i].substring(orgFilenames[i].indexOf("-")+1);
					checkInside(fileDir, fileDir+File.separator+filenames[i]);
					checkInside(fileDirTmp, fileDirTmp+File.separator+orgFilenames[i]);
					copyFile(fileDir+File.separator+filenames[i], fileDirTmp+File.separator+orgFilenames[i]);
				}
				MakeZip.zip(fileDirTmp, zipFilename, false);
			}
			ColumnMetadata[] cm = { new ColumnMetadata(URL, 5) };
			RowMetadata rm = new RowMetadata(DOWNLOAD, cm); 
			Row r=rm.createRow(DOWNLOAD);
			if (orgFilenames.length==1) r.column(URL).set(urlDir+"/"+orgFilenames[0]);
			else r.column(URL).set(urlDir+"/"+"download-"+unique_string+".zip");
			
			return r;
		}
		finally //Clean up
		{ 
			if (filenames!=null && filenames.length>1 && fileDirTmp!=null && ((new File(fileDirTmp)).exists())) cleanUp(fileDirTmp);
			GlobalRessources.getInstance().updateStat("stat.download", ((System.currentTimeMillis()-start)/1000d));
		}
	}


	/**
	 * Recursively delete existing file(s)
	 * @param fileName
	 */
	private static void cleanUp(String fileName)
	{
		File f = new File(fileName);
		if (f.exists())
			if (f.isDirectory()) deleteDir(f);
			else f.delete();
	}

	private static void deleteDir(File dir)
	{
		if (dir.isDirectory())
		{
   	 	String[] children = dir.list();
   	 	for (int i=0; i<children.length; i++) deleteDir(new File(dir, children[i]));
		}
		dir.delete();
	}
}
