/*
 * Builds one test row of text, number, timestamp and polygon values, writes it to a database table
 * and reads it back, printing the row before and after. Static flags choose Oracle or PostGIS SQL
 * and endpoint, bound or inline values, and which of two host pairs to connect to. main creates
 * the endpoint and five named SQL commands through createCommand. It runs them on a single
 * connection in the order drop, create, delete, insert, select, then passes the input row and the
 * first result row to showRow, which shortens long values with truncate.
 */
package com.vellatra.cbinfo.datasource.impl.database.test;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.impl.oraclespatial.ORASPEndpoint;
import com.vellatra.cbinfo.datasource.impl.postgis.PGEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

public class DBTest 
{
	/**
	 * MAX_CHAR sets a floor on the long text's length before its final "1"; MAX_POINTS is the
	 * polygon's total vertex count, closing point included.
	 */
	private static int MAX_CHAR   = 10; 
	private static int MAX_POINTS = 10; 
	
	/**
	 * debug reaches both the endpoint and every command, useBind reaches only the commands,
	 * isOracle picks the SQL dialect and endpoint class, and isGmcb picks the host pair.
	 */
	private static boolean debug=true;
	private static boolean useBind=true;
	private static boolean isOracle=true;
	private static boolean isGmcb=true;
	
	private final static String NUM = "num";
	private final static String GEOM = "geom";
	private final static String LONGSTR = "longstr";
	private final static String SHORTSTR = "shortstr";
	private final static String TIMESTMP = "timestmp";
	private final static String DATESTMP = "datestmp";
	private static String TABLENAME = "demo01.test252";

	
	private static String GMCB_ORACONNECT="oradb.example:1521:XE";    
	private static String GMCB_PGCONNECT="pgdb.example/demo01";    

	private static String ORACONNECT="devpc.example:1521:XE";    
	private static String PGCONNECT="devpc.example/postgis";
	
