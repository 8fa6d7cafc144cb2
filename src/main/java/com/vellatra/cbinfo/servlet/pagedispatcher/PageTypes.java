package com.vellatra.cbinfo.servlet.pagedispatcher;

/**
 * PageTypes contains the supported page types.
 */
public class PageTypes 
{
	/**
	 * Callers compare these int codes directly, so they must stay distinct.
	 */
	static final int XMLFILE		 	= 0; // static xml file
	static final int PCOLLECTION	 	= 1;
	static final int MAPSERVER		 	= 2; // compiled mapserver xml file
	
	
	
}
