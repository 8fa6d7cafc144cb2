/*
 * Creates a new SpatialQueryProcess from each XML configuration node; remove has nothing to
 * release.
 */
package com.vellatra.cbinfo.dataprocess.impl.squery;

import com.vellatra.cbinfo.dataprocess.interfaces.XmlFactory;

import org.w3c.dom.Node;

public class SpatialQueryFactory implements XmlFactory {

    public void remove()throws Exception{}
    public com.vellatra.cbinfo.dataprocess.interfaces.Process createProcess(Node xmlConfig)throws Exception{
        return new SpatialQueryProcess(xmlConfig);
    }
}
