/*
 * Supplies the iterator for a plain read: it ignores the input row and builds an SDE2Iterator over
 * the layer, table and version with no shapes and 0.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2.command;

import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Iterator;
import com.vellatra.jdaf.pcollection.Row;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeLayer;
import com.esri.sde.sdk.client.SeTable;
import com.esri.sde.sdk.client.SeVersion;

public class SDE2ReadCommand extends SDE2AbstractReadCommand {
	public SDE2ReadCommand(String commandName) {
		super(commandName);
	}

	protected SDE2Iterator createSDEIterator(
		Row inputRow,
		SeConnection seConn, 
		SeLayer seLayer,
		SeTable seTable,
		SeVersion version
	) throws Exception {
		SDE2Iterator iter = new SDE2Iterator(seConn, seLayer, seTable, version, null, 0);
		return iter;
	}
}
