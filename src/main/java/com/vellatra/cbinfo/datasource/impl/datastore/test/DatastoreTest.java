/*
 * Console test driver for a datastore datasource. main loads datasource definitions from an XML
 * file, fetches "ds_datastore_testObject", sets a test principal and runs three
 * create/read/update/delete scenarios. Each helper opens a connection from the datasource's
 * endpoint, runs one named command ("insert", "read", "update" or "delete") with a URLParam row,
 * and closes the connection in finally. The assert helpers print a pass line or throw
 * AssertionError. Each scenario catches its own AssertionError, prints it and returns false. Other
 * exceptions are wrapped and propagate out of main.
 */
package com.vellatra.cbinfo.datasource.impl.datastore.test;

import com.vellatra.cbinfo.datasource.configuration.DatasourceLoader;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.datastore.DatastoreUserProvider;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.security.CBInfoPrincipal;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.xml.DocumentCache;

import java.util.UUID;

public class DatastoreTest {

	/**
	 * If initialization fails, main only prints the message and returns, so no test runs.
	 */
	public static void main(String[] args) throws Exception {
		Datasource dsTest = null;
		try {
			DatasourceManager dm = DatasourceManager.getInstance();
			DatasourceLoader dml = new DatasourceLoader();
			JDAFParam jdafParam = new JDAFParam();
			
			// Loads parameters from the same XML file that the loader reads next, so the
			// DocumentCache has them before the datasources are loaded.
			jdafParam.loadLocalConfiguration("C:\\proj\\CbInfo\\java\\com\\carlbro\\cbinfo\\datasource\\impl\\datastore\\test\\DatastoreTestDatasources.xml");
			
			DocumentCache documentCache = new DocumentCache();
			documentCache.setParam(jdafParam);
			
			dml.load(dm, documentCache, "C:\\proj\\CbInfo\\java\\com\\carlbro\\cbinfo\\datasource\\impl\\datastore\\test\\DatastoreTestDatasources.xml");
			dsTest = dm.getDatasource("ds_datastore_testObject");
		}
		catch(Exception e) {
			System.out.println("initialization failed. Message: "+e.getMessage());
			return;
		}
				
		// The principal with id usr1 is set through DatastoreUserProvider before any command runs.
		try {
			
			DatastoreUserProvider.setPrincipal(getTestUser());
			
			assertTrue(doBasicTests(dsTest), "Basic tests");
			System.out.println("Passed all tests");
		}
		catch(AssertionError e) {
			System.out.println("Failed Tests: "+e.getMessage());
		}
	}



	/**
	 * Runs the scenarios in order and stops at the first one that returns false. If doTest1
	 * returns false, assertTrue throws, this method prints "Failed AllPublicTest: Failed: Test1"
	 * and returns false, and main prints "Failed Tests: Failed: Basic tests".
	 */
	private static boolean doBasicTests(Datasource dsTest) throws Exception {
		// run basic tests
		try {
			System.out.println("Run basic read/write tests datastore datasource");
			
			assertTrue(doTest1(dsTest), "Test1");
			assertTrue(doTest2(dsTest), "Test2");
			assertTrue(doTest3(dsTest), "Test3");
						
			return true;
		}
		catch(AssertionError e) {
			System.out.println("Failed AllPublicTest: "+e.getMessage());
		}
		catch(Exception e) {
			throw new Exception("Exception in AllPublicTest: ",e);
		}
		return false;
	}


	/**
	 * Inserts one object, expects exactly one row when reading by its id, deletes by id, and
	 * expects zero rows afterwards.
	 */
	private static boolean doTest1(Datasource dsTest) throws Exception {
		try {
			System.out.println("Test 1: Create single object, read it, delete it");
			
			// insert
			String newId = doInsertTest(dsTest);
			assertNotNull(newId, "doInsertTest returned newId");
			
			// read
			RowList readResult = doReadTest(dsTest, newId);
			assertNotNull(readResult, "doReadTest returned a RowList");
			assertEquals(readResult.size(), 1, "doReadTest returned a RowList with exactly one row");
			
			//delete
			doDeleteTest(dsTest, newId);
			RowList readResult2 = doReadTest(dsTest, newId);
			assertNotNull(readResult2, "doReadTest.afterDelete returned a RowList");
			assertEquals(readResult2.size(), 0, "doReadTest.afterDelete returned a RowList with no rows");
			return true;
		}
		catch(AssertionError e) {
			System.out.println("Failed Test 1: "+e.getMessage());
		}
		catch(Exception e) {
			throw new Exception("Exception in Test 1: ",e);
		}
		return false;
	}

