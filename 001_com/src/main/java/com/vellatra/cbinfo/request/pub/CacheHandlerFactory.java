/*
 * Creates requests for the "documentcache" handler that carry only the operation name and no input
 * row, whatever the name.
 */
package com.vellatra.cbinfo.request.pub;

import com.vellatra.jdaf.request.pub.RequestFactoryInterface;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class CacheHandlerFactory extends com.vellatra.jdaf.request.pub.RequestFactory implements RequestFactoryInterface
{
    public static String HANDLER_NAME = "documentcache";
    
    public CacheHandlerFactory()
    {
    }
        
    public SimpleRequest createSimpleRequest(String oprName)
    {
        SimpleRequest req = null;
        req = new SimpleRequest(HANDLER_NAME,oprName);
        return req;
    }
}
