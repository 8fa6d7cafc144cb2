/*
 * Exposes the same XPath value lookup as XPathValue under the name "xpath".
 */
package com.vellatra.jdaf.expression.functions;

public class XPath extends XPathValue{

	@Deprecated
	public String getName(){return "xpath";}
}
