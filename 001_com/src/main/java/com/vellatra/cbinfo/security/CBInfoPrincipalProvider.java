/*
 * Resolves the principal for a request, either from a session fetched by id through
 * CBInfoSessionManager or from a process-wide preset installed by setPrincipal. The preset takes
 * priority in both getUser overloads and is handed out as the same object to every caller. The
 * session path builds a fresh copy on each call.
 */
package com.vellatra.cbinfo.security;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.pub.InvalidSessionException;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.Row;

public class CBInfoPrincipalProvider
	{
	//When set, this principal is returned instead of the session's principal
	private static CBInfoPMPrincipalInterface presetPrincipal = null;

	//Returns the preset principal, or a copy of the principal of the session named in the input row
	public static CBInfoPMPrincipalInterface getUser(Row input) throws Exception
		{
		if (presetPrincipal != null)
			{
			return presetPrincipal;
			}

		// The input row must carry a sessionId column, and its string form is the lookup key.
		String sessionId = input.column("sessionId").toString();

		//Acquire the CBInfoSessionState, rebuild and return the CBInfoPrincipal
		return getUser(sessionId);
		}
	
	public static CBInfoPMPrincipalInterface getUser(String sessionId) throws Exception
		{
		if (presetPrincipal != null)
			{
			return presetPrincipal;
			}

		// A missing session gives IllegalArgumentException; an invalid or expired one gives
		// InvalidSessionException, checked in that order.
		CBInfoServerSession session = CBInfoSessionManager.getInstance().getSessionState(sessionId);

		if (session == null)
			{
			throw new IllegalArgumentException("Invalid sessionid");
			}
		else if (session.isInvalid())
			{
			throw new InvalidSessionException(sessionId);
			}
		else if (session.isExpired()) {
			throw new InvalidSessionException(sessionId);
		}

		return makeCopyOf(session.getPrincipal());
		}

	public static void setPrincipal(CBInfoPMPrincipalInterface principal)
		{
		// The copy is taken here, so later changes to the passed object's scalar fields do not
		// reach the preset; a null argument clears the preset.
		presetPrincipal = makeCopyOf(principal);
		}
	
	private static CBInfoPMPrincipalInterface makeCopyOf(CBInfoPMPrincipalInterface cbInfoPMPrincipal)
		{
			if (cbInfoPMPrincipal==null)
		{
			return null;
		}
		CBInfoPrincipal cbInfoPrincipal = new CBInfoPrincipal();
		cbInfoPrincipal.setShortId(cbInfoPMPrincipal.getShortId());
		cbInfoPrincipal.setId(cbInfoPMPrincipal.getId());
		cbInfoPrincipal.setAnonymous(cbInfoPMPrincipal.isAnonymous());
		cbInfoPrincipal.setName(cbInfoPMPrincipal.getName());
		// The list returned by getPermissions is stored as is, not duplicated, so the copy and the
		// source share it.
		cbInfoPrincipal.setPermissions(cbInfoPMPrincipal.getPermissions());
		// Attributes are copied only from a CBInfoPrincipal source; other implementations such as
		// JDafPrincipal yield a copy with no attributes. No source's SAML token is carried over.
		if(cbInfoPMPrincipal instanceof CBInfoPrincipal)
		{
			CBInfoPrincipal cp = (CBInfoPrincipal)cbInfoPMPrincipal;
			if (cp.getAttributes() != null)
			{
				cbInfoPrincipal.addAttributes(cp.getAttributes());
			}
		}
		//Debuggin help
		try
		{
			CBInfoParam p = GlobalRessources.getInstance().getCBInfoParam();
			// Prints the copied ids when either flag is set; any exception while reading the
			// parameters is swallowed, so the copy is still returned.
			if (p.getLocalBooleanValue("jdaf.debug")||  p.getLocalBooleanValue("jdaf.verbose"))
			{
				System.out.println("CBInfoPrincipal: shortid,longid,name = '"+
			cbInfoPrincipal.getShortId()+"', '"+cbInfoPrincipal.getId()+"', '"+cbInfoPrincipal.getName()+"'"
					);
			}
		}
		catch (Exception e)	{}

		return cbInfoPrincipal;

		}
	}
