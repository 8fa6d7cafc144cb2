package com.vellatra.cbinfo.security;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.redirect.DSRedirectContext;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.profile.Layer;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileTheme;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.Row;

import java.util.Vector;

public class PermissionUtil {
	private static final String MESSAGE_WRONG_VALUE_AS_PERMISSIONLEVEL = "Wrong value as permissionlevel";
	private static final String MESSAGE_PERMISSION_LEVEL_IS_NOT_DEFINED = "Permissionlevel not defined";
	private static final String MESSAGE_ACCESS_NOT_ALLOWED = "Access not allowed";

	/**
	 * Validates a string representation of a permissionlevel
	 * 
	 * @param level - a string representation of a permissionlevel
	 * @throws PermissionException - if given string representation is incorrect
	 */
	public static void validatePermissionLevel(final String level) throws PermissionException {
		if (level == null || level.trim().equals("")) {
			throw new PermissionException(MESSAGE_PERMISSION_LEVEL_IS_NOT_DEFINED);
		}
		if (!level.equalsIgnoreCase("public")
				&& !level.equalsIgnoreCase("authenticated")
				&& !level.equalsIgnoreCase("authorized")) {
			throw new PermissionException(MESSAGE_WRONG_VALUE_AS_PERMISSIONLEVEL + ": '" + level + "'");
		}
	}

	/**
	 * Checks if the user defined by the session has permission to access the resource.
	 * <p>
	 * Example: hasPermission(ses, "profile.myprofile")
	 * 
	 * @param ses - a session object defining a valid user
	 * @param resource - the name of the resource
	 * @return true if the user has permission
	 * @throws Exception - thrown for descendants of this method
	 */
	public static boolean hasPermission(CBInfoServerSession ses, String resource) throws Exception {
		if (ses == null || resource == null) {
			return false;
		}
		CBInfoPMPrincipalInterface principal = ses.getPrincipal();
		if (principal == null) {
			return false;
		}
		return principal.hasPermission(resource);
	}

	/**
	 * Checks if the user defined by the session in inputRow has permission to access the resource.
	 * 
	 * @param inputRow - a Row object containing a session object defining a valid user
	 * @param resource - the name of the resource
	 * @see #hasPermission(com.vellatra.cbinfo.session.server.CBInfoServerSession, String)
	 */
	public static boolean hasPermission(Row inputRow, String resource) throws Exception {
		if (inputRow == null) {
			return false;
		}
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
		return hasPermission(ses, resource);
	}

	/**
	 * Checks if the user defined by the sessionid has permission to access the resource.
	 * 
	 * @param sessionid - an id object defining a valid user
	 * @param resource - the name of the resource
	 * @see #hasPermission(com.vellatra.cbinfo.session.server.CBInfoServerSession, String)
	 */
	public static boolean hasPermission(String sessionid, String resource) throws Exception {
		if (sessionid == null) {
			return false;
		}
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(sessionid);
		return hasPermission(ses, resource);
	}

	/**
	 * Checks if the user defined by the session has permission to access the resource.
	 * <p>
	 * Example: checkPermission(ses, "profile.myprofile") will throw a PermissionException if the access isn't allowed.
	 * 
	 * @param ses - a session object defining a valid user
	 * @param resource - the name of the resource
	 * @throws Exception - if the user doesn't have access
	 */
	public static void checkPermission(CBInfoServerSession ses, String resource) throws Exception {
		if (!hasPermission(ses, resource)) {
			throw new PermissionException(formatNotAllowedMessage(resource));
		}
	}

	/**
	 * Checks if the user defined by the session in inputRow has permission to access the resource.
	 * 
	 * @param inputRow - a Row object containing a session object defining a valid user
	 * @param resource - the name of the resource
	 * @see #checkPermission(com.vellatra.cbinfo.session.server.CBInfoServerSession, String)
	 */
	public static void checkPermission(Row inputRow, String resource) throws Exception {
		if (inputRow == null) {
			throw new PermissionException(formatNotAllowedMessage(resource));
		}
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
		checkPermission(ses, resource);
	}

