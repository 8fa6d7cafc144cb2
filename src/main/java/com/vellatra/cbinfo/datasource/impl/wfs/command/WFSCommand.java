/*
 * Base for the WFS commands. It stores a name and a parameter set, and leaves execute against a
 * WFSContext and input Row to subclasses. By default it refuses to create iterators. It also turns
 * endpoint credentials into an Authorization header property that subclasses pass to their HTTP
 * calls.
 */
package com.vellatra.cbinfo.datasource.impl.wfs.command;

import com.vellatra.cbinfo.datasource.impl.wfs.WFSContext;
import com.vellatra.cbinfo.datasource.impl.wfs.WFSEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Base64;
import com.vellatra.jdaf.pcollection.Row;

import java.util.Properties;

public abstract class WFSCommand implements Command
{
	private static final String AUTHORIZATION = "Authorization";

	private String name = null;
	private Properties parameters = null;
	
	/**
	 * A null parameter set is replaced by an empty one, so getParameters returns a non-null value.
	 */
	public WFSCommand(String name, Properties parameters)
	{
		this.name = name;
		if (parameters == null)
		{
			this.parameters = new Properties();
		} else
		{
			this.parameters = parameters;
		}
	}
	
	public String getName()
	{
		return name;
	}
	public String getDescription()
	{
		return null;
	}
	
	/**
	 * Only the name is cleared. After this, getName returns null, and that null also appears in
	 * the createIterator error text.
	 */
	public void remove() throws Exception
	{
		name = null;	
	}
	public Properties getParameters()
	{
		return this.parameters;
	}
	public abstract Object execute(WFSContext context, Row input) throws Exception;
	
	public Iterator createIterator(WFSContext context, Row input) throws Exception
	{
		throw new Exception("Command '" + getName() + "' can not create iterators.");
	}
	
    /**
     * Returns null unless the user and password are both set. Otherwise the header value is the
     * auth type, a space, and the Base64 of the trimmed user, a colon and the trimmed password.
     * For example, type Basic with user " bob " and password "pw" gives "Basic " followed by the
     * encoding of "bob:pw".
     */
    public Properties getAuth(WFSEndpoint endp)
    {
    	Properties auth = null;
    	if (endp.getAuthPassword() != null && endp.getAuthUser() != null && endp.getAuthPassword() != null)
    	{
    	 auth = new Properties();
    	 String userpass = endp.getAuthUser().trim() +  ":" + endp.getAuthPassword().trim();
    	 String s = endp.getAuthType() + " " + new String(Base64.encodeBytes(userpass.getBytes()));
    	 auth.setProperty(AUTHORIZATION, s);
    	}
    	return auth;
    }

	
}
