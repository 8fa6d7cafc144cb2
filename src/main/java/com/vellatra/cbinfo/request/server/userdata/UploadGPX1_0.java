/*
 * Imports a GPX 1.0 file into a new user data table, choosing a point, line or multi-line layout
 * from what the file holds. importFile parses the file with JAXB over a StAX reader, and upload
 * then creates the table, registers its key column, attribute columns and geometry type, and
 * passes the features to one of the insert methods. Each insert method builds JTS geometries in
 * lon/lat under SRID 4326 and reprojects them to the configured data SRS. It then runs a named
 * insert command once per feature on a connection to the "userdata.tables" datasource and commits
 * once after the loop. Results come back as a String: null on success, otherwise a message for the
 * user, while parse and database errors propagate as exceptions.
 */
package com.vellatra.cbinfo.request.server.userdata;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.transformation.EPSGTransformer;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.topografix.gpx1_0.Gpx;
import com.topografix.gpx1_0.Gpx.Rte;
import com.topografix.gpx1_0.Gpx.Rte.Rtept;
import com.topografix.gpx1_0.Gpx.Trk;
import com.topografix.gpx1_0.Gpx.Trk.Trkseg;
import com.topografix.gpx1_0.Gpx.Trk.Trkseg.Trkpt;
import com.topografix.gpx1_0.Gpx.Wpt;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class UploadGPX1_0 {
    /**
     * The no-argument JTS PrecisionModel is floating precision, so GPX coordinates keep their full
     * double value.
     */
    private PrecisionModel pm = new PrecisionModel();
    /**
     * Every geometry this factory makes carries SRID 4326, which matches the "4326" source code
     * passed to EPSGTransformer in each insert method.
     */
    private GeometryFactory geometryFactory = new GeometryFactory(pm,4326);

    /**
     * basefile is a path without extension, and ".gpx" is appended when reading. The returned
     * String is null on success or a user-facing message, and exceptions from parsing or the
     * database are not caught here.
     */
    public String importFile(String datasourceid,String basefile,String tablename,String srcencoding,CBInfoServerSession session,boolean convertLinesToPoints) throws Exception {
        Gpx gpx = unmarshall(basefile);        
        return upload(gpx,datasourceid,tablename,srcencoding,session,convertLinesToPoints);        
    }

    /**
     * A new JAXBContext is built from the com.topografix.gpx1_0 package on each call. The input
     * stream is closed in the finally block even when unmarshalling throws.
     */
    private Gpx unmarshall(String basefile) throws Exception {
        JAXBContext jc = JAXBContext.newInstance("com.topografix.gpx1_0");
        Unmarshaller unmarshaller = jc.createUnmarshaller();
        // Parse without DTDs or external entities
        XMLInputFactory xif = XMLInputFactory.newInstance();
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        InputStream in = new FileInputStream(new File(basefile+".gpx"));
        try {
            XMLStreamReader reader = xif.createXMLStreamReader(in);
            // The cast assumes the root element maps to Gpx, and a document with another root
            // fails here with an exception.
            return (Gpx)unmarshaller.unmarshal(reader);
        } finally {
            in.close();
        }
    }

    /**
     * The file is classified by which of its three lists are non-empty. Only waypoints gives
     * points, only tracks gives multilinestrings, and only routes gives linestrings. For example,
     * 2 tracks with no routes or waypoints takes the multilinestring branch, and 1 route with 3
     * waypoints falls through to the mixed branch.
     */
    private String upload(Gpx gpx,String datasourceid,String tablename,String srcencoding,CBInfoServerSession session,boolean convertLinesToPoints) throws Exception {
        List<Trk> tracks = gpx.getTrk();
        List<Rte> routes = gpx.getRte();
        List<Wpt> waypoints = gpx.getWpt();
        boolean geometryIsPoint = (tracks.size() == 0 && routes.size() == 0 && waypoints.size() > 0);
        boolean geometryIsMultilinestring = (tracks.size() > 0 && routes.size() == 0 && waypoints.size() == 0);
        boolean geometryIsLinestring = (tracks.size() == 0 && routes.size() > 0 && waypoints.size() == 0);
        // The convert flag sends every file to the point layout, whatever it holds.
        if(geometryIsPoint || convertLinesToPoints) {
            // Each branch repeats the same sequence: create the table with a "geometry" column,
            // set "ogc_fid" as key column, mark the user data catalog for reload, add the
            // attribute columns, then set the geometry type.
            UserdataHandler.createUserTable(datasourceid,tablename,"geometry");
            UploadUtils.setPkcolumn(datasourceid,"ogc_fid"); 
            UserdataHandler.markUserdataCatalogForReload();
            // Point tables get elevation and time columns, which line tables lack, and no number_
            // column.
            RowMetadata rm = new RowMetadata(0);
            rm.add(new ColumnMetadata("elevation", 2));
            rm.add(new ColumnMetadata("time", 6));
            rm.add(new ColumnMetadata("name", 5));
            rm.add(new ColumnMetadata("comment_", 5));
            rm.add(new ColumnMetadata("description", 5));
            rm.add(new ColumnMetadata("source", 5));
            rm.add(new ColumnMetadata("type", 5));
            UserdataHandler.addColumnsToTable(session,datasourceid,rm);
            UploadUtils.setGeometryType(datasourceid,"geometry.point");
            if(convertLinesToPoints) {
                // Converted points are appended after the file's own waypoints. For example, 2
                // waypoints, one route of 4 points and one track with segments of 3 and 2 points
                // yield 2 + 4 + 5 = 11 point rows in that order.
                waypoints.addAll(createWaypoints(routes,tracks));
            }
            return insertWaypoints(waypoints,tablename);
        }
        else {
            if(convertLinesToPoints == false) {
                // The line layout has a number_ column but no elevation or time, matching the
                // fields the track and route inserts fill.
                RowMetadata rm = new RowMetadata(0);
                rm.add(new ColumnMetadata("name", 5));
                rm.add(new ColumnMetadata("comment_", 5));
                rm.add(new ColumnMetadata("description", 5));
                rm.add(new ColumnMetadata("source", 5));
                rm.add(new ColumnMetadata("number_", 3));
                rm.add(new ColumnMetadata("type", 5));
                // Only tracks are present, so each track becomes one multilinestring row.
                if(geometryIsMultilinestring) {
                    UserdataHandler.createUserTable(datasourceid,tablename,"geometry");
                    UploadUtils.setPkcolumn(datasourceid,"ogc_fid"); 
                    UserdataHandler.markUserdataCatalogForReload();
                    UserdataHandler.addColumnsToTable(session,datasourceid,rm);
                    UploadUtils.setGeometryType(datasourceid,"geometry.multilinestring");
                    return insertTracks(tracks,tablename);
                }
                // Only routes are present, so each route becomes one linestring row.
                if(geometryIsLinestring) {
                    UserdataHandler.createUserTable(datasourceid,tablename,"geometry");
                    UploadUtils.setPkcolumn(datasourceid,"ogc_fid"); 
                    UserdataHandler.markUserdataCatalogForReload();
                    UserdataHandler.addColumnsToTable(session,datasourceid,rm);
                    UploadUtils.setGeometryType(datasourceid,"geometry.linestring");
                    return insertRoutes(routes,tablename);                
                }
                else {
                    // A line table has no place for waypoints, so a file that also holds them is
                    // refused rather than imported without them.
                    if(waypoints.size() > 0)
                        return "Waypoints can only be imported together with tracks or routes when lines are converted to points.";
                    // Reached when tracks and routes are both present, or when the file has no
                    // features at all. An empty file still gets an empty multilinestring table and
                    // returns null.
                    UserdataHandler.createUserTable(datasourceid,tablename,"geometry");
                    UploadUtils.setPkcolumn(datasourceid,"ogc_fid"); 
                    UserdataHandler.markUserdataCatalogForReload();
                    UserdataHandler.addColumnsToTable(session,datasourceid,rm);
                    UploadUtils.setGeometryType(datasourceid,"geometry.multilinestring");
                    // Routes are inserted before tracks, and || short-circuits, so a failing route
                    // import skips the tracks. Each insert commits on its own connection, so
                    // routes committed before a track failure stay in the table.
                    if(insertRoutes(routes,tablename) != null || insertTracks(tracks,tablename) != null) {
                        return "Unable to import the GPX file";
                    }
                }
            }            
        }        
        // Only the mixed or empty branch reaches this point on success, because every other branch
        // returns its own result.
        return null;
    }
    
    @SuppressWarnings("unchecked")
    private Vector<LineString> createLineStringsFromTrackSegments(List<Trkseg> trackSegments)
    {
        // Builds one LineString per usable segment, in segment order. For example, segments of 3,
        // 1 and 0 points give a single LineString, and segments of 1 and 1 points give an empty
        // Vector.
        Vector<LineString> lineStrings = new Vector<LineString>();
        for(int j = 0;j<trackSegments.size();j++) 
        {
            List<Trkpt> trackPoints = trackSegments.get(j).getTrkpt();
            // A LineString needs at least two points, so segments with 0 or 1 points are skipped
            // without any message.
            if(trackPoints.size() > 1) {
                Coordinate[] coords = new Coordinate[trackPoints.size()];
                for(int k = 0;k<trackPoints.size();k++)
                {
                   double lon = trackPoints.get(k).getLon().doubleValue();
                   double lat = trackPoints.get(k).getLat().doubleValue();
                   // JTS Coordinate takes x then y, so longitude goes first.
                   Coordinate coord = new Coordinate(lon,lat);
                   coords[k] = coord;
                }
                LineString linestring = geometryFactory.createLineString(coords);
                lineStrings.add(linestring);
            }
        }
        return lineStrings;
    }
    
    @SuppressWarnings("unchecked")
    private List<Wpt> createWaypoints(List<Rte> routes,List<Trk> tracks)
    {
        // Creates a new Wpt for each route point and track point, copying lat, lon, ele, time,
        // name, cmt, desc, src and type. Name, description and number of the parent route or track
        // are not carried over.
        List<Wpt> waypoints = new ArrayList<Wpt>();
        for(int i=0;i<routes.size();i++)
        {
            for(int j=0;j<routes.get(i).getRtept().size();j++)
            {
                Rtept routePoint = routes.get(i).getRtept().get(j);
                Wpt wpt = new Wpt();
                wpt.setLat(routePoint.getLat());
                wpt.setLon(routePoint.getLon());
                wpt.setEle(routePoint.getEle());
                wpt.setTime(routePoint.getTime());
                wpt.setName(routePoint.getName());
                wpt.setCmt(routePoint.getCmt());
                wpt.setDesc(routePoint.getDesc());
                wpt.setSrc(routePoint.getSrc());
                wpt.setType(routePoint.getType());
                waypoints.add(wpt);
            }
        }
        // Track points are walked track by track and then segment by segment, after all route
        // points. Segments of any length are included here, even the single-point ones that line
        // building skips.
        for(int i = 0;i<tracks.size();i++) 
        {
            for(int j=0;j<tracks.get(i).getTrkseg().size();j++) 
            {
                for(int k=0;k<tracks.get(i).getTrkseg().get(j).getTrkpt().size();k++)
                {
                    Trkpt trackPoint = tracks.get(i).getTrkseg().get(j).getTrkpt().get(k);
                    Wpt wpt = new Wpt();
                    wpt.setLat(trackPoint.getLat());
                    wpt.setLon(trackPoint.getLon());
                    wpt.setEle(trackPoint.getEle());
                    wpt.setTime(trackPoint.getTime());
                    wpt.setName(trackPoint.getName());
                    wpt.setCmt(trackPoint.getCmt());
                    wpt.setDesc(trackPoint.getDesc());
                    wpt.setSrc(trackPoint.getSrc());
                    wpt.setType(trackPoint.getType());
                    waypoints.add(wpt);
                }
            }
        }
        return waypoints;
    }
  
    @SuppressWarnings("unchecked")
    private String insertTracks(List<Trk> tracks,String tablename) throws Exception 
    {
        // A null or empty list returns success before any connection is opened.
        if(tracks != null)
        {
            if(tracks.size() == 0)
                return null;
        }
        else
            return null;
        // All tracks go through this one connection and a single commit.
        Datasource tableDs = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.tables");
        Connection tableCon = tableDs.getEndpoint().createConnection();
        try
        {            
            for(int i = 0;i<tracks.size();i++)
            {
                List<Trkseg> trackSegments = tracks.get(i).getTrkseg();                
                // Passes this track's segments to createLineStringsFromTrackSegments.
                Vector<LineString> lineStrings = createLineStringsFromTrackSegments(trackSegments);
                // A track with no segment of at least two points ends the whole method with a
                // message. commitTransaction is then never reached for the rows this call already
                // executed.
                if(lineStrings.size() <= 0)
                    return "There was not enough points to create a line.";
                LineString[] linestringsArray = lineStrings.toArray(new LineString[lineStrings.size()]);
                // Every usable segment of the track becomes one part of a single MultiLineString,
                // so one track makes one row.
                MultiLineString multiLineString = geometryFactory.createMultiLineString(linestringsArray);
                // The target SRS is read from the "cbinfo.data.srs" setting on every pass, and
                // geometries are transformed from EPSG 4326 into it before storage.
                String srs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs");
                Geometry geometry = EPSGTransformer.transform(multiLineString,"4326",srs);
                String name = tracks.get(i).getName();
                String comment = tracks.get(i).getCmt();
                String description = tracks.get(i).getDesc();
                String source = tracks.get(i).getSrc();
                // A missing number stays null. Otherwise intValue narrows the value to an int.
                Integer number = (tracks.get(i).getNumber() == null)?null:tracks.get(i).getNumber().intValue();
                // Track and route rows always get a null type, while waypoint rows take the type
                // from the GPX element.
                String type = null;
                // Store the track inside the table database as a geometry
                ColumnMetadata cm[] = new ColumnMetadata[]{new ColumnMetadata("pkcolumn", 5),
                                                           new ColumnMetadata("wkt", 9),
                                                           new ColumnMetadata("tablename", 5),
                                                           new ColumnMetadata("name", 5),
                                                           new ColumnMetadata("comment", 5),
                                                           new ColumnMetadata("description", 5),
                                                           new ColumnMetadata("source", 5),
                                                           new ColumnMetadata("number", 3),
                                                           new ColumnMetadata("type", 5)};
                RowMetadata rm = new RowMetadata("metadata",cm);
                Row tableParams = rm.createRow();
                // The "ogc_fid" key column name matches the one registered by setPkcolumn in
                // upload.
                tableParams.column("pkcolumn").set("ogc_fid");
                tableParams.column("wkt").set(geometry);
                tableParams.column("tablename").set(tablename);
                tableParams.column("name").set(name);
                tableParams.column("comment").set(comment);
                tableParams.column("description").set(description);
                tableParams.column("source").set(source);
                tableParams.column("number").set(number);
                tableParams.column("type").set(type);
                // Runs the datasource's "insert-track" command with this row as its parameters,
                // once per track.
                tableCon.execute(tableDs.getCommand("insert-track"), tableDs.getContext(), tableParams);
            }
            // Commits once, after every track has been executed.
            tableCon.commitTransaction();
        } finally {
            // Closes the connection on success, on an early message return, and on an exception.
            if(tableCon != null)
                tableCon.close();
        }
        return null;
    }
    
    @SuppressWarnings("unchecked")
    private String insertRoutes(List<Rte> routes,String tablename) throws Exception
    {
        if(routes != null)
        {
            if(routes.size() == 0)
                return null;
        }
        else
            return null;
        Datasource tableDs = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.tables");
        Connection tableCon = tableDs.getEndpoint().createConnection();
        try
        {            
            for(int i = 0;i<routes.size();i++) 
            {
                List<Rtept> routePoints = routes.get(i).getRtept();
                // The array is sized from the route's point count before the length check below.
                Coordinate[] coords = new Coordinate[routePoints.size()];
                // Unlike tracks, where short segments are skipped, a route with fewer than two
                // points aborts the whole import with a message, and earlier routes in this call
                // stay uncommitted here.
                if(routePoints.size() > 1)
                {
                    for(int j = 0;j<routePoints.size();j++) 
                    {
                        double lon = routePoints.get(j).getLon().doubleValue();
                        double lat = routePoints.get(j).getLat().doubleValue();
                        Coordinate coord = new Coordinate(lon,lat);
                        coords[j] = coord;
                    }
                }
                else
                    return "There was not enough points to create a line.";
                // Each route becomes one plain LineString row, with no parts.
                LineString linestring = geometryFactory.createLineString(coords);
                String srs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs");
                Geometry geometry = EPSGTransformer.transform(linestring,"4326",srs);
                String name = routes.get(i).getName();
                String comment = routes.get(i).getCmt();
                String description = routes.get(i).getDesc();
                String source = routes.get(i).getSrc();
                // As with tracks, a null number is kept and any other value is narrowed by
                // intValue.
                Integer number = (routes.get(i).getNumber() == null)?null:routes.get(i).getNumber().intValue();
                String type = null;
                // Store the route inside the table database as a geometry            
                ColumnMetadata cm[] = new ColumnMetadata[]{new ColumnMetadata("pkcolumn", 5),
                                                           new ColumnMetadata("wkt", 9),
                                                           new ColumnMetadata("tablename", 5),
                                                           new ColumnMetadata("name", 5),
                                                           new ColumnMetadata("comment", 5),
                                                           new ColumnMetadata("description", 5),
                                                           new ColumnMetadata("source", 5),
                                                           new ColumnMetadata("number", 3),
                                                           new ColumnMetadata("type", 5)};
                RowMetadata rm = new RowMetadata("metadata",cm);
                Row tableParams = rm.createRow();
                tableParams.column("pkcolumn").set("ogc_fid");
                tableParams.column("wkt").set(geometry);
                tableParams.column("tablename").set(tablename);
                tableParams.column("name").set(name);
                tableParams.column("comment").set(comment);
                tableParams.column("description").set(description);
                tableParams.column("source").set(source);
                tableParams.column("number").set(number);
                tableParams.column("type").set(type);
                // Runs the "insert-route" command, once per route, on the shared connection.
                tableCon.execute(tableDs.getCommand("insert-route"), tableDs.getContext(), tableParams);
            }
            // Commits once, after every route has been executed.
            tableCon.commitTransaction();
        } finally {
            // Closes the connection on success, on an early message return, and on an exception.
            if(tableCon != null)
                tableCon.close();
        }
        return null;
    }
    
    @SuppressWarnings("unchecked")
    private String insertWaypoints(List<Wpt> waypoints,String tablename) throws Exception
    {
        // A null or empty list returns success before any connection is opened.
        if(waypoints != null)
        {
            if(waypoints.size() == 0)
                return null;
        }
        else
            return null;
        Datasource tableDs = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.tables");
        // All waypoints go through this one connection and a single commit.
        Connection tableCon = tableDs.getEndpoint().createConnection();
        try
        {            
            for(int i = 0;i<waypoints.size();i++) 
            {
                // Longitude and latitude become the x and y of a point, which is reprojected from
                // 4326 like the lines.
                double lon = waypoints.get(i).getLon().doubleValue();
                double lat = waypoints.get(i).getLat().doubleValue();
                Coordinate coord = new Coordinate(lon,lat);
                Point point = geometryFactory.createPoint(coord);
                String srs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs");
                Geometry geometry = EPSGTransformer.transform(point,"4326",srs); 
                // A missing elevation stays null rather than becoming zero.
                Double elevation = (waypoints.get(i).getEle() == null)?null:waypoints.get(i).getEle().doubleValue();
                // An XMLGregorianCalendar time is turned into epoch milliseconds through
                // GregorianCalendar, and a missing time stays null.
                Timestamp timestamp = (waypoints.get(i).getTime() == null)?null:new Timestamp(waypoints.get(i).getTime().toGregorianCalendar().getTimeInMillis());
                String name = waypoints.get(i).getName();
                String comment = waypoints.get(i).getCmt();
                String description = waypoints.get(i).getDesc();
                String source = waypoints.get(i).getSrc();
                // Waypoints keep their GPX type, which the line inserts always leave null.
                String type = waypoints.get(i).getType();
                // Unlike the line rows, this row has elevation and time and no number parameter.
                ColumnMetadata cm[] = new ColumnMetadata[]{new ColumnMetadata("pkcolumn", 5),
                                                           new ColumnMetadata("wkt", 9),
                                                           new ColumnMetadata("tablename", 5),
                                                           new ColumnMetadata("elevation", 2),
                                                           new ColumnMetadata("time", 6),
                                                           new ColumnMetadata("name", 5),
                                                           new ColumnMetadata("comment", 5),
                                                           new ColumnMetadata("description", 5),
                                                           new ColumnMetadata("source", 5),
                                                           new ColumnMetadata("type", 5)};
                RowMetadata rm = new RowMetadata("metadata",cm);
                Row tableParams = rm.createRow();
                tableParams.column("pkcolumn").set("ogc_fid");
                tableParams.column("wkt").set(geometry);
                tableParams.column("tablename").set(tablename);
                tableParams.column("elevation").set(elevation);
                tableParams.column("time").set(timestamp);
                tableParams.column("name").set(name);
                tableParams.column("comment").set(comment);
                tableParams.column("description").set(description);
                tableParams.column("source").set(source);
                tableParams.column("type").set(type);
                // Runs the "insert-waypoint" command, once per point, including points converted
                // from routes and tracks.
                tableCon.execute(tableDs.getCommand("insert-waypoint"), tableDs.getContext(), tableParams);
            }
            // Commits once, after every waypoint has been executed.
            tableCon.commitTransaction();
        } finally {
            // Closes the connection on success and on an exception.
            if(tableCon != null)
                tableCon.close();
        }
        return null;
    }
}
