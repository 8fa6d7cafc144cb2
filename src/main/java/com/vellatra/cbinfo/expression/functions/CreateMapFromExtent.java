/*
 * Renders a map for a profile and extent through a temporary server session and returns the img
 * column of the result. It creates a new session, sends one get-map-data request named MapRequest
 * with legend, scale bar and reference map turned off, and removes the session whether or not the
 * request fails. The output row is then read from the request object.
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

/**
 * Create map image from coordinate values
 */
public class CreateMapFromExtent extends AbstractCreateMap {
	
	@SuppressWarnings("javadoc")
	public CreateMapFromExtent() {
		super();
		name="CreateMapFromExtent";
	}
	
	@SuppressWarnings("resource")
	@Override
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		// Profile and extent are required; layers default to an empty string and map size to
		// 125+125 when missing or null.
		if (parm.length<2) {
			throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " +
					"Usage: profile, extent [,layers [,mapsize]]");
		}
		try {
			String profile = getParm(parm, 0, "");
			String extent = getParm(parm, 1, "");
			String layers = getParm(parm, 2, "");
			String mapSize = getParm(parm, 3, "125+125");      // Default thumbnail map size
			
			SessionState jdafSessionState = SessionManager.getInstance().getCurrentSessionState();

			CBInfoServerSession ses = CBInfoSessionManager.getInstance().createSession(new CBInfoServerSession(), false);
			String sessionId = ses.getSessionId();

			CompositeRequest compReq = new CompositeRequest(JDAFRequestConst.SEMANTICS_NONE);
			compReq.setName("composite");
			URLParam p = new URLParam();
			p.set("sessionid", sessionId);
			p.set("profile", profile);
			p.set("mapext", extent);
			p.set("map_size", mapSize);
			p.set("map_legend_status", "off");
			p.set("map_scalebar_status", "off");
			p.set("map_reference_status", "off");
			p.set("layers", layers);
			SimpleRequest req = new SimpleRequest("map", "get-map-data");
			req.setName("MapRequest");
			req.setInput(p.toRow());
			compReq.add(req);
			// Removing the session in finally keeps a failed map request from leaving the
			// temporary session registered; the output is read afterwards from the request, not
			// the session.
			try {
				jdafSessionState.getRequestManager().execute(compReq, null);
			} finally {
				CBInfoSessionManager.getInstance().removeSession(sessionId);
			}
			
			PCollection out = null;
			out = compReq.getRequest("MapRequest").getOutput();
			String imgUrl = null;
			// A missing or non-row output yields null rather than an error.
			if (out!=null && out!=null && out.isRow()) {
				imgUrl = ((Row)out).column("img").toString();
			}
			return imgUrl;
		}
		catch (Exception e) {
			throw new ExprException(3, "Error in function '" + name + "'. " + e);
		}
	}
}
