package com.vellatra.cbinfo.datasource.impl.shapefile;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.util.ShapeUtil;
import com.vellatra.cbinfo.util.ShpDbfEnvelopeIterator;
import com.vividsolutions.jts.geom.Envelope;

/**
 * Iterates the records of a shapefile: the dbf columns, the shape index column and the geometry
 * column. With an envelope, only the records whose bounding box meets it are read.
 */
public class SHPIterator implements SpatialIterator
{
	private String filename = null;
	private Envelope envelope = null;
	private ShpDbfEnvelopeIterator iterator = null;

	/**
	 * @param filename the shapefile, with or without the .shp extension
	 * @param envelope the search envelope, or null for every record
	 */
	public SHPIterator(String filename, Envelope envelope) throws Exception
	{
		if (filename.toLowerCase().endsWith(".shp"))
			filename = filename.substring(0, filename.length() - 4);
		this.filename = filename;
		this.envelope = envelope;
		reset();
	}

	public void reset() throws Exception
	{
		close();
		iterator = new ShpDbfEnvelopeIterator(filename, envelope, "*", true);
	}

	public void close() throws Exception
	{
		if (iterator != null)
			iterator.close();
		iterator = null;
	}

	public boolean hasNext() throws Exception
	{
		return iterator != null && iterator.hasNext();
	}

	public Object next() throws Exception
	{
		return iterator.next();
	}

	public String getGeoColumn()
	{
		return ShapeUtil.GEOMETRY_COLUMN_NAME;
	}
}
