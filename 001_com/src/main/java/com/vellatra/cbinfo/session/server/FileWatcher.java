package com.vellatra.cbinfo.session.server;

import com.vellatra.jdaf.xml.FileWatchInterface;

import java.io.File;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reports filename access to std. out. The class implements the 
 * {@link FileWatchInterface} that reports to the screen or to a log file,
 * if a filename matching a regular expression is touched. This can
 * be cumbersome, but can be very usefull when debugging, when files are 
 * loaded and removed from the XML cache. 
 */
public class FileWatcher implements FileWatchInterface {
    
    /** Regular expression events are watch for */
    private String[] regex = null;
    /** Pattern list. An array to allow many patterns to match */
    private Pattern[] pattern = null;        
    /** Name of logfile. */
    private String logFilename = null;
    
    /**
     * Constructor.
     * @param regexSource An array of regular expression source to be compiled. 
     * These expressions are those who triggers log notification if matched
     * by a file system accessed modified file.
     * @param logFilename if set, then log messages are added to the given file. 
     * Otherwise the messages are written to std. out.
     */
    public FileWatcher(String[] regexSource, String logFilename) {
        
        this.logFilename = logFilename;
        
        // A null or empty source array leaves pattern null, so watch never reports anything.
        if (regexSource != null && regexSource.length > 0) {
            
            regex = new String[regexSource.length];
            pattern = new Pattern[regexSource.length];

            for (int i=0; i<regexSource.length; i++) {
                
                regex[i] = regexSource[i];
                // Null or empty sources leave a null slot in pattern, and watch skips it. A source
                // that fails to compile is reported and also left null, so one bad expression does
                // not disable the others.
                if (regex[i] != null && !regex[i].equals("")) {
                    try {
                        // Matching ignores case, including non-ASCII letters.
                        pattern[i] = Pattern.compile(regex[i], Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    } catch (Exception e) {
                        println("Error: Compiling '"+regex[i]+"' causes "+e);
                    }
                }
            }
        }
    }
    
    /**
     * Prints a message to std. out or to a logfile if provided.
     * <br>
     * The message starts with the string [FileWatch].
     * @param s Message to write. No tailing CRLF.
     */
    private void println(String s) {
        s = "[FileWatch] "+s;

        // The log file is opened in append mode and closed for every message. If no log name is
        // given or the write fails, the message goes to standard out instead.
        boolean isWritten = false;
        if (logFilename != null && !logFilename.equals("")){
            FileWriter fw = null;
            try {
                File f = new File(logFilename);
                fw = new FileWriter(f,true);
                fw.write(s+"\n");
                fw.close();
                fw = null;
                isWritten = true;
            } catch (Exception e) {
            } finally {
                if (fw != null) try { fw.close(); } catch (Exception e) {}
            }
        }
        if (!isWritten) System.out.println(s);
    }    
    
    /**
     * Interface implementation
     */
    public void watch(String filename, int status) throws Exception {
        
        // Each pattern that matches prints its own line, so a filename matched by two patterns is
        // reported twice.
        if (filename != null && pattern != null)
        for (int i=0; i<pattern.length; i++) {
            
            if (pattern[i]!= null) {
                
                // Exceptions are swallowed, so a failing report never interrupts the caller.
                try {
                   Matcher m = pattern[i].matcher(filename);
                   // find() matches anywhere in the filename, not only the whole name.
                   if (m.find()) {
                      
                       String lastModified = "";
                       if (filename != null) {
                           File f = new File(filename);
                           if (f.exists()) {
                                lastModified = ". Last modified "+
                                    new Timestamp(f.lastModified()).toString();
                           }
                       }
                       
                       String statusText = "";
                       // Status 1, 2 and 3 mean loading, removing and not found. Any other value
                       // gives an empty prefix.
                       switch (status) {
                           case 1: statusText = "Loading  "; break;
                           case 2: statusText = "Removing "; break;
                           case 3: statusText = "Not found "; break;
                       }
                       
                       println(statusText+"'"+filename.trim()+"'"+lastModified+". System time "+
                               new Timestamp(System.currentTimeMillis()).toString());                       
                       
                   }
                } catch (Exception e) {}
            }    
        }
    }
    
}
