/*
 * Renders a map of a given extent using parameters given as key=value arguments and returns the
 * URL of the image. evaluateString collects the profile, the extent and the extra arguments into
 * one parameter row, and creates a session only if no sessionid argument was supplied. It runs a
 * single get-map-data request through the current session's request manager and returns the img
 * column of its output. Any session it created is removed in the finally block.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.SessionManager;
import com.vellatra.jdaf.session.server.SessionState;

public class CreateMapFromExtent2 extends AbstractCreateMap {
    
    public CreateMapFromExtent2() {
        super();
        name = "CreateMapFromExtent2";
    }

    public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {

        // At least four arguments are required, so besides profile and extent at least two
        // key=value arguments must be passed.
        if (parm.length < 4) throw new ExprException(
                "Error in function '" + name + "'. " +
                "Wrong number of arguments. " +
                "Usage: profile, extent, parm1, parm2, parm3, ..."
        );
        
        String sessionId = null;
        
        try {


            SessionState jdafSessionState = SessionManager.getInstance().getCurrentSessionState();
            
            URLParam p = new URLParam();
            p.set("map_legend_status", "off");
            p.set("map_scalebar_status", "off");
            p.set("map_reference_status", "off");

            p.set("profile", getParm(parm,0,""));
            p.set("mapext", getParm(parm,1,""));
            
            // Split without a limit drops trailing empty strings, so "a" and "a=" both set a to
            // null, "a=b=c" sets a to b, and "=x" sets the empty key to x. A non-String argument
            // throws ClassCastException.
            for (int i=2;i<parm.length;i++) {
                String s = (String) parm[i];
                String s2[] = s.split("=");
                
                if ((s2!=null) && (s2.length>0)) {
                    String key = s2[0];
                    String value = null;
                    if (s2.length>1) {
                        value = s2[1];
                    }
                    
                    p.set(key,value);

                }
            }
            


            // Create new session (if not supplied)
            if ((p.getString("sessionid")==null) || (p.getString("sessionid").equals(""))) {
                // sessionId stays null when the caller supplied a sessionid argument, so only a
                // session created here is removed at the end.
                CBInfoServerSession ses = CBInfoSessionManager.getInstance().createSession(new CBInfoServerSession(), false);
                sessionId = ses.getSessionId();
                p.set("sessionid", sessionId);
            }            
            Row row = p.toRow();
            

            // Executed directly rather than inside a composite, so the output is read from req
            // itself.
            SimpleRequest req = new SimpleRequest("map", "get-map-data");
            req.setName("MapRequest");
            req.setInput(row);
            jdafSessionState.getRequestManager().execute(req, null);

            
            PCollection out = null;
            out = req.getOutput();
            
            String imgUrl = null;
            // A missing or non-row output gives null.
            if ((out != null) && (out != null) && (out.isRow())) {
                imgUrl = ((Row) out).column("img").toString();
            }

            return imgUrl;
            
        } catch (Exception e) {
            // Any failure is rethrown as ExprException code 3 carrying the original exception's
            // text.
            throw new ExprException(3, "Error in function '" + name + "'. " + e);
        } finally {
            // Removal errors are swallowed, so they never replace the returned URL or the
            // ExprException thrown above.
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
