/*
 * Base for WFS commands: it holds a name and a parameter set and leaves execute to subclasses,
 * which receive the context and an input row. Creating an iterator fails here unless a subclass
 * overrides createIterator.
 */
package com.vellatra.cbinfo.datasource.impl.wfs.command;

import com.vellatra.cbinfo.datasource.impl.wfs.WFSContext;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;

import java.util.Properties;

public abstract class WFSCommand implements Command{
	
    private String name = null;
    private Properties parameters = null;

	public WFSCommand(String name, Properties parameters){
		this.name = name;
		// A null parameter set becomes an empty Properties, so getParameters never returns null.
		if(parameters == null)
			this.parameters = new Properties();
		else
			this.parameters = parameters;
    }

	public String getName(){
		return name;
	}
	
	public String getDescription(){
		return null;
	}

	public void remove() throws Exception{
		name = null;
	}

	public Properties getParameters() {
		return parameters;
	}
	
	public abstract Object execute(WFSContext context, Row inputRow) throws Exception;

	public Iterator createIterator(WFSContext context, Row inputRow) throws Exception {
		throw new Exception("Command '"+getName()+"' can not create iterators.");
	}
}
