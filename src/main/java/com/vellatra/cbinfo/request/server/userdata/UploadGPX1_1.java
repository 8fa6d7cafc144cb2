/*
 * Reads a GPX 1.1 file through JAXB and loads its tracks, routes or waypoints into a newly created
 * user table, choosing the table's geometry type from which kinds of element the file holds.
 * importFile unmarshals the file, then upload creates the table, registers ogc_fid as primary key,
 * adds the attribute columns and sets the geometry type before calling one insert method. Each
 * insert method opens its own connection on the "userdata.tables" datasource, builds lon/lat
 * geometries with the shared factory, reprojects them to the configured "cbinfo.data.srs" and runs
 * one named insert command per feature. A null result means success; a non-null string is a
 * message for the user.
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
import com.topografix.gpx1_1.GpxType;
import com.topografix.gpx1_1.RteType;
import com.topografix.gpx1_1.TrkType;
import com.topografix.gpx1_1.TrksegType;
import com.topografix.gpx1_1.WptType;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class UploadGPX1_1 {

	private PrecisionModel pm = new PrecisionModel();
	/**
	 * Geometries start with SRID 4326 because GPX positions are WGS84 longitude/latitude; every
	 * insert method then reprojects them from "4326", and the default PrecisionModel keeps full
	 * double precision.
	 */
	private GeometryFactory geometryFactory = new GeometryFactory(pm, 4326);

	public UploadGPX1_1() {
	}

	/**
	 * basefile is the upload path without extension; the file actually read is basefile + ".gpx".
	 */
	public String importFile(String datasourceid, String basefile, String tablename, String srcencoding, CBInfoServerSession session, boolean convertLinesToPoints) throws Exception {
		GpxType gpx = unmarshall(basefile);
		return upload(gpx, datasourceid, tablename, srcencoding, session, convertLinesToPoints);
	}

	private GpxType unmarshall(String basefile) throws Exception {

		JAXBContext jc = JAXBContext.newInstance("com.topografix.gpx1_1");
		Unmarshaller unmarshaller = jc.createUnmarshaller();
		// Parse without resolving external entities or DTDs
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness is needed so JAXB can match the elements to the classes bound in the
		// GPX 1.1 namespace package.
		spf.setNamespaceAware(true);
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		XMLReader reader = spf.newSAXParser().getXMLReader();
		// The file path is turned into a URI string for the parser to open, for example basefile
		// "/tmp/up/abc" is read from "file:/tmp/up/abc.gpx".
		SAXSource source = new SAXSource(reader, new InputSource(new File(basefile + ".gpx").toURI().toString()));
		@SuppressWarnings("unchecked")
		JAXBElement<GpxType> root = (JAXBElement<GpxType>) unmarshaller.unmarshal(source);
		GpxType gpx = root.getValue();
		return gpx;
	}

	private String upload(GpxType gpx, String datasourceid, String tablename, String srcencoding, CBInfoServerSession session, boolean convertLinesToPoints) throws Exception {
		List<TrkType> tracks = gpx.getTrk();
		List<RteType> routes = gpx.getRte();
		List<WptType> waypoints = gpx.getWpt();

		// Each flag is true only when exactly one kind of element is present; for example 2
		// tracks, 0 routes and 0 waypoints sets only geometryIsMultilinestring, while 1 track plus
		// 1 route sets none and falls through to the mixed-file handling below.
		boolean geometryIsPoint = (tracks.size() == 0 && routes.size() == 0 && waypoints.size() > 0);
		boolean geometryIsMultilinestring = (tracks.size() > 0 && routes.size() == 0 && waypoints.size() == 0);
		boolean geometryIsLinestring = (tracks.size() == 0 && routes.size() > 0 && waypoints.size() == 0);

		// When conversion is requested this branch is taken whatever the file holds, so every
		// position ends up as a point row with elevation and time.
		if (geometryIsPoint || convertLinesToPoints) {
			UserdataHandler.createUserTable(datasourceid, tablename, "geometry");
			UploadUtils.setPkcolumn(datasourceid, "ogc_fid");
			UserdataHandler.markUserdataCatalogForReload();
			RowMetadata rm = new RowMetadata(0);
			rm.add(new ColumnMetadata("elevation", 2));
			rm.add(new ColumnMetadata("time", 6));
			rm.add(new ColumnMetadata("name", 5));
			rm.add(new ColumnMetadata("comment_", 5));
			rm.add(new ColumnMetadata("description", 5));
			rm.add(new ColumnMetadata("source", 5));
			rm.add(new ColumnMetadata("type", 5));
			UserdataHandler.addColumnsToTable(session, datasourceid, rm);
			UploadUtils.setGeometryType(datasourceid, "geometry.point");
			if (convertLinesToPoints) {
				// This appends to the list returned by gpx.getWpt(), so the file's own waypoints
				// come first, then all route points, then all track points of every segment.
				waypoints.addAll(createWaypoints(routes, tracks));
			}
			return insertWaypoints(waypoints, tablename);
		}

		if (convertLinesToPoints) {
			return "Unable to import the GPX file";
		}

		// The three line branches below share these columns; unlike the point table there is no
		// elevation or time, but there is a track or route number.
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata("name", 5));
		rm.add(new ColumnMetadata("comment_", 5));
		rm.add(new ColumnMetadata("description", 5));
		rm.add(new ColumnMetadata("source", 5));
		rm.add(new ColumnMetadata("number_", 3));
		rm.add(new ColumnMetadata("type", 5));

		if (geometryIsMultilinestring) {
			UserdataHandler.createUserTable(datasourceid, tablename, "geometry");
			UploadUtils.setPkcolumn(datasourceid, "ogc_fid");
			UserdataHandler.markUserdataCatalogForReload();
			UserdataHandler.addColumnsToTable(session, datasourceid, rm);
			UploadUtils.setGeometryType(datasourceid, "geometry.multilinestring");
			return insertTracks(tracks, tablename);
		}

		if (geometryIsLinestring) {
			UserdataHandler.createUserTable(datasourceid, tablename, "geometry");
			UploadUtils.setPkcolumn(datasourceid, "ogc_fid");
			UserdataHandler.markUserdataCatalogForReload();
			UserdataHandler.addColumnsToTable(session, datasourceid, rm);
			UploadUtils.setGeometryType(datasourceid, "geometry.linestring");
			return insertRoutes(routes, tablename);
		}

		// Fallback for mixed or empty files. A line table has no place for waypoints, so a file that
		// also holds them is refused rather than imported without them. An empty file ends with an
		// empty table and a null (success) result.
		if (waypoints.size() > 0) {
			return "Waypoints can only be imported together with tracks or routes when lines are converted to points.";
		}
		UserdataHandler.createUserTable(datasourceid, tablename, "geometry");
		UploadUtils.setPkcolumn(datasourceid, "ogc_fid");
		UserdataHandler.markUserdataCatalogForReload();
		UserdataHandler.addColumnsToTable(session, datasourceid, rm);
		UploadUtils.setGeometryType(datasourceid, "geometry.multilinestring");
		// Routes are inserted first and tracks only when that succeeds; insertRoutes commits on
		// its own, so a later track failure leaves the route rows in place while the generic
		// message is returned, and an empty file passes both calls as null.
		if (insertRoutes(routes, tablename) == null) {
			if (insertTracks(tracks, tablename) == null) {
				return null;
			}
		}
		return "Unable to import the GPX file";
	}

	/**
	 * Builds one LineString per track segment with at least two points, x taken from longitude and
	 * y from latitude; segments with zero or one point are left out, so a track whose segments are
	 * all that short yields an empty vector.
	 */
	private Vector<LineString> createLineStringsFromTrackSegments(List<TrksegType> trackSegments) {
		Vector<LineString> lineStrings = new Vector<LineString>();
		for (int j = 0; j < trackSegments.size(); j++) {
			List<WptType> trackPoints = trackSegments.get(j).getTrkpt();
			if (trackPoints.size() > 1) {
				Coordinate[] coords = new Coordinate[trackPoints.size()];
				for (int k = 0; k < trackPoints.size(); k++) {
					double lon = trackPoints.get(k).getLon().doubleValue();
					double lat = trackPoints.get(k).getLat().doubleValue();
					Coordinate coord = new Coordinate(lon, lat);
					coords[k] = coord;
				}
				LineString linestring = geometryFactory.createLineString(coords);
				lineStrings.add(linestring);
			}
		}
		return lineStrings;
	}

	/**
	 * Flattens all route points and all track points of every segment into one new list, routes
	 * before tracks, keeping the GPX order inside each.
	 */
	private List<WptType> createWaypoints(List<RteType> routes, List<TrkType> tracks) {
		List<WptType> waypoints = new ArrayList<WptType>();
		for (int i = 0; i < routes.size(); i++) {
			waypoints.addAll(routes.get(i).getRtept());
		}
		for (int i = 0; i < tracks.size(); i++) {
			for (int j = 0; j < tracks.get(i).getTrkseg().size(); j++) {
				waypoints.addAll(tracks.get(i).getTrkseg().get(j).getTrkpt());
			}
		}
		return waypoints;
	}

	/**
	 * Writes one multilinestring row per track, made from its usable segments; a null or empty
	 * list returns null without opening a connection.
	 */
	private String insertTracks(List<TrkType> tracks, String tablename) throws Exception {
		if (tracks != null) {
			if (tracks.size() != 0) {
				// The connection is opened once for all tracks and closed in the finally block on
				// every exit path, including the early message return and exceptions.
				Datasource tableDs = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.tables");
				Connection tableCon = tableDs.getEndpoint().createConnection();
				try {
					for (int i = 0; i < tracks.size(); i++) {
						List<TrksegType> trackSegments = tracks.get(i).getTrkseg();
						Vector<LineString> lineStrings = createLineStringsFromTrackSegments(trackSegments);
						if (lineStrings.size() > 0) {
							LineString[] linestringsArray = lineStrings.toArray(new LineString[lineStrings.size()]);
							MultiLineString multiLineString = geometryFactory.createMultiLineString(linestringsArray);

							String srs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs");
							// The configured target reference system is read for each track, and
							// the geometry is reprojected from WGS84 into it before being bound as
							// the wkt parameter.
							Geometry geometry = EPSGTransformer.transform(multiLineString, "4326", srs);
							String name = tracks.get(i).getName();
							String comment = tracks.get(i).getCmt();
							String description = tracks.get(i).getDesc();
							String source = tracks.get(i).getSrc();
							Integer number = tracks.get(i).getNumber() == null ? null : tracks.get(i).getNumber().intValue();
							String type = tracks.get(i).getType();

							// These are the parameters of the "insert-track" command, not the
							// table's columns, which upload named comment_ and number_; pkcolumn
							// and tablename tell the command which table and key to use.
							ColumnMetadata cm[] = new ColumnMetadata[] { new ColumnMetadata("pkcolumn", 5), new ColumnMetadata("wkt", 9),
									new ColumnMetadata("tablename", 5), new ColumnMetadata("name", 5),
									new ColumnMetadata("comment", 5), new ColumnMetadata("description", 5),
									new ColumnMetadata("source", 5), new ColumnMetadata("number", 3),
									new ColumnMetadata("type", 5) };
							RowMetadata rm = new RowMetadata("metadata", cm);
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

							// One command per track; nothing is committed until every track has
							// been executed.
							tableCon.execute(tableDs.getCommand("insert-track"), tableDs.getContext(), tableParams);
						}
						else {
							// A track with no segment of two or more points stops the import here,
							// without reaching commitTransaction, so the tracks executed before it
							// are not committed by this method.
							return "There was not enough points to create a line.";
						}
					}
					tableCon.commitTransaction();
					return null;
				}
				finally {
					if (tableCon != null) {
						tableCon.close();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Writes one linestring row per route with the same parameter layout as insertTracks but
	 * through the "insert-route" command; null or empty input returns null untouched.
	 */
	private String insertRoutes(List<RteType> routes, String tablename) throws Exception {
		if (routes != null) {
			if (routes.size() != 0) {
				Datasource tableDs = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.tables");
				Connection tableCon = tableDs.getEndpoint().createConnection();
				try {
					for (int i = 0; i < routes.size(); i++) {
						List<WptType> routePoints = routes.get(i).getRtept();
						Coordinate[] coords = new Coordinate[routePoints.size()];
						// A route needs at least two points to form a line; one with zero or one
						// point ends the import with a message before the commit.
						if (routePoints.size() > 1) {
							for (int j = 0; j < routePoints.size(); j++) {
								double lon = routePoints.get(j).getLon().doubleValue();
								double lat = routePoints.get(j).getLat().doubleValue();
								Coordinate coord = new Coordinate(lon, lat);
								coords[j] = coord;
							}
						}
						else {
							return "There was not enough points to create a line.";
						}
						LineString linestring = geometryFactory.createLineString(coords);

						String srs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs");
						Geometry geometry = EPSGTransformer.transform(linestring, "4326", srs);
						String name = routes.get(i).getName();
						String comment = routes.get(i).getCmt();
						String description = routes.get(i).getDesc();
						String source = routes.get(i).getSrc();
						Integer number = routes.get(i).getNumber() == null ? null : routes.get(i).getNumber().intValue();
						String type = routes.get(i).getType();

						ColumnMetadata cm[] = new ColumnMetadata[] { new ColumnMetadata("pkcolumn", 5), new ColumnMetadata("wkt", 9),
								new ColumnMetadata("tablename", 5), new ColumnMetadata("name", 5),
								new ColumnMetadata("comment", 5), new ColumnMetadata("description", 5),
								new ColumnMetadata("source", 5), new ColumnMetadata("number", 3),
								new ColumnMetadata("type", 5) };
						RowMetadata rm = new RowMetadata("metadata", cm);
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

						tableCon.execute(tableDs.getCommand("insert-route"), tableDs.getContext(), tableParams);
					}
					tableCon.commitTransaction();
					return null;
				}
				finally {
					if (tableCon != null) {
						tableCon.close();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Writes one point row per waypoint, adding elevation and time to the attributes used for
	 * lines; it has no message path of its own, so it returns null or throws.
	 */
	private String insertWaypoints(List<WptType> waypoints, String tablename) throws Exception {
		if (waypoints != null) {
			if (waypoints.size() != 0) {
				Datasource tableDs = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.tables");
				Connection tableCon = tableDs.getEndpoint().createConnection();
				try {
					for (int i = 0; i < waypoints.size(); i++) {
						double lon = waypoints.get(i).getLon().doubleValue();
						double lat = waypoints.get(i).getLat().doubleValue();
						Coordinate coord = new Coordinate(lon, lat);
						Point point = geometryFactory.createPoint(coord);

						String srs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs");
						Geometry geometry = EPSGTransformer.transform(point, "4326", srs);
						// Elevation and time are optional in GPX and stay null when absent; time
						// becomes a Timestamp from the epoch milliseconds of toGregorianCalendar,
						// which keeps the instant including its time-zone offset.
						Double elevation = waypoints.get(i).getEle() == null ? null : waypoints.get(i).getEle().doubleValue();
						Timestamp timestamp = waypoints.get(i).getTime() == null ? null : new Timestamp(waypoints.get(i).getTime().toGregorianCalendar().getTimeInMillis());
						String name = waypoints.get(i).getName();
						String comment = waypoints.get(i).getCmt();
						String description = waypoints.get(i).getDesc();
						String source = waypoints.get(i).getSrc();
						String type = waypoints.get(i).getType();

						ColumnMetadata cm[] = new ColumnMetadata[] { new ColumnMetadata("pkcolumn", 5), new ColumnMetadata("wkt", 9),
								new ColumnMetadata("tablename", 5), new ColumnMetadata("elevation", 2),
								new ColumnMetadata("time", 6), new ColumnMetadata("name", 5),
								new ColumnMetadata("comment", 5), new ColumnMetadata("description", 5),
								new ColumnMetadata("source", 5), new ColumnMetadata("type", 5) };
						RowMetadata rm = new RowMetadata("metadata", cm);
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

						tableCon.execute(tableDs.getCommand("insert-waypoint"), tableDs.getContext(), tableParams);
					}
					// One commit covers all waypoint rows, so a failure on any row throws before
					// anything is committed by this method.
					tableCon.commitTransaction();
				}
				finally {
					if (tableCon != null) {
						tableCon.close();
					}
				}
			}
		}
		return null;
	}
}
