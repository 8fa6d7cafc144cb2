/*
 * Read command whose public createIterator always asks for the bounding-box query, so every input
 * row must carry min_x_wc, min_y_wc, max_x_wc and max_y_wc.
 */
package com.vellatra.cbinfo.datasource.impl.arcgisrest.command;

import com.vellatra.cbinfo.datasource.impl.arcgisrest.ARESTContext;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;

import org.w3c.dom.Node;

public class ARESTReadSpatialCommand extends ARESTReadCommand {

    public ARESTReadSpatialCommand(String name) {
	super(name);
    }

    public ARESTReadSpatialCommand(Node xmlConfig) throws Exception {
	super(xmlConfig);
    }

    public Iterator createIterator(ARESTContext context, Row input)
	    throws Exception {
	return this.createIterator(context, input, true);
    }

}
