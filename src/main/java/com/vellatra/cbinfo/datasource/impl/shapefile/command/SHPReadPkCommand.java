/*
 * Reads one shapefile record by its shape index, taken from the input row's shape index column.
 * Attributes come from the .dbf and geometry from the .shp, and the context adds its extra
 * columns. The single row is served by an in-memory spatial iterator and wrapped by
 * composeIterator. Elapsed time is recorded as a statistic even when the lookup fails.
 */
package com.vellatra.cbinfo.datasource.impl.shapefile.command;

import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.impl.shapefile.SHPConnection;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.ShapeUtil;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vividsolutions.jts.geom.Geometry;

public class SHPReadPkCommand  extends SHPAbstractReadCommand
{
	
	public SHPReadPkCommand() throws Exception
	{
		super("read-pk");
	}
	
	public  Iterator createIterator(SHPConnection connection, ShapefileContext context, PCollection input) throws Exception
	{
		long start = System.currentTimeMillis();
		try
		{

			if (input != null && !(input instanceof Row)) throw new Exception("Only Row objects supported");
			
			Row r = (Row)input;
			
			int shpidx = -1;
			if (r == null || !r.columnExists(context.getShapeindexColumn())) throw new Exception("Shapeindex column '" + context.getShapeindexColumn() + "' missing in input");
			try
			{
				// The value is read as a double and truncated, so 12.9 becomes index 12. A value
				// that cannot be read as a number fails with a message quoting it.
				shpidx = (int) r.column(context.getShapeindexColumn()).toDouble();
	
			}
			catch (Exception e)
			{
				throw new Exception("Value in shapeindex column '" + context.getShapeindexColumn() + "' in input is not a valid shapeindex. The value is '" +  r.column(context.getShapeindexColumn()).toString() + "'. " + e.toString(),e);
			}
			
			String filename = connection.getFullPath(context.getFilename());
			Row dbfRow = ShapeUtil.getRowFromDbfFile(filename, shpidx, "*");
			// No DBF row for that index gives a null iterator, which execute in the base class
			// turns into a null result.
			if (dbfRow == null) return null;
			Geometry g = ShapeUtil.getGeometryFromShpFile(filename, shpidx);
			Row result = context.addExtraColumns(dbfRow, shpidx, g);
			
			RowList rl = result.getMetadata().createRowList();
			rl.add(result);
			
			Iterator iter = new MEMSpatialIterator(rl, context.getGeometryColumn(),true);
			
			iter = context.composeIterator(iter, r);

			return iter;
		}
		finally
		{
			double elapsed = (System.currentTimeMillis() - start)/1000.0;
			GlobalRessources.getInstance().updateStat("stat.shape.execute", elapsed);
		}
	}
	


}
