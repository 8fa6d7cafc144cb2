/*
 * Base servlet that shares setup, logging and error-page output among JDAF servlets. The
 * two-argument init installs one ServletStats object in the servlet context, derives the simple
 * class name used in log prefixes, and may set the JDAFFactory class name from the given
 * parameters. Message helpers write through a static logger and, except showAlways, only when
 * isVerbose is true. Configuration is read from the JDAFParam singleton via getParameters, and
 * createErrorPage picks XSLT-transformed, XML, HTML or plain-text error output by content type,
 * falling back to a fixed HTML page on any failure.
 */
package com.vellatra.jdaf.servlet;

import com.vellatra.cbinfo.servlet.adminservlet.HtmlUtils;
import com.vellatra.cbinfo.servlet.adminservlet.XmlUtils;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.session.server.JDAFFactory;
import com.vellatra.jdaf.xml.XMLTools;
import com.vellatra.jdaf.xml.XSLProcessor;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Templates;

import org.w3c.dom.Document;

public abstract class AbstractJDAFServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final JdafLogger logger = new JdafLogger(AbstractJDAFServlet.class);
    private static final String CONTENT_TYPE = "text/html; charset=UTF-8"; //$NON-NLS-1$

    /**
     * Servlet-context attribute name under which the shared ServletStats is stored and read back
     * by getServletStats.
     */
    protected static final String STATS = "jdaf.stats"; //$NON-NLS-1$
    /**
     * Simple class name and three log prefixes built from it during the two-argument init; they
     * stay empty until then.
     */
    String className = ""; //$NON-NLS-1$
    String elapsedText = ""; //$NON-NLS-1$
    String errorText = ""; //$NON-NLS-1$
    String messageText = ""; //$NON-NLS-1$

    public void init(ServletConfig config, JDAFParam param) throws ServletException {
        super.init(config);

        // Only the first servlet to run this in a context installs the ServletStats; later ones
        // keep the existing object.
        if (getServletContext().getAttribute(STATS) == null)
            getServletContext().setAttribute(STATS, new ServletStats());

        className = getClass().getName();
        // Scans backwards for the last dot, e.g. com.vellatra.jdaf.servlet.HTTPDispatcher gives
        // HTTPDispatcher; a name without a dot is kept whole.
        for (int i = className.length() - 1; i > 0; i--) {
            if (className.charAt(i) == '.') {
                className = className.substring(i + 1);
                break;
            }
        }
        // With that name the prefixes read, for example, '[HTTPDispatcher] Elapsed ' and
        // '[HTTPDispatcher] Error '.
        elapsedText = "[" + className + "]" + " Elapsed "; //$NON-NLS-1$
        errorText = "[" + className + "]" + " Error "; //$NON-NLS-1$
        messageText = "[" + className + "]" + " "; //$NON-NLS-1$

        // Runs after the prefixes are set because it may log through showMessage.
        initContextParam(param);
    }

    /**
     * Sets the JDAFFactory class name only while getParameters returns null; in that case
     * isVerbose normally returns true as well, so the chosen factory is logged. Any failure is
     * logged and init still completes.
     */
    private void initContextParam(JDAFParam param) {
        JDAFParam p = getParameters();
        if (p == null) {
            try {
                String factory = param.getLocalStringValue("jdaf.factory");
                JDAFFactory.setFactoryClassName(factory);
                if (isVerbose())
                    showMessage("Using JDAFFactory '" + factory + "'");
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Prefers a non-empty X-Forwarded-For header over the socket address and appends a non-empty
     * User-Agent in parentheses, giving 'address (agent)'; the header value is used as sent.
     */
    public static String getRemoteDescription(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder(128);
        String userAgent = request.getHeader("User-Agent"); //$NON-NLS-1$
        String forwardedFor = request.getHeader("X-Forwarded-For"); //$NON-NLS-1$
        if (forwardedFor != null && !forwardedFor.equals("")) //$NON-NLS-1$
            sb.append(forwardedFor);
        else
            sb.append(request.getRemoteAddr());
        if (userAgent != null && !userAgent.equals("")) //$NON-NLS-1$
            sb.append(" (" + userAgent + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        return sb.toString();
    }

    /**
     * Print elapsed time for current connection
     *
     * @param startTime The start time in millis.
     */
    protected void showElapsed(long startTime) {
        if (isVerbose()) {
            // Elapsed milliseconds divided by 1000.0, so a start 1500 ms ago logs '1.5 sec.'.
            String msg = ((System.currentTimeMillis() - startTime) / 1000.0) + " sec."; //$NON-NLS-1$
            logger.verbose(elapsedText + msg);
        }
    }

    /**
     * Print elapsed time for current task
     *
     * @param text The text to show.
     * @param startTime The start time in millis.
     */
    public void showElapsed(String text, long startTime) {
        if (isVerbose()) {
            // Quotes the task text before the time, e.g. 'load' 0.25 sec.
            text = "'" + text + "' " + ((System.currentTimeMillis() - startTime) / 1000.0) + " sec."; //$NON-NLS-1$
            logger.verbose(elapsedText + text);
        }
    }

    /**
     * Always show message.
     *
     * @param text The text to show.
     */
    public void showAlways(String text) {
        // Unlike the other helpers, logs at info level whatever isVerbose says.
        String msg = messageText + text;
        logger.info(msg);
    }

    /**
     * Show http request.
     *
     * @param text The text to show.
     */
    public void showHttpRequest(String text) {
        if (isVerbose()) {
            String msg = messageText + text;
            logger.verbose(msg);
        }
    }

    /**
     * Show message.
     *
     * @param text The text to show.
     */
    public void showMessage(String text) {
        if (isVerbose()) {
            String msg = messageText + text;
            logger.verbose(msg);
        }
    }

    protected void createErrorPage(HttpServletResponse response, HttpServletRequest request, Throwable e,
            Hashtable options) {
        try {
            // Fetch configured content type and XSLT file name
            String contentType = geUrlParameterOrDefault(options, "jdaf.error.contenttype");
            String xsltFileName = geUrlParameterOrDefault(options, "jdaf.error.xslt");

            // Reset page and add content type, if requested
            if (contentType != null && !"".equals(contentType)) {
                // The buffer is cleared and the type replaced only when a non-empty content type
                // is found; otherwise earlier output and headers stay.
                response.reset();
                response.setContentType(contentType);
            }

            // Should we use XSLT on the output?
            if (xsltFileName != null && !xsltFileName.equals("") && (contentType == null || contentType.toLowerCase().indexOf("xml") < 0)) {
                Document xsltDoc = XSLProcessor.buildDocument(xsltFileName);
                Templates xslt = XSLProcessor.createTemplates(xsltDoc);
                String errorXML = createErrorXML(e, true);
                Document errorDoc = XMLTools.createDomDocument(errorXML);
                URLParam inputParameters = new URLParam(request.getQueryString());
                String result = XSLProcessor.transform(errorDoc, xslt, inputParameters.getProperties());
                response.getWriter().println(result);

            // Is just XML requested?
            } else if (contentType != null && contentType.toLowerCase().indexOf("xml") >= 0) {
                String errorXML = createErrorXML(e, false);
                response.getWriter().println(errorXML);

            // Is just HTML requested?
            } else if (contentType != null && contentType.toLowerCase().indexOf("html") >= 0) {
                createSimpleErrorPage(response, e);
            } else {
                // Reached when no content type is set, or one mentioning neither xml nor html, and
                // the XSLT branch did not apply.
                response.getWriter().println("Error: " + e.getMessage());
            }
        } catch (Exception e2) {
            // Any failure in the steps above, including a null parameter set, falls back to the
            // fixed HTML page.
            createSimpleErrorPage(response, e);
        }
    }

    /**
     * An options entry wins even when it is an empty string, which then switches the matching
     * feature off; only a missing entry reads the configured value.
     */
    private String geUrlParameterOrDefault(Hashtable options, String name) {
        String value = (String) options.get(name);
        if (value == null) {
            value = getParameters().getLocalStringValue(name);
        }
        return value;
    }

    /**
     * Logs the error, then replaces any buffered output with a self-contained HTML page. If reset
     * or getWriter fails, for example on an already committed response, the failure is only logged
     * and nothing is written.
     */
    protected void createSimpleErrorPage(HttpServletResponse response, Throwable e) {
        logger.error(e);
        PrintWriter out = null;
        try {
            response.reset();
            response.setContentType(CONTENT_TYPE);
            out = response.getWriter();
        } catch (Exception e2) {
            logger.error(e2);
        }
        if (out != null) {
            out.println("<html>"); //$NON-NLS-1$
            out.println("<head>"); //$NON-NLS-1$
            out.println("<style type=\"text/css\">"); //$NON-NLS-1$
            out.println("body {"); //$NON-NLS-1$
            out.println("    font-size: 10pt;"); //$NON-NLS-1$
            out.println("    font-family: Arial, Verdana, Geneva, Helvetica, sans-serif;"); //$NON-NLS-1$
            out.println("    font-weight: bold;"); //$NON-NLS-1$
            out.println("    color : #000000;"); //$NON-NLS-1$
            out.println("    text-align: left;"); //$NON-NLS-1$
            out.println("    background-color : #F0F0F0;"); //$NON-NLS-1$
            out.println("}"); //$NON-NLS-1$
            out.println(".st {"); //$NON-NLS-1$
            out.println("    font-size: 8pt;"); //$NON-NLS-1$
            out.println("    font-family: Arial, Verdana, Geneva, Helvetica, sans-serif;"); //$NON-NLS-1$
            out.println("    font-weight: normal;"); //$NON-NLS-1$
            out.println("    color : #000000;"); //$NON-NLS-1$
            out.println("    text-align: left;"); //$NON-NLS-1$
            out.println("    background-color : #F0F0F0;"); //$NON-NLS-1$
            // Keeps the stack trace hidden until the button below makes the div visible.
            out.println("    visibility : hidden;"); //$NON-NLS-1$
            out.println("}"); //$NON-NLS-1$
            out.println("</style>"); //$NON-NLS-1$
            out.println("</head>"); //$NON-NLS-1$
            out.println("<body>"); //$NON-NLS-1$
            // The exception text and each stack line are HTML-escaped before output.
            out.println("<hr><p><h3>Error in " + className + ". The following error occurred:</h3><br/><p><h2>" + HtmlUtils.htmlescape(e.toString()) + "</h2></p><p><h3>Press the button below to view a stack trace</h3></p>");
            out.println("<p><button onclick=\"document.getElementById('st').style.visibility = 'visible';\">Stacktrace &gt;&gt;</button></p><div class=\"st\" id=\"st\"><pre>");
            for (int i = 0; (e.getStackTrace() != null) && (i < e.getStackTrace().length); i++) {
                out.println(HtmlUtils.htmlescape(e.getStackTrace()[i].toString()));
            }
            out.println("</pre><br/></div>");
            out.println("</body>"); //$NON-NLS-1$
            out.println("</html>"); //$NON-NLS-1$

        }
    }

    /**
     * Builds the error XML by string concatenation: servlet name, optional parameter list,
     * exception class, message and one line element per stack frame. The parameters element
     * appears whenever parameters exist, but it stays empty unless showParameters is true.
     */
    protected String createErrorXML(Throwable e, boolean showParameters) {
        JDAFParam p = getParameters();
        getServletContext();

        StringBuilder sb = new StringBuilder();

        sb.append("<?xml version='1.0' encoding='ISO-8859-1'?>\n");  //$NON-NLS-1$

        sb.append("<error>\n<servlet>"); //$NON-NLS-1$
        sb.append(HtmlUtils.htmlescape(className));
        sb.append("</servlet>\n"); //$NON-NLS-1$

        if (p != null) {
            sb.append("<parameters>\n"); //$NON-NLS-1$
            Vector names = p.getLocalNames();
            for (int i = 0; i < names.size(); i++) {
                String name = (String) names.get(i);
                if (showParameters) {
                    String value = p.getLocalStringValue(name);
                    // Names whose value is null are left out.
                    if (value != null) {
                        sb.append("<param name=\""); //$NON-NLS-1$
                        sb.append(XmlUtils.attrescape(name));
                        sb.append("\" value=\""); //$NON-NLS-1$
                        sb.append(XmlUtils.attrescape(value));
                        sb.append("\"/>\n"); //$NON-NLS-1$
                    }
                }
            }
            sb.append("</parameters>\n"); //$NON-NLS-1$
        }

        sb.append("<exception>\n");  //$NON-NLS-1$
        sb.append(e.getClass().getName());
        sb.append("</exception><message><![CDATA[");  //$NON-NLS-1$
        // Message and stack lines sit in CDATA sections, so they are appended without escaping.
        sb.append(e.getMessage());
        sb.append("]]></message><stacktrace>");  //$NON-NLS-1$
        for (int i = 0; (e.getStackTrace() != null) && (i < e.getStackTrace().length); i++) {
            sb.append("<line><![CDATA[");  //$NON-NLS-1$
            sb.append(e.getStackTrace()[i]);
            sb.append("]]></line>");  //$NON-NLS-1$
        }
        sb.append("</stacktrace>");  //$NON-NLS-1$

        sb.append("</error>");  //$NON-NLS-1$

        return sb.toString();
    }

    /**
     * Returns if servlet is set as verbose.
     *
     * @return if servlet is set as verbose.
     */
    public boolean isVerbose() {
        // With no parameter set, both verbose and debug default to true.
        if (getParameters() == null)
            return true;
        return getParameters().getLocalBooleanValue("jdaf.verbose"); //$NON-NLS-1$
    }

    /**
     * Returns if servlet is in debug mode.
     *
     * @return if servlet is in debug mode.
     */
    public boolean isDebug() {
        if (getParameters() == null)
            return true;
        return getParameters().getLocalBooleanValue("jdaf.debug"); //$NON-NLS-1$
    }

    /**
     * Returns the servlet parameters.
     *
     * @return The paramemeters.
     */
    public JDAFParam getParameters() {
        JDAFParam.getInstance();
        return JDAFParam.getInstance();
    }

    /**
     * Returns the ServletStats for the application.
     *
     * @return The ServletStats for the application.
     */
    public ServletStats getServletStats() {
        // Returns the shared object stored under STATS, which is null if no servlet has installed
        // one.
        if (getServletContext() != null)
            return (ServletStats) getServletContext().getAttribute(STATS);
        return null;
    }
}
