/*
 * Manual test driver for the CBCalc client. Each private method builds a CBCalcClient from the
 * three shared server fields, connects, runs one kind of request (address validation,
 * distance/time routing, isochrone or XY validation) and prints what comes back, then closes the
 * client in a finally block. The isochrone tests place the returned points on a grid: one traces a
 * contour with IsoCurve and prints WKT polygons, the other prints the grid as a nested brace
 * literal. main runs only simpleTest1, so any other test is reached by editing main.
 */
package com.vellatra.cbinfo.util.CBCalc;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;

public class CBCalcClientTest {

  // CalcServer variables
  private String cbCalcServer = "calcserver.example" ; 
  /**
   * Passed as the first argument of every validation and calculation request made here.
   */
  private String dbName = "sql";
  private int cbCalcPort = 2002 ;
  
  // client test with a forced road connection
  private void leifTest1()
  {
    /* Deklareringer */
    CBCalcClient cli = new CBCalcClient(cbCalcServer,cbCalcPort);
    try
    {
      // connect must come before any request; the finally block calls close even when connect
      // throws.
      cli.connect();

      // definer startknude
      CalcNode fraNode = new CalcNode(
        133243L,
        159335L,
        (float)0.140000,
        "");
  
      // definer tvunget vejtilslutning
      CalcNode viaNode = new CalcNode(
        134757L, // NETID
        161146L, // NODEID
        (float)0.686516, // POINTSET
        "");
  
      // definer slutknude
      CalcNode tilNode = new CalcNode(
        145644L, // NETID
        122291L, // NODEID
        (float)0.686516, // POINTSET
        "");
        
      ArrayList toNodes = new ArrayList();
      
      // calculate route from FRA point to VIA point 
      toNodes.add(viaNode);
      // Each calcDistTime call routes from one start node to every node in the list; splitting the
      // trip into two calls makes the route pass through viaNode.
      CalcDistTimeResults res = cli.calcDistTime(dbName, "1",fraNode,toNodes);
      System.out.println(res);
  
  
      // calculate route from VIA point to TIL point 
      toNodes = new ArrayList();
      toNodes.add(tilNode);
      res = cli.calcDistTime(dbName, "1",viaNode,toNodes);
      System.out.println(res);
    }
    catch(Exception x)
    {
      x.printStackTrace();
    }
    finally
    {
      try
      {
        cli.close();
      }
      catch ( IOException e )
      {
        e.printStackTrace();
      }
    }
  }
  
  // used by tests to benchmark the performance of single address to single address shortest route calculations
  private void simpleTest1()
  {
  	CBCalcClient cli = new CBCalcClient(cbCalcServer,cbCalcPort);
  	try
  	{
	  	cli.connect();
	  	
	  	// validerAddr returns an AddrValidateResult whose calcNode is then used as a routing
	  	// endpoint.
	  	AddrValidateResult fra = cli.validerAddr(dbName, "testvej", "8", 2600);
	  	System.out.println("Fra: "+fra);
	  	AddrValidateResult til = cli.validerAddr(dbName, "eksempelvej", "11", 3460);
	  	System.out.println("Til: "+til);

	  	ArrayList toNodes = new ArrayList();
	  	toNodes.add(til.calcNode);
	  	
	  	long t0 = System.currentTimeMillis();
	  	int count = 1;
	  	for (int i=0;i<count;i++)
  		  cli.calcDistTime(dbName, "1",fra.calcNode,toNodes);
	  	long t1 = System.currentTimeMillis();
	  	// With count at 1 this is the time of a single call; the long division truncates, so 2500
	  	// ms over a count of 3 would print 833.
	  	System.out.println("Elapsed average miliseconds/calculation="+((t1-t0)/count));
  	}
  	catch(Exception x)
  	{
  		x.printStackTrace();
  	}
  	finally
  	{
  		try
  		{
  			cli.close();
  		}
  		catch ( IOException e )
  		{
  			e.printStackTrace();
  		}
  	}
  }
  
