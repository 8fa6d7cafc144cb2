/*
 * Turns a geometry, given either as a JTS Geometry or as WKT text, into the image URL of a map
 * that shows it. Positional arguments after profile and geometry are optional and fall back to
 * defaults. A temporary server session is created, and one composite request is built for it that
 * writes the geometry through a datasource command, optionally adds and shows a dynamic layer, and
 * then fetches map data. The caller's request manager runs the composite, the temporary session is
 * removed even when execution throws, and the "img" column of the map output is returned. Every
 * failure surfaces as an ExprException with code 3.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.CompositeRequest;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.SessionManager;
import com.vellatra.jdaf.session.server.SessionState;
import com.vividsolutions.jts.geom.Geometry;

public class CreateMapFromGeometry extends AbstractCreateMap {

	public CreateMapFromGeometry() {
		name = "CreateMapFromGeometry";
	}

	@Override
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		// Only profile and geometry are required; indexes 2 to 7 take the defaults given to
		// getParm below.
		if (parm.length < 2) {
			throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " +
							 "Usage: profile, geometry [,layers [,mapsize [,displaybuffer [,options [,dynamiclayer [,datasource]]]]]]");
		}
		try {
			String profile = getParm(parm, 0, "");
			Geometry geo = null;
			// A non-Geometry argument is cast to String and parsed as WKT, so any other type fails
			// with a ClassCastException that the outer catch wraps.
			if (parm[1] instanceof Geometry) {
				geo = (Geometry) parm[1];
			} else {
				SpatialUtil su = new SpatialUtil();
				geo = su.getWktReader().read((String) parm[1]);
			}
			String layers = getParm(parm, 2, "");
			String mapSize = getParm(parm, 3, "125+125");
			String displayBuffer = getParm(parm, 4, "25+pct!50+minimum");
			String options = getParm(parm, 5, "").toLowerCase();
			String dynamicLayer = getParm(parm, 6, "user*");
			// A trailing "*" is replaced by the geometry's kind. For example, the default "user*"
			// with a MultiPolygon becomes "user" + "polygon" = "userpolygon", while a name without
			// "*" is used unchanged.
			if (dynamicLayer.endsWith("*")) {
				String prefix = dynamicLayer.substring(0, dynamicLayer.length() - 1);
				String dynamicLayerType = getDynamicLayerType(geo.getGeometryType());
				dynamicLayer = prefix + dynamicLayerType;
				dynamicLayer = dynamicLayer.toLowerCase();
			}
			String dataSource = getParm(parm, 7, "temp_shp_ds");

			// The caller's session state supplies the request manager that executes the composite
			// below, while the sub-requests address the temporary session by id.
			SessionState jdafSessionState = SessionManager.getInstance().getCurrentSessionState();

			CBInfoServerSession ses = CBInfoSessionManager.getInstance().createSession(new CBInfoServerSession(), false);
			String sessionId = ses.getSessionId();

			// Requests run in the order they are added: write the geometry, optionally highlight
			// it, then fetch the map. The map request asks for extent "lastcreatedlayer", so it is
			// queued after the create-and-write command.
			CompositeRequest compReq = new CompositeRequest(0);
			compReq.setName("composite");

			URLParam p = new URLParam();
			p.set("sessionid", sessionId);
			p.set("datasource", dataSource);
			p.set("command", "create-and-write");
			p.set("shape_wkt", geo.toText());
			SimpleRequest req = new SimpleRequest("datasource", "execute-command");
			req.setInput(p.toRow());
			compReq.add(req);

			// Options were lowercased above, so "NoHL" also matches. These are substring tests, so
			// any options text containing "nohl" suppresses the highlight layer.
			if (options.indexOf("nohighlight") < 0 && options.indexOf("nohl") < 0) {
				URLParam p1 = new URLParam();
				p1.set("sessionid", sessionId);
				p1.set("dynamiclayer", dynamicLayer);

				// p2 holds the same values as p1 but yields a separate Row for the second request.
				URLParam p2 = new URLParam();
				p2.set("sessionid", sessionId);
				p2.set("dynamiclayer", dynamicLayer);

				SimpleRequest req1 = new SimpleRequest("session", "add-dynamiclayer");
				req1.setInput(p1.toRow());
				compReq.add(req1);

				SimpleRequest req2 = new SimpleRequest("session", "show-dynamiclayer");
				req2.setInput(p2.toRow());
				compReq.add(req2);
			}

			URLParam p1 = new URLParam();
			p1.set("sessionid", sessionId);
			p1.set("profile", profile);
			p1.set("mapext", "lastcreatedlayer");
			p1.set("displaybuffer", displayBuffer);
			p1.set("map_size", mapSize);
			p1.set("map_legend_status", "off");
			p1.set("map_scalebar_status", "off");
			p1.set("map_reference_status", "off");
			p1.set("layers", layers);

			if (options.indexOf("hidecopyright") > -1) {
				p1.set("hidecopyright", "true");
			}

			// The name "MapRequest" is how the output is looked up after the composite has run.
			SimpleRequest req1 = new SimpleRequest("map", "get-map-data");
			req1.setName("MapRequest");
			req1.setInput(p1.toRow());
			compReq.add(req1);

			// The finally block removes the temporary session even if execute throws; that
			// exception then reaches the outer catch.
			try {
				jdafSessionState.getRequestManager().execute(compReq, null);
			} finally {
				// Kald slet-session
				CBInfoSessionManager.getInstance().removeSession(sessionId);
			}

			PCollection out = null;
			// Output is read only after execution. A null or non-row output leaves the result
			// null.
			out = compReq.getRequest("MapRequest").getOutput();
			String imgUrl = null;
			if (out != null && out != null && out.isRow()) {
				imgUrl = ((Row) out).column("img").toString();
			}
			return imgUrl;

		} catch (Exception e) {
			throw new ExprException(3, "Error in function '" + name + "'. " + e);
		}
	}

	/**
	 * 
	 * @param geometryWKT
	 * @return
	 */
	private String getDynamicLayerType(String geometryWKT) {
		// The argument is a JTS geometry type name such as "MultiLineString", not WKT. The tests
		// run in the order polygon, line, point, so "MultiLineString" gives "line" and
		// "MultiPoint" gives "point"; a name matching none of them returns null.
		if (geometryWKT.toLowerCase().indexOf("polygon") > -1) {
			return "polygon";
		}
		if (geometryWKT.toLowerCase().indexOf("line") > -1) {
			return "line";
		}
		if (geometryWKT.toLowerCase().indexOf("point") > -1) {
			return "point";
		}
		return null;
	}
}
