package com.vellatra.cbinfo.datasource.impl.shapefile;

import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.jdaf.pcollection.PCollection;

/**
 * Connection onto a directory of shapefiles. Transactions do nothing, so each command takes effect
 * immediately.
 */
public class SHPConnection implements Connection
{

	/** The directory in which the shapefiles resides or are to be created. */
	private String directory = null;

	
	// Endpoint
	private SHPEndpoint endpoint = null;
	
	/**
	 * the constructor
	 * 
	 * @param endpoint
	 */
	public SHPConnection(SHPEndpoint endpoint)
	{
		// The directory is copied here. A later SHPEndpoint.remove does not change this
		// connection.
		this.endpoint = endpoint;
		this.directory = endpoint.getDirectory();
	}

	
	/**
	 * the constructor
	 * @param directory
	 */
	
	public SHPConnection(String directory)
	{
		// No endpoint is set, so the permission checks receive a null endpoint.
		this.directory = directory;
	}

	
	/**
	 * execute the close method.
	 */
	public void close() throws Exception
	{
		// Only the directory is dropped. After close, getFullPath builds paths from a null
		// directory.
		directory = null;
	}

	
	/**
	 * no need to begin a transaction on a shapefile.
	 */
	public void beginTransaction() throws Exception
	{
	}

	
	/**
	 * not needed.
	 */
	public void commitTransaction() throws Exception
	{
	}

	
	/**
	 * no implemented.
	 */
	public void rollbackTransaction() throws Exception
	{
	}

	
	/**
	 * execute a command. the command is excuted immediatly and the resultset is returned.
	 * 
	 * @param command
	 *        the command to execute.
	 * @param input
	 *        the input.
	 * @param context
	 *        the context.
	 * 
	 * @return the resultset.
	 */
	public Object execute(Command command, Object context, Object input) throws Exception
	{
		// The permission check runs before the casts. The command must be an SHPCommand, the
		// context a ShapefileContext and the input a PCollection, or a ClassCastException follows.
		PermissionUtil.checkEndpointPermission(endpoint, command, context, input);
		SHPCommand shpCommand = (SHPCommand) command;
		return shpCommand.execute(this, (ShapefileContext) context, (PCollection) input);
	}

	
	/**
	 * execute a command. the command is returned as an iterator that can be used to fetch rows one at a time.
	 * 
	 * @param command
	 *        the command to execute.
	 * @param input
	 *        the input.
	 * @param context
	 *        the context.
	 * 
	 * @return the rowiterator.
	 */
	public Iterator createIterator(Command command, Object context, Object input) throws Exception
	{
		PermissionUtil.checkEndpointPermission(endpoint, command, context, input);
		SHPCommand shpCommand = (SHPCommand) command;
		return shpCommand.createIterator(this, (ShapefileContext) context, (PCollection) input);
	}

	
	/**
	 * return the directory in which the shapefile resides or will be created.
	 * 
	 * @return the directory.
	 */
	public String getDirectory()
	{
		return directory;
	}

	
	/**
	 * return the full path of the shape based on the passed full shapefile name.
	 * 
	 * @return the full path of the shapefile.
	 */
	public String getFullPath(String shapefile)
	{
		// Any extension on the given name is stripped before it is joined to the directory.
		return FileNames.getFilename(directory, FileNames.getNameWithoutExtension(shapefile), null);
	}
}
