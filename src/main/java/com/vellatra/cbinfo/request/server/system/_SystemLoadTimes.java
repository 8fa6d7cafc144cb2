/*
 * Answers a system request with load-time statistics from GlobalRessources, returned as one
 * unnamed PComposite. It first emits one summary row list per group in getGroupLoadTimes. It then
 * emits a single Details list copied row by row from getLoadTimes.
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

public class _SystemLoadTimes extends SystemRequest
{

	@Override
	public PCollection execute(SimpleRequest req) throws Exception
	{
		PComposite pc = new PComposite();
		//**** LOAD TIMES
		// Create the rowlist metadata for statistics
        ColumnMetadata[] statColumns = new ColumnMetadata[]
                                                        { new ColumnMetadata("Name", 5),
                                                          new ColumnMetadata("Total (secs.)", 2),
                                                          new ColumnMetadata("Count", 4),
                                                          new ColumnMetadata("Average (secs.)", 2),
                                                        };
        // All summary lists share this metadata, named after the operation; only each list's own
        // name tells the groups apart.
        RowMetadata statMetadata = new RowMetadata(req.getOperationName(), statColumns);
        //
        // Add the statistics
        PComposite stat = (PComposite) GlobalRessources.getInstance().getGroupLoadTimes();
        for (int i=0; i<stat.size(); i++)
        {
        	// Each group must be a PComposite whose members are row lists; any other shape throws
        	// ClassCastException at these casts.
        	PComposite g = (PComposite) stat.get(i);
        	RowList rl = statMetadata.createRowList();
        	rl.setName(AdminServletUtils.capitalize(g.getName()));
        	for (int h=0; h<g.size(); h++)
        	{
	        	// Only row 0 of each item's row list is read, taking its sum, n and avg columns;
	        	// further rows are ignored.
	        	Row r = ((RowList) g.get(h)).row(0);
	        	// The item's row list name becomes the Name cell; n is read as a double and cast
	        	// to long, so 4.0 becomes 4 and any fraction is dropped.
	        	RowListUtils.addRow(rl, ((RowList)g.get(h)).getName().toString(),
	        			                  r.column("sum").toDouble(),
	        			    (long)        r.column("n").toDouble(),
	        			                  r.column("avg").toDouble());
        	}
        	pc.add(rl);
        }
		
		
		
		//**** LOAD TIMES DETAILS
        ColumnMetadata[] detailColumns = new ColumnMetadata[]
                                                          { new ColumnMetadata("Type", 5),
                                                            new ColumnMetadata("Subtype", 5),
                                                            new ColumnMetadata("Elapsed (secs.)", 2),
                                                            new ColumnMetadata("Name", 5),
                                                          };
        RowMetadata detailMetadata = new RowMetadata("Details", detailColumns);
        RowList details = detailMetadata.createRowList();
        //
        // Add the details
        RowList loadtimes = GlobalRessources.getInstance().getLoadTimes();
        for (int i=0; i<loadtimes.size(); i++)
        {
        	Row r = loadtimes.row(i);
        	// Source columns are reordered: 0 and 1 fill Type and Subtype, 3 fills Elapsed and 2
        	// fills Name, so a source row (a, b, n, 1.5) becomes (a, b, 1.5, n).
        	RowListUtils.addRow(details, r.column(0).toString(),
        			                     r.column(1).toString(),
        			Double.valueOf(      r.column(3).toDouble()),
        			                     r.column(2).toString()
        			);
        }
        // Details is added last, after every summary list.
        pc.add(details);
		return pc;
	}

}
