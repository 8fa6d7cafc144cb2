/*
 * Predicate that tells whether a session may use a theme under a named profile. It takes the
 * session from an explicit third argument or, failing that, from the row being evaluated, then
 * asks PermissionUtil whether the layer permission holds.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;

public class ThemeHasPermission 	extends AbstractPredicateFunction
{
	private static final int PARM_COUNT = 2; 
	
	private String name = null;
	
	public ThemeHasPermission()
	{
		name = "ThemeHasPermission";
	}

	/**
	 * The arguments are profilename and themename, plus an optional sessionid; without one, the
	 * session is derived from the current row v.
	 */
	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException
	{
		if (parm.length < PARM_COUNT)
		{
			throw new ExprException	("Error in function '" + name + "'. " +
									 "Wrong number of arguments. " +
									 "Usage: profilename, themename [, sessionid]");
		}
		else
		{
			try
			{
				String profileName 	= (String)parm[0]; 
				String themeName 	= (String)parm[1]; 
				String sessionid 	= null;
				if (parm.length > 2)
				{
					sessionid = (String)parm[2]; 
				}
	
				CBInfoServerSession ses = null;
				if (sessionid == null && v != null)
				{
					ses = CBInfoSessionManager.getCBInfoSession(ValueInterfaceUtil.createRow(v));
				}
				else if (sessionid != null)
				{
					ses = CBInfoSessionManager.getCBInfoSession(sessionid);
				}
				// A session that cannot be resolved, including the case of no sessionid and no
				// row, counts as no permission rather than an error.
				if (ses == null)
				{
					return false;
				}
				Profile profile = GlobalRessources.getInstance().getProfileManager().getProfile(profileName);
					
				return PermissionUtil.hasLayerPermission(ses, profile, themeName);
			}
			catch (Exception e)
			{
				// Any failure in the lookups or the permission check becomes an ExprException with
				// code 3 and keeps the original stack trace.
				ExprException e2 = new ExprException(3, "Error in function '" + name + "'. " + e);
				e2.setStackTrace(e.getStackTrace());
				throw e2;
			}
		}
	}
	
	public String getName()
	{
		return name;
	}
}
