/*
 * Lists the server's sessions as a row list with one row per session, for an admin view. A single
 * text input selects a filter: "nonexpired", "active" or "marked" (case ignored). Each session
 * that passes gets its id, a status, fixed action labels, a mark/unmark label, its start time, IP,
 * request count, rounded elapsed seconds, principal and state.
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

public class SystemSessions extends SystemRequest 
{ 
   @Override
   public PCollection execute(SimpleRequest req) throws Exception
   {
      // The first input column is the only parameter, and it is compared to the three filter
      // words.
      String param = req.getInput().toRow().column(0).toString();

      // At most one of these flags can be true. Any other value, including an empty string, leaves
      // all three false, so every session is listed.
      boolean onlyNonexpired = param.equalsIgnoreCase("nonexpired");
      boolean onlyActive = param.equalsIgnoreCase("active");
      boolean onlyMarked = param.equalsIgnoreCase("marked");

      CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
      Vector vec = sesMan.getSessions();
      // A null session vector is treated as empty, so the result is an empty row list with the
      // metadata below.
      if (vec == null)
         vec = new Vector();
      
      // Create PCollection with sessions
      ColumnMetadata[] cm = {new ColumnMetadata("Sessionid", 5),
                             new ColumnMetadata("Status", 5),
                             new ColumnMetadata("PColllections", 5), 
                             new ColumnMetadata("Dynamic Datasource", 5),
                             new ColumnMetadata("Remove", 5), 
                             new ColumnMetadata("Abort", 5),
                             new ColumnMetadata("Filter", 5),
                             new ColumnMetadata("Mark", 5),             
                             new ColumnMetadata("Start time", 5),
                             new ColumnMetadata("IP", 5),
                             new ColumnMetadata("Request count", 4),
                             new ColumnMetadata("Elapsed (secs.)", 3),
                             new ColumnMetadata("Principal", 5),
                             new ColumnMetadata("State", 5)};
      RowMetadata rm = new RowMetadata("sessions",cm);
      RowList rl = rm.createRowList();
      for (int i=0; i < vec.size(); i++)
      {
         CBInfoServerSession ses = (CBInfoServerSession)vec.get(i);
         String id = ses.getSessionId();
         int activeCount = ses.getActiveRequestCount();
         boolean show = false;
         // Each clause is skipped when its flag is off. For example, with "active" a session is
         // listed only if it has at least one running request.
         if ( (!onlyActive || activeCount > 0) &&
              (!onlyMarked || ses.isMarked()) &&
              (!onlyNonexpired || !ses.isExpired()))
         {
            // Zero (or fewer) active requests shows as "idle"; 3 active requests shows as
            // "running(3)".
            String status = activeCount < 1 ? "idle" : "running(" + activeCount + ")";             
            String starttime = SystemUtils.iso8601milli(ses.getTimestamp().getTime());
            String ip = ses.getIpAddr();
            // Adding 500 before the integer division rounds milliseconds to the nearest second:
            // 1499 ms gives 1 and 1500 ms gives 2.
            int elapsed = (int) ((ses.getTotalElapsedInMillis() + 500) / 1000);
            String principal = (ses.getPrincipal() != null ?  ses.getPrincipal().getName(): "");
            // Only one state is shown, checked in priority order: expired, then invalid, then
            // aborting. A session with none of these gets an empty string.
            String state = "";
            if (ses.isExpired())
               state = "expired";
            else if (ses.isInvalid())
               state = "invalid";
            else if (ses.isAbort())
               state = "aborting";
            Row r = rl.createRow();
            int idx = 0;
            // The sequence of set calls must follow the order of the ColumnMetadata array, because
            // idx only counts up. Adding or moving a column means changing both in step.
            r.column(idx++).set(id);
            r.column(idx++).set(status);
            r.column(idx++).set("pcol");
            r.column(idx++).set("dynds");
            r.column(idx++).set("remove");
            r.column(idx++).set("abort");
            r.column(idx++).set("filter");
            // The label offers the opposite of the current mark, so a marked session shows
            // "unmark".
            r.column(idx++).set(ses.isMarked() ? "unmark" : "mark");
            r.column(idx++).set(starttime);
            r.column(idx++).set(ip);
            r.column(idx++).set(ses.getRequestCount()); 
            r.column(idx++).set(elapsed);
            r.column(idx++).set(principal);
            r.column(idx++).set(state);
         }
      }
      return rl;
   } // end execute(SimpleRequest req)

} // end class SystemSessions
