/*
 * Resolves the principal behind a request, either from a process-wide preset or from the session
 * state that CBInfoSessionManager holds for a session id. Both paths hand out CBInfoPrincipal
 * copies made by makeCopyOf. The session's principal is copied on each call, while the preset is
 * copied once in setPrincipal and then returned as it is.
 */
package com.vellatra.cbinfo.security;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.pub.InvalidSessionException;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Row;

public class CBInfoPrincipalProvider {
	private static final JdafLogger logger = new JdafLogger(CBInfoPrincipalProvider.class);

	/**
	 * When non-null, both getUser overloads return it without looking at any session; because it
	 * is static, it applies to every caller.
	 */
	private static CBInfoPMPrincipalInterface presetPrincipal = null;

	public static CBInfoPMPrincipalInterface getUser(Row inData) throws Exception {
		if(presetPrincipal != null) {
			return presetPrincipal;
		}

		// Reads only the sessionId column of the row.
		String sessionId = inData.column("sessionId").toString();
		return getUser(sessionId);

	}

	public static CBInfoPMPrincipalInterface getUser(String sessionId) throws Exception {
		if(presetPrincipal != null) {
			return presetPrincipal;
		}

		CBInfoServerSession session = (CBInfoSessionManager.getInstance()).getSessionState(sessionId);


		// An unknown id raises IllegalArgumentException, while an invalid or expired session
		// raises InvalidSessionException, so callers can tell these cases apart.
		if (session == null) {
			throw new IllegalArgumentException("Invalid sessionid");
		}


		if (session.isInvalid()) {
			throw new InvalidSessionException(sessionId);
		}

		if (session.isExpired()) {
			throw new InvalidSessionException(sessionId);
		}

		return makeCopyOf(session.getPrincipal());

	}

	public static void setPrincipal(CBInfoPMPrincipalInterface principal) {
		// Passing null clears the preset, because makeCopyOf returns null for null.
		CBInfoPrincipalProvider.presetPrincipal = makeCopyOf(principal);
	}

	private static CBInfoPMPrincipalInterface makeCopyOf(CBInfoPMPrincipalInterface cbInfoPMPrincipal) {
		if(cbInfoPMPrincipal == null) {
			return null;
		}

		CBInfoPrincipal cbInfoPrincipal = new CBInfoPrincipal();


		cbInfoPrincipal.setShortId(cbInfoPMPrincipal.getShortId());
		cbInfoPrincipal.setLongId(cbInfoPMPrincipal.getLongId());
		cbInfoPrincipal.setAnonymous(cbInfoPMPrincipal.isAnonymous());
		cbInfoPrincipal.setName(cbInfoPMPrincipal.getName());

		// The list reference is shared, so later addPermissions calls on the copy also change the
		// source's list.
		cbInfoPrincipal.setPermissions(cbInfoPMPrincipal.getPermissions());

		// Attributes are carried over only from a CBInfoPrincipal, since the interface offers no
		// way to read the whole map.
		if(cbInfoPMPrincipal instanceof CBInfoPrincipal) {
			CBInfoPrincipal cp = (CBInfoPrincipal) cbInfoPMPrincipal;
			cbInfoPrincipal.addAttributes(cp.getAttributes());
		}

		// Any exception while reading parameters or logging is logged, and the copy is still
		// returned.
		try {
			CBInfoParam p = GlobalRessources.getInstance().getCBInfoParam();

			if(p.getLocalBooleanValue("jdaf.debug") || p.getLocalBooleanValue("jdaf.verbose")) {
				logger.verbose("shortid, longid, name = '" + cbInfoPrincipal.getShortId() + "', '" + cbInfoPrincipal.getLongId() + "', '" + cbInfoPrincipal.getName() + "'");
			}

		} catch (Exception e) {
			logger.error(e);
		}


		return cbInfoPrincipal;
	}


}
