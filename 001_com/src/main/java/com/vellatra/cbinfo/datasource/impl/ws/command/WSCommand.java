/*
 * Base class for web-service commands that are set up from an XML config element. The constructor
 * reads the following from that element: query parameters, HTTP headers, a service extension, a
 * POST body template, row and column XPaths with column types, and error XPaths. Subclasses build
 * the request URL with buildUrl and fetch the response. They then pass the response text to
 * parse2RowList, which rejects non-XML bodies, checks the error XPaths and turns the document into
 * a RowList through the parser built in the constructor. createIterator here only throws, so a
 * subclass that supports iteration overrides it.
 */
package com.vellatra.cbinfo.datasource.impl.ws.command;

import com.vellatra.cbinfo.datasource.impl.ws.Document2RowListParser2;
import com.vellatra.cbinfo.datasource.impl.ws.WSContext;
import com.vellatra.cbinfo.datasource.impl.ws.WSEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class WSCommand implements Command {

	private final static String TYPE = "type";
	private final static String NAME = "name";

	protected String name = null;
	/**
	 * Config element whose children buildUrl turns into query parameters, using the input row.
	 */
	protected Node paramNode = null;
	protected Properties httpHeaders = null;
	protected String serviceExtension = null;
	
	protected Document2RowListParser2 parser = null;
	protected RowMetadata rmOutput = null;
	
	/**
	 * Body template read from the postxml element and trimmed in the constructor.
	 */
	protected String postxml = null;
	
	protected String rowXpath = null;
	protected Properties  columnXpaths = null;
	
	/**
	 * When this XPath matches a node in a response, the three XPaths below supply the code, text
	 * and detail of the thrown exception.
	 */
	protected String errorXpath = null;
	protected String errorCodeXpath = null;
	protected String errorTextXpath = null;
	protected String errorDetailXpath = null;

	private boolean debug = false;

	public WSCommand(String name){
		this.name = name;
	}
	
	/**
	 * Reads every setting from the config element. rowXpath, columnXpaths and rmOutput must
	 * already be set when the parser is created, because the parser is built from them.
	 */
	public WSCommand(Node xmlConfig) throws Exception{
		this.name = XMLTools2.getAttribute(xmlConfig, NAME);
		paramNode = XMLTools2.getNode(xmlConfig, "parameters");
		this.serviceExtension = XMLTools2.getNodeValue(xmlConfig, "serviceextension");
		
		Node headerNode = XMLTools2.getNode(xmlConfig, "httpheaders");
		if (headerNode != null){
			this.httpHeaders = XMLTools2.childNodesToProperties(headerNode, null, null);
		}
	

		 this.rowXpath = XMLTools2.getNodeValue(xmlConfig, "outputmapping/rowxpath/.");
		 this.columnXpaths = this.getColumnXPath(xmlConfig, "outputmapping/columnxpath");

		 
		 // Reads the same columnxpath elements again, this time for name and type; an unknown type
		 // stops construction with an exception.
		 this.rmOutput = this.getOutputRowMetadata(xmlConfig, "outputmapping/columnxpath");
		 
		 this.postxml =  XMLTools2.getNodeValue(xmlConfig, "postxml/.");
		 if (this.postxml != null) this.postxml = this.postxml.trim();

		this.parser = new Document2RowListParser2(this.rowXpath, this. columnXpaths, this.rmOutput);
		
		
		this.errorXpath = XMLTools2.getNodeValue(xmlConfig, "errorinfo/errorxpath/.");
		this.errorCodeXpath = XMLTools2.getNodeValue(xmlConfig, "errorinfo/errorcodexpath/.");
		this.errorTextXpath = XMLTools2.getNodeValue(xmlConfig, "errorinfo/errortextxpath/.");
		this.errorDetailXpath = XMLTools2.getNodeValue(xmlConfig, "errorinfo/errordetailxpath/.");
		
		
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return null;
	}

	/**
	 * Clears the name, so getName returns null afterwards.
	 */
	public void remove() throws Exception {
		this.name = null;
	}
	
	abstract public Object execute(WSContext context, Row rInput) throws Exception;
	
	/**
	 * Default for commands without iteration support; it always throws and names the command.
	 */
	public Iterator createIterator(WSContext context, Row input) throws Exception {
		throw new Exception("Command '" + this.getName() + "' can not create iterators.");
	}
	

	/**
	 * Maps the name attribute of each columnxpath element to its text in a new Properties. A
	 * repeated name keeps the later element's XPath, and no matching elements give an empty set.
	 */
	public Properties getColumnXPath(Node xmlConfig, String xpath) throws Exception{
		Properties p = new Properties();
		NodeList nl = XMLTools2.getNodeList(xmlConfig, xpath);
		for (int i=0; ((nl != null) && (i<nl.getLength()));i++){
			Node n = nl.item(i);
			String colName = XMLTools2.getAttribute(n,NAME);
			String colXpath = XMLTools2.getNodeValue(n);
			p.setProperty(colName, colXpath);
		}
		return p;
	}
	
	/**
	 * Builds metadata with one column per matching element, in document order, typed through
	 * ColumnTypes.getTypeIdx; a negative index throws with both the column and the type in the
	 * message.
	 */
	public RowMetadata getOutputRowMetadata(Node xmlConfig, String xpath) throws Exception {
		RowMetadata rm = new RowMetadata(0);
		NodeList nl = XMLTools2.getNodeList(xmlConfig, xpath);

		for (int i=0; ((nl != null)&&(i<nl.getLength()));i++){
			Node n = nl.item(i);
			String colName = XMLTools2.getAttribute(n,NAME);
			String colType = XMLTools2.getAttribute(n,TYPE);
			int colTypeIdx = ColumnTypes.getTypeIdx(colType);

			if (colTypeIdx < 0){
				throw new Exception("illegal datatype for column '" + colName + "'. The dataype '" + colType + "' is unknown.");
			}

			ColumnMetadata cm = new ColumnMetadata(colName, colTypeIdx);
			rm.add(cm);
		}
		return rm;
	}
	
	protected RowList parse2RowList(String xml) throws Exception {

		// After trimming, a body that does not start with '<' is treated as a service error and
		// becomes the detail of the thrown exception. For example, 'Service unavailable' gives
		// 'Error returned from webservice. Details: Service unavailable. '.
		xml = xml.trim();
		if(!xml.startsWith("<")){
			throwErrors(null, null, xml);
		}
		
		StringReader sr = new StringReader(xml);
		
		try{
			InputSource sis = new InputSource(sr);
		
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the response comes from a remote service, so external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			// Entity handling is configured on the factory before the builder is created, so the
			// builder parses with those settings.
			DocumentBuilder db = factory.newDocumentBuilder();
			Document doc = db.parse(sis);

			// The error check runs before row parsing, so an error response raises its own message
			// instead of producing rows.
			checkErrors(doc);

			RowList result = parser.parseDocumentToRowList(doc);
			return result;
		}finally{
			// Closes the reader whether parsing succeeded or threw.
			if (sr != null){
				sr.close();
				sr = null;
			}
		}
	}
	
	/**
	 * Returns quietly unless the errorXpath node exists. Otherwise code, text and detail are each
	 * read only when their node exists and are empty if not, and the method ends by throwing.
	 */
	private void checkErrors(Document doc) throws Exception {
		Node n = XMLTools2.getNode(doc, errorXpath);
		if(n == null) return;
		
		n = XMLTools2.getNode(doc, errorCodeXpath);
		
		String errorCode = (n == null) ? "" : XMLTools2.getNodeValue(doc, errorCodeXpath);
		n = XMLTools2.getNode(doc, errorTextXpath);
		
		String errorText = (n == null) ? "" : XMLTools2.getNodeValue(doc, errorTextXpath);
		n = XMLTools2.getNode(doc, errorDetailXpath);

		String errorDetail = (n == null) ? "" : XMLTools2.getNodeValue(doc, errorDetailXpath);
		
		throwErrors(errorCode, errorText, errorDetail);
	}
	
	/**
	 * Always throws, leaving out null or blank parts. For example, code '42' with empty text and
	 * detail gives 'Error returned from webservice. Errorcode: 42. '.
	 */
	private void throwErrors(String errorCode, String errorText, String errorDetail) throws Exception {
		
		StringBuffer sb = new StringBuffer("");
		
		if(errorCode != null && !errorCode.trim().equals("")) sb.append("Errorcode: " + errorCode + ". ");
		if(errorText != null && !errorText.trim().equals("")) sb.append("Errortext: " + errorText + ". ");
		if(errorDetail != null && !errorDetail.trim().equals("")) sb.append("Details: " + errorDetail + ". ");
		
		throw new Exception("Error returned from webservice. " + sb.toString() );
	}
	
	/**
	 * Copies each header from the Properties passed in, not from the field, onto the connection;
	 * null adds nothing.
	 */
	public void setHttpHeaders(HttpURLConnection connection, Properties httpHeaders){
		if (httpHeaders != null){
			Enumeration iter = httpHeaders.propertyNames();
			while (iter.hasMoreElements()){
				String name = (String) iter.nextElement();
				String value = (String) httpHeaders.getProperty(name);
				connection.setRequestProperty(name, value);
			}
		}
	}	


	public String buildUrl(WSContext context, Row rInput) throws Exception{
		WSEndpoint endpoint = (WSEndpoint) context.getEndpoint();
		StringBuffer url = new StringBuffer(endpoint.getService());
		
		String x = "";
		if(serviceExtension != null){
			x = StringUtil.replaceParameters(serviceExtension, rInput, "[", "]");
		}
		url.append(x);
		if ( url.indexOf("?") < 0){
			url.append("?");
		}

		Properties parameters = XMLTools2.childNodesToProperties(paramNode, null, rInput);
		if (parameters != null){
			Enumeration iter = parameters.propertyNames();
			while (iter.hasMoreElements()){
				String name = (String) iter.nextElement();
				String value = (String) parameters.getProperty(name);
				char last = url.charAt(url.length() - 1);
				if (last != '?' && last != '&') url.append("&");
				url.append(name)
				.append("=")
				.append(URLEncoder.encode(value, "UTF-8"))
				.append("&");
			}
		}
		return url.toString();
	}


	
	/**
	 * Writes to standard output with a fixed prefix, whatever the debug flag.
	 */
	protected void println(String s){
		System.out.println("WSCommand]: " + s);
	}


	/**
	 * Set by subclasses from the context and passed on to the HttpUtil calls.
	 */
	public boolean isDebug() {
		return this.debug;
	}


	public void setDebug(boolean debug) {
		this.debug = debug;
	}


	public String getServiceExtension() {
		return serviceExtension;
	}


	public void setServiceExtension(String serviceExtension) {
		this.serviceExtension = serviceExtension;
	}
}
