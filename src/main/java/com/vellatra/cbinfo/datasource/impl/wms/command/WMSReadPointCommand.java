package com.vellatra.cbinfo.datasource.impl.wms.command;

import com.vellatra.cbinfo.datasource.impl.wms.WMSContext;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Properties;

/**
 * The command method "read-point" use the following command parameters:
 * 	version
 *	srs
 *  x
 *  y
 *
 *  It is only possible to issue point request to the WMS (xy-coordinate in world coordinates).
 *
 */
public class WMSReadPointCommand extends WMSReadNativeCommand{

	/**
	 * This is the half-width of the request bbox in world units, so the box is 1.0 wide and
	 * centred on the point.
	 */
	private static final double  	WC_BUFFER  = 0.50d;

	/**
	 * Class constructor.
	 *
	 * @param p the connection parameters
	 */
	public WMSReadPointCommand(Properties p) {
		super("read-point",p);
	}


	/**
	 * Execute/invoke this parametered command and return the result.
	 * If the command does not produce any result, null is returned. If a
	 * command implements the StructuredIterator interface
	 * and 'this' is an instance of it, this method return
	 * the iteration created by a call to this.createIterator.
	 *
	 * (javadoc from interface)
	 *
	 * @param context session user identification object passed from client
	 * @param inputRow object of input
	 * @return the object requested or returned by the command
	 *
	 * @throws Exception in case of errors
	 */
	public Object execute(WMSContext context,Row  inputRow) throws Exception {
		// x and y are read first because the x and y columns are overwritten below with the pixel
		// value 1.
		double xwc = inputRow.column("x").toDouble();
		double ywc = inputRow.column("y").toDouble();

		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata("request",5));
		rm.add(new ColumnMetadata("version",5));
		rm.add(new ColumnMetadata("srs",5));
		rm.add(new ColumnMetadata("width",3));
		rm.add(new ColumnMetadata("height",3));
		rm.add(new ColumnMetadata("bbox",5));
		rm.add(new ColumnMetadata("x",3));
		rm.add(new ColumnMetadata("y",3));
		Row r = rm.createRow();

		// Copy values from once the command was created (from command parameters) and input
		r.copyValuesByColumnNames(inputRow);

		// Overwrite essential values from server or internal bounding box calculations
		r.column("request").set("GetFeatureInfo");
		r.column("version").set(context.getVersion());
		r.column("srs").set(context.getSRS());
		// For example, x=100 and y=200 give "99.5,199.5,100.5,200.5".
		String bbox = (xwc - WC_BUFFER) + "," + (ywc - WC_BUFFER) + "," + (xwc + WC_BUFFER) + "," + (ywc + WC_BUFFER);
		r.column("bbox").set(bbox);
		// The map is a single pixel and the query pixel is fixed, so the queried location is
		// chosen by the bbox alone.
		r.column("width").set(1);
		r.column("height").set(1);
		r.column("x").set(1);
		r.column("y").set(1);
		// The rebuilt row, not the input row, is passed on to WMSReadNativeCommand.execute.
		return super.execute(context,r);
	}
}
