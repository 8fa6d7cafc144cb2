/*
 * Splits the linework of each master row's geometry into two-point segments and returns one copy
 * of the master row per segment, with the segment in the geometry column. Line strings, multi line
 * strings, and the exterior and interior rings of polygons and multipolygons are split; other
 * geometry types give no rows. Rows are produced lazily: hasNext and next refill a per-master-row
 * buffer from the master iterator only once it is used up. With removeDublicateGeometries set, a
 * segment already emitted since the last reset is skipped.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.util.HashSet;

/**
 * Create an iterator that extracts the linework of a geometry and creates a new row for each segment (2 vertices)
 * Ignore points
 */
public class LineworkExtractorIterator implements SpatialIterator
{
	private Iterator masterIterator = null;
	private RowList bufferRowList = null;
	private int bufferIndex = 0;
	private String geoColumn = null;
	private GeometryFactory gFact = new GeometryFactory();
	private boolean removeDublicateGeometries = false;
	/**
	 * Text of each segment emitted since the last reset, used for duplicate removal; the text
	 * keeps vertex order, so A to B and B to A count as different segments.
	 */
	private HashSet geometryHashSet = new HashSet();
	

	public LineworkExtractorIterator(Iterator masterIterator, boolean removeDublicateGeometries)
	{
		this.masterIterator = masterIterator;
		// The master must be a SpatialIterator or the cast throws; its geo column is both read and
		// overwritten in the copies.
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
		
		// Returns null rather than throwing once both the master and the buffer are exhausted.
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
		// Loops because a master row may yield no segments, for example a point, leaving the
		// buffer empty; the next master row is then tried.
		while(this.bufferEmpty() && this.masterIterator.hasNext())
		{
			// Cleared first so that a null master row leaves the buffer empty and the loop keeps
			// going.
			bufferRowList = null;
			Row masterRow = (Row)this.masterIterator.next();
			if(masterRow != null)
			{
				// The buffer is created from the master row's metadata, so output rows have the
				// same columns as their source.
				bufferRowList = masterRow.getMetadata().createRowList();
				this.bufferIndex = 0;
				Geometry g = masterRow.column(this.geoColumn).toGeometry();
				if (g instanceof LineString) 
					addLineStringRowsToBuffer(masterRow, (LineString)g);
				else if(g instanceof MultiLineString) 
				{
					MultiLineString mls = (MultiLineString)g;
					for(int i = 0; i < mls.getNumGeometries(); i++)
						addLineStringRowsToBuffer(masterRow, (LineString)mls.getGeometryN(i));
				}
				else if(g instanceof Polygon) 
				{
					Polygon p = (Polygon)g;
					extractFromPolygon(masterRow, p);
				}
				else if(g instanceof MultiPolygon) 
				{
					MultiPolygon mp = (MultiPolygon)g;
					for(int i = 0; i < mp.getNumGeometries(); i++)
					{
						Polygon p = (Polygon)mp.getGeometryN(i);
						extractFromPolygon(masterRow, p);
					}
				}	
			}
		}
	}
	
	private void extractFromPolygon(Row masterRow, Polygon p)
	{
		// Rings are closed, so a square ring of 5 coordinates gives 4 segments, the last one
		// leading back to the start.
		addLineStringRowsToBuffer(masterRow, p.getExteriorRing());
		for(int i = 0; i < p.getNumInteriorRing(); i++)
			addLineStringRowsToBuffer(masterRow, p.getInteriorRingN(i));
	}
	
	private void addLineStringRowsToBuffer(Row masterRow, LineString ls)
	{
		// Pairs each coordinate with the previous one: n coordinates give n - 1 segments, so 4
		// coordinates yield 3 rows.
		Coordinate c0 = null;
		
		for(Coordinate c1 : ls.getCoordinates())
		{
			if(c0 != null)
			{
				Coordinate[] ca = new Coordinate[2];
				ca[0] = c0;
				ca[1] = c1;
				LineString ls2 = gFact.createLineString(ca);
				
				String key = ls2.toString();
				boolean add = !removeDublicateGeometries || !geometryHashSet.contains(key);
				
				if(add)
				{
					// A copy of the master row takes the segment, keeping all of its other values.
					Row r = masterRow.copy().toRow();
					
					r.column(this.geoColumn).set(ls2);
					bufferRowList.add(r);
					if(removeDublicateGeometries)
						geometryHashSet.add(key);
				}
			}
			
			c0 = c1;
		}
	}

	private boolean bufferEmpty() throws Exception
	{
		return bufferRowList == null || bufferIndex >= bufferRowList.size();
	}
}
