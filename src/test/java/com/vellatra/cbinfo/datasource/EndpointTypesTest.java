/*
 * Exercises the local endpoint types — memory tables, CSV, XLS, shapefile, stream, embedded
 * database, datastore, template, raster and redirect — through the commands of datasources the
 * test site declares. All tests share the manager set in start; run executes a command and casts
 * its result to a RowList, row builds an input row from name and value pairs, and newPlaces builds
 * two new places to write. Several tests create files in the site's data folder and drop them
 * again. Tests on new_shp drop it in a finally block, and one stream test drops log_stream before
 * writing, so that rows left from earlier writes don't change the counts.
 */
package com.vellatra.cbinfo.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceWithValueInterface;
import com.vellatra.cbinfo.datasource.impl.shapefile.SHPFactory;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.cbinfo.datasource.impl.datastore.DatastoreUserProvider;
import com.vellatra.cbinfo.request.server.dblist.DBList;
import com.vellatra.cbinfo.security.CBInfoPrincipal;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Node;

/**
 * One job per local endpoint type, on datasources the test site declares (datasources.xml) with
 * the endpoint types of the shipped standard file.
 */
public class EndpointTypesTest
{
	private static DatasourceManager dm;

	@BeforeClass
	public static void start() throws Exception
	{
		dm = TestSite.start("datasources.xml", "");
	}

	private static RowList run(String datasource, String command, Row input) throws Exception
	{
		Datasource ds = dm.getDatasource(datasource);
		// Commands that return something other than a RowList are executed directly on the
		// datasource instead.
		return (RowList) ds.execute(command, input);
	}

	private static Row row(String... nameValues)
	{
		Param p = new Param();
		// Arguments are taken as name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < nameValues.length; i += 2)
			p.set(nameValues[i], nameValues[i + 1]);
		return p.toRow();
	}

