/*
 * Checks the embedded datasources end to end from a console main. main loads one XML configuration
 * into the global parameters, a JDAF parameter set and a document cache, and registers datasources
 * with the DatasourceManager singleton. It then runs the read/write/delete test and the GeoJSON
 * test. Each helper looks up a datasource by name, fetches a named command and opens a connection,
 * then executes the command with a row built from URLParam values and closes the connection in
 * finally. The tests share the stored data, so the GeoJSON test reads rows written by the first
 * test.
 */
package com.vellatra.cbinfo.datasource.impl.embedded.test;

import com.vellatra.cbinfo.datasource.configuration.DatasourceLoader;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.json.GeoJSONBuilder;
import com.vellatra.cbinfo.security.CBInfoPrincipal;
import com.vellatra.cbinfo.security.CBInfoPrincipalProvider;
import com.vellatra.cbinfo.util.Guid2;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.xml.DocumentCache;

public class EmbeddedTest {

	/**
	 * The district polygon spans x 710965.2 to 711022.8. The outside point at x 710958.8 has a
	 * smaller x than any vertex. The inside point (710992.8, 6172754.8) lies within both the
	 * polygon and the box queried by readSpatialStudents.
	 */
	private static String schoolDistrictWKT = "POLYGON((710965.2 6172768.4,711006.4 6172779.2,711022.8 6172716,710981.2 6172706,710965.2 6172768.4))";
	private static String pointInsideSchoolDistrictWKT = "POINT(710992.8 6172754.8)";
	private static String pointOutsideSchoolDistrictWKT = "POINT(710958.8 6172738.4)";
	@SuppressWarnings("unused")
	private static String lineCrossingParcelWKT = "LINESTRING(710913.2 6172752.8,711067.6 6172746.8)";
	@SuppressWarnings("unused")
	private static String polygonContaingTwoPoints = "POLYGON((710904 6172776.8,710988.4 6172782,711004.8 6172752,710906.4 6172716.4,710904 6172776.8))";
	@SuppressWarnings("unused")
	private static String Extent = "POLYGON((710836 6172794,711089 6172794,711089 6172664,710836 6172664,710836 6172794))";

	public static void main(String[] args) throws Exception {

		try {
			DatasourceLoader dml = new DatasourceLoader();
			JDAFParam jdafParam = new JDAFParam();				
			
			// Configuration errors are only printed, and the tests still run afterwards against
			// whatever got registered.
			GlobalRessources.getInstance().getCBInfoParam().loadLocalConfiguration("C:\\proj\\CbInfo\\java\\com\\carlbro\\cbinfo\\datasource\\impl\\embedded\\test\\EmbeddedTestDatasources.xml");		
			jdafParam.loadLocalConfiguration("C:\\proj\\CbInfo\\java\\com\\carlbro\\cbinfo\\datasource\\impl\\embedded\\test\\EmbeddedTestDatasources.xml");
			DocumentCache documentCache = new DocumentCache();
			documentCache.setParam(jdafParam);
			// Datasources go into the DatasourceManager singleton, which every helper below
			// queries by name.
			dml.load(DatasourceManager.getInstance(), documentCache,"C:\\proj\\CbInfo\\java\\com\\carlbro\\cbinfo\\datasource\\impl\\embedded\\test\\EmbeddedTestDatasources.xml");

		} catch (Exception e) {
			System.out.println("initialization failed. Message: " + e.getMessage());
		}

		// A failing check reaches here as an AssertionError; deGeoJsonTest reports failure by
		// returning false, which assertTrue turns into one. Each exit path pauses, and finally
		// adds one more 1500 ms pause.
		try {
			Assertions.assertTrue(doRWDTest(), "Read/Write/Delete test");
			Assertions.assertTrue(deGeoJsonTest(), "Run geojson test");
			System.out.println("Passed all tests");
			Thread.sleep(1500);
		} catch (AssertionError a) {
			System.out.println("Failed Tests: " + a.getMessage());
			Thread.sleep(1500);
			return;
		} catch (Exception e) {
			System.out.println("Exception in tests: " + e.getMessage());
			Thread.sleep(1500);
			return;
		} finally {
			Thread.sleep(1500);
		}
	}




