/*
 * Implements "drop": asks the endpoint to remove the table registered under the context's
 * datasource name, ignoring the input and returning no collection.
 */
package com.vellatra.cbinfo.datasource.impl.memory.command;

import com.vellatra.cbinfo.datasource.impl.memory.MEMContext;
import com.vellatra.cbinfo.datasource.impl.memory.MEMEndpoint;
import com.vellatra.jdaf.pcollection.PCollection;

public class MEMDropCommand extends MEMCommand {
	/**
	 * Constructor
	 */
	public MEMDropCommand() throws Exception{
	}

	public String getDescription() {
		return null;
	}

	public String getName() {
		return "drop";
	}

	public PCollection execute(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception {
		endpoint.deleteRowListTable(context.getDatasourceName());
		return null;
	}

}
