/*
 * Reports the HTTP requests currently tracked by the global running-requests registry as a
 * four-column table. Each ActivityRecord gives one row with its id, elapsed seconds, category and
 * text.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.ActivityRecord;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.util.Iterator;

public class SystemHttpRequests extends SystemRequest {
	public PCollection execute ( SimpleRequest req ) throws Exception {

	    ColumnMetadata cm []= new ColumnMetadata [4];
	    cm [0] = new ColumnMetadata ("Sequence number", 5);
	    cm [1] = new ColumnMetadata ("Elapsed time in seconds", 2);
	    cm [2] = new ColumnMetadata ("Type", 5);
	    cm [3] = new ColumnMetadata ("Parameters", 5);

	    // The table is named after the request's operation name, as in the environment listing.
	    RowMetadata rm = new RowMetadata (req.getOperationName(), cm);

	    Iterator <ActivityRecord> iter = GlobalRessources.getInstance().getRunningHttpRequests().getIterator();
	    RowList rl = rm.createRowList();

	    // A null iterator from the registry is treated as no running requests, giving an empty
	    // table.
	    for (; iter != null && iter.hasNext ();)
	    {
	        ActivityRecord rec = (iter.next ());
	        Row r = rl.createRow ();
	        (r.column (0)).set (rec.getId());
	        (r.column (1)).set (rec.getElapsedTimeinSec());
	        (r.column (2)).set (rec.getCategory());
	        (r.column (3)).set (rec.getText());
	    }

	    return rl;
	}
}
