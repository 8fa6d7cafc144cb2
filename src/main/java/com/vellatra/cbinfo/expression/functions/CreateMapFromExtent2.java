/*
 * Asks the map service for a map image of a given extent and returns the image reference from the
 * result's "img" column. One URLParam collects three fixed display switches, the profile, the
 * extent and any key=value arguments. A single "map"/"get-map-data" request then runs through the
 * current JDAF session's request manager. When no non-empty sessionid was passed, the call creates
 * its own server session and removes it in the finally block; a session the caller supplied is
 * left alone.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.SessionManager;
import com.vellatra.jdaf.session.server.SessionState;

/**
 * Creates map from extent
 * Parameters:
 * 0: profile
 * 1: extent<br>
 * 2..: further map parameters as key=value<br>
 * A temporary session is used unless a sessionid parameter is given.
 */
public class CreateMapFromExtent2 extends AbstractCreateMap
{
	public CreateMapFromExtent2()
	{
		this.name = "CreateMapFromExtent2";
	}

	@Override
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException
	{
		// Fewer than four arguments is rejected, so profile and extent must be followed by at
		// least two key=value arguments.
		if (parm.length < 4)
			throw new ExprException("Error in function '" + this.name + "'. Wrong number of arguments. " +
					"Usage: profile, extent, parm1, parm2, parm3, ...");

		// Stays null unless this call creates its own session, so the finally block only ever
		// removes a session created here.
		String sessionId = null;

		try
		{
			SessionState jdafSessionState = SessionManager.getInstance().getCurrentSessionState();

			URLParam p = new URLParam();
			// These switches are set before the user pairs, so an argument such as
			// map_legend_status=on overrides them.
			p.set("map_legend_status", "off");
			p.set("map_scalebar_status", "off");
			p.set("map_reference_status", "off");
			p.set("profile", getParm(parm, 0, ""));
			p.set("mapext", getParm(parm, 1, ""));

			for (int i = 2; i < parm.length; i++)
			{
				// Each argument is cast to String, so a non-String argument fails here and is
				// reported as an ExprException.
				String parameter = (String) parm[i];
				// split("=") drops trailing empty strings, so "k" and "k=" both set k to null, and
				// "k=a=b" sets k to "a".
				String[] keyValue = parameter.split("=");
				if (keyValue != null && keyValue.length > 0)
				{
					String key = keyValue[0];
					String value = null;
					if (keyValue.length > 1)
						value = keyValue[1];
					p.set(key, value);
				}
			}

			// A sessionid given as a key=value pair is used as is; otherwise the new session's id
			// is written into the parameters before they become the request row.
			if (p.getString("sessionid") == null || p.getString("sessionid").equals(""))
			{
				CBInfoServerSession ses = CBInfoSessionManager.getInstance().createSession(
						new CBInfoServerSession(), false);

				sessionId = ses.getSessionId();
				p.set("sessionid", sessionId);
			}

			Row row = p.toRow();

			SimpleRequest req = new SimpleRequest("map", "get-map-data");
			req.setName("MapRequest");
			req.setInput(row);

			jdafSessionState.getRequestManager().execute(req, null);

			PCollection out = req.getOutput();

			String imgUrl = null;
			// With no output, or output that is not a row, the function returns null.
			if (out != null && out != null && out.isRow())
				imgUrl = ((Row) out).column("img").toString();

			return imgUrl;
		}
		catch (Exception e)
		{
			// Every failure is wrapped with code 3 and the cause's text; the cause's stack trace
			// is not kept.
			throw new ExprException(3, "Error in function '" + this.name + "'. " + e);
		}
		finally
		{
			if (sessionId != null)
				try
				{
					// Removal errors are swallowed so they cannot replace the result or the
					// original exception.
					CBInfoSessionManager.getInstance().removeSession(sessionId);
				}
				catch (Exception e2)
				{
				}
		}
	}
}