	/**
	 * Reads without an id to count all objects, inserts two and expects the count to grow by two,
	 * for example from 3 to 5. It then deletes without an id and expects an empty result, so it
	 * checks that a delete with no ds_id removes every object the read command returns.
	 */
	private static boolean doTest2(Datasource dsTest) throws Exception {
		try {
			System.out.println("Test 2: Create two objects, read them, delete them");
			
			// read original count
			RowList readResult1 = doReadTest(dsTest, null);
			assertNotNull(readResult1, "doReadTest returned a RowList");
			int originalCountOfObjects = readResult1.size();
			
			// insert two rows
			String newId1 = doInsertTest(dsTest);
			assertNotNull(newId1, "doInsertTest.1 returned newId");
			String newId2 = doInsertTest(dsTest);
			assertNotNull(newId2, "doInsertTest.2 returned newId");
			
			// read
			RowList readResult = doReadTest(dsTest, null);
			assertNotNull(readResult, "doReadTest returned a RowList");
			assertEquals(readResult.size(), originalCountOfObjects+2, "doReadTest returned a RowList with two extra rows");
			
			//delete
			doDeleteTest(dsTest, null);
			RowList readResult2 = doReadTest(dsTest, null);
			assertNotNull(readResult2, "doReadTest.afterDelete returned a RowList");
			assertEquals(readResult2.size(), 0, "doReadTest.afterDelete returned a RowList with no rows");
			return true;
		}
		catch(AssertionError e) {
			System.out.println("Failed Test 2: "+e.getMessage());
		}
		catch(Exception e) {
			throw new Exception("Exception in Test 2: ",e);
		}
		return false;
	}

	/**
	 * Checks that an update by id changes someattribute and description when read back, while the
	 * row count stays at one.
	 */
	private static boolean doTest3(Datasource dsTest) throws Exception {
		try {
			System.out.println("Test 3: Create single object, read it, update it, read it, delete it");
			
			// insert
			String newId = doInsertTest(dsTest);
			assertNotNull(newId, "doInsertTest returned newId");
			
			// read
			RowList readResult = doReadTest(dsTest, newId);
			assertNotNull(readResult, "doReadTest.beforeUpdate returned a RowList");
			assertEquals(readResult.size(), 1, "doReadTest.beforeUpdate returned a RowList with exactly one row");
			
			// update
			doUpdateTest(dsTest, newId);
			// read
			RowList readResult2 = doReadTest(dsTest, newId);
			assertNotNull(readResult2, "doReadTest.afterUpdate returned a RowList");
			assertEquals(readResult2.size(), 1, "doReadTest.afterUpdate returned a RowList with exactly one row");
			assertEquals(readResult2.row(0).column("someattribute").toString(), "someUpdatedValue", "doReadTest: someattribute was updated");
			assertEquals(readResult2.row(0).column("description").toString(), "someObjectWithUpdatedDescription", "doReadTest: description was updated");

			//delete
			doDeleteTest(dsTest, newId);
			RowList readResult3 = doReadTest(dsTest, newId);
			assertNotNull(readResult3, "doReadTest.afterDelete returned a RowList");
			assertEquals(readResult3.size(), 0, "doReadTest.afterDelete returned a RowList with no rows");
			return true;
		}
		catch(AssertionError e) {
			System.out.println("Failed Test 3: "+e.getMessage());
		}
		catch(Exception e) {
			throw new Exception("Exception in Test 3: ",e);
		}
		return false;
	}


	/**
	 * Sets ds_id only when id is non-null; without it, the delete command gets an empty row.
	 */
	private static void doDeleteTest(Datasource dsTest, String id) throws Exception {
		Connection con = null;
		try {
			Endpoint endpoint = dsTest.getEndpoint();
			Command cmd = dsTest.getCommand("delete");
			Object context = dsTest.getContext();
			con = endpoint.createConnection();
			
			URLParam p = new URLParam();
			if(id!=null) {
				p.set("ds_id", id);
			}
			Row inputRow = p.toRow();
			con.execute(cmd, context, inputRow);
		}
		finally {
			if(con!=null) {
				con.close();
			}
		}
	}


	/**
	 * Returns the command result cast to RowList, or null when execute returns null; a result of
	 * another PCollection type would throw ClassCastException.
	 */
	private static RowList doReadTest(Datasource dsTest, String id) throws Exception {
		Connection con = null;
		try {
			Endpoint endpoint = dsTest.getEndpoint();
			Command cmd = dsTest.getCommand("read");
			Object context = dsTest.getContext();
			con = endpoint.createConnection();
			
			URLParam p = new URLParam();
			if(id!=null) {
				p.set("ds_id", id);
			}
			Row inputRow = p.toRow();
			PCollection pCol = (PCollection)con.execute(cmd, context, inputRow);
			if(pCol!=null) {
				return (RowList)pCol;
			}
			return null; 
		}
		finally {
			if(con!=null) {
				con.close();
			}
		}
	}


