/*
 * Returns the last N lines of the current server log that match an optional filter, split into
 * columns, together with the matching-line count and the total-line count. The file is read twice.
 * countMatchingLines first counts the matches, then readLogLines skips the leading matches beyond
 * N and turns the rest into rows through addLogLine. The result wraps the rows and both counts in
 * one composite.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.LineFilter;
import com.vellatra.jdaf.log.pub.Log2File;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class SystemSpatialMapLog extends SystemRequest 
{
   /**
    * Index in the joined "date time" string where the separator before fractional seconds is
    * expected.
    */
   private final static int FRACTIONALSECSPOINT = 19;
   
   @Override
   public PCollection execute(SimpleRequest req) throws java.lang.Exception
   {
      String filter = null;
      
      Log2File log = GlobalRessources.getInstance().getServerLog();
      // Before the server log exists, the request returns an error result instead of rows.
      if (log == null)
         return SystemJDAFResult.newJDAFError("Log file not yet available");
      // Input column 0 is the number of trailing matching lines wanted; column 1 is the optional
      // filter text, left null when absent.
      long lastlines = req.getInput().toRow().column(0).toLong();
      if (!req.getInput().toRow().column(1).isNull())
         filter = req.getInput().toRow().column(1).toString();
      
      ColumnMetadata[] cm = {new ColumnMetadata("Seq.", 4),
                             new ColumnMetadata("Time", 5), 
                             new ColumnMetadata("JDAF sessionid", 5), 
                             new ColumnMetadata("JDAF request seq. no.", 5),
                             new ColumnMetadata("Thread id", 5),
                             new ColumnMetadata("Origin", 5), 
                             new ColumnMetadata("Info 1", 5), 
                             new ColumnMetadata("Info 2", 5),
                             new ColumnMetadata("Elapsed", 5), 
                             new ColumnMetadata("Stack trace", 5), 
                             new ColumnMetadata("Level", 5)};
      RowMetadata rm = new RowMetadata("SpatialMap Log", cm); 
      RowList rl = rm.createRowList();
      String logfile = log.getLastFilename();
      LineFilter lfilter = new LineFilter(filter);
      MutableLong matching = new MutableLong();
      MutableLong total = new MutableLong();
      readLogLines(logfile, lastlines, lfilter, matching, total, rl);
      // The composite is ordered as rows, then the matching count, then the total line count.
      PComposite pc = SystemUtils.PCompositeTriplet(rl, new Column(matching.get()), new Column(total.get()));
      return new SystemJDAFResult(pc);
   }
   

   /**
    * Fills rl with the last lastlines matching lines and stores counts in the two holders. After
    * the call, matching holds every matching line in the file (skipped ones included), and total
    * holds the number of lines read.
    */
   private static RowList readLogLines(String logfile, long lastlines, LineFilter filter, MutableLong matching, MutableLong total, RowList rl)throws IOException
   {
      // The first pass only counts matches, so the skip count is known before any row is built.
      // For example, with 100 matches and lastlines 10, the first 90 matches are skipped.
      long count = countMatchingLines(logfile, filter);
      long skiplines = 0;
      if (count > lastlines)
         skiplines = count - lastlines;
      else
         skiplines = 0;
      File f = new File(logfile);
      // If the file is missing here, the FileNotFoundException from FileReader propagates to the
      // caller, even though the counting pass returned 0 for it.
      BufferedReader reader = new BufferedReader(new FileReader(f));
      long totallines = 0;
      long matchinglines = 0;
      try
      {
         String line;
         // Skip lines
         while (skiplines > 0 && (line = reader.readLine()) != null) 
         {
            totallines++ ;
            if (filter.matches(line))
            {
               skiplines--;  
               matchinglines++;
            }
         }
         // Read remaining log lines 
         while ((line = reader.readLine()) != null) 
         {
            totallines++ ;
            if (filter.matches(line)) 
            {
               // The row gets the physical line number in the file, not the position among
               // matches.
               addLogLine(totallines, rl, line);
               matchinglines++;
            }
         }
      } 
      finally 
      {
         if (reader != null) 
            reader.close();
      }
      total.set(totallines);
      matching.set(matchinglines);
      return rl;
   }
      

   /**
    * Returns 0 when the file cannot be opened. On a read error it prints the stack trace and
    * returns the count reached so far.
    */
   private static long countMatchingLines(String logfile, LineFilter filter)throws IOException
   {
      File f = new File(logfile);
      BufferedReader reader;
      try
      {
         reader = new BufferedReader(new FileReader(f));
      }
      catch (FileNotFoundException e)
      {
         return 0;
      }
      long count = 0;
      try 
      {
         try 
         {
            String line;
            while ((line = reader.readLine()) != null) 
            {
               if (filter.matches(line)) 
                  count++ ;
            }
         } 
         finally 
         {
            reader.close();
         }
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      return count;
   }

   private static void addLogLine(long lineno, RowList rl, String line)
   {
      int logfields = rl.getMetadata().size();
      // With delimiters returned as tokens, two ";" tokens in a row reveal an empty field, which
      // plain tokenizing would drop.
      StringTokenizer t = new StringTokenizer(line, ";", true);
      Row r = rl.createRow();
      r.column(0).set(lineno); // Line no
      // Date and time is concatenated in one column of type String
      String date = "";
      String time = "";
      // The first field is the date and the third token is the time. The second and fourth tokens
      // are consumed as the separators after them.
      if (t.hasMoreTokens()) 
         date = t.nextToken();
      if (t.hasMoreTokens()) 
         t.nextToken();
      if (t.hasMoreTokens()) 
         time = t.nextToken();
      if (t.hasMoreTokens()) 
         t.nextToken();
      StringBuilder datetime = new StringBuilder().append(date).append(' ').append(time);     // Date and time
      // For a 10-character date plus a space, index 19 is the character right after hh:mm:ss. A
      // value such as "hh:mm:ss:SSS" then becomes "hh:mm:ss.SSS".
      if (datetime.length() > FRACTIONALSECSPOINT && 
           datetime.charAt(FRACTIONALSECSPOINT) == ':') 
         datetime.setCharAt(FRACTIONALSECSPOINT,'.');      
      r.column(1).set(datetime.toString());
      // Process all other columns
      for (int i=2; t.hasMoreTokens() && i < logfields; i++)
      {
         String e = t.nextToken();
         // A non-delimiter token is a field value, and the ";" after it is consumed. A ";" token
         // in this position means the field was empty, so "" is stored.
         if (!e.equals(";"))
         {
            if (t.hasMoreTokens()) 
               t.nextToken(); // Ignore
         }
         else
            e = "";
         r.column(i).set(e);
      }
   }   

}
