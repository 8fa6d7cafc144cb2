/*
 * Serves one web-service operation, "simple-http-get", which fetches a URL taken from the request
 * input and turns the XML it returns into a PCollection. execute matches the operation name
 * case-insensitively and passes control to simpleHttpGet, which reads the "url" column and calls
 * httpRequest. httpRequest builds a query string from the input columns, checks the protocol,
 * opens the connection and reads the body through getInputString before parsing it. Any other
 * operation name raises an exception.
 */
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

public class WebserviceHandler implements RequestHandlerInterface {



    @Override
	public PCollection execute( SessionState sessionState, SimpleRequest req, PCollection lastResult )
		throws Exception {

		if ( req.getOperationName().equalsIgnoreCase("simple-http-get") ) {
			return simpleHttpGet( sessionState, req );
		}

		throw new Exception( "Unknown operation in WebserviceHandler"+req.getOperationName() );
	}



        /**
         * requests the url given in the input and returns the parsed XML response.
         */
	private PCollection simpleHttpGet( SessionState sessionState, SimpleRequest req )
		throws Exception {

		// Reads the whole input as a single row; its columns serve both as the source of the URL
		// and as the parameters passed to httpRequest.
		Row inputRow = req.getInput().toRow();

		if ( !inputRow.columnExists("url") )
			throw new Exception( "'url' column is missing in input." );

		String url = inputRow.column("url").toString();


		PCollection response = httpRequest( url, inputRow );

		return response;
	}


        /**
         * sends a request to a web service and parses the XML response
         */
	protected PCollection httpRequest( String url, Row urlParam ) throws Exception {
		DataOutputStream toServer = null;

		try {
			// build a query string from the input columns
			StringBuilder query = new StringBuilder( 32 );

			if ( urlParam != null ) {
				for ( int i=0; i < urlParam.size(); i++ ) {
					if (i > 0)  query.append("&");

					String key = urlParam.column(i).getName();
					String value = urlParam.column(i).toString();

					if ( value != null )
						value = URLEncoder.encode(value);
					else
						value = "";

					query.append( key );
					query.append( "=" );
					query.append( value );
				}
			}

			URL endpoint = new URL(url);
			String protocol = endpoint.getProtocol();
			// Only http and https are accepted, in any letter case; a URL such as file:/etc/x is
			// rejected before any connection is opened.
			if ( !"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol) )
				throw new Exception( "Unsupported protocol in url: " + protocol );
			URLConnection connection = endpoint.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "text/xml");


			// convert response stream into the string
			String response = getInputString( connection.getInputStream() );

			// run the response through the XML parser
			XmlParser xmlParser = new XmlParser();
			// The parser receives the full response text, so a body that is not well-formed XML
			// fails here and the exception leaves httpRequest.
			xmlParser.parse(response);

			PCollection pcol = xmlParser.getPCollection();
			
			xmlParser = null;

			return pcol;
		}
		finally {
			if ( toServer != null )
				toServer.close();
		}
	}



	/**
	 * Reads the stream line by line and appends "\n" after each line. Line endings are therefore
	 * normalised, so "a\r\nb" becomes "a\nb\n", and an empty stream yields "". Bytes are decoded
	 * with the platform default charset. Closing the reader in finally also closes the underlying
	 * stream, even when reading fails.
	 */
	protected String getInputString( InputStream in ) throws Exception {

		StringBuilder result = null;

		BufferedReader reader = new BufferedReader( new InputStreamReader(in) );

		try {
			result = new StringBuilder();
			for ( String line = reader.readLine();  line != null;  line = reader.readLine() ) {
				result.append(line);  result.append("\n");
			}
		}
		finally {
			if ( reader != null ) reader.close();
		}

		return result.toString();
	}
}
