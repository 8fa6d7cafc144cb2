/*
 * Creates a Process from an XML DOM node; remove may throw any Exception.
 */
package com.vellatra.cbinfo.dataprocess.interfaces;

import org.w3c.dom.Node;

public interface XmlFactory {

	void remove() throws java.lang.Exception;
   public abstract Process createProcess(Node xmlNode) throws Exception;

}
