package com.vellatra.cbinfo.session.server;

import com.vellatra.jdaf.xml.TextWatchInterface;

import java.io.File;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reports text matches to std. out. The class implements the 
 * {@link TextWatchInterface} that reports to the screen or to a log file,
 * if text matching a regular expression is parsed. This can
 * be cumbersome, but can be very usefull when debugging. 
 */
public class TextWatcher implements TextWatchInterface {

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
     * by the watched text.
     * @param logFilename if set, then log messages are added to the given file. 
     * Otherwise the messages are written to std. out.
     */
    public TextWatcher(String[] regexSource, String logFilename) {
        
        this.logFilename = logFilename;
        
        // A null or empty source array leaves pattern null, so watch never reports anything.
        if (regexSource != null && regexSource.length > 0) {
            
            regex = new String[regexSource.length];
            pattern = new Pattern[regexSource.length];

            for (int i=0; i<regexSource.length; i++) {
                
                regex[i] = regexSource[i];
                // Null or empty sources leave a null slot that watch skips. A source that fails to
                // compile is reported and also left null, so the others still work.
                if (regex[i] != null && !regex[i].equals("")) {
                    try {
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
     * The message starts with the string [TextWatch].
     * @param s Message to write. No tailing CRLF.
     */
    private void println(String s) {
        s = "[TextWatch] "+s;
        
        boolean isWritten = false;
        // The log file is opened in append mode per message. If no log name is given or the write
        // fails, the message goes to standard out.
        if (logFilename != null && !logFilename.equals("")){
            try {
                File f = new File(logFilename);
                try (FileWriter fw = new FileWriter(f,true)) {
                    fw.write(s+"\n");
                }
                isWritten = true;
            } catch (Exception e) {}
        }
        if (!isWritten) System.out.println(s);
    }    

    /**
     * Interface implementation
     */
    public void watch(String text, int lineNumber, String filename) throws Exception {
        
        // Each matching pattern prints its own line, so text matched by two patterns is reported
        // twice.
        if (text != null && pattern != null)
        for (int i=0; i<pattern.length; i++) {
            
            if (pattern[i]!= null) {
                
                // Exceptions are swallowed, so a failing report never interrupts parsing.
                try {
                   Matcher m = pattern[i].matcher(text);
                   // find() matches anywhere in the text, ignoring case.
                   if (m.find()) {
                      
                       String lastModified = "";
                       // Without a filename the message omits the last-modified time.
                       if (filename != null) {
                           File f = new File(filename);
                           if (f.exists()) {
                                lastModified = ". Last modified "+
                                    new Timestamp(f.lastModified()).toString();
                           }
                       }
                       
                       // The message names the matching expression, the trimmed text, the file and
                       // the line number.
                       println("'"+regex[i]+"' matches '"+text.trim()+"' in file '"+filename+"' line "+lineNumber+
                               lastModified+". System time "+
                               new Timestamp(System.currentTimeMillis()).toString());
                       
                   }
                } catch (Exception e) {}
            }    
        }
        
    }


}
