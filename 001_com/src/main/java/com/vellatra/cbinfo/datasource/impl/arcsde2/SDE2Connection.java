/*
 * Wraps one ArcSDE SeConnection and runs data source commands against it. The connection settings
 * are fixed at construction, and the SeConnection itself is created by checkAndReconnect, which
 * rebuilds it whenever it is null or closed; close drops it again. execute routes each command by
 * name or type to the matching command class, passing this connection and the SDE2Context. Any
 * other command is read through createIterator and gathered into a RowList. SeExceptions raised on
 * these paths are converted by SDE2Util.extractSDEError before they are rethrown.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2;

import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2AbstractCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2CommandInterface;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2DeleteCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2ExtractCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2InsertCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2MapserverConStrCommand;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2UpdateCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeException;

public class SDE2Connection implements Connection
{

	private String mapserverPlugin = null;
	/**
	 * Null until checkAndReconnect first runs, and null again after close, so code that needs a
	 * live session has to go through checkAndReconnect.
	 */
	private SeConnection conn = null;
	private String server = null;
	private int port = 5151;
	private String database = null;
	private String user = null;
	private String password = null;
	
	
	public SDE2Connection(String mapserverPlugin, String server, int port, String database, String username, String password)
	{
		this.mapserverPlugin = mapserverPlugin;
		this.server = server;
		this.port = port;
		this.database = database;
		this.user = username;
		this.password = password;
	}
	public String getServer()
	{
		return this.server;
	}
	
	public String getDatabase()
	{
		return this.database;
	}
	
	public int getPort()
	{
		return this.port;
	}
	
	public String getUsername()
	{
		return this.user;
	}
	
	public String getPassword()
	{
		return this.password;
	}
	
	/**
	 * begin, commit and rollback are empty, so calling them has no effect on the SeConnection.
	 */
	public void beginTransaction() throws Exception
	{
	}
	
	public void close() throws Exception
	{
		try
		{
			if (this.conn != null && !this.conn.isClosed())
			{
				this.conn.close();
				
			}
		}
		catch (SeException e)
		{
			Exception newExp = SDE2Util.extractSDEError(e);
			throw newExp;
		}
		finally
		{
			// Cleared even when closing fails, so the next checkAndReconnect builds a new
			// connection instead of reusing the old one.
			this.conn = null;
		}
			
	}
	
	public void commitTransaction() throws Exception
	{
	}
	
	public Iterator createIterator(Command command, Object context, Object input) throws Exception
	{
		try
		{
			// The command builds the raw iterator and the context then wraps it with
			// composeIterator, so input must be a Row (or null) to pass the cast below.
			Iterator iter = ((SDE2CommandInterface)command).createIterator(this, (SDE2Context)context, input);
			SDE2Context sdeContext = (SDE2Context)context;
			iter = sdeContext.composeIterator(iter, (Row)input);
			return iter;
		}
		catch (SeException e) 
		{
			Exception newExp = SDE2Util.extractSDEError(e);
			throw newExp;
		}
		
	}
	
	public Object execute(Command command, Object context, Object input) throws Exception
	{
		try
		{
			// Name checks come first, so a command named mapfile-datasource or extract takes those
			// paths whatever its type. The insert, delete and update branches then match on type,
			// ignoring case. Each cast requires the command to be of the matching class.
			if ( ((Command)command).getName().equalsIgnoreCase("mapfile-datasource") )
			{
				return ((SDE2MapserverConStrCommand)command).execute(this, (SDE2Context)context, input);
			}
			else if ( ((Command)command).getName().equalsIgnoreCase("extract") )
			{
				return ((SDE2ExtractCommand)command).execute(this, (SDE2Context)context, input);
			}
			else if (((SDE2AbstractCommand)command).getType() != null && ((SDE2AbstractCommand)command).getType().equalsIgnoreCase("insert"))
			{
				return ((SDE2InsertCommand)command).execute(this, (SDE2Context)context, input);
			}
			else if (((SDE2AbstractCommand)command).getType() != null && ((SDE2AbstractCommand)command).getType().equalsIgnoreCase("delete"))
			{
				return ((SDE2DeleteCommand)command).execute(this, (SDE2Context)context, input);
			}
			else if (((SDE2AbstractCommand)command).getType() != null && ((SDE2AbstractCommand)command).getType().equalsIgnoreCase("update"))
			{
				return ((SDE2UpdateCommand)command).execute(this, (SDE2Context)context, input);
			}
			else
			{
				// Any other command is treated as a read: its rows are pulled from the iterator
				// and copied into one list.
				Iterator iter = null;
				
				try
				{
					iter = this.createIterator(command, context, input);
					RowList rl = null;
					while ( iter != null && iter.hasNext() )
					{
						Row r = (Row)iter.next();
						// The RowList is created from the first non-null row's metadata. An
						// iterator that yields nothing leaves rl null, so execute returns null for
						// an empty result.
						if ( r != null && rl == null )
						{
							rl = r.getMetadata().createRowList();
						}
						rl.add(r);
					}
					return rl;
				}
				finally
				{
					// Closing in finally releases the iterator even when reading a row throws.
					if ( iter != null )
					{
						iter.close();
						iter = null;
					}
				}
			}
		}
		catch (SeException e)
		{
			// Only SeException is handled here. For a command flagged ignoreError the error is
			// swallowed and null is returned; otherwise the converted exception is given the
			// original stack trace.
			if ( !((SDE2AbstractCommand)command).isIgnoreError() )
			{
				Exception newExp = SDE2Util.extractSDEError(e);
				newExp.setStackTrace(e.getStackTrace());
				throw newExp;
			}
			else
			{
				return null;
			}
		}
		
	}
	
	public void rollbackTransaction() throws Exception
	{
	}
	
	
	/**
	 * Creates a session when there is none or the current one has been closed; an open connection
	 * is kept as it is.
	 */
	public void checkAndReconnect() throws Exception
	{
		try
		{
			if ( this.conn == null || this.conn.isClosed())
			{
				this.reConnect();
			}
		}
		catch (SeException e) 
		{
			Exception newExp = SDE2Util.extractSDEError(e);
			throw newExp;
		}
	}
	
	/**
	 * Returns null until checkAndReconnect has run, and again after close.
	 */
	public SeConnection getSeConnection()
	{
		return this.conn;
	}
	
	/**
	 * A failure while closing the old session is only printed, so the new SeConnection is still
	 * built from the stored server, port, database, user and password.
	 */
	private void reConnect() throws Exception
	{
		try
		{
			if (this.conn != null && !this.conn.isClosed())
			{
				this.conn.close();
			}
		}
		catch(Exception e)
		{
			// Could not close, but try reconnect
			System.out.println("SDE error during reConnect: '" +e+"'");
		}
		
		this.conn = new SeConnection(this.server, this.port, this.database, this.user, this.password);
		
	}
	public String getMapserverPlugin()
	{
		return this.mapserverPlugin;
	}
	public void setMapserverPlugin(String mapserverPlugin)
	{
		this.mapserverPlugin = mapserverPlugin;
	}

}
