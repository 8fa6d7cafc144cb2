/*
 * Draws a map around one geometry and returns the image reference. It writes the geometry as WKT
 * into a datasource and, unless highlighting is switched off, adds and shows a dynamic layer. It
 * then asks the map engine for a map using the "lastcreatedlayer" extent keyword. All of these
 * steps run as one composite request inside a server session that the call always creates and
 * removes as soon as the composite has run. The result is read from the sub-request named
 * "MapRequest".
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
import com.vellatra.jdaf.request.pub.JDAFRequestConst;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.SessionManager;
import com.vellatra.jdaf.session.server.SessionState;
import com.vividsolutions.jts.geom.Geometry;

/**
 * Creates map from geometry
 * Parameters:
 * 0: profile
 * 1: geometry (Geometry or WKT)<br>
 * 2: layers<br>
 * 3: map_size, default='125+125'<br>
 * 4: displaybuffer, default='25+pct!50+minimum'<br>
 * 5: options, ex. hidecopyright, nohighlight (nohl)<br>
 * 6: dynamiclayer, default='user*'. If ends with asterisk it will add layertype to name.<br>
 * 7: datasource, default='temp_shp_ds'
 */
public class CreateMapFromGeometry extends AbstractCreateMap
{

	public CreateMapFromGeometry()
	{
		this.name = "CreateMapFromGeometry";
	}

	@Override
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException
	{
		// Only profile and geometry are required; indexes 2 to 7 fall back to the defaults passed
		// to getParm.
		if (parm.length < 2)
			throw new ExprException("Error in function '" + this.name + "'. Wrong number of arguments. " +
					"Usage: profile, geometry [,layers [,mapsize [,displaybuffer " +
					"[,options [,dynamiclayer [,datasource]]]]]]");

		try
		{
			String profile = getParm(parm, 0, "");
			Geometry geo = null;
			// Any other argument is cast to String and parsed as WKT; a parse error or a
			// non-String value ends in the catch block below.
			if (parm[1] instanceof Geometry)
				geo = (Geometry) parm[1];
			else
			{
				SpatialUtil su = new SpatialUtil();
				geo = su.getWktReader().read((String) parm[1]);
			}

			String layers = getParm(parm, 2, "");
			String mapSize = getParm(parm, 3, "125+125");
			String displayBuffer = getParm(parm, 4, "25+pct!50+minimum");
			// Lowercased so the option checks below ignore case. They are plain substring
			// searches, so "nohl" inside any longer word also turns highlighting off.
			String options = getParm(parm, 5, "").toLowerCase();
			String dynamicLayer = getParm(parm, 6, "user*");
			// A trailing asterisk is replaced by the geometry's type family and the whole name is
			// lowercased. For example, "User*" with a MultiPolygon gives "user" + "polygon" =
			// "userpolygon". A type that matches no family adds the literal text "null".
			if (dynamicLayer.endsWith("*"))
			{
				String prefix = dynamicLayer.substring(0, dynamicLayer.length() - 1);
				String dynamicLayerType = getDynamicLayerType(geo.getGeometryType());
				dynamicLayer = prefix + dynamicLayerType;
				dynamicLayer = dynamicLayer.toLowerCase();
			}
			String dataSource = getParm(parm, 7, "temp_shp_ds");

			SessionState jdafSessionState = SessionManager.getInstance().getCurrentSessionState();
			CBInfoServerSession ses = CBInfoSessionManager.getInstance().createSession(
					new CBInfoServerSession(), false);
			String sessionId = ses.getSessionId();

			// Sub-requests are added in the order they must run: write the geometry, optionally
			// add and show the layer, then draw the map.
			CompositeRequest compReq = new CompositeRequest(JDAFRequestConst.SEMANTICS_NONE);
			compReq.setName("composite");

			// Write the geometry to the datasource
			URLParam p = new URLParam();
			p.set("sessionid", sessionId);
			p.set("datasource", dataSource);
			p.set("command", "create-and-write");
			p.set("shape_wkt", geo.toText());

			SimpleRequest req = new SimpleRequest("datasource", "execute-command");
			req.setInput(p.toRow());
			compReq.add(req);

			// With nohighlight or nohl, the geometry is still written and the map request is still
			// sent; only the two layer steps are left out.
			if (options.indexOf("nohighlight") < 0 && options.indexOf("nohl") < 0)
			{
				// Add dynamiclayer
				URLParam p1 = new URLParam();
				p1.set("sessionid", sessionId);
				p1.set("dynamiclayer", dynamicLayer);

				SimpleRequest req1 = new SimpleRequest("session", "add-dynamiclayer");
				req1.setInput(p1.toRow());
				compReq.add(req1);

				// Show dynamiclayer
				URLParam p2 = new URLParam();
				p2.set("sessionid", sessionId);
				p2.set("dynamiclayer", dynamicLayer);

				SimpleRequest req2 = new SimpleRequest("session", "show-dynamiclayer");
				req2.setInput(p2.toRow());
				compReq.add(req2);

			}

			// Call map engine
			URLParam p1 = new URLParam();
			p1.set("sessionid", sessionId);
			p1.set("profile", profile);
			p1.set("mapext", "lastcreatedlayer"); // Use
													// lastcreatedlayer-keyword
			p1.set("displaybuffer", displayBuffer);
			p1.set("map_size", mapSize);
			p1.set("map_legend_status", "off");
			p1.set("map_scalebar_status", "off");
			p1.set("map_reference_status", "off");
			p1.set("layers", layers);

			// The hidecopyright key is set only when the option is present; otherwise it is
			// absent, not "false".
			if (options.indexOf("hidecopyright") > -1)
				p1.set("hidecopyright", "true");

			SimpleRequest req1 = new SimpleRequest("map", "get-map-data");
			req1.setName("MapRequest");
			req1.setInput(p1.toRow());
			compReq.add(req1);

			try
			{
				// The inner finally removes the session whether execution succeeds or throws.
				// Output is read afterwards from the request objects, not from the session.
				jdafSessionState.getRequestManager().execute(compReq, null);
			}
			finally
			{
				CBInfoSessionManager.getInstance().removeSession(sessionId);
			}

			PCollection out = null;
			// The map request is found by the name set on it before it was added.
			out = compReq.getRequest("MapRequest").getOutput();
			String imgUrl = null;
			if (out != null && out != null && out.isRow())
				imgUrl = ((Row) (out)).column("img").toString();

			return imgUrl;
		}
		catch (Exception e)
		{
			ExprException e2 = new ExprException(3, "Error in function '" + this.name + "'. "
					+ e);
			// The cause's stack trace is copied so logs point at where the failure happened.
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}

	/**
	 * Matches the JTS type name by lowercase substring, in this order: "MultiPolygon" gives
	 * polygon; "LineString", "MultiLineString" and "LinearRing" give line; "Point" and
	 * "MultiPoint" give point. "GeometryCollection" contains none of these and gives null.
	 */
	private String getDynamicLayerType(String geometryWKT)
	{
		if (geometryWKT.toLowerCase().indexOf("polygon") > -1)
			return "polygon";
		else if (geometryWKT.toLowerCase().indexOf("line") > -1)
			return "line";
		else if (geometryWKT.toLowerCase().indexOf("point") > -1)
			return "point";
		return null;
	}
}