	/**
	 * Checks if the user defined by the sessionid has permission to access the resource.
	 * 
	 * @param sessionid - an id object defining a valid user
	 * @param resource - the name of the resource
	 * @see #checkPermission(com.vellatra.cbinfo.session.server.CBInfoServerSession, String)
	 */
	public static void checkPermission(String sessionid, String resource) throws Exception {
		if (sessionid == null) {
			throw new PermissionException(formatNotAllowedMessage(resource));
		}
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(sessionid);
		checkPermission(ses, resource);
	}

	/**
	 * Checks if the user defined by the session has permission to access the profile.
	 *
	 * @param ses - a session object defining a valid user
	 * @param profileName - the name of the profile
	 * @see #hasPermission(com.vellatra.cbinfo.session.server.CBInfoServerSession, String)
	 */
	public static boolean hasProfilePermission(CBInfoServerSession ses, String profileName) throws Exception {
		if (profileName == null) {
			return false;
		}
		return hasPermission(ses, "profile." + profileName);
	}

	/**
	 * Checks if the user defined by the session has permission to access the module.
	 *
	 * @param ses - a session object defining a valid user
	 * @param moduleName - the name of the module
	 * @see #hasPermission(com.vellatra.cbinfo.session.server.CBInfoServerSession, String)
	 */
	public static boolean hasModulePermission(CBInfoServerSession ses, String moduleName) throws Exception {
		if (moduleName == null) {
			return false;
		}
		return hasPermission(ses, "module." + moduleName);
	}

	/**
	 * Checks if the user has permission to access the endpoint defined by the string representation endpointName.
	 *
	 * @param inputRow - a row object containing a session object defining the user
	 * @param endpointName - the string representation of the endpoint
	 * @see #hasPermission(com.vellatra.cbinfo.session.server.CBInfoServerSession, String)
	 */
	public static boolean hasEndpointPermission(Row inputRow, String endpointName) throws Exception {
		if (!isDatasourcePermissionEnabled()) {
			return true;
		}

		// Endpoints without a permission level or with level public are open to everyone
		String permissionLevel = GlobalRessources.getInstance().getDatasourceManager()
				.getEndpointPermissionLevel(endpointName);
		if (permissionLevel == null || permissionLevel.equalsIgnoreCase("public")) {
			return true;
		}

		// Check input Row containing endpoint
		if (inputRow != null) {
			CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
			if (ses != null) {
				if (!ses.getPrincipal().isAnonymous()) {
					if (permissionLevel.equalsIgnoreCase("authenticated")) {
						return true;
					}
				}
				return hasPermission(ses, "endpoint." + endpointName);
			}
		}
		return false;
	}

	/**
	 * Checks if the user has permission to access the endpoint defined by the string representation endpointName.
	 *
	 * @param inputRow - a row object containing a session object defining the user
	 * @param endpointName - the string representation of the endpoint
	 * @see #hasEndpointPermission(com.vellatra.jdaf.pcollection.Row, String)
	 */
	public static void checkEndpointPermission(Row inputRow, String endpointName) throws Exception {
		if (!isDatasourcePermissionEnabled()) {
			return;
		}

		// Endpoints without a permission level or with level public are open to everyone
		String permissionLevel = GlobalRessources.getInstance().getDatasourceManager()
				.getEndpointPermissionLevel(endpointName);
		if (permissionLevel == null || permissionLevel.equalsIgnoreCase("public")) {
			return;
		}

		if (inputRow != null) {
			CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
			if (ses != null) {
				if (!ses.getPrincipal().isAnonymous()) {
					if (permissionLevel.equalsIgnoreCase("authenticated")) {
						return;
					}
				}
				checkPermission(ses, "endpoint." + endpointName);
				return;
			}
		}
		throw new PermissionException(formatNotAllowedMessage("endpoint", endpointName));
	}

	/**
	 * Short form of {@link #checkEndpointPermission(com.vellatra.jdaf.pcollection.Row, String)}.
	 */
	public static void checkEndpointPermission(Endpoint endpoint, Command command, Object context, Object input) throws Exception {
		// Input must be a row
		if (input != null && (input instanceof Row)) {
			if (endpoint.getName() != null && !endpoint.getName().equalsIgnoreCase("dynamiclayers") && command != null) {
				if (!command.getName().equalsIgnoreCase("mapfile-datasource")) {
					checkEndpointPermission((Row) input, endpoint.getName());
				}
			}
		}
	}

