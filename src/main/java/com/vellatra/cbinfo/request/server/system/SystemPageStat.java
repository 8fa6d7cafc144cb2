/*
 * Reports per-page statistics from the page mapper as a "pagestats" RowList, with one row per
 * PageStats entry. Each row is joined with its Page definition to show the module name and the
 * pretty-printed page. Pages the mapper cannot resolve still get a row, with the module shown as
 * "--unknown--". The rows are sorted on "seq" before they are returned.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.cbinfo.servlet.pagedispatcher.Page;
import com.vellatra.cbinfo.servlet.pagedispatcher.PageStats;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.action.Sort;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemPageStat extends SystemRequest
{
    public PCollection execute(SimpleRequest req) throws Exception
    {
        // A null array gives an empty list, since the loop checks stats != null.
        PageStats[] stats = GlobalRessources.getInstance().getPageMapper().getAllPageStats();
        ColumnMetadata[] cm = new ColumnMetadata[]
        {
                new ColumnMetadata("Seq", 4),
                new ColumnMetadata("Page", 5),
                new ColumnMetadata("Module", 5),
                new ColumnMetadata("Page hits", 4),
                new ColumnMetadata("Page errors", 4),
                new ColumnMetadata("Total elapsed time", 2),
                new ColumnMetadata("Average time", 2),
                new ColumnMetadata("Last call", 6),
                new ColumnMetadata("Elapsed time (last call)", 2),
                new ColumnMetadata("Parameters (last call)", 5),
                new ColumnMetadata("Exception (last call)", 5),
                new ColumnMetadata("XML Response (last call)", 5),
                new ColumnMetadata("Page definition", 5),
        };
        RowMetadata rm = new RowMetadata("pagestats", cm);
        RowList rl = rm.createRowList();
        for (int i = 0; stats != null && i < stats.length; i++)
        {
            Row r = rl.createRow();
            String pageName = stats[i].getPageName();
            Page page = null;
            // Any exception from the lookup is swallowed, so page stays null and the row is still
            // filled from the statistics alone.
            try
            {
                page = GlobalRessources.getInstance().getPageMapper().getPage(pageName);
            }
            catch (Exception e)
            {
            }
            // idx walks the columns in cm order, so adding or moving a column means keeping these
            // set calls in the same order.
            int idx = 0;
            r.column(idx++).set(stats[i].getSequence());
            r.column(idx++).set(pageName);
            r.column(idx++).set((page != null) ? page.getModuleName() : "--unknown--");
            r.column(idx++).set(stats[i].getCount());
            r.column(idx++).set(stats[i].getErrorCount());
            r.column(idx++).set(stats[i].getElapsedTime());
            r.column(idx++).set(stats[i].getAvgElapsedTime());
            r.column(idx++).set(stats[i].getLastTimestamp());
            r.column(idx++).set(stats[i].getLastTime());
            r.column(idx++).set(stats[i].getLastParm());
            r.column(idx++).set(stats[i].getLastException());

            // A null response filename stays null rather than being passed to externalizePathName.
            String lastresponsefilename;
            if (stats[i].getLastResponseFilename() != null)
            {
                lastresponsefilename = AdminServletUtils.externalizePathName(stats[i].getLastResponseFilename());
            }
            else
            {
                lastresponsefilename = null;
            }
            r.column(idx++).set(lastresponsefilename);

            // "Page definition" is set only when the page and its pretty print both exist;
            // otherwise the column is left as createRow made it.
            if (page != null && page.getPrettyPrintPage() != null)
            {
                r.column(idx++).set(page.getPrettyPrintPage());
            }
        }
        // --- Order by sequence ---
        if (rl != null)
        {
            // The Sort is given column "seq" with flag false, and its result replaces rl.
            Sort sort = new Sort();
            sort.addColumn("seq", false);
            rl = sort.execute(rl).toRowList();
        }
        return rl;
    }
}
