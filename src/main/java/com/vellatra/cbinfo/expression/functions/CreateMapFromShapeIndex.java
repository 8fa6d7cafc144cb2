/*
 * Looks up a shape's WKT by index in a datasource and writes that geometry into a temporary
 * datasource inside a new server session. It can also add and show a dynamic layer that highlights
 * the shape, then requests map data whose extent is the last created layer. All sub-requests go
 * into one composite request, run by the request manager of the caller's session, and the method
 * returns the "img" column of the output of the sub-request named MapRequest. The temporary
 * session is removed after execution, and on failure the catch block tries to remove it before
 * rethrowing as ExprException.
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
import com.vellatra.jdaf.request.pub.JDAFRequestConst;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.SessionManager;
import com.vellatra.jdaf.session.server.SessionState;
import com.vividsolutions.jts.geom.Geometry;

/**
 * Functionexpression: <br>
 * FUNCTION:param1,param2,... <br>
 * <br>
 * Parameter: parm[0]= profile <br>
 * parm[1]= shapeindex <br>
 * parm[2]= datasource <br>
 * parm[3]= layers (optional) <br>
 * parm[4]= mapsize (optional) <br>
 * parm[5]= displaybuffer (optional) <br>
 * parm[6]= options (optional) <br>
 * parm[7]= dynamiclayer (optional) <br>
 * parm[8]= datasource (optional) <br>
 * <br>
 * function name: CreateMapFromShapeIndex <br>
 */

public class CreateMapFromShapeIndex extends AbstractCreateMap {
	public CreateMapFromShapeIndex() {
		name = "CreateMapFromShapeIndex";
	}

