/*
 * Each operation begins with the input row. The start point and the target datasource give a list
 * of candidates within a straight-line radius, sorted by distance. For find-nearest, the centroids
 * of those candidates go to a CBCalc client, which returns route distances. The nearest reachable
 * candidates are copied into a list with dist and time columns and returned in a composite
 * together with a padded map extent. For show-found, the route geometries gathered in the same
 * loop are written to a temporary shapefile datasource and registered through the session handler
 * as a dynamic layer.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.impl.shapefile.SHPConnection;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPCreateAndWriteCommand;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.pub.RequestConst;
import com.vellatra.cbinfo.util.CBCalc.CBCalcClient;
import com.vellatra.cbinfo.util.CBCalc.CalcDistTimeResultPoint;
import com.vellatra.cbinfo.util.CBCalc.CalcDistTimeResults;
import com.vellatra.cbinfo.util.CBCalc.CalcDistTimeRoute;
import com.vellatra.cbinfo.util.CBCalc.CalcDistTimeRouteSegment;
import com.vellatra.cbinfo.util.CBCalc.CalcNode;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;
import com.vellatra.jdaf.xml.XMLTools;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Finds the targets (rows of a datasource) nearest to a start point along the road network of the
 * CBCalc routing server, as the route finder does for one target.
 * <ul>
 * <li>get-targets: the targets within nf.searchradius (straight line) of nf.startpoint</li>
 * <li>find-nearest: of those, the nf.count nearest by route, with their distance (km) and time
 * (min)</li>
 * <li>show-found: as find-nearest, and the routes to them are shown as a dynamic layer</li>
 * </ul>
 * The server is given by nf.configfile (nfconfig/connectionparameters/cbcalc@server,port,dbname).
 */
public class NearestFinderHandler implements RequestHandlerInterface {

	private static final String NF_CONFIGFILE = "nf.configfile";
	private static final String NF_PROFILE = "nf.profile";
	private static final String NF_STARTPOINT = "nf.startpoint";
	private static final String NF_TARGETDATASOURCE = "nf.targetdatasource";
	private static final String NF_SEARCHRADIUS = "nf.searchradius";
	private static final String NF_COUNT = "nf.count";
	private static final String SHAPE_WKT = "shape_wkt";

	public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {
		String operationName = req.getOperationName();
		Row r = req.getInput().toRow();
		// This is set before dispatch, so every operation reads the same row leniently. getValue
		// still checks that a column exists and turns missing or empty values into defaults.
		r.getMetadata().setIgnoreColumnNotExist(true);

		if (operationName.equalsIgnoreCase(RequestConst.NEARESTFINDER_GET_TARGETS))
			return getTargets(r);

		if (operationName.equalsIgnoreCase(RequestConst.NEARESTFINDER_FIND_NEAREST))
			return findNearest(sessionState, req, r, false);

		if (operationName.equalsIgnoreCase(RequestConst.NEARESTFINDER_SHOW_FOUND))
			return findNearest(sessionState, req, r, true);

		throw new Exception("Unknown operation: " + operationName);
	}

	/**
	 * The rows of the target datasource whose geometry lies within the search radius of the start
	 * point, nearest first.
	 */
	private RowList getTargets(Row r) throws Exception {
		Point start = getStartPoint(r);
		String dsName = getValue(r, NF_TARGETDATASOURCE, null);
		if (dsName == null)
			throw new Exception(NF_TARGETDATASOURCE + " must be given");
		// The radius is compared with JTS distances, so it is in the units of the datasource's
		// coordinates. When the value is absent or empty, 5000 is used.
		double radius = Double.parseDouble(getValue(r, NF_SEARCHRADIUS, "5000"));

		Datasource ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource(dsName);
		PCollection pcol = (PCollection) ds.execute("read", r);
		RowList all = pcol == null ? null : (pcol.isRowList() ? pcol.toRowList() : null);

		RowList targets = null;
		ArrayList<Object[]> near = new ArrayList<Object[]>();
		// The result list is created from the first row's metadata, so it keeps the datasource's
		// columns. When a row is kept, its distance is computed a second time.
		for (int i = 0; all != null && i < all.size(); i++) {
			Row row = all.row(i);
			if (targets == null)
				targets = row.getMetadata().createRowList("nf.targets");
			Geometry g = row.column(SHAPE_WKT).toGeometry();
			if (g != null && g.distance(start) <= radius)
				near.add(new Object[] { g.distance(start), row });
		}
		// Candidates are sorted by straight-line distance. For example, rows at 3000, 1200 and
		// 7000 with radius 5000 come out as 1200 then 3000, and the third row was already dropped.
		near.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
		for (Object[] o : near)
			targets.add((Row) o[1]);
		// This branch runs only when the datasource returned no rows or no row list. The empty
		// list then has just a shape_wkt geometry column. Rows that exist but lie outside the
		// radius give a non-null empty list instead.
		if (targets == null)
			targets = new RowMetadata("nf.targets", new ColumnMetadata[] { new ColumnMetadata(SHAPE_WKT, 9) }).createRowList("nf.targets");
		return targets;
	}

