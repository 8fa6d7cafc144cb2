/*
 * Turns any exception escaping a resource into a response whose body is an ExceptionMessage and
 * whose content type follows the request's Accept header. A WebApplicationException keeps the
 * status of its own response. Any other exception becomes 500 and is written to both the class
 * logger and the server log.
 */
package com.tormeria.spatialmap.rest;

import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.tormeria.spatialmap.rest.exception.ExceptionMessage;

import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps every exception within a resource to a response. This mapper provides handling for both, checked and
 * unchecked exceptions.
 */
@Provider
public class RestExceptionMapper
				implements ExceptionMapper<Exception> {
	
	private static final JdafLogger logger = new JdafLogger(RestExceptionMapper.class);
	
	/**
	 * Injected request headers, which getMediaType reads to choose the media type of the error
	 * body.
	 */
	@Context
	private HttpHeaders headers;
	
	@Override
	public Response toResponse(Exception ex) {
		
		int status;
		
		if (ex instanceof WebApplicationException) {
			status = ((WebApplicationException) ex).getResponse().getStatus();
		} else {
			status = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
		}
		
		ExceptionMessage sm = new ExceptionMessage(ex, status);
		
		if (!(ex instanceof WebApplicationException) && (status != Response.Status.SERVICE_UNAVAILABLE.getStatusCode())) {
			logger.error("REST: " + ex.getMessage(), ex);
			ServerLog.logError(this, null, "Error", "System error '" + ex + "'", ex);
		}
		
		return Response.status(sm.getHttpStatus()).entity(sm).type(getMediaType(headers)).build();
	}
	
	/**
	 * With Accept "application/xml, application/json", the XML type is stored first, then the JSON
	 * one replaces it and ends the loop. With only "text/html", the result stays null and falls
	 * back to JSON with UTF-8. The matching entry is returned as written, including any
	 * parameters.
	 */
	static String getMediaType(HttpHeaders headers) {
		
		// Prefers an accepted JSON media type, then an accepted XML one, and defaults to JSON
		
		String mediaType = null;
		
		List<MediaType> acceptableMediaTypes = headers.getAcceptableMediaTypes();
		
		for (MediaType mt : acceptableMediaTypes) {
			if (mt.toString().contains(MediaType.APPLICATION_XML)) {
				mediaType = mt.toString();
			}
			if (mt.toString().contains(MediaType.APPLICATION_JSON)) {
				mediaType = mt.toString();
				break;
			}
		}
		
		if (mediaType == null) {
			mediaType = MediaType.APPLICATION_JSON + "; charset=UTF-8";
		}
		
		return mediaType;
	}
	
}
