/*
 * Exposes JAX-RS endpoints under "userdata" that let a session create, read, replace and delete
 * user themes, delete user resources in bulk and build a styled theme configuration. Each
 * handler-backed method passes its path, form, query and body values unchanged to the matching
 * static UserThemeRestHandler method. On any exception it logs through ServerLog with the method
 * name and, where present, the theme id, then rethrows so the JAX-RS runtime shapes the error
 * response. Where a session id is taken, it is the last path segment. The two test paths build the
 * same fixed three-entry delete-request list, returned once as an array and once as a list.
 */
package com.tormeria.spatialmap.rest;

import com.vellatra.cbinfo.request.server.usertheme.DeleteRequest;
import com.vellatra.cbinfo.request.server.usertheme.UserTheme;
import com.vellatra.cbinfo.request.server.usertheme.UserThemeRestHandler;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.tormeria.spatialserver.core.config.elements.theme.Theme;

import java.util.ArrayList;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("userdata")
@Produces("application/json; charset=UTF-8")
public class UserThemeRest {

	private static final JdafLogger logger = new JdafLogger(UserThemeRest.class);

	/**
	 * Create a UserTheme of the requested UserTheme.
	 *
	 * @return UserTheme
	 * @throws Exception
	 */
	@POST
	@Path("/theme/{id}/{sessionid}")
	public UserTheme createUserTheme(@PathParam("id")
	String themeid, @FormParam("datasourceid")
	String datasourceid, @FormParam("displayname")
	String themedisplayname, @FormParam("description")
	String description, @FormParam("permissions")
	Integer permissions, @PathParam("sessionid")
	String sessionId) throws Exception {
		// The catch only adds a log entry; rethrowing the same exception keeps its type, so
		// callers see the handler's failure unchanged.
		try {
			// Fields come from a form-encoded body; permissions is boxed, so an absent field
			// reaches the handler as null rather than 0.
			return (UserThemeRestHandler.createUserTheme(themeid, datasourceid, themedisplayname, description, permissions, sessionId));
		} catch (Exception e) {
			ServerLog.logError(this, "createUserTheme", "Error user user creating theme: '" + themeid + "'", null, e);
			throw e;
		}
	}

	/**
	 * Get a UserTheme by themeid
	 *
	 * @return UserTheme
	 * @throws Exception
	 */
	@GET
	@Path("/theme/{id}/{sessionid}")
	public UserTheme getUserTheme(@PathParam("id")
	String themeid, @PathParam("sessionid")
	String sessionId) throws Exception {
		try {
			return (UserThemeRestHandler.getUserTheme(themeid, sessionId));
		} catch (Exception e) {
			ServerLog.logError(this, "getUserTheme", "Error getting user theme: '" + themeid + "'", null, e);
			throw e;
		}
	}

	/**
	 * Set a theme for user operations.
	 *
	 * @return true on success
	 * @throws Exception
	 */
	@PUT
	@Path("/theme/{id}/{sessionid}")
	@Consumes("application/json; charset=UTF-8")
	public Boolean setUserTheme(@PathParam("id")
	String themeid, UserTheme theme, @PathParam("sessionid")
	String sessionId) throws Exception {
		try {
			// The UserTheme body is read from JSON, and true is returned only after the handler
			// returns normally; a failure surfaces as an exception, never as false.
			UserThemeRestHandler.setUserTheme(themeid, theme, sessionId);
			return true;
		} catch (Exception e) {
			ServerLog.logError(this, "setUserTheme", "Error setting user theme: '" + themeid + "'", null, e);
			throw e;
		}
	}

	@DELETE
	@Path("/theme/{id}/{sessionid}")
	public Boolean deleteUserTheme(@PathParam("id")
	String themeid, @PathParam("sessionid")
	String sessionId) throws Exception {
		try {
			return UserThemeRestHandler.deleteUserTheme(themeid, sessionId);
		} catch (Exception e) {
			ServerLog.logError(this, "deleteUserTheme", "Error deleting user theme: '" + themeid + "'", null, e);
			throw e;
		}
	}

	@DELETE
	@Path("/themes/{sessionid}")
	@Consumes("application/json; charset=UTF-8")
	public Boolean deleteUserRessources(@PathParam("id")
	String themeid, DeleteRequest[] deleteRequests, @PathParam("sessionid")
	String sessionId) throws Exception {
		try {
			// The JSON body is bound to an array of DeleteRequest and handed to the handler in a
			// single call together with the session id.
			return (UserThemeRestHandler.deleteUserRessources(deleteRequests, sessionId));
		} catch (Exception e) {
			ServerLog.logError(this, "deleteUserRessources", "Error deleting user resources", null, e);
			throw e;
		}
	}

	@GET
	@Path("/theme/{id}/config/styletype/{styletype}/{sessionid}")
	public Theme getTheme(@PathParam("id")
	String themeid, @PathParam("styletype")
	Integer styleType, @PathParam("sessionid")
	String sessionId, @QueryParam(value = "stylecolumn")
	String styleColumn, @QueryParam(value = "startcolor")
	String startcolor, @QueryParam(value = "endcolor")
	String endcolor, @QueryParam(value = "gradientsteps")
	Integer gradientSteps, @QueryParam(value = "labelcolumn")
	String labelColumn) throws Exception {
		try {
			// Query parameters are optional and arrive as null when absent, including
			// gradientSteps; styleType comes from a path segment that must convert to an Integer
			// before this method runs.
			return UserThemeRestHandler.getTheme(themeid, styleType, sessionId, styleColumn, startcolor, endcolor, gradientSteps, labelColumn);
		} catch (Exception e) {
			ServerLog.logError(this, "getTheme", "Error generating user theme: '" + themeid + "'", null, e);
			throw e;
		}
	}

	@GET
	@Path("/test/nativearray")
	public DeleteRequest[] getArray() throws Exception {
		try {
			ArrayList<DeleteRequest> al = new ArrayList<DeleteRequest>(3);
			for (int i = 0; i < 3; i++) {
				DeleteRequest deleteRequest = new DeleteRequest();
				// Traced: i = 0 gives DATASOURCE with id "0", while i = 1 and i = 2 give THEME
				// with ids "1" and "2".
				deleteRequest.ressourcetype = (i == 0 ? DeleteRequest.UserdataRessource.DATASOURCE : DeleteRequest.UserdataRessource.THEME);
				deleteRequest.id = "" + i;
				al.add(deleteRequest);
			}
			// Passing an array of exactly size() elements lets toArray fill it in place instead of
			// allocating another one.
			return al.toArray(new DeleteRequest[al.size()]);
		} catch (Exception e) {
			ServerLog.logError(this, "getArray", "Error getting array", null, e);
			throw e;
		}
	}

	@GET
	@Path("/test/arraylist")
	public ArrayList<DeleteRequest> getArrayList() throws Exception {
		try {
			ArrayList<DeleteRequest> al = new ArrayList<DeleteRequest>(3);
			for (int i = 0; i < 3; i++) {
				DeleteRequest deleteRequest = new DeleteRequest();
				deleteRequest.ressourcetype = (i == 0 ? DeleteRequest.UserdataRessource.DATASOURCE : DeleteRequest.UserdataRessource.THEME);
				deleteRequest.id = "" + i;
				al.add(deleteRequest);
			}
			// Holds the same three entries as the array path, returned as the list itself.
			return al;
		} catch (Exception e) {
			ServerLog.logError(this, "getArrayList", "Error getting array list", null, e);
			throw e;
		}
	}

}
