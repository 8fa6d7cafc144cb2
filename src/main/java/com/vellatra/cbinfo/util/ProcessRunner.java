package com.vellatra.cbinfo.util;

import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.jdaf.global.DefaultEnvironment;
import com.vellatra.jdaf.log.server.JdafLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Helper class for executing processes.
 */
public class ProcessRunner {

    /***** static attributes ******************************************/
    
    private static final JdafLogger logger = new JdafLogger(ProcessRunner.class);
    private static int INITIAL_BUFFER_SIZE = 4096;
        
    /***** attributes **************************************************/
    
    private final int DEFAULT_MAX_RUN_TIME = 120;
    private boolean verbose = false;
    private boolean debug = false;
    private boolean checkForContentType = true;
    /**
     * Every run overwrites these fields, so one instance must not run two commands at once. The
     * output of the previous run is gone once the next run starts.
     */
    private Process proc = null;
    private ByteArrayOutputStream stdOut = null;
    private ByteArrayOutputStream stdErr = null;
    private String stdOutContentType = null;
    private String stdErrContentType = null;
    private Properties defaultEnv = null;
    /**
     * This value is read when a run starts, so a change takes effect on the next run.
     */
    private int outputBufferSize = INITIAL_BUFFER_SIZE;
        
    /***** methods **************************************************/
    
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
    
    /**
     *  DEBUG is almost the same as VERBOSE, but DEBUG also pretty prints stdout.<br/>
     *  VERBOSE and DEBUG does not interfere w/each other.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    
    /**
     * If true, readers (stdOut, stdErr) will read the content header from it's stream data (quick solution for writing code) <br/>
     *  default is true.
     */    
    public void checkAndSkipOutputContentType(boolean check) {
        checkForContentType = check;
    }
    
    /*
     * If true, the default environment is merged into the environment of each executed process.
     */
    public void useDefaultEnvironment(boolean useDefault) throws Exception {
        if (useDefault) {
            defaultEnv = DefaultEnvironment.getInstance();
        } else {
            defaultEnv = null;
        }
    }
         
    /**
     * Splits the command line as the timed overload does and uses the default limit of 120
     * seconds.
     */
    public int run(String cmd, String[] env) throws Exception {        
        String[] cmds = splitStringToArray(cmd);
        return run(cmds,env,DEFAULT_MAX_RUN_TIME);
    }
    
    /**
     *  The timeout (max run time) works like this:<br/>
     *  Does a simple check every 250 ms to see if the process is running beyond maxRunSeconds, and 
     *  if it is then it does a destroy() on the process. If maxRunSeconds is 0 or negative then no timeout check is performed.<br/>
     * <br/>
     * When timeout is reached then an exception is thrown to the caller of this method.<br/>
     */
    public int run (String cmd, String[] env, int maxRunSeconds) throws Exception {
        
        // A quoted part becomes one argument with its quotes removed; see splitStringToArray.
        String[] cmds = splitStringToArray(cmd);
        return run(cmds,env,maxRunSeconds);
    }
    
