/*
 * Holds the service URL given at construction; it is only read afterwards, never changed.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

public class ProxySpecification 
{
	private String serviceUrl = null;
	
	public ProxySpecification(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}
	
	public String getServiceUrl()
	{
		return serviceUrl;
	}
	
}
