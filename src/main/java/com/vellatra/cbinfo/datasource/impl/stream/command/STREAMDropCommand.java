/*
 * Drops the stream table that the context's file table refers to, when run under the name drop.
 */
package com.vellatra.cbinfo.datasource.impl.stream.command;

import com.vellatra.cbinfo.datasource.impl.stream.STREAMContext;
import com.vellatra.cbinfo.datasource.impl.stream.STREAMEndpoint;
import com.vellatra.jdaf.pcollection.PCollection;

public class STREAMDropCommand extends STREAMCommand {

    /**
     * Constructor.
     * 
     * @throws Exception
     *             .
     */
    public STREAMDropCommand() throws Exception {
    }

    @Override
    public String getDescription() {

        return null;
    }

    @Override
    public String getName() {
        return "drop";
    }

    @Override
    public PCollection execute(STREAMEndpoint endpoint, STREAMContext context,
            PCollection input) throws Exception {

        // No result collection is produced, so callers get null once the drop returns, and any
        // failure from the file table propagates.
        context.getFileTable().drop();
        return null;
    }

}