    /**
     *  (low level run with a command parameter) <br/>
     *  
     *  @return the exit code of the process.
     *  
     */
    public int run(String[] cmd, String[] env, int maxRunSeconds) throws Exception {
        
        long startTime = System.currentTimeMillis();
        // Replaces the first element of the caller's array in place, so the caller sees the
        // canonical name afterwards. An empty command line gives an empty array, which has no
        // first element.
        cmd[0] = FileNames.getCanonicalFilename(cmd[0]);
        proc = null;
        // Fresh buffers for each run, so the getters return only this run's output.
        stdOut = new ByteArrayOutputStream(this.outputBufferSize);
        stdErr = new ByteArrayOutputStream(this.outputBufferSize);
        
        /* merge default environment with environment passed as a argument to the run method */
        if (defaultEnv != null) {
            
            // Where a name appears in both, the caller's entry wins over the default one.
            if (env != null) {
                Properties p1 = toProperties(env);
                Properties p2 = mergeProperties(defaultEnv,p1);
                env = toEnv(p2);
            }
            else {
                // With no caller entries, the process gets exactly the default environment.
                env = toEnv(defaultEnv);
            }            
        }
        
        if (verbose || debug) {
            println("Process:  " + getProcessString(cmd));
        }
        
        /* now execute command */
        if (env != null) proc = Runtime.getRuntime().exec(cmd,env);
        else proc = Runtime.getRuntime().exec(cmd);
        // A reader failure is kept here and rethrown only after the process has been cleaned up.
        Exception e = null;
        int result = 0;
        boolean timeout = false;
        try {
            
            /* run threads so that destination process can generate output without blocking
               The read() operation on input and errorstream can only terminate 
               of the proccess exits.
            */
            StreamReaderThread outThread = new StreamReaderThread(proc.getInputStream(), stdOut);
            StreamReaderThread errThread = new StreamReaderThread(proc.getErrorStream(), stdErr);
            ProcessKiller pk = null;
            // The killer starts before the readers, so its clock runs from just after exec.
            if (maxRunSeconds > 0) {
                pk = new ProcessKiller(proc, maxRunSeconds);
                pk.start();
            }
            // Both pipes must be drained while waitFor blocks. A process that fills an undrained
            // pipe stalls and never exits.
            outThread.start();
            errThread.start();
            
            /* wait for process to exit. will be killed by the ProcessKiller thread if the 
               it runs too long */
            result = proc.waitFor();
            if (pk!=null) {            
                // Check killed() before defuse(). The killer sets the flag before destroying the
                // process, so a kill that ended waitFor is already visible here.
                if (pk.killed()) {
                    logger.warn("ProcessKiller activated on '"+getProcessString(cmd)+"'. Process ran more than " + maxRunSeconds + " seconds.");
                    timeout = true; // so that an exception is thrown after the cleanup in 'finally{}'.
                }
                // Defusing wakes the killer from its 250 ms wait, so the thread ends instead of
                // counting on to the limit.
                pk.defuse();
            }
            
            /* wait for all output and err to be read */            
            outThread.join();
            errThread.join();
            
            /* check for exceptions in the reader threads */
            if (outThread.getException() != null) {e = outThread.getException();}
            // If both readers failed, the stderr exception is the one thrown.
            if (errThread.getException() != null) {e = errThread.getException();}
            // Both stay null when content type checking is off.
            stdOutContentType = outThread.getContentType(); 
            stdErrContentType = errThread.getContentType();
            
            if (verbose || debug) {
                println("Exitcode: " + result);
                println("Elapsed:  " + ((System.currentTimeMillis()-startTime)/1000d) + " seconds");
                if (e!=null) {println("Exception '" + e + "'");}
            }
            
            if (debug) {
                
                /* dump environment */
                if (env != null) {
                    println("*** ENVIRONMENT ***");
                    println("" + toProperties(env));
                }
                
                /* dump stdout */
                println("*** STDOUT (content type is " + stdOutContentType + ") ***");
                
                // Binary output is not logged, because decoded as text it would be unreadable.
                if (!ContentType.isBinary(stdOutContentType)) {
                    if (this.getStdOutAsString() !=null) println(this.getStdOutAsString());                
                }
                else println("No print from binary content");
            }
            
            if (debug || verbose) {
                /* dump stderr */
                if (this.getStdErrAsString() !=null) {
                    println("*** STDERR (content type is " + stdErrContentType + ") ***");
                    
                    if (!ContentType.isBinary(stdErrContentType)) {
                        println(this.getStdErrAsString());                
                    }
                    else println("No print from binary content");
                }
                println("*** END process ************************");
            }
        }
        finally
        {
            /* always do a costly destroy() */
            if (proc != null) {                              
                // This runs on every exit path, including exceptions from waitFor or join. The
                // pipe handles are released and the process is destroyed even then.
                if (proc.getErrorStream()!=null) {proc.getErrorStream().close();}
                if (proc.getInputStream()!=null) {proc.getInputStream().close();}
                if (proc.getOutputStream()!=null) {proc.getOutputStream().close();}
                proc.destroy();
                // Cleared so that close() does not destroy the same process again.
                proc = null;
            }            
        }
                        
        // A reader failure takes precedence over a timeout. A nonzero exit code is never an
        // exception; it is only returned.
        if (e != null) {throw e;}
        if (timeout) {throw new Exception("Process stopped. Process ran more than " + maxRunSeconds + " seconds.");}
        return result;
        
    }
  
    /**
     * Joins the arguments with single spaces, for logging only. Quotes removed by
     * splitStringToArray are not restored, so the result may not split back into the same
     * arguments.
     */
    private String getProcessString(String[] cmd) {
        String s = "";        
        for (int i=0; i < cmd.length; i++) {
            s = s + cmd[i];
            if (i!=cmd.length -1) {s=s+" ";}
        }                
        return s;
    }    
        
