/*
 * Computes a route between two points through a CBCalc routing server and publishes it as session
 * dynamic layers. find-route reads the start and end either as a WKT point or as a shape id in a
 * named datasource, and resolves each one to a CalcNode. It then asks the server for distance,
 * time and route segments, and merges the segments into one geometry. After that it fills the dist
 * and time columns of the result, adds a padded extent row, and writes the route line and the
 * start and end points to temporary shapefile datasources, which it registers and shows through
 * the session handler. show-route redisplays those same two layers and returns what the session
 * handler reports for them.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.shapefile.SHPConnection;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPCreateAndWriteCommand;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.CBCalc.CBCalcClient;
import com.vellatra.cbinfo.util.CBCalc.CalcDistTimeResultPoint;
import com.vellatra.cbinfo.util.CBCalc.CalcDistTimeResults;
import com.vellatra.cbinfo.util.CBCalc.CalcDistTimeRoute;
import com.vellatra.cbinfo.util.CBCalc.CalcDistTimeRouteSegment;
import com.vellatra.cbinfo.util.CBCalc.CalcNode;
import com.vellatra.cbinfo.util.CBCalc.XYValidateResult;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;
import com.vellatra.jdaf.xml.XMLTools;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKTReader;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RouteHandler implements RequestHandlerInterface {

	public PCollection execute(SessionState sessionState,
			SimpleRequest req, PCollection lastResult) throws Exception {
		String operationName = req.getOperationName();
		
		if ( operationName.equalsIgnoreCase("find-route"))
			return doFindRoute( sessionState, req, lastResult );

		if ( operationName.equalsIgnoreCase("show-route"))
			return doShowRoute( sessionState, req, lastResult );
		
		throw new Exception ( "Unknown operation: " + operationName );
	}

	public PCollection doFindRoute (SessionState sessionState,
			SimpleRequest req, PCollection lastResult) throws Exception {

		Row r = req.getInput().toRow();
		// Lets column lookups on the input row tolerate absent names; getValue also checks
		// columnExist before it reads.
		r.getMetadata().setIgnoreColumnNotExist(true);
		
		Point fromPoint = null;
		Point toPoint = null;
		CalcNode fromNode = null ;
		CalcNode toNode = null ;
		
		String startDescription = "";
		String endDescription = "";
		
		DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();
		
		PComposite handlerResult = createHandlerOutputPComposite();
	
		// fr.configfile has no default, so the request must name the route config document; its
		// frconfig/connectionparameters/cbcalc element supplies the server, port and dbname.
		String frConfigDocName = getValue (r, "fr.configfile", null );
		Document frConfigDoc = GlobalRessources.getInstance().getDocumentCache().getDocument(frConfigDocName);
		Node nodConfig = XMLTools.getNode(frConfigDoc,"frconfig");
	
		String cbCalcServer = "";
		int cbCalcPort = 0;
		String cbCalcDbName = "";
	
		cbCalcServer = XMLTools.getAttribute(XMLTools.getNode(nodConfig,"connectionparameters/cbcalc"),"server");
		// The port attribute must parse as an int, or a NumberFormatException ends the request
		// before any connection is opened.
		cbCalcPort = Integer.parseInt(XMLTools.getAttribute(XMLTools.getNode(nodConfig,"connectionparameters/cbcalc"),"port"));
		cbCalcDbName = XMLTools.getAttribute(XMLTools.getNode(nodConfig,"connectionparameters/cbcalc"),"dbname");

		CBCalcClient cli = new CBCalcClient(cbCalcServer, cbCalcPort);

		// The connection opened here is closed in the finally block below, which runs on every
		// exit from the try, including thrown exceptions.
		cli.connect();
		
		// The routing profile defaults to "1" when fr.profile is absent or empty; the same profile
		// is used for both node lookups and for the route calculation.
		String frProfile = getValue (r, "fr.profile", "1");
		
		try {
		    	String startPointType = getValue (r, "fr.startpointtype", null );
			startDescription =  getValue (r, "fr.startdescription", "");
			
			// fr.startpointtype must be exactly "shapeid" or "point" (case-sensitive); a missing
			// type falls through to the Unknown startPointType exception.
			if ("shapeid".equals(startPointType)){ 
				String startShapeId = getValue( r, "fr.startshapeid", null );
				String startDataSource = getValue ( r,  "fr.startdatasource", null);
				if ( startShapeId == null || startDataSource == null )
					throw new Exception("startShapeId and startDataSource must both be given");	    
				// A shape-id start uses the centroid of the stored geometry, so a polygon or line
				// start is reduced to a single point.
				fromPoint = getPointFromDataSource( dm.getDatasource( startDataSource), startShapeId );
			 	
			} else if ("point".equals(startPointType)){
				String startPoint = getValue ( r,"fr.startpoint", null );
				if ( startPoint == null )
				    throw new Exception("startPoint must be given");	
				fromPoint = getPointFromWktString(startPoint );
			
			} else throw new Exception ("Unknown startPointType: " + startPointType);
			
			fromNode = getCalcNodeFromPoint(fromPoint,cli,cbCalcDbName,frProfile);
			
			String endPointType = getValue (r,"fr.endpointtype", null );
			endDescription = getValue (r,"fr.enddescription", "");
			
		 	// End handling mirrors the start: the same two types, the same presence checks and the
		 	// same centroid rule for shape ids.
		 	if ("shapeid".equals(endPointType)){
				String endShapeId = getValue (r,"fr.endshapeid",null);
				String endDataSource = getValue (r, "fr.enddatasource", null);
				if ( endShapeId == null || endDataSource == null )
					throw new Exception("endShapeId and endDataSource must both be given");	    
				toPoint = getPointFromDataSource( dm.getDatasource( endDataSource), endShapeId );
	
			}
		 	else if ("point".equals(endPointType)){
				String endPoint = getValue (r, "fr.endpoint", null);
				if ( endPoint == null )
					throw new Exception("endPoint must be given");	    
				toPoint = getPointFromWktString(endPoint );
			} else throw new Exception ("Unknown endPointType: " + endPointType);
	
			toNode = getCalcNodeFromPoint(toPoint, cli, cbCalcDbName, frProfile);
	            
			Geometry route = null;

			// Only one target node is sent, so only the first result point and the first route of
			// the response are read.
			ArrayList<CalcNode> toNodes = new ArrayList<CalcNode>();
			toNodes.add(toNode);
			
			CalcDistTimeResults res = cli.calcDistTime(cbCalcDbName,frProfile,fromNode, toNodes, true, true,true,-1,false,false,0);
			
			ArrayList CDTRPoints= res.getPoints();
			
			CalcDistTimeResultPoint CDTRPoint=((CalcDistTimeResultPoint) CDTRPoints.get(0));
			
			CalcDistTimeRoute CDTRRoute = ((CalcDistTimeRoute) (res.getRoutes().get(0)));
			WKTReader wkt = new WKTReader();
			
			// Segments are merged by repeated union: segment 0 seeds the geometry and each later
			// segment is unioned in; with zero segments route stays null and the getCoordinates
			// call below throws.
			for (int i = 0; i < CDTRRoute.routeSegments.size() ; i++ ) {
				CalcDistTimeRouteSegment rs = (CalcDistTimeRouteSegment)(CDTRRoute.routeSegments.get(i));
				String thisWKT = rs.wkt;
				// strip the prefix up to and including ';' before parsing
				thisWKT = thisWKT.substring(thisWKT.indexOf(";")+1);
				
				// When a segment's wkt has no ';', indexOf returns -1, so the substring starts at
				// 0 and the whole text is parsed.
				if(i == 0) route = wkt.read(thisWKT);
				else route = route.union(wkt.read(thisWKT));
				
			} 

			// Builds a single LineString from all coordinates of the merged route, in
			// getCoordinates order, with a floating precision model and SRID 32632.
			LineString outPutRoute = new LineString(route.getCoordinates(), new PrecisionModel(PrecisionModel.FLOATING), 32632);

			// fr.result is the row made by createHandlerOutputPComposite, so its dist and time
			// columns are filled in place inside the returned composite.
			Row frResult = (Row)handlerResult.get("fr.result");

			DecimalFormat distFormat = new DecimalFormat("#,##0.0");
			DecimalFormat timeFormat = new DecimalFormat("#,##0");
			FieldPosition f = new FieldPosition(0);

			StringBuffer s = null; 

			s = new StringBuffer();
			// Distance is divided by 1000 and printed with one decimal and grouping, e.g. 12345
			// gives "12.3"; that text is later labelled " km".
			distFormat.format(CDTRPoint.distance/1000f, s, f);
			String strDistance = s.toString();
			frResult.column("dist").set(strDistance);

			s = new StringBuffer();
			// Time is divided by 60 and rounded to a whole number, e.g. 754 gives 12.57, printed
			// as "13", later labelled " min.".
			timeFormat.format(CDTRPoint.time/60f, s, f);
			String strTime = s.toString();;
			frResult.column("time").set(strTime);

			SpatialUtil su = new SpatialUtil();
			
			Envelope resultsExtent = route.getEnvelopeInternal();
			// Each side is padded by a third of the extent's size plus 2/3 unit: a route 900 units
			// high gives h = 902/3 ≈ 300.67, so the box becomes about 1501.3 high; the +2 keeps a
			// purely horizontal or vertical route from giving a zero-sized box.
			double h = (resultsExtent.getHeight() + 2.0 )/ 3;
			double w = (resultsExtent.getWidth() + 2.0 )/ 3;
			
			// The JTS Envelope constructor takes x1, x2, y1, y2 and orders each pair itself, so
			// passing max before min still gives a valid box.
			Row targetSearchExtentRow =  su.getBoundingBoxRow(new Envelope(resultsExtent.getMaxX() + w, resultsExtent.getMinX() - w, resultsExtent.getMaxY() + h, resultsExtent.getMinY() - h));
			targetSearchExtentRow.setName("extent");
			handlerResult.add(targetSearchExtentRow); 
			
			// The route label joins its fields with "!", e.g. "Rute!12.3 km!13 min."; the end
			// point label gets the same distance and time appended to fr.enddescription.
			writeRouteToDynamicLayer ( sessionState, req, route,   "Rute!" +  strDistance + " km!" + strTime + " min.");
			
			WriteStartEndToDynamicLayer ( sessionState,
	                req,
	    		    fromPoint, 
	    		    startDescription, 
	    		    toPoint, 
	    		    endDescription + "!" + strDistance + " km!" + strTime + " min." );

		} finally {
			if (cli != null ) 
				cli.close();
		}
		return handlerResult;

	}
	
	/**
	 * Writes the start and end points as two rows, typed "from" and "to", through a shapefile
	 * create-and-write command on the fr_tmp_ds_point datasource, then registers and shows the
	 * result as dynamic layer fr-dl-point.
	 */
	private void WriteStartEndToDynamicLayer( SessionState sessionState,
										                        SimpleRequest req,
										                        Point frompoint,
										                        String fromLabel,
										                        Point topoint,
										                        String toLabel ) throws Exception {
		DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();
		Datasource    tmpFNRoutePoint = dm.getDatasource( "fr_tmp_ds_point");
		ShapefileContext context = ((ShapefileContext)tmpFNRoutePoint.getContext());
		SHPConnection pointCon = ((SHPConnection)tmpFNRoutePoint.getEndpoint().createConnection() );
		SHPCreateAndWriteCommand cmd = new SHPCreateAndWriteCommand();
		
		SessionHandler sh = (SessionHandler)sessionState.getRequestManager().getHandler("session");		
		SimpleRequest addDLSR = new SimpleRequest("session","add-dynamiclayer");
		SimpleRequest showDLSR = new SimpleRequest("session","show-dynamiclayer");
		
		Row r = req.getInput().toRow();
		
		ColumnMetadata[] nfroutepoint_cm = { 
		        new ColumnMetadata("shape_wkt", 9),
		        new ColumnMetadata("label", 5),
		        new ColumnMetadata("type", 5)
		        };
		RowMetadata nfroutes_rm = new RowMetadata("fr.routepoint",nfroutepoint_cm);
		RowList pointsToShow = nfroutes_rm.createRowList("fr.routepoint");
		Row thisRow = pointsToShow.createRow();
		thisRow.column("shape_wkt").set(frompoint);
		thisRow.column("label").set(fromLabel);
		thisRow.column("type").set("from");

		thisRow = pointsToShow.createRow();
		thisRow.column("shape_wkt").set(topoint);
		thisRow.column("label").set(toLabel);
		thisRow.column("type").set("to");
		
		Row executeResult = (Row)cmd.execute(pointCon, context, pointsToShow );
		// The command's result row is composed onto the original request input, so the session
		// requests see the caller's parameters, the written layer details and the added
		// dynamiclayer column.
		Row tmpRow = Row.compose(r, executeResult );
		
		ColumnMetadata[] cm2 = { new ColumnMetadata("dynamiclayer", 5) };
		RowMetadata rmd2 = new RowMetadata("fr-misc" , cm2);
		tmpRow = Row.compose(tmpRow, rmd2.createRow() );

		tmpRow.column("dynamiclayer").set("fr-dl-point");

		addDLSR.setInput(tmpRow);
		// add-dynamiclayer runs before show-dynamiclayer, so the layer is already in the session
		// when it is shown; both requests get the same composed row.
		sh.execute(sessionState, addDLSR, null);

		showDLSR.setInput( tmpRow );
		sh.execute(sessionState, showDLSR, null);

	}

	/**
	 * Follows the same sequence as WriteStartEndToDynamicLayer, but writes a single line row to
	 * fr_tmp_ds_line and registers it as fr-dl-line; its label carries the formatted distance and
	 * time.
	 */
	private void writeRouteToDynamicLayer (SessionState sessionState,
                                           SimpleRequest req,
                                           Geometry route,
                                           String label
                                           ) throws Exception { 

        DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();  
        Datasource      tmpFNRoute = dm.getDatasource( "fr_tmp_ds_line");
        ShapefileContext context = ((ShapefileContext)tmpFNRoute.getContext());
        SHPConnection lineCon = ((SHPConnection)tmpFNRoute.getEndpoint().createConnection() );
  
        SHPCreateAndWriteCommand cmd = new SHPCreateAndWriteCommand();
  
        SessionHandler sh = (SessionHandler)sessionState.getRequestManager().getHandler("session");		
        SimpleRequest addDLSR = new SimpleRequest("session","add-dynamiclayer");
        SimpleRequest showDLSR = new SimpleRequest("session","show-dynamiclayer");
		
        Row r = req.getInput().toRow();
  
        ColumnMetadata[] nfroute_cm = { 
                new ColumnMetadata("shape_wkt", 9),
                new ColumnMetadata("label", 5)
                };
        RowMetadata nfroutes_rm = new RowMetadata("fr.route",nfroute_cm);
        RowList routeToShow = nfroutes_rm.createRowList("fr.route");
        Row thisRow = routeToShow.createRow();
        thisRow.column("shape_wkt").set(route);
        thisRow.column("label").set(label);

        Row executeResult = (Row)cmd.execute(lineCon, context, routeToShow );
        Row tmpRow = Row.compose(r, executeResult );

        ColumnMetadata[] cm2 = { new ColumnMetadata("dynamiclayer", 5) };
        RowMetadata rmd2 = new RowMetadata("fr-misc" , cm2);
        tmpRow = Row.compose(tmpRow, rmd2.createRow() );
  
        tmpRow.column("dynamiclayer").set("fr-dl-line");
  
        addDLSR.setInput(tmpRow);
        sh.execute(sessionState, addDLSR, null);
  
        showDLSR.setInput( tmpRow );
        sh.execute(sessionState, showDLSR, null);
  
    }

	/**
	 * Redisplays the two layers without recomputing anything; the names must match those set in
	 * writeRouteToDynamicLayer and WriteStartEndToDynamicLayer. The result is whatever the session
	 * handler's get-dynamiclayer returns for them.
	 */
	public PCollection doShowRoute (SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {
		SessionHandler sh = (SessionHandler)sessionState.getRequestManager().getHandler("session");
		// The layers the last find-route put in the session
		Row tmpRow = req.getInput().toRow().copyAndAddColumn(new ColumnMetadata("dynamiclayer", 5), "fr-dl-line,fr-dl-point");

		SimpleRequest showDLSR = new SimpleRequest("session","show-dynamiclayer");
		showDLSR.setInput(tmpRow);
		sh.execute(sessionState, showDLSR, null);

		SimpleRequest getDLSR = new SimpleRequest("session","get-dynamiclayer");
		getDLSR.setInput(tmpRow);
		return sh.execute(sessionState, getDLSR, null);
	}
	
	/**
	 * Treats a missing column, a null value and an empty string alike and returns defaultValue for
	 * each; e.g. an fr.profile of "" yields "1".
	 */
	private String getValue( Row r, String name, String defaultValue ) {
		String s;
		if ( r.getMetadata().columnExist(name) ) {
			s = r.column (name).toString();
			if ( s == null || s.equals("") )
				return defaultValue;
			return s;
		} else 
			return defaultValue;
	}
	
	/**
	 * The composite starts with a single fr.result row whose dist and time are unset here;
	 * doFindRoute fills them and appends the extent row.
	 */
	private PComposite createHandlerOutputPComposite() {
		// opret outputrække
		ColumnMetadata[] frresult_cm = { new ColumnMetadata("dist", 5), 
                    new ColumnMetadata("time", 5) };
		RowMetadata frresult_rm = new RowMetadata("fr.result",frresult_cm);
		
		PComposite handlerOutputPComposite = new PComposite("find-route-result" );
		handlerOutputPComposite.add(frresult_rm.createRow());
		
		return handlerOutputPComposite;
	}
	
	
/**
 * Passes the point's coordinates, narrowed to float, with dbName to the client's validerXY call
 * and returns the CalcNode from its result.
 */
private CalcNode getCalcNodeFromPoint (Point p, CBCalcClient cli,String dbName,String distanceProfile) throws Exception {
	XYValidateResult xyvResult =cli.validerXY(dbName,new Float ((float)p.getX()),new Float ((float)p.getY()) );
     return xyvResult.getCalcNode();  
	}

/**
 * The cast requires the WKT to describe a POINT; other geometry types raise ClassCastException,
 * and unreadable text raises WKTReader's ParseException.
 */
private Point getPointFromWktString(String pointWKT) throws Exception {
	WKTReader wkt = new WKTReader();
	return (Point)wkt.read(pointWKT);
}

private Point getPointFromDataSource( Datasource ds, String shapeId ) throws Exception {
	Geometry g = getGeometryFromDataSource( ds, shapeId );
	return g.getCentroid();
}

/**
 * The shape id is set under both shpidx and shapeindex before the read-pk call; a failure of that
 * call is rethrown with the original as its cause. Only the shape_wkt of the first returned row is
 * used.
 */
private Geometry getGeometryFromDataSource( Datasource ds, String shapeId ) throws Exception {
	Geometry startGeometry = null;
	
	URLParam shapeIdInput = new URLParam(); 
    shapeIdInput.set("shpidx", shapeId);
    shapeIdInput.set("shapeindex", shapeId);
    PCollection pcol = null;
	try {
		pcol =(PCollection) ds.execute("read-pk", 
				shapeIdInput.toRow());
	} catch (Exception e) {
		throw new Exception("Fejl i getStartGeometryFromDataSource.", e);
	}
	startGeometry = ((RowList)pcol).row(0).column("shape_wkt").toGeometry();
	return startGeometry;
}
}
