/*
 * Implements "create": registers a new table under the context's datasource name. The table uses
 * the mapper's "datasource-metadata" row metadata and the context's geometry column.
 */
package com.vellatra.cbinfo.datasource.impl.memory.command;

import com.vellatra.cbinfo.datasource.impl.memory.MEMContext;
import com.vellatra.cbinfo.datasource.impl.memory.MEMEndpoint;
import com.vellatra.cbinfo.datasource.impl.memory.RowListTable;
import com.vellatra.jdaf.pcollection.PCollection;

public class MEMCreateCommand extends MEMCommand {

	/**
	 * Constructor
	 */
	public MEMCreateCommand() throws Exception {
	}

	public String getName() {
		return "create";
	}

	public String getDescription() {
		return null;
	}

	public PCollection execute(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception {
		/**
		 * Creates a RowListTable
		 */
		RowListTable rowListTable	= new RowListTable(context.getRowMapper().getMapperRowMetadata("datasource-metadata"), context.getGeometryColumn());
		endpoint.addRowListTable(context.getDatasourceName(), rowListTable);
		// No result collection is returned. The table has no rows yet, because its list is created
		// on first access.
		return null;
	}

}
