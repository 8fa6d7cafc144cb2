/*
 * Sends GET and POST requests over HttpURLConnection and returns the response body as text read
 * through XmlReader. The public getXml and postXml add verbose logging and reject an empty body or
 * one carrying a ServiceExceptionReport. Each delegates to a private worker that sets timeouts,
 * headers and request properties, writes any POST body and reads the reply. Both workers wrap
 * failures in an Exception naming the host and record elapsed seconds under stat.http.execute.
 * POST connections come from createOpenConnection, which can attach a client certificate for https
 * URLs; GET connections never do.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.URLParamEncoder;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.xml.XmlReader;
import com.vellatra.jdaf.xml.XmlWriter;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HttpUtil
{

	private static final JdafLogger logger = new JdafLogger(HttpUtil.class);

	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------

	private static void println(String s)
	{
		logger.verbose(s);
	}

	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------

	/**
	 * GET xml using url via HTTP
	 *
	 * @param urlString             GET 'method' used
	 * @param httpHeaders           http headers
	 * @param requestProperties     request properties
	 * @param defaultResponseCharset used when 'charset' is not part of response content-type.
	 * @throws Exception
	 */
	public static String getXml(String urlString, Properties httpHeaders, Properties requestProperties, String defaultResponseCharset, boolean verbose) throws Exception
	{

		// Logging happens when the caller asks for it or when the jdaf.verbose parameter is set.
		verbose = verbose || GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.verbose");

		if (verbose)
			println("Call  : '" + urlString + "' (decoded: '" + URLParamEncoder.decode(urlString) + "')");
		// Resolves to the private four-argument overload, which performs the request.
		String s = getXml(urlString, httpHeaders, requestProperties, defaultResponseCharset);
		if (verbose)
			println("Return: " + s);

		// An empty body, or one holding a ServiceExceptionReport element with or without a
		// namespace prefix, is turned into an exception instead of being returned.
		if ((s.length() == 0) || (s.indexOf("<ServiceExceptionReport") >= 0) || (s.indexOf(":ServiceExceptionReport") >= 0))
		{
			// Only an empty body is blank here, since a body that holds a report has text; that
			// text is quoted after the URL in the message.
			if (s.toString().trim().length() == 0)
				s = "*** Content is EMPTY ***. ";
			else
				s = urlString + ". Content is: " + s.toString();
			throw new Exception("Invalid response received from: " + s);
		}
		else
			return s;
	}

	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------

	/**
	 * Create a open HTTP connection channel connecting to a URL.
	 *
	 * @param urlString        HTTP/HTTPS url string
	 * @param useCertificate   if true use the defined client certificate, if exists
	 * @return connection HttpURLConnection
	 * @throws Exception
	 */

	public static HttpURLConnection createOpenConnection(String urlString, boolean useCertificate) throws Exception
	{
		URL url = new URL(urlString);
		// The keystore path and password are read from the parameters on every call.
		String keystore = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.security.ssl.keystore");
		String keystorePassword = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.security.ssl.keystorepassword");
		logger.ifverbose("Open connection to '" + urlString + "'");
		// create connection
		HttpURLConnection con;

		// openConnection returns an unconnected connection, so callers can still set timeouts,
		// method and headers before any I/O.
		con = (HttpURLConnection) url.openConnection();

		// A client certificate is attached only when the URL starts with lower-case "https:", a
		// keystore path is configured and the caller asks for it. The scheme test is what makes
		// the HttpsURLConnection cast below hold.
		if ((urlString.indexOf("https:") == 0) && (keystore != null) && useCertificate)
		{
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");

			KeyStore keyStore = KeyStore.getInstance("JKS");
			InputStream keyInput = new FileInputStream(keystore);
			try
			{
				// The file stream is closed in finally even when loading rejects the file or
				// password.
				keyStore.load(keyInput, keystorePassword.toCharArray());
			}
			finally
			{
				keyInput.close();
			}
			// The same password unlocks both the store and its private keys.
			keyManagerFactory.init(keyStore, keystorePassword.toCharArray());

			SSLContext context = SSLContext.getInstance("TLS");
			// With null trust managers, server certificate checks use the platform defaults; only
			// the key managers are replaced.
			context.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());

			((HttpsURLConnection) con).setSSLSocketFactory(context.getSocketFactory());
		}
		return con;
	}

	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------

	/**
	 * POST xml using url and optional posting a xml content via HTTP
	 *
	 * @param urlString             POST 'method' used
	 * @param xmlInput              xml contents to be posted as part if http message
	 * @param httpHeaders           http headers
	 * @param requestProperties     request properties
	 * @param contentType           message body content type
	 * @param defaultResponseCharset used when 'charset' is not part of response content-type.
	 * @throws Exception
	 */
	public static String postXml(String urlString, String xmlInput, Properties httpHeaders, Properties requestProperties, String contentType, String defaultResponseCharset, boolean useCertificate,
			boolean verbose) throws Exception
	{
		// Every exception, including the invalid-response one raised below, is logged at error
		// level and rethrown unchanged.
		try
		{
			verbose = verbose || GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.verbose");
			if (verbose)
				println("Call  : url=" + urlString + ", xml=" + xmlInput);
			String s = postXmlInternal(urlString, xmlInput, httpHeaders, requestProperties, contentType, defaultResponseCharset, useCertificate);
			if (verbose)
				println("Return: " + s);

			// Unlike getXml, only the unprefixed ServiceExceptionReport tag is checked here, so a
			// namespace-prefixed report is returned to the caller.
			if ((s.length() == 0) || (s.indexOf("<ServiceExceptionReport") >= 0))
			{
				if (s.toString().trim().length() == 0)
					s = "*** Content is EMPTY ***. ";
				else
					s = urlString + ". Content is: " + s.toString();
				throw new Exception("Invalid response received from: " + s);
			}
			else
				return s;
		}
		catch (Exception e)
		{
			logger.error("Exception: " + e);
			throw e;
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------

	private static String getXml(String urlString, Properties httpHeaders, Properties requestProperties, String defaultResponseCharset) throws Exception
	{
		long start = System.currentTimeMillis();

		URL url = null;
		HttpURLConnection connection = null;
		XmlReader xmlReader = null;

		try
		{
			url = new URL(urlString);

			// A plain connection is used, so no client certificate is sent, even for https URLs.
			connection = (HttpURLConnection) url.openConnection();

			// The parameter is in seconds and applies to both connecting and reading; for example,
			// 30 becomes 30000 ms, while -1 keeps the connection defaults.
			int timeout = getTimeout();
			if (timeout > -1)
			{
				connection.setConnectTimeout(timeout * 1000);
				connection.setReadTimeout(timeout * 1000);
			}

			// default is input
			connection.setDoInput(true);
			connection.setDoOutput(false);
			// Headers are applied before request properties, and both go through
			// setRequestProperty, so a name present in both ends up with the request-property
			// value.
			connection.setUseCaches(false);

			// set req.method: default is "GET"
			connection.setRequestMethod("GET");

			// set http headers if any
			if (httpHeaders != null)
				setHttpHeaders(connection, httpHeaders);

			// set request properties if any
			if (requestProperties != null)
				setRequestProperties(connection, requestProperties);

			// setup xml reader
			xmlReader = new XmlReader(connection);
			// The default charset applies only when the response content type names none.
			xmlReader.setDefaultCharset(defaultResponseCharset);

			// read xml
			return xmlReader.readXml();

		}
		catch (Exception e)
		{
			// The message names the host, or the raw string when the URL failed to parse, plus the
			// cause's class. Copying the cause's stack trace makes the wrapper point at the
			// original failure.
			Exception e2 = new Exception("Error calling " + (url != null ? url.getHost() : urlString) + " (" + e.getClass().getSimpleName() + ")", e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
		finally
		{
			// Runs on success and failure alike: the reader is closed and the elapsed seconds
			// (1500 ms gives 1.5) are added to stat.http.execute.
			if (xmlReader != null)
				xmlReader.close();
			double elapsed = (System.currentTimeMillis() - start) / 1000.0;
			GlobalRessources.getInstance().updateStat("stat.http.execute", elapsed);
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------

	public static String UrlEncode(String s, String encoding) throws Exception
	{
		s = URLParamEncoder.encode(s);
		return s;
	}

	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------

	/**
	 * POST the input to a url and read the xml response.
	 * Xml content types are written with XmlWriter, anything else as 'UTF-8'.
	 */
	private static String postXmlInternal(String urlString, String input, Properties httpHeaders, Properties requestProperties, String contentType, String defaultResponseCharset,
			boolean useCertificate) throws Exception
	{

		URL url = null;
		// The URL is parsed before the try, so a malformed string escapes unwrapped and records no
		// statistic, and url is never null in the catch below.
		url = new URL(urlString);

		long start = System.currentTimeMillis();

		XmlReader xmlReader = null;

		try
		{
			// create connection
			HttpURLConnection connection = createOpenConnection(urlString, useCertificate);

			// set timeout (if defined) xx seconds
			int timeout = getTimeout();

			if (timeout > -1)
			{
				connection.setConnectTimeout(timeout * 1000);
				connection.setReadTimeout(timeout * 1000);
			}

			// set connection to read/write
			connection.setDoInput(true);
			// Output must be enabled before getOutputStream is called for the body below.
			connection.setDoOutput(true);
			// Below, request properties, then Content-Type, then HTTP headers are set through
			// setRequestProperty, so for a repeated name the last one wins and a header can
			// override the content type.
			connection.setUseCaches(false);

			// set request/method
			connection.setRequestMethod("POST");							

			// set request properties if any
			if (requestProperties != null)
				setRequestProperties(connection, requestProperties);

			// set the body content-type of the xml data beeing posted (ex. text/xml)
			if (contentType != null)
				connection.setRequestProperty("Content-Type", contentType);
			
			// set http headers if any (e.g. extra SoapAction)
			if (httpHeaders != null)
				setHttpHeaders(connection, httpHeaders);

			// write xml input
			if (contentType != null && contentType.toLowerCase().indexOf("xml")>=0) 
			{
				// Content types containing "xml" in any case, such as "text/xml; charset=utf-8",
				// are written through XmlWriter.
				XmlWriter xmlWriter = new XmlWriter(connection.getOutputStream());
				xmlWriter.writeXml(input);				
			}
			else
			{
				BufferedWriter bw = null;
				try
				{
					// Other bodies are written as UTF-8. Closing the buffered writer also closes
					// the connection's output stream, so the body is complete before the response
					// is read below.
					OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
					bw = new BufferedWriter(osw);
					bw.write(input);
				}
				finally
				{
					if (bw != null)
						bw.close();
				}
			}
			input = null;

			// setup xml reader
			xmlReader = new XmlReader(connection);
			xmlReader.setDefaultCharset(defaultResponseCharset);
			
			return xmlReader.readXml();
		}
		catch (Exception e)
		{
			// Unlike the GET worker, this one appends the cause's message to the text.
			Exception e2 = new Exception("Error calling " + url.getHost() + " (" + e.getClass().getSimpleName() + "). " + e.getMessage(), e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
		finally
		{
			if (xmlReader != null)
				xmlReader.close();
			double elapsed = (System.currentTimeMillis() - start) / 1000.0;
			GlobalRessources.getInstance().updateStat("stat.http.execute", elapsed);
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------

	/**
	 * Return the cbinfo.ws.timeout parameter value, if not exists the return value is '-1'
	 *
	 * @return timeout in seconds
	 */
	private static int getTimeout() throws Exception
	{
		// -1 is the no-timeout value that callers check for; it is also returned, after logging,
		// when reading the parameter fails.
		int timeout = -1;
		try
		{
			timeout = (int) GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ws.timeout");
		}
		catch (Exception e)
		{
			logger.error(e);
		}
		return timeout;
	}

	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------

	private static void setHttpHeaders(HttpURLConnection connection, Properties httpHeaders)
	{
		if (httpHeaders != null)
		{
			// propertyNames also walks the defaults of the Properties object, so inherited entries
			// are sent as well.
			Enumeration iter = httpHeaders.propertyNames();
			while (iter.hasMoreElements())
			{
				String name = (String) iter.nextElement();
				String value = httpHeaders.getProperty(name);
				// setRequestProperty replaces any earlier value with the same name.
				connection.setRequestProperty(name, value);
			}
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------

	private static void setRequestProperties(HttpURLConnection connection, Properties requestProperties)
	{
		if (requestProperties != null)
		{
			// keys covers only entries stored directly, not defaults, unlike setHttpHeaders.
			Enumeration keys = requestProperties.keys();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				String value = requestProperties.getProperty(key);
				connection.setRequestProperty(key, value);
			}
		}
	}

	//==================================================================================================================
	//==================================================================================================================
	//==================================================================================================================

}// end class
