/*
 * Serves the "clear" operation, which empties the shared document cache and answers with a one-row
 * result whose "message" column is "OK"; any other operation throws.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

/**
 * 
 * Handles requests to the document cache on the server.
 * 
 */
public class CacheHandler implements RequestHandlerInterface
{
    /**
     * Metadata for the single-column reply row, shared by every call because it never changes.
     */
    private static final ColumnMetadata[] cm =
    { new ColumnMetadata("message", 5) };


    @Override
    public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception
    {
        String operationName = req.getOperationName();
        if (operationName.equalsIgnoreCase("clear"))
        {
            // This is the same document cache that serves dblist.xml and presentations to the
            // other handlers, so those documents are loaded again after a clear.
            GlobalRessources.getInstance().getDocumentCache().clearCache();
            Row result = new Row(new RowMetadata("cacheresult", cm));
            result.column("message").set("OK");
            return result;
        }
        else throw new Exception("Unknown operation: " + req.getOperationName());
    }

}
