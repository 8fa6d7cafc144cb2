package com.vellatra.cbinfo.request.server;

import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;
import com.vellatra.jdaf.xml.XmlParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Webservice request handler.
 * 
 */
public class WebserviceHandler implements RequestHandlerInterface {
	
	public WebserviceHandler() {
	}
	
	@Override
	public PCollection execute(SessionState sessionState, SimpleRequest req,
			PCollection lastResult) throws Exception {
		if(req.getOperationName().equalsIgnoreCase("simple-http-get")) {
			return simpleHttpGet(sessionState, req);
		} else {
			throw new Exception("Unknown operation in WebserviceHandler"+req.getOperationName());
		}
	}

	/**
	 * Executes a simple HTTP GET request
	 * 
	 * @param sessionState session state
	 * @param req the SimpleRequest
	 * @return a result PCollection
	 * @throws Exception if a webservice error occurs
	 */
	private PCollection simpleHttpGet(SessionState sessionState, SimpleRequest req) throws Exception {
		Row ir = req.getInput().toRow();
		if(!ir.columnExists("url")) throw new Exception("'url' column is missing in input.");
		String url = ir.column("url").toString();
		PCollection response = httpRequest(url, ir);
		return response;
	}
	
	/**
	 * creates a HTTP request and returns the result in a PCollection
	 * 
	 * @param url the URL
	 * @param urlParam URL parameters as a Row object
	 * @return a PCollection
	 * @throws Exception if any error occurs
	 */
	protected PCollection httpRequest(String url, Row urlParam) throws Exception {
		DataOutputStream  toServer = null;		
		try {
			StringBuffer p = new StringBuffer("");
			if(urlParam!=null) {
				for(int i=0;i<urlParam.size();i++) {
					if(i>0) p.append("&");
					String key = urlParam.column(i).getName();
					String value = urlParam.column(i).toString();
					if(value!=null) {
						value = URLEncoder.encode(value);
					} else {
						value="";
					}
					p.append(key);
					p.append("=");
					p.append(value);
				}
			}
			URL endpoint = new URL(url);
			URLConnection connection = endpoint.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "text/xml");
			String response = getInputString(connection.getInputStream());
			XmlParser xmlParser = new XmlParser();
			xmlParser.parse(response);
			PCollection pcol = xmlParser.getPCollection();
			xmlParser = null;
			return pcol;					
		} finally {
			if(toServer!=null) toServer.close();
		}
	}	
	


	/**
	 * Converts an HTTP response InputStream to a String
	 * 
	 * @param in the InputStream
	 * @return a String containing the response            
	 */
	protected String getInputString(InputStream in) throws Exception
	{
		StringBuffer result = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			result = new StringBuffer();
			for (String str = reader.readLine(); str != null; str = reader.readLine())
			{
				result.append(str);
				result.append("\n");
			}
		} finally {
			if(reader!=null) reader.close();
		}

		return result.toString();
	}

}