	/**
	 * Writes a school, a class and students, checking row counts after each step. The school id
	 * links the class, and the class id links each student.
	 */
	private static boolean doRWDTest() throws Exception {

		int originalCountOfNames = 0;
		CBInfoPrincipal testUser = new CBInfoPrincipal();
		testUser.setId("tuser");
		testUser.setAnonymous(false);

		try {
			System.out.println("Run basic read/write/delete tests on embedded datasource");
			// The count is taken before writing so that the first insert is checked against
			// leftover rows; a null result counts as zero.
			RowList readResult = readStudents(); //Are there any records from previous buggy runs on empty tables?
			if (readResult != null) {
				originalCountOfNames = readResult.size();
				System.out.println("Opstart: " + originalCountOfNames + " studenter");
				System.out.println("readStudents result: " + readResult.toString());
			} else
				System.out.println("Opstart: 0 personer");

			String schoolId = writeSchool("\u00d8ver\u00f8d skole", schoolDistrictWKT);
			String classId = writeClass("B\u00f8rnehaveklasse", schoolId);

			readResult = readClasses();
			Assertions.assertNotNull(readResult, "readClasses returned a RowList");
			Assertions.assertEquals(readResult.size(), 1, "readClasses returned a RowList with one row");

			String annaId = writeStudent("Anna", classId, pointInsideSchoolDistrictWKT, "tuser", "public");
			readResult = readStudents();

			Assertions.assertNotNull(readResult, "readStudents returned a RowList");
			Assertions.assertEquals(readResult.size(), originalCountOfNames + 1, "readStudents returned a RowList with one extra row");

			// After the delete, readStudents must return null rather than an empty list, so the
			// later counts start from zero.
			deleteStudents();
			readResult = readStudents();
			Assertions.assertNull(readResult, "readStudents.afterDelete returned null (no students)");

			writeStudent("Bent", classId, pointOutsideSchoolDistrictWKT, "tuser", "public");
			readResult = readStudents();

			Assertions.assertEquals(readResult.size(), 1, "readStudents returned a RowList with one row");
			Assertions.assertTrue(readResult.row(0).column("name").toString().equals("Bent"), "readStudents returned a RowList with correct name");

			//Okay! Read and write works. Let's add another student and read them all
			writeStudent("Ole", classId, pointInsideSchoolDistrictWKT, "tuser", "public");
			readResult = readStudents();

			Assertions.assertEquals(readResult.size(), 2, "readStudents returned a RowList with two rows");
			Assertions.assertTrue(readResult.row(1).column("name").toString().equals("Ole"), "readStudents returned a RowList with correct name");

			System.out.println("readStudents result: " + readResult.toString());

			//Add a private student
			annaId = writeStudent("Anna", classId, pointInsideSchoolDistrictWKT, "tuser", "private");

			// Counts all three students written since the delete, private one included.
			readResult = readHomePoints();
			//all three students written since the delete, including the private one
			Assertions.assertEquals(readResult.size(), 3, "readHomePoints returned a RowList with three rows");

			System.out.println("readHomePoints result: " + readResult.toString());

			// Of the three students written since the delete, the one at x 710958.8 falls below
			// min_x_wc 710960, leaving two in the box; the count is expected to stay 2 after a
			// principal is set.
			readResult = readSpatialStudents();
			Assertions.assertEquals(readResult.size(), 2, "readSpatialStudents returned a RowList with one row");

			System.out.println("readSpatialStudents result: " + readResult.toString());

			// The test user's id equals the owner written for every student before the spatial
			// read is repeated.
			CBInfoPrincipalProvider.setPrincipal(testUser);
			readResult = readSpatialStudents();
			Assertions.assertEquals(readResult.size(), 2, "readSpatialStudents returned a RowList with two rows");

			System.out.println("readSpatialStudents result: " + readResult.toString());


			return true;
		} catch (AssertionError e) {
			System.out.println("Failed doRWDTest: " + e.getMessage());
			throw e;
		} catch (Exception e) {
			throw new Exception("Exception in doRWDTest: ", e);
		}
	}

	/**
	 * Queries ds_student with read-spatial over a bounding box in the same coordinates as the WKT
	 * constants; unlike the other helpers, it opens the connection through the datasource's
	 * endpoint.
	 */
	private static RowList readSpatialStudents() throws Exception {
		Connection con = null;
		try {
			DatasourceManager dm = DatasourceManager.getInstance();
			Datasource dsTest = dm.getDatasource("ds_student");
			Endpoint endpoint = dsTest.getEndpoint();
			Command cmd = dsTest.getCommand("read-spatial");
			Object context = dsTest.getContext();
			
			
			con = endpoint.createConnection();
			URLParam p = new URLParam();
			p.set("min_x_wc","710960");
			p.set("min_y_wc","6172706");
			p.set("max_x_wc","711030");
			p.set("max_y_wc","6172775");
			
			Row inputRow = p.toRow();
			
			
			
			// execute and return the result
			PCollection pCol = (PCollection) con.execute(cmd,context ,inputRow);
			// A null collection becomes null; any other result is cast to RowList, so the command
			// must yield one.
			if (pCol != null)
				return (RowList) pCol;
			else
				return null;
		} catch (Exception e) {
			throw new Exception("Exception in readSpatialStudents", e);
		} finally {
			if (con != null)
				con.close();
		}
	}

