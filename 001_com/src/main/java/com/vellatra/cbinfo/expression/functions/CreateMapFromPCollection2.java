/*
 * Builds a map image URL from data held in an existing session. A single parameter row carries
 * profile, dynamic layer, the given session id (also as sourcesessionid), a save name and any
 * extra "name=value" arguments. That row feeds an "add-dynamiclayer-from-pcol" request and then a
 * "get-map-data" request. When the merged parameters mark "newsession" as true, a fresh session
 * replaces sessionid while sourcesessionid keeps the caller's id. Only that fresh session is
 * removed afterwards. The result is the "img" column of the map output, or null.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.CompositeRequest;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.SessionManager;
import com.vellatra.jdaf.session.server.SessionState;

/**
 * Create a map from a pcollection<br>
 * <br>
 * Takes the following arguments:<br>
 * profile, dynamiclayer, sessionid, savename [, parm1, parm2, parm3, ...]<br>
 * <br>
 * usage:<br>
 * <br>
 * CreateMapFromPCollection2(profile,dynamiklaget,sessionid,savename,extraparm1,extraparm2,extraparm3) extraparm expressed as name=value
 * 
 * 
 */
public class CreateMapFromPCollection2 extends AbstractCreateMap {

	/**
	 * Count of required leading arguments; extra name=value pairs start at this index.
	 */
	private static final int PARM_COUNT = 4;

	/**
	 * constructor
	 */
	public CreateMapFromPCollection2() {
		name = "CreateMapFromPCollection2";
	}

	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		if (parm.length < PARM_COUNT) {
			throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " +
							 "Usage: profile, dynamiclayer, sessionid, savename [, parm1, parm2, parm3, ...]");
		}
		String sessionId = null;
		boolean newSession = false;
		try {
			SessionState jdafSessionState = SessionManager.getInstance().getCurrentSessionState();

			URLParam p = new URLParam();
			p.set("map_legend_status", "off");
			p.set("map_scalebar_status", "off");
			p.set("map_reference_status", "off");
			p.set("mapext", "lastcreatedlayer");
			p.set("append", "false");

			p.set("profile", getParm(parm, 0, ""));
			p.set("dynamiclayer", getParm(parm, 1, ""));
			// The given session is both the target and, through sourcesessionid, the source of the
			// collection, unless newsession later swaps the target.
			sessionId = getParm(parm, 2, null);
			p.set("sessionid", sessionId);
			String sourceSessionId = sessionId;
			p.set("sourcesessionid", sourceSessionId);
			p.set("savename", getParm(parm, 3, ""));

			// evt. yderligere parametre
			for (int i = PARM_COUNT; i < parm.length; i++) {
				String s = (String) parm[i];
				// Without a limit, trailing empty strings are dropped, so "key=" yields ["key"]
				// and value "". "a=b=c" sets a to "b".
				String[] s2 = s.split("=");

				String key = null;
				String value = "";
				if (s2 != null && s2.length > 0) {
					key = s2[0];
				}
				if (s2 != null && s2.length > 1) {
					value = s2[1];
				}

				// Blank keys are skipped, e.g. "=x" splits into ["", "x"] and sets nothing.
				if (key != null && !key.equals("")) {
					p.set(key, value);
				}
			}

			// newSession?
			if (StringUtil.isTrue(p.getString("newsession"))) {
				CBInfoServerSession ses = CBInfoSessionManager.getInstance().createSession(new CBInfoServerSession(), false);
				newSession = true;
				sessionId = ses.getSessionId();
				p.set("sessionid", sessionId);
			}

			// One Row instance serves as input to both requests.
			Row row = p.toRow();
			CompositeRequest compReq = new CompositeRequest(0);
			compReq.setName("composite");

			SimpleRequest req = new SimpleRequest("session", "add-dynamiclayer-from-pcol");
			req.setInput(row);
			compReq.add(req);

			SimpleRequest req1 = new SimpleRequest("map", "get-map-data");
			req1.setName("MapRequest");
			req1.setInput(row);
			compReq.add(req1);

			jdafSessionState.getRequestManager().execute(compReq, null);

			PCollection out = compReq.getRequest("MapRequest").getOutput();

			String imgUrl = null;
			if (out != null && out != null && out.isRow()) {
				imgUrl = ((Row) out).column("img").toString();
			}
			return imgUrl;

		} catch (Exception e) {
			throw new ExprException(3, "Error in function '" + name + "'. " + e);
		} finally {
			try {
				if (sessionId != null) {
					// The caller's own session is never removed here, only one created in this
					// call; removal errors are swallowed.
					if (newSession) {
						CBInfoSessionManager.getInstance().removeSession(sessionId);
					}
				}
			} catch (Exception e2) {
			}
		}
	}

}
