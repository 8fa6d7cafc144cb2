package com.vellatra.jdaf.servlet;

import com.vellatra.jdaf.session.client.SessionPool;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

/**
 * The JDAF resources an application's servlets share through their servlet context.
 */
public class JDAFServletContext {

    protected ServletContext servletContext;

    public JDAFServletContext(HttpServlet servlet) throws Exception {
        servletContext = servlet.getServletContext();
    }

    /**
     * The servlet statistics of the application, created on first use.
     */
    public ServletStats getStats() {
        synchronized (servletContext) {
            ServletStats stats = (ServletStats) servletContext.getAttribute(AbstractJDAFServlet.STATS);
            if (stats == null) {
                stats = new ServletStats();
                servletContext.setAttribute(AbstractJDAFServlet.STATS, stats);
            }
            return stats;
        }
    }

    /**
     * The session pool of the application.
     */
    public SessionPool getSessionPool() throws Exception {
        return SessionPool.getInstance();
    }
}
