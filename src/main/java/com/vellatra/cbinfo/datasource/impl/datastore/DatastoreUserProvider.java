package com.vellatra.cbinfo.datasource.impl.datastore;

import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.security.CBInfoPrincipal;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.Row;

/*
 *
 * DatastoreUserProvider
 *
 * Provides the datastore data source with a means of knowing who the current
 * user is. The context is taken from the input row.
 *
 * A session id in the input row is used to get to the principal and the
 * permissions needed to check access in Datastores.
 * If there is no session id we fall back to the preset principal set through
 * the setPrincipal method.
 *
 */

public class DatastoreUserProvider
{
    private static DatastoreUserProvider instance        = null;
    private static CBInfoPMPrincipalInterface            presetPrincipal = null;

    private DatastoreUserProvider()
    {
    }

    // Session based implementation
    protected static CBInfoPMPrincipalInterface getCurrentUserInfo(Row input) throws Exception
    {

	if (input != null && input.columnExists("sessionid"))
	{
	    // Session retrieved from sessionid.
	    // The makeCopyOf creates a separate instance of the session's principal.
	    return (DatastoreUserProvider.makeCopyOf(CBInfoSessionManager.getCBInfoSession(input).getPrincipal()));
	}
	else
	    return (presetPrincipal);
    }

    public static void setPrincipal(CBInfoPMPrincipalInterface principal)
    {
	presetPrincipal = principal;
    }

    private static CBInfoPMPrincipalInterface makeCopyOf(CBInfoPMPrincipalInterface cbInfoPMPrincipal)
    {
	 CBInfoPrincipal cbInfoPrincipal = new CBInfoPrincipal();
	 cbInfoPrincipal.setId(cbInfoPMPrincipal.getId());
	 cbInfoPrincipal.setAnonymous(cbInfoPMPrincipal.isAnonymous());
	 cbInfoPrincipal.setName(cbInfoPMPrincipal.getName());
	 cbInfoPrincipal.setPermissions(cbInfoPMPrincipal.getPermissions());

	 return (cbInfoPrincipal);
    }

}
