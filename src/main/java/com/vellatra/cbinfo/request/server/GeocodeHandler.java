/*
 * Geocodes a row list of addresses by posting each one to an HTTP lookup service whose URL comes
 * from the local configuration, and turns each reply into a WKT point. The request input row
 * supplies the credentials and, optionally, the column indexes of the street, house number and
 * postal code; the previous result supplies the rows. Found rows are copied into a result list
 * with one extra point column, and the rest go unchanged into an error list. The returned
 * composite holds, in order, the result list, the total, inserted and error counts, and the error
 * list.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.RequestFactoryInterface;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Proxy to find coordinates for addresses using the configured afstand.dk lookup service
 */
public class GeocodeHandler implements RequestHandlerInterface, RequestFactoryInterface
{
	private static final String ERRORLIST= "errorlist";
	private static final String RESULTLIST= "resultlist";
	private static final String SHAPE_WKT="shape_wkt";
	private static final String ERRORCOUNT="errorcount";
	private static final String INSERTCOUNT="insertcount";
	private static final String TOTALCOUNT="totalcount";
	private static final String POSTNUMMERCOL="postnummercol";
	private static final String HUSNUMMERCOL="husnummercol";
	private static final String VEJNAVNCOL="vejnavncol";
	private static final String PWD="pwd";
	private static final String UID="uid";

	
	/**
	 * Only the operation name "geokod-afstand.dk" (any case) does work; any other name yields an
	 * empty composite with a null name rather than an error.
	 */
	@Override
	public PCollection execute(SessionState ss, SimpleRequest req, PCollection lastResult) throws Exception
	{
		String operationName=req.getOperationName();
		if (operationName.equalsIgnoreCase("geokod-afstand.dk")) return geocode(ss, req, lastResult);
		return new PComposite(null);
	}
	
	
	/**
	 * Address indexes default to 0, 1 and 2, and each can be overridden separately from the input
	 * row. Every row triggers one blocking HTTP call, so runtime grows linearly with the row
	 * count.
	 */
	private PComposite geocode(SessionState ss, SimpleRequest req, PCollection lastResult) throws Exception
	{ 
		PComposite result= new PComposite("geocoderesult");
		
		// Input parameters
		String uid=null;
		String pwd=null;
    	
    	// Counters
    	int totalCount=0;
    	int insertCount=0;
    	int errorCount=0;
    	
    	// Input colIndicies
    	int vejCol=0;
    	int husnrCol=1;
    	int postnrCol=2;
    	
    	// Result lists
    	RowList errList=null;
    	RowList inputAddr=null;
    	RowList resultList=null;
		
    	Row inputRow=req.getInput().toRow();
    	
    	// Get uid and pwd from SimpleRequest
    	if (inputRow.columnExists(UID)) uid=inputRow.column(UID).toString();
    	if (inputRow.columnExists(PWD)) pwd=inputRow.column(PWD).toString();
    	
		// The row type of lastResult is checked before the column overrides and credentials, so a
		// wrong input type is reported first.
		if (lastResult.isRowList()) inputAddr=lastResult.toRowList();
		else throw new Exception("Input is not a rowlist");
    	
		// Get columns from inputRow
    	try
		{
    		// A value that cannot be read as an int here is wrapped in one common exception,
    		// whichever of the three columns caused it.
    		if (inputRow.columnExists(VEJNAVNCOL)) vejCol=inputRow.column(VEJNAVNCOL).toInt();
    		if (inputRow.columnExists(HUSNUMMERCOL)) husnrCol=inputRow.column(HUSNUMMERCOL).toInt();
    		if (inputRow.columnExists(POSTNUMMERCOL)) postnrCol=inputRow.column(POSTNUMMERCOL).toInt();
		}
		catch (Exception e) { throw new Exception("Invalid input the address key",e); }
    	// Credentials are checked only after the column indexes have been parsed, so an invalid
    	// index is reported before missing credentials.
    	if (uid==null||pwd==null) throw new Exception("Missing parameters");

    	// RowMetadata to place the original data along with the WKT coord
		RowMetadata resultRmd=inputAddr.metadata();
		// The result layout is the input layout plus a shape_wkt column, so output rows have every
		// input column plus the point.
		resultRmd.add(new ColumnMetadata(SHAPE_WKT,9));
    	resultList=resultRmd.createRowList(RESULTLIST);
    	
    	// RowMetadata to place the original rows of addresses not found
    	RowMetadata errorRmd=inputAddr.metadata();
    	errList=errorRmd.createRowList(ERRORLIST);

		//Loop through the addressList and extract coordinates from each address
    	Iterator itRow = inputAddr.toVector().iterator();
		while(itRow.hasNext())
		{
			totalCount++;
			Row input=(Row)itRow.next();
			
			// Call afstand.dk WS
			String wkt=getCoordsFromAfstandDk(input.column(vejCol).toString(),input.column(husnrCol).toString(),input.column(postnrCol).toString(),uid,pwd);
			
			// Add result WKT to output, otherwise add to errorlist
			if(wkt!=null)
			{
				// Create Row
				insertCount++;
				Row output=resultRmd.createRow();
				// Copy input values
				for (int i=0; i < input.size(); i++) output.column(i).copyValue(input.column(i));
				output.column(SHAPE_WKT).set(wkt);
				resultList.add(output);
			}
			else
			{
				errorCount++;
				errList.add(input);
			}
		}

		// Set global values
		ColumnMetadata totCm=new ColumnMetadata(TOTALCOUNT,3);
		Column totCountCol= new Column(totCm);
		totCountCol.set(totalCount);
		
		ColumnMetadata insCm=new ColumnMetadata(INSERTCOUNT,3);
		Column insCountCol= new Column(insCm);
		insCountCol.set(insertCount);
		
		ColumnMetadata errCm=new ColumnMetadata(ERRORCOUNT,3);
		Column errCountCol= new Column(errCm);
		errCountCol.set(errorCount);

		// Set result item
		result.add(resultList);
		result.add(totCountCol);
		result.add(insCountCol);
		result.add(errCountCol);
		result.add(errList);
		return result;
	}
	
	
	/**
	 * Returns a WKT point string, or null when the address is incomplete or the service reply is
	 * not a success line.
	 */
	private String getCoordsFromAfstandDk(String vej, String husnr, String postnr, String uid, String pwd) throws Exception
	{
		if (vej==null || husnr==null || postnr==null) return null;  //Hvis addressen er null retuneres null
		
		OutputStreamWriter osw = null;
		BufferedReader rd = null;
		try
		{
			// Read connection details
			String serviceName= GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.geocode.distanceservice");
			URL url = new URL(serviceName); 
			URLConnection conn = url.openConnection();
			
			// DoOutput
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			osw = new OutputStreamWriter(conn.getOutputStream());
			
			// Create post string
			String content="";
			// The single-argument URLEncoder.encode uses the platform default charset. Only the
			// three address parts are lowercased, not the credentials.
			content+="UID="+URLEncoder.encode(uid);
			content+="&PWD="+URLEncoder.encode(pwd);
			content+="&Cmd=LookupXY";
			content+="&FraVejNavn="+URLEncoder.encode(vej.toLowerCase());
			content+="&FraHusNr="+URLEncoder.encode(husnr.toLowerCase());
			content+="&FraPostNr="+URLEncoder.encode(postnr.toLowerCase());
			osw.write(content);
			osw.flush();
		
			// Get response
			rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			// Only the first line of the reply is read.
			String response=rd.readLine();
			osw.close();
			rd.close();
			
			// Parse result
			String[] respArr = response.trim().split(" ");
			if (respArr.length!=3) return null;
			if (!respArr[0].equalsIgnoreCase("100")) return null;
			// Replace , with . (Different Regional settings gives different decimal char)
			String x=respArr[1];
			x=x.replace(',','.');
			String y=respArr[2];
			y=y.replace(',','.');
			return "POINT("+x+" "+y+")";
		}
		catch(Exception e)
		{
			// Every failure, including I/O errors, is rethrown wrapped, which ends geocode for all
			// rows.
			throw new Exception(e);
		}
		finally
		{
			// The streams may already be closed on the success path; closing them again here only
			// matters after an exception, and any close error is ignored.
			if (osw!=null) try { osw.close(); } catch (Exception e) {}
			if (rd!=null) try { rd.close(); } catch (Exception e) {}
		}
	}


	public SimpleRequest createSimpleRequest(long oprId) throws Exception
	{
		return null;
	}


	@Override
	public SimpleRequest createSimpleRequest(String oprName) throws Exception
	{
		// The request names this class as its handler together with the given operation.
		return new SimpleRequest(this.getClass().getName(),oprName);
	}
}