    /**
     * Call only after a run, because the buffers are created by run() and dereferenced here.
     * Afterwards the output getters return null.
     */
    public void close() throws IOException {        
                           
        if (proc != null) {proc.destroy();}
        proc = null;
        
        stdOut.reset();
        stdOut.close();
        stdErr.reset();
        stdErr.close();
        stdOut = null;
        stdErr = null;
    }
    
    public int getOutputBufferSize() {
        return this.outputBufferSize;
    }
    /**
     * Sets only the starting capacity for the next run; larger output is still captured in full.
     */
    public void setOutputBufferSize(int outputBufferSize) {
        this.outputBufferSize = outputBufferSize;
    }
    
    public String getStdOutContentType() {
        return this.stdOutContentType;
    }
    public String getStdErrContentType() throws Exception {
        return this.stdErrContentType;
    }
    /**
     * The bytes are decoded with the platform default charset.
     */
    public String getStdOutAsString() throws Exception {
        if (stdOut!=null) {return stdOut.toString();}
        else return null;
    }
    public String getStdErrAsString() throws Exception {
        if (stdErr!=null) {return stdErr.toString();}
        else return null;
    }
    /**
     * toByteArray returns a copy, so changing it does not touch the buffer.
     */
    public byte[] getStdOutAsByteArray() throws Exception {
        if (stdOut!=null) {return stdOut.toByteArray();}
        else return null;
    }
    public byte[] getStdErrAsByteArray() throws Exception {
        if (stdErr!=null) {return stdErr.toByteArray();}
        else return null;
    }
    
    /***** private methods *****************************************************************/
    
    private void println(String s) {
        // Every log line passes through here, so with both flags off nothing is logged.
        if (verbose || debug) {            
            logger.info(s);
        }        
    }
    
    /**
     * Returns a new set and modifies neither input, so the shared default environment stays as it
     * was.
     */
    private Properties mergeProperties(Properties p1, Properties p2) {
        
        Properties p3 = new Properties();
        p3.putAll(p1);
        p3.putAll(p2);  /* nb: properties are overridden by p2 elements with same name */
        return p3;
    }
    /**
     * Splits each entry at the first '=', so "A=b=c" gives key A with value "b=c". Null entries
     * and entries without '=' are dropped, and for a repeated name the last entry wins. A null
     * array gives an empty set.
     */
    private Properties toProperties(String[] env) {
        
        Properties p = new Properties();
        
        for (int i=0; (env != null) && (i<env.length); i++) {            
            String line = env[i];            
            if ((line !=null) && (line.indexOf("=") > -1)) {
                p.setProperty(line.substring(0,line.indexOf("=")) , line.substring(line.indexOf("=")+1));
            }            
        }
        return p;
    }
    /**
     * The order follows the hash table's enumeration, not the original entry order. Only entries
     * set directly in p are included, not defaults chained into it.
     */
    private String[] toEnv(Properties p) {
        
        String[] s = new String[p.size()];        
        int i = 0;
        Enumeration keys = p.keys();
        while (keys.hasMoreElements()) {
            String k = (String)keys.nextElement();
            String v = p.getProperty(k);
            s[i] = k + "=" + v; 
            i++;
        }
        
        return s;
    }
    
    /***** private inner classes *****************************************************************/
    
    private class StreamReaderThread extends Thread {
        
        ByteArrayOutputStream mOut = null;
        InputStream mIn = null;
        Exception exception = null;
        String contentType = null;
        
        /**
         * This is an inner class rather than a static one so that run() can read the enclosing
         * runner's checkForContentType.
         */
        public StreamReaderThread(InputStream in, ByteArrayOutputStream out) {
            mOut = out;
            mIn = new BufferedInputStream(in);
        }
        
        public Exception getException() {
            return exception;
        }
        
        public String getContentType() {
            return contentType;
        }
        
        public void run() {
            try {                
                
                /* read the first bytes to determine content type, and then skip this part of the stream. */
                if (checkForContentType) {
                    // Whatever the guess consumes from the stream is not copied into the output
                    // buffer.
                    contentType = ContentType.guessContentTypeFromStreamAndSkipHeader(mIn);
                }

                /* now read stream normally */
                byte[] rbuf = new byte[4096];
                int read = 0;
                // Copies until end of stream. An exception ends the copy and is kept for the
                // runner to rethrow; the bytes read so far stay in the buffer.
                while ((read = mIn.read(rbuf,0,rbuf.length)) != -1) {
                    mOut.write(rbuf,0,read);                    
                }
            }
            catch (Exception e) {
                exception = e;
            }
        }
    }
    
    /**
     * Destroys the process when the time limit is exceeded, unless defused first.
     */
    private static class ProcessKiller extends Thread {

