package com.vellatra.cbinfo.servlet.adminservlet;

/**
 * WebCommand encapsulates the mechanism of executing a particular command received from the web client.
 */
public class WebCommand
{
	/**
	 * The extra boolean only gives the private constructor a signature distinct from the public
	 * (String, WebRequestHandler, String, int) one. Its value is never read.
	 */
	private static final boolean DUMMY = true;
	private final String title;
	private final WebRequestHandler webreq;
	private final int privilegebits;
	private final String jdafRequest;

	/**
	 * Create a WebCommand that handles a web command using the specified {@link WebRequestHandler}.
	 * 
	 * @param title the title used on the web pages if more than one webcommand is handled
	 * @param webreq the {@link WebRequestHandler} that handles the request
	 */
	public WebCommand(final String title, final WebRequestHandler webreq){
		// No jdaf request is set, and the privilege bits end up as 0.
		this(title, webreq, (String) null);		
		assert title != null;
		assert webreq != null;
	}
	
	/**
	 * Create a WebCommand that handles a web command using the specified {@link WebRequestHandler}.
	 * 
	 * @param title the title used on the web pages if more than one webcommand is handled
	 * @param webreq the {@link WebRequestHandler} that handles the request
	 * @param jdafRequestName the jdaf request to be handled (only 'system" is currently supported)
	 */
	public WebCommand(final String title, final WebRequestHandler webreq, final String jdafRequestName){
		// Privilege bits default to 0 here. The public constructors with a privilege argument
		// assert that it is positive.
		this(title, webreq, jdafRequestName, 0, DUMMY);		
		assert title != null;
		assert webreq != null;
	}
	
	/**
	 * Create a WebCommand that handles a web command using the specified {@link WebRequestHandler}.
	 * 
	 * @param title the title used on the web pages if more than one webcommand is handled
	 * @param webreq the {@link WebRequestHandler} that handles the request
	 * @param jdafRequestName the jdaf request to be handled (only 'system" is currently supported)
	 * @param privilege the minimum priviles needed to execute this command (checked by {@link RoleDefinition#hasPrivilege(int)})
	 */
	public WebCommand(final String title, final WebRequestHandler webreq, final String jdafRequestName, final int privilege){
		this(title, webreq, jdafRequestName, privilege, DUMMY);
		assert title != null;
		assert webreq != null;
		// These asserts run after delegation. With assertions disabled, a zero or negative
		// privilege is stored as given.
		assert privilege > 0;
	}
	
	/**
	 * Create a WebCommand that handles a web command using the specified {@link WebRequestHandler}.
	 * 
	 * @param title the title used on the web pages if more than one webcommand is handled
	 * @param webreq the {@link WebRequestHandler} that handles the request
	 * @param privilege the minimum priviles needed to execute this command
	 */
	public WebCommand(final String title, final WebRequestHandler webreq, final int privilege){
		// webreq is not asserted here, but the private constructor asserts it.
		this(title, webreq, (String) null, privilege, DUMMY);
		assert title != null;
		assert privilege > 0;
	}
	
	 /**
	  * @see #WebCommand(String, WebRequestHandler)
	  * @see #WebCommand(String, WebRequestHandler, int)
	  */
	 private WebCommand(final String title, final WebRequestHandler webreq, final String jdafRequestName, final int privilege, final boolean dummy){
			// Every public constructor funnels through here, so these are the checks that run
			// before any field is set.
			assert title != null;
			assert webreq != null;
			this.title = title;
			this.webreq = webreq;
			this.jdafRequest = jdafRequestName;
			this.privilegebits = privilege;
	}
	
	
	/// --- Getters 	
	/**
	 * Get the title of this web command (see {@link #WebCommand(String, WebRequestHandler)}).
	 * 
	 * @return the title of the webcommand
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * Get the {@link WebRequestHandler} to execute (this executes the whole
	 * web request) for this WebCommand (see {@link #WebCommand(String, WebRequestHandler)}).
	 * 
	 * @return the {@link WebRequestHandler} to execute for this WebCommand
	 */
	public WebRequestHandler getWebRequest() {
		return webreq;
	}

	/**
	 * @return the jdafRequest, or null if no request is executed (only output
	 * is produced in {@link WebRequestHandler#execute(com.vellatra.cbinfo.servlet.CBInfoAdminServlet2, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.vellatra.jdaf.session.client.SessionFacade, String, RoleDefinition)}).
	 */
	public String getJdafRequest()
	{
		// Null for commands built without a jdaf request name.
		return jdafRequest;
	}

	/**
	 * @see RoleDefinition#hasPrivilege(int)
	 * @return the minimum priviles needed
	 */
	public int getPrivilegeBits()
	{
		return privilegebits;
	}


}