	private PCollection findNearest(SessionState sessionState, SimpleRequest req, Row r, boolean showRoutes) throws Exception {
		Point start = getStartPoint(r);
		RowList targets = getTargets(r);
		int count = Integer.parseInt(getValue(r, NF_COUNT, "1"));
		String profile = getValue(r, NF_PROFILE, "1");

		String configDocName = getValue(r, NF_CONFIGFILE, null);
		if (configDocName == null)
			throw new Exception(NF_CONFIGFILE + " must be given");
		Document configDoc = GlobalRessources.getInstance().getDocumentCache().getDocument(configDocName);
		Node cbcalc = XMLTools.getNode(XMLTools.getNode(configDoc, "nfconfig"), "connectionparameters/cbcalc");
		String dbName = XMLTools.getAttribute(cbcalc, "dbname");

		// Found rows hold the target columns followed by dist and time. The copy below assigns
		// columns by index, so it depends on the composed metadata putting the target columns
		// first, in their original order.
		RowMetadata foundMeta = RowMetadata.compose(targets.getMetadata(),
				new RowMetadata("nf.found", new ColumnMetadata[] { new ColumnMetadata("dist", 2), new ColumnMetadata("time", 2) }));
		RowList found = foundMeta.createRowList("nf.found");
		ArrayList<Geometry> routes = new ArrayList<Geometry>();

		// With no candidates, no connection is opened and the result holds only an empty found
		// list with no extent.
		if (targets.size() > 0) {
			CBCalcClient cli = new CBCalcClient(XMLTools.getAttribute(cbcalc, "server"), Integer.parseInt(XMLTools.getAttribute(cbcalc, "port")));
			cli.connect();
			try {
				// Coordinates are narrowed to float for the client. Each target is snapped through
				// its centroid, so toNodes has the same order as targets.
				CalcNode fromNode = cli.validerXY(dbName, (float) start.getX(), (float) start.getY()).getCalcNode();
				ArrayList<CalcNode> toNodes = new ArrayList<CalcNode>();
				for (int i = 0; i < targets.size(); i++) {
					Point p = targets.row(i).column(SHAPE_WKT).toGeometry().getCentroid();
					toNodes.add(cli.validerXY(dbName, (float) p.getX(), (float) p.getY()).getCalcNode());
				}
				CalcDistTimeResults res = cli.calcDistTime(dbName, profile, fromNode, toNodes, true, showRoutes, showRoutes, -1, false, false, 0);

				// The reachable targets, nearest by route first
				ArrayList<CalcDistTimeResultPoint> points = new ArrayList<CalcDistTimeResultPoint>();
				for (Object o : res.getPoints()) {
					// Points with a nonzero error are unreachable and are skipped, so fewer than
					// count rows may be returned.
					if (((CalcDistTimeResultPoint) o).error == 0)
						points.add((CalcDistTimeResultPoint) o);
				}
				points.sort((a, b) -> Float.compare(a.distance, b.distance));
				for (int i = 0; i < points.size() && i < count; i++) {
					CalcDistTimeResultPoint p = points.get(i);
					// p.no is used as the index into targets, which matches the order in which
					// toNodes was filled.
					Row target = targets.row(p.no);
					Row row = found.createRow();
					for (int c = 0; c < target.size(); c++)
						row.column(c).copyValue(target.column(c));
					// Distance and time are divided by 1000 and 60. For example, 2500 and 90
					// become 2.5 km and 1.5 min.
					row.column("dist").set(p.distance / 1000d);
					row.column("time").set(p.time / 60d);
					// Each route is appended in the same iteration as its found row, so
					// routes.get(i) belongs to found.row(i). The dynamic layer labels rely on
					// this.
					if (showRoutes)
						routes.add(getRoute(res, p.no));
				}
			} finally {
				// The connection is closed in finally, so a failing validation or calculation does
				// not leave it open.
				cli.close();
			}
		}

		PComposite result = new PComposite("find-nearest-result");
		result.add(found);
		if (found.size() > 0) {
			Envelope extent = new Envelope(start.getCoordinate());
			for (int i = 0; i < found.size(); i++)
				extent.expandToInclude(found.row(i).column(SHAPE_WKT).toGeometry().getEnvelopeInternal());
			for (Geometry g : routes)
				extent.expandToInclude(g.getEnvelopeInternal());
			// The extent is widened on each side by a third of (size + 2), and the +2 keeps a
			// margin when all points coincide. A width of 9000 gives w = 3000.67, so the box grows
			// to about 15001 wide.
			double h = (extent.getHeight() + 2.0) / 3;
			double w = (extent.getWidth() + 2.0) / 3;
			Row extentRow = new SpatialUtil().getBoundingBoxRow(new Envelope(extent.getMaxX() + w, extent.getMinX() - w, extent.getMaxY() + h, extent.getMinY() - h));
			extentRow.setName("extent");
			result.add(extentRow);
		}
		if (showRoutes && routes.size() > 0)
			writeRoutesToDynamicLayer(sessionState, req, found, routes);
		return result;
	}

