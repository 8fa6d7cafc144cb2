/*
 * Renders a map with a dynamic layer built from a datasource command and returns the URL of the
 * image. evaluateString turns the four fixed arguments and any extra key=value arguments into one
 * parameter row and makes sure the row carries a session id. It then runs two requests in one
 * composite through the current session's request manager: one adds the dynamic layer and one
 * fetches the map data. The result is the img column of the map request's output. A session
 * created here is removed in the finally block, whether or not the call succeeded.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.CompositeRequest;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.SessionManager;
import com.vellatra.jdaf.session.server.SessionState;

public class CreateMapFromDatasource2 extends AbstractCreateMap {

    /**
     * Number of fixed positional arguments: profile, dynamiclayer, datasource and command. Extra
     * arguments start at this index.
     */
    private static final int PARM_COUNT = 4; 
    
    public CreateMapFromDatasource2() {
        name = "CreateMapFromDatasource2";
    }


    public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {

        // Fewer than four arguments fails before any session is touched.
        if (parm.length < PARM_COUNT) throw new ExprException(
                "Error in function '" + name + "'. " +
                "Wrong number of arguments. " +
                "Usage: profile, dynamiclayer, datasource, command, parm1, parm2, parm3, ..."
        );
        String sessionId = null;
        
        try {

            SessionState jdafSessionState = SessionManager.getInstance().getCurrentSessionState();
            
            URLParam p = new URLParam();
            // Legend, scalebar and reference are set first, so extra arguments with the same keys
            // are set after them.
            p.set("map_legend_status", "off");
            p.set("map_scalebar_status", "off");
            p.set("map_reference_status", "off");
            
            p.set("profile", getParm(parm,0,""));
            p.set("dynamiclayer", getParm(parm,1,""));
            p.set("datasource", getParm(parm,2,""));
            p.set("command", getParm(parm,3,""));
            
            // An extra argument without a value, "a" or "a=", sets a to "". "a=b=c" sets a to b.
            for (int i=PARM_COUNT;i<parm.length;i++) {
                String s = (String) parm[i];
                // The -1 limit keeps trailing empty strings, so "a=" splits to ["a", ""]. A
                // non-String argument throws ClassCastException, which ends as ExprException.
                String s2[] = s.split("=", -1);
                p.set(s2[0], s2.length > 1 ? s2[1] : "");
            }

            
            // Create new session (if not supplied)
            if ((p.getString("sessionid")==null) || (p.getString("sessionid").equals(""))) {
                // A session is created only when no sessionid argument was given. Otherwise
                // sessionId stays null, which tells the finally block not to remove anything.
                CBInfoServerSession ses = CBInfoSessionManager.getInstance().createSession(new CBInfoServerSession(), false);
                sessionId = ses.getSessionId();
                p.set("sessionid", sessionId);
            }            
            // The same row is the input of both requests, so the layer request and the map request
            // carry the same session id.
            Row row = p.toRow();
            
            CompositeRequest compReq = new CompositeRequest(0);
            compReq.setName("composite");
            
            // Added to the composite ahead of the map request.
            SimpleRequest req = new SimpleRequest("session", "add-dynamiclayer-from-datasource");
            req.setInput(row);
            compReq.add(req);

            SimpleRequest req1 = new SimpleRequest("map", "get-map-data");
            // This name is used to look up the output from the composite after execution.
            req1.setName("MapRequest");
            req1.setInput(row);
            compReq.add(req1);
            
            jdafSessionState.getRequestManager().execute(compReq, null);

            
            PCollection out = null;
            out = compReq.getRequest("MapRequest").getOutput();
            
            String imgUrl = null;
            // If the output is missing or is not a row, the function returns null instead of
            // failing.
            if ((out != null) && (out != null) && (out.isRow())) {
                imgUrl = ((Row) out).column("img").toString();
            }

            return imgUrl;
            
        } catch (Exception e) {
            // Any failure, including a failed request, is rethrown as ExprException code 3
            // carrying the original exception's text.
            throw new ExprException(3, "Error in function '" + name + "'. " + e);
        } finally {
            // Removes only a session created in this call; a caller-supplied session is left in
            // place. Errors while removing are ignored, so they cannot replace the result or the
            // exception already thrown.
            if (sessionId != null) {
                try {
                    CBInfoSessionManager.getInstance().removeSession(sessionId);
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
        
    }



}
