package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.cbinfo.servlet.adminservlet.LineFilter;
import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.output.XMLOutputter;
import org.w3c.dom.Node;

/**
 * Static helpers for date strings, directory listings and text file reads used by the system
 * requests. The private constructor keeps it from being instantiated.
 */
public class SystemUtils
{
    private SystemUtils() {}

    //2013-02-11 15:50:40 -----------------------------------------
    public static final SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    //2013-02-11 15:50 --------------------------------------------
    public static final SimpleDateFormat iso8601mins = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    //2013-02-11_1550 ---------------------------------------------
    public static final SimpleDateFormat iso8601minscompact = new SimpleDateFormat("yyyy-MM-dd_HHmm");

    //2013-02-11 --------------------------------------------------
    public static final SimpleDateFormat iso8601date = new SimpleDateFormat("yyyy-MM-dd");

    //2013-02-11 18:30:27.119 -------------------------------------
    public static final SimpleDateFormat iso8601milli = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    //the formatters are shared, so each use holds the formatter's lock.
    private static String formatLocked(SimpleDateFormat fmt, Date date)
    { synchronized (fmt) { return fmt.format(date); } }

    //returns a date string in the iso8601 format ("2013-02-11 15:50:40").
    public static String iso8601()
    { return iso8601(System.currentTimeMillis()); }

    //returns a date string in the iso8601 format ("2013-02-11 15:50:40").
    public static String iso8601(Date date)
    { assert date != null;
      // The assert is checked only when assertions are enabled.
      return formatLocked(iso8601, date); }

    //returns a date string in the iso8601 format ("2013-02-11 15:50:40").
    public static String iso8601(long millis)
    { return formatLocked(iso8601, new Date(millis)); }

    //returns a date string in the iso8601 format ("2014-02-11 18:50").
    public static String iso8601mins()
    { return iso8601mins(System.currentTimeMillis()); }

    //returns a date string in the iso8601 format ("2014-02-11 18:50").
    public static String iso8601mins(Date date)
    { assert date != null;
      return formatLocked(iso8601mins, date); }

    //returns a date string in the iso8601 format ("2014-02-11 18:50").
    public static String iso8601mins(long millis)
    { return formatLocked(iso8601mins, new Date(millis)); }

    //returns a date string in the iso8601 format with hours and mins only, no spaces, for use in file names (e.g. "2014-02-11_1850").
    public static String iso8601minscompact()
    { return iso8601minscompact(System.currentTimeMillis()); }

    //returns a date string in the iso8601 format with hours and mins only, no spaces, for use in file names (e.g. "2014-02-11_1850").
    public static String iso8601minscompact(long millis)
    { return formatLocked(iso8601minscompact, new Date(millis)); }

    //returns a date string in the iso8601 format with hours and mins only, no spaces, for use in file names (e.g. "2014-02-11_1850").
    public static String iso8601minscompact(Date date)
    { assert date != null;
      return formatLocked(iso8601minscompact, date); }

    //returns a date string in the iso8601 format, only with date part (e.g. "2013-02-11").
    public static String iso8601date()
    { return formatLocked(iso8601date, new Date(System.currentTimeMillis())); }

    //returns a date string in the iso8601 format, only with date part (e.g. "2013-02-11").
    public static String iso8601date(Date date)
    { assert date != null; return formatLocked(iso8601date, date); }

    //returns a date string in the iso8601 format, only with date part (e.g. "2013-02-11").
    public static String iso8601date(long millis)
    { return formatLocked(iso8601date, new Date(millis)); }

    //returns a date string in the iso8601 format ("2013-02-11 15:50:40.119").
    public static String iso8601milli()
    { return iso8601milli(System.currentTimeMillis()); }

    //returns a date string in the iso8601 format ("2013-02-11 15:50:40.119").
    public static String iso8601milli(Date date)
    { assert date != null;
      return formatLocked(iso8601milli, date); }

    //returns a date string in the iso8601 format ("2013-02-11 15:50:40.119").
    public static String iso8601milli(long millis)
    { return formatLocked(iso8601milli, new Date(millis)); }

