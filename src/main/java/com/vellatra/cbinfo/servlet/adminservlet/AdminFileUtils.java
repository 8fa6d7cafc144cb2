package com.vellatra.cbinfo.servlet.adminservlet;

import java.io.File;

public class AdminFileUtils{

	private AdminFileUtils(){
		/* nothing to do; private constructor */ }

	public static String canonicalizeName(String filename){
		assert filename!=null;
		if (filename.indexOf('\\')>=0)
			return filename.replace('\\','/');
		else
			return filename;
	}
	
	/**
	 * 
	 * @param dir must not be null
	 * @return 0: directory already exists, 1: directory was created, -1 directory could not be created
	 */
	public static int mkdirs(File dir){
		assert dir!=null;
		return mkdirs(dir.getAbsolutePath());
	}
	
	/**
	 * 
	 * @param path must not be null
	 * @return 0: directory already exists, 1: directory was created, -1 directory could not be created
	 */
	public static int mkdirs(String path){
		assert path!=null;
		File f=new File(path.replace('/',File.separatorChar));
		if (f.isDirectory())
			return 0;
		return (f.mkdirs())?1:-1;		
	}
	
	/**
	 * Return the path to the parent of <code>path</code>.
	 * Trailing separators are ignored. 
	 * This method returns null if <code>path</code> has no parent.
	 */
	public static String getParent(String path){
		if (path.length()>0 && (path.charAt(path.length()-1)=='/' || path.charAt(path.length()-1)=='\\'))
			return getParent(path.substring(0,path.length()-1));
		int idx=Math.max(path.lastIndexOf('/'),path.lastIndexOf('\\'));
		if (idx<0)
			return null;
		if (idx==0)
			return path.substring(0,1);
		else
			return path.substring(0,idx);
	}
	
}