  // Manual ISO cron test
  private void isoCronTest0()
	{
		CBCalcClient cli = new CBCalcClient(cbCalcServer,cbCalcPort);
		String req = null;
		Document d = null;
		try
		{
        cli.connect();

        AddrValidateResult fra = cli.validerAddr(dbName, "eksempelvej", "13", 3460);
        System.out.println("Fra: "+fra);
        // Get XML Request
        req = CalcDistXMLBuilder.getCalcDistXMLRequest(dbName, "1", cli.getNextMessageId(), fra.calcNode, new ArrayList(), false, false, false, -1, false, true, 1200);
        System.out.println("Req:\n"+req);
        // sendAndReceive returns the raw answer text, not a parsed Document.
        String ans = cli.sendAndReceive(req);
        System.out.println("Ans:\n"+ans);
		}
		catch(Exception x)
		{
      x.printStackTrace();
		}
		finally
		{
      try
      {
        cli.close();
      }
      catch ( IOException e )
      {
        e.printStackTrace();
      }
		}
	}
	
  // real life ISO cron test
  private void isoCronTest1()
	{
		CBCalcClient cli = new CBCalcClient(cbCalcServer,cbCalcPort);
		String req = null;
		Document d = null;
		try
		{
			cli.connect();
			
			//-- validate start address
			AddrValidateResult fra = cli.validerAddr(dbName, "eksempelvej", "13", 3460);
		  System.out.println("Fra: "+fra);
		  
		  // The result's points list holds CalcIsocronResultPoint entries, each with x, y and
		  // cost.
		  CalcIsocronResult ci = cli.calcIsocron(dbName,"1",fra.calcNode,720);
		  System.out.println(ci);
		  
		  // find bounding box
		  float xmin = Float.MAX_VALUE;
		  float xmax = Float.MIN_VALUE;
		  float ymin = Float.MAX_VALUE;
		  float ymax = Float.MIN_VALUE;
		  for (int i=0;i<ci.points.size();i++)
		  {
		    CalcIsocronResultPoint p = (CalcIsocronResultPoint)ci.points.get(i);
		    if (p.x < xmin)
		      xmin = p.x ;
		    if (p.x > xmax)
		      xmax = p.x ;
		    if (p.y < ymin)
		      ymin = p.y ;
		    if (p.y > ymax)
		      ymax = p.y ;
		  }
		  float dx = xmax-xmin;
		  float dy = ymax-ymin;
		  
		  // The index x+ny*y treats y as the row, which addresses every cell exactly once only
		  // while nx equals ny.
		  int nx = 200, ny = 200 ;
		  
		  double[] grid = new double[nx*ny];

		  // set grid value for pixels outside iso cronos to max
		  for (int x=0;x<nx;x++)
		    for (int y=0;y<ny;y++)
		      grid[x+ny*y] = 780d;
		  
		  // set calculated pixels to their iso cron value
			for (int i=0;i<ci.points.size();i++)
			{
			  CalcIsocronResultPoint p = (CalcIsocronResultPoint)ci.points.get(i);
			  // Scales the bounding box onto 0..nx-1; with nx=200, xmin maps to 0, xmax to 199 and
			  // the midpoint to round(99.5)=100. Points landing in the same cell overwrite each
			  // other, so the last one wins.
			  int x = Math.round((nx-1)*((p.x-xmin)/dx));
			  int y = Math.round((ny-1)*((p.y-ymin)/dy));
			  grid[x+ny*y] = p.cost ;
			}
			
			// Create isocurve for 600 seconds
			IsoCurve ic = new IsoCurve(grid,nx,ny);
			// The level 600 lies below the fill value 780, so cells with no point count as outside
			// the curve.
			ic.setValue(600d);

			// Print WKT polygons for each 600 second isocron
			double[] c ;
			double xy;
			// Each getCurve call returns the next curve as a flat array of alternating grid x and
			// y values, and null when none remain; a length of 6 or less means three points or
			// fewer.
			while ((c = ic.getCurve()) != null)
			{
			  // ignore tiny isocurves
			  if (c.length <= 6)
			    continue ;
			  System.out.print("POLYGON((");
			  for (int i=0;i<c.length;i++)
			  {
			    // Inverts the scaling used when filling the grid: grid x 100 becomes
			    // xmin+100*dx/199.
			    if (i%2 == 0)
			      xy = xmin+ (c[i]*dx/(nx-1));
			    else
			      xy = ymin+ (c[i]*dy/(ny-1));
			    System.out.print(xy+" ");
			    // A comma follows each y, so the output reads "x0 y0 ,x1 y1 ,".
			    if (i>0 && i%2 == 1)
			      System.out.print(",");
		    }
		    // Repeats the first point to close the ring, as a WKT polygon ring must end where it
		    // starts.
		    System.out.println( xmin+ (c[0]*dx/(nx-1))+" "+ ( ymin+ (c[1]*dy/(ny-1)))+"))");
			}
		}
		catch(Exception x)
		{
      x.printStackTrace();
		}
		finally
		{
      try
      {
        cli.close();
      }
      catch ( IOException e )
      {
        e.printStackTrace();
      }
		}
	}
	