	/**
	 * Passes the description as ds_description and data attributes as ds_data_<name>; the new id
	 * is taken from toString of the returned collection.
	 */
	private static String doInsertTest(Datasource dsTest) throws Exception {
		Connection con = null;
		try {
			Endpoint endpoint = dsTest.getEndpoint();
			Command cmd = dsTest.getCommand("insert");
			Object context = dsTest.getContext();
			con = endpoint.createConnection();
			
			URLParam p = new URLParam();
			p.set("ds_description","someObject");
			p.set("ds_data_someattribute","someValue");
			p.set("ds_data_someotherattribute","someOtherValue");
			// Adds one attribute named and valued from a fresh UUID:
			// "123e4567-e89b-12d3-a456-426614174000" gives key "ds_data_74000" and value "123e4".
			String randomString = UUID.randomUUID().toString();
			p.set("ds_data_"+randomString.substring(randomString.length()-5), randomString.substring(0,5));
			Row inputRow = p.toRow();
			PCollection pCol = (PCollection)con.execute(cmd, context, inputRow);
			return pCol.toString(); 
		}
		finally {
			if(con!=null) {
				con.close();
			}
		}
	}


	/**
	 * Sends a new description and someattribute for the object with ds_id newId; doTest3 reads
	 * both back.
	 */
	private static void doUpdateTest(Datasource dsTest, String newId) throws Exception {
		Connection con = null;
		try {
			Endpoint endpoint = dsTest.getEndpoint();
			Command cmd = dsTest.getCommand("update");
			Object context = dsTest.getContext();
			con = endpoint.createConnection();
			
			URLParam p = new URLParam();
			p.set("ds_id",newId);
			p.set("ds_description","someObjectWithUpdatedDescription");
			p.set("ds_data_someattribute","someUpdatedValue");
			Row inputRow = p.toRow();
			con.execute(cmd, context, inputRow);
		}
		finally {
			if(con!=null) {
				con.close();
			}
		}
	}


	/**
	 * Each assert helper prints "Passed: " plus the label on success and otherwise throws
	 * AssertionError with "Failed: " plus the label.
	 */
	private static void assertNull(Object object, String string) throws Exception {
		if(object==null) {
			System.out.println("Passed: "+string);
			return;
		}
		throw new AssertionError("Failed: "+string);
	}

	private static void assertEquals(int size, int i, String string) throws Exception {
		if(size==i) {
			System.out.println("Passed: "+string);
			return;
		}
		throw new AssertionError("Failed: "+string);
	}

	private static void assertTrue(boolean val, String string) throws Exception {
		if(val) {
			System.out.println("Passed: "+string);
			return;
		}
		throw new AssertionError("Failed: "+string);
	}

	private static void assertNotNull(Object object, String string) throws Exception {
		if(object!=null) {
			System.out.println("Passed: "+string);
			return;
		}
		throw new AssertionError("Failed: "+string);
	}


	/**
	 * Calls equals on the first argument, so a null actual value throws NullPointerException,
	 * which the scenarios wrap as an Exception rather than count as a failed assertion.
	 */
	private static void assertEquals(String string1, String string2, String string) throws Exception {
		if(string1.equals(string2)) {
			System.out.println("Passed: "+string);
			return;
		}
		throw new AssertionError("Failed: "+string);
	}

	/**
	 * Non-anonymous principal with id usr1, used for every test.
	 */
	private static CBInfoPMPrincipalInterface getTestUser() {
		CBInfoPrincipal cbInfoPrincipal = new CBInfoPrincipal();
		cbInfoPrincipal.setAnonymous(false);
		cbInfoPrincipal.setId("usr1");
		cbInfoPrincipal.setName("Alpha");
		return cbInfoPrincipal;
	}
	
	/**
	 * Second non-anonymous principal with id usr2.
	 */
	private static CBInfoPMPrincipalInterface getOtherTestUser() {
		CBInfoPrincipal cbInfoPrincipal = new CBInfoPrincipal();
		cbInfoPrincipal.setAnonymous(false);
		cbInfoPrincipal.setId("usr2");
		cbInfoPrincipal.setName("Beta");
		return cbInfoPrincipal;
	}

	/**
	 * Anonymous principal with id guest.
	 */
	private static CBInfoPMPrincipalInterface getAnonymous() {
		CBInfoPrincipal cbInfoPrincipal = new CBInfoPrincipal();
		cbInfoPrincipal.setAnonymous(true);
		cbInfoPrincipal.setId("guest");
		cbInfoPrincipal.setName("Guest");
		return cbInfoPrincipal;
	}

}