	private Geometry getRoute(CalcDistTimeResults res, int pointNo) throws Exception {
		WKTReader wkt = new WKTReader();
		for (Object o : res.getRoutes()) {
			CalcDistTimeRoute route = (CalcDistTimeRoute) o;
			if (route.pointno != pointNo)
				continue;
			Geometry g = null;
			for (int i = 0; i < route.routeSegments.size(); i++) {
				String s = ((CalcDistTimeRouteSegment) route.routeSegments.get(i)).wkt;
				// strip the prefix up to and including ';' before parsing
				Geometry seg = wkt.read(s.substring(s.indexOf(";") + 1));
				// All segments are unioned into one geometry. A string without ';' is parsed
				// whole, since indexOf returns -1.
				g = g == null ? seg : g.union(seg);
			}
			// The first route for this point that has at least one segment is returned, and a
			// route with none is passed over.
			if (g != null)
				return g;
		}
		throw new Exception("No route returned to target #" + pointNo);
	}

	private void writeRoutesToDynamicLayer(SessionState sessionState, SimpleRequest req, RowList found, ArrayList<Geometry> routes) throws Exception {
		Datasource tmpRoute = GlobalRessources.getInstance().getDatasourceManager().getDatasource("nf_tmp_ds_line");
		ShapefileContext context = (ShapefileContext) tmpRoute.getContext();
		SHPConnection lineCon = (SHPConnection) tmpRoute.getEndpoint().createConnection();

		RowMetadata rm = new RowMetadata("nf.route", new ColumnMetadata[] { new ColumnMetadata(SHAPE_WKT, 9), new ColumnMetadata("label", 5) });
		RowList routeRows = rm.createRowList("nf.route");
		for (int i = 0; i < routes.size(); i++) {
			Row row = routeRows.createRow();
			row.column(SHAPE_WKT).set(routes.get(i));
			// Label fields are separated by '!', as in Rute!2.5 km!1.5 min. Routes and found rows
			// line up by index.
			row.column("label").set("Rute!" + found.row(i).column("dist") + " km!" + found.row(i).column("time") + " min.");
		}
		Row executeResult = (Row) new SHPCreateAndWriteCommand().execute(lineCon, context, routeRows);

		// The layer row combines the original request input, the shapefile write result and the
		// dynamiclayer name nf-dl-line.
		Row tmpRow = Row.compose(req.getInput().toRow(), executeResult);
		tmpRow = Row.compose(tmpRow, new RowMetadata("nf-misc", new ColumnMetadata[] { new ColumnMetadata("dynamiclayer", 5) }).createRow());
		tmpRow.column("dynamiclayer").set("nf-dl-line");

		SessionHandler sh = (SessionHandler) sessionState.getRequestManager().getHandler("session");
		SimpleRequest addDLSR = new SimpleRequest("session", "add-dynamiclayer");
		addDLSR.setInput(tmpRow);
		// The layer must be added before it is shown. Both requests go to the session handler with
		// the same row.
		sh.execute(sessionState, addDLSR, null);
		SimpleRequest showDLSR = new SimpleRequest("session", "show-dynamiclayer");
		showDLSR.setInput(tmpRow);
		sh.execute(sessionState, showDLSR, null);
	}

	private Point getStartPoint(Row r) throws Exception {
		String startPoint = getValue(r, NF_STARTPOINT, null);
		if (startPoint == null)
			throw new Exception(NF_STARTPOINT + " must be given");
		// WKT that is not a point fails this cast with a ClassCastException.
		return (Point) new WKTReader().read(startPoint);
	}

	private String getValue(Row r, String name, String defaultValue) {
		if (!r.getMetadata().columnExist(name))
			return defaultValue;
		String s = r.column(name).toString();
		// Empty text counts as missing, so an empty nf.count still falls back to 1.
		return (s == null || s.equals("")) ? defaultValue : s;
	}
}