	// Test that creates a grid used by the iso cron applet
  private void isoCronTestAppletGridCreater()
	{
		CBCalcClient cli = new CBCalcClient(cbCalcServer,cbCalcPort);
		String req = null;
		Document d = null;
		try
		{
			cli.connect();
			
			//-- validate start address
			AddrValidateResult fra = cli.validerAddr(dbName, "eksempelvej", "13", 3460);
		  System.out.println("Fra: "+fra);
		  
		  // Same flow as isoCronTest1, but with a limit of 600, a coarser 50 by 50 grid and a fill
		  // value of 720.
		  CalcIsocronResult ci = cli.calcIsocron(dbName,"1",fra.calcNode,600);
		  System.out.println(ci);
		  
		  // find bounding box
		  float xmin = Float.MAX_VALUE;
		  float xmax = Float.MIN_VALUE;
		  float ymin = Float.MAX_VALUE;
		  float ymax = Float.MIN_VALUE;
		  for (int i=0;i<ci.points.size();i++)
		  {
		    CalcIsocronResultPoint p = (CalcIsocronResultPoint)ci.points.get(i);
		    if (p.x < xmin)
		      xmin = p.x ;
		    if (p.x > xmax)
		      xmax = p.x ;
		    if (p.y < ymin)
		      ymin = p.y ;
		    if (p.y > ymax)
		      ymax = p.y ;
		  }
		  float dx = xmax-xmin;
		  float dy = ymax-ymin;
		  
		  int nx = 50, ny = 50 ;
		  
		  double[] grid = new double[nx*ny];

		  // set grid value for pixels outside iso cronos to max
		  for (int x=0;x<nx;x++)
		    for (int y=0;y<ny;y++)
		      grid[x+ny*y] = 720;
		  
		  // set calculated pixels to their iso cron value
			for (int i=0;i<ci.points.size();i++)
			{
			  CalcIsocronResultPoint p = (CalcIsocronResultPoint)ci.points.get(i);
			  int x = Math.round((nx-1)*((p.x-xmin)/dx));
			  int y = Math.round((ny-1)*((p.y-ymin)/dy));
			  grid[x+ny*y] = p.cost ;
			}

			// Prints one brace group per row, comma separated, so the whole grid forms a
			// two-dimensional array literal such as {{a,b},{c,d}}.
			System.out.print("{");
			for (int y=0;y<ny;y++)
			{
			  System.out.print("{");
			  for (int x=0;x<nx;x++)
			  {
			    System.out.print(grid[x+ny*y]);
			    if (x<(nx-1))
			      System.out.print(",");
			  }
			  System.out.print("}");
			  if (y<(ny-1))
			    System.out.println(",");
			}
			System.out.println("}");
			
		  // The raw points follow the grid so the grid cells can be checked against them.
		  for (int i=0;i<ci.points.size();i++)
		  {
		    CalcIsocronResultPoint p = (CalcIsocronResultPoint)ci.points.get(i);
		    System.out.println(p.x+" "+p.y+" "+p.cost);
		  }
		}
		catch(Exception x)
		{
      x.printStackTrace();
		}
		finally
		{
      try
      {
        cli.close();
      }
      catch ( IOException e )
      {
        e.printStackTrace();
      }
		}
	}
		
  private void populateBrandIsocronData()
	{
	}
	
  private void geterateGetIsochronGifURLs()
	{
	}
	
