/*
 * Resolves the file a page serves under a base path, which Page sets from the data directory
 * setting or from a filepath attribute. The name is either fixed, or read from a request parameter
 * when name-in-URL mode is on. A name taken from the request is accepted only if it is relative
 * and, once canonicalized, still lies inside the base path; otherwise a PageException is raised.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

import com.vellatra.cbinfo.global.FileNames;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class FileSpecification  {
	
	private boolean name_in_url = false;
	
	private String fileName = null;
	
	private String fileNameParam = null;
	
	private String filePath = null;
	

	/**
	 * Constructor for FileSpecification.
	 */
	public FileSpecification(String filePath) {
		super();
		this.filePath=filePath;
	}
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileNameParam() {
		return fileNameParam;
	}

	public void setFileNameParam(String fileNameParam) {
		this.fileNameParam = fileNameParam;
	}

	public boolean isName_in_url() {
		return name_in_url;
	}

	public void setName_in_url(boolean name_in_url) {
		this.name_in_url = name_in_url;
	}


	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String string) {
		filePath = string;
	}

	/**
	 * Uses the fixed file name and passes null as the third argument to FileNames.getFilename.
	 */
	public String getFullFileName() {
		return FileNames.getFilename(filePath, fileName, null);
	}
	
	/**
	 * @throws PageException if the file name is taken from the URL and the parameter is missing or empty,
	 *         or names a file outside the file path
	 */
	public String getFullFileName(Properties params) throws PageException {
		// Without name-in-URL mode the request parameters are ignored.
		if( !name_in_url )
			return(getFullFileName());	
	
		String fn = params.getProperty(fileNameParam);
		
		// Empty, missing, absolute or escaping names all fall through to the PageException, whose
		// message carries the rejected resolved name.
		if ( fn!=null && !fn.equals("") && isInsideFilePath(fn))
			return(FileNames.getFilename(filePath, fn, null));  
			
		throw new PageException(FileNames.getFilename(filePath, fn, null), 8);
	}

	/**
	 * For example, with base /data, "sub/a.xml" resolves to /data/sub/a.xml and passes, while
	 * "../etc/x" resolves to /etc/x and fails. Path.startsWith compares whole name elements, so
	 * /data2 is not inside /data. A null base path means the working directory, and any
	 * IOException counts as outside.
	 */
	private boolean isInsideFilePath(String fn) {
		if (new File(fn).isAbsolute())
			return false;
		try {
			File base = new File(filePath == null ? "" : filePath).getAbsoluteFile().getCanonicalFile();
			File target = new File(base, fn).getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

}
