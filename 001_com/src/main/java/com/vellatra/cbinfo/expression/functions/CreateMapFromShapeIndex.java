/*
 * Produces a map image URL for a shape stored in a datasource under a shape index. A temporary
 * session is created first, and its datasource manager runs "read-pk" on the named datasource. The
 * first row's shape_wkt is parsed into a JTS Geometry. From there the flow matches the geometry
 * variant, with every optional argument shifted one position: the geometry is written through a
 * datasource command, optionally highlighted as a dynamic layer, and the map is fetched in one
 * composite request. The session is removed after execution, or in the catch when any step fails.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.CompositeRequest;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.SessionManager;
import com.vellatra.jdaf.session.server.SessionState;
import com.vividsolutions.jts.geom.Geometry;

/**
 * Create map from a shapeindex<br>
 * <br>
 * Takes the following arguments:<br>
 * profile, shapeindex, datasourcename [, layers [, mapsize [, displaybuffer [, options [, dynamiclayer [, datasource]]]]]]<br>
 * <br>
 *
 */
public class CreateMapFromShapeIndex extends AbstractCreateMap {

	public CreateMapFromShapeIndex() {
		name = "CreateMapFromShapeIndex";
	}

	@Override
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		// Profile, shape index and source datasource are required; layers at 3 through write
		// datasource at 8 are optional.
		if (parm.length < 3) {
			throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " +
							 "Usage: profile, shapeindex, datasource [,layers [,mapsize [,displaybuffer [,options [,dynamiclayer [,datasource]]]]]]");
		}
		String sessionId = null;
		try {
			SessionState jdafSessionState = SessionManager.getInstance().getCurrentSessionState();
			// Created before the lookup because the source datasource is resolved through this
			// session's datasource manager.
			CBInfoServerSession ses = CBInfoSessionManager.getInstance().createSession(new CBInfoServerSession(), false);
			sessionId = ses.getSessionId();
			DatasourceManager dm = ses.getDatasourceManager();
			String profile = getParm(parm, 0, "");
			String inShapeIndex = getParm(parm, 1, "");
			String inDataSource = getParm(parm, 2, "");
			// ============= SHAPE_IDX ==================
			URLParam up = new URLParam();
			// The index is passed under both "shpidx" and "shapeindex".
			up.set("shpidx", inShapeIndex);
			up.set("shapeindex", inShapeIndex);
			// Only row 0 of the read-pk result is used. Any failure in this lookup or parse goes
			// to the catch below, which removes the session.
			String WKT = ((RowList) dm.getDatasource(inDataSource).execute("read-pk", up.toRow())).row(0).column("shape_wkt").toString();
			SpatialUtil su = new SpatialUtil();
			Geometry geo = su.getWktReader().read(WKT);
			// ==========================================
			String layers = getParm(parm, 3, "");
			String mapSize = getParm(parm, 4, "125+125");
			String displayBuffer = getParm(parm, 5, "25+pct!50+minimum");
			String options = getParm(parm, 6, "").toLowerCase();
			String dynamicLayer = getParm(parm, 7, "user*");
			// A trailing "*" is replaced by the geometry's kind. For example, "user*" with a
			// stored LineString becomes "userline"; a name without "*" is used unchanged.
			if (dynamicLayer.endsWith("*")) {
				String prefix = dynamicLayer.substring(0, dynamicLayer.length() - 1);
				String dynamicLayerType = getDynamicLayerType(geo.getGeometryType());
				dynamicLayer = prefix + dynamicLayerType;
				dynamicLayer = dynamicLayer.toLowerCase();
			}
			// This datasource (default "temp_shp_ds") receives the geometry write. It is separate
			// from inDataSource, which the shape was read from.
			String dataSource = getParm(parm, 8, "temp_shp_ds");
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
			// Options are lowercased substring tests, so any text containing "nohl" or
			// "nohighlight" leaves out the add and show requests.
			if (options.indexOf("nohighlight") < 0 && options.indexOf("nohl") < 0) {
				URLParam p1 = new URLParam();
				p1.set("sessionid", sessionId);
				p1.set("dynamiclayer", dynamicLayer);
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
			// The extent "lastcreatedlayer" is requested only after the create-and-write command
			// has been queued.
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
			SimpleRequest req1 = new SimpleRequest("map", "get-map-data");
			req1.setName("MapRequest");
			req1.setInput(p1.toRow());
			compReq.add(req1);

			// There is no finally here. If execute throws, sessionId is still set and the catch
			// removes the session.
			jdafSessionState.getRequestManager().execute(compReq, null);
			// Kald slet-session
			CBInfoSessionManager.getInstance().removeSession(sessionId);
			// Cleared so that a later failure while reading the output does not make the catch
			// remove the session a second time.
			sessionId = null;
			PCollection out = null;
			out = compReq.getRequest("MapRequest").getOutput();
			String imgUrl = null;
			// A null or non-row output leaves the returned URL null.
			if (out != null && out != null && out.isRow()) {
				imgUrl = ((Row) out).column("img").toString();
			}
			return imgUrl;
		} catch (Exception e) {
			try {
				if (sessionId != null) {
					CBInfoSessionManager.getInstance().removeSession(sessionId);
				}
			} catch (Exception e2) {
			}
			// Removal errors are swallowed, so the rethrown ExprException reflects the original
			// failure.
			throw new ExprException(3, "Error in function '" + name + "'. " + e);
		}
	}

	/**
	 * 
	 * @param geometryWKT
	 * @return
	 */
	private String getDynamicLayerType(String geometryWKT) {
		// The argument is a JTS geometry type name. Tests run polygon, line, point, so
		// "MultiLineString" gives "line"; a name matching none returns null.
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
