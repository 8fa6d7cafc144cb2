/*
 * Extends the database context with the SDE version to use. The version comes from the context's
 * own version element when that has text, and otherwise from the endpoint.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import org.w3c.dom.Node;

public class SDE2Context extends DBContext
{
	private SDE2Version version = null;
	
	public SDE2Context(Node xmlConfig, SDE2Endpoint endpoint) throws Exception 
	{
		super(xmlConfig, endpoint);
		
		String expression = null;
		boolean isExpression = false;
		Node versionNode = XMLTools2.getNode(xmlConfig, "version");
		if (versionNode != null)
		{
			expression = XMLTools2.getNodeValue(versionNode, ".");
			// The isexpression attribute is passed to SDE2Version together with the text.
			isExpression = StringUtil.isTrue(XMLTools2.getAttribute(versionNode, "isexpression"));
		}
		
		// Use version defined at context level if defined, otherwise version at endpoint level
		if ( expression != null && !expression.equals("") )
		{
			this.version = new SDE2Version(isExpression, expression);
		}
		else
		{
			// The endpoint version is treated as a literal name; it is SDE.DEFAULT unless the
			// endpoint holds another.
			this.version = new SDE2Version(false, endpoint.getVersion());
		}
			
	}
	
	public SDE2Version getVersion()
	{
		return this.version;
	}
	
	public void setVersion(SDE2Version version)
	{
		this.version = version;
	}
}
