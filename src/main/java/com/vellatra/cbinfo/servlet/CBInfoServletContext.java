/*
 * Keeps one CBInfoServletContext per web application in a servlet-context attribute and routes
 * session pool access to the GlobalRessources singleton, so every servlet uses the global pool.
 */
package com.vellatra.cbinfo.servlet;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.servlet.JDAFServletContext;
import com.vellatra.jdaf.session.client.SessionPool;

import javax.servlet.http.HttpServlet;

/**
 * Servlet context for CBInfo applications.
 */
public class CBInfoServletContext extends JDAFServletContext{
	
	public static final String CBINFOCONTEXT = "cbinfo.servletcontext";
	
	/**
	 * Synchronized so that concurrent first calls create and store only one instance; getStats
	 * runs once, right after creation.
	 */
	public synchronized static CBInfoServletContext getInstance(HttpServlet servlet) throws Exception{
		CBInfoServletContext context = (CBInfoServletContext)servlet.getServletContext().getAttribute(CBINFOCONTEXT);
		if( context == null ){
			context = new CBInfoServletContext(servlet);
			servlet.getServletContext().setAttribute(CBINFOCONTEXT, context);
			context.getStats();
		}
		return context;
	}
	
	public CBInfoServletContext(HttpServlet servlet) throws Exception{
		super(servlet);
	}	
	
	/**
	 * Gets the global session pool
	 * @see com.vellatra.cbinfo.global.GlobalRessources#getSessionPool 
	 */
	@Override
	public SessionPool getSessionPool() throws Exception{
		return GlobalRessources.getInstance().getSessionPool();
	}
}
