/*
 * Logs a line whenever the name of a file being loaded, removed or not found matches one of the
 * configured regular expressions. The constructor compiles each expression case-insensitively.
 * watch tests every compiled pattern against the file name and, for each match, writes the status,
 * the name, the file's last modified time when the file exists, and the current time. Lines are
 * appended to the given log file, or printed to standard output when no file name is set or
 * writing fails.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.jdaf.xml.FileWatchInterface;

import java.io.File;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileWatcher implements FileWatchInterface
{
   /**
    * Parallel to pattern: entry i of both arrays comes from entry i of the source array.
    */
   private String[] regex = null;
   /**
    * An entry stays null when its source is null, empty or fails to compile, and watch skips it.
    */
   private Pattern[] pattern = null;
   private String logFilename = null;
   
   public FileWatcher(String[] regexSource, String logFilename)
   {
      this.logFilename = logFilename;
      if (regexSource != null && regexSource.length > 0)
      {
         regex = new String[regexSource.length];
         pattern = new Pattern[regexSource.length];
         for (int i = 0; i < regexSource.length; i++)
         {
            regex[i] = regexSource[i];
            if (regex[i] != null && regex[i].equals("") == false)
            {
               try
               {
                  pattern[i] = Pattern.compile(regex[i], Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
               } catch (Exception e)
               {
                  // A compile error is logged and does not stop the remaining expressions from
                  // being compiled.
                  println("Error: Compiling '" + regex[i] + "' causes " + e);
               }
            }
         }
      }
   }
   
   /**
    * Opens the log file in append mode for each message, so lines from many calls accumulate. Any
    * error while writing falls back to standard output.
    */
   private void println(String s)
   {
      s = "[FileWatch] " + s;
      boolean isWritten = false;
      if (logFilename != null && logFilename.equals("") == false)
      {
         try
         {
            File f = new File(logFilename);
            try (FileWriter fw = new FileWriter(f, true))
            {
               fw.write(s + "\n");
            }
            isWritten = true;
         } catch (Exception e)
         {}
      }
      if (isWritten == false)
      {
         System.out.println(s);
      }
   }

   public void watch(String filename, int status) throws Exception
   {
      if(filename != null && pattern != null)
      {
         // Every matching pattern writes its own line, so a name matched by two expressions is
         // logged twice.
         for (int i = 0; i < pattern.length; i++)
         {
            if (pattern[i] != null)
            {
               // A failure for one pattern is swallowed, so the remaining patterns are still
               // checked.
               try
               {
                  Matcher m = pattern[i].matcher(filename);
                  if (m.find())
                  {
                     String lastModified = "";
                     if (filename != null)
                     {
                        File f = new File(filename);
                        if (f.exists())
                        {
                           lastModified = ". Last modified " + new Timestamp(f.lastModified()).toString();
                        }
                     }
                     String statusText = "";
                     // Status 1 means loading, 2 removing and 3 not found; any other value leaves
                     // the prefix empty.
                     switch (status)
                     {
                        case 1:
                           statusText = "Loading  ";
                           break;
                        case 2:
                           statusText = "Removing ";
                           break;
                        case 3:
                           statusText = "Not found ";
                           break;
                     }
                     println(statusText + "'" + filename.trim() + "'" + lastModified + ". System time "
                                            + new Timestamp(System.currentTimeMillis()).toString());
                  }
               } catch (Exception e)
               {
               }
            }
         }
      }
   }
}
