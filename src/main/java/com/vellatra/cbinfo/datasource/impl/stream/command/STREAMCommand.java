/*
 * Common base of the stream commands: remove does nothing, and each subclass runs through execute,
 * which gets the endpoint, the STREAMContext holding the table settings, and an optional input
 * collection.
 */
package com.vellatra.cbinfo.datasource.impl.stream.command;

import com.vellatra.cbinfo.datasource.impl.stream.STREAMContext;
import com.vellatra.cbinfo.datasource.impl.stream.STREAMEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.jdaf.pcollection.PCollection;

public abstract class STREAMCommand implements Command {

    /**
     * Constructor.
     * 
     * @throws Exception
     *             .
     */
    public STREAMCommand() throws Exception {

    }

    @Override
    public void remove() {
    }

    public abstract PCollection execute(STREAMEndpoint endpoint,
            STREAMContext context, PCollection input) throws Exception;
}
