package com.vellatra.cbinfo.datasource.impl.wms.command;

import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.impl.wms.WMSContext;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.util.Document2RowListParser;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.xml.XmlReader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The command method "read-native" use the following command parameters:
 * 	request
 *	version
 *	srs
 *	bbox
 *	width
 *	height
 *	x
 *	y
 *
 * They must have a value supplied by a value type or from the inputRow object
 */
public class WMSReadNativeCommand extends WMSCommand{

	private static final JdafLogger  logger  = new JdafLogger(WMSReadNativeCommand.class);

	/**
	 * Class constructor.
	 *
	 * @param p the connection parameters
	 */
	public WMSReadNativeCommand(Properties p) {
		super("read-native",p);
	}

	/**
	 * Class constructor
	 *
	 * @param name the command name
	 * @param p the command parameters
	 */
	public WMSReadNativeCommand(String name,Properties p) {
		super(name,p);
	}

	/**
	 * Description of this command
	 */
	public String getDescription() {
		return "GetFeatureInfo fra Kort og Matrikelstyrelsens WMS";
	}

    /**
     * Closes this parametered command and release resources occupied by this command.
     *
     * @exception java.lang.Exception  if an error occurs.
     */
    public void remove() throws Exception {
	}

	public Object execute(WMSContext context,Row  inputRow) throws Exception {

		 /*
		  * Get URL parameters from the command and resolve each with parameter
		  * values from either the command definition itself, or from the inputRow object
		  * if not found in inputRow. Write the resolved parameter as part of the
		  * URL string
		  */
		String 			urlString  = context.buildUrl(getParameters(),inputRow);
		// The logged URL contains every resolved request parameter.
		logger.ifverbose("urlString = " + urlString);
		URL    			url        = null;
		HttpURLConnection connection = null;
		InputStream 	is         = null;
		try {
			url        = new URL(urlString);
			connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("GET");

			/*
			 * Get result and parse into a RowList. The RowList is parsed
			 * based on configurations on the WMSContext
			 */
			is = connection.getInputStream();
			// The content type is read only so it can be reported in the error message below.
			String contentType = connection.getContentType();
            
            if (is == null){
				throw new Exception("Could not enable a stream from the service");
			}
			// The whole body is buffered as text so it can be checked for an exception report and
			// quoted in errors before any XML parsing.
			StringBuilder sb = readFromStream(is);
            StringReader sr = new StringReader(sb.toString());
            InputSource sis = new InputSource(sr);
			// An empty body, or one containing a ServiceExceptionReport anywhere, raises an
			// exception instead of being parsed. The full body goes into the message.
			if(sb.length() == 0 || sb.indexOf("<ServiceExceptionReport") >= 0){
				String s = "";
				if(sb.toString().trim().length() == 0){
					s = "*** Content is EMPTY ***. ";
				}else{
					s = "Content is: " + sb.toString();
				}
				throw new Exception("Invalid response received from WMS server. Content type is '" + contentType + "'. " + s);
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The response comes from a remote server: do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			// The factory keeps its default of not being namespace aware.
			DocumentBuilder db = factory.newDocumentBuilder();
			Document doc = db.parse(sis);
			Document2RowListParser parser = new Document2RowListParser();
			// All four XPaths come from the context, so the shape of the resulting rows is set
			// entirely by configuration.
			parser.setRowXpath(context.getRowXpath());
			parser.setRelativeColumnXpath(context.getColumnXpath());
			parser.setRelativeColumnNameXpath(context.getColumnNameXpath());
			parser.setRelativeColumnValueXpath(context.getColumnValueXpath());
			RowList result = parser.parseDocumentToRowList(doc);

			return result;
		} finally {
			// The stream is closed on every path, including when parsing throws.
			if (is != null) {
				is.close();
				is = null;
			}
		}
	}

	/**
	 * Overwrites the Iterator in the parent object. Is needed to access the
	 * execute (get data) from the WMS server.
	 *
	 * @param context the session context
	 * @param inputRow the input
	 * @return An iterator for the result
	 *
	 * @throws Exception in case of errors
	 */
	public Iterator createIterator(WMSContext context,Row inputRow) throws Exception {
		// The cast requires execute, including overrides in subclasses, to return a RowList or
		// null.
		RowList rl = (RowList)execute(context,inputRow);
		if(rl == null){
			// Some services does not return ANYTHING if not data match.
			return new MEMSpatialIterator(null, context.getGeometryColumn(), true);
		}else{
			// Both branches build the same iterator; a null list is passed through unchanged.
			return new MEMSpatialIterator(rl, context.getGeometryColumn(), true);
		}
	}

	/**
	 * Reads the stream line by line into a StringBuilder, lines separated by newlines.
	 *
	 * @param is the stream to read
	 * @return the content of the stream
	 * @throws Exception in case of read errors
	 */
	private StringBuilder readFromStream(InputStream is) throws Exception {
		StringBuilder 	sb = new StringBuilder(4096);
	    // The response is decoded with the charset its byte order mark or XML declaration names,
	    // else as UTF-8.
	    XmlReader xmlReader = new XmlReader(is);
	    xmlReader.setDefaultCharset("UTF-8");
	    BufferedReader  reader = new BufferedReader(new StringReader(xmlReader.readXml()));
	    String s;
	    // Line terminators are normalized to a newline and no trailing newline is kept. For
	    // example, "a\r\nb\n" becomes "a\nb".
	    s = reader.readLine();
	    while (s != null) {
	    	sb.append(s);
	    	s = reader.readLine();
	    	if(s != null){
	    		sb.append("\n");
	    	}
	    }
		return sb;
	}

}
