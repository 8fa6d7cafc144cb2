package com.vellatra.cbinfo.session.client;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoFactory;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.Request;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;
import com.vellatra.jdaf.session.client.SessionPool;
import com.vellatra.jdaf.session.pub.JDAFEnvelope;
import com.vellatra.jdaf.xml.XmlBuilder;
import com.vellatra.jdaf.xml.XmlParser;

import java.io.File;

import javax.servlet.http.HttpServlet;

/**
 * Handler is a class that has been designed to handle all calls to the usecase handlers. This class provides multiple methods for calling usecases, either with a
 * <code>Request</code>, a <code>Row</code>, a <code>URLParam</code>, a query string or a request xml document.
 * 
 * <BR />
 * Note: only call the methods with the servlet signature if you are calling from inside a servlet. Each request is executed on a session allocated from the
 * session pool of <code>GlobalRessources</code>, which is freed again when the call returns.
 **/
public class Handler
{

	/**
	 * Runs once when the class loads. A failure is only printed, so later calls go ahead with the
	 * factory in whatever state it was left.
	 */
	static
	{
		try
		{
			CBInfoFactory.setFactoryClassName(CBInfoFactory.class.getName());
			CBInfoFactory.getInstance();
		}
		catch (Exception e)
		{
			System.out.print("Fatal error initializing CBInfoFactory");
			e.printStackTrace();
		}
	}

	/**
	 * Executes the request on a pooled session.
	 * 
	 * @param req - Request to be handled.
	 * @return resp - Request representing the return of the call.
	 * @exception Exception
	 */
	public static Request call(Request req) throws Exception
	{
		SessionPool pool = null;
		int sessionId = -1;
		// Each call takes one pooled session and frees it in finally, whether the request returns
		// or throws.
		try
		{
			pool = GlobalRessources.getInstance().getSessionPool();
			sessionId = pool.allocatePooledSession();
			SessionFacade session = pool.getPooledSession(sessionId);
			Request response = session.executeRequest(req);
			return response;
		}
		finally
		{
			if (pool != null)
				pool.freePooledSession(sessionId);
		}
	}
	
	public static Request call(HttpServlet servlet, Request req) throws Exception
	{
		SessionPool pool = null;
		int sessionId = -1;
		try
		{
			// init runs before the pool is fetched, because a changed root dir reloads the global
			// resources.
			init(servlet);
			pool = GlobalRessources.getInstance().getSessionPool();
			sessionId = pool.allocatePooledSession();
			SessionFacade session = pool.getPooledSession(sessionId);
			Request response = session.executeRequest(req);
			return response;
		}
		finally
		{
			if (pool != null)
				pool.freePooledSession(sessionId);
		}
	}

	public static Request call(HttpServlet servlet, String handler, String operation, Row inputRow)  throws Exception
	{
		SimpleRequest req = new SimpleRequest(handler, operation);
		req.setInput(inputRow);
		Request response = call(servlet, req);
		return response;
	}
	
	public static Request call(HttpServlet servlet, String handler, String operation, URLParam inputParameters)  throws Exception
	{
		Request response = call(servlet, handler, operation, inputParameters.toRow());
		return response;
	}
	
	public static Request call(HttpServlet servlet, String handler, String operation, String queryString)  throws Exception
	{
		init(servlet);
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		String inputEncoding = param.getLocalStringValue("cbinfo.url.encoding");
		// The query string is decoded with the configured cbinfo.url.encoding.
		URLParam inputParameters = new URLParam(queryString,inputEncoding);
		Request response =  call(servlet, handler, operation, inputParameters);
		return response;
	}
	
	public static Request call(HttpServlet servlet, String xml) throws Exception
	{
		init(servlet);
		XmlParser parser = new XmlParser();
		parser.parse(xml);
		JDAFEnvelope env = parser.getJDAFEnvelope();
		Request req = env.getRequest();
		Request response = call(servlet, req);
		return response;
	}
	
	public static String callReturnXML(HttpServlet servlet, Request req) throws Exception
	{
		// The encoding is read before call runs init, so it comes from the resources as they were
		// before any reload.
		String encoding = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.xml.encoding");
		Request response = call(servlet, req);
		XmlBuilder builder = new XmlBuilder();
		builder.setHeader(true,false,null);
		builder.setSuppressRowMetadata(true);
		builder.setEncoding(encoding);
		// Null values are written as the configured cbinfo.output.nullvalue.
		builder.setNullValue(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.output.nullvalue"));
		String xml = builder.buildRequest(response);
		return xml;
	}
	
	public static String callReturnXML(HttpServlet servlet, String handler, String operation, Row inputRow)  throws Exception
	{
		SimpleRequest req = new SimpleRequest(handler, operation);
		req.setInput(inputRow);
		String response = callReturnXML(servlet, req);
		return response;
	}
	
	public static String callReturnXML(HttpServlet servlet, String handler, String operation, URLParam inputParameters)  throws Exception
	{
		String response = callReturnXML(servlet, handler, operation, inputParameters.toRow());
		return response;
	}
	
	public static String callReturnXML(HttpServlet servlet, String handler, String operation, String queryString)  throws Exception
	{
		init(servlet);
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		String inputEncoding = param.getLocalStringValue("cbinfo.url.encoding");
		URLParam inputParameters = new URLParam(queryString,inputEncoding);
		String response =  callReturnXML(servlet, handler, operation, inputParameters);
		return response;
	}
	
	public static Request callReturnXML(HttpServlet servlet, String xml) throws Exception
	{
		XmlParser parser = new XmlParser();
		parser.parse(xml);
		JDAFEnvelope env = parser.getJDAFEnvelope();
		Request req = env.getRequest();
		Request response = call(servlet, req);
		return response;
	}
	
	// points the global ressources at the servlet's root dir and reloads them when it has changed
	private static void init(HttpServlet servlet) throws Exception
	{
		GlobalRessources gres = GlobalRessources.getInstance();
		String dir = servlet.getServletConfig().getServletContext().getRealPath("/");
		// Canonicalising stops different spellings of the same directory from causing a reload.
		dir = new File(dir).getCanonicalPath();
		String curDir = gres.getRootDir();
		// Resources are reloaded only when the root dir changes, so repeated calls from one
		// servlet skip the reload.
		if(!curDir.equals(dir))
		{
			gres.setRootDir(dir);
			// The deploy flag is set before reloadIfNeeded so that reload runs with it on.
			gres.setDeployModules(true);
			GlobalRessources.getInstance().reloadIfNeeded();
		}
	}
}
