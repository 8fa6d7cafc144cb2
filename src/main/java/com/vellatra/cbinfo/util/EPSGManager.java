/*
 * Loads EPSG codes and their definitions from a text file into an in-memory row list, and looks up
 * a definition by code. The file is read on the first getRowList or getDefinition call and then
 * kept, so later changes to the file are not seen. Each row has the two columns named by the
 * public constants.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.action.PredicateSelectRows;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class EPSGManager
{
   private static final JdafLogger logger = new JdafLogger(EPSGManager.class); 
   
   public static final String DEFINITION = "definition"; 
   public static final String EPSGCODE = "epsgcode"; 
   private String filename = null;
   private RowMetadata rm = null;
   private RowList rl = null;

   public EPSGManager(String filename) throws Exception
   {
      this.filename = filename;
      rm = new RowMetadata(0);
      rm.add(new ColumnMetadata(EPSGCODE, 5));
      rm.add(new ColumnMetadata(DEFINITION, 5));
   }
   
   public RowList getRowList() throws Exception
   {
      // Only the first successful call reads the file; if the load throws, rl stays null and the
      // next call tries again.
      if (rl == null)
      {
         rl = load();
      }
      return rl;
   }
   
   public String getDefinition(String epsgcode) throws Exception
   {
      RowList rl = getRowList();
      // The code is placed between single quotes in the predicate text.
      PredicateSelectRows select = new PredicateSelectRows(new Predicate(EPSGCODE + "='" + epsgcode + "'"));
      PCollection result = select.execute(rl);
      if (result != null)
      {
         RowList resRowList = result.toRowList();
         // Returns the definition of the first matching row, or null when no row matches.
         if (resRowList.size() > 0)
         {
            return resRowList.row(0).column(DEFINITION).toString();
         }
      }
      return null;
   }
   
   private RowList load() throws Exception
   {
      RowList rl = rm.createRowList("epsglist");
      Charset charset =  Charset.forName("ISO-8859-1");      
      FileInputStream fis = null;
      InputStreamReader isr = null;
      BufferedReader br = null; 
      
      // Checked before opening, so a missing file gives a message that names it.
      if (!new File(filename).exists())
      {
         throw new Exception("Failed to load EPSG file '" + filename + "': file does not exist");
      }
      
      try
      {
         GlobalRessources.Timer timer = new GlobalRessources.Timer();
         
         fis = new FileInputStream(filename);
         isr = new InputStreamReader(fis, charset);
         br = new BufferedReader(isr);
         boolean eof = false;
         while (!eof)
         {
            String line = br.readLine();
            if (line == null)
            {
               eof = true;
            }
            else
            {
               line = line.trim();
               // Lines have the form "<code> definition <>"
               if (line.indexOf("<") == 0)
               {
                  // Example: '<4326> +proj=longlat <>' gives code '4326' and definition
                  // '+proj=longlat'.
                  int i = 1;
                  String code = "";
                  while ((i<line.length()) && (line.charAt(i) != '>'))
                  {
                     code = code + line.charAt(i);
                     i++;
                  }
                  // Skips the '>'; if none was found, i is already past the end and the definition
                  // stays empty.
                  i++;
                  String def = "";
                  while ((i<line.length()) && (line.charAt(i) != '<'))
                  {
                     def = def + line.charAt(i);
                     i++;
                  }
                  code = code.trim();
                  def = def.trim();
                  // A line lacking a code or a definition, such as one with no closing '>', adds
                  // no row.
                  if (code.length() > 0 && def.length() > 0)
                  {
                     Row r = rl.createRow();
                     r.column(EPSGCODE).set(code);
                     r.column(DEFINITION).set(def);
                  }
               }
            }
         }
         logger.info("Loading epsg file: " + timer.elapsedInMillis() + " ms");
      }
      finally
      {
         // Closed in reverse order of opening.
         if (br != null) br.close();
         if (isr != null) isr.close();
         if (fis != null) fis.close();
      }
      return rl;
   }
}
