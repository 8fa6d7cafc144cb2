package com.vellatra.cbinfo.datasource.impl.kmsgfi.command;

import com.vellatra.cbinfo.datasource.impl.kmsgfi.KMSGFIConnection;
import com.vellatra.cbinfo.datasource.impl.kmsgfi.KMSGFIContext;
import com.vellatra.jdaf.pcollection.Row;

/**
 * The command "read-spatial" asks for the features at the centre of the input box (min_x_wc,
 * min_y_wc, max_x_wc, max_y_wc), the way read-point does for a point.
 */
public class KMSGFIReadSpatialCommand extends KMSGFIReadNativeCommand {

	public KMSGFIReadSpatialCommand() {
		super("read-spatial");
	}

	public Object execute(KMSGFIConnection connection, KMSGFIContext context, Object input) throws Exception {
		Row inputRow = (Row) input;
		double xwc = (inputRow.column("min_x_wc").toDouble() + inputRow.column("max_x_wc").toDouble()) / 2d;
		double ywc = (inputRow.column("min_y_wc").toDouble() + inputRow.column("max_y_wc").toDouble()) / 2d;
		return super.execute(connection, context, KMSGFIReadPointCommand.pointRequest(inputRow, xwc, ywc));
	}
}