	/**
	 * Checks if the user has permission to access the datasource.
	 * <p>
	 * If the datasource is based on a redirect, all underlying datasources are evaluated.
	 *
	 * @param ses - a session object defining the user
	 * @param ds - a datasource object
	 * @see #hasPermission(com.vellatra.cbinfo.session.server.CBInfoServerSession, String)
	 */
	public static boolean hasDatasourcePermission(CBInfoServerSession ses, Datasource ds) throws Exception {
		if (!isDatasourcePermissionEnabled()) {
			return true;
		}
		if (ses == null || ds == null) {
			return false;
		}

		// If the datasource is a redirect, go through all the underlying datasources
		if (ds.getContext() instanceof DSRedirectContext) {
			// It is a redirect so go through all datasources
			DSRedirectContext drc = (DSRedirectContext) ds.getContext();
			Vector<DSRedirectContext.InputDatasource> idv = drc.getInputDatasources();
			for (DSRedirectContext.InputDatasource id: idv) {
				if (id != null) {
					Datasource ds2 = id.getDatasource();
					if (ds2 != null) {
						if (!hasDatasourcePermission(ses, ds2)) {
							// If the permission is false in just one place, the permission returns false
							return false;
						}
					}
				}
			}
			// No permission restrictions was found in any of the redirects
			return true;
		} else {
			// It isn't a redirect so check the underlying endpoint
			String dsName = ds.getName();
			// If it is an original datasource name, then the last suffix _original_without_log should be stripped
			if (dsName.endsWith("_original_without_log")) {
				dsName = dsName.substring(0, dsName.indexOf("_original_without_log"));
			}
			//Check is the underlying endpoint has permission
			boolean hasPerm = hasPermission(ses, "endpoint." + ds.getEndpoint().getName());
			return hasPerm;
		}
	}

	/**
	 * This is a dynamic version of {@link #hasDatasourcePermission(com.vellatra.cbinfo.session.server.CBInfoServerSession, com.vellatra.cbinfo.datasource.datasourcemanager.Datasource)}.
	 *
	 * @see #hasDatasourcePermission(com.vellatra.cbinfo.session.server.CBInfoServerSession, com.vellatra.cbinfo.datasource.datasourcemanager.Datasource)
	 */
	public static boolean hasDatasourcePermission(CBInfoServerSession ses, String datasourceName) throws Exception {
		if (!isDatasourcePermissionEnabled()) {
			return true;
		}
		if (ses == null || datasourceName == null || datasourceName.trim().equals("")) {
			return false;
		}
		DatasourceManager dm = ses.getDatasourceManager();
		if (dm.datasourceExist(datasourceName)) {
			Datasource ds = dm.getDatasource(datasourceName);
			if (ds != null && ds.getPermissionLevel().equalsIgnoreCase("public")) {
				return true;
			}
			return hasDatasourcePermission(ses, ds);
		}
		return false;
	}

	/**
	 * Checks if the user defined by the session has permission to access the datasource.
	 * @see #hasDatasourcePermission(com.vellatra.cbinfo.session.server.CBInfoServerSession, String)
	 */
	public static void checkDatasourcePermission(CBInfoServerSession ses, String datasourceName) throws Exception {
		if (ses != null && datasourceName != null) {
			if (!hasDatasourcePermission(ses, datasourceName)) {
				throw new PermissionException(formatNotAllowedMessage("datasource", datasourceName));
			}
		}
	}

