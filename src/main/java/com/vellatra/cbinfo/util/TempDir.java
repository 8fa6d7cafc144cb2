package com.vellatra.cbinfo.util;

import com.vellatra.jdaf.log.server.JdafLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implement delete of temporary files which are no longer needed in a 
 * directory based on how old the files are.
 */
public class TempDir {
private static final JdafLogger logger = new JdafLogger(TempDir.class);
private String dirName = null;
	private boolean verbose = false;
	private int maxDeletes = Integer.MAX_VALUE;
	private boolean remainingFiles = false;

public TempDir (String dirName) {
	this.dirName = new File(dirName).getAbsolutePath();
}

public void setVerbose (boolean b) {
	verbose = b;
}

public void setMaxDeletes (int i) {
	maxDeletes = i;
}

/**
	 * Delete old files recursively to a maximum
 * @param seconds Delete all files older than this
	 * 
 * @param filenameRegExpr Will only delete files whose names match this regular expression if not empty
 * @return Will return the number of files deleted
 * @throws Exception
 */
public int deleteOlderThan(long seconds, String filenameRegExpr)  throws Exception {
	// A null or blank expression means no name filtering at all.
	if (filenameRegExpr != null && !filenameRegExpr.trim().equals(""))
		return deleteOlderThan(seconds, new Filter (filenameRegExpr));
	else
		return deleteOlderThan(seconds);
}

/**
	 * Delete old files recursively to a maximum
 * @param seconds Delete all files older than this
	 * 
 * @return Will return the number of files deleted
 * @throws Exception
 */
private int deleteOlderThan (long seconds)  throws Exception {
	return deleteOlderThan(seconds, (FilenameFilter) null) ;
}	

/**
	 * Delete old files recursively to a maximum
 * @param seconds Delete all files older than this
	 * 
 * @param filter Will only delete files which are matched by this filter if != null
 * @return Will return the number of files deleted
 * @throws Exception
 */
private int deleteOlderThan (long seconds, FilenameFilter filter)  throws Exception {
	// Seconds to milliseconds for comparison with lastModified; 3600 seconds gives 3,600,000 ms.
	long millis = seconds * 1000;
	long time = System.currentTimeMillis();
	int count = 0;
	File dir = new File(dirName);
	if (dir != null && dir.isDirectory()) {
		// The filter also applies to directory names, so a subdirectory whose name does not match
		// is neither descended into nor deleted.
		String list[] = dir.list(filter);
		// Reset on each call; only this instance's own loop sets it, a nested directory's flag is
		// not carried up.
		remainingFiles = false;
		if (list != null) {
				for (int i = 0; i < list.length && count < maxDeletes  ; i++) {
				try {
					File f = new File(dirName + File.separatorChar + list[i]);
						if (f != null) {
							if (f.isDirectory()) {
								// The nested instance gets only the deletes still left in the
								// budget; its verbose stays false, so deletions inside it are not
								// logged.
								TempDir tdir = new TempDir (f.getCanonicalPath());
								tdir.setMaxDeletes(maxDeletes - count);
								count += tdir.deleteOlderThan(seconds, filter);
							}
							// A directory is checked for age only after its contents were
							// processed.
							if (time - f.lastModified() > millis  && count < maxDeletes) {
								if (verbose) logger.verbose("Deleting '"+list[i]+"'");
				
								if (f.delete())
									count ++;
						}
							if (count >= maxDeletes) {
								remainingFiles = true;
								break;
						}
					}
						
				} catch (Exception e) {
					if (verbose) logger.verbose("Error deleting '"+list[i]+"'. "+e.toString());
				}
			}
		}
	} else {
		// A missing path or a plain file is rejected rather than treated as empty.
		throw new Exception ("'"+dirName+"' is not a directory");
	}
	return count;
}	

/**
	 * Delete old files recursively to a maximum
 * @param dirName the name of the directory to look into
	 * 
 * @param seconds Delete all files older than this. 
 * @param filter will only delete files which are matched by this filter if != null
 * @param verbose If true log the deleted files in the log
 * @return Will return the number of files deleted
 * @throws Exception
 */
public synchronized static int deleteOlderThan (String dirName, long seconds, FilenameFilter filter, boolean verbose)  throws Exception {
		TempDir tempDir = new TempDir(dirName);
		tempDir.setVerbose(verbose);
		int count = tempDir.deleteOlderThan(seconds, filter);
		return count;
}	

/**
	 * Delete old files recursively to a maximum
 * @param dirName the name of the directory to look into
	 * 
 * @param seconds Delete all files older than this. 
 * @param filenameRegExpr will only delete files whose names match this regular expression if not empty
 * @param verbose If true log the deleted files in the log
 * @return Will return the number of files deleted
 * @throws Exception
 */
public synchronized static int deleteOlderThan (String dirName, long seconds, String filenameRegExpr, boolean verbose)  throws Exception {
	TempDir tempDir = new TempDir(dirName);
	tempDir.setVerbose(verbose);
	int count = tempDir.deleteOlderThan(seconds, filenameRegExpr);
	return count;
}	

public synchronized static int deleteOlderThan (String dirName, long seconds)  throws Exception {
	return deleteOlderThan(dirName, seconds, (FilenameFilter) null, false);
}

public boolean hasRemainingTempFiles () {
	return remainingFiles;
}

protected class Filter implements FilenameFilter {

	private Pattern pattern = null;

	public Filter(String filenameRegExpr) {
		if (filenameRegExpr != null) {
			pattern = Pattern.compile(filenameRegExpr);
		}
	}

	@Override
	public boolean accept(File dir, String filename) {
		if (filename == null) {
			return false;
		}
		if (pattern == null) {
			return true;
		} else {
			// Accept if the regular expression matches anywhere in the name
			Matcher m = pattern.matcher(filename);
			return m.find();
		}
	}
}

}
