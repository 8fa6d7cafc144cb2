/*
 * Logs source lines whose text matches one of the configured regular expressions, along with the
 * file name and line number where they occur. The constructor compiles each expression
 * case-insensitively, and watch tests every compiled pattern against a line. println appends each
 * report to the log file, or prints it to standard output when no file is set or writing fails.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.jdaf.xml.TextWatchInterface;

import java.io.File;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextWatcher implements TextWatchInterface
{
   private String[] regex = null;
   /**
    * Holds null where the source expression is null, empty or does not compile, and such entries
    * are skipped. regex keeps the source text so it can be named in the report.
    */
   private Pattern[] pattern = null;
   private String logFilename = null;

   public TextWatcher(String[] regexSource, String logFilename)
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
                  println("Error: Compiling '" + regex[i] + "' causes " + e);
               }
            }
         }
      }
   }

   private void println(String s)
   {
      s = "[TextWatch] " + s;
      boolean isWritten = false;
      // The file is opened in append mode for every message, so reports from many calls accumulate
      // in it.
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
         {
         }
      }
      if (isWritten == false)
      {
         System.out.println(s);
      }
   }

   public void watch(String text, int lineNumber, String filename) throws Exception
   {
      if (text != null && pattern != null)
      {
         for (int i = 0; i < pattern.length; i++)
         {
            if (pattern[i] != null)
            {
               // An error for one pattern is swallowed, so the other patterns are still checked.
               try
               {
                  Matcher m = pattern[i].matcher(text);
                  // find looks for the expression anywhere in the line, not only for a match of
                  // the whole line.
                  if (m.find())
                  {
                     // Each matching pattern writes its own report. The report names the
                     // expression, the trimmed line, the file and the line number, plus the file's
                     // last modified time when the file exists and the current system time.
                     String lastModified = "";
                     if (filename != null)
                     {
                        File f = new File(filename);
                        if (f.exists())
                        {
                           lastModified = ". Last modified " + new Timestamp(f.lastModified()).toString();
                        }
                     }

                     println("'" + regex[i] + "' matches '" + text.trim() + "' in file '" + filename + "' line "+ lineNumber + lastModified 
                                + ". System time " + new Timestamp(System.currentTimeMillis()).toString());
                  }
               } catch (Exception e)
               {
               }
            }
         }
      }
   }
}