	/**
	 * Checks if the user defined by the session has permission to access layers in the theme.
	 * <p>
	 * I a theme doesn't exist with the given name, a single layer is searched. If the single layer doesn't exist, it is
	 * allowed.
	 *
	 * @param ses - a session object defining the user
	 * @param themeOrLayerName - the name to a theme or a layer
	 * @see #hasPermission(com.vellatra.cbinfo.session.server.CBInfoServerSession, String)
	 */
	public static boolean hasLayerPermission(CBInfoServerSession ses, Profile profile, String themeOrLayerName) throws Exception {
		if (!isDatasourcePermissionEnabled()) {
			return true;
		}

		if (themeOrLayerName == null || themeOrLayerName.trim().equalsIgnoreCase("")) {
			// Nothing named, so nothing to validate
			return true;
		}

		// Try to get a whole theme
		ProfileTheme t = null;
		try {
			t = profile.getThemeByName(themeOrLayerName);
		} catch (Exception e) {
			// Don't bother about the theme - it could be that a layer is sought...
		}
		// If it was a whole theme that was searched for...
		if (t != null) {
			// The complete theme was correct, so check all underlying layers
			for (Layer layer: t.getLayers()) {
				String dsName = layer.getDatasourceName();
				if (dsName != null && !dsName.trim().equals("") && !hasDatasourcePermission(ses, dsName)) {
					return false;
				}
			}
		} else {
			// It wasn't a whole theme that was sought, it was properbly one single layer
			if (t == null) {
				t = profile.getThemeByLayerName(themeOrLayerName);
			}
			Layer layer = t != null ? t.getLayerByName(themeOrLayerName) : null;
			if (layer != null) {
				String dsName = layer.getDatasourceName();
				if (!hasDatasourcePermission(ses, dsName)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks if the user defined by the session has permission to access the theme.
	 * @see #hasLayerPermission(com.vellatra.cbinfo.session.server.CBInfoServerSession, com.vellatra.cbinfo.request.server.profile.Profile, String)
	 */
	public static void checkLayerPermission(CBInfoServerSession ses, Profile profile, String themeOrLayerName) throws Exception {
		boolean ok = hasLayerPermission(ses, profile, themeOrLayerName);
		if (!ok) {
			throw new PermissionException(formatNotAllowedMessage("layer", themeOrLayerName));
		}
	}

	/**
	 * Returns true if permission mechanism is enabled (as indicated by boolean value of cbinfo parameter
	 * 'cbinfo.permissions.enabled')
	 *
	 * @return true, if permissions enabled
	 */
	public static boolean isPermissionEnabled() throws Exception {
		GlobalRessources.getInstance().getCBInfoParam();
		return CBInfoParam.getBooleanValue("cbinfo.permissions.enabled");
	}

	/**
	 * Returns true if datasource specific permissions enabled (as indicated by boolean values of
	 * cbinfo parameter 'cbinfo.permissions.enabled' and 'cbinfo.permissions.datasource.enabled').
	 *
	 * @return true, if datasource permissions enabled
	 */
	public static boolean isDatasourcePermissionEnabled() throws Exception {
		if (!isPermissionEnabled()) {
			return false;
		}
		GlobalRessources.getInstance().getCBInfoParam();
		return CBInfoParam.getBooleanValue("cbinfo.permissions.datasource.enabled");
	}

	/**
	 * Returns true if WMS specific permissions enabled (as indicated by boolean values of
	 * cbinfo parameter 'cbinfo.permissions.enabled', 'cbinfo.permissions.datasource.enabled'
	 * and 'cbinfo.permissions.wms.enabled').
	 *
	 * @return true, if WMS permissions enabled
	 */
	public static boolean isWmsPermissionEnabled() throws Exception {
		if (!(isPermissionEnabled() && isDatasourcePermissionEnabled())) {
			return false;
		}
		GlobalRessources.getInstance().getCBInfoParam();
		return CBInfoParam.getBooleanValue("cbinfo.permissions.wms.enabled");
	}

	private static String formatNotAllowedMessage(String group, String name) {
		return MESSAGE_ACCESS_NOT_ALLOWED + " to " + formatResourceName(group, name);
	}

	private static String formatNotAllowedMessage(String resource) {
		return MESSAGE_ACCESS_NOT_ALLOWED + " to " + formatResourceName(resource);
	}

	// Splits "group.name" into its group and name parts
	private static String formatResourceName(String resource) {
		String group = "";
		String name = "";
		int pos = resource.indexOf(".");
		if (pos >= 0) {
			group = resource.substring(0, pos);
			name = resource.substring(pos+1);
		}
		return formatResourceName(group, name);		
	}

	private static String formatResourceName(String group, String name) {
		String formatedResource = group + " " + name;
		return formatedResource;
	}

}
