/*
 * Contract for ArcSDE commands. Each call receives the SDE connection, the context and the
 * caller's input, and either builds an iterator or executes and returns a result object.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde.command;

import com.vellatra.cbinfo.datasource.impl.arcsde.SDEConnection;
import com.vellatra.cbinfo.datasource.impl.arcsde.SDEContext;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;

public interface SDECommandInterface extends Command {

    public Iterator createIterator(SDEConnection conn, SDEContext context, Object input) throws Exception;
    public Object execute(SDEConnection cennection, SDEContext context, Object input) throws Exception;

}
