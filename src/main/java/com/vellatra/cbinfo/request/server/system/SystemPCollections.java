/*
 * Lists the save names held by a CBInfo server session, chosen by the session id in the first
 * input column, each with its element count from getPCollectionElmCount. An unknown session
 * returns null.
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

public class SystemPCollections extends SystemRequest {
    public PCollection execute(SimpleRequest req) throws Exception {
        CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance ();
        String sessionid = (req.getInput().toRow().column(0)).toString();
        CBInfoServerSession ses = sesMan.getSession(sessionid);
        if (ses == null) {
            return null;
        }
        Vector vec = ses.getSaveNames();
        // A null name vector is replaced by an empty one, so the session still yields an empty
        // table.
        if (vec == null) {
            vec = new Vector();
        }
        ColumnMetadata cm [] = new ColumnMetadata [2];
        cm [0] = new ColumnMetadata ("Name",     5);
        cm [1] = new ColumnMetadata ("Size",     3);
        RowMetadata rm = new RowMetadata (req.getOperationName(), cm);
        RowList rl = rm.createRowList();
        for (int i = 0; i < vec.size (); i++) {
            String savename = (String) vec.get (i);
            // Null entries are skipped, so the row count can be smaller than the vector size; for
            // example, names [a, null, b] give two rows.
            if (savename != null) {
                int count = ses.getPCollectionElmCount(savename);
                Row r = rl.createRow();
                (r.column (0)).set(savename);
                (r.column (1)).set(count);
            }
        }
        return rl;
    }
}
