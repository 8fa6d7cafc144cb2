package com.vellatra.gistools.db.pg.value;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

/**
 * Reads a PostGIS geometry value in the text form the JDBC driver gives: the hex string of its WKB
 * or EWKB. An EWKB SRID is set on the geometry, and Z values are kept.
 */
public class JTSWkbParser
{
	private final WKBReader reader = new WKBReader();

	/**
	 * Null for a null value.
	 */
	public Geometry parse(String hex) throws ParseException
	{
		if (hex == null)
			return null;
		return reader.read(WKBReader.hexToBytes(hex.trim()));
	}
}
