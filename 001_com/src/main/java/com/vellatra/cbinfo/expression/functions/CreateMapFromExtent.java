/*
 * Renders a map of a given extent for a profile and returns the URL of the image. evaluateString
 * always creates a fresh session and sends one get-map-data request inside a composite through the
 * current session's request manager. It then removes that session and reads the img column of the
 * request's output.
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

public class CreateMapFromExtent extends AbstractCreateMap {
    
    public CreateMapFromExtent() {
        super();
        name = "CreateMapFromExtent";
    }

    public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {

        // Profile and extent are required. Layers defaults to an empty string and the map size to
        // 125+125, so a call with two arguments renders with map_size 125+125.
        if (parm.length < 2) throw new ExprException(
                "Error in function '" + name + "'. " +
                "Wrong number of arguments. " +
                "Usage: profile, extent [,layers [,mapsize]]"
        );
        
        try {

            
            String profile = getParm(parm,0,"");
            String extent  = getParm(parm,1,"");
            String layers  = getParm(parm,2,"");
            String mapSize = getParm(parm,3,"125+125");

            SessionState jdafSessionState = SessionManager.getInstance().getCurrentSessionState();
            
            // Create new session
            CBInfoServerSession ses = CBInfoSessionManager.getInstance().createSession(new CBInfoServerSession(), false);
            String sessionId = ses.getSessionId();

            CompositeRequest compReq = new CompositeRequest(0);
            compReq.setName("composite");
            
            URLParam p = new URLParam();
            // Callers cannot supply a session here; the row always uses the session just created.
            p.set("sessionid", sessionId);
            p.set("profile", profile);
            p.set("mapext", extent);
            p.set("map_size", mapSize);
            p.set("map_legend_status", "off");
            p.set("map_scalebar_status", "off");
            p.set("map_reference_status", "off");
            p.set("layers", layers);

            SimpleRequest req = new SimpleRequest("map", "get-map-data");
            req.setName("MapRequest");
            req.setInput(p.toRow());
            compReq.add(req);
            
            // The session is removed as soon as execution ends, whether or not it succeeded. The
            // output is read afterwards from the request object.
            try {
                jdafSessionState.getRequestManager().execute(compReq, null);
            } finally {
                // If removal throws, that exception replaces any from execute and is wrapped
                // below.
                CBInfoSessionManager.getInstance().removeSession(sessionId);
            }

            
            PCollection out = null;
            out = compReq.getRequest("MapRequest").getOutput();
            
            String imgUrl = null;
            // A missing or non-row output gives null.
            if ((out != null) && (out != null) && (out.isRow())) {
                imgUrl = ((Row) out).column("img").toString();
            }

            return imgUrl;
            
        } catch (Exception e) {
            // Any failure, including session creation, is rethrown as ExprException code 3. If
            // session creation fails, there is no session to remove.
            throw new ExprException(3, "Error in function '" + name + "'. " + e);
        }


    }


  
    
}
