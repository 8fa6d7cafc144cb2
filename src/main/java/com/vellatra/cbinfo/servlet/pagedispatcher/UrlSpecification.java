/*
 * Holds one URL string, fixed at construction and read through getUrl.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

public class UrlSpecification 
{
	private String url = null;
	
	public UrlSpecification(String url)
	{
		this.url = url;
	}
	
	public String getUrl()
	{
		return this.url;
	}
	
}
