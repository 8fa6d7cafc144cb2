/*
 * Clears the document cache, forces a global reload of site configuration and modules, and returns
 * a one-column text message giving how long the reload took, when the previous reload happened and
 * how long ago that was.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.tormeria.lib.util.TimeInterval;

public class SystemReloadConfig extends SystemRequest {
	
	/*
	 * Attempting a fresh reload.
	 * 
	 */
	
    @Override
    public PCollection execute(SimpleRequest req) throws Exception {

        // Read before the reload, so the message reports the prior reload time and not the one
        // just done.
        long lastreload = GlobalRessources.getInstance().getLastModifiedTimeInMillis();
        // Started before the cache is cleared, so the reported elapsed time covers both the cache
        // clearing and the reload.
        GlobalRessources.Timer timer = new GlobalRessources.Timer();

        GlobalRessources.getInstance().getDocumentCache().clearCache();
    	GlobalRessources.getInstance().forceReload();
    	
    	long difference = System.currentTimeMillis() - lastreload;
    	
    	String mesg = SystemUtils.iso8601() + 
    					" Site configuration reloaded and modules redeployed in " +
    					timer.elapsedInMillis() + " ms (previous reload on " + 
  			    		  SystemUtils.iso8601(lastreload) + 
   			    		  "; " + TimeInterval.timeIntervalStringMillis(difference) +
   			    		  " ago)\n";

    	return new Column(mesg);
	}

}
