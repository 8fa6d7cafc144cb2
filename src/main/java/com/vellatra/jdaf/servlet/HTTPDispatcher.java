/*
 * Servlet that serves the JDAF protocol over HTTP POST: the body is read as one UTF-8 XML string,
 * parsed into a JDAFEnvelope, and its action is carried out on the process-wide SessionPool. The
 * same envelope, marked as a response and holding any resulting Request, is serialized back to XML
 * and written as the reply. Init configures the pool to not reuse sessions and to pass sessions
 * through, and any failure during a POST is answered with an XML error document built by the
 * inherited createErrorPage.
 */
package com.vellatra.jdaf.servlet;

import com.vellatra.jdaf.request.pub.Request;
import com.vellatra.jdaf.session.client.SessionPool;
import com.vellatra.jdaf.session.pub.JDAFEnvelope;
import com.vellatra.jdaf.xml.XmlBuilder;
import com.vellatra.jdaf.xml.XmlParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTTPDispatcher extends AbstractJDAFServlet {

    private static final long serialVersionUID = 1L;
    private static final String CONTENT_TYPE = "text/xml; charset=UTF-8"; //$NON-NLS-1$

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        showMessage("Started");
        SessionPool sessions = SessionPool.getInstance();
        sessions.setReuseSessions(false);
        sessions.setSessionPassThrough(true);
    }

    /**
     * GET is not served; the inherited HttpServlet.doGet answers with an error status.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        super.doGet(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // Clears anything buffered before the XML reply is written.
            response.reset();
            response.setContentType(CONTENT_TYPE);

            String input = getInputString(request.getInputStream());

            if (isDebug()) {
                showMessage("Input from " + getRemoteDescription(request) + " = " + input); //$NON-NLS-1$
            }

            XmlParser xmlParser = new XmlParser();
            xmlParser.parse(input);

            JDAFEnvelope env = xmlParser.getJDAFEnvelope();
            int sessionId = env.getSessionId();
            SessionPool sessions = SessionPool.getInstance();
            // The parsed envelope itself becomes the reply; only the direction, the session id on
            // connect and the request are changed below.
            env.setDirection("response"); //$NON-NLS-1$
            String action = env.getAction();
            if (isVerbose()) {
                showMessage(action + " from " + getRemoteDescription(request)); //$NON-NLS-1$
            }

            Request outputReq = null;
            Request inputReq = null;

            // connect and disconnect carry no request, so only other actions parse one from the
            // body.
            if (!(env.getAction().equalsIgnoreCase("connect") || env.getAction().equalsIgnoreCase("disconnect"))) //$NON-NLS-1$ //$NON-NLS-2$
            {
                inputReq = xmlParser.getRequest();
            }

            if (action.equalsIgnoreCase("connect")) //$NON-NLS-1$
            {
                // A new pooled session id is written into the reply; the reply carries no request.
                sessionId = sessions.allocatePooledSession(null, null);
                env.setSessionId(sessionId);
            } else if (action.equalsIgnoreCase("disconnect")) //$NON-NLS-1$
            {
                sessions.disconnectAndRemovePooledSession(sessionId);
            } else if (action.equalsIgnoreCase("prepare-request")) //$NON-NLS-1$
            {
                // Each request action runs on the session named by the envelope's id; any action
                // outside these five leaves outputReq null and the envelope is echoed without a
                // request.
                outputReq = sessions.getPooledSession(sessionId).prepareRequest(inputReq);
            } else if (action.equalsIgnoreCase("validate-request")) //$NON-NLS-1$
            {
                outputReq = sessions.getPooledSession(sessionId).validateRequest(inputReq);
            } else if (action.equalsIgnoreCase("execute-request")) //$NON-NLS-1$
            {
                outputReq = sessions.getPooledSession(sessionId).executeRequest(inputReq);
            }

            env.setRequest(outputReq);
            writeOutput(request, response, env);
        } catch (Exception e) {
            // Printed to standard error, then answered with the XML content type, which makes
            // createErrorPage send the error XML without parameters.
            e.printStackTrace();
            Hashtable options = new Hashtable();
            options.put("jdaf.error.contenttype", CONTENT_TYPE); //$NON-NLS-1$
            createErrorPage(response, request, e, options);
        }
    }

    /**
     * Fetch the raw input string from the input stream.
     *
     * @param in The input stream.
     * @return The raw input string as a string.
     * @throws Exception If any error occurred.
     */
    protected String getInputString(InputStream in) throws Exception {
        // Reads line by line and rejoins with \n, so line endings become \n and a trailing one is
        // added: a\r\nb yields a\nb\n. An empty body gives an empty string. Closing the reader
        // also closes the request stream.
        StringBuilder result = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8")); //$NON-NLS-1$
        try {
            result = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                result.append(line);
                result.append("\n");
                line = reader.readLine();
            }
        } finally {
            if (reader != null)
                reader.close();
        }
        return result.toString();
    }

    /**
     * Create the JDAF Envelope holding the results from the execution and write it to the output stream.
     * @param request The HttpServletRequest.
     * @param response The HttpServletResponse.
     * @param env The JDAFEnvelope to write.
     * @throws Exception If any error occurred.
     */
    protected void writeOutput(HttpServletRequest request, HttpServletResponse response, JDAFEnvelope env)
            throws Exception {
        // Writes raw UTF-8 bytes to match the charset in CONTENT_TYPE; the stream is closed even
        // when building the XML fails.
        DataOutputStream stream = new DataOutputStream(response.getOutputStream());
        try {
            XmlBuilder xmlBuilder = new XmlBuilder();
            xmlBuilder.setHeader(true, false, "");
            xmlBuilder.setSuppressTimestamp(true);
            String stringToClient = xmlBuilder.buildJDAFEnvelope(env);

            // Debug mode logs the full reply, as doPost logs the full input.
            if (isDebug()) {
                showMessage("Output to " + getRemoteDescription(request) + " = " + stringToClient); //$NON-NLS-1$
            }

            stream.write(stringToClient.getBytes("UTF-8")); //$NON-NLS-1$
            stream.flush();
        } finally {
            if (stream != null)
                stream.close();
        }
    }
}
