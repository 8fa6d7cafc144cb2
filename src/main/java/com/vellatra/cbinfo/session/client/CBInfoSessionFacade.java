/*
 * Static helpers for CBInfo sessions. Creating, fetching and expiring sessions build a request
 * through the shared CBInfoSessionFactory and execute it on the given JDAF session, converting the
 * output row to a CBInfoPubSession. The other methods ignore the JDAF session and work directly on
 * the CBInfoSessionManager singleton.
 */
package com.vellatra.cbinfo.session.client;

import com.vellatra.cbinfo.request.pub.CBInfoSessionFactory;
import com.vellatra.cbinfo.session.pub.CBInfoPubSession;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import java.sql.Timestamp;

public class CBInfoSessionFacade
{

	/**
	 * One factory instance, shared by all the static methods, builds the named requests.
	 */
	static CBInfoSessionFactory fac = new CBInfoSessionFactory();

	public static CBInfoPubSession createSession(SessionFacade jdafSession, CBInfoPubSession ses) throws Exception
	{
		SimpleRequest req = fac.createSimpleRequest("create-session");
		req.setInput(ses.toRow());
		// The response is converted back to a SimpleRequest so its output can be read as a row.
		req = (jdafSession.executeRequest(req)).toSimpleRequest();
		return new CBInfoPubSession(req.getOutput().toRow());
	}

	public static CBInfoPubSession getSession(SessionFacade jdafSession, String sessionId) throws Exception
	{
		SimpleRequest req = fac.createSimpleRequest("get-session");
		Row r = req.getInput().toRow();
		r.column("sessionid").set(sessionId);
		req = (jdafSession.executeRequest(req)).toSimpleRequest();
		return new CBInfoPubSession(req.getOutput().toRow());
	}
	
	public static CBInfoPubSession validateSession(SessionFacade jdafSession, String sessionId) throws Exception
	{
		// Reads the session straight from the manager without executing a request.
		return CBInfoSessionManager.getInstance().getSession(sessionId);
	}


	public static CBInfoPubSession updateSessionTimestamp(SessionFacade jdafSession, String sessionId) throws Exception
	{
		CBInfoServerSession ses = CBInfoSessionManager.getInstance().getSession(sessionId);
		ses.setTimestamp(new Timestamp(System.currentTimeMillis()));
		return ses;
	}

	public static void increaseSessionActiveCount(SessionFacade jdafSession, String sessionId) throws Exception
	{
		CBInfoServerSession ses = CBInfoSessionManager.getInstance().getSession(sessionId);
		ses.increaseActiveRequestCount();
	}

	public static void decreaseSessionActiveCount(SessionFacade jdafSession, String sessionId, long elapsedInMillis) throws Exception
	{
		CBInfoServerSession ses = CBInfoSessionManager.getInstance().getSession(sessionId);
		// Elapsed time is added before the active count goes down, so each finished request adds
		// its duration once.
		ses.addTotalElapsedInMillis(elapsedInMillis);
		ses.decreaseActiveRequestCount();
	}

	public static void removeSession(SessionFacade jdafSession, String sessionId) throws Exception
	{
		CBInfoSessionManager.getInstance().removeSession(sessionId);
	}
	
	public static void removeExpiredSessions(SessionFacade jdafSession) throws Exception
	{
		// Only the request is sent; the response is discarded.
		SimpleRequest req = fac.createSimpleRequest("remove-expired");
		jdafSession.executeRequest(req);
	}

}
