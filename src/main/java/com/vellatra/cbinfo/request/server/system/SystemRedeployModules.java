/*
 * Redeploys all modules through GlobalRessources and reports back in a single text Column. The
 * report gives the current ISO 8601 time, how long the redeploy took by the timer started first,
 * and when the previous deploy happened and how long ago that was.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.tormeria.lib.util.TimeInterval;

public class SystemRedeployModules extends SystemRequest
{
    public PCollection execute(SimpleRequest req) throws Exception
    {
        GlobalRessources.Timer timer = new GlobalRessources.Timer();
        // Read before the redeploy so the report shows the previous deploy time.
        long lastdeploy = GlobalRessources.getInstance().getLastModuleDeploy();
        GlobalRessources.getInstance().deployModules(true);
        // --- report back ---
        
        long difference = System.currentTimeMillis() - lastdeploy;
        // difference runs from the previous deploy to now, after the redeploy has finished; a
        // lastdeploy 60000 ms earlier is reported as one minute ago.
        String mesg = SystemUtils.iso8601() + " Modules redeployed in " + timer.elapsedInMillis() + " ms (previous deploy on "
                + SystemUtils.iso8601(lastdeploy) + "; " + TimeInterval.timeIntervalStringMillis(difference) + " ago)\n";
        return new Column(mesg);
    }
}
