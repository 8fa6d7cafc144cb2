/*
 * Maps page names to Page definitions read from a global pages XML document and from each module's
 * pages/pages.xml, and reloads them on demand when the document cache reports the global file as
 * changed. Every lookup runs init() while holding the lock on the shared DocumentCache. The
 * rendering methods take content from a file, a remote URL, a supplied XML string or a
 * PCollection, and transform it with the page's XSLT templates. Most of them then pass the result
 * to writeToResponse, which resets the response and either writes text or renders it to PDF with
 * FOP. Page statistics live in one table shared by all instances.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.modules.Module;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.cbinfo.util.HttpUtil;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.StringExpression;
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

public class PageMapper {

  private static final JdafLogger logger = new JdafLogger(PageMapper.class);
  private static final String PAGE = "page";
  private static final String MODULES = "modules";
  private static final String GLOBAL = "global";
  private static final String PAGES = "pages";
  /**
   * Keyed by page name and rebuilt on each reload; module files are read after the global file, so
   * a module page with the same name replaces the global one.
   */
  private Hashtable pages = null;
  private String pagesFilename = null;
  private CBInfoParam param = null;
  /**
   * Also serves as the lock around init() and page lookups, because init() replaces the pages
   * table.
   */
  private DocumentCache docCache = null;
  /**
   * Set to the last page flagged as default during a load; a reload does not clear it, so it keeps
   * its old value when the new files declare no default.
   */
  private String defaultPage = null;
  /**
   * Version of the global pages document at the last completed load; init() compares it with the
   * cache to decide whether to reload.
   */
  private long pagesVersion = 0;

  /**
   * Static and shared by every PageMapper; getPageStats and resetPageStats guard it with the
   * PageMapper.class lock.
   */
  private static Hashtable pageStatsTable = new Hashtable();

  /**
   * Counter for this instance only; starts at 0, so the first getNewPageSequenceNumber call
   * returns 1.
   */
  private long pageSequenceNumber = 0;

  private void println(String s) {
    if (isVerbose()) {
      logger.verbose(s);
    }
  }

  private void printlnDebug(String s) {
    if (isDebug()) {
      logger.debug(s);
    }
  }


  /**
   * Callers must hold the docCache lock. Only the global file's state is checked here; each module
   * file is registered as a dependency of it in the cache. The method returns early only when a
   * table already exists, the cache reports no change and the stored version still matches.
   */
  private void init() throws Exception {
    // Check if the pages file has been modified
    if (pages != null && !docCache.isModifiedDeletedNew(pagesFilename)
        && docCache.getDocumentVersion(pagesFilename) == pagesVersion) {
      printlnDebug("Return without initialization");
      return;
    }

    // pagesVersion is updated only at the very end, so a load that throws leaves the old version
    // recorded.
    pages = new Hashtable();

    Document configDoc = docCache.getDocument(pagesFilename);
    long version = docCache.getDocumentVersion(pagesFilename);

    // A missing global document does not stop module pages from loading.
    if (configDoc != null) {
      GlobalRessources.Timer t = new GlobalRessources.Timer();

      println("Loading global SpatialMap pages from  '" + pagesFilename + "'");

      Node pagesNode = XMLTools2.getNode(configDoc, PAGES);
      NodeList pageNodes = XMLTools2.getNodeList(pagesNode, PAGE);
      buildPages(pageNodes);

      GlobalRessources.getInstance().addLoadTime(PAGES, GLOBAL, "",
          t.elapsedInSeconds());
    }

    // Look for modules with page definitions
    ModuleManager mm = GlobalRessources.getInstance().getModuleManager();

    if (mm != null && mm.getModules() != null && mm.getModules().size() > 0) {
      Vector modules = mm.getModules();

      for (int i = 0; modules != null && i < modules.size(); i++) {
        Module m = (Module) modules.get(i);

        String moduleDir = FileNames.getAbsModuleFilename(param,
            m.getRootDir());
        String moduleName = m.getModuleName();

        // For a module root of /opt/m1 on Unix this gives /opt/m1/pages/pages.xml.
        String modulePages = moduleDir + File.separator + PAGES
            + File.separator + "pages.xml";

        try {
          // Modules without a pages file are skipped without any message.
          if ((new File(modulePages)).exists()) {
            GlobalRessources.Timer t = new GlobalRessources.Timer();

            println("Loading SpatialMap module pages from '" + modulePages
                + "'");

            docCache.addDependencyTo(pagesFilename, modulePages);
            Document doc = docCache.getDocument(modulePages);
            Node pagesNode = XMLTools2.getNode(doc, PAGES);
            NodeList pageNodes = XMLTools2.getNodeList(pagesNode, PAGE);
            buildPages(pageNodes, moduleName);

            GlobalRessources.getInstance().addLoadTime(PAGES, MODULES,
                m.getModuleName(), t.elapsedInSeconds());
          }
        } catch (Exception e) {
          m.setStatus("page_error");
          m.setLoadError(e);

          println("Error loading pages: " + e);

          if (m.isStopOnError()) {
            Exception e2 = new Exception(e);
            e2.setStackTrace(e.getStackTrace());
            throw e2;
          }
        }
      }
    }
    pagesVersion = version;
  }


  /**
   * Pages from the global file are tagged with the module name "standard".
   */
  private void buildPages(NodeList pageNodes) throws Exception {
    buildPages(pageNodes, "standard");
  }


  /**
   * The check for duplicate defaults runs per call, so two defaults in one file throw
   * PageException code 7. A default in the global file and another in a module are both accepted,
   * and the later one becomes defaultPage.
   */
  private void buildPages(NodeList pageNodes, String moduleName)
      throws Exception {
    boolean defaultEncountered = false;

    for (int n = 0; n < pageNodes.getLength(); n++) {
      Node pageNode = pageNodes.item(n);

      Page p = new Page(param, pageNode);
      p.setModuleName(moduleName);

      if (p.isDefault()) {
        if (defaultEncountered) {
          throw new PageException("The file " + pagesFilename
              + " has more than one default page", 7);
        }

        defaultEncountered = true;
        defaultPage = p.getName();
      }

      // A duplicate name is logged as a warning and the new page replaces the old one.
      if (pages.containsKey(p.getName())) {
        logger.warn("The page '" + p.getName()
            + "' is already defined. It will be overwritten.");
        pages.remove(p.getName());
      }

      pages.put(p.getName(), p);
    }
  }


  /**
   * Loads the pages at once, so construction fails if a pages file cannot be parsed or a
   * stop-on-error module fails.
   */
  public PageMapper(DocumentCache docCache, CBInfoParam param,
      String pagesFilename) throws Exception {
    this.param = param;
    this.docCache = docCache;
    this.pagesFilename = pagesFilename;

    synchronized (docCache) { init(); }
  }


  /**
   * Behaves like getPage but logs nothing; an unknown name throws PageException code 0.
   */
  public Page getRawPage(String key) throws Exception {
    Page page;
    synchronized (docCache) { init(); page = (Page) pages.get(key); }

    if (page != null) {
      return page;
    } else {
      throw new PageException("Pagename '" + key + "'", 0);
    }
  }


  /**
   * Copies the keys as they stand now; it does not trigger a reload.
   */
  public Vector<String> getPageNames() {
    Vector<String> v = new Vector();
    Enumeration<String> pEnum = pages.keys();
    while (pEnum.hasMoreElements()) {
      v.add(pEnum.nextElement());
    }
    return (v);
  }


  public Page getPage(String key) throws Exception {
    Page page;
    synchronized (docCache) { init(); page = (Page) pages.get(key); }

    if (page == null) {
      logger.error("Page not found: '" + key + "'");
      throw new PageException("Pagename '" + key + "'", 0);
    }

    return page;
  }


  public String getPagesFilename() {
    return pagesFilename;
  }

  /**
   * A page with no XSL file for this request's row is copied through unchanged. Otherwise the XML
   * is fetched from the cache and transformed. A missing file raises code 8 inside the try, which
   * is then wrapped again as code 2.
   */
  public void getTransformedFilePage(Page page, HttpServletResponse response,
      URLParam params, String contentType) throws Exception {
    Properties paramProperties = params == null ? null : params.getProperties();

    if (page.getXslFile(params.toRow()) == null) {
      getNonTransformedFilePage(page, response, params, contentType);
    } else {
      String s = null;

      try {
        if (!new File(page.getFullFileName(paramProperties)).exists()) {
          throw new PageException(page.getFullFileName(paramProperties), 8);
        }

        Document xmlDocument = docCache.getDocument(
            page.getFullFileName(paramProperties), true);

        s = pageXSLTTransform(page, xmlDocument, params);
      } catch (Exception e) {
        logger.error(e);

        throw new PageException(e, 2);
      }

      // Runs outside the try, so write errors keep the codes that writeToResponse assigns.
      writeToResponse(page, response, s, contentType);
    }
  }


  /**
   * Reads the file line by line with the platform default charset. Every line, including the last,
   * ends in '\n'. The close in finally ignores its own errors.
   */
  private void getNonTransformedFilePage(Page page,
      HttpServletResponse response, URLParam params, String contentType)
      throws PageException {
    BufferedReader r = null;

    try {
      String fn = page.getFullFileName(params.getProperties());

      File f = new File(fn);

      if (!f.exists()) {
        throw new PageException(fn, 8);
      }

      r = new BufferedReader(new FileReader(f));

      String s;

      // Collect the whole file, as writing to the response resets it
      StringBuilder content = new StringBuilder();

      for (s = r.readLine(); s != null; s = r.readLine()) {
        content.append(s).append('\n');
      }

      writeToResponse(page, response, content.toString(), contentType);
    } catch (Exception e) {
      logger.error(e);
      throw new PageException(e, 2);
    } finally {
      try {
        if (r != null) {
          r.close();
        }
      } catch (Exception e) {
      }
    }
  }


  /**
   * Builds a query string from the input row. Each name and value is URL-encoded as UTF-8, pairs
   * are joined by '&', and a null value becomes empty. For example, a="x y" and b=null give
   * "a=x+y&b=".
   */
  public void getTransformedUrlPage(Page page, HttpServletResponse response,
      URLParam inputParams, String contentType) throws PageException {
    String s = null;

    try {
      String p = "";

      if (inputParams != null) {
        Row r = inputParams.toRow();

        for (int i = 0; i < r.size(); i++) {
          if (i > 0)
            p += "&";

          String key = r.column(i).getName();
          String value = r.column(i).toString();
          p += URLEncoder.encode(key, "UTF-8") + "="
              + URLEncoder.encode(value == null ? "" : value, "UTF-8");
        }
      }

      UrlSpecification us = page.getSingleUrl();

      // httpRequest appends this string to the page's URL after a '?'.
      String xmlString = httpRequest(us.getUrl(), p);

      // Check if result has to be transformed further
      String xslFile = page.getXslFile(inputParams.toRow());

      // A null or empty XSL name means the remote response is written as received.
      if (xslFile != null && !xslFile.equals("")) {
        s = pageXSLTTransform(page, xmlString, inputParams);
      } else {
        s = xmlString;
      }
    } catch (Exception e) {
      logger.error(e);

      throw new PageException(e, 2);
    }

    writeToResponse(page, response, s, contentType);
  }


  /**
   * Converts the builder to a String and delegates to the String overload.
   */
  public void getTransformedPage(StringBuilder xmlString, Page page,
      HttpServletResponse response, URLParam params, String contentType)
          throws PageException {
    getTransformedPage(xmlString.toString(), page, response, params,
        contentType);
  }


  /**
   * Transform errors become code 2; write errors keep the codes that writeToResponse assigns.
   */
  public void getTransformedPage(String xmlString, Page page,
      HttpServletResponse response, URLParam params, String contentType)
          throws PageException {
    String s = null;

    try {
      s = pageXSLTTransform(page, xmlString, params);
    } catch (Exception e) {
      logger.error(e);

      throw new PageException(e, 2);
    }

    writeToResponse(page, response, s, contentType);

    s = null;
  }

  /**
   * Serializes the collection to a temporary UTF-8 file in cbinfo.temp.dir and streams the
   * transform from that file. Row metadata and datatypes are left out unless the page returns
   * metadata, and nulls are written as cbinfo.output.nullvalue. The output goes straight to the
   * response stream, without writeToResponse, so there is no reset, no content type and no FOP
   * step here.
   */
  public void getTransformedPage(PCollection pcol, Page page,
      HttpServletResponse response, URLParam params) throws Exception {
    File f = null;
    BufferedWriter writer = null;

    try {
      XmlBuilder builder = new XmlBuilder();

      builder.setEncoding("UTF-8");
      builder.setHeader(true, false, "");
      builder.setSuppressNullColumns(false);
      builder.setSuppressRowMetadata(!page.isReturnMetadata());
      builder.setSuppressDatatypes(!page.isReturnMetadata());
      builder.setClearInputDuringBuild(true);

      builder.setNullValue(param.getLocalStringValue("cbinfo.output.nullvalue"));

      GlobalRessources gr = GlobalRessources.getInstance();
      CBInfoParam cbInfoParam = gr.getCBInfoParam();
      File dir = new File(
          cbInfoParam.getLocalStringValue("cbinfo.temp.dir"));
      f = File.createTempFile("output-", ".xml", dir);
      writer = builder.createWriter(f);
      builder.buildPCollection(pcol, writer);

      pcol = null;
      // The writer must be closed before the transform so the file is complete when it is read.
      writer.close();
      writer = null;

      pageXSLTTransform(page, response, params, f);
    } catch (Exception e) {
      // Every failure is rethrown as a plain Exception whose message starts with "Error
      // transforming output:" and which keeps the original stack trace.
      Exception e2 = new Exception("Error transforming output: " + e);
      e2.setStackTrace(e.getStackTrace());
      throw e2;
    } finally {
      if (writer != null) {
        writer.close();
        writer = null;
      }
      // The temporary file is deleted on success and on failure.
      if (f != null) {
        f.delete();
        f = null;
      }
    }
  }

  /**
   * Templates are chosen using the request's row, and the URL parameters are passed to the
   * stylesheet as properties. Elapsed time is recorded in seconds under stat.xslt.page in the
   * finally block, even when the transform throws; 1500 ms is recorded as 1.5.
   */
  private String pageXSLTTransform(Page page, Document xmlDocument,
      URLParam params) throws Exception {
    long startTime = System.currentTimeMillis();

    String s = null;

    try {
      Templates templates = page.getTemplates(docCache, params.toRow());

      s = XSLProcessor.transform(xmlDocument, templates, params.getProperties());
    } finally {
      double elapsed = (System.currentTimeMillis() - startTime) / 1000.0;
      GlobalRessources.getInstance().updateStat("stat.xslt.page", elapsed);
    }

    return s;
  }

  /**
   * Same timing and template selection as the Document overload, applied to an XML string.
   */
  private String pageXSLTTransform(Page page, String xmlString,
      URLParam params) throws PageException, Exception,
      TransformerConfigurationException, TransformerException,
      FileNotFoundException, IOException {
    long startTime = System.currentTimeMillis();

    String s = null;

    try {
      Templates templates = page.getTemplates(docCache, params.toRow());

      s = XSLProcessor.transform(xmlString, templates, params.getProperties());
    } finally {
      double elapsed = (System.currentTimeMillis() - startTime) / 1000.0;
      GlobalRessources.getInstance().updateStat("stat.xslt.page", elapsed);
    }

    return s;
  }

  /**
   * Streams the transform from the file straight to the response output stream and returns
   * nothing; it is timed the same way as the other overloads.
   */
  private void pageXSLTTransform(Page page, HttpServletResponse response,
      URLParam params, File f) throws PageException, Exception,
      TransformerConfigurationException, TransformerException, IOException {
    long startTime = System.currentTimeMillis();

    String s = null;

    try {
      StreamSource ss = new StreamSource(f);

      Templates templates = page.getTemplates(docCache, params.toRow());

      XSLProcessor.transformToOutputStream(ss, templates,
          params.getProperties(), response.getOutputStream());
    } finally {
      double elapsed = (System.currentTimeMillis() - startTime) / 1000.0;
      GlobalRessources.getInstance().updateStat("stat.xslt.page", elapsed);
    }

  }

  /**
   * Call external classes according to the page specification
   */
  public void callExternals(Page page, HttpServlet servlet,
      HttpServletRequest request, HttpServletResponse response,
      GlobalRessources globalRessources, SessionFacade jdafSession,
      URLParam inputParameters) throws Exception {
    // Specifications are processed in the page's order, and an exception from any one of them
    // stops the rest.
    Iterator externalSpecs = page.getExternalSpecifications();

    while (externalSpecs.hasNext()) {
      ExternalSpecification es = (ExternalSpecification) externalSpecs.next();

      String className = es.getClassName();
      PageParams externalParams = es.getExternalParams();

      // Each external processor gets a URLParam built from the input row, adjusted by that
      // specification's own parameter expressions.
      URLParam p = new URLParam(inputParameters.toRow());

      if (externalParams != null) {
        externalParams.modifyURLParam(p);
      }

      // A new instance is created by reflection through its no-argument constructor on every call.
      // A class that does not implement ExternalProcessorInterface fails here with a
      // ClassCastException.
      ExternalProcessorInterface epi = (ExternalProcessorInterface) Class
          .forName(className).newInstance();

      epi.process(servlet, request, response, globalRessources, jdafSession, p);
    }
  }

  /**
   * Call proxy class according to the page specification
   */
  public void callProxy(Page page, HttpServletRequest request,
      HttpServletResponse response, URLParam inputParameters,
      String contentType) throws Exception {
    request.getCharacterEncoding();

    Iterator proxySpecs = page.getproxySpecifications();

    // Only the first proxy specification is used; a page with none writes nothing.
    if (proxySpecs.hasNext()) {
      ProxySpecification ps = (ProxySpecification) proxySpecs.next();

      String serviceUrl = ps.getServiceUrl();

      // The service URL may itself be an expression, evaluated against the input row.
      if (ps.isExpression()) {
        StringExpression expr = new StringExpression(serviceUrl);
        serviceUrl = expr.evaluate(inputParameters.toRow());
      }

      boolean verbose = GlobalRessources.getInstance().getCBInfoParam()
          .getLocalBooleanValue("jdaf.verbose");

      String xml = null;

      // The method name is compared ignoring case; any method other than get is sent as a POST
      // with an empty body. Both forward the incoming content-type header.
      if (ps.getHttpMethod().equalsIgnoreCase("get")) {
        xml = HttpUtil.getXml(serviceUrl, null, null,
            request.getHeader("content-type"), verbose);
      } else {
        xml = HttpUtil.postXml(serviceUrl, "", null, null,
            request.getHeader("content-type"), null, false, verbose);
      }

      writeToResponse(page, response, xml, contentType);
    }
  }

  public PageStats getPageStats(String pageName) throws Exception {
    // Creates the entry on first request, under the class lock so concurrent callers share one
    // PageStats per key.
    synchronized (PageMapper.class) {
      PageStats ps = null;

      if (pageStatsTable == null) {
        pageStatsTable = new Hashtable();
      } else {
        ps = (PageStats) pageStatsTable.get(PageStats.constructKey(pageName));
      }

      if (ps == null) {
        ps = new PageStats(pageName);
        pageStatsTable.put(PageStats.constructKey(pageName), ps);
      }

      return ps;
    }
  }

  public synchronized long getNewPageSequenceNumber() {
    // Increments before returning, so the numbers start at 1.
    return ++pageSequenceNumber;
  }

  public synchronized PageStats[] getAllPageStats() {
    Object[] o = pageStatsTable.values().toArray();

    // Returns null rather than an empty array when no stats exist.
    if (o != null && o.length > 0) {
      PageStats[] stats = new PageStats[o.length];

      for (int i = 0; i < o.length; i++) {
        stats[i] = (PageStats) o[i];
      }

      return stats;
    }

    return null;
  }

  public void resetPageStats() {
    synchronized (PageMapper.class) {
      pageStatsTable.clear();
      pageStatsTable = new Hashtable();
    }
  }

  /**
   * reset() discards buffered output and headers, which is why callers build the full content
   * before calling this. With a "fop" post-processor (matched ignoring case) the string is
   * rendered as PDF; otherwise it is written as text. IO and generic failures map to code 2,
   * transformer failures to code 1.
   */
  private void writeToResponse(Page page, HttpServletResponse response,
      String s, String contentType) throws PageException {
    try {
      response.reset();
      response.setContentType(contentType);

      if (page.getPostProcessor() != null
          && page.getPostProcessor().equalsIgnoreCase("fop")) {
        fop(s, response.getOutputStream());
      } else {
        writeToResponse(response, s, contentType);
      }
    } catch (java.io.IOException fe) {
      logger.error(fe);
      throw new PageException(fe, 2);
    } catch (javax.xml.transform.TransformerConfigurationException tce) {
      logger.error(tce);
      throw new PageException(tce, 1);
    } catch (javax.xml.transform.TransformerException te) {
      logger.error(te);
      throw new PageException(te, 1);
    } catch (java.lang.Exception fe) {
      logger.error(fe);
      throw new PageException(fe, 2);
    }
  }

  /**
   * Passes the XSL-FO string through an identity transform into FOP's SAX handler, which writes a
   * PDF to os. The factory's base URI is the working directory, so relative references in the FO
   * resolve against it. A new factory is created on each call.
   */
  private void fop(String foString, OutputStream os) throws Exception {
    FopFactory fopFactory = FopFactory.newInstance(new java.io.File(".").toURI());

    TransformerFactory tFactory = TransformerFactory.newInstance();

    // Construct fop with desired output format
    Fop fop = fopFactory.newFop("application/pdf", os);

    // Setup JAXP using identity transformer
    Transformer transformer = tFactory.newTransformer(); // identity transformer

    // Setup input for XSLT transformation
    Source src = new StreamSource(new StringReader(foString));

    // Resulting SAX events (the generated FO) must be piped through to FOP
    Result res = new SAXResult(fop.getDefaultHandler());

    // Start XSLT transformation and FOP processing
    transformer.transform(src, res);
  }

  protected boolean isVerbose() {
    return param.getLocalBooleanValue("jdaf.verbose");
  }

  protected boolean isDebug() {
    return param.getLocalBooleanValue("jdaf.debug");
  }

  public boolean hasDefaultPage() {
    return defaultPage != null;
  }

  public String getDefaultPage() {
    return defaultPage;
  }

  protected String httpRequest(String url, String urlParameters)
      throws Exception {
    URL endpoint;
    URLConnection connection;
    String response;

    try {
      if (url != null && url.charAt(url.length() - 1) != '?')
        url += '?';
      url += urlParameters;
      endpoint = new URL(url);
      connection = endpoint.openConnection();
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      connection.setRequestProperty("Content-Type", "text/xml");
      response = getInputString(connection.getInputStream());
    } catch (Throwable t) {
      throw t;
    }

    return response;
  }

  /**
   * Decodes with the platform default charset and joins lines with '\n', including after the last
   * line. Closing the reader also closes the underlying stream.
   */
  protected String getInputString(InputStream in) throws Exception {
    BufferedReader reader;
    String str;
    StringBuilder result = null;

    reader = new BufferedReader(new InputStreamReader(in));

    try {
      result = new StringBuilder();
      str = reader.readLine();

      while (str != null) {
        result.append(str);
        result.append('\n');
        str = reader.readLine();
      }
    } finally {
      if (reader != null) {
        reader.close();
      }
    }

    return result.toString();
  }

  /**
   * The charset is everything after "charset=", found ignoring case; "text/xml; charset=UTF-8"
   * gives "UTF-8". With a charset the bytes are encoded and written to the output stream. Without
   * one, the writer's println appends a line separator. Null data writes nothing.
   */
  private void writeToResponse(HttpServletResponse response, String data,
      String contentType) throws IOException {
    if (data != null) {

      String charset = null;

      if (contentType != null) {
        int pos = contentType.toLowerCase().indexOf("charset=");

        if (pos >= 0) {
          charset = contentType.substring(pos + "charset=".length());
        }
      }

      if (charset == null) {
        response.getWriter().println(data);
      } else {
        response.getOutputStream().write(data.getBytes(charset));
      }
    }
  }
}
