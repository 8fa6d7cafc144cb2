/*
 * Runs the spatial queries of a query file against the test site's datasources and checks the raw
 * hits and their formatted presentation. The class setup starts the test site and then copies a
 * query file and a presentation file from the test resources into the site's config folders; the
 * spatial query manager is later asked for the query file "places" by name. Each test goes through
 * run, which looks up a named query process, executes it with a parameter string as input and
 * keeps the first element of each of the two result parts.
 */
package com.vellatra.cbinfo.dataprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.vellatra.cbinfo.dataprocess.impl.squery.SpatialQueryProcess;
import com.vellatra.cbinfo.datasource.TestSite;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Spatial queries of a query file (queries/places.xml) over the test site's datasources, loaded by
 * the spatial query manager with the SpatialQueryFactory and run as the spatialquery2 handler runs
 * them.
 */
public class SpatialQueryTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Started first, because the copies below resolve their targets against TestSite.root.
		TestSite.start("datasources.xml", "");
		Path config = TestSite.root.resolve("WEB-INF/config");
		Files.createDirectories(config.resolve("queries"));
		Files.createDirectories(config.resolve("presentations"));
		Path res = Paths.get("src/test/resources/com/vellatra/cbinfo/dataprocess");
		// Files.copy without options throws if the target already exists, so this setup expects a
		// site root that doesn't yet hold these files.
		Files.copy(res.resolve("places.xml"), config.resolve("queries/places.xml"));
		Files.copy(res.resolve("town.xml"), config.resolve("presentations/town.xml"));
	}

	/** @return the raw and the formatted target hits */
	private static PComposite[] run(String query, String input) throws Exception
	{
		SpatialQueryProcess sq = (SpatialQueryProcess) GlobalRessources.getInstance().getSpatialQueryManager("places").getProcess(query);
		Row in = new Param(input).toRow();
		// The input row is passed both directly and wrapped in a RowAdapter.
		PComposite[] result = sq.execute(in, new RowAdapter(in), null, SpatialQueryProcess.RESULTFORMAT_2, new CBInfoServerSession(),
				false, null, null, null, null, "skip-line", false);
		// Only the first element of each result part is kept; within the raw part each entry is
		// one target's row list, so hits[0].get(1) is the second target.
		return new PComposite[] { result[0].get(0).toPComposite(), result[1].get(0).toPComposite() };
	}

	@Test
	public void targetsHitByTheSelectorArePresented() throws Exception
	{
		// The polygon is a 150000 by 150000 square from x 500000 to 650000 and y 6100000 to
		// 6250000; two places of the first target fall inside it, with Odense second.
		PComposite[] hits = run("places_in_area", "wkt=POLYGON((500000 6100000,650000 6100000,650000 6250000,500000 6250000,500000 6100000))");
		RowList shp = hits[0].get(0).toRowList();
		assertEquals(2, shp.size());
		assertEquals("Odense", shp.row(1).column("name").toString());
		assertEquals(2, hits[0].get(1).toRowList().size());
		// the shapefile target's presentation: Odense, its last hit, has a town line and no population line
		PComposite presentation = hits[1].get(0).toPComposite();
		// Each hit has its own block in the presentation, so the last block belongs to Odense and
		// its last row is the town line.
		RowList odense = presentation.get(presentation.size() - 1).toRowList();
		assertEquals("Town", odense.row(odense.size() - 1).column("label").toString());
		assertEquals("Odense", odense.row(odense.size() - 1).column("value").toString());
	}

	@Test
	public void targetListWithSpaces() throws Exception
	{
		// The target list has a space after the comma; the second target must still be found and
		// return its two hits.
		PComposite[] hits = run("places_in_area", "wkt=POLYGON((500000 6100000,650000 6100000,650000 6250000,500000 6250000,500000 6100000))"
				+ "&targetlist=1, 2");
		assertEquals(2, hits[0].get(1).toRowList().size());
	}

	@Test
	public void datasourceSelectorAndDistance() throws Exception
	{
		// The input carries no geometry; all three places are expected in the first target.
		assertEquals(3, run("places_in_regions", "x=1")[0].get(0).toRowList().size());
		// Odense is 84 km from Aarhus, Aalborg 99 km
		RowList near = run("places_near", "wkt=POINT(575000 6223000)&dist=90000")[0].get(1).toRowList();
		// Only two places lie within 90000 of the point, and Odense is expected second among them.
		assertEquals(2, near.size());
		assertEquals("Odense", near.row(1).column("name").toString());
	}

	@Test
	public void queryFileStartingWithAComment() throws Exception
	{
		String xml = new String(Files.readAllBytes(Paths.get("src/test/resources/com/vellatra/cbinfo/dataprocess/places.xml")), "UTF-8");
		// A copy of the query file with an XML comment before the root element, saved under a new
		// name so the manager loads it as a separate query file; finding a process in it shows the
		// leading comment is accepted.
		Files.write(TestSite.root.resolve("WEB-INF/config/queries/commented.xml"),
				xml.replace("<spatialqueries>", "<!-- places -->\n<spatialqueries>").getBytes("UTF-8"));
		assertNotNull(GlobalRessources.getInstance().getSpatialQueryManager("commented").getProcess("places_in_area"));
	}
}