    //returns the node as indented XML text (UTF-8).
    public static String formatNode(Node node) throws IOException, UnsupportedEncodingException
    {
      assert node != null;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      XMLOutputter outputter = new XMLOutputter();
      outputter.setIndent("  ");
      outputter.setNewlines(true);
      // Whitespace-only text is dropped and text is trimmed, so the two-space indentation replaces
      // the layout of the source.
      outputter.setTrimAllWhite(true);
      outputter.output(XMLTools2.getJDOMElement(node),baos);
      // Decoding as UTF-8 matches the XMLOutputter default output encoding.
      String s = baos.toString("UTF-8");
      baos.close();
      return s;
    }   

    //true if more than one jar in the lib directory starts with the given prefix (case-insensitive).
    public static boolean duplicateJar(String prefix) throws Exception
    {
      assert prefix != null;
      CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
      String libDir = param.getLocalStringValue("cbinfo.webinf.dir") + File.separator + "lib";
      File dir = new File(libDir);
      File[] f = dir.listFiles();
      int count = 0;
      prefix = prefix.toLowerCase();
      // A missing or unreadable lib directory gives null from listFiles; the loop is skipped and
      // the result is false.
      for (int i=0;f!=null && i<f.length;i++)
      { if (!f[i].isFile()) continue;
        String s = f[i].getName();
        if (!s.endsWith(".jar")) continue;
        // indexOf == 0 is a prefix test on the lowercased name, but the ".jar" test above is
        // case-sensitive. Example: "cbinfo-a.jar" and "CBInfoUtil.jar" both match "cbinfo", so
        // count is 2 and the result is true.
        if (s.toLowerCase().indexOf(prefix)== 0) count++;
      }
      return count > 1;
    }

    /* deletes files with an optional filter.
       @param dirname the directory to read
       @param filter the filename filter or null
    */  

    public static void deleteFiles(String dirname, FilenameFilter filter) throws Exception
    {
      assert dirname != null;
      CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
      String dirName2 = FileNames.getAbsFilename(param,"cbinfo.wwwroot.dir",dirname);
      File dir = new File(dirName2);
      File[] f = filter==null? dir.listFiles(): dir.listFiles(filter); 
      // A missing or unreadable directory deletes nothing and raises no error.
      if (f==null) return;
      for (int i=0;i<f.length;i++)
      { if (!f[i].isFile()) continue;
        // The result of delete is not checked, so a file that cannot be removed is left in place
        // without notice.
        f[i].delete();
      }
    }

    /* reads files.
       @param dirname the directory to read

       This directory to read must be in the appl directory, such as "bin" or "bin/system" or "logs".
    */  

    public static SystemJDAFResult applDirectoryToSystemJDAFResult(String dirname) throws Exception
    { assert dirname != null;
      return applDirectoryToSystemJDAFResult(dirname,null); }

    /* reads files with an optional filter.
       @param dirname the directory to read
       @param filter the filename filter or null

       This directory to read must be in the appl directory, such as "bin" or "bin/system" or "logs".
    */  

    public static SystemJDAFResult applDirectoryToSystemJDAFResult(String dirname, FilenameFilter filter) throws Exception
    {
      assert dirname != null;
      CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
      // The relative name is resolved against cbinfo.wwwroot.dir before listing, so the error
      // message shows the resolved path.
      dirname = FileNames.getAbsFilename(param,"cbinfo.wwwroot.dir",dirname);
      RowList rl = directoryToRowList(dirname,filter);
      if (rl == null) return SystemJDAFResult.newJDAFError("Unable to read directory \"" + dirname + "\"");
      return new SystemJDAFResult(rl);
    }

    /* reads files.
       @param dirname the directory to read
   
       This directory to read must be in the appl directory, such as "bin" or "bin/system" or "logs".
    */  


    public static RowList applDirectoryToRowList(String dirname) throws Exception
    { assert dirname != null;
      return applDirectoryToRowList(dirname,null); }

    /* reads files with an optional filter.
       @param dirname the directory to read
       @param filter the filename filter or null
   
       This directory to read must be in the appl directory, such as "bin" or "bin/system" or "logs".
    */  