        // Flag indicating the thread is ticking.
        private volatile boolean ticking = true;

        // Flag indicating that the process was killed.
        private volatile boolean killed = false;

        private volatile long timeInMillis = 0;
        private final Process victim;

        private static final long maxSleepTime = 250;

        public ProcessKiller(Process victim, long timeInSeconds) {
            // The seconds arrive as a long, so the multiplication cannot overflow int. For
            // example, 120 becomes 120000.
            this.timeInMillis = timeInSeconds*1000;
            this.victim = victim;
        }

        public void run() {
            synchronized (this) {
                try {
                    // The limit counts from when this thread starts, not from the call to run().
                    long startTime = System.currentTimeMillis();
                    do {
                        wait(maxSleepTime); // avoid spurious wakeups
                    } while (ticking && ((System.currentTimeMillis() - startTime) < timeInMillis));
                }
                catch (InterruptedException ex) {
                    logger.error("ProcessKiller thread was interrupted -- this shouldn't happen");
                }
            }
            // Still ticking means the wait ended without defuse(), either at the limit or by an
            // interrupt. In both cases the process is destroyed.
            if (ticking) { // we timed out
                // Set before destroy(), so the runner, woken when the process ends, already sees
                // it.
                killed = true;
                victim.destroy();
            }
        }

        /**
         * Synchronized because notifyAll needs the monitor that run() waits on.
         */
        public synchronized void defuse() {
            ticking = false;
            notifyAll(); // wake me up
        }
        
        public boolean killed() {
            return this.killed;
        }

    } // end of ProcessKiller class    
    
    /**
     * Splits on single spaces only; tabs stay inside arguments. Double or single quotes keep
     * spaces together, are removed, and the closing quote ends the argument. For example, a "b c"d
     * gives [a, b c, d] and QUERY_STRING="x y" gives [QUERY_STRING=x y]. Inside one kind of quote
     * the other is literal, and there are no escapes. An unterminated quote takes the rest of the
     * string, and an empty quoted token adds nothing.
     */
    private String[] splitStringToArray(String str) {
        
        ArrayList l = new ArrayList();
        boolean instring    = false;
        String nextarg      = "";
        char stringchar     = '"';           
        
        int s = str.length();
        for (int i=0; i < s ; i++) {
            
            char c = str.charAt(i);            
            if (instring) {
                if (c==stringchar) {
                    instring = false;
                    if (nextarg.length()>0) {l.add(nextarg);}
                    nextarg="";                    
                } else {
                    nextarg = nextarg + c;
                }
            }
            else if (c=='"') {                
                instring = true;                
                stringchar = c;
            }
            else if (c=='\'') {
                instring = true;
                stringchar = c;
            }
            else if (c ==' ') {                
                if (nextarg.length()>0) {
                    l.add(nextarg);
                }
                nextarg="";
                
            }
            else {   
                nextarg = nextarg + c;
            }            
        }        
        if (nextarg.length()>0) {l.add(nextarg);}
        String[] r = new String[l.size()];
        for (int i=0; i < l.size(); i++) {
            r[i] = (String)l.get(i);
        }
        return r;
    }
        
    /***** MAIN program  *************************************************************************/
    
