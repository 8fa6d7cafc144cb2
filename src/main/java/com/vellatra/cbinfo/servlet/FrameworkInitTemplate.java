/*
 * Initialises the shared global resources when the container starts the servlet, and offers
 * helpers that run a request on a pooled session and check admin access. init stores the canonical
 * root of the web application, and it deploys modules and reloads only while the resources report
 * not ok. Any failure becomes a ServletException, so the servlet does not start. checkLogin reads
 * the configured admin login and token and accepts either a matching login parameter or a matching
 * token cookie.
 */
package com.vellatra.cbinfo.servlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.Request;
import com.vellatra.jdaf.session.client.SessionFacade;
import com.vellatra.jdaf.session.client.SessionPool;

import java.io.File;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FrameworkInitTemplate extends HttpServlet {
	private static final String LOGIN="login";
	
	@Override
	public void init(ServletConfig config) throws ServletException{
		super.init(config);
		try{
			String dir= config.getServletContext().getRealPath("/");
			dir= (new File(dir)).getCanonicalPath(); // canonicalize
			GlobalRessources gres=GlobalRessources.getInstance();
			gres.setRootDir(dir);
			if (!gres.isOk()){
				gres.setDeployModules(true);
				gres.reloadIfNeeded();
			}
		}		
		catch (Exception e){
			//if any error occurs, fail the servlet initialization.
			throw new ServletException(e);
		}		
	}	

	private PCollection executeRequest(Request req) throws Exception{
		SessionPool pool=null;
		int sessionId=-1;
		try{
			pool=GlobalRessources.getInstance().getSessionPool();
			// The session is borrowed from the pool for this one request, and the finally block
			// returns it even when execution throws.
			sessionId=pool.allocatePooledSession();
			SessionFacade session=pool.getPooledSession(sessionId);
			Request response=session.executeRequest(req);
			return response.getOutput();
		}
		finally{
			if (pool!=null)
				pool.freePooledSession(sessionId);			
		}
	}
	
	private void checkLogin(HttpServletRequest request,HttpServletResponse response) throws Exception{
		CBInfoParam configParameters= GlobalRessources.getInstance().getCBInfoParam();
		String validLogin= configParameters.getLocalStringValue("jdaf.admin.login");
		String validToken= configParameters.getLocalStringValue("jdaf.admin.logintoken");
		String urlLogin= request.getParameter(LOGIN);
		String cookieToken= getTokenValueFromCookie(request);
		if (validLogin==null){
			Exception e = new Exception("Access not allowed");
			throw e;
		}
		if (!validLogin.equals("")){
			// The parameter is compared case-insensitively. On a match the configured token is
			// stored in a cookie, so later requests can pass the token check instead.
			if (urlLogin!=null && urlLogin.equalsIgnoreCase(validLogin)){
				Cookie cookie=new Cookie("jdaf.admin.logintoken", validToken);
				response.addCookie(cookie);				
			}
			else{
				if (cookieToken==null || !cookieToken.equals(validToken)){
					throw new Exception("Access not allowed");
				}				
			}
		}		
	}
	
	private String getTokenValueFromCookie(HttpServletRequest request){
		Cookie[] c= request.getCookies();
		String tokenValue=null;
		// The loop has no break, so if several cookies carry the token name the last one wins;
		// null is returned when there are no cookies or none match.
		for (int i=0;c!=null && i<c.length;i++){
			Cookie cookie=c[i];
			if ("jdaf.admin.logintoken".equals(cookie.getName())){
				tokenValue=cookie.getValue();
			}
		}
		return tokenValue;
	}	
	
}
