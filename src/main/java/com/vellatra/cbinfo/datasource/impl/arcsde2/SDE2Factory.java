/*
 * Builds the ArcSDE pieces from XML configuration: an endpoint from its child elements, a context
 * for each data source, and the array of commands that context offers. createCommands places four
 * built-in commands at indices 0 to 3, then hands the command elements to getCommands, which
 * writes the custom ones into the following slots through the shared commandCounter. Built-in read
 * commands take the context's table filter, while custom commands carry their own filter, version
 * and column mapping. A command writes debug output when it asks for it or when the context or
 * endpoint does.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2;

import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2CreateCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2DeleteCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2DropCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2ExtractCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2InsertCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2MapserverConStrCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2ReadCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2ReadSpatialCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2UpdateCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.datasource.util.MapserverUtil;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SDE2Factory implements XmlFactory
{
	private static final String IGNOREERROR = "ignoreerror";
	public static final String COMMAND = "command";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String ISEXPRESSION = "isexpression";
	
	/**
	 * Next free slot in the command array. createCommands resets it to 4 and getCommands advances
	 * it, so getCommands depends on createCommands having set it for the same array.
	 */
	protected int commandCounter;
	
	public Endpoint createEndpoint(Node xmlConfig) throws Exception
	{
		String server = XMLTools2.getNodeValue(xmlConfig,"server");
		String port = XMLTools2.getNodeValue(xmlConfig,"port");
		String db = XMLTools2.getNodeValue(xmlConfig,"database");
		String dbUser = XMLTools2.getNodeValue(xmlConfig,"user");
		String dbPwd = XMLTools2.getNodeValue(xmlConfig,"pwd");
		String version = XMLTools2.getNodeValue(xmlConfig,"version");
		
		String mapserverPlugin = XMLTools2.getNodeValue(xmlConfig, "mapserverplugin");

		// An empty version element becomes null, so the endpoint keeps SDE.DEFAULT instead of an
		// empty name.
		if (version != null && version.equals(""))
		{
			version = null;
		}
		
		SDE2Endpoint endpoint = new SDE2Endpoint(mapserverPlugin,server,port,db,dbUser,dbPwd,version);
		
		// Add Result Set Processing Options
		endpoint.setMapserverProcessingOptions(MapserverUtil.getMapserverProcessingOptions(xmlConfig));
		
		// Set parameters
		endpoint.set(xmlConfig);
		
		return endpoint;
	}
	
	public Command[] createCommands(Node xmlConfig, Object context) throws Exception
	{
		
		// The four built-ins come first, and the array is sized for them plus one slot per command
		// element. For example, two command elements give six slots, with the custom commands at
		// indices 4 and 5.
		int commandCount = 4;
		
		this.commandCounter = commandCount;
		
		SDE2Context sde2Context = (SDE2Context)context;
		
		// Endpoint debug check
		boolean debug = sde2Context.isDebug() || ((SDE2Endpoint)sde2Context.getEndpoint()).isDebug();
		
		// Custom Commands
		NodeList cmdNL = XMLTools2.getNodeList(xmlConfig, COMMAND);
		if (cmdNL != null)
		{
			commandCount = commandCount + cmdNL.getLength();
		}
		
		Command[] c = new Command[commandCount];
		
		// Of the built-ins, only these two reads receive the debug flag and table filter below;
		// the mapfile and extract commands are left as constructed.
		c[0] = new SDE2MapserverConStrCommand();
		c[1] = new SDE2ReadSpatialCommand();
		c[2] = new SDE2ReadCommand("read");
		c[3] = new SDE2ExtractCommand();
		
		// Add filter to spatial read and read command - other commands have filter and version provided as a command parameter
		SDE2Context ctx = (SDE2Context)context;
		// The table filter becomes a non-expression SDE2Filter, so its text is resolved through
		// StringUtil.replaceParameters. The same filter object is set on both built-in read
		// commands.
		String filter = ctx.getTableFilter();
		
		((SDE2ReadSpatialCommand)c[1]).setDebug(debug);
		((SDE2ReadCommand)c[2]).setDebug(debug);
		
		if (filter != null)
		{
			SDE2Filter f = new SDE2Filter(false, filter);
			((SDE2ReadSpatialCommand)c[1]).setFilter(f);
			((SDE2ReadCommand)c[2]).setFilter(f);
		}
		
		// Create custom commands
		if (cmdNL != null && cmdNL.getLength() > 0)
		{
			// Custom commands are written from index 4 onward through commandCounter.
			this.getCommands(cmdNL, c, debug);
		}
		
		return c;
	}
	
	protected void getCommands(NodeList commandNodeList, Command[] c, boolean debug) throws Exception
	{
		if (commandNodeList != null)
		{
			// debug is reassigned for each command below, so the endpoint-level value is kept here
			// to stop one command's setting carrying into the next.
			boolean endpointDebug = debug;
			for ( int i=0; i<commandNodeList.getLength(); i++ )
			{
				Node commandNode = commandNodeList.item(i);
				String commandName = XMLTools2.getAttribute(commandNode, NAME);
				String commandType = XMLTools2.getAttribute(commandNode, TYPE);
				// ignoreerror is read with StringUtil.isTrue. isexpression below uses
				// Boolean.valueOf, which accepts only "true" in any letter case and treats a
				// missing attribute as false.
				boolean ignoreError = StringUtil.isTrue(XMLTools2.getAttribute(commandNode, IGNOREERROR));
				
				debug = StringUtil.isTrue(XMLTools2.getNodeValue(commandNode, "debug")) || endpointDebug;
				
				// An element missing either the name or the type attribute is skipped and does not
				// advance commandCounter.
				if (commandName != null && commandType != null)
				{
					// Get filter, version and sde maping
					SDE2Filter filter = null;
					SDE2Version version = null;
					List<SDE2Column> sdeMapping = null;
					
					Node filterNode = XMLTools2.getNode(commandNode, "filter");
					if (filterNode != null)
					{
						boolean isExpression = Boolean.valueOf(XMLTools2.getAttribute(filterNode, ISEXPRESSION)).booleanValue();
						String filterExpression = XMLTools2.getNodeValue(filterNode);
						filter = new SDE2Filter(isExpression, filterExpression);
					}
					
					Node versionNode = XMLTools2.getNode(commandNode, "version");
					if (versionNode != null)
					{
						boolean isExpression = Boolean.valueOf(XMLTools2.getAttribute(versionNode, ISEXPRESSION)).booleanValue();
						String versionExpression = XMLTools2.getNodeValue(versionNode);
						version = new SDE2Version(isExpression, versionExpression);
					}
					
					Node sdemappingNode = XMLTools2.getNode(commandNode, "sdemapping");
					if (sdemappingNode != null)
					{
						// Each sdecolumn child becomes an SDE2Column in document order; an
						// sdemapping element with no sdecolumn children yields an empty list, not
						// null.
						sdeMapping = new ArrayList<SDE2Column>();
						NodeList sdecolumnList = XMLTools2.getNodeList(sdemappingNode, "sdecolumn");
						if (sdecolumnList != null)
						{
							for (int k=0; k<sdecolumnList.getLength(); k++)
							{
								Node columnNode = sdecolumnList.item(k);
								String name = XMLTools2.getAttribute(columnNode, "name");
								String type = XMLTools2.getAttribute(columnNode, "type");
								String expression = XMLTools2.getNodeValue(columnNode);
								SDE2Column sdeColumn = new SDE2Column(name, type, expression);
								sdeMapping.add(sdeColumn);
							}
						}
					}
					
				
					
					// Types are matched case-sensitively. Read and read-spatial commands get
					// filter and version, insert gets version and mapping, update gets all three,
					// delete gets filter and version, create gets only the mapping, and drop gets
					// none of them.
					if ( commandType.equals("read") )
					{
						SDE2ReadCommand customReadCmd = new SDE2ReadCommand(commandName);
						customReadCmd.setFilter(filter);
						customReadCmd.setVersion(version);
						customReadCmd.setType(commandType);
						customReadCmd.setIgnoreError(ignoreError);
						customReadCmd.setDebug(debug);
						
						c[this.commandCounter++] = customReadCmd;
					}
					else if ( commandType.equals("read-spatial") )
					{
						SDE2ReadSpatialCommand customReadCmd = new SDE2ReadSpatialCommand(commandName);
						customReadCmd.setFilter(filter);
						customReadCmd.setVersion(version);
						customReadCmd.setType(commandType);
						customReadCmd.setIgnoreError(ignoreError);
						customReadCmd.setDebug(debug);
						
						c[this.commandCounter++] = customReadCmd;
					}
					else if ( commandType.equals("insert") )
					{
						SDE2InsertCommand insertCmd = new SDE2InsertCommand(commandName);
						insertCmd.setVersion(version);
						insertCmd.setType(commandType);
						insertCmd.setSdeMapping(sdeMapping);
						insertCmd.setIgnoreError(ignoreError);
						insertCmd.setDebug(debug);
						
						c[this.commandCounter++] = insertCmd;
						
					}
					else if ( commandType.equals("update") )
					{
						SDE2UpdateCommand updateCmd = new SDE2UpdateCommand(commandName);
						updateCmd.setVersion(version);
						updateCmd.setType(commandType);
						updateCmd.setSdeMapping(sdeMapping);
						updateCmd.setFilter(filter);
						updateCmd.setIgnoreError(ignoreError);
						updateCmd.setDebug(debug);
						
						
						c[this.commandCounter++] = updateCmd;
					}
					else if ( commandType.equals("delete") )
					{
						SDE2DeleteCommand deleteCmd = new SDE2DeleteCommand(commandName);
						deleteCmd.setFilter(filter);
						deleteCmd.setVersion(version);
						deleteCmd.setType(commandType);
						deleteCmd.setIgnoreError(ignoreError);
						deleteCmd.setDebug(debug);	
						
						c[this.commandCounter++] = deleteCmd;
					}
					else if ( commandType.equals("create") )
					{
						SDE2CreateCommand createCmd = new SDE2CreateCommand(commandName);
						createCmd.setType(commandType);
						createCmd.setSdeMapping(sdeMapping);
						createCmd.setIgnoreError(ignoreError);
						createCmd.setDebug(debug);	
						
						c[this.commandCounter++] = createCmd;
					}
					else if ( commandType.equals("drop") )
					{
						SDE2DropCommand dropCmd = new SDE2DropCommand(commandName);
						dropCmd.setType(commandType);
						dropCmd.setIgnoreError(ignoreError);
						dropCmd.setDebug(debug);	
						
						c[this.commandCounter++] = dropCmd;
					}
					
				}
			}
		}
	}

	public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception
	{
		// The endpoint must be an SDE2Endpoint, because the context reads its version.
		return new SDE2Context(xmlConfig, (SDE2Endpoint) endpoint);
	}

	public void remove() throws Exception
	{
		
	}

}
