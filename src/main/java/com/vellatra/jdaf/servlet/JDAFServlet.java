package com.vellatra.jdaf.servlet;

import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.session.client.SessionFacade;
import com.vellatra.jdaf.session.client.SessionPool;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class of the servlets that answer with JDAF requests. For each HTTP request it runs
 * preHook, allocates a pooled JDAF session and calls doGet or doPost of the subclass with it;
 * an error is counted in the ServletStats and answered by createErrorPage.
 */
public abstract class JDAFServlet extends AbstractJDAFServlet {

    private static final long serialVersionUID = 1L;

    /**
     * @param config The servlet configuration.
     * @param param The parameters of the application.
     * @param serverConfigFile Parameter file of the handler side (3-tier), or null; it is given
     *            to the session pool.
     */
    public void init(ServletConfig config, JDAFParam param, String serverConfigFile) throws ServletException {
        super.init(config, param);
        try {
            getSessionPool().setServerConfigFile(serverConfigFile);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Called before the session is allocated.
     *
     * @return false if the request has been answered and nothing more is to be done.
     */
    protected boolean preHook(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return true;
    }

    /**
     * The session pool of the application.
     */
    public SessionPool getSessionPool() throws Exception {
        return SessionPool.getInstance();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response, false);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response, true);
    }

    /**
     * Answers a GET request.
     *
     * @param options Error page options (jdaf.error.contenttype, jdaf.error.xslt) the handling
     *            can set for createErrorPage.
     */
    public abstract void doGet(SessionFacade jdafSession, HttpServletRequest request, HttpServletResponse response,
            Hashtable options) throws Exception;

    /**
     * Answers a POST request (see doGet).
     */
    public abstract void doPost(SessionFacade jdafSession, HttpServletRequest request, HttpServletResponse response,
            Hashtable options) throws Exception;

    protected void process(HttpServletRequest request, HttpServletResponse response, boolean post) {
        long startTime = System.currentTimeMillis();
        Hashtable options = new Hashtable();
        SessionPool pool = null;
        int sessionId = -1;
        boolean error = false;
        try {
            if (!preHook(request, response))
                return;
            pool = getSessionPool();
            sessionId = pool.allocatePooledSession();
            SessionFacade session = pool.getPooledSession(sessionId);
            if (post)
                doPost(session, request, response, options);
            else
                doGet(session, request, response, options);
        } catch (Throwable e) {
            error = true;
            ServletStats stats = getServletStats();
            if (stats != null)
                stats.updateError(e.getClass().getName(), System.currentTimeMillis() - startTime);
            createErrorPage(response, request, e, options);
        } finally {
            ServletStats stats = getServletStats();
            if (stats != null)
                stats.update(System.currentTimeMillis() - startTime);
            if (pool != null) {
                JDAFParam p = getParameters();
                if (error && p != null && p.getLocalBooleanValue(JDAFParam.DISCONNECTONERROR))
                    pool.disconnectAndRemovePooledSession(sessionId);
                else
                    pool.freePooledSession(sessionId);
            }
            showElapsed(startTime);
        }
    }
}