    public static void main(String[] args) throws Exception {
        
        ProcessRunner runner = new ProcessRunner();
        runner.setVerbose(true);
        runner.setDebug(true);

        /* three tests below :
        
           1: using shell commands requires explicit use of a shell 'sh' (on solaris) or 'cmd' (on windows)
              or a shell command file.
           2: calling mapserver directly if expensive 'fork' of a huge process (that allocates original allocated heap 
              and not only used heap). but mapserver doesn't accept the standard CGI URL standard with '?',
              but should be done using 'command line processing' as explained in mapserver doc and this example:
              mapserv QUERY_STRING="\"map=c:\temp\temp.map&mode=map&map_size=1000+1000\""
           3: in this sample, the mapserver process requires access to some env vars, and even though an
              OS default environment is likely, and even though the mapserver is executed using an explicit
              .exe, you still have to set environment variables 'explicitly' for mapserver to be able to run.
              Otherwise it won't fail, but the result image is likely to be bad (like destination fonts fail for example)
        */
        
        String[] env    = { 
                "PROJ_LIB=F:\\cbkort\\app\\proj\\nad",
                "PGPASSWORD=<password>"
        };
                
        String[] cmd    = {            			
            // 0: test for network job (needs access to network)
			"f:\\app\\wget\\wget.exe --timeout=1 --tries=1 www.host.example",
            // 1:
			"f:\\cbkort\\App\\MapServer\\v4.0_CB_Patchlevel_1g\\mapserv.exe QUERY_STRING=\"map=f:\\cbkort\\sites\\demokort\\wwwroot\\WEB-INF\\tmp\\demoprofil.map&template=f:\\cbkort\\sites\\demokort\\wwwroot\\WEB-INF\\tmp\\mapserver.html&map_redpoint_data=f:\\cbkort\\sites\\demokort\\wwwroot\\WEB-INF\\tmp\\redpoint45661&distancebox_points=0+0&mode=browse&gui_mapsize_selected=0&gui_zoom=2&page=content&mapwidth=300&imgxy=150+150&map_redpoint_status=default&imgbox=-1+-1+-1+-1&ipaddr=127.0.0.1&distancebox_y=100&distancebox_x=100&profile=demoprofil&imgsize=300+300&gui_tool_selected=0&gui_zoom_selected=2&zoomsize=1&gui_distancetool=true&gui_map_selected=0&gui_mapsize=0&imgext=720498.449111+6184658.449111+720821.550889+6184981.550889&map_size=300+300&sessionid={666D83FF-B167-259A-7FF9-000FE1F1EB1D}&mapext=720297.89981895+6184457.89981895+721022.10018105+6185182.10018105&gui_map=1&zoomdir=0&layers=dtkskaerm&gui_tool=0\"",            			
            // 2:
            "d:\\bat\\kms.bat",                             /* ordinary beginner mistake */
            // 3:
            "f:\\app\\perl\\bin\\perl.exe d:\\bat\\kms.pl",	/* test for perl */
            // 4:
            "ping www.host.example",                           /* test for ping (returns an error code because remote host not remote or net */
            // 5:
            "tracert www.host.example",                        /* test for tracert (returns an error code because remote host not remote or net */
            // 6:
            "cmd /c dir c:\\ /s /b",                    /* test for win cmd executions */
        	// 7:
            "cmd /c c:\\misc\\unixbin\\tar -czf \\temp\\x.tgz /",
        	// 8:
        	"\"c:\\Program Files\\PostgreSQL\\8.0\\bin\\psql.exe\" -U dbuser -f c:\\temp\\test.sql dbuser",
        	// 9: (test is arguible)
        	"C:\\users\\user1\\mapserver_4.4\\mapserver-4.4.0\\dist\\mapserv QUERY_STRING=\"map=C:\\users\\user1\\mapserver_4.4\\mapserver-4.4.0\\dist\\test\\test.map&mode=map\"",
        	
        	/*****    LINUX COMMANDOs *********************************************************/
        	
        	// 10: test for linux.
        	"nslookup www.host.example",
        	// 11: test for linux.
        	"/usr/local/mapserver/v44_CBP_1a/bin/mapserv QUERY_STRING=\"map=test.map&mode=map&map_size=800+800\"",
        	// 12: test for linux.
        	"/home/httpd/kortdemo/cgi-bin/msbig \"QUERY_STRING=map=/home/httpd/kortdemo/tmp/comxbig.map&mapext=669608.1869858896+6159442.77482275+676318.1869858896+6166152&map_size=10000+10000&mode=map&map_credits_maxscale=1&mode=map\"",
        	// 13: test for 20 sec sleep
        	"sleep 20",
            // 14: test for 200 sec sleep (exceeds the default max run time)
        	"sleep 200",
        	// 15: test for env dump
        	"env",
        };
                
        // Index into cmd. A first program argument replaces the default of 12.
        int i1 = 12;
        if (args.length >=1) {
            i1 = Integer.parseInt(args[0]);
        }
                
        /* determine operating system */
        String osname = System.getProperty("os.name","");
        String osver  = System.getProperty("os.version","");
        System.out.println("Running on " + osname + " version " + osver);
        
        /* test normal readings, with the default timeout */            
        runner.useDefaultEnvironment(true);
        // Uses the default limit, so entry 14 (sleep 200) ends in the timeout exception.
        runner.run(cmd[i1], env);               
        byte[] stdout = runner.getStdOutAsByteArray();
        
        /* test reading of stdout as a collection of bytes */            
        File x = new File("stdout.xxx");
        // The raw stdout bytes go to stdout.xxx in the working directory.
        OutputStream os = new FileOutputStream(x);
        os.write(stdout);
        os.close();
        System.out.println("stdout.xxx writen");            
        
        /* close */
        runner.close();
    }
}
