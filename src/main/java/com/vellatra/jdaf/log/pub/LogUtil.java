/*
 * Static helpers around logging, with no fields. statByMsg1AndMsg2 sorts a log row list, groups it
 * by msg1 and then msg2, and flattens the duration statistics into one table. printStat appends
 * that table to a file. The request helpers turn a Request tree into a short one-line text and a
 * size summary, and the strip helpers shorten class names.
 */
package com.vellatra.jdaf.log.pub;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.action.Group;
import com.vellatra.jdaf.pcollection.action.Sort;
import com.vellatra.jdaf.pcollection.action.Statistic;
import com.vellatra.jdaf.request.pub.CompositeRequest;
import com.vellatra.jdaf.request.pub.Request;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class LogUtil
{
  // Creates a row list with msg1 and msg2 columns followed by the columns of rm
  private static RowList createStatRowList(RowMetadata rm)
  {
    if (rm == null)
      return null;
    // Create result rowmetadata
    RowMetadata result = new RowMetadata(rm.size() + 2);
    result.set(0, new ColumnMetadata("msg1", 5));
    result.set(1, new ColumnMetadata("msg2", 5));
    // Source columns shift two places right: column i of rm becomes column i+2.
    for (int i = 0; i < rm.size(); i++)
    {
      result.set(i + 2, rm.column(i));
    }
    return result.createRowList("Statistic grouped by msg1 and msg2");
  }

  public static RowList statByMsg1AndMsg2(RowList log)
  {
    if (log == null)
      return null;
    RowList resultRowList = null;
    // Each action is built around the one passed to its constructor, and execute is called on the
    // outermost, stat; the sort keys are msg1, msg2, date and time, ascending.
    Sort sort = new Sort();
    Group group1 = new Group(sort);
    Group group2 = new Group(group1);
    Statistic stat = new Statistic(group2);

    sort.addColumnAsc("msg1");
    sort.addColumnAsc("msg2");
    sort.addColumnAsc("date");
    sort.addColumnAsc("time");

    group1.setColumn("msg1");
    group1.addAllDistinctValues();
    group2.setColumn("msg2");
    group2.addAllDistinctValues();
    stat.addColumn("duration");

    // The result is read as a PComposite holding one named PComposite per msg1 group, each holding
    // one named row list per msg2 group.
    PComposite result = (PComposite) stat.execute(log);
    if (result != null)
    {
      String msg1 = "";
      String msg2 = "";
      for (int group1Idx = 0; group1Idx < result.size(); group1Idx++)
      {
        PComposite g1 = result.get(group1Idx).toPComposite();
        msg1 = "";
        msg1 = g1.getName();
        for (int group2Idx = 0; group2Idx < g1.size(); group2Idx++)
        {
          msg2 = "";
          RowList g2 = g1.get(group2Idx).toRowList();
          msg2 = g2.getName();// groups name
          for (int rowIdx = 0; rowIdx < g2.size(); rowIdx++)
          {
            Row r = g2.row(rowIdx);
            // Only rows with a positive count column n are copied. The output table is created
            // from the first such row, so if none qualifies the method returns null.
            if (r.column("n").toLong() > 0)
            { // only return the aggregated 
              if (resultRowList == null)
              {
                resultRowList = createStatRowList(r.getMetadata());
              }
              Row new_row = resultRowList.createRow();
              // Aggregated stat grouped by msg1 and msg2
              new_row.column("msg1").set(msg1);
              new_row.column("msg2").set(msg2);
              for (int columnIdx = 0; columnIdx < r.size(); columnIdx++)
              {
                // Copies by column name, so each statistic column must exist in the output built
                // from the first qualifying row.
                new_row.column(r.column(columnIdx).getName()).copyValue(r.column(columnIdx));
              }
            }
          }
        }
      }
    }
    return resultRowList;
  }

  public static void printStat(String fileName, RowList stat)
  {
    if (stat == null || fileName == null || fileName.length() == 0)
      return;
    PrintStream file;
    try
    {
      // Append mode lets repeated calls add to the same file; any failure, including a bad path,
      // is ignored.
      file = new PrintStream(new FileOutputStream(fileName, true)); // apend
      stat.write(file);
      file.close();
    }
    catch (Throwable e)
    {
    }
  }

  /**
   * Left-pads with spaces to size characters, e.g. (42, 5) gives '   42'.
   */
  protected static String leadingSpace(int i, int size)
  {
    String s = i + "";
    while (s.length() < size)
    {
      s = " " + s;
    }
    return s;
  }

  /**
   * FormaterHandlename och motsvarande OperationId till en strng
   *
   * */
  public static String formatReqIdOprId(String handlerName, String oprName)
  {
    return handlerName + "." + oprName;
  }

  /**
   * Formaterar ett Requestobjekt till en strng fr loggning.
   *
   */
  public static String formatRequest(Request req)
  {
    // Composite requests are prefixed with the number of simple requests anywhere in the tree:
    // three leaves h.a, h.b and h.c give n=3: h.a h.b h.c once the trailing space is trimmed.
    String reqStr;
    if (req == null)
    {
      reqStr = "<null>";
    }
    else if (req.isSimpleRequest())
    {
      reqStr = formatRequestInternal(req);
    }
    else
    {
      long count = requestCount(req);
      reqStr = "n=" + count + ": " + formatRequestInternal(req);
    }
    // Longer texts are cut to 150 characters plus '...', at most 153 before trimming.
    if ((reqStr != null) && (reqStr.length() > 150))
    {
      reqStr = reqStr.substring(0, 150) + "...";
    }
    // Strings starting with 'r' get a leading space
    if ((reqStr != null) && (reqStr.length() > 0) && (reqStr.charAt(0) == 'r'))
    {
      return " " + reqStr.trim();
    }
    else
    {
      return reqStr.trim();
    }
  }

  /**
   * Rutin fr rekursiv formatering av strngen fr Requestobjektet.
   * 
   */
  private static String formatRequestInternal(Request req)
  {
    // Each simple request adds handler.operation and a space; nested composites are flattened
    // depth-first in order, and null children are skipped.
    String reqStr = "";

    if (req != null)
    {
      if (req.isSimpleRequest())
      {
        String handlerName = req.toSimpleRequest().getHandlerName();
        String oprName = req.toSimpleRequest().getOperationName();
        reqStr = formatReqIdOprId(handlerName, oprName) + " ";

      }
      else
      {
        CompositeRequest cr = req.toCompositeRequest();
        for (int i = 0; i < cr.size(); i++)
        {
          Request req2 = cr.get(i);
          if (req2 != null)
          {
            String s = formatRequestInternal(req2);
            if (s != null && s.length() > 0)
              reqStr += s;
          }
        }
      }
    }

    return reqStr;
  }

  /**
   * Rutin fr att rkna antalet payloads i ett Requestobjekt
   *
   * */
  private static long requestCount(Request req)
  {
    // Counts leaves, not direct children: a composite holding a simple request, a composite of
    // two, and a null counts 3.
    if (req != null)
    {
      if (req.isSimpleRequest())
      {
        return 1;
      }
      else
      {
        long count = 0;
        CompositeRequest cr = req.toCompositeRequest();
        for (int i = 0; i < cr.size(); i++)
        {
          Request req2 = cr.get(i);
          if (req2 != null)
          {
            count += requestCount(req2);
          }
        }
        return count;
      }
    }
    else
    {
      return 0;
    }
  }

  /**
   * FormaterarPComposite-objektet i form av resultat fr RowList-objekt.
   *
   */
  public static String formatReqResult(Request req, PCollection result)
  {
    // Describes the result by kind, with sizes for RowList and PComposite, and a composite request
    // by its child count. A simple request with a 12-row RowList gives RowList:12; a composite of
    // 4 with a null result gives CompositeRequest:4.
    String resultStr, reqStr;
    if (result == null)
    {
      resultStr = "";
    }
    else if (result.isColumn())
    {
      resultStr = "Column";
    }
    else if (result.isRowList())
    {
      resultStr = "RowList:" + result.toRowList().size();
    }
    else if (result.isRow())
    {
      resultStr = "Row";
    }
    else
    { // isPComposite
      resultStr = "PComposite:" + result.toPComposite().size();
    }
    if (req == null)
    {
      reqStr = "<null>";
    }
    else if (req.isSimpleRequest())
    {
      reqStr = "";
    }
    else
    {
      // Unlike requestCount, this counts direct children only.
      reqStr = "CompositeRequest:" + req.toCompositeRequest().size();
    }
    if (reqStr.length() > 0)
    {
      if (resultStr.length() > 0)
        return reqStr + ", " + resultStr;
      else
        return reqStr;
    }
    else
    {
      if (resultStr.length() > 0)
      {
        return resultStr;
      }
      else
      {
        return "";
      }

    }
  }

  public static String currentThreadString()
  {
    Thread t = Thread.currentThread();
    return t.getName();
  }

  /**
   * Returns the last package segment, not the class: a.b.C gives b, b.C gives b, C stays C, and .C
   * stays .C because nothing precedes the dot.
   */
  public static String stripClass(String fullClassName)
  {
    if (fullClassName == null)
      return fullClassName; // Null
    int i = fullClassName.lastIndexOf(".");
    if (i < 0)
      return fullClassName; // Cant strip
    String s2 = fullClassName.substring(0, i);
    if (s2 == null || s2.length() == 0)
      return fullClassName; // Can't strip
    i = s2.lastIndexOf(".");
    if (i < 0)
      return s2; // Single "dot" in class name
    return s2.substring(i + 1); // Return stripped package name
  }

  /**
   * Keeps the text after the last dot, so a.b.C gives C; a name without a dot comes back whole.
   */
  public static String stripPackage(String fullClassName)
  {
    if (fullClassName == null)
      return fullClassName; // Null
    int i = fullClassName.lastIndexOf(".");
    if (i < 0)
      return fullClassName; // Cant strip
    return fullClassName.substring(i + 1);
  }

}
