/*
 * Holds a session's collections in last-in-first-out or first-in-first-out order, and can move
 * large ones out of memory. On push, fromPCollection decides from the parameters and a row-count
 * threshold whether to keep the collection itself or to export it to a temporary XML or .dmp file
 * and store only the file path. get, top and pop turn a stored path back into a collection by
 * parsing the file. Removing an entry by remove, pop or clear also deletes its file. All export
 * files live in a pcollections folder under the configured temp directory.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.datasource.impl.stream.CsvFileTable;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.action.Count;
import com.vellatra.jdaf.xml.XmlBuilder;
import com.vellatra.jdaf.xml.XmlParser;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Vector;

public class PCollectionStack
{
   private static final String UTF_8 = "UTF-8";
   /**
    * In stack mode top and pop take the last pushed entry; in any other mode they take the first.
    */
   public static int MODE_STACK = 1;
   public static int MODE_QUEUE = 2;
   /**
    * Only when this is true is a row list written as a .dmp CSV file instead of XML.
    */
   private boolean useDMP = false;
   private File dir = null;
   private int mode = MODE_STACK;
   /**
    * Each entry is either a PCollection or the String path of its export file. The vector is null
    * until the first push and becomes null again after clear.
    */
   private Vector stack = null;
   /**
    * A negative value means the threshold is read from the parameter
    * cbinfo.ses.export.sessiondata.threshold on each push.
    */
   private long rowCountExportThreshold = -1;
   private boolean supressMetatdata = false;

   public PCollectionStack(int mode) throws Exception
   {
      this();
      this.mode = mode;
   }

   /**
    * Resolves the export folder from the cbinfo.temp.dir parameter; checkTempDirectory makes sure
    * the folder exists before each export.
    */
   public PCollectionStack() throws Exception
   {
      dir = new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.temp.dir") + "//pcollections");
      if (dir.exists())
      {
         dir.mkdirs();
         dir.deleteOnExit();
      }
      mode = MODE_STACK;
   }

   public void clear() throws Exception
   {
      // remove from the end so no entry is skipped while the vector shrinks
      while (stack != null && stack.size() > 0)
      {
         remove(stack.size() - 1);
      }
      if (stack != null)
         stack.clear();
      stack = null;
   }

   /**
    * Returns the index of the new entry, which get, getFilename and remove accept.
    */
   public int push(PCollection pcol) throws Exception
   {
      if (stack == null)
         stack = new Vector();
      Object o = fromPCollection(pcol);
      stack.add(o);
      return stack.size() - 1;
   }

   /**
    * The entry is read back before it is removed, because removing deletes its export file.
    */
   public PCollection pop() throws Exception
   {
      if (stack != null && stack.size() > 0)
      {
         int pos = getFirstPosition();
         PCollection pcol = get(pos);
         remove(pos);
         return pcol;
      }
      return null;
   }

   public PCollection top() throws Exception
   {
      if (stack != null && stack.size() > 0)
      {
         int pos = getFirstPosition();
         return get(pos);
      }
      return null;
   }

   /**
    * Each call for an exported entry parses the file again, so two calls return two separate
    * collections. An index at or past the end gives null.
    */
   public PCollection get(int pos) throws Exception
   {
      if (stack != null && stack.size() > pos)
      {
         Object o = stack.get(pos);
         return toPCollection(o);
      }
      return null;
   }

   /**
    * Returns null for entries kept in memory, so a non-null result means the entry was exported.
    */
   public String getFilename(int pos) throws Exception
   {
      if (stack != null && stack.size() > pos)
      {
         Object o = stack.get(pos);
         if (o instanceof String)
            return (String) o;
      }
      return null;
   }

   public void remove(int pos) throws Exception
   {
      if (stack != null && stack.size() > pos)
      {
         Object o = stack.get(pos);
         removeFile(o);
         stack.remove(pos);
      }
   }

   public int size() throws Exception
   {
      if (stack != null)
      {
         return stack.size();
      }
      return 0;
   }

   /**
    * Callers must first check that the stack is not empty.
    */
   private int getFirstPosition()
   {
      int pos;
      if (mode == MODE_STACK)
      {
         pos = stack.size() - 1;
      } else
      {
         pos = 0;
      }
      return pos;
   }

   private String exportXML(PCollection pcol) throws Exception
   {
      CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
      checkTempDirectory();
      File file = File.createTempFile("exp", ".xml", dir);
      String fileName = file.getAbsolutePath();
      XmlBuilder builder = new XmlBuilder();
      builder.setHeader(true, false, null);
      builder.setNullValue(param.getLocalStringValue("cbinfo.output.nullvalue"));
      builder.setEncoding(UTF_8);
      // One flag suppresses both the row metadata and the datatypes in the written XML.
      builder.setSuppressRowMetadata(supressMetatdata);
      builder.setSuppressDatatypes(supressMetatdata);
      // The ids go along, so a saved collection is found by the id it was shown with.
      builder.setWritePcolid(true);
      BufferedWriter writer = builder.createWriter(file);
      try
      {
         builder.buildPCollection(pcol, writer);
      } finally
      {
         if (writer != null)
         {
            writer.close();
            writer = null;
         }
         if (builder != null)
         {
            builder.close();
            builder = null;
         }
      }
      return fileName;
   }

   private String exportDMP(RowList rl) throws Exception
   {
      GlobalRessources.getInstance().getCBInfoParam();
      checkTempDirectory();
      File file = File.createTempFile("exp", ".dmp", dir);
      String fileName = file.getAbsolutePath();
      // createTempFile only reserves a unique name; the empty file is deleted so that the CSV
      // table writes to that path itself.
      file.delete();
      CsvFileTable csv = new CsvFileTable(fileName, UTF_8);
      csv.setCloseAfterWrite(false);
      try
      {
         csv.write(rl);
         csv.flush();
         csv.reset();
         return fileName;
      } catch (Exception e)
      {
         // On failure the partly written file is deleted and the original exception is rethrown.
         csv.reset();
         if (file.exists())
         {
            file.delete();
            fileName = null;
         }
         throw e;
      }
   }

   private PCollection importFromFile(String filename) throws Exception
   {
      // The file extension decides the format, matching the .dmp and .xml suffixes chosen at
      // export.
      if(filename.toLowerCase().endsWith(".dmp"))
      {
         return importDMP(filename);
      }
      return importXML(filename);
   }
   
   /**
    * Rows are read until read returns null. The row list is built from the first row's metadata,
    * so a file without rows yields null.
    */
   private PCollection importDMP(String fileName) throws Exception
   {
      CsvFileTable csv=new CsvFileTable(fileName,UTF_8);
      RowList rl=null;
      Row r=null;
      do
      {
         r = csv.read();
         if(r != null)
         {
            if(rl == null)rl=r.getMetadata().createRowList();
            rl.add(r);
         }
      } while (r != null);
      return rl;
   }
   
   /**
    * A missing file yields null instead of an exception.
    */
   private PCollection importXML(String fileName) throws Exception
   {
      File file = new File(fileName);
      if(file.exists()==false)
      {
         return null;
      }
      XmlParser parser = new XmlParser();
      parser.parse(file);
      PCollection pcol = parser.getPCollection();
      parser.close();
      parser = null;
      return pcol;
   }

   private void removeFile(Object o) throws Exception
   {
      if (o instanceof String)
      {
         File file = new File((String) o);
         if (file.exists())
            file.delete();
         file = null;
      }
   }

   /**
    * Decides what is stored for a pushed collection. Without cbinfo.ses.export.sessiondata the
    * collection stays in memory. Otherwise a threshold of zero or less exports every collection,
    * and a positive threshold exports only collections with at least that many rows: with a
    * threshold of 1000, 1500 rows go to a file and 999 stay in memory. The instance threshold,
    * when not negative, overrides the parameter.
    */
   private Object fromPCollection(PCollection pcol) throws Exception
   {
      CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
      boolean doExport = param.getLocalBooleanValue("cbinfo.ses.export.sessiondata");
      if (doExport)
      {
         long threshold = rowCountExportThreshold;
         if (threshold < 0)
         {
            threshold = param.getLocalLongValue("cbinfo.ses.export.sessiondata.threshold");
         }
         if (threshold <= 0)
         {
            return exportToFile(pcol);
         } else
         {
            Count count = new Count();
            count.execute(pcol);
            if (count.getRowCount() >= threshold)
            {
               return exportToFile(pcol);
            }
         }
      }
      return pcol;
   }

   /**
    * A null collection yields null, which push then stores as an entry.
    */
   private Object exportToFile(PCollection pcol) throws Exception
   {
      if (pcol != null)
      {
         if (pcol.isRowList()==true&&useDMP)
         {
            return exportDMP(pcol.toRowList());
         }
         else
         {
            return exportXML(pcol);
         }
      }
      return null;
   }

   /**
    * An in-memory entry is returned as the same object the stack holds.
    */
   private PCollection toPCollection(Object o) throws Exception
   {
      if (o instanceof String)
      {
         return importFromFile((String) o);
      }
      return (PCollection) o;
   }

   public long getRowCountExportThreshold()
   {
      return rowCountExportThreshold;
   }

   public void setRowCountExportThreshold(long exportThreshold)
   {
      this.rowCountExportThreshold = exportThreshold;
   }

   public boolean isSupressMetatdata()
   {
      return supressMetatdata;
   }

   public void setSupressMetatdata(boolean supressMetatdata)
   {
      this.supressMetatdata = supressMetatdata;
   }
   
   /**
    * Recreates the export folder if it is missing and requests its deletion when the JVM exits.
    */
   private void checkTempDirectory()
   {
      if (dir.exists()==false)
      {
         dir.mkdirs();
         dir.deleteOnExit();
      }
   }
}
