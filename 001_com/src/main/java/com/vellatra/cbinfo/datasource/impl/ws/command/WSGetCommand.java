/*
 * GET variant of the web-service command. It builds the URL from the input row and fetches the
 * response with HttpUtil.getXml, using the configured headers and an optional Authorization
 * header. It records the request time and parses the body into a RowList, which createIterator
 * wraps in an in-memory iterator.
 */
package com.vellatra.cbinfo.datasource.impl.ws.command;

import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.impl.ws.WSContext;
import com.vellatra.cbinfo.datasource.impl.ws.WSEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.HttpUtil;
import com.vellatra.jdaf.pcollection.Base64;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.util.Properties;

import org.w3c.dom.Node;

public class WSGetCommand extends WSCommand {


	private static final String AUTHORIZATION = "Authorization";

	public WSGetCommand(Node xmlConfig, WSContext context) throws Exception{
		super(xmlConfig);
		this.setDebug(context.isDebug());
	}
	
	public String getDescription() {
		return "WS get";
	}
	
	/**
	 * Overrides the base method so the command name is kept.
	 */
	public void remove() throws Exception{
	}	
	public Object execute(WSContext context, Row rInput) throws Exception {
		String urlString = buildUrl(context, rInput);
		return execute(context, urlString);
	}
	
	public Object execute(WSContext context, String  urlString) throws Exception {
		
		long start = System.currentTimeMillis();
		String xml = null;

		try{
			WSEndpoint endp = (WSEndpoint)context.getEndpoint();
			Properties auth = null;
			// An Authorization value is built only when both user and password are set: the auth
			// type, a space and the Base64 encoding of the trimmed 'user:password'.
			if (	(endp.getAuthPassword() != null) &&
					(endp.getAuthUser()!=null)  &&
					(endp.getAuthPassword() != null) ){
				auth = new Properties();
				String userpass = endp.getAuthUser().trim() + ":" + endp.getAuthPassword().trim();
				String s = endp.getAuthType() + " " + new String(Base64.encodeBytes(userpass.getBytes()));
				auth.setProperty(AUTHORIZATION,s);
			}
		
			xml = HttpUtil.getXml(urlString, this.httpHeaders, auth, isDebug());

		}finally{
			// Runs in finally, so failed requests are timed too, while parsing comes afterwards
			// and is not counted; for example, 1500 ms is recorded as 1.5 seconds.
			double elapsed = (System.currentTimeMillis()-start) / 1000.0;
			GlobalRessources.getInstance().updateStat("stat.ws.execute", elapsed);
		}
		
		RowList result = parse2RowList(xml);
		return result;
	}

	public Iterator createIterator(WSContext context, Row input) throws Exception {
		Iterator result = null;
		
		RowList rl = (RowList) this.execute(context, input);
		
		// A geometry column in the context selects the spatial iterator; otherwise, or for a null
		// list, a plain one is used.
		if (rl == null){
			result = new MEMIterator(null, true);
		}else if (context.getGeometryColumn() != null){
			result = new MEMSpatialIterator(rl, context.getGeometryColumn(), true);
		}else{
			result = new MEMIterator(rl, true);
		}
		return result;
	}
}
