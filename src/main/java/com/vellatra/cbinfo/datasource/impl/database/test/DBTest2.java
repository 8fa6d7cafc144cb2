/*
 * Runs the same write-and-read-back round trip as DBTest, but takes the endpoint and its SQL
 * commands from an XML datasource file instead of building them in code. main builds the test row
 * with createTestData and stores connection, user and table settings as named parameters. It then
 * loads the file into a DatasourceManager, looks up the datasource named DSNAME, and runs its
 * drop, create, insert, select and delete commands on one connection. showRow and truncate print
 * the input row and, if any came back, the first selected row.
 */
package com.vellatra.cbinfo.datasource.impl.database.test;

import com.vellatra.cbinfo.datasource.configuration.DatasourceLoader;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.xml.DocumentCache;

import org.w3c.dom.Document;

public class DBTest2 {
	
	
	/**
	 * Relative to the working directory and written with Windows path separators.
	 */
	private static final String DATASOURCEFILE="src\\com\\vellatra\\cbinfo\\datasource\\impl\\database\\test\\dbtest2_datasources.xml";
	/**
	 * Name looked up in the DatasourceManager after loading; the connect strings below are passed
	 * in as parameters rather than set on an endpoint here.
	 */
	private static String DSNAME       = "dbtest2_postgis";
	private static String ORACONNECT   = "oradb.example:1521:XE";    
	private static String  PGCONNECT   = "pgdb.example/demo01";    
	private static String  USER = "demo01";
	private static String  PWD  = "<password>";
	private static String  TABLENAME = "demo01.test252";	
	private static int MAX_CHAR   = 10; 
	private static int MAX_POINTS = 10; 
	
	private final static String NUM      = "num";
	private final static String GEOM     = "geom";
	private final static String LONGSTR  = "longstr";
	private final static String SHORTSTR = "shortstr";
	private final static String TIMESTMP = "timestmp";
	private final static String DATESTMP = "datestmp";
	
	public static void main(String[] args) throws Exception
	{
		Row r = createTestData();
		
		showRow("Input:",r);
		// The five values are set on the shared parameter instance before the document cache is
		// created and the datasource file is read and loaded.
		CBInfoParam param=CBInfoParam.getCBInfoInstance();
		param.setLocalStringValue("pgconnect",PGCONNECT);
		param.setLocalStringValue("oraconnect",ORACONNECT);
		param.setLocalStringValue("user",USER);
		param.setLocalStringValue("pwd",PWD);
		param.setLocalStringValue("tablename",TABLENAME);
		
		DocumentCache docCache = DocumentCache.getInstance(param);
		Document dsDef=docCache.getDocument(DATASOURCEFILE);
		
		
		 DatasourceManager dm=new DatasourceManager();		
		
		DatasourceLoader loader = new DatasourceLoader();
		
		// Only the datasources node of the document is handed to the loader, together with the
		// file path.
		loader.load(dm,XMLTools2.getNode(dsDef,"datasources"),DATASOURCEFILE);
		
		Datasource ds=dm.getDatasource(DSNAME);
		
		
		// The endpoint, its commands and the context all come from the loaded datasource.
		Connection con=ds.getEndpoint().createConnection();
		
		// the table may not exist yet; start over with a fresh connection
		try{
				con.execute(ds.getCommand("drop"),ds.getContext(),r);
		}
		catch (Exception e)
		{
				con.close();
				con=ds.getEndpoint().createConnection();  
		}
		try{
		// create, select and delete get a null row, so only drop and insert see the test row;
		// delete runs after the select, leaving the table empty at the end.
		con.execute(ds.getCommand("create"),ds.getContext(),null);
		con.execute(ds.getCommand("insert"),ds.getContext(),r);
		RowList rl = (RowList)con.execute(ds.getCommand("select"),ds.getContext(),null);
		con.execute(ds.getCommand("delete"),ds.getContext(),null);
		r=null;
		// rl may be null or empty; only a returned row is shown.
		if (rl!=null && rl.size()>0)
			showRow("Output:",rl.row(0));
		}
		finally
		{
		  // Closes whichever connection is current, including the replacement opened after a
		  // failed drop.
		  con.close();
		}
	}
	
	private static Row createTestData()
	{
		RowMetadata rm=new RowMetadata(0);
		rm.add(new ColumnMetadata(NUM,2));
		rm.add(new ColumnMetadata(GEOM,9));
		rm.add(new ColumnMetadata(SHORTSTR,5));
		rm.add(new ColumnMetadata(LONGSTR,5));
		rm.add(new ColumnMetadata(LONGSTR,5));
		rm.add(new ColumnMetadata(TIMESTMP,6));
		
		Row  r=rm.createRow();
		StringBuffer polyWkt=new StringBuffer("POLYGON((0 0");
		// Same polygon as DBTest: i runs 1 to 8, giving 10 points and a 72-character WKT with
		// MAX_POINTS 10.
		for (int i=1;i<MAX_POINTS-1;i++)
		{
			polyWkt.append(","+i+" "+((i/2.0)*(i/2.0)));
		}
		polyWkt.append(",0 0))");
		
		StringBuffer longStrBuf=new StringBuffer("æøåÆØÅ äöüÄÖÜ áÁéÉíÍ àÀèÈìÌ ");
		// The 28-character seed already exceeds MAX_CHAR-1, so no padding is added before the
		// final "1".
		while(longStrBuf.length()<MAX_CHAR-1)
		{
			longStrBuf.append("x");
		}
		longStrBuf.append("1");
		
		r.column(NUM).set(123456789.12345678);
		r.column(SHORTSTR).set("1234567890");
		r.column(GEOM).set(polyWkt.toString());
		r.column(LONGSTR).set(longStrBuf.toString());
		r.column(TIMESTMP).set(System.currentTimeMillis());
		
		longStrBuf=null;
		polyWkt=null;
		
		return r;
		
	}

	/**
	 * Needs the long text and geometry columns; the two timestamp columns are printed only when
	 * present.
	 */
	private static void showRow(String label,Row r)
	{
		String longStr=r.column(LONGSTR).toString();
		String wkt=r.column(GEOM).toString();
		
		String longStrShow=truncate(longStr);
		String wktShow=truncate(wkt);
		
		System.out.println("--------------------------------------------------------------------------------------------");
		System.out.println(label);
		System.out.println(" "+SHORTSTR+"              : "+r.column(SHORTSTR).toString());
		System.out.println(" "+NUM+"                   : "+r.column(NUM).toDouble());
		if (r.columnExists(TIMESTMP))
			System.out.println(" "+TIMESTMP+"              : "+r.column(TIMESTMP).toString());
		if (r.columnExists(DATESTMP))
			System.out.println(" "+DATESTMP+"              : "+r.column(DATESTMP).toString());
		System.out.println(" "+LONGSTR+"               : "+longStrShow);
		System.out.println(" "+LONGSTR+" length        : "+longStr.length());
		System.out.println(" "+GEOM+"                  : "+wktShow);
		System.out.println(" "+GEOM+" num. of points   : "+r.column(GEOM).toGeometry().getNumPoints());
		System.out.println(" "+GEOM+" wkt length       : "+wkt.length());
		System.out.println("------------------------------------------------------------------------------------------");
	}

	/**
	 * Keeps the first 31 and last 32 characters of strings over 70 characters, so the 72-character
	 * WKT prints as 68 characters.
	 */
	private static String truncate(String longStr)
	{
		String longStrShow=(longStr.length()>70)?
								longStr.substring(0,31)+ " ... "+longStr.substring(longStr.length()-32,longStr.length())
								: longStr; 
		return longStrShow;
	}
}
