/*
 * Contract for writing one DOM node as mapfile output through d2m at a given indent depth.
 */
package com.vellatra.cbinfo.request.server.mapserver.handler;

import com.vellatra.cbinfo.request.server.mapserver.DOM2Mapfile2;

import org.w3c.dom.Node;

public interface HandlerInterface
{
public void handle(DOM2Mapfile2 d2m,Node n,int indent)
   throws Exception;
}
