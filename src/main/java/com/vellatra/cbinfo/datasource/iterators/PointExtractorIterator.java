/*
 * Turns each master row into one row per distinct coordinate of its geometry, each row a copy of
 * the master row with a point in the geometry column. Coordinates are compared by their text form,
 * so repeats within one geometry, such as a polygon ring's closing point, are returned once. With
 * removeDublicateGeometries set, coordinates already emitted for earlier master rows since the
 * last reset are skipped as well. Rows are buffered per master row and handed out lazily by
 * hasNext and next.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.HashSet;

/**
 * Create an iterator that extracts the unique point coordinates of a geometry and creates a new row for each of them
 */
public class PointExtractorIterator implements SpatialIterator
{
	private Iterator masterIterator = null;
	private RowList bufferRowList = null;
	private int bufferIndex = 0;
	private String geoColumn = null;
	private GeometryFactory gFact = new GeometryFactory();
	private boolean removeDublicateGeometries = false;
	private HashSet geometryHashSet = new HashSet();
	

	public PointExtractorIterator(Iterator masterIterator, boolean removeDublicateGeometries)
	{
		this.masterIterator = masterIterator;
		// The master must be a SpatialIterator; its geo column supplies the input geometry and
		// receives the points.
		this.geoColumn = ((SpatialIterator)masterIterator).getGeoColumn();
		this.removeDublicateGeometries = removeDublicateGeometries;
	}

    protected void finalize() throws Throwable 
    {
        try
        {
        	this.close();
        }
        finally
        {
            super.finalize();
        }
    }

	public void close() throws Exception
	{
		if(bufferRowList != null)
		{
			this.bufferRowList.removeAll();
			this.bufferRowList = null;
		}
		if(masterIterator != null)
		{
			this.masterIterator.close();
			this.masterIterator = null;
		}
		if(geometryHashSet != null)
		{
			geometryHashSet.clear();
			geometryHashSet = null;
		}
	}

	public boolean hasNext() throws Exception
	{
		fillBufferIfNeeded();
		return !this.bufferEmpty();
	}

	public Object next() throws Exception
	{
		fillBufferIfNeeded();
		
		if(!bufferEmpty())
		{
			Row r = bufferRowList.row(bufferIndex);
			bufferIndex++;
			return r;
		}
		else
			return null;
	}

	public void reset() throws Exception
	{
		this.masterIterator.reset();
		this.bufferRowList = null;
		this.bufferIndex = 0;
	
		if(geometryHashSet != null)
		{
			geometryHashSet.clear();
			geometryHashSet = new HashSet();
		}
	}

	public String getGeoColumn()
	{
		return this.geoColumn;
	}

	private void fillBufferIfNeeded() throws Exception
	{
		// Loops past master rows that give no points, for example when every coordinate was
		// already emitted, until rows exist or the master ends.
		while(this.bufferEmpty() && this.masterIterator.hasNext())
		{
			// Cleared first so that a null master row leaves the buffer empty and the loop
			// continues.
			bufferRowList = null;
			Row masterRow = (Row)this.masterIterator.next();
			if(masterRow != null)
			{
				bufferRowList = masterRow.getMetadata().createRowList();
				this.bufferIndex = 0;
				Geometry g = masterRow.column(this.geoColumn).toGeometry();
				addPointRowsToBuffer(masterRow, g.getCoordinates());	
			}
		}
	}
	
	private void addPointRowsToBuffer(Row masterRow, Coordinate[] coordinates)
	{
		// Holds keys seen within this geometry only; a square ring of 5 coordinates whose first
		// and last are equal gives 4 points.
		HashSet set = new HashSet();
		
		for(Coordinate c : coordinates)
		{
			if(c != null)
			{
				String key = c.toString();
				
				if(!set.contains(key))
				{
					// geometryHashSet spans all master rows since the last reset, and it filters
					// only when duplicate removal is on.
					boolean add = !removeDublicateGeometries || !geometryHashSet.contains(key);
					
					if(add)
					{
						Point p = gFact.createPoint(c);
						
						Row r = masterRow.copy().toRow();
						
						r.column(this.geoColumn).set(p);
						bufferRowList.add(r);
						set.add(key);
						geometryHashSet.add(key);
					}
				}
			}
		}
		
		set.clear();
	}

	private boolean bufferEmpty() throws Exception
	{
		return bufferRowList == null || bufferIndex >= bufferRowList.size();
	}
}
