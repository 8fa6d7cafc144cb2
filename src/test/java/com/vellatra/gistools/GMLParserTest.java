/*
 * Checks that GMLParser turns a WFS GetFeature answer into a RowList and returns null for any
 * other root element. Each featureMember becomes one row. Its fid becomes FeatureId, each property
 * becomes a column of the same name, and the geometry property holds a JTS geometry. GML 2
 * polygons and GML 3 multi-surfaces are both read in one document.
 */
package com.vellatra.gistools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vellatra.cbinfo.datasource.impl.wfs.GMLParser;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vividsolutions.jts.geom.MultiPolygon;

import org.junit.Test;

public class GMLParserTest
{
	/** A WFS GetFeature answer: one feature with a GML 2 polygon, one with a GML 3 surface. */
	private static final String GML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:app=\"http://example.org/app\">"
			+ "<gml:boundedBy><gml:Box><gml:coordinates>0,0 10,10</gml:coordinates></gml:Box></gml:boundedBy>"
			+ "<gml:featureMember><app:parcel fid=\"parcel.1\"><app:name>North</app:name><app:note/>"
			+ "<app:the_geom><gml:Polygon srsName=\"EPSG:25832\"><gml:outerBoundaryIs><gml:LinearRing>"
			+ "<gml:coordinates>0,0 10,0 10,10 0,10 0,0</gml:coordinates></gml:LinearRing></gml:outerBoundaryIs>"
			+ "<gml:innerBoundaryIs><gml:LinearRing><gml:coordinates>1,1 2,1 2,2 1,1</gml:coordinates></gml:LinearRing>"
			+ "</gml:innerBoundaryIs></gml:Polygon></app:the_geom></app:parcel></gml:featureMember>"
			+ "<gml:featureMember><app:parcel fid=\"parcel.2\"><app:name>South</app:name><app:kind>field</app:kind>"
			+ "<app:the_geom><gml:MultiSurface><gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing>"
			+ "<gml:posList>0 0 4 0 4 4 0 0</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>"
			+ "</gml:MultiSurface></app:the_geom></app:parcel></gml:featureMember>" + "</wfs:FeatureCollection>";

	@Test
	public void testFeatureCollectionToRows() throws Exception
	{
		// getRowList takes the whole XML text; the boundedBy box ahead of the features must not
		// show up as a row, so two rows are expected.
		RowList rl = new GMLParser().getRowList(GML);
		assertEquals(2, rl.size());
		Row r = rl.row(0);
		assertEquals("parcel.1", r.column("FeatureId").toString());
		assertEquals("North", r.column("name").toString());
		assertTrue(r.column("the_geom").isGeometry());
		// The outer ring is a 10 by 10 square of area 100 and the inner ring is the triangle
		// (1,1),(2,1),(2,2) of area 0.5, so the hole leaves 99.5.
		assertEquals(99.5, r.column("the_geom").toGeometry().getArea(), 1e-9);
		// the second feature's extra property is a column of every row, unset in the first
		assertTrue(r.column("kind").isNull());
		r = rl.row(1);
		assertEquals("field", r.column("kind").toString());
		// The MultiSurface comes back as a MultiPolygon; its single triangle (0,0),(4,0),(4,4) has
		// area 4*4/2 = 8.
		assertEquals(8.0, ((MultiPolygon) r.column("the_geom").toGeometry()).getArea(), 1e-9);
	}

	@Test
	public void testOtherRootGivesNoRows() throws Exception
	{
		// A root that is not a feature collection gives null rather than an empty list, so callers
		// must test for null.
		assertNull(new GMLParser().getRowList("<ServiceExceptionReport><ServiceException>x</ServiceException></ServiceExceptionReport>"));
	}
}
