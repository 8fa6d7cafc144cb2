package com.vellatra.cbinfo.datasource.impl.ws;

import com.vellatra.cbinfo.datasource.impl.ws.command.WSCommand;
import com.vellatra.cbinfo.datasource.impl.ws.command.WSGetCommand;
import com.vellatra.cbinfo.datasource.impl.ws.command.WSPostCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSFactory implements XmlFactory {

	/**
	 * These constants are not used below; the methods use the same strings as literals, so
	 * changing a constant does not change parsing.
	 */
	private static final String USECERTIFICATE      = "usecertificate";	
	private static final String PASSWORD            = "password";
	private static final String USER                = "user";
	private static final String TYPE                = "type";	
	private static final String AUTHENTICATION      = "authentication";
	private static final String NAME                = "name";
	private static final String SERVICE             = "service";
	private static final String GET                 = "get";
	private static final String POST                = "post";
	private static final String HTTPMETHOD          = "httpmethod";
	private static final String COMMAND             = "command";
	private static final String DEBUG               = "debug";
	
	/**
	 * Class constructor
	 */
	public WSFactory(){
		
	}
	
	/**
	 * Does nothing in this class.
	 * 
	 * @throws Exception 
	 */
	public void remove() throws Exception{
	}

	
	/**
	 * Creates a context object.
	 * 
	 * @param xmlConfig the XML configuration
	 * @param endpoint the endpoint, must be a WSEndpoint
	 * @return the WSContext
	 * @throws Exception
	 */
	public Object createContext(Node xmlConfig,Endpoint endpoint) throws Exception{
		return new WSContext(xmlConfig,(WSEndpoint)endpoint);
	}
	
	/**
	 * Returns an array of commands based on the configuration file.
	 * 
	 * @param xmlConfig the XML configuration containing the commands.
	 * @return an array of commands, if no commands are available an empty (0 size) array is returned.
	 */
	public Command[] createCommands(Node xmlConfig,Object context) throws Exception{
		WSContext 		wsContext		= (WSContext) context;
		// Each matching command element becomes one command, in the order of the node list.
		NodeList 		nl              = XMLTools2.getNodeList(xmlConfig,"command");
		Vector    		v 				= new Vector();
		for(int i = 0; nl != null && i < nl.getLength(); i++){
			Node n = nl.item(i);
			String method = XMLTools2.getAttribute(n,"httpmethod");
			// A missing or empty httpmethod means post.
			if(method == null || method.equals("")){
				method = "post"; // default HTTP method
			}

			WSCommand cmd = null;
			// "post" in any case gives a WSPostCommand. Every other value, not only "get", gives a
			// WSGetCommand.
			if(method.equalsIgnoreCase("post")){
				cmd = new WSPostCommand(n,wsContext);
			}else{
				cmd	= new WSGetCommand(n,wsContext);
			}
            v.add(cmd);
		}
		// When there are no command elements, or the node list is null, an empty array is
		// returned.
		Command[] commands = new Command[v.size()];
		for(int i = 0; v != null && i < v.size(); i++){
			commands[i] = (Command)v.get(i);
		}
		return commands;
	}
	
	
    /**
     * Initialize and return the Endpoint. 
     * 
     * @param xmlConfig the XML configuration of the endpoint.
     * 
     * @return the Endpoint constructed from the configuration file
     * @throws Exception in case of errors
     */
    public Endpoint createEndpoint(Node xmlConfig) throws Exception{
    	String service   = XMLTools2.getNodeValue(xmlConfig,"service");
    	WSEndpoint 	endPoint = new WSEndpoint(service);
    	// Debug flag from the cbinfo.ws.debug server parameter
    	endPoint.setDebug(GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.ws.debug"));
    	endPoint.set(xmlConfig);
    	
    	Node auth = XMLTools2.getNode(xmlConfig,"authentication");
    	
    	// Without an authentication element, user and password are never set on the endpoint.
    	if(auth != null){
			endPoint.setAuthUser(XMLTools2.getNodeValue(auth,"user"));
			endPoint.setAuthPassword(XMLTools2.getNodeValue(auth,"password"));
    	}
    	Node useCert = XMLTools2.getNode(xmlConfig, "usecertificate");
    	// The certificate flag is set only when the element exists; its text is interpreted by
    	// StringUtil.isTrue.
    	if(useCert != null){
    		endPoint.setUseCertificate(StringUtil.isTrue(XMLTools2.getNodeValue(useCert)));
    	}
    	return endPoint;
    }
}
