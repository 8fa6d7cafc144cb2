/*
 * Builds a load-time report as a PComposite of RowLists. It first adds one table per group from
 * the global group load-time statistics, with each row giving an entry's total, count and average.
 * It then adds one "Details" table copied row by row from the global raw load-time list. Both
 * sources are read from the GlobalRessources singleton at call time, so the report shows whatever
 * they hold at that moment.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemLoadTimes extends SystemRequest
{
    public PCollection execute(SimpleRequest req) throws Exception
    {
        PComposite pc = new PComposite();
        // --- de totale loadtime samenvatting alleen voor hoogste niveau ----------------------
        ColumnMetadata[] groupColumns = new ColumnMetadata[]
        {
                new ColumnMetadata("Name", 5),
                new ColumnMetadata("Total (secs.)", 2),
                new ColumnMetadata("Count", 4),
                new ColumnMetadata("Average (secs.)", 2) };
        // The operation name becomes the metadata name shared by all group tables, while each
        // RowList created from it gets its own capitalised group name below.
        RowMetadata groupMetadata = new RowMetadata(req.getOperationName(), groupColumns);

        PComposite stat = (PComposite) GlobalRessources.getInstance().getGroupLoadTimes();

        for (int i = 0; i < stat.size(); i++)
        {
            // Each element of stat is cast to PComposite and each of its children to RowList; an
            // element of any other type throws ClassCastException and aborts the whole report.
            PComposite g = (PComposite) stat.get(i);
            RowList rl = groupMetadata.createRowList();
            rl.setName(AdminServletUtils.capitalize(g.getName()));
            for (int h = 0; h < g.size(); h++)
            {
                // Only row 0 of each child is read; its "sum", "n" and "avg" columns supply total,
                // count and average, with n read as a double and cast to long, so 3.0 becomes 3.
                Row r = ((RowList)g.get(h)).row(0);
                RowListUtils.addRow(rl, ((RowList) g.get(h)).getName().toString(), r.column("sum").toDouble(), (long) r.column("n")
                        .toDouble(), r.column("avg").toDouble());
            }
            pc.add(rl);
        }

        ColumnMetadata[] detailColumns = new ColumnMetadata[]
        {
                new ColumnMetadata("Type", 5),
                new ColumnMetadata("Subtype", 5),
                new ColumnMetadata("Elapsed (secs.)", 2),
                new ColumnMetadata("Name", 5) };
        RowMetadata detailsMetadata = new RowMetadata("Details", detailColumns);
        RowList details = detailsMetadata.createRowList();

        RowList loadtimes = GlobalRessources.getInstance().getLoadTimes();
        for (int i = 0; i < loadtimes.size(); i++)
        {
            Row r = loadtimes.row(i);
            // Source columns 2 and 3 are swapped: column 3 lands under "Elapsed (secs.)" and
            // column 2 under the last column, "Name", matching the order of detailColumns.
            RowListUtils.addRow(details, new String[]
            {
                    r.column(0).toString(), r.column(1).toString(), r.column(3).toString(), r.column(2).toString() });
        }
        pc.add(details);
        return pc;
    }
}
