package com.vellatra.cbinfo.datasource.impl.kmsgfi.command;

import com.vellatra.cbinfo.datasource.impl.kmsgfi.KMSGFIConnection;
import com.vellatra.cbinfo.datasource.impl.kmsgfi.KMSGFIContext;
import com.vellatra.jdaf.pcollection.Row;

/**
 * The command "read-point" asks for the features at a point given in world coordinates (the
 * input columns x and y): the request is a one pixel map of a one unit box centred on the point.
 */
public class KMSGFIReadPointCommand extends KMSGFIReadNativeCommand {

	private static final double WC_BUFFER = 0.50d;

	public KMSGFIReadPointCommand() {
		super("read-point");
	}

	public Object execute(KMSGFIConnection connection, KMSGFIContext context, Object input) throws Exception {
		Row inputRow = (Row) input;
		double xwc = inputRow.column("x").toDouble();
		double ywc = inputRow.column("y").toDouble();
		return super.execute(connection, context, pointRequest(inputRow, xwc, ywc));
	}

	/**
	 * The input's GetFeatureInfo values, with those of a one pixel map around the point.
	 */
	protected static Row pointRequest(Row inputRow, double xwc, double ywc) {
		Row r = KMSGFIContext.getInputRowMetadata().createRow();
		r.copyValuesByColumnNamesIfNotNull(inputRow);
		r.column("bbox").set((xwc - WC_BUFFER) + "," + (ywc - WC_BUFFER) + "," + (xwc + WC_BUFFER) + "," + (ywc + WC_BUFFER));
		r.column("width").set(1);
		r.column("height").set(1);
		r.column("x").set(0);
		r.column("y").set(0);
		return r;
	}
}
