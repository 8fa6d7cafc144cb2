/*
 * Exposes user-data operations as JSON endpoints, each delegating to a static handler method and
 * returning its result directly as the body. Every method logs a failure to the server log under
 * its own operation name, naming the datasource where known. It then rethrows the exception
 * unchanged so the exception mapper builds the error response.
 */
package com.tormeria.spatialmap.rest;

import com.vellatra.cbinfo.request.server.userdata.DsColumnMetadata;
import com.vellatra.cbinfo.request.server.userdata.UserDataRestHandler;
import com.vellatra.cbinfo.request.server.usertheme.DeleteRequest;
import com.vellatra.cbinfo.request.server.usertheme.UserThemeRestHandler;
import com.vellatra.jdaf.log.server.ServerLog;

import java.util.ArrayList;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("userdata")
@Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
public class UserDataRest {

    @GET
    @Path("/datasource/{datasourceid}/columnmetadata")
    public ArrayList<DsColumnMetadata> getColumnMetadata(
            @PathParam("datasourceid") String datasourceId) throws Exception{

        try{
            return UserDataRestHandler.getColumnMetadata(datasourceId);

        } catch (Exception e){
            ServerLog.logError(this, "getColumnMetadata", "Error getting column metadata for datasource: '" + datasourceId +"'", null, e);
            throw e;
        }
    }

    /**
     * PUT with no body; both identifiers come from the path, and the handler's Boolean result
     * becomes the JSON body.
     */
    @PUT
    @Path("/datasource/{datasourceid}/makepersistent/{sessionid}")
    public Boolean makePersistent(
            @PathParam("datasourceid") String datasourceId,
            @PathParam("sessionid") String sessionId) throws Exception{

        try{
            return UserDataRestHandler.makePersistent(datasourceId, sessionId);

        } catch (Exception e){
            ServerLog.logError(this, "makePersistent", "Error making user datasource persistent: '" + datasourceId +"'", null, e);
            throw e;
        }
    }

    /**
     * The DeleteRequest array is read from the JSON request body and passed, with the session id,
     * to the user-theme handler rather than the user-data one.
     */
    @DELETE
    @Path("/datasources/{sessionid}")
    @Consumes(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Boolean deleteUserRessources(@PathParam("id") String themeid, DeleteRequest[] deleteRequests, @PathParam("sessionid") String sessionId) throws Exception {

        try {
            return UserThemeRestHandler.deleteUserRessources(deleteRequests, sessionId);
        } catch (Exception e){
            ServerLog.logError(this, "deleteUserRessources", "Error deleting user resources", null, e);
            throw e;
        }
    }

}
