/*
 * Turns XML configuration into the WFS data source's endpoint, per-query context and ordered
 * command list. createEndpoint builds a WFSEndpoint from the service URL, parameter blocks and
 * transport settings. createContext wraps the config and that endpoint in a WFSContext, which
 * createCommands casts back to read its URL parameters. When those parameters carry a typename,
 * three default commands lead the list, configured command elements follow in document order, and
 * a WFSExtractCommand closes it.
 */
package com.vellatra.cbinfo.datasource.impl.wfs;

import com.vellatra.cbinfo.datasource.impl.wfs.command.WFSExtractCommand;
import com.vellatra.cbinfo.datasource.impl.wfs.command.WFSGetCommand;
import com.vellatra.cbinfo.datasource.impl.wfs.command.WFSMapserverConStrCommand;
import com.vellatra.cbinfo.datasource.impl.wfs.command.WFSPostCommand;
import com.vellatra.cbinfo.datasource.impl.wfs.command.WFSReadSpatialCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.global.StringUtil;

import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WFSFactory implements XmlFactory {

	private static final String VERSION_NUMBER = "1.0.0";
	
	private static final String COMMAND = "command";
	private static final String NAME = "name";
	private static final String TYPE = "type";
	private static final String GET = "get";
	private static final String READ = "read";
	private static final String PARAMETERS = "parameters";
	private static final String MAXFEATURES = "maxfeatures";
	private static final String ISEXPRESSION = "isexpression";
	private static final String MAPFILE_METADATA = "mapfile-metadata";
	private static final String HTTPMETHOD = "httpmethod";
	private static final String CHARSETNAME = "charsetname";
	private static final String WFSREQUESTENCODING = "wfsrequestencoding";
	private static final String KVPBBOXENCODING = "kvpbboxencoding";
	
	private static final String WFS_VERSION = "wfs_version";
	private static final String WFS_REQUEST_METHOD = "wfs_request_method";
	private static final String WFS_TYPENAME = "wfs_typename";
	private static final String KVP = "kvp";
	private static final String DEBUG = "debug";
	
	private static final String SERVICE = "service";


	private static final String VERSION = "version";
	private static final String GET_FEATURE = "GetFeature";
	private static final String REQUEST = "request";
	private static final String TYPENAME = "typename";



	public void remove() throws Exception {
		
	}









	/**
	 * A key counts as present in all-lower or all-upper case, either directly or through the
	 * defaults chain that getProperty follows. Mixed spellings such as Wfs_Version are not
	 * recognised, so the default is then added as well.
	 */
	private void addMapfileMetadataDefaults(Properties p) {
		
		if(p.getProperty(WFS_VERSION)==null &&
				p.getProperty(WFS_VERSION.toUpperCase())==null) {
			p.setProperty(WFS_VERSION, VERSION_NUMBER);
		}
		if(p.getProperty(WFS_REQUEST_METHOD)==null &&
				p.getProperty(WFS_REQUEST_METHOD.toUpperCase())==null) {
			p.setProperty(WFS_REQUEST_METHOD, "GET");
		}
	}

	/**
	 * Fills service=WFS, request=GetFeature and version=1.0.0 into p in place, under the same
	 * presence rule as addMapfileMetadataDefaults.
	 */
	private void addParameterDefaults(Properties p) {
		
		if(p.getProperty(SERVICE)==null &&
				p.getProperty(SERVICE.toUpperCase())==null) {
			p.setProperty(SERVICE, "WFS");
		}
		if(p.getProperty(REQUEST)==null &&
				p.getProperty(REQUEST.toUpperCase())==null) {
			p.setProperty(REQUEST, GET_FEATURE);
		}
		if(p.getProperty(VERSION)==null &&
				p.getProperty(VERSION.toUpperCase())==null) {
			p.setProperty(VERSION,VERSION_NUMBER);
		}
	}
	
	

	/**
	 * The context must be the WFSContext from createContext, or the cast throws
	 * ClassCastException. Each default command is added only when the URL parameters include
	 * typename.
	 */
	public Command[] createCommands(Node xmlConfig, Object context) throws Exception {
		WFSContext wfsContext = (WFSContext)context;
		WFSReadSpatialCommand readSpatialCommand = null;
		// Only a configured read-spatial command sets this, and if there are several the last one
		// wins. The default read-spatial command leaves it null, and WFSExtractCommand then
		// receives null.
		Properties readSpatialParameters=null;
		
		NodeList nl = XMLTools2.getNodeList(xmlConfig, COMMAND);
		
		Vector v = new Vector();
		
		Command cmd = createDefaultMapserverConStrCommand(wfsContext);
		
		if(cmd!=null) {
			v.add(cmd);
		}

		cmd = createDefaultReadSpatialCommand(wfsContext);
		if(cmd!=null) {
			readSpatialCommand = (WFSReadSpatialCommand)cmd;
			v.add(cmd);
		}

		cmd = createDefaultReadCommand(wfsContext);
		if(cmd!=null) {
			v.add(cmd);
		}
		
		
		for(int i = 0 ; nl!=null && i < nl.getLength() ; i++) {
			Node n = nl.item(i);
			String commandName = XMLTools2.getAttribute(n, NAME);
			String commandType = XMLTools2.getAttribute(n, TYPE);
			// A missing or empty type means get. Any other type builds a POST command from the
			// postxml child.
			if(commandType==null || commandType.equals("")) {
				commandType = GET;
			}
			
			
			Properties parameters = XMLTools2.childNodesToProperties( XMLTools2.getNode(n, PARAMETERS), wfsContext.getUrlParameters() , null);
			addParameterDefaults(parameters);
			
			
			
			cmd = null;
			// Names match case-insensitively. A configured mapfile-datasource command passes one
			// parameter set as both constructor arguments, while the default one passes mapfile
			// metadata and URL parameters separately.
			if(commandName.equalsIgnoreCase("mapfile-datasource")) {
				
				cmd = new WFSMapserverConStrCommand(parameters ,parameters);
			} else {
				if(commandName.equalsIgnoreCase("read-spatial")) {
					cmd = new WFSReadSpatialCommand( parameters );
					readSpatialCommand = (WFSReadSpatialCommand)cmd;
					readSpatialParameters = parameters;
				} else {
			
					if(commandType.equalsIgnoreCase(GET)) {
						cmd = new WFSGetCommand(commandName, parameters);
					} else {
						String postXML = XMLTools2.getNodeValue(n, "postxml");
						cmd = new WFSPostCommand(commandName, parameters, postXML);
					}
				}
			}
			v.add(cmd);
		}
		
		// Added in every case, so the list always ends with the extract command.
		v.add(new WFSExtractCommand(readSpatialParameters));
		

		Command[] commands = new Command[v.size()];
		for(int i = 0 ; v!=null && i < v.size() ; i++) {
			commands[i] = (Command)v.get(i);
		}
		
		return commands;
	}

	public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception {
		return new WFSContext(xmlConfig, (WFSEndpoint)endpoint);
	}


	/**
	 * Works on a wrapper around the context's mapfile metadata, so the metadata itself is not
	 * changed. E.g. typename=roads gives wfs_typename=roads, plus wfs_version=1.0.0 and
	 * wfs_request_method=GET when the metadata sets neither.
	 */
	private WFSMapserverConStrCommand createDefaultMapserverConStrCommand(WFSContext context)
			throws Exception {
		WFSMapserverConStrCommand cmd = null;
		if(context.getUrlParameters().getProperty("typename")!=null) {
			Properties p = new Properties(context.getMapfileMetadata());
			p.setProperty(WFS_TYPENAME,context.getUrlParameters().getProperty("typename"));
			addMapfileMetadataDefaults(p );
			cmd = new WFSMapserverConStrCommand(p, context.getUrlParameters());
		}
		return cmd;
	}

	/**
	 * Unlike the other two default builders, this writes service, request and version straight
	 * into the Properties returned by getUrlParameters, so later readers of that object see them.
	 * maxfeatures goes into a wrapper instead: without a maxfeatures value the read command asks
	 * for 1 feature, while the context's parameters stay without it.
	 */
	private WFSGetCommand createDefaultReadCommand(WFSContext context) throws Exception {
		WFSGetCommand cmd = null;
		if(context.getUrlParameters().getProperty("typename")!=null) {
			Properties p = context.getUrlParameters();
			addParameterDefaults(p);
			
			
			if(p.getProperty(MAXFEATURES)==null) {
				p = new Properties(context.getUrlParameters());
				p.setProperty(MAXFEATURES,"1");
			}
			cmd = new WFSGetCommand(READ,p);
		}
		return cmd;
	}

	/**
	 * Wraps the URL parameters first, so this method leaves the context's own set unchanged.
	 */
	private WFSReadSpatialCommand createDefaultReadSpatialCommand(WFSContext context) {
		WFSReadSpatialCommand cmd = null;
		if(context.getUrlParameters().getProperty("typename")!=null) {
			Properties p = new Properties(context.getUrlParameters());
			
			addParameterDefaults(p);

			cmd = new WFSReadSpatialCommand(p);
			
		}
		return cmd;
	}

	/**
	 * Empty or missing child values fall back to defaults: httpmethod to get, wfsrequestencoding
	 * to kvp, kvpbboxencoding to bbox, and charsetname to null. Without a service element the
	 * service URL stays null.
	 */
	public Endpoint createEndpoint(Node xmlConfig) throws Exception {
		String wfsService=null;

		
		Node wfsServiceNode = XMLTools2.getNode(xmlConfig, SERVICE);
		if(wfsServiceNode!=null) {
			wfsService = XMLTools2.getNodeValue(wfsServiceNode, ".");
			
			// With isexpression true, the service text is evaluated as a StringExpression and the
			// result is used as the URL.
			if(StringUtil.isTrue(XMLTools2.getAttribute(wfsServiceNode, ISEXPRESSION))) {
				StringExpression expr = new StringExpression(wfsService);
				wfsService = expr.evaluate();
			}
		}
		
		Properties parameters = XMLTools2.childNodesToProperties(XMLTools2.getNode(xmlConfig, PARAMETERS), null, null);
		Properties mapfileMetadata = XMLTools2.childNodesToProperties(XMLTools2.getNode(xmlConfig, MAPFILE_METADATA), null, null);
		
		String httpMethod = XMLTools2.getNodeValue(xmlConfig, HTTPMETHOD);
		if(httpMethod==null || httpMethod.equals("")) {
			httpMethod = GET;
		}
		
		String charsetName = XMLTools2.getNodeValue(xmlConfig, CHARSETNAME);
		if(charsetName==null || charsetName.equals("")) {
			charsetName = null;
		}
		
		String wfsRequestEncoding = XMLTools2.getNodeValue(xmlConfig, WFSREQUESTENCODING);
		if(wfsRequestEncoding==null || wfsRequestEncoding.equals("")) {
			wfsRequestEncoding = KVP;
		}
		
		String kvpBboxEncoding = XMLTools2.getNodeValue(xmlConfig, KVPBBOXENCODING);
		if(kvpBboxEncoding==null || kvpBboxEncoding.equals("")) {
			kvpBboxEncoding = WFSUtil.KVPBBOX_ENCODING_BBOX;
		}

		
		WFSEndpoint endpoint = new WFSEndpoint(wfsService, mapfileMetadata, parameters, httpMethod, wfsRequestEncoding, kvpBboxEncoding, charsetName);
		// The debug flag comes from the global cbinfo.wfs.debug parameter, not from the endpoint
		// XML.
		endpoint.setDebug(GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.wfs.debug"));

		endpoint.set(xmlConfig);
		
		return endpoint;
	}


}