    public static RowList applDirectoryToRowList(String dirname, FilenameFilter filter) throws Exception
    {
      assert dirname != null;
      CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
      dirname = FileNames.getAbsFilename(param,"cbinfo.wwwroot.dir",dirname);
      return directoryToRowList(dirname,filter);
    }

    /* reads files.
       @param dirname the directory to read
    */  

    public static SystemJDAFResult directoryToSystemJDAFResult(String dirname) throws Exception
    { assert dirname != null;
      return directoryToSystemJDAFResult(dirname,null); }

    /* reads files with an optional filter.
       @param dirname the directory to read
       @param filter the filename filter or null
    */  

    public static SystemJDAFResult directoryToSystemJDAFResult(String dirname, FilenameFilter filter) throws Exception
    {
      assert dirname != null;
      RowList rl = directoryToRowList(dirname,filter);
      if (rl == null) return SystemJDAFResult.newJDAFError("Unable to read directory \"" + dirname + "\"");
      return new SystemJDAFResult(rl);
    }

    /* reads files.
       @param dirname the directory to read
    */  

    public static RowList directoryToRowList(String dirname) throws Exception
    { assert dirname != null;
      return directoryToRowList(dirname,null); }

    /* reads files with an optional filter.
       @param dirname the directory to read
       @param filter the filename filter or null
    */  

    public static RowList directoryToRowList(String dirname, FilenameFilter filter) throws Exception
    {
      assert dirname != null;
      File dir = new File(dirname);
      File[] f = filter!=null? dir.listFiles(filter): dir.listFiles();
      // null, not an empty list, means the path is not a readable directory; the callers turn it
      // into an error result. An existing empty directory gives an empty RowList.
      if (f==null) return null;
      ColumnMetadata[] cm = {new ColumnMetadata("Filename", 5),
                                  new ColumnMetadata("Size", 4),
                                  new ColumnMetadata("Date", 5),
                                  };
      RowMetadata rm = new RowMetadata("directory listing",cm);
      RowList rl = rm.createRowList();
      String dirprefix = AdminServletUtils.externalizePathName(dirname);
      for (int i=0;i<f.length;i++)
      { if (!f[i].isFile()) continue;
        String filename = f[i].getName(); 
        // Each row holds the externalized directory path, '/', and the name, then the size in
        // bytes and the modification time as "yyyy-MM-dd HH:mm:ss". Rows follow the order
        // listFiles returns.
        RowListUtils.addRow(rl,dirprefix + '/' + filename, f[i].length(), iso8601(f[i].lastModified())); 
      }
      
      return rl;
    }

    /* Returns the contents of a text-like file as a StringBuilder.
       No file filtering is done.

       about memory
       if the file is to big, just skip the rest.

       @param textfile the name of the text file
       @return a string suitable for display
    */

    public static StringBuilder readTextFile(String textfile) throws FileNotFoundException, IOException
    { 
      assert textfile != null;
      // The cast selects the String-filter overload; a bare null would be ambiguous with the
      // StringBuilder overload.
      return readTextFile(textfile,(String)null); 
    }

    /* Returns the contents of a text-like file as a StringBuilder.

       about memory
       if the file is to big, just skip the rest.

       @param textfile the name of the text file
       @param filter a regex (if not null), tested against each input line
       @return a string suitable for display
    */

    public static StringBuilder readTextFile(String textfile, String filter) throws FileNotFoundException, IOException
    { assert textfile != null;
      return readTextFile(textfile,filter,new StringBuilder()); }

    /* Returns the contents of a text-like file as a StringBuilder.
       No file filtering is done.

       about memory
       if the file is to big, just skip the rest.

       @param textFile the name of the text file
       @param sb the StringBuilder to be appended
       @return a string suitable for display
    */

    public static StringBuilder readTextFile(String textFile, StringBuilder sb) throws FileNotFoundException, IOException
    {
      assert textFile != null;
      assert sb != null;
      return readTextFile(textFile,null,sb);
    }
    
