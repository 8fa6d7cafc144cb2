/*
 * Lists the server sessions held by the session manager as a table, optionally narrowed by the
 * request's first input column to active, marked or non-expired sessions. Each kept session
 * becomes one row with its id, a status, fixed action labels, the start time, IP, request count,
 * elapsed seconds, principal name and a state word.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.util.Vector;

public class SystemSessions extends SystemRequest {

	@Override
	public PCollection execute(SimpleRequest req) throws Exception {
		
		// Only one filter can be on at a time because all three checks compare this same string;
		// any other value shows every session.
		String param = req.getInput().toRow().column(0).toString();

		boolean onlyNonexpired = param.equalsIgnoreCase("nonexpired");
		boolean onlyActive = param.equalsIgnoreCase("active");
		boolean onlyMarked = param.equalsIgnoreCase("marked");

		CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();

		Vector vec = sesMan.getSessions();
		// A null vector is treated as empty, which gives a table with headers and no rows.
		if (vec == null)
			vec = new Vector();

		final ColumnMetadata[] cm = { 
									  new ColumnMetadata("Sessionid",  5),
									  new ColumnMetadata("Status",     5),
									  new ColumnMetadata("PColllections",    5),
									  new ColumnMetadata("Dynamic Datasource", 5),
									  new ColumnMetadata("Remove",     5),
									  new ColumnMetadata("Abort",   5),
									  new ColumnMetadata("Filter",     5),
									  new ColumnMetadata("Mark",     5),
									  new ColumnMetadata("Start time", 5),
									  new ColumnMetadata("IP",         5),
									  new ColumnMetadata("Request count",   4),
									  new ColumnMetadata("Elapsed (secs.)", 3),
									  new ColumnMetadata("Principal",  5),
									  new ColumnMetadata("State",      5),
									  };

        final RowMetadata rm = new RowMetadata("sessions", cm);

        final RowList rl = rm.createRowList(); 

        for (int i = 0; i < vec.size(); i++) {
        	CBInfoServerSession ses = (CBInfoServerSession) vec.get(i);

        	
        	String id = ses.getSessionId();
        	
        	int activeCount = ses.getActiveRequestCount();
        	
        	boolean show = false;
        	
        	// The nested tests keep a session only when it passes the requested filter; with no
        	// filter, all three conditions hold.
        	if (! onlyActive || activeCount > 0) {
           		if (! onlyMarked || ses.isMarked()) {
           			if (! onlyNonexpired || ! ses.isExpired()) {

           				// For example, three active requests give running(3), and zero gives idle.
           				String status = activeCount < 1 ? "idle" : "running(" + activeCount + ")";
           				
                    	String starttime = SystemUtils.iso8601millis(ses.getTimestamp().getTime());
                    	String ip = ses.getIpAddr();
                        // Adding 500 before the integer division rounds to the nearest second:
                        // 1499 ms gives 1 and 1500 ms gives 2.
                        int elapsed = (int) ((ses.getTotalElapsedInMillis() + 500) / 1000);
                    	String principal = ((ses.getPrincipal() != null) ? ses.getPrincipal().getName() : "");

                    	String state = "";
                    	
                    	// Only one state is shown: expired wins over invalid, and invalid wins
                    	// over aborting; otherwise the state is empty.
                    	if (ses.isExpired()) {
                    		state = "expired";
                    	} else if (ses.isInvalid()) {
                    		state = "invalid";
                    	} else if (ses.isAbort()) {
                    		state = "aborting";
                    	}
                    	
                        Row r = rl.createRow();

                        // The running index fills columns in the exact order of the ColumnMetadata
                        // array, so adding or moving a column means changing both places.
                        int idx = 0;

                        r.column(idx++).set(id);
                        r.column(idx++).set(status);
                        r.column(idx++).set("pcol");
                        r.column(idx++).set("dynds");
                        r.column(idx++).set("remove");
                        r.column(idx++).set("abort");
                        r.column(idx++).set("filter");
                        // Only this action label varies, offering unmark for a session that is
                        // already marked.
                        r.column(idx++).set(ses.isMarked() ? "unmark" : "mark");
                        
                        r.column(idx++).set(starttime);
                        r.column(idx++).set(ip);
                        r.column(idx++).set(ses.getRequestCount());
                        r.column(idx++).set(elapsed);
                        r.column(idx++).set(principal);
                        r.column(idx++).set(state);
                        
           			}
           		}
        	}
        	
        }

        return rl;
	}

}
