/*
 * Reads the shapefile records inside a rectangle given by the input row's min and max
 * world-coordinate columns. The rectangle is passed to SHPIterator as an envelope. When no .qix
 * file sits beside the shapefile, rows are also filtered against the same rectangle as a polygon
 * by a spatial search iterator. A null input reads the whole file unfiltered, and composeIterator
 * wraps the result.
 */
package com.vellatra.cbinfo.datasource.impl.shapefile.command;

import com.vellatra.cbinfo.datasource.impl.shapefile.SHPConnection;
import com.vellatra.cbinfo.datasource.impl.shapefile.SHPIterator;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.SpatialSearchSingleIterator;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;

public class SHPReadSpatialCommand  extends SHPAbstractReadCommand
{
	
	public SHPReadSpatialCommand() throws Exception
	{
		super("read-spatial");
	}
	
	public  Iterator createIterator(SHPConnection connection, ShapefileContext context, PCollection input) throws Exception
	{

		if (input != null && !(input instanceof Row)) throw new Exception("Only Row objects supported");
		
		Envelope env = null;
		Geometry selector = null;
	
		if (input != null)
		{
			Row r = input.toRow();

			// Bounds are read only under the name read-spatial, which this class gives itself.
			if (getName().equalsIgnoreCase("read-spatial"))
			{
				// build the search envelope and polygon from the min_x_wc, min_y_wc, max_x_wc and max_y_wc columns
				double minX = r.column("min_x_wc").toDouble();
				double minY = r.column("min_y_wc").toDouble();
				double maxX = r.column("max_x_wc").toDouble();
				double maxY = r.column("max_y_wc").toDouble();
		
				// The JTS Envelope constructor takes x1, x2, y1, y2, hence this argument order.
				env = new Envelope(minX, maxX, minY, maxY);
				
				// Example: bounds 0,0 to 10,5 give POLYGON((0.0 0.0,10.0 0.0,10.0 5.0,0.0 5.0,0.0
				// 0.0)), a ring closed at the lower-left corner.
				String wkt = "POLYGON((" + minX + " " + minY + "," + maxX + " " + minY + "," + maxX + " " + maxY + "," + minX + " " + maxY + "," + minX + " " + minY + "))";
				SpatialUtil su = new SpatialUtil();
				selector = su.getWktReader().read(wkt);
			}
		}
		
		Iterator iter = new SHPIterator(connection.getFullPath(context.getFilename()),env);

		// If qix file does not exists, do a spatialsearch filter...
		if (selector != null && !new File(connection.getFullPath(context.getFilename()) + ".qix").exists())
		{
			iter = new SpatialSearchSingleIterator(selector, iter, "common_interior_point", null, false, Long.MAX_VALUE);
		}
		
		iter = context.composeIterator(iter, (Row)input);

		return iter;
	}
	

}