	@Override
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		// At least three arguments are required; only indices 0 to 8 are read, so any further
		// arguments are ignored.
		if (parm.length < 3)
			throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " + "Usage: profile, shapeindex, datasource [,layers [,mapsize [,displaybuffer [,options [,dynamiclayer [,datasource]]]]]]");
		// Declared outside the try so the catch block can remove the temporary session; it is set
		// back to null after normal removal so the catch block does not remove it a second time.
		String sessionId = null;
		try {
			// The caller's session state is captured here because its request manager, not the new
			// session, executes the composite request.
			SessionState jdafSessionState = SessionManager.getInstance().getCurrentSessionState();
			// Erzeuge Session
			CBInfoServerSession ses = CBInfoSessionManager.getInstance().createSession(new CBInfoServerSession(), false);
			// Every sub-request below carries this id as "sessionid", so all of them act on the
			// new session's datasources and layers.
			sessionId = ses.getSessionId();
			DatasourceManager dm = ses.getDatasourceManager();

			// get WKT for ShapeID
			String profile = getParm(parm, 0, "");
			String inShapeIndex = getParm(parm, 1, "");
			String inDataSource = getParm(parm, 2, "");

			URLParam up = new URLParam();
			// The same index is set under both "shpidx" and "shapeindex", so a read-pk command
			// reading either key gets it.
			up.set("shpidx", inShapeIndex);
			up.set("shapeindex", inShapeIndex);
			// Only the first row of the read-pk result is used, and its shape_wkt column must hold
			// parseable WKT.
			RowList rl = ((RowList) dm.getDatasource(inDataSource).execute("read-pk", up.toRow()));
			String WKT = rl.row(0).column("shape_wkt").toString();
			SpatialUtil su = new SpatialUtil();
			// Parsing gives the geometry type for the layer name below; geo.toText() later writes
			// the geometry back out as WKT.
			Geometry geo = su.getWktReader().read(WKT);

			String layers = getParm(parm, 3, "");
			String mapSize = getParm(parm, 4, "125+125");
			String displayBuffer = getParm(parm, 5, "25+pct!50+minimum");
			// Lowercased so the option substring checks below ignore case.
			String options = getParm(parm, 6, "").toLowerCase();

			String dynamicLayer = getParm(parm, 7, "user*");
			// A trailing "*" is replaced by a suffix taken from the geometry type, and the whole
			// name is lowercased. For example, the default "user*" with a MultiPolygon becomes
			// "user" + "polygon" = "userpolygon". A name without "*" is used unchanged, including
			// its case.
			if (dynamicLayer.endsWith("*")) {
				String prefix = dynamicLayer.substring(0, dynamicLayer.length() - 1);
				String dynamicLayerType = this.getDynamicLayerType(geo.getGeometryType());
				dynamicLayer = prefix + dynamicLayerType;
				dynamicLayer = dynamicLayer.toLowerCase();
			}
			String dataSource = getParm(parm, 8, "temp_shp_ds");

			CompositeRequest compReq = new CompositeRequest(JDAFRequestConst.SEMANTICS_NONE);
			compReq.setName("composite");
			URLParam p = new URLParam();
			p.set("sessionid", sessionId);
			p.set("datasource", dataSource);
			// create-and-write receives the geometry as WKT; the map request later uses mapext
			// "lastcreatedlayer" as its extent.
			p.set("command", "create-and-write");
			p.set("shape_wkt", geo.toText());
			SimpleRequest req = new SimpleRequest("datasource", "execute-command");
			req.setInput(p.toRow());
			compReq.add(req);

			// Highlight geometry on map
			if (options.indexOf("nohighlight") < 0 && options.indexOf("nohl") < 0) {
				URLParam p1 = new URLParam();
				p1.set("sessionid", sessionId);
				p1.set("dynamiclayer", dynamicLayer);
				// add-dynamiclayer is queued before show-dynamiclayer in the composite request.
				SimpleRequest req1 = new SimpleRequest("session", "add-dynamiclayer");
				req1.setInput(p1.toRow());
				compReq.add(req1);

				URLParam p2 = new URLParam();
				p2.set("sessionid", sessionId);
				p2.set("dynamiclayer", dynamicLayer);
				SimpleRequest req2 = new SimpleRequest("session", "show-dynamiclayer");
				req2.setInput(p2.toRow());
				compReq.add(req2);
			}

			// create map
			URLParam p1 = new URLParam();
			p1.set("sessionid", sessionId);
			p1.set("profile", profile);
			// The map extent comes from the last created layer and is padded by displayBuffer;
			// legend, scalebar and reference map are switched off.
			p1.set("mapext", "lastcreatedlayer");
			p1.set("displaybuffer", displayBuffer);
			p1.set("map_size", mapSize);
			p1.set("map_legend_status", "off");
			p1.set("map_scalebar_status", "off");
			p1.set("map_reference_status", "off");
			p1.set("layers", layers);
			if (options.indexOf("hidecopyright") > -1)
				p1.set("hidecopyright", "true");
			SimpleRequest req1 = new SimpleRequest("map", "get-map-data");
			// The name lets the output be fetched with compReq.getRequest("MapRequest") after
			// execution.
			req1.setName("MapRequest");
			req1.setInput(p1.toRow());
			compReq.add(req1);

			jdafSessionState.getRequestManager().execute(compReq, null);

			// The session is removed before the output is read; the output is taken from the
			// request object, not from the session.
			CBInfoSessionManager.getInstance().removeSession(sessionId);
			sessionId = null;

			PCollection out = null;
			out = ((SimpleRequest) compReq.getRequest("MapRequest")).getOutput();
			String imgUrl = null;
			// Returns null when the map request produced no output or the output is not a Row.
			if (out != null) {
				if (out != null && out.isRow())
					imgUrl = ((Row) out).column("img").toString();
			}
			return imgUrl;
		} catch (Exception e) {
			try {
				if (sessionId != null)
					CBInfoSessionManager.getInstance().removeSession(sessionId);
			} catch (Exception e2) {
			}
			// Wraps any failure with code 3, and the message includes the original exception's
			// toString.
			throw new ExprException(3, "Error in function '" + name + "'. " + e);
		}
	}

	/**
	 * Checks "polygon", then "line", then "point" in the lowercased type name. MultiLineString
	 * gives "line", MultiPoint gives "point", and any other name, such as GeometryCollection,
	 * gives null.
	 */
	private String getDynamicLayerType(String geometryWKT) {
		if (geometryWKT.toLowerCase().indexOf("polygon") > -1)
			return "polygon";
		if (geometryWKT.toLowerCase().indexOf("line") > -1)
			return "line";
		if (geometryWKT.toLowerCase().indexOf("point") > -1)
			return "point";
		return null;
	}
}
