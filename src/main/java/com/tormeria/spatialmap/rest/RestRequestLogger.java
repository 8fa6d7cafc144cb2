/*
 * Times and logs every REST call with a request filter and a response filter, which share state
 * through the global running-requests registry. The request filter logs the caller and path, then
 * registers an ActivityRecord tied to the request context. The response filter finds that record
 * by the same context, logs the duration, removes it and updates request statistics keyed by
 * resource method and annotated path. Failures in either filter are printed and swallowed, so
 * logging never changes the response.
 */
package com.tormeria.spatialmap.rest;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.ActivityRecord;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.servlet.AbstractJDAFServlet;
import com.vellatra.jdaf.session.server.SessionManager;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
public class RestRequestLogger
				implements ContainerRequestFilter, ContainerResponseFilter {
				
	@Context
	private HttpServletRequest servletRequest;
	
	@Context
	private ResourceInfo resourceInfo;
	
	@Override
	public void filter(ContainerRequestContext context) throws IOException {

		ActivityRecord r = null;
		try {
			ServerLog.logHttpRequest(this, null, "Begin REST", AbstractJDAFServlet.getRemoteDescription(servletRequest));

			String path = servletRequest.getPathInfo() + "?" + requestParamString(servletRequest);
			ServerLog.logHttpRequest(this, null, "REST " + servletRequest.getMethod(), path);

			r = new ActivityRecord(context, "REST " + servletRequest.getMethod(), path);
			GlobalRessources.getInstance().getRunningHttpRequests().add(r);
		} catch (Throwable e) {
			// The record is removed again so a half-finished registration leaves no entry; r is
			// still null if the failure came before it was created.
			e.printStackTrace();

			try {
				GlobalRessources.getInstance().getRunningHttpRequests().remove(r);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

	}
	
	@Override
	public void filter(ContainerRequestContext reqContext, ContainerResponseContext respContext) throws IOException {

		try {
		ActivityRecord r = GlobalRessources.getInstance().getRunningHttpRequests().getByRequestContext(reqContext);
				// No record means the request filter registered none, so nothing is logged or
				// counted.
				if(r != null){


				ServerLog.logHttpRequest(this, null, "End REST", null, (System.currentTimeMillis() - r.getStartTime()));
						GlobalRessources.getInstance().getRunningHttpRequests().remove(r);


						// Elapsed time in seconds; for example, 1250 ms becomes 1.25.
						double elapsed = (System.currentTimeMillis() - r.getStartTime()) / 1000.0;
						long isError = 0;
						// Server errors count except 503: a status of 500 or 502 gives 1, while
						// 503 and any 4xx give 0.
						if (respContext.getStatus() >= 500 && respContext.getStatus() != 503) {
							isError = 1;
						}


						SessionManager.getInstance().updateRequestStat(getHandler(), getOperation(), elapsed, 1L, isError);
				}




		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
	}
	
	private String getHandler() {
		
		// The handler is the java name of the resource class (for example LayerRest) plus the java name of the resource method (for example getImage)
		
		return resourceInfo.getResourceClass().getSimpleName() + "/" + resourceInfo.getResourceMethod().getName();
	}
	
	private String getOperation() {

		// The operation is build from the http-method plus the annotated path

		String result = "" + servletRequest.getMethod() + " ...";
		result = result + getPathAnnotation(resourceInfo.getResourceClass().getAnnotations()) + getPathAnnotation(resourceInfo.getResourceMethod().getAnnotations());

		return result;
	}

	private static String getPathAnnotation(Annotation[] annotations) {

		for (Annotation annotation : annotations) {

			// The path value is taken from the string representation of the annotation

			if (annotation.toString().startsWith("@javax.ws.rs.Path(value=")) {
				// Offset 24 is the length of the prefix "@javax.ws.rs.Path(value=", and the
				// closing parenthesis at the end is dropped as well.
				return "" + annotation.toString().substring(24, annotation.toString().length() - 1);
			}

		}

		return "";
	}

	/**
	 * Keeps only the last value of each parameter and ends every pair with "&", so a=1&a=2&b=3
	 * yields "a=2&b=3&". A name with no values contributes "name=" with no separator.
	 */
	public static String requestParamString(HttpServletRequest servletRequest) {
		StringBuilder sb = new StringBuilder();
		Enumeration<String> parameterNames = servletRequest.getParameterNames();

		while (parameterNames.hasMoreElements()) {
			String paramName = parameterNames.nextElement();
			String[] paramValues = servletRequest.getParameterValues(paramName);

			sb.append(paramName + "=");
			if (paramValues.length > 0) {
				sb.append(paramValues[paramValues.length - 1] + "&");
			}

		}

		return sb.toString();
	}



	
}
