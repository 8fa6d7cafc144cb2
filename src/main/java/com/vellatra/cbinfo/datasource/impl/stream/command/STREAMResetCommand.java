/*
 * Resets the stream table behind the context's file table, when run under the name reset.
 */
package com.vellatra.cbinfo.datasource.impl.stream.command;

import com.vellatra.cbinfo.datasource.impl.stream.STREAMContext;
import com.vellatra.cbinfo.datasource.impl.stream.STREAMEndpoint;
import com.vellatra.jdaf.pcollection.PCollection;

public class STREAMResetCommand extends STREAMCommand {

    /**
     * Constructor.
     * 
     * @throws Exception
     *             .
     */
    public STREAMResetCommand() throws Exception {
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getName() {
        return "reset";
    }

    @Override
    public PCollection execute(STREAMEndpoint endpoint, STREAMContext context,
            PCollection input) throws Exception {

        // Returns null because a reset yields no rows; exceptions from the file table's reset pass
        // straight to the caller.
        context.getFileTable().reset();
        return null;
    }

}
