package com.vellatra.cbinfo.datasource.impl.wms.command;

import com.vellatra.cbinfo.datasource.impl.wms.WMSContext;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Properties;

/**
 * Reads a spatial object from a WMS server based on a requested XY position.
 * The XY position is the centroid of the given bounding box, and the request
 * uses a 0.5 buffer around it.
 *
 * This command setup a GetFeatureInfo request. The actual response is parsed by
 * the super class WMSReadNativeCommand.
 */
public class WMSReadSpatialCommand extends WMSReadNativeCommand{

	/**
	 * Class constructor.
	 *
	 * @param p the connection parameters
	 */
	public WMSReadSpatialCommand(Properties p) throws Exception {
		super("read-spatial",p);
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
	public Object execute(WMSContext context,Row inputRow) throws Exception {
		// Only the centre of the input box is used; its extent is discarded.
		double xmin = inputRow.column("min_x_wc").toDouble();
		double ymin = inputRow.column("min_y_wc").toDouble();
		double xmax = inputRow.column("max_x_wc").toDouble();
		double ymax = inputRow.column("max_y_wc").toDouble();
		// For example, min 10,20 and max 30,40 give the centre 20,30 and the bbox
		// "19.5,29.5,20.5,30.5".
		double xwc  = (xmin + xmax) / 2d;
		double ywc  = (ymin + ymax) / 2d;
		// This is a separate literal from WC_BUFFER in WMSReadPointCommand, so changing one does
		// not change the other.
		double delta = 0.5d;

		String bbox = (xwc - delta) + "," + (ywc - delta) + "," + (xwc + delta) + "," + (ywc + delta);
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata("request",5));
		rm.add(new ColumnMetadata("version",5));
		rm.add(new ColumnMetadata("srs",5));
		rm.add(new ColumnMetadata("width",3));
		rm.add(new ColumnMetadata("height",3));
		rm.add(new ColumnMetadata("bbox",5));
		rm.add(new ColumnMetadata("x",3));
		rm.add(new ColumnMetadata("y",3));
		// Unlike read-point, nothing is copied from the input row; every request value is set here
		// or taken from the context.
		Row r = rm.createRow();
		r.column("request").set("GetFeatureInfo");
		r.column("version").set(context.getVersion());
		r.column("srs").set(context.getSRS());
		r.column("bbox").set(bbox);
		r.column("width").set(1);
		r.column("height").set(1);
		r.column("x").set(1);
		r.column("y").set(1);
		RowList rl = (RowList)super.execute(context,r);
		// The added geometry is the query centre point, not a feature geometry from the server.
		rl = addGeometry(context,rl,xwc,ywc);
		return rl;
	}

	/**
	 * Add a geometry column to the response RowList. THe result from the server
	 * does not include geometry values.
	 *
	 * @param context the WMS context holding the geometry column name
	 * @param rl the response RowList, may be null
	 * @param xwc the x coordinate of the point geometry
	 * @param ywc the y coordinate of the point geometry
	 * @return the RowList with a geometry column
	 */
	private RowList addGeometry(WMSContext context,RowList rl,double xwc,double ywc){
		// A geometry column is added only when the response lacks one. A null list is returned
		// unchanged.
		if(rl != null && !rl.getMetadata().columnExist(context.getGeometryColumn()))// null if service does not return any rows
		{
			ColumnMetadata[] cm = new ColumnMetadata[1];
			cm[0] = new ColumnMetadata(context.getGeometryColumn(),9);
			RowMetadata geoMeta = new RowMetadata("",cm);
			Row geoRow = geoMeta.createRow();
			// The point is written as WKT, e.g. POINT(20.0 30.0). Every row gets this same point.
			geoRow.column(context.getGeometryColumn()).set("POINT(" + xwc + " " + ywc + ")");
			RowList rl2 = null;

			for(int i = 0; i < rl.size(); i++){
				Row r = rl.row(i);
				if(rl2 == null){
					// The combined metadata is composed once, from the first row's metadata plus
					// the geometry column.
					RowMetadata rm2 = RowMetadata.compose(r.getMetadata(),geoMeta);
					rl2 = rm2.createRowList(rl.getName());
				}
				Row r2 = rl2.createRow();

				// The geometry value is copied first; the row values that follow hold no geometry
				// column, so they do not overwrite it.
				r2.copyValuesByColumnNames(geoRow);
				r2.copyValuesByColumnNames(r);
			}
			// With zero rows rl2 is never created, so null is returned.
			rl = rl2;
		}
		return rl;
	}

}