	/**
	 * Turns the home-point and spatial reads into GeoJSON and only prints it; nothing about the
	 * output is asserted.
	 */
	private static boolean deGeoJsonTest() throws Exception {

		try {
			DatasourceManager dm = DatasourceManager.getInstance();
			System.out.println("Run geojson test");
			dm.getDatasource("ds_student");

			RowList readResult = null;

			readResult = readHomePoints();

			String geoJson = GeoJSONBuilder.buildFeatureCollection(readResult);

			System.out.println("readHomePoints geoJson: " + geoJson);

			readResult = readSpatialStudents();
			geoJson = GeoJSONBuilder.buildFeatureCollection(readResult);

			System.out.println("readSpatialStudents geoJson: " + geoJson);

			return true;
		} catch (AssertionError e) {
			System.out.println("Failed doRWDTest: " + e.getMessage());
			return false;
		} catch (Exception e) {
			throw new Exception("Exception in doRWDTest: ", e);
		}
	}

	/**
	 * Reads ds_student's read_homepoints rows; exceptions propagate unwrapped, unlike
	 * readSpatialStudents.
	 */
	private static RowList readHomePoints() throws Exception {
		Connection con = null;
		try {
			DatasourceManager dm = DatasourceManager.getInstance();
			Datasource dsTest = dm.getDatasource("ds_student");

			Command cmd = dsTest.getCommand("read_homepoints");
			Object context = dsTest.getContext();
			con = dsTest.createConnection();
			URLParam p = new URLParam();
			// The read takes no real input; a placeholder entry still gives the command an input
			// row.
			p.set("dummy", "dummy");
			Row inputRow = p.toRow();

			// execute and return the result
			PCollection pCol = (PCollection) con.execute(cmd,context ,inputRow);
			if (pCol != null)
				return (RowList) pCol;
			else
				return null;

		} finally {
			if (con != null)
				con.close();
		}
	}

	/**
	 * Same pattern as readHomePoints, run against ds_school's read_districts; no test calls it.
	 */
	@SuppressWarnings("unused")
	private static RowList readDistricts() throws Exception {
		Connection con = null;
		try {
			Datasource dsTest = DatasourceManager.getInstance().getDatasource("ds_school");

			Command cmd = dsTest.getCommand("read_districts");
			Object context = dsTest.getContext();
			con = dsTest.createConnection();
			URLParam p = new URLParam();
			p.set("dummy", "dummy");
			Row inputRow = p.toRow();

			// execute and return the result
			PCollection pCol = (PCollection) con.execute(cmd,context ,inputRow);
			if (pCol != null)
				return (RowList) pCol;
			else
				return null;
		} finally {
			if (con != null)
				con.close();
		}
	}

	/**
	 * Same pattern for ds_school's read_districtstotals; no test calls it either.
	 */
	@SuppressWarnings("unused")
	private static RowList readDistrictsTotals() throws Exception {
		Connection con = null;
		try {
			Datasource dsTest = DatasourceManager.getInstance().getDatasource("ds_school");

			Command cmd = dsTest.getCommand("read_districtstotals");
			Object context = dsTest.getContext();
			con = dsTest.createConnection();
			URLParam p = new URLParam();
			p.set("dummy", "dummy");
			Row inputRow = p.toRow();

			// execute and return the result
			PCollection pCol = (PCollection) con.execute(cmd,context ,inputRow);
			if (pCol != null)
				return (RowList) pCol;
			else
				return null;
		} finally {
			if (con != null)
				con.close();
		}
	}

	/**
	 * Runs delete_students and ignores any result; doRWDTest then expects readStudents to return
	 * null.
	 */
	private static void deleteStudents() throws Exception {
		// delete all rows
		Connection con = null;
		Datasource dsTest;
		Command cmd;
		URLParam p;
		Row inputRow;
		try {
			dsTest = DatasourceManager.getInstance().getDatasource("ds_student");
			cmd = dsTest.getCommand("delete_students");
			Object context = dsTest.getContext();
			con = dsTest.createConnection();
			p = new URLParam();
			p.set("dummy", "dummy");
			inputRow = p.toRow();

			// execute
			con.execute(cmd,context, inputRow);
		} finally {
			if (con != null)
				con.close();
		}

	}

