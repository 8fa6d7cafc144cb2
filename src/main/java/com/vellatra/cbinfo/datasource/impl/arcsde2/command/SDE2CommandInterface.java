/*
 * Contract for ArcSDE commands: execute runs a command against a connection and context with an
 * input object, while createIterator returns results row by row. The writing commands shown throw
 * from createIterator.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2.command;

import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Connection;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Context;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;

public interface SDE2CommandInterface extends Command {

	Object execute(SDE2Connection connection, SDE2Context context, Object input) throws Exception;

	Iterator createIterator(SDE2Connection connection, SDE2Context context, Object input) throws Exception;
	
	
}
