/*
 * Builds endpoints, contexts and commands from DOM nodes; the parameter types chain them, so an
 * Endpoint feeds createContext, whose result feeds createCommands.
 */
package com.vellatra.cbinfo.datasource.interfaces;

import org.w3c.dom.Node;

public interface XmlFactory 
{
	public void remove() throws Exception;
    public Object createContext(Node properties, Endpoint endPoint) throws Exception;

    public Command[] createCommands(Node element, Object context) throws Exception;
   
    public Endpoint createEndpoint(Node element) throws Exception;

}
