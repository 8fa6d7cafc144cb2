/*
 * Builds requests for the "documentcache" handler, with no input row for any operation.
 */
package com.vellatra.cbinfo.request.pub;

import com.vellatra.jdaf.request.pub.RequestFactoryInterface;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class CacheHandlerFactory extends com.vellatra.jdaf.request.pub.RequestFactory implements RequestFactoryInterface
{
	public static String HANDLER_NAME = "documentcache";
	
	public CacheHandlerFactory()
	{
		super();
	}
	
	
	public SimpleRequest createSimpleRequest(String oprName)
	{
		return new SimpleRequest(HANDLER_NAME, oprName);
	}

}
