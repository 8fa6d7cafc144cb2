/*
 * Base class for web-service commands: the XML-config constructor reads the request settings
 * (parameters, URL extension, HTTP headers, POST body template) and the response settings (row and
 * column XPaths, column types, error XPaths, optional stylesheet, response format). Subclasses
 * send the request, using buildUrl and the stored headers, and hand the response text to
 * parse2RowList. That method picks JSON, GeoJSON or XML handling. For JSON and XML it converts the
 * text to a DOM, checks it for a configured error element, and maps it to rows through the shared
 * Document2RowListParser2. That parser is built once in the constructor and reused on every call.
 */
package com.vellatra.cbinfo.datasource.impl.ws.command;

import com.vellatra.cbinfo.datasource.impl.ws.Document2RowListParser2;
import com.vellatra.cbinfo.datasource.impl.ws.WSContext;
import com.vellatra.cbinfo.datasource.impl.ws.WSEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.json.GeoJSONParser;
import com.vellatra.cbinfo.util.HttpUtil;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;
import com.vellatra.jdaf.xml.XSLProcessor;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Templates;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class WSCommand  implements Command
{
    private static final JdafLogger logger = new JdafLogger(WSCommand.class);

    private static final String STYLESHEET = "stylesheet";
    private static final String TYPE = "type";
    private static final String NAME = "name";
    private static final String RESPONSEFORMAT = "responseformat";

	/**
	 * Set by both constructors; remove() clears it. The String constructor leaves every other
	 * field at its default, including a null parser.
	 */
	protected String name=null;
    protected Node paramNode = null;
    protected Properties httpHeaders = null;
    protected String serviceExtension = null;
    protected Document2RowListParser2 parser = null;
    protected RowMetadata rmOutput = null;
    protected String postxml = null;
    protected String rowXpath = null;
    protected Properties columnXpaths = null;
    protected String errorXpath = null;
    protected String errorCodeXpath = null;
    protected String errorTextXpath = null;
    protected String errorDetailXpath = null;
    protected String stylesheetName = null;
    private boolean debug = false;
    /**
     * Read case-insensitively by parse2RowList; any value other than "json" or "geojson" goes down
     * the XML path.
     */
    private String responseFormat = "xml";


    public WSCommand(String name)
    {
        this.name=name;
    }

    public WSCommand(Node xmlConfig) throws Exception
    {
        name = XMLTools2.getAttribute(xmlConfig, NAME);
        responseFormat = XMLTools2.getAttribute(xmlConfig, RESPONSEFORMAT);
        // A missing responseformat attribute falls back to XML.
        if (responseFormat==null) responseFormat = "xml";

        paramNode = XMLTools2.getNode(xmlConfig, "parameters");
        serviceExtension = XMLTools2.getNodeValue(xmlConfig, "serviceextension");

        Node headerNode = XMLTools2.getNode(xmlConfig, "httpheaders");
        if (headerNode!=null)
        	httpHeaders = XMLTools2.childNodesToProperties(headerNode, null, null);

        stylesheetName = XMLTools2.getNodeValue(xmlConfig, STYLESHEET);
        // An empty stylesheet element counts as none, so parseXml2RowList skips the transformation
        // instead of looking up a template with an empty name.
        if (stylesheetName!=null && stylesheetName.equals("")) stylesheetName=null;

        rowXpath = XMLTools2.getNodeValue(xmlConfig, "outputmapping/rowxpath/.");
        columnXpaths = getColumnXPath(xmlConfig, "outputmapping/columnxpath");
        rmOutput = getOutputRowMetadata(xmlConfig, "outputmapping/columnxpath");

        postxml = XMLTools2.getNodeValue(xmlConfig, "postxml/.");
        // Only outer whitespace is trimmed; placeholder substitution happens later, per call, in
        // the POST subclass.
        if (postxml!=null) postxml = postxml.trim();

    	// Must come after rowXpath, columnXpaths and rmOutput are read, because the parser is
    	// built from them and they are not passed again at parse time.
    	parser = new Document2RowListParser2(rowXpath, columnXpaths, rmOutput);

    	errorXpath = XMLTools2.getNodeValue(xmlConfig, "errorinfo/errorxpath/.");
    	errorCodeXpath = XMLTools2.getNodeValue(xmlConfig, "errorinfo/errorcodexpath/.");
    	errorTextXpath = XMLTools2.getNodeValue(xmlConfig, "errorinfo/errortextxpath/.");
    	errorDetailXpath = XMLTools2.getNodeValue(xmlConfig, "errorinfo/errordetailxpath/.");

    }

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return null;
	}

	public void remove() throws Exception
	{
		name = null;
	}


	public abstract Object execute(WSContext context, Row rInput) throws Exception;


    public Iterator createIterator(WSContext context, Row input) throws Exception
    {
        throw new Exception("Command '" + getName() + "' can not create iterators.");
    }


    /**
     * Maps each matched element's name attribute to its text, which is the column's XPath. A
     * repeated name keeps only the last XPath, since Properties overwrites the key.
     */
    public static Properties getColumnXPath(Node xmlConfig, String xpath) throws Exception
    {
        Properties p = new Properties();
        NodeList nl = XMLTools2.getNodeList(xmlConfig, xpath);
        for (int i=0; nl!=null && i<nl.getLength(); i++)
        {
            Node n = nl.item(i);
            String colName = XMLTools2.getAttribute(n, NAME);
            String colXpath = XMLTools2.getNodeValue(n);
            p.setProperty(colName, colXpath);
        }
        return p;
    }


    protected RowList parse2RowList(String responseString) throws Exception
    {
        // Comparisons ignore case, so "JSON" and "GeoJson" also match.
        if (responseFormat.equalsIgnoreCase("json"))
            return parseJson2RowList(responseString);

        if (responseFormat.equalsIgnoreCase("geojson"))
            return parseGeoJSON2RowList(responseString);

        return parseXml2RowList(responseString);
    }


	protected RowList parseXml2RowList(String xml) throws Exception
	{
		xml = xml.trim();

        // Text that does not start with '<' is taken as a plain-text error from the service.
        // throwErrors always throws, so parsing stops here with the text as the detail.
        if (!xml.startsWith("<"))
            throwErrors(null, null, xml);

		StringReader sr = new StringReader(xml);
		try
		{
            InputSource sis = new InputSource(sr);
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		// Do not resolve external entities or DTDs from the webservice response
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    		factory.setExpandEntityReferences(false);
    		DocumentBuilder db = factory.newDocumentBuilder();
    		Document doc = db.parse( sis );
            // Runs on the raw response, before any stylesheet, so the error XPaths refer to the
            // service's own format.
            checkErrors(doc);

            if (stylesheetName!=null) 
            {
                // Templates come from the shared document cache; an unknown name fails the call
                // rather than parsing the untransformed document.
                Templates xslt = GlobalRessources.getInstance().getDocumentCache().getTemplates(stylesheetName);
                if (xslt==null) throw new Exception("Stylesheet '" + stylesheetName + "' does not exist");
                String xml2 = XSLProcessor.transform(doc, xslt);
                if (debug)
                    println("Output after applying stylesheet '" + stylesheetName + "':\n" + xml2.trim());
            	// The transform yields text, so it is parsed again into a DOM before the row
            	// parser sees it.
            	doc = XSLProcessor.buildDocument(xml2);
            }

    		RowList result = parser.parseDocumentToRowList(doc);
			return result;
		}
		finally
		{
			if (sr!=null)
			{
				sr.close();
				sr = null;
			}
		}
	}


    protected RowList parseJson2RowList(String jsonString) throws Exception
    {
        jsonString = jsonString.trim();

        String xml = null;
        // The first character picks object or array parsing; anything else always throws. The
        // error detail is at most the first 10 characters, for example "hello world!" gives "hello
        // worl".
        if (jsonString.startsWith("{"))
        {
            JSONObject jsonObj = new JSONObject(jsonString);
            xml = XML.toString(jsonObj);
        }
        else if (jsonString.startsWith("["))
        {
    	    JSONArray jsonArray = new JSONArray(jsonString);
            xml = XML.toString(jsonArray);
        }
        else throwErrors(null, "Not a well formed JSON string. it mus start with either { or [.", jsonString.substring(0, Math.min(10, jsonString.length())));

	    // org.json turns an object into sibling elements with no common root, for example
	    // {"a":1,"b":2} becomes <a>1</a><b>2</b>. Wrapping it in <root> makes one well-formed
	    // document, so row XPaths must start below root.
	    StringBuilder sb = new StringBuilder("<root>");
        sb.append(xml);
        sb.append("</root>");
		Document doc = XMLTools2.createDomDocument(sb.toString());
        checkErrors(doc);

		RowList result = parser.parseDocumentToRowList(doc);
        return result;
    }

    /**
     * Skips the configured row parser, the error check and the stylesheet; GeoJSONParser alone
     * decides the columns. The local parser shadows the field of the same name.
     */
    protected RowList parseGeoJSON2RowList(String jsonString) throws Exception
    {
        jsonString = jsonString.trim();
        GeoJSONParser parser = new GeoJSONParser();
        RowList rl = parser.parseJson2RowList(jsonString);
        return rl;
    }


    public static RowMetadata getOutputRowMetadata(Node xmlConfig, String xpath) throws Exception
    {
        // Columns are added in the order the columnxpath elements appear, so that order sets the
        // output column positions.
        RowMetadata rm = new RowMetadata(0);
        NodeList nl = XMLTools2.getNodeList(xmlConfig, xpath);
        for (int i=0; nl!=null && i<nl.getLength(); i++)
        {
            Node n = nl.item(i);
            String colName = XMLTools2.getAttribute(n, NAME);
            String colType = XMLTools2.getAttribute(n, TYPE);
            int colTypeIdx = ColumnTypes.getTypeIdx(colType);
            // A type name that ColumnTypes does not know fails construction of the whole command
            // instead of producing an untyped column.
            if (colTypeIdx<0) throw new Exception("Invalid datatype for column '" + colName + "'. The dataype '" + colType + "' is unknown.");

            ColumnMetadata cm = new ColumnMetadata(colName, colTypeIdx);
            rm.add(cm);
        }
        return rm;
    }

	private void checkErrors(Document doc) throws Exception
	{
        // Only the presence of the errorXpath node triggers the error. The code, text and detail
        // XPaths are optional, and a missing one contributes an empty string.
        Node n = XMLTools2.getNode(doc, errorXpath);
        if (n!=null)
        {
            n = XMLTools2.getNode(doc, errorCodeXpath);
            String errorCode = n==null ? "" : XMLTools2.getNodeValue(doc, errorCodeXpath);
            n = XMLTools2.getNode(doc, errorTextXpath);
            String errorText = n==null ? "" : XMLTools2.getNodeValue(doc, errorTextXpath);
            n = XMLTools2.getNode(doc, errorDetailXpath);
            String errorDetail = n==null ? "" : XMLTools2.getNodeValue(doc, errorDetailXpath);
            throwErrors(errorCode, errorText, errorDetail);
        }
	}

    /**
     * Always throws. A part is left out only when it is a blank string; a null part is still added
     * and prints as "null". For example, the call from parseXml2RowList gives "Errorcode: null.
     * Errortext: null. Details: <text>. ".
     */
    private void throwErrors(String errorCode, String errorText, String errorDetail) throws Exception
    {
        StringBuilder sb = new StringBuilder("");
        if (errorCode==null || !errorCode.trim().equals("")) sb.append("Errorcode: " + errorCode + ". ");
        if (errorText==null || !errorText.trim().equals("")) sb.append("Errortext: " + errorText + ". ");
        if (errorDetail==null || !errorDetail.trim().equals("")) sb.append("Details: " + errorDetail + ". ");

	    throw new Exception("Error returned from webservice. " + sb.toString());
    }

    
    /**
     * Uses the headers passed in, not the field. A name that is already set on the connection is
     * replaced, because setRequestProperty overwrites.
     */
    public void setHttpHeaders(HttpURLConnection connection, Properties httpHeaders)
    {
    	if (httpHeaders!=null)
           	{
        	Enumeration iter = httpHeaders.propertyNames();
        	while (iter.hasMoreElements())
        		{
        		String name = (String )iter.nextElement();
        		String value = httpHeaders.getProperty(name);
        		connection.setRequestProperty(name, value);
        		} 
           	}
    }
    
	public String buildUrl(WSContext context, Row rInput) throws Exception
	{
		WSEndpoint endpoint = (WSEndpoint )context.getEndpoint();
		StringBuilder url = new StringBuilder(endpoint.getService());

		String ext = "";
		// The row and the '[' and ']' delimiters go to StringUtil.replaceParameters, so the
		// extension can differ per input row.
		if (serviceExtension!=null) ext = StringUtil.replaceParameters(serviceExtension, rInput, "[", "]");
		url.append(ext);
		// Adds '?' only if neither the service URL nor the extension already has a query part.
		if (url.indexOf("?")<0) url.append("?");

		// Parameter values are resolved against the input row. Properties does not keep insertion
		// order, so the order of parameters in the URL is not fixed.
		Properties parameters = XMLTools2.childNodesToProperties(paramNode, null, rInput);
		if (parameters!=null)
			{
		   	Enumeration iter = parameters.propertyNames();
		   	while (iter.hasMoreElements())
		   		{
		   		String name = (String )iter.nextElement();
		   		String value = parameters.getProperty(name);
		   		char last = url.charAt(url.length() - 1);
		   		if (last != '?' && last != '&') url.append("&");
		   		url.append(name);
		   		url.append("=");
		   		// Only values are URL-encoded (UTF-8); names are appended as written in the
		   		// config.
		   		url.append(HttpUtil.UrlEncode(value, "UTF-8"));
				url.append("&");
		   		}
			}

		return url.toString();
	}


    protected void println(String s)
    {
        logger.info("[WSCommand]: " + s);
    }

    public boolean isDebug() {
        return debug;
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