  private void advancedTest1()
  {
  	CBCalcClient cli = new CBCalcClient(cbCalcServer,cbCalcPort);
  	String answer = null ;
  	String req = null ;
  	Document d = null ;
  	try
  	{
	  	cli.connect();
	  	
	  	//-- validate from address =================================
			req = AddrValidateXMLBuilder.getAddrValiderXMLRequest(
  			dbName,	
  			cli.getNextMessageId(),
  			7,7,
  			"testvej", 
  			"8", 
  			"2600");
			// The same request is sent twice: once to get a parsed Document and once to get text
			// for printing.
			d = cli.sendAndReceiveDocument(req);
			answer = cli.sendAndReceive(req);
			System.out.println(answer);
			AddrValidateResult fra = new AddrValidateResult();
			fra.parse(d);
			// calcstatus errors and address validation failures are told apart; either one aborts
			// the whole test through the catch block.
			if (fra.errorCode!=0)
			{
  			throw new Exception("Cannot validate from address !, calcstatus@error="+
  			fra.errorCode+" errortext='"+fra.errorText+"'");
			}
			if (fra.validateresultCode!=0)
			{
  			throw new Exception("Cannot validate from address !, validateresultCode="+
  			fra.validateresultCode+" validateresultText='"+fra.validateresultText+"'");
			}
			
			//-- build calc dist XML =================================
			ArrayList toNodes = new ArrayList();
			// toNodes grows with each valid house number and is never cleared, so each distance
			// request routes to all valid addresses found so far; after three valid numbers the
			// request carries three target nodes.
			for (int i=1;i<=50;i++)
			{
				//-- validate to address =================================
				req = AddrValidateXMLBuilder.getAddrValiderXMLRequest(
  				dbName,	
  				cli.getNextMessageId(),
  				7,7,
  				"eksempelvej", 
  				""+i, 
  				"3460");
				d = cli.sendAndReceiveDocument(req);
				AddrValidateResult til = new AddrValidateResult();
				til.parse(d);
				// Only validateresultCode is checked for the to address, not errorCode.
				if (til.validateresultCode==0)
				{
					toNodes.add(til.calcNode);
					System.out.println("X="+til.pointX+" Y="+til.pointY);
				
  				req = CalcDistXMLBuilder.getCalcDistXMLRequest(
  					dbName,	
  					"1",
  					cli.getNextMessageId(),
  					fra.calcNode,
  					toNodes);
  
  				//-- fire off request =================================
  				d = cli.sendAndReceiveDocument(req);
  
  				//-- parse XML result =================================
  				CalcDistTimeResults drs = new CalcDistTimeResults("");
  				drs.parse(d);
  				System.out.println(drs);
  
  				//-- handle errors =================================
  		    if (drs.errorCode != 0)
  		    {
  		      System.out.println(req);
  		      // On a calculation error the same request is sent again to print the raw answer next
  		      // to the request.
  		      answer = cli.sendAndReceive(req);
  		      System.out.println(answer);
  		    }
			  }
				else
				{
					//-- handle validation errors =================================
  				System.out.println("Validation error for request:");
					// req still holds the address validation request that failed.
					System.out.println(req); 
				  System.out.println("validateresultCode: "+
				    til.validateresultCode+" validateresultText: "+til.validateresultText);
					System.out.println();
				}
				System.out.println();
    	}
  	}
  	catch(Exception x)
  	{
      x.printStackTrace();
  	}
  	finally
  	{
  		try
  		{
  			cli.close();
  		}
  		catch ( IOException e )
  		{
  			e.printStackTrace();
  		}
  	}
  }
  
  // Test KPC
  private void KPCTest()
  {
  	CBCalcClient cli = new CBCalcClient(cbCalcServer,cbCalcPort);
  	try
  	{
  	  
  	  // The coordinates are boxed as Float objects and handed to validerXY unchanged.
  	  Float x = new Float( 714599 );
  	  Float y = new Float( 6175986 );
	  	cli.connect();
	  	XYValidateResult ans = cli.validerXY(dbName,x,y);
	  	System.out.println("Ans:\n"+ans);
  	}
  	catch(Exception x)
  	{
      x.printStackTrace();
  	}
  	finally
  	{
  		try
  		{
  			cli.close();
  		}
  		catch ( IOException e )
  		{
  			e.printStackTrace();
  		}
  	}
  }
  
  public static void main(String[] args) 
  {
    CBCalcClientTest tester = new CBCalcClientTest();
    tester.simpleTest1();
  }
}