	public static void main(String[] args) throws Exception 
	{
		String oraConnect=null;
		String pgConnect=null;

		if (isGmcb)
		{
			oraConnect = GMCB_ORACONNECT;
			pgConnect  = GMCB_PGCONNECT;
		}
		else
		{
			oraConnect = ORACONNECT;
			pgConnect  = PGCONNECT;
		}
		
		DBEndpoint endpoint=null;
		String createSql=null;
		String insertSql=null;
		if (isOracle)
		{
			// Only the Oracle table uses varchar2, number, mdsys.sdo_geometry and clob; its column
			// names match the row columns defined below.
			createSql="create table " + TABLENAME + " (shortstr varchar2(10), num number, timestmp timestamp, datestmp date, geom mdsys.sdo_geometry, longstr clob)";
			
			if (useBind)
			{
				// Bracketed names match the row's column names; datestmp is not a row column, so
				// its value is a fixed timestamp written into the SQL itself.
				insertSql="insert into " + TABLENAME + " (shortstr, num, timestmp, datestmp, geom, longstr) values (" +
						"'[shortstr]', [number: toNumber(num)], " +
						"[timestamp: timestmp], [timestamp: Timestamp(2000,1,31)], " +
						"[geometry: ToGeometry(geom)], [string: longstr])";
			}
			else
			{
				// The inline variant quotes the short and long strings in the SQL and passes the
				// geometry as a string expression instead of a bound geometry.
				insertSql="insert into " + TABLENAME + " (shortstr, num, timestmp, datestmp, geom, longstr) values (" +
						"'[shortstr]', [number: num], " +
						"[timestamp: timestmp], [timestamp: Timestamp(2000,1,31)], [string: ToOracleSdoGeometry(geom)], '[longstr]')";
			}
			
			endpoint=new ORASPEndpoint();
			endpoint.setName("my_endpoint");
			endpoint.setConnect(oraConnect);
		}
		else
		{
			createSql="create table " + TABLENAME + " (shortstr varchar(10), num numeric, timestmp timestamp, datestmp date, geom geometry, longstr text)";
			
			insertSql="insert into " + TABLENAME + " (shortstr, num, timestmp, datestmp, geom, longstr) values (" +
					"[string: shortstr], [number: toNumber(num)], " +
					"[timestamp: timestmp], [timestamp: Timestamp(2000,1,31)], " +
					"[geometry: geom], [string: longstr])";
	  		
			endpoint=new PGEndpoint();
			endpoint.setName("my_endpoint");
			endpoint.setConnect(pgConnect);
		}

		// Bind expressions are on for the endpoint whatever useBind says; useBind only affects the
		// commands.
		endpoint.setUseBindExpr(true);
		endpoint.setUser("demo01");
		endpoint.setPassword("<password>");

		
		String dropSql="drop table " + TABLENAME ;
		String deleteSql="delete from " + TABLENAME;
		
		// Filters on the shortstr value of the row passed to execute, so it matches the row just
		// inserted.
		String selectSql="select * from "+TABLENAME+" where shortstr='[shortstr]'" ;
			
		endpoint.setDebug(debug);
		DBContext context=new DBContext();

		DBSqlCommand drop=createCommand("drop",dropSql);
		DBSqlCommand create=createCommand("create",createSql);
		DBSqlCommand insert=createCommand("insert",insertSql);
		DBSqlCommand select=createCommand("select",selectSql);
		DBSqlCommand delete=createCommand("delete",deleteSql);
		
		// Five columns are declared and datestmp is left out, so showRow prints datestmp only when
		// the select result carries it.
		RowMetadata rm=new RowMetadata(0);
		rm.add(new ColumnMetadata(NUM,2));
		rm.add(new ColumnMetadata(GEOM,9));
		rm.add(new ColumnMetadata(SHORTSTR,5));
		rm.add(new ColumnMetadata(LONGSTR,5));
		rm.add(new ColumnMetadata(TIMESTMP,6));
		
		Row  r=rm.createRow();
		StringBuffer polyWkt=new StringBuffer("POLYGON((0 0");
		// With MAX_POINTS 10, i runs 1 to 8 adding (i, (i/2)^2), e.g. i=3 gives "3 2.25"; with the
		// start and closing "0 0" that is 10 points and a 72-character WKT.
		for (int i=1;i<MAX_POINTS-1;i++)
		{
			polyWkt.append(","+i+" "+((i/2.0)*(i/2.0)));
		}
		polyWkt.append(",0 0))");
		
		StringBuffer longStrBuf=new StringBuffer("æøåÆØÅ äöüÄÖÜ áÁéÉíÍ àÀèÈìÌ ");
		// The seed text is already 28 characters, more than MAX_CHAR-1 = 9, so nothing is padded
		// and the final value is 29 characters.
		while(longStrBuf.length()<MAX_CHAR-1)
		{
			longStrBuf.append("x");
		}
		longStrBuf.append("1");
		
		r.column(NUM).set(123.456);
		// Exactly ten characters, the width of the shortstr column in both create statements.
		r.column(SHORTSTR).set("1234567890");
		r.column(GEOM).set(polyWkt.toString());
		
		r.column(LONGSTR).set(longStrBuf.toString());
		r.column(TIMESTMP).set(System.currentTimeMillis());
		
		longStrBuf=null;
		polyWkt=null;
		
		showRow("Input:",r);
		
		Connection con=endpoint.createConnection();
		
		// the table may not exist yet; start over with a fresh connection
		try{
			con.execute(drop,context,r);
		}
		catch (Exception e)
		{
			con.close();
			con=endpoint.createConnection();  
		}
		try
		{
		// The table must exist before delete and insert, and the insert must come before the
		// select that reads it back.
		con.execute(create,context,r);
		con.execute(delete,context,r);
		con.execute(insert,context,r);
		
		PCollection pcol=(PCollection)con.execute(select,context,r);
		r=null;
		showRow("Output:",pcol.toRowList().row(0));
		}
		finally
		{
		// Closes whichever connection is current, including the replacement opened after a failed
		// drop.
		con.close();
		}
		
	}
	
	/**
	 * The flag values are passed at build time, so changing useBind or debug after the commands
	 * exist does not change them.
	 */
	private static DBSqlCommand createCommand(String commandName,String sql) throws Exception
	{
		DBSqlCommand command=new DBSqlCommand(commandName,sql);
		command.setUseBindExpr(useBind);
		command.setDebug(debug);
		
		return command;
	}

	/**
	 * Long text and WKT are shown shortened but with their full lengths; the point count comes
	 * from converting the geometry column to a geometry.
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
	 * Strings over 70 characters become the first 31, " ... " and the last 32, 68 in total; the
	 * 72-character WKT is shortened, and the 29-character text is returned as is.
	 */
	private static String truncate(String longStr)
	{
		String longStrShow=(longStr.length()>70)?
								longStr.substring(0,31)+ " ... "+longStr.substring(longStr.length()-32,longStr.length())
								: longStr; 
		return longStrShow;
	}
}