	/**
	 * Inserts a class under the given school with a fresh GUID, formatted without braces. It
	 * returns that id for use as the students' classid.
	 */
	private static String writeClass(String name, String schoolId) throws Exception {
		Connection con = null;
		Datasource dsTest;
		Command cmd;
		URLParam p;
		Row inputRow;

		try {
			String id = Guid2.createGuid().toStringWithoutBraces();
			dsTest = DatasourceManager.getInstance().getDatasource("ds_school");
			cmd = dsTest.getCommand("insert_class");
			Object context = dsTest.getContext();
			con = dsTest.createConnection();
			// prepare command
			p = new URLParam();
			p.set("id", id);
			p.set("schoolid", schoolId);
			p.set("name", name);

			inputRow = p.toRow();

			// execute and return the new id
			con.execute(cmd,context, inputRow);

			return id;
		} finally {
			if (con != null)
				con.close();
		}

	}

	/**
	 * Inserts a school whose district is passed as WKT text, returning the generated id that
	 * writeClass needs.
	 */
	private static String writeSchool(String name, String districtWKT) throws Exception {
		Connection con = null;
		Datasource dsTest;
		Command cmd;
		URLParam p;
		Row inputRow;
		try {
			String id = Guid2.createGuid().toStringWithoutBraces();
			dsTest = DatasourceManager.getInstance().getDatasource("ds_school");
			cmd = dsTest.getCommand("insert_school");
			Object context = dsTest.getContext();
			con = dsTest.createConnection();
			// prepare command
			p = new URLParam();
			p.set("id", id);
			p.set("name", name);
			p.set("districtwkt", districtWKT);
			inputRow = p.toRow();

			// execute and return the new id
			con.execute(cmd,context, inputRow);

			return id;
		} finally {
			if (con != null)
				con.close();
		}

	}

	/**
	 * owner and read are passed through as given; the test always writes owner tuser with read set
	 * to public or private.
	 */
	private static String writeStudent(String name, String classId, String homePointWKT, String owner, String read) throws Exception {
		Connection con = null;
		Datasource dsTest;
		Command cmd;
		URLParam p;
		Row inputRow;
		try {
			String id = Guid2.createGuid().toStringWithoutBraces();
			dsTest = DatasourceManager.getInstance().getDatasource("ds_student");
			cmd = dsTest.getCommand("insert_student");
			Object context = dsTest.getContext();
			con = dsTest.createConnection();
			// prepare command
			p = new URLParam();
			p.set("id", id);
			p.set("name", name);
			p.set("classid", classId);
			p.set("homepointwkt", homePointWKT);
			p.set("owner", owner);
			p.set("read", read);
			inputRow = p.toRow();

			// execute and return the new id
			con.execute(cmd,context, inputRow);

			return id;
		} finally {
			if (con != null)
				con.close();
		}

	}

	/**
	 * Reads ds_student's read_students and returns null when the command yields no collection,
	 * which the post-delete check relies on.
	 */
	private static RowList readStudents() throws Exception {
		Connection con = null;
		Datasource dsTest;
		Command cmd;
		URLParam p;
		Row inputRow;

		try {
			dsTest = DatasourceManager.getInstance().getDatasource("ds_student");
			cmd = dsTest.getCommand("read_students");
			Object context = dsTest.getContext();
			con = dsTest.createConnection();

			p = new URLParam();
			p.set("dummy", "dummy");
			inputRow = p.toRow();

			// execute and return the result
			PCollection pCol = (PCollection) con.execute(cmd,context, inputRow);
			if (pCol != null)
				return (RowList) pCol;
			else
				return null;
		} finally {
			if (con != null)
				con.close();
		}

	}

	/**
	 * Reads ds_school's classes. After one writeClass the test expects exactly one row, so classes
	 * left by an earlier run make that check fail.
	 */
	private static RowList readClasses() throws Exception {
		Connection con = null;
		Datasource dsTest;
		Command cmd;
		URLParam p;
		Row inputRow;

		try {
			dsTest = DatasourceManager.getInstance().getDatasource("ds_school");
			cmd = dsTest.getCommand("read_classes");
			Object context = dsTest.getContext();
			con = dsTest.createConnection();

			p = new URLParam();
			p.set("dummy", "dummy");
			inputRow = p.toRow();


			// execute and return the result
			PCollection pCol = (PCollection) con.execute(cmd,context, inputRow);
			if (pCol != null)
				return (RowList) pCol;
			else
				return null;
		} finally {
			if (con != null)
				con.close();
		}

	}

    

}
