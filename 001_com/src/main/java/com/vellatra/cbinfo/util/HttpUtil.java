/*
 * Sends GET or POST requests with HttpURLConnection and returns the response body as read by
 * XmlReader. The public getXml and postXml add optional logging and throw when the response is
 * empty or contains <ServiceExceptionReport. Logging is on when the caller's flag or the
 * jdaf.verbose parameter asks for it. The private overloads do the transfer: they apply the
 * configured timeout, copy the given Properties onto the request and wrap any failure in an
 * exception naming the host. They also record the elapsed seconds under stat.http.execute whether
 * or not the call succeeds.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.xml.XmlReader;
import com.vellatra.jdaf.xml.XmlWriter;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Helper static methods for Web access.
 * <br>
 */
public class HttpUtil
{

	//------------------------------------------------
	//          --- Private variables ---
	//------------------------------------------------
	private final static JdafLogger logger = new JdafLogger(HttpUtil.class);

	//------------------------------------------------
	//          --- private helper methods ---
	//------------------------------------------------
	private static void println(String message)
	{
		logger.info(message);
	}

	//------------------------------------------------
	//          --- public methods ---
	//------------------------------------------------
	public static String getXml(String urlString, Properties httpHeaders, Properties requestProperties, boolean verbose) throws Exception
	{
		// The caller's flag is only a minimum: the configuration can turn logging on but never
		// off.
		verbose = (verbose || GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.verbose"));
		if (verbose)
			println("Call  : " + urlString);

		String s = getXml(urlString, httpHeaders, requestProperties);

		if (verbose)
			println("Return: " + s);

		// An empty body or a service exception report counts as a failure; the thrown message
		// carries the body, or a marker when the body is blank.
		if (s.length() == 0 || (s.indexOf("<ServiceExceptionReport") >= 0))
		{
			if (s.toString().trim().length() == 0)
			{
				s = "*** Content is EMPTY ***. ";
			}
			else
			{
				s = s + "Content is: " + s.toString();
			}
			throw new Exception("Invalid response received from: " + s);
		}
		return s;
	}

	/**
	 * Unlike getXml, the whole sequence sits in a try, so any failure, including the
	 * invalid-response check, is logged when verbose and then rethrown unchanged.
	 */
	public static String postXml(String urlString, String xmlInput, Properties httpHeaders, Properties requestProperties, String contentType, boolean verbose) throws Exception
	{
		try
		{
			verbose = (verbose || GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.verbose"));
			if (verbose)
				println("Call  : url=" + urlString + ", xml=" + xmlInput);

			String s = postXml(urlString, xmlInput, httpHeaders, requestProperties, contentType);
			if (verbose)
				println("Return: " + s);

			if (s.length() == 0 || (s.indexOf("<ServiceExceptionReport") >= 0))
			{
				if (s.toString().trim().length() == 0)
				{
					s = "*** Content is EMPTY ***. ";
				}
				else
				{
					s = s + "Content is: " + s.toString();
				}
				throw new Exception("Invalid response received from: " + s);
			}
			return s;
		}
		catch (Exception e)
		{
			if (verbose)
				println("Exception: " + e);
			throw e;
		}
	}

	//------------------------------------------------
	//          --- private helper methods ---
	//------------------------------------------------
	private static String getXml(String urlString, Properties httpHeaders, Properties requestProperties) throws Exception
	{
		long start = System.currentTimeMillis();
		URL url = null;
		try
		{
			HttpURLConnection connection = null;
			url = new URL(urlString);
			connection = (HttpURLConnection)url.openConnection();

			// The setting is in seconds, so 30 becomes 30000 ms for both connect and read; at -1
			// the connection keeps its default timeouts.
			int timeout = getTimeout();
			if (timeout > -1)
			{
				connection.setConnectTimeout(timeout * 1000);
				connection.setReadTimeout(timeout * 1000);
			}

			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setUseCaches(false);
			connection.setRequestMethod("GET");
			if (httpHeaders != null)
				setHttpHeaders(connection, httpHeaders);

			if (requestProperties != null)
				setRequestProperties(connection, requestProperties);

			XmlReader xmlReader = new XmlReader(connection);
			return xmlReader.readXml();
		}
		catch (Exception e)
		{
			// The new exception names only the host and the exception class and keeps the original
			// as its cause. It copies the cause's stack trace so the log points at the failing
			// call.
			Exception e2 = new Exception("Error calling " +
										 (url != null ? url.getHost() : urlString) + " (" + e.getClass().getSimpleName() + ")", e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
		finally
		{
			// Runs on success and failure alike, so every attempt is recorded in seconds.
			double elapsed = (System.currentTimeMillis() - start) / 1000.0;
			GlobalRessources.getInstance().updateStat("stat.http.execute", elapsed);
		}
	}

	private static String postXml(String urlString, String input, Properties httpHeaders, Properties requestProperties, String contentType) throws Exception
	{
		URL url = null;
		long start = System.currentTimeMillis();
		try
		{
			HttpURLConnection connection = null;
			url = new URL(urlString);
			connection = (HttpURLConnection)url.openConnection();

			int timeout = getTimeout();
			if (timeout > -1)
			{
				connection.setConnectTimeout(timeout * 1000);
				connection.setReadTimeout(timeout * 1000);
			}

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");

			// Order matters because setRequestProperty replaces an existing value. A Content-Type
			// in httpHeaders overrides the contentType argument, which in turn overrides one given
			// in requestProperties.
			if (requestProperties != null)
				setRequestProperties(connection, requestProperties);

			if (contentType != null)
			{
				connection.setRequestProperty("Content-Type", contentType);
			}

			if (httpHeaders != null)
				setHttpHeaders(connection, httpHeaders);

			// A content type containing xml, in any case, goes through XmlWriter; anything else,
			// including a null type, is written as UTF-8 text.
			if (contentType != null && contentType.toLowerCase().indexOf("xml") >= 0)
			{
				XmlWriter xmlWriter = new XmlWriter(connection.getOutputStream());
				xmlWriter.writeXml(input);
			}
			else
			{
				BufferedWriter bw = null;
				try
				{
					OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
					bw = new BufferedWriter(osw);
					bw.write(input);
				}
				finally
				{
					// Closing the writer flushes the buffered body to the connection before the
					// response is read.
					if (bw != null)
						bw.close();
				}
			}
			input = null;
			XmlReader xmlReader = new XmlReader(connection);
			return xmlReader.readXml();
		}
		catch (Exception e)
		{
			// Unlike the GET path, this message also appends the cause's message.
			Exception e2 = new Exception("Error calling " +
										 (url != null ? url.getHost() : urlString) + " (" + e.getClass().getSimpleName() + "). " + e.getMessage(), e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
		finally
		{
			double elapsed = (System.currentTimeMillis() - start) / 1000.0;
			GlobalRessources.getInstance().updateStat("stat.http.execute", elapsed);
		}
	}

	private static int getTimeout() throws Exception
	{
		int timeout = -1;
		try
		{
			// The long setting is cast to int and looked up on every request.
			timeout = (int)GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ws.timeout");
		}
		catch (Exception e)
		{
			// timeout not available: keep -1 (no timeout set)
		}
		return timeout;
	}

	private static void setHttpHeaders(HttpURLConnection connection, Properties httpHeaders)
	{
		if (httpHeaders != null)
		{
			// propertyNames also walks any defaults behind the Properties object, whereas
			// setRequestProperties uses keys and sees only entries set directly on it.
			for (Enumeration iter = httpHeaders.propertyNames(); iter.hasMoreElements();)
			{
				String name = (String)iter.nextElement();
				String value = httpHeaders.getProperty(name);
				connection.setRequestProperty(name, value);
			}
		}
	}

	private static void setRequestProperties(HttpURLConnection connection, Properties requestProperties)
	{
		if (requestProperties != null)
		{
			for (Enumeration keys = requestProperties.keys(); keys.hasMoreElements();)
			{
				String key = (String)keys.nextElement();
				String value = requestProperties.getProperty(key);
				connection.setRequestProperty(key, value);
			}
		}
	}
}
