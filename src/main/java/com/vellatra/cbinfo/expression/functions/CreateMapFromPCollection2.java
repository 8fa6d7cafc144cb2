/*
 * Makes a dynamic layer from a pcollection held in an existing session and returns the image
 * reference of a map drawn with it. The given sessionid is used both as the target session and as
 * "sourcesessionid". With newsession=true, a fresh target session replaces it while the source
 * stays the caller's. The composite runs "add-dynamiclayer-from-pcol" and then
 * "map"/"get-map-data" on one shared Row. The finally block removes the session only when this
 * call created it.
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
import com.vellatra.jdaf.request.pub.JDAFRequestConst;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.SessionManager;
import com.vellatra.jdaf.session.server.SessionState;

/**
 * Creates map from pcollection pointed by dynamiclayer.
 * Parameters: 0: profile<br>
 * 1 : dynamiclayer<br>
 * 2 : sessionid (also used as source session)<br>
 * 3 : savename<br>
 * 4.. : further map parameters as key=value; newsession=true uses a temporary session
 */
public class CreateMapFromPCollection2 extends AbstractCreateMap
{
	/**
	 * Number of fixed leading arguments; key=value pairs start at this index.
	 */
	private static final int PARM_COUNT = 4;

	public CreateMapFromPCollection2()
	{
		this.name = "CreateMapFromPCollection2";
	}

	@Override
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException
	{
		if (parm.length < PARM_COUNT)
			throw new ExprException("Error in function '" + this.name + "'. Wrong number of arguments. " +
					"Usage: profile, dynamiclayer, sessionid, savename [, parm1, parm2, parm3, ...]");

		String sessionId = null;
		boolean newSession = false;
		try
		{
			SessionState jdafSessionState = SessionManager.getInstance().getCurrentSessionState();

			URLParam p = new URLParam();
			p.set("map_legend_status", "off");
			p.set("map_scalebar_status", "off");
			p.set("map_reference_status", "off");
			p.set("mapext", "lastcreatedlayer");
			p.set("append", "false");
			p.set("profile", getParm(parm, 0, ""));
			p.set("dynamiclayer", getParm(parm, 1, ""));

			// Index 2 always exists after the length check. Assigning it here lets the finally
			// block see the caller's id while newSession is still false.
			sessionId = getParm(parm, 2, null);
			p.set("sessionid", sessionId);

			// Fixed before newsession can replace sessionid, so the layer is still read from the
			// caller's session.
			String sourceSessionId = sessionId;
			p.set("sourcesessionid", sourceSessionId);

			p.set("savename", getParm(parm, 3, ""));

			for (int i = PARM_COUNT; i < parm.length; i++)
			{
				String parameter = (String) parm[i];
				// split("=") drops trailing empty strings, so "k=" sets k to "" and "k=a=b" sets k
				// to "a". An empty argument or "=v" has an empty key and is skipped.
				String[] keyValue = parameter.split("=");

				String key = null;
				String value = "";
				if (keyValue != null && keyValue.length > 0)
					key = keyValue[0];
				if (keyValue != null && keyValue.length > 1)
					value = keyValue[1];
				if (key == null || key.equals(""))
					continue;
				p.set(key, value);
			}

			// newsession can only come from a key=value pair, so without it the caller's session
			// is used for both reading and drawing.
			if (StringUtil.isTrue(p.getString("newsession")))
			{
				CBInfoServerSession ses = CBInfoSessionManager.getInstance().createSession(
						new CBInfoServerSession(), false);
				// Marks the session as owned by this call, so the finally block removes it.
				newSession = true;
				sessionId = ses.getSessionId();
				p.set("sessionid", sessionId);
			}

			Row row = p.toRow();

			CompositeRequest compReq = new CompositeRequest(JDAFRequestConst.SEMANTICS_NONE);
			compReq.setName("composite");

			SimpleRequest req = new SimpleRequest("session", "add-dynamiclayer-from-pcol");
			req.setInput(row);
			compReq.add(req);

			SimpleRequest req1 = new SimpleRequest("map", "get-map-data");
			req1.setName("MapRequest");
			req1.setInput(row);
			compReq.add(req1);

			jdafSessionState.getRequestManager().execute(compReq, null);

			// The map output is found by the request name set before it was added.
			PCollection out = compReq.getRequest("MapRequest").getOutput();

			String imgUrl = null;
			// With no output, or output that is not a row, the function returns null.
			if (out != null && out != null && out.isRow())
				imgUrl = ((Row) out).column("img").toString();

			return imgUrl;
		}
		catch (Exception e)
		{
			throw new ExprException(3, "Error in function '" + this.name + "'. " + e);
		}
		finally
		{
			// sessionId here is the new session when one was created, otherwise the caller's.
			// Removal errors are swallowed so they cannot hide the result or the original
			// exception.
			if (sessionId != null)
				try
				{
					if (newSession) // Don't delete session chosen by user
						CBInfoSessionManager.getInstance().removeSession(sessionId);
				}
				catch (Exception e2)
				{
				}
		}
	}
}