	/** Two new places, with the columns of the shapefile and stream data. */
	private static RowList newPlaces()
	{
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata("id", 3));
		rm.add(new ColumnMetadata("name", 5));
		rm.add(new ColumnMetadata("shape_wkt", 9));
		RowList rl = rm.createRowList();
		// Each createRow call adds a row to rl, which is why the list ends with two rows.
		Row r = rl.createRow();
		r.column("id").set(4);
		r.column("name").set("Esbjerg");
		r.column("shape_wkt").set("POINT (480000 6150000)");
		r = rl.createRow();
		r.column("id").set(5);
		r.column("name").set("Vejle");
		r.column("shape_wkt").set("POINT (535000 6175000)");
		return rl;
	}

	@Test
	public void memoryTablesAreReadWrittenAndPersisted() throws Exception
	{
		assertEquals("south", run("regions", "read", null).row(1).column("name").toString());
		RowList notes = run("notes", "read", null);
		// Built from the table's own metadata, so the new row has exactly the table's columns.
		Row r = notes.getMetadata().createRow();
		r.column("id").set(2);
		r.column("text").set("second");
		run("notes", "write", r);
		run("notes", "persist", null);
		// After persist the notes file in the data folder must contain the written text.
		assertTrue(new String(Files.readAllBytes(TestSite.data("notes.xml").toPath()), "UTF-8").contains("second"));
		assertEquals("second", run("notes", "read", null).row(1).column("text").toString());
	}

	@Test
	public void memoryTableWithoutRowMapperIsUpdatedByColumnName() throws Exception
	{
		// Columns are matched by name: id picks the row, and county is its new value.
		run("counties", "update", row("county", "Vest", "id", "2"));
		RowList rl = run("counties", "read", row("id", "2"));
		assertEquals(1, rl.size());
		assertEquals("Vest", rl.row(0).column("county").toString());
	}

	@Test
	public void csvReadsTheLinesAfterTheStartIndex() throws Exception
	{
		RowList rl = run("places_csv", "read", null);
		assertEquals(3, rl.size());
		// Rows are read from the start index on, and the columns get positional names such as
		// col1.
		assertEquals("Odense", rl.row(1).column("col1").toString());
	}

	@Test
	public void xlsReadsTheFirstSheetWithItsHeaderRow() throws Exception
	{
		RowList rl = run("places_xls", "read", null);
		assertEquals(3, rl.size());
		assertEquals("Aalborg", rl.row(2).column("name").toString());
		assertEquals(285000, rl.row(0).column("pop").toDouble(), 0);
	}

	@Test
	public void shapefileReadsByExtentAndByShapeIndex() throws Exception
	{
		assertEquals(3, run("places_shp", "read", null).size());
		// The extent from x 500000 to 650000 and y 6250000 to 6400000 holds only Aalborg.
		RowList rl = run("places_shp", "read-spatial",
				row("min_x_wc", "500000", "min_y_wc", "6250000", "max_x_wc", "650000", "max_y_wc", "6400000"));
		assertEquals(1, rl.size());
		assertEquals("Aalborg", rl.row(0).column("name").toString());
		// Shape index 1 gives Odense, the second record, so the index counts from zero.
		rl = run("places_shp", "read-pk", row("shpidx", "1"));
		assertEquals("Odense", rl.row(0).column("name").toString());
		assertEquals("POINT (588000 6140000)", rl.row(0).column("shape_wkt").toGeometry().toText());
	}

	@Test
	public void shapefileIsCreatedWrittenAndDropped() throws Exception
	{
		Datasource ds = dm.getDatasource("new_shp");
		Row out = (Row) ds.execute("create-and-write", newPlaces());
		assertEquals(1, out.column("geometrytype").toInt());
		assertTrue(TestSite.data("new_places.shp").exists());
		// A second write appends, giving 4 rows with Vejle last at index 3.
		ds.execute("write", newPlaces());
		RowList rl = run("new_shp", "read", null);
		assertEquals(4, rl.size());
		assertEquals("Vejle", rl.row(3).column("name").toString());
		// The path is expected without a file extension.
		assertEquals(TestSite.data("new_places").getPath(), ds.execute("get-shapefile-path", null));
		ds.execute("drop", null);
		assertFalse(TestSite.data("new_places.shp").exists());
		assertFalse(TestSite.data("new_places.dbf").exists());
	}

	@Test
	public void shapefileKeepsEveryRowWhenTheFirstGeometryIsALinearRing() throws Exception
	{
		RowList rl = newPlaces();
		rl.row(0).column("shape_wkt").set("LINEARRING (480000 6150000, 481000 6150000, 481000 6151000, 480000 6150000)");
		rl.row(1).column("shape_wkt").set("LINEARRING (535000 6175000, 536000 6175000, 536000 6176000, 535000 6175000)");
		Datasource ds = dm.getDatasource("new_shp");
		try
		{
			ds.execute("create-and-write", rl);
			RowList read = run("new_shp", "read", null);
			assertEquals(2, read.size());
			assertEquals("Vejle", read.row(1).column("name").toString());
		}
		finally
		{
			// Dropped even when an assertion fails, so the next test creating new_shp starts
			// without the file.
			ds.execute("drop", null);
		}
	}

	/** A temporary layer as the session handler's add-dynamiclayer makes and extends it. */
	@Test
	public void temporaryShapefileLayerGrowsByWrite() throws Exception
	{
		// The datasource is built by hand rather than by the manager, so the temporary context and
		// the shapefile commands have to be attached explicitly before any execute.
		ShapefileContext context = new ShapefileContext("dynlayer");
		context.setTemp(true);
		Datasource ds = new DatasourceWithValueInterface("layer", dm.getEndpoint("t_shp"));
		ds.setContext(context);
		ds.registerCommands(new SHPFactory().createCommands());
		Row out = (Row) ds.execute("create-and-write", newPlaces());
		// The output row names the file the context chose for the temporary layer.
		assertEquals(context.getFilename(), out.column("filename").toString());
		ds.execute("write", newPlaces());
		assertEquals(4, ((RowList) ds.execute("read", null)).size());
	}

	@Test
	public void streamIsWrittenReadAndDropped() throws Exception
	{
		assertEquals("Odense", run("places_stream", "read", null).row(1).column("name").toString());
		Datasource ds = dm.getDatasource("log_stream");
		ds.execute("write", newPlaces());
		// This extent, x 500000 to 600000 and y 6160000 to 6200000, holds Vejle at 535000 6175000
		// but not Esbjerg at 480000 6150000.
		RowList rl = run("log_stream", "read-spatial",
				row("min_x_wc", "500000", "min_y_wc", "6160000", "max_x_wc", "600000", "max_y_wc", "6200000"));
		assertEquals(1, rl.size());
		assertEquals("Vejle", rl.row(0).column("name").toString());
		ds.execute("drop", null);
		assertFalse(TestSite.data("log.stream").exists());
		// Writing after a drop starts a new stream, so only these two rows are read back.
		ds.execute("write", newPlaces());
		assertEquals(2, run("log_stream", "read", null).size());
	}

	@Test
	public void embeddedDatabaseIsCreatedWrittenAndReadByExtent() throws Exception
	{
		run("places_emb", "write", row("id", "3", "name", "Aalborg", "shape_wkt", "POINT (555000 6320000)"));
		// Three rows after one write, so the database is expected to hold two places beforehand.
		assertEquals(3, run("places_emb", "read", null).size());
		RowList rl = run("places_emb", "read-spatial",
				row("min_x_wc", "500000", "min_y_wc", "6250000", "max_x_wc", "650000", "max_y_wc", "6400000"));
		assertEquals(1, rl.size());
		assertEquals("Aalborg", rl.row(0).column("name").toString());
	}

	@Test
	public void dbListOnTheEmbeddedDatabaseClosesItsConnection() throws Exception
	{
		Node config = XMLTools2.createDomDocument("<dblist name=\"places\" endpoint=\"t_emb\">"
				+ "<select item=\"place\">select name from places where id = 1</select></dblist>").getDocumentElement();
		// Matching counts show the list closes the connection it opened on the embedded database.
		long open = PConnection.getOpenConnectionCount();
		PComposite list = (PComposite) new DBList(dm, config).getPC(null);
		assertEquals("Aarhus", list.get("items").toRowList().row(0).column(0).toString());
		assertEquals(open, PConnection.getOpenConnectionCount());
	}

	@Test
	public void datastoreKeepsObjectsInItsDatabase() throws Exception
	{
		CBInfoPrincipal user = new CBInfoPrincipal();
		user.setId("usr1");
		// The principal is kept statically and applies to every later datastore call, until
		// another test sets it again.
		DatastoreUserProvider.setPrincipal(user);
		Datasource ds = dm.getDatasource("bookmarks");
		// Input columns carry the ds_ prefix; read returns them as description and x, and insert
		// returns the new object's id.
		String id = ds.execute("insert", row("ds_description", "Anna's home", "ds_data_x", "575000")).toString();
		RowList rl = run("bookmarks", "read", row("ds_id", id));
		assertEquals("Anna's home", rl.row(0).column("description").toString());
		assertEquals("575000", rl.row(0).column("x").toString());
		ds.execute("delete", row("ds_id", id));
		assertEquals(0, run("bookmarks", "read", row("ds_id", id)).size());
	}

	@Test
	public void datastoreObjectIsDeletedByAnAnonymousUserWhereWriteIsPublic() throws Exception
	{
		// No principal means an anonymous user; with both private flags at 0 that user may still
		// delete the object.
		DatastoreUserProvider.setPrincipal(null);
		Datasource ds = dm.getDatasource("bookmarks");
		String id = ds.execute("insert", row("ds_description", "shared", "ds_readprivate", "0", "ds_writeprivate", "0")).toString();
		ds.execute("delete", row("ds_id", id));
		assertEquals(0, run("bookmarks", "read", row("ds_id", id)).size());
	}

	@Test
	public void datastoreReadsAllItsObjectsWithoutThoseOfAnotherDatastore() throws Exception
	{
		// t_emb holds an object of the datastore "notes" in the same tables, with id '0'
		CBInfoPrincipal user = new CBInfoPrincipal();
		user.setId("usr1");
		DatastoreUserProvider.setPrincipal(user);
		Datasource ds = dm.getDatasource("bookmarks");
		String id = ds.execute("insert", row("ds_description", "work", "ds_data_x", "588000")).toString();
		RowList rl = run("bookmarks", "read", null);
		ds.execute("delete", row("ds_id", id));
		// The list was read before the delete and must hold only this object, not the other
		// datastore's object in the same tables.
		assertEquals(1, rl.size());
		assertEquals("588000", rl.row(0).column("x").toString());
	}

	@Test
	public void templateReadsItsRows() throws Exception
	{
		assertEquals("Hello World - again", run("hello", "read", null).row(1).column("text").toString());
	}

	@Test
	public void rasterGivesItsMapfileData() throws Exception
	{
		Object data = dm.getDatasource("ortofoto").execute("mapfile-datasource", null);
		// The raster is expected to return its file path wrapped in a data element, followed by a
		// newline.
		assertEquals("<data>" + TestSite.data("ortofoto.tif").getPath() + "</data>\n", data);
	}

	@Test
	public void redirectReadsItsInputDatasource() throws Exception
	{
		RowList rl = run("places_redirect", "read", null);
		assertEquals(3, rl.size());
		assertEquals("Aarhus", rl.row(0).column("name").toString());
	}

	@Test
	public void streamKeepsRowsWhoseTextStartsWithAHashOrHoldsACarriageReturn() throws Exception
	{
		Datasource ds = dm.getDatasource("log_stream");
		// Cleared first so that only the two rows written here are read back.
		ds.execute("drop", null);
		RowList rl = newPlaces();
		rl.row(0).column("name").set("#4 Esbjerg");
		rl.row(1).column("name").set("Vejle\rby");
		ds.execute("write", rl);
		RowList read = run("log_stream", "read", null);
		ds.execute("drop", null);
		assertEquals(2, read.size());
		assertEquals("#4 Esbjerg", read.row(0).column("name").toString());
		assertEquals("Vejle\rby", read.row(1).column("name").toString());
	}

	@Test
	public void shapefileSplitsAMultiPointThatFollowsAPoint() throws Exception
	{
		RowList rl = newPlaces();
		// The second row becomes a two-point multipoint after a plain point; it is expected to
		// split into two point records, giving 3 rows with the second point last.
		rl.row(1).column("shape_wkt").set("MULTIPOINT ((535000 6175000), (536000 6176000))");
		Datasource ds = dm.getDatasource("new_shp");
		try
		{
			ds.execute("create-and-write", rl);
			RowList read = run("new_shp", "read", null);
			assertEquals(3, read.size());
			assertEquals("POINT (536000 6176000)", read.row(2).column("shape_wkt").toGeometry().toText());
		}
		finally
		{
			ds.execute("drop", null);
		}
	}
}
