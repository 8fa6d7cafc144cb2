/*
 * Turns one geometry into a single-row dynamic layer and returns the image reference of a map
 * drawn with it. One URLParam carries the fixed display switches, a row expression holding the
 * WKT, the profile, the layer name and any key=value pairs. The same Row feeds both an
 * "add-dynamiclayer-from-singlerow-expr" request and the "map"/"get-map-data" request in one
 * composite. A session is created, and removed in finally, only when no non-empty sessionid pair
 * was given.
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
import com.vellatra.jdaf.request.pub.JDAFRequestConst;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.SessionManager;
import com.vellatra.jdaf.session.server.SessionState;
import com.vividsolutions.jts.geom.Geometry;

/**
 * Creates map from a single geometry. Parameters: 0: profile<br>
 * 1 : dynamiclayer<br>
 * 2 : The geometry (WKT or Geometry)<br>
 * 3.. : further map parameters as key=value
 */
public class CreateMapFromGeometry2 extends AbstractCreateMap
{
	/**
	 * Number of fixed leading arguments; key=value pairs start at this index.
	 */
	private static final int PARM_COUNT = 3;

	public CreateMapFromGeometry2()
	{
		this.name = "CreateMapFromGeometry2";
	}

	@Override
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException
	{
		if (parm.length < PARM_COUNT)
			throw new ExprException("Error in function '" + this.name + "'. Wrong number of arguments. " +
					"Usage: profile, dynamiclayer, geometry [, parm1, parm2, parm3, ...]");

		String sessionId = null;

		try
		{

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
			// A String is taken as WKT unchanged. Anything else is cast to Geometry and its
			// toString is used, so any other type fails the cast.
			if (parm[2] instanceof String)
				wkt = getParm(parm, 2, "");
			else
			{
				Geometry geometry = (Geometry) parm[2];
				wkt = geometry.toString();
			}

			// Example: WKT "POINT (1 2)" gives the expression "'POINT (1 2)';'dummy'", a first
			// column with the quoted WKT and a second column with the literal 'dummy'.
			String rowExpr1 = "'" + wkt + "';'dummy'";
			p.set("row1", rowExpr1);

			for (int i = PARM_COUNT; i < parm.length; i++)
			{
				// Pairs are set after the fixed keys, so they can override any of them, including
				// row1, profile or dynamiclayer.
				String parameter = (String) parm[i];
				String[] keyValue = parameter.split("=", -1);

				// A bare "k" or "k=" sets k to "", and "k=a=b" sets k to "a".
				p.set(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}

			// A sessionid can come only from a key=value pair; without one, the call creates a
			// temporary session.
			if (p.getString("sessionid") == null || p.getString("sessionid").equals(""))
			{
				CBInfoServerSession ses = CBInfoSessionManager.getInstance().createSession(
						new CBInfoServerSession(), false);

				sessionId = ses.getSessionId();
				p.set("sessionid", sessionId);
			}

			// A single Row is shared by both sub-requests, so both see the same sessionid and
			// parameters.
			Row row = p.toRow();

			CompositeRequest compReq = new CompositeRequest(JDAFRequestConst.SEMANTICS_NONE);
			compReq.setName("composite");

			SimpleRequest req = new SimpleRequest("session", "add-dynamiclayer-from-singlerow-expr");
			req.setInput(row);
			// The layer request is added before the map request, so it comes first in the
			// composite.
			compReq.add(req);

			SimpleRequest req1 = new SimpleRequest("map", "get-map-data");
			req1.setName("MapRequest");
			req1.setInput(row);
			compReq.add(req1);

			jdafSessionState.getRequestManager().execute(compReq, null);

			PCollection out = compReq.getRequest("MapRequest").getOutput();

			String imgUrl = null;
			if (out != null && out != null && out.isRow())
				imgUrl = ((Row) out).column("img").toString();

			return imgUrl;
		}
		catch (Exception e)
		{
			// Wrapped with code 3; the cause's stack trace is not kept, and removal errors in
			// finally are ignored.
			throw new ExprException(3, "Error in function '" + this.name + "'. " + e);
		}
		finally
		{
			if (sessionId != null)
				try
				{
					CBInfoSessionManager.getInstance().removeSession(sessionId);
				}
				catch (Exception e2)
				{
				}
		}
	}
}
