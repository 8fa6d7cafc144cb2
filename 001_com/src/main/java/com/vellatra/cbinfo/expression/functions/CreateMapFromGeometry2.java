/*
 * Builds a map image URL from a geometry by feeding one shared parameter row to two requests. The
 * first adds a dynamic layer from a single-row expression and the second fetches map data. Fixed
 * map settings are set first, then profile, dynamic layer and the geometry row, and finally any
 * extra "name=value" arguments, which can overwrite any earlier key. A temporary session is
 * created only when no sessionid ends up in the parameters, and only that session is removed in
 * the finally block. The result is the "img" column of the map output, or null.
 */
package com.vellatra.cbinfo.expression.functions;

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

/**
 * 
 * Create a map from a geometry<br>
 * <br>
 * Takes the following arguments:<br>
 * profile, dynamiclayer, geometry [, parm1, parm2, parm3, ...]<br>
 * <br>
 * 
 */
public class CreateMapFromGeometry2 extends AbstractCreateMap {

	/**
	 * Count of required leading arguments; the extra name=value pairs start at this index.
	 */
	private static final int PARM_COUNT = 3;

	public CreateMapFromGeometry2() {
		name = "CreateMapFromGeometry2";
	}

	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		if (parm.length < PARM_COUNT) {
			throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " +
							 "Usage: profile, dynamiclayer, geometry [, parm1, parm2, parm3, ...]");
		}
		String sessionId = null;
		try {
			SessionState jdafSessionState = SessionManager.getInstance().getCurrentSessionState();

			URLParam p = new URLParam();
			p.set("map_legend_status", "off");
			p.set("map_scalebar_status", "off");
			p.set("map_reference_status", "off");
			p.set("columnnames", "dummy");
			p.set("append", "false");

			p.set("profile", getParm(parm, 0, ""));
			p.set("dynamiclayer", getParm(parm, 1, ""));

			String wkt = null;
			// A String argument is taken as WKT. Anything else is cast to Geometry, and its
			// toString() supplies the text.
			if (parm[2] instanceof String) {
				wkt = getParm(parm, 2, "");
			} else {
				Geometry g = (Geometry) parm[2];
				wkt = g.toString();
			}

			// For example, WKT "POINT (1 2)" gives "'POINT (1 2)';'dummy'", which places the
			// geometry alongside the single "dummy" entry set in columnnames.
			String rowExpr1 = "'" + wkt + "';'dummy'";
			p.set("row1", rowExpr1);

			// extra parameters given as name=value
			for (int i = PARM_COUNT; i < parm.length; i++) {
				String s = (String) parm[i];
				// With limit -1 every "=" splits and trailing empties are kept. So "a=b=c" sets a
				// to "b", "a=" and "a" both set a to "". A non-String extra argument fails the
				// cast and becomes an ExprException.
				String[] s2 = s.split("=", -1);
				p.set(s2[0], s2.length > 1 ? s2[1] : "");
			}

			// A sessionid passed as an extra argument is used as is and never removed. Only a
			// session generated here is recorded in sessionId for cleanup.
			if (p.getString("sessionid") == null || p.getString("sessionid").equals("")) {
				CBInfoServerSession ses = CBInfoSessionManager.getInstance().createSession(new CBInfoServerSession(), false);
				sessionId = ses.getSessionId();
				p.set("sessionid", sessionId);
			}

			// The same Row instance is the input of both requests, so both see identical
			// parameters.
			Row row = p.toRow();
			CompositeRequest compReq = new CompositeRequest(0);
			compReq.setName("composite");

			SimpleRequest req = new SimpleRequest("session", "add-dynamiclayer-from-singlerow-expr");
			req.setInput(row);
			compReq.add(req);

			SimpleRequest req1 = new SimpleRequest("map", "get-map-data");
			req1.setName("MapRequest");
			req1.setInput(row);
			compReq.add(req1);

			jdafSessionState.getRequestManager().execute(compReq, null);

			// A null or non-row output leaves the returned URL null.
			PCollection out = compReq.getRequest("MapRequest").getOutput();

			String imgUrl = null;
			if (out != null && out != null && out.isRow()) {
				imgUrl = ((Row) out).column("img").toString();
			}
			return imgUrl;

		} catch (Exception e) {
			throw new ExprException(3, "Error in function '" + name + "'. " + e);
		} finally {
			// Errors while removing the session are swallowed, so they replace neither the
			// returned URL nor the exception already being thrown.
			try {
				if (sessionId != null) {
					CBInfoSessionManager.getInstance().removeSession(sessionId);
				}
			} catch (Exception e2) {
			}
		}
	}

}
