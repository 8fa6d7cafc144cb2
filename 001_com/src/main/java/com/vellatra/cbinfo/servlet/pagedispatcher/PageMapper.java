/*
 * Loads page definitions into a name-keyed table, first from a global pages XML file and then from
 * each module's pages/pages.xml. Every lookup first calls init, which rebuilds the table whenever
 * the document cache reports the global file as changed. Pages are rendered to a servlet response
 * in several ways: a local file, transformed by XSLT or sent as-is; a remote URL; a supplied XML
 * string; a PCollection written to a temp file; a proxy service; or external processor classes.
 * Most paths end in writeToResponse, which either renders XSL-FO to PDF or writes text in the
 * charset taken from the content type. Per-page statistics live in a static table shared by all
 * instances.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.modules.Module;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.cbinfo.util.HttpUtil;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.session.client.SessionFacade;
import com.vellatra.jdaf.xml.DocumentCache;
import com.vellatra.jdaf.xml.XSLProcessor;
import com.vellatra.jdaf.xml.XmlBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PageMapper
{
	private static final JdafLogger logger = new JdafLogger(PageMapper.class);

	private static final String UTF_8 = "UTF-8";

	private static final String PAGE = "page";
	private static final String MODULES = "modules";
	private static final String GLOBAL = "global";
	private static final String PAGES = "pages";

	/**
	 * Maps page name to Page. init replaces the whole table on each reload, so pages removed from
	 * the XML disappear.
	 */
	private Hashtable pages = null;
	private String pagesFilename = null;
	private CBInfoParam param = null;
	private DocumentCache docCache = null;
	/**
	 * Name of the most recently loaded page marked as default, set by buildPages.
	 */
	private String defaultPage = null;
	/**
	 * Cache version of the global pages file at the last load; init compares it to decide whether
	 * to reload.
	 */
	private long pagesVersion = 0L;
	/**
	 * Static, so the statistics are shared across all PageMapper instances; keys come from
	 * PageStats.constructKey.
	 */
	private static Hashtable pageStatsTable = new Hashtable();

	// conditionally print stuff
	private void println(String m)
	{
		if (isVerbose())
			logger.info(m);
	}
	private void printlnDebug(String m)
	{
		if (isDebug())
			logger.debug(m);
	}

	@SuppressWarnings("unchecked") 
	private synchronized void init() throws Exception
	{
		// The reload is skipped only when a table already exists, the cache reports no change to
		// the global file, and its version still equals the one recorded at the last load.
		if (pages != null && 
				!docCache.isModifiedDeletedNew(pagesFilename) &&
				docCache.getDocumentVersion(pagesFilename) == pagesVersion)
		{
			printlnDebug("Return without initialization");			
			return;
		}

		pages = new Hashtable();
		Document configDoc = (Document)docCache.getDocument(pagesFilename);
		pagesVersion = docCache.getDocumentVersion(pagesFilename);

		// If the global document is missing, only module pages are loaded.
		if (configDoc != null)
		{
			GlobalRessources.Timer timer = new GlobalRessources.Timer();

			println("Loading global CBkort pages from  '"+pagesFilename+"'");
			Node pagesNode = XMLTools2.getNode(configDoc, PAGES);
			NodeList pageNodes = XMLTools2.getNodeList(pagesNode, PAGE);
			this.buildPages(pageNodes);

			GlobalRessources.getInstance().addLoadTime(PAGES, GLOBAL, "", timer.elapsedInSeconds());
		}

		ModuleManager mm = GlobalRessources.getInstance().getModuleManager();
		if (mm != null && 
				mm.getModules() != null && 
				mm.getModules().size()>0)
		{
			Vector modules = mm.getModules();
			// Modules are loaded in list order, and buildPages lets later definitions replace
			// earlier ones, so a module page overrides a global or earlier-module page with the
			// same name.
			for(int i=0;(modules != null && i<modules.size());i++)
			{
				Module m = (Module)(modules.get(i));

				String moduleDir = FileNames.getAbsModuleFilename(param, m.getRootDir());
				String moduleName = m.getModuleName();
				String modulePages = moduleDir + File.separator + PAGES + File.separator + "pages.xml";

				try
				{
					// A module without a pages/pages.xml file is skipped without any message.
					if ((new File(modulePages)).exists())
					{
						GlobalRessources.Timer timer = new GlobalRessources.Timer();

						println("Loading CBkort module pages from '" + modulePages + "'");
						// The module file is registered as a dependency of the global file in the
						// document cache before it is read.
						docCache.addDependencyTo(pagesFilename, modulePages);
						Document doc = (Document)docCache.getDocument(modulePages);
						Node pagesNode = XMLTools2.getNode(doc, PAGES);
						NodeList pageNodes = XMLTools2.getNodeList(pagesNode, PAGE);
						this.buildPages(pageNodes,moduleName);

						GlobalRessources.getInstance().addLoadTime(PAGES, MODULES, m.getModuleName(), timer.elapsedInSeconds());
					}
				}
				catch(Exception e)
				{
					// The failure is recorded on the module and loading continues with the next
					// module; pages that module added before the error stay in the table.
					m.setStatus("page_error");
					m.setLoadError(e);
					println("Error loading pages: " + e);

					// e2 to rethrow without flagging errors as originated from here
					if (m.isStopOnError())
					{
						// The original stack trace is copied onto the wrapper so the reported
						// trace points at the real failure.
						Exception e2 = new Exception(e);
						e2.setStackTrace(e.getStackTrace());
						throw e2;
					}
				}
			}
		}
	}

	/**
	 * Pages from the global file are tagged with the module name "standard".
	 */
	private void buildPages(NodeList pageNodes) throws Exception
	{
		buildPages(pageNodes, "standard");
	}

	@SuppressWarnings("unchecked") 
	private void buildPages(NodeList pageNodes, String moduleName) throws Exception
	{
		// This flag is local to one call, so the duplicate-default check covers only a single
		// file. A default page in a module file therefore replaces the global default in
		// defaultPage without any error.
		boolean defaultEncountered = false;

		for(int n=0;n<pageNodes.getLength();n++)
		{
			Node pageNode = pageNodes.item(n);

			Page p = new Page(param, pageNode);
			p.setModuleName(moduleName);

			if (p.isDefault())
			{
				if (defaultEncountered)
					throw new PageException("The file " + pagesFilename + " has more than one default page", PageException.MULTIPLE_DEFAULT_PAGES);
				else
				{
					defaultEncountered = true;
					defaultPage = p.getName();
				}
			}

			// a later page with the same name replaces the earlier one
			if (pages.containsKey(p.getName()))
			{
				logger.warn("The page '" + p.getName() + "' is already defined. It will be overwritten");
				pages.remove(p.getName());
			}

			pages.put(p.getName(), p);
		}
	}

	/**
	 * Loading happens in the constructor, so configuration and parse errors surface when the
	 * mapper is created.
	 */
	public PageMapper(DocumentCache docCache, CBInfoParam param, String pagesFilename) throws Exception
	{
		this.param = param;
		this.docCache = docCache;
		this.pagesFilename = pagesFilename;

		this.init();
	}

	/**
	 * Performs the same reload check and lookup as getPage; an unknown name throws PAGE_NOT_FOUND
	 * instead of returning null.
	 */
	public synchronized Page getRawPage(String key) throws Exception
	{
		this.init();
		if (pages.containsKey(key)){
			return (Page)pages.get(key);
		}
		else{
			throw new PageException("Pagename '" + key + "'", PageException.PAGE_NOT_FOUND);
		}
	}

	/**
	 * Does not call init or lock, so it returns the names from the last load, in Hashtable order,
	 * which is not specified.
	 */
	public Vector<String> getPageNames()
	{
		Vector<String> v = new Vector<String>();
		for(Enumeration<String> pEnum = pages.keys();pEnum.hasMoreElements();)
		{
			v.add(pEnum.nextElement());
		}
		return v;
	}

	public synchronized Page getPage(String key) throws Exception
	{
		this.init();
		if (pages.containsKey(key)){
			return (Page)pages.get(key);
		}
		else{
			throw new PageException("Pagename '" + key + "'", PageException.PAGE_NOT_FOUND);
		}
	}

	public String getPagesFilename()
	{
		return pagesFilename;
	}

	/**
	 * If the page has no XSL for these parameters, the file is sent unchanged. Otherwise the file
	 * must exist, its DOM is taken from the document cache, and it is transformed. Any failure
	 * before writing is wrapped as IO_ERROR.
	 */
	public void getTransformedFilePage(Page page, HttpServletResponse response, URLParam params, String contentType) throws Exception
	{
		String s = null;
		Properties paramProperties = (params == null) ? null : params.getProperties();		

		if (page.getXslFile(params.toRow()) == null)
		{
			this.getNonTransformedFilePage(page, response, params, contentType);
		}
		else
		{
			try
			{
				// if this file does not really exist, then throw this
				if (!new File(page.getFullFileName(paramProperties)).exists())
				{
					throw new PageException(page.getFullFileName(paramProperties), PageException.FILE_DOES_NOT_EXIST);
				}

				// use document cache
				Document xmlDocument = docCache.getDocument(page.getFullFileName(paramProperties), true);

				s = pageXSLTTransform(page, xmlDocument, params);
			}
			catch(Exception e)
			{
				logger.error(e);
				throw new PageException(e, PageException.IO_ERROR);
			}

			// Writing happens outside the try, so write failures keep the error codes chosen by
			// writeToResponse.
			this.writeToResponse(page, response, s, contentType);
		}
	}

	/**
	 * Reads the file line by line, so every line ends with '\n' in the output, including the last
	 * one.
	 */
	private void getNonTransformedFilePage(Page page, HttpServletResponse response, URLParam params, String contentType) throws PageException
	{
		BufferedReader r = null;

		try
		{
			String fn = page.getFullFileName(params.getProperties());
			File f = new File(fn);
			if (!f.exists())
				throw new PageException(fn, PageException.FILE_DOES_NOT_EXIST);
			r = new BufferedReader(new FileReader(f));
			StringBuilder sb = new StringBuilder();
			for(String s=r.readLine();s!=null;s=r.readLine())
			{
				sb.append(s).append('\n');
			}
			this.writeToResponse(page, response, sb.toString(), contentType);
		}
		catch(Exception e)
		{
			logger.error(e);
			throw new PageException(e, PageException.IO_ERROR);
		}
		finally
		{
			try { if (r!=null) r.close(); } catch (Exception e) {};
		}		
	}

	public void getTransformedUrlPage(Page page, HttpServletResponse response, URLParam inputParams, String contentType) throws PageException
	{
		String s = null;

		try
		{
			// For eg.'/db/cinfo/documents', a key=value string will look like name=value&id=11&value2=aa
			String p = "";
			// Each name and value is UTF-8 URL-encoded; for example, name="a b" and id=11 give
			// "name=a+b&id=11".
			if (inputParams != null)
			{
				Row r = inputParams.toRow();
				for(int i=0;i<r.size();i++)
				{
					if (i>0) p+="&";
					String key = r.column(i).getName();
					String value = r.column(i).toString();
					p += URLEncoder.encode(key, UTF_8) + "=" + URLEncoder.encode(value, UTF_8);
				}
			}

			UrlSpecification us = page.getSingleUrl();
			// httpRequest sends this string both as the query string and as the POST body.
			String xmlString = this.httpRequest(us.getUrl(), p);

			// only transform if an xsl file exists
			String xslFile = page.getXslFile(inputParams.toRow());
			// Unlike the file path, an empty XSL name is treated here the same as having none, and
			// the raw XML is returned.
			if (xslFile != null && !xslFile.equals(""))
				s = pageXSLTTransform(page, xmlString, inputParams);
			else
				s = xmlString;
		}
		catch(Exception e)
		{
			logger.error(e);
			throw new PageException(e, PageException.IO_ERROR);
		}

		this.writeToResponse(page, response, s, contentType);
	}

	public void getTransformedPage(StringBuffer xmlString, Page page, HttpServletResponse response, URLParam params, String contentType) throws PageException
	{
		this.getTransformedPage(xmlString.toString(),page,response,params,contentType);
	}

	public void getTransformedPage(StringBuilder xmlString, Page page, HttpServletResponse response, URLParam params, String contentType) throws PageException
	{
		this.getTransformedPage(xmlString.toString(),page,response,params,contentType);
	}

	public void getTransformedPage(String xmlString, Page page, HttpServletResponse response, URLParam params, String contentType) throws PageException
	{
		String s = null;

		try
		{
			s = pageXSLTTransform(page, xmlString, params);
		}
		catch(Exception e)
		{
			logger.error(e);
			throw new PageException(e, PageException.IO_ERROR);
		}

		this.writeToResponse(page, response, s, contentType);
		s = null;
	}

	/**
	 * Serializes the collection to a temp file in cbinfo.temp.dir and streams the XSLT output
	 * directly to the response. This path does not go through writeToResponse, so there is no
	 * reset, no content type set, and no FOP step.
	 */
	public void getTransformedPage(PCollection pcol, Page page, HttpServletResponse response, URLParam params) throws Exception
	{
		File f = null;
		BufferedWriter writer = null;

		try
		{
			XmlBuilder builder = new XmlBuilder();
			builder.setEncoding(UTF_8);
			builder.setHeader(true,false,"");
			builder.setSuppressNullColumns(false);
			// Row metadata and datatypes are written only when the page asks for metadata.
			builder.setSuppressRowMetadata(!page.isReturnMetadata());
			builder.setSuppressDatatypes(!page.isReturnMetadata());
			builder.setClearInputDuringBuild(true);
			builder.setNullValue(param.getLocalStringValue("cbinfo.output.nullvalue"));

			// the collection is written to a temporary file which is then transformed
			GlobalRessources.getInstance().getCBInfoParam();
			File dir = new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.temp.dir"));
			f = File.createTempFile("output-", ".xml", dir);
			writer = builder.createWriter(f);
			builder.buildPCollection(pcol, writer); pcol = null;
			// The writer is closed before the transform so the temp file is complete on disk when
			// it is read.
			writer.close(); writer = null;

			this.pageXSLTTransform(page, response, params, f);
		}
		catch(Exception e)
		{
			// Failures are rewrapped as a plain Exception that carries the original stack trace.
			Exception e2 = new Exception("Error transforming output: " + e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
		finally
		{
			// Ensure that the file is removed.
			if (writer!=null) { writer.close(); writer = null; }
			// The temp file is deleted both after success and after failure.
			if (f!=null) { f.delete(); f = null; }
		}
	}

	// apply the page's XSL transformation and return the result
	private String pageXSLTTransform(Page page, Document xmlDocument, URLParam params) throws Exception
	{
		// The elapsed time in seconds is recorded under stat.xslt.page in the finally block, so
		// failed transforms are counted too; for example, 1250 ms is recorded as 1.25.
		long startTime = System.currentTimeMillis();
		String s = null;

		try
		{
			Templates templates = page.getTemplates(docCache, params.toRow());
			s = XSLProcessor.transform(xmlDocument, templates, params.getProperties());
		}
		finally
		{
			double elapsed = ((double)(System.currentTimeMillis() - startTime)) / 1000;
			GlobalRessources.getInstance().updateStat("stat.xslt.page", elapsed);
		}

		return s;
	}

	// apply the page's XSL transformation and return the result
	private String pageXSLTTransform(Page page, String xmlString, URLParam params) throws PageException, Exception, TransformerConfigurationException, TransformerException, FileNotFoundException, IOException
	{
		long startTime = System.currentTimeMillis();
		String s = null;

		try
		{
			// The templates are chosen per request from the parameter row, so one page can use
			// different stylesheets.
			Templates templates = page.getTemplates(docCache, params.toRow());
			s = XSLProcessor.transform(xmlString, templates, params.getProperties());
		}
		finally
		{
			double elapsed = ((double)(System.currentTimeMillis() - startTime)) / 1000;
			GlobalRessources.getInstance().updateStat("stat.xslt.page", elapsed);
		}

		return s;
	}

	// apply the page's XSL transformation to a file and write it to an HTTP(servlet) response
	private void pageXSLTTransform(Page page, HttpServletResponse response, URLParam params, File f) throws PageException, Exception, TransformerConfigurationException, TransformerException, IOException
	{
		// This is the streaming variant: the result goes straight to the response output stream
		// without being built as a String first.
		long startTime = System.currentTimeMillis();
		String s = null;

		try
		{
			StreamSource ss = new StreamSource(f);
			Templates templates = page.getTemplates(docCache, params.toRow());
			XSLProcessor.transformToOutputStream(ss, templates, params.getProperties(),response.getOutputStream());
		}
		finally
		{
			double elapsed = ((double)(System.currentTimeMillis() - startTime)) / 1000;
			GlobalRessources.getInstance().updateStat("stat.xslt.page", elapsed);
		}
	}

	/**
	 * Runs each external specification in iterator order. Each one gets a URLParam built from the
	 * input row and then adjusted by that spec's own parameters. The named class is loaded and
	 * instantiated through its no-arg constructor on every call, and it must implement
	 * ExternalProcessorInterface.
	 */
	public void callExternals(Page page, HttpServlet servlet, HttpServletRequest request, HttpServletResponse response, GlobalRessources globalRessources, SessionFacade jdafSession, URLParam inputParameters) throws Exception
	{
		Iterator externalSpecs = page.getExternalSpecifications();
		while(externalSpecs.hasNext())
		{
			ExternalSpecification es = (ExternalSpecification)externalSpecs.next();
			String className = es.getClassName();
			PageParams externalParams = es.getExternalParams();

			URLParam p = new URLParam(inputParameters.toRow());
			if (externalParams != null)
			{
				externalParams.modifyURLParam(p);
			}

			// load the external procesor
			ExternalProcessorInterface epi = (ExternalProcessorInterface)Class.forName(className).newInstance();
			// run the external processor
			epi.process(servlet, request, response, globalRessources, jdafSession, p);
		}
	}	

	@SuppressWarnings("unchecked") 
	public void callProxy(Page page, HttpServletRequest request, HttpServletResponse response, URLParam inputParameters, String contentType) throws Exception
	{
		String key;

		Properties headers = new Properties();	
		for(Enumeration<String> headerNames=request.getHeaderNames();headerNames.hasMoreElements();)
		{
			String name = headerNames.nextElement();
			if (name.equalsIgnoreCase("content-type"))
			{
				String value = request.getHeader(name);
				headers.put(name, value);
			}
		}

		// The request's character encoding is used to URL-encode parameter values, falling back to
		// UTF-8 when it is null.
		String encoding = request.getCharacterEncoding();

		Iterator proxySpecs = page.getproxySpecifications();
		// Only the first proxy specification is used.
		if (proxySpecs.hasNext())
		{
			ProxySpecification ps = (ProxySpecification)proxySpecs.next();	

			// Construct the input params
			String input = "";
			String[] keys = inputParameters.getKeys();
			for (int i = 0; i < keys.length; i++)
			{
				key = keys[i];
				// Keys starting with "cookie." (case-sensitive), and remotepage, remotesessionid
				// and querystring (case-insensitive), are not forwarded. For example, a=1,
				// cookie.x=2 and b="x y" give "a=1&b=x+y&", with the trailing '&'. Keys are not
				// encoded.
				if ( ! ( key.indexOf("cookie.") == 0 || 
						key.equalsIgnoreCase("remotepage") || 
						key.equalsIgnoreCase("remotesessionid") || 
						key.equalsIgnoreCase("querystring") ) )
				{
					String kvp = key + "=" + URLEncoder.encode(inputParameters.getString(key),(encoding != null) ? encoding : UTF_8);
					input += kvp + "&";
				}
			}

			// call the ExternalService
			boolean verbose = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.verbose");
			// The body is posted with the client's original Content-Type header.
			String xml = HttpUtil.postXml(ps.getServiceUrl(), input, null, null, request.getHeader("content-type"), verbose);
			this.writeToResponse(page, response, xml, contentType);
		}
	}

	/**
	 * Creates the entry on first request under the class lock, so every caller with the same page
	 * name gets the same PageStats object.
	 */
	public PageStats getPageStats(String pageName)
	{
		synchronized (PageMapper.class)
		{
			PageStats ps = null;
			if (pageStatsTable == null)
			{
				pageStatsTable = new Hashtable();
			}
			else
			{
				ps = (PageStats)pageStatsTable.get(PageStats.constructKey(pageName));
			}

			if (ps == null)
			{
				ps = new PageStats(pageName);
				pageStatsTable.put(PageStats.constructKey(pageName), ps);
			}
			return ps;
		}
	}

	public synchronized PageStats[] getAllPageStats()
	{
		// copy to an array to avoid concurrent modification
		Object[] o = pageStatsTable.values().toArray();
		// An empty table returns null rather than an empty array.
		if (o == null || o.length <= 0) return null;	

		PageStats[] stats = new PageStats[o.length];
		for(int i=0;i<o.length;i++)
		{
			stats[i] = (PageStats)o[i];
		}

		return stats;
	}

	public synchronized void resetPageStats()
	{
		synchronized (PageMapper.class)
		{
			pageStatsTable.clear();
			// PageStats objects already handed out keep their counts but are no longer reachable
			// through the table.
			pageStatsTable = new Hashtable();
		}
	}

	// write a string to the client. A processor may be invoked to transform the content of the string before output
	private void writeToResponse(Page page, HttpServletResponse response, String s, String contentType) throws PageException
	{
		try
		{
			// reset discards any buffered headers and body. On an already committed response the
			// servlet API throws IllegalStateException, which ends up as IO_ERROR below.
			response.reset();
			response.setContentType(contentType);

			// A post processor named "fop", in any case, renders the string as XSL-FO to PDF; the
			// content type set above is still the one the caller passed.
			if (page.getPostProcessor() != null &&
					page.getPostProcessor().equalsIgnoreCase("fop"))
			{
				fop(s,response.getOutputStream());

			}
			else
			{
				this.writeToResponse(response, s, contentType);
			}
		}
		catch(IOException fe)
		{
			logger.error(fe);
			throw new PageException(fe, PageException.IO_ERROR);
		}
		catch(TransformerConfigurationException tce)
		{
			logger.error(tce);
			throw new PageException(tce, PageException.TRANSFORM_FAILED);
		}
		catch(TransformerException te)
		{
			logger.error(te);
			throw new PageException(te, PageException.TRANSFORM_FAILED);
		}
		catch(Exception fe)
		{
			logger.error(fe);
			throw new PageException(fe, PageException.IO_ERROR);
		}
	}

	/**
	 * An identity transformer feeds the FO text as SAX events into FOP, which writes the PDF to
	 * os. New factories are created on every call.
	 */
	private void fop(String foString, OutputStream os) throws Exception
	{
		FopFactory fopFactory = FopFactory.newInstance();
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Fop fop = fopFactory.newFop("application/pdf",os);
		Transformer transformer = tFactory.newTransformer();

		Source src = new StreamSource(new StringReader(foString));
		Result res = new SAXResult(fop.getDefaultHandler());
		transformer.transform(src, res);
	}

	protected boolean isVerbose()
	{
		return param.getLocalBooleanValue("jdaf.verbose");
	}

	protected boolean isDebug()
	{
		return param.getLocalBooleanValue("jdaf.debug");
	}

	public boolean hasDefaultPage()
	{
		return defaultPage != null;
	}

	public String getDefaultPage()
	{
		return defaultPage;
	}

	// send a HTTP(servlet) request to a remote web server, with the parameters in 'urlParameters' both in the URL and in the request body
	protected String httpRequest(String url, String urlParameters) throws Exception
	{
		DataOutputStream toServer = null;

		try
		{
			if (url != null && url.charAt(url.length()-1) != '?') url += "?";
			url += urlParameters;

			URL endpoint = new URL(url);
			URLConnection connection = endpoint.openConnection();

			// we're going to send and receive data in the request body
			connection.setDoInput(true);
			// Enabling output makes an HTTP connection send a POST once its output stream is used.
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "text/xml"); 

			// Send the parameters in the request body   
			toServer = new DataOutputStream(connection.getOutputStream());
			// writeBytes keeps only the low eight bits of each char; the URL-encoded parameters
			// produced by the caller are ASCII.
			toServer.writeBytes(urlParameters);
			toServer.flush();
			// The body must be fully sent and closed before the response is read; the second close
			// in finally is harmless.
			toServer.close();

			// Read the response
			String response = this.getInputString(connection.getInputStream());

			return response;
		}
		finally
		{
			if (toServer!=null)
				toServer.close();
		}
	}

	/* pull the XML file from an inputStream to a string */
	protected String getInputString(InputStream in) throws Exception
	{
		BufferedReader reader = null;
		String str;
		StringBuilder result = null;

		reader = new BufferedReader(new InputStreamReader(in));
		try
		{
			result = new StringBuilder();

			str = reader.readLine();
			while (str != null)
			{
				result.append(str);
				result.append('\n');
				str = reader.readLine();
			}
		}
		finally
		{
			if (reader != null)
				reader.close();
		}

		return result.toString();
	}

	private void writeToResponse(HttpServletResponse response, String data, String contentType) throws IOException
	{
		// A null string writes nothing at all, leaving the response with an empty body.
		if (data != null)
		{
			String charset = null;

			// extract the charset (if any)
			if (contentType != null)
			{
				int pos = contentType.toLowerCase().indexOf("charset=");
				if (pos >= 0)
				{
					// Everything after "charset=" is taken; for example, "text/html;
					// charset=UTF-8" gives "UTF-8".
					charset = (contentType.substring(pos + "charset=".length()));
				}
			}

			// charset is null => use default which is the one for Writer
			if (charset == null)
			{
				// This path goes through the response Writer, whose encoding the container takes
				// from the content type, and println adds a line separator at the end.
				response.getWriter().println(data);
			}
			// charset specified => write raw bytes
			else
			{
				// An unknown charset name throws UnsupportedEncodingException, an IOException,
				// which the caller reports as IO_ERROR.
				response.getOutputStream().write(data.getBytes(charset));
			}
		}
	}
}
