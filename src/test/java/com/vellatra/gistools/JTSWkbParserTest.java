/*
 * Checks that JTSWkbParser reads the hex EWKB text PostGIS returns, keeping the geometry type, the
 * SRID and the z values of the coordinates.
 */
package com.vellatra.gistools;

import static org.junit.Assert.assertEquals;

import com.vellatra.gistools.db.pg.value.JTSWkbParser;
import com.vividsolutions.jts.geom.Geometry;

import org.junit.Test;

public class JTSWkbParserTest
{
	@Test
	public void testPostgisEwkbHex() throws Exception
	{
		// PostGIS text form of SRID=25832;LINESTRING(1 2 3,4 6 3): EWKB with the SRID and Z flags
		Geometry g = new JTSWkbParser().parse("01020000A0E864000002000000000000000000F03F0000000000000040"
				+ "0000000000000840000000000000104000000000000018400000000000000840");
		assertEquals("LineString", g.getGeometryType());
		assertEquals(25832, g.getSRID());
		// From (1,2) to (4,6) the plan length is sqrt(3*3 + 4*4) = 5.
		assertEquals(5.0, g.getLength(), 1e-9);
		assertEquals(3.0, g.getCoordinates()[1].z, 0);
	}
}
