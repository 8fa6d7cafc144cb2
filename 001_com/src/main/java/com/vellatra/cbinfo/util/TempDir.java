package com.vellatra.cbinfo.util;

import com.vellatra.jdaf.log.server.JdafLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for deleting files in a directory older than given value 
 */
public class TempDir {
    private static final JdafLogger logger = new JdafLogger(TempDir.class);
    private String dirName = null;
    private boolean verbose = false;
    /**
     * Default is no practical limit.
     */
    private int maxDeletes = Integer.MAX_VALUE;
    /**
     * Reflects only the most recent deleteOlderThan call on this instance.
     */
    private boolean remainingFiles = false;
    
    /**
     * Constructor. Used for deleting obselete temp files.
     * @param dirName If this is a relative path, then the current dir of the process
     *                  is used as parent.
     */
    public TempDir(String dirName) {
        //Store the absolute path:
        this.dirName = new File(dirName).getAbsolutePath();
    }
    
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
    
    public void setMaxDeletes(int maxDeletes) {
        this.maxDeletes = maxDeletes;
    }
    
    /**
    * Delete files in specified directory that were last modified more than 'seconds' seconds ago
    */
    public int deleteOlderThan(long seconds) throws Exception {
        return deleteOlderThan(seconds, (FilenameFilter)null);
    }
    
    /**
     * Delete files in specified directory that were last modified more than 'seconds' seconds ago,
     * AND which matches the input regular expression (matching this type of expression 
     * filenames will be deleted!)
    */
    public int deleteOlderThan(long seconds, String filenameRegExpr) throws Exception {
        // A null or blank expression means no name filter.
        if (filenameRegExpr == null || filenameRegExpr.trim().equals("")) {
            return deleteOlderThan(seconds);
        }
        return deleteOlderThan(seconds, new Filter(filenameRegExpr));
    }
    
    /**
     * Delete files in specified directory that were last modified more than 'seconds' seconds ago.
     * AND which are approved by the input fileFilter. An example, if only "home.html" 
     * type of filenames should be deleted !
    */
    public int deleteOlderThan(long seconds, FilenameFilter filter) throws Exception {
        // Example: 3600 seconds gives 3,600,000 ms.
        long millis = seconds*1000L;
        long time = System.currentTimeMillis();
        int count = 0;

        // Get the dir to delete files in:
        File dir = new File(dirName);
        
        if (dir==null || !dir.isDirectory()) {
            throw new Exception("'"+dirName+"' is not a directory");
        }

        //Return string[] of directory listing, approved by the filter
        String list[] = dir.list(filter);
        remainingFiles = false;
        if ((list != null)) {
            for (int i=0; i<list.length && count<maxDeletes; i++) {
                try
                {
                    File f = new File(dirName+File.separatorChar+list[i]);
                    if (f != null) {
                        if (f.isDirectory()) {
                            // The child gets only the remaining budget, so the total across the
                            // tree stays within maxDeletes.
                            TempDir tdir = new TempDir(f.getCanonicalPath());
                            tdir.setMaxDeletes(maxDeletes-count);
                            count+=tdir.deleteOlderThan(seconds, filter);
                        }
                        // File.lastModified returns 0 for a vanished file, which counts as old.
                        // count rises per attempted delete, whatever delete returns. A directory
                        // is tried after its contents.
                        if ((time - f.lastModified()) > millis && count<maxDeletes) {
                            if (verbose) {
                                logger.info("Deleting '"+list[i]+"'");
                            }
                            f.delete();
                            count++;
                        }
                        // Set whenever the limit is reached, even if nothing was actually left.
                        if (count>=maxDeletes) {
                            remainingFiles = true;
                            return count;
                        }
                    }
                }
                catch(Exception e)
                {
                    // Errors on single entries are swallowed so the rest of the listing is still
                    // processed.
                    if (verbose) {
                        logger.info("Error deleting '" + list[i] + "'. " + e.toString());
                    }
                }
            }
        }
        return count;
    }
    
    /** 
     * Static method to delete files in specified directory that were last modified more than
     * 'seconds' seconds ago, AND which are approved by the input filter.
    */
    public static synchronized int deleteOlderThan(String dirName, 
        long seconds, 
        FilenameFilter filter, 
        boolean verbose) throws Exception {
    
        TempDir tempDir = new TempDir(dirName);
        tempDir.setVerbose(verbose);
        int count = tempDir.deleteOlderThan(seconds, filter);
        return count;
    }

    public static synchronized int deleteOlderThan(String dirName, 
      long seconds, 
      String filenameRegExpr, 
      boolean verbose) throws Exception {
    
        TempDir tempDir = new TempDir(dirName);
        tempDir.setVerbose(verbose);
        int count = tempDir.deleteOlderThan(seconds, filenameRegExpr);
        return count;
    }
    
    /**
     * Static method to delete all files older than the given number of seconds, without a filter.
     */
    public static synchronized int deleteOlderThan(String dirName, long seconds) 
                throws Exception {
    
        return deleteOlderThan(dirName, seconds, (FilenameFilter)null, false);
    }
    
    public boolean hasRemainingTempFiles() {
        return remainingFiles;
    }
    
    protected class Filter implements FilenameFilter {
        private Pattern pattern = null;
        
        public Filter(String filenameRegExpr) {
            if (filenameRegExpr!=null) {
                pattern = Pattern.compile(filenameRegExpr); 
            }
        }
        
        public boolean accept(File dir, String filename) {
            if (filename==null)
                return false;
            
            if (pattern==null) 
                return true;
            
            Matcher m = pattern.matcher(filename);
            // find() matches anywhere in the name. Anchor the expression with ^ and $ to match the
            // whole name.
            boolean match = m.find();
            return match;
        }
    }
}