    /* Returns the contents of a text-like file as a StringBuilder.

       We return the empty stringbuilder on error.

       about memory
       You should be ready for memory. Indeed, we check if memory is an issue while reading the text -- but it might be too late.

       @param textFile the name of the text file
       @param filter a regex (if not null), tested against each input line
       @param sb the StringBuilder to be appended
       @return a string suitable for display
    */

    public static StringBuilder readTextFile(String textFile, String filter, StringBuilder sb)
    {
      assert textFile!= null;
      assert sb != null;
      // The line count is not wanted here, so a throwaway MutableLong takes it.
      return readTextFile(textFile,filter,new MutableLong(),sb);
    }

    /* Returns the contents of a text-like file as a StringBuilder.
       We return the empty stringbuilder on error.

       @param linesread will be set to the number of lines read or -1 if the file does not exist
    */

    public static StringBuilder readTextFile(String textFile, String filter, MutableLong linesread)
    { 
      assert textFile!= null;
      assert linesread != null;
      return readTextFile(textFile,filter,linesread,new StringBuilder());
    }

    /* Returns the contents of a text-like file as a StringBuilder.

       We return the empty stringbuilder on error.

       about memory
       You should be ready for memory. Indeed, we check if memory is an issue while reading the text -- but it might be too late.

       @param textFile the name of the text file
       @param filter a regex (if not null), tested against each input line
       @param linesread will be set to the number of lines read, or -1 if no file
       @param sb the StringBuilder to be appended
       @return a string suitable for display
    */

    public static StringBuilder readTextFile(String textfile, String filter, MutableLong linesread, StringBuilder sb)
    { 
      assert textfile != null;
      assert linesread != null;
      assert sb != null;

      // if we have little free memory, we stop
      final int memfraction = 4;
      
      LineFilter lfilter = new LineFilter(filter);
      
      File f = new File(textfile);
      // linesread starts at -1, so a file that cannot be opened leaves it at -1 and returns sb
      // unchanged. A file that opens always ends with the count of kept lines, even 0.
      linesread.set(-1);

      // the text read is limited to a fraction of the free memory
      long maxsize = Runtime.getRuntime().freeMemory() / memfraction;
      
      BufferedReader reader; 
      // FileReader decodes with the platform default charset.
      try
      { reader = new BufferedReader(new FileReader(f));
      } catch (FileNotFoundException e) { return sb; }
      long nlines = 0;
      // The budget is a quarter of the free heap at call time: 400 MB free gives maxsize 100 MB,
      // about 50 million chars. Each kept line adds 2 per char plus 2, so "abc" adds 2*3+2 = 8.
      long approxsize = 0;  // in characters, 2 bytes each
      try
      { try
        { String line; 
          // The size test runs after readLine, so the line read once the budget is reached is
          // dropped. Only text appended by this call counts against the budget, not what sb
          // already held.
          while ((line=reader.readLine()) != null && approxsize < maxsize)
          { 
            // Lines rejected by the filter add neither to approxsize nor to nlines, so linesread
            // counts kept lines, not lines in the file.
            if (!lfilter.matches(line)) continue;
            sb.append(line);
            sb.append('\n');
            // estimate 2 bytes per char, plus 2 for the last \n
            approxsize += 2 * line.length() + 2; 
            nlines++;
          }
          // The marker goes after the kept text whenever the budget was reached.
          if (approxsize >= maxsize) sb.append("\n\n\nFILE TOO LARGE -- TRUNCATED\n"); 

        }finally { reader.close(); }
      }catch (IOException e) { e.printStackTrace(); }
      // After an IOException the stack trace is printed, the text kept so far stays in sb, and
      // linesread is the count up to that point.
      linesread.set(nlines);

      return sb;
    }




    /**
     * Wraps both collections into one composite, first before second.
     */
    public static PComposite PCompositePair(PCollection first, PCollection second)
    {
      PComposite pc = new PComposite();
      pc.add(first);
      pc.add(second);
      return pc;
    }

    /**
     * Wraps the three collections into one composite in argument order.
     */
    public static PComposite PCompositeTriplet(PCollection first, PCollection second, PCollection third)
    {
      PComposite pc = new PComposite();
      pc.add(first);
      pc.add(second);
      pc.add(third);
      return pc;
    }

}
