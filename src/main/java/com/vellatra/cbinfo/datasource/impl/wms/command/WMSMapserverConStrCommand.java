package com.vellatra.cbinfo.datasource.impl.wms.command;

import com.vellatra.cbinfo.datasource.impl.wms.WMSContext;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.servlet.adminservlet.XmlUtils;
import com.vellatra.jdaf.pcollection.Row;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The WMSMapserverConStrCommand is used to create "mapfile" connection
 * string for the MAPSERVER Mapfile Mapserver can have multiple datasources.
 * The Mapserver connection string is used to connect to the datasource.
 */
public class WMSMapserverConStrCommand extends WMSCommand {

	
	/**
	 * Class constructor
	 * 
	 * @param p the command parameters
	 * @throws Exception
	 */
	public WMSMapserverConStrCommand(Properties p) throws Exception {
		super("mapfile-datasource", p);
	}
	
    /**
     * Closes this parametered command and release resources occupied by this command.
     */
    public void remove() {
	}

	public String getDescription() {
		return "";
	}
	
	/**
     * Execute/invoke this parametered command and return the result.
     * If the command does not produce any result, null is returned. If a
     * command implements the Iterator interface
     * and 'this' is an instance of it, this method return
     * the iteration created by a call to this.createIterator.
     * IMPORTANT: If a exception occurs the interface above states that null
     * must not be returned, i.e. either a valid object or an exception is
     * returned.
     *
     * Null values MAY be part of the object returned
     *
     * @param context session user identification object passed from client,
     *        maybe null.
     * @param inputRow null or an object that must be a datasource object.
     */
	public Object execute(WMSContext  context, Row  inputRow) throws Exception {
		Properties p     = null;
		String    name    = null;
		String    value    = null;
		String    connectionType  = "<connectiontype>WMS</connectiontype>";
		// The URL is built from the command's own parameters only; no input row is passed on.
		String    connection      = XmlUtils.wrapElement("connection",context.buildUrl(getParameters(),null));
		StringBuilder metadata	  = new StringBuilder(512);
		
		
		// Without mapfile metadata the metadata element is still emitted, wrapping an empty
		// string.
		if (context.getMapfileMetadata() != null) {
			p     = context.getMapfileMetadata();
			// Properties.propertyNames also yields default properties, and its order is hash
			// order, so the output lines are not sorted.
			Enumeration iter  = p.propertyNames();
			while (iter.hasMoreElements()) {
				name  = (String) (iter.nextElement());
				value = p.getProperty(name);
				// Each entry becomes one line with a quoted name and a quoted value. For example,
				// name wms_title and value Roads give "wms_title" "Roads" followed by a newline.
				metadata.append("\"");
				metadata.append(name);
				metadata.append("\" ");
				metadata.append("\"");
				// Only wms_srs, matched in any case, gets a trailing space inside the closing
				// quote.
				if(name.equalsIgnoreCase("wms_srs")){
					metadata.append(value + " ");
				}else{
					metadata.append(value);
				}
				metadata.append("\"\n");
			}
		}
		// The fragments are concatenated without a root element, in a fixed order: connection
		// type, connection, processing options, metadata.
		return connectionType + connection + context.getMapserverProcessingOptionXMLString() + XmlUtils.wrapElement("metadata",metadata.toString());
	}


    /**
     * Create an iteration
     *
     * @param context session user identification object passed from client
     * @exception java.lang.Exception  always, this command can not create iterators.
     */
    public Iterator createIterator(WMSContext context, Row inputRow) throws Exception {
    	// This always throws. Callers must use execute for this command.
    	String s = "Command '" + getName() + "' can not create iterators.";
    	throw new Exception(s);
    }
}
