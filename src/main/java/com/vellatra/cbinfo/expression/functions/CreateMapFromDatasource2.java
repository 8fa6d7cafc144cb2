/*
 * Adds a dynamic layer built from a datasource and command to a server session and renders a map
 * from it, returning the img column of the map output. One composite request runs
 * add-dynamiclayer-from-datasource followed by get-map-data, both fed the same parameter row, so
 * the layer is added before the map is drawn. If the caller passes no sessionid, a temporary
 * session is created for the call and removed in finally.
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
 * Create map based on a profile, dynamic layer and a datasource definition. 
 * The dynamic layer is added to the session on the server and a map request is sent.
 */
public class CreateMapFromDatasource2 extends AbstractCreateMap {

	// Parameter count without custom parms
	private static final int PARM_COUNT = 4;
	
	@SuppressWarnings("javadoc")
	public CreateMapFromDatasource2() {
		super();
		name="CreateMapFromDatasource2";
	}

	@SuppressWarnings("resource")
	@Override
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		// Four leading arguments are required in the order profile, dynamiclayer, datasource,
		// command; a null one is sent as an empty string.
		if (parm.length<PARM_COUNT) {
			throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " +
					"Usage: profile, dynamiclayer, datasource, command, parm1, parm2, parm3, ...");
		}
		String sessionId = null;
		try {
			SessionState jdafSessionState = SessionManager.getInstance().getCurrentSessionState();
			URLParam p = new URLParam();
			p.set("map_legend_status", "off");
			p.set("map_scalebar_status", "off");
			p.set("map_reference_status", "off");
			p.set("profile", getParm(parm, 0, ""));
			p.set("dynamiclayer", getParm(parm, 1, ""));
			p.set("datasource", getParm(parm, 2, ""));
			p.set("command", getParm(parm, 3, ""));
			
			// Send additional parameter directly to server. Format: 'parmname=parmvalue'
			for (int i=PARM_COUNT; i<parm.length; i++) {
				String s = (String)parm[i];
				String[] pair = s.split("=", -1);
				p.set(pair[0], pair.length > 1 ? pair[1] : "");
			}
			// A session is created here only when no sessionid came through the extra arguments;
			// otherwise sessionId stays null, so the finally block never removes a caller's
			// session.
			if (p.getString("sessionid") == null || p.getString("sessionid").equals("")) {
				CBInfoServerSession ses = CBInfoSessionManager.getInstance().createSession(new CBInfoServerSession(), false);
				sessionId = ses.getSessionId();
				p.set("sessionid", sessionId);
			}
			Row row = p.toRow();

			CompositeRequest compReq = new CompositeRequest(JDAFRequestConst.SEMANTICS_NONE);
			compReq.setName("composite");

			SimpleRequest req = new SimpleRequest("session", "add-dynamiclayer-from-datasource");
			req.setInput(row);
			compReq.add(req);

			// Execute map command
			SimpleRequest req1 = new SimpleRequest("map", "get-map-data");
			// The name lets the output be fetched from the composite after execution.
			req1.setName("MapRequest");
			req1.setInput(row);
			compReq.add(req1);

			jdafSessionState.getRequestManager().execute(compReq, null);
			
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
		finally {
			// Removal errors are swallowed so they cannot replace the function's result or the
			// exception already being thrown.
			if (sessionId != null) {
				try {
					CBInfoSessionManager.getInstance().removeSession(sessionId);
				}
				catch (Exception ignored) {}
			}
		}
	}
	
}
