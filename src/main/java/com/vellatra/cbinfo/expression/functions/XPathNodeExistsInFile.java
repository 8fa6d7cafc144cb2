/*
 * Implements a boolean expression function that reports whether an XPath selects a node in an XML
 * document, which is fetched by filename from the global document cache. evaluateBoolean needs at
 * least two arguments and reads only the first two as strings. It returns true when
 * XMLTools2.getNode finds a node. A missing document or any other failure is rethrown as an
 * ExprException with code 3.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**Checks if a XPath exists in a XML file
* 
* Usage: filename, xpath  
* 
 * 
 * 
 */
public class XPathNodeExistsInFile extends AbstractPredicateFunction {
	private static final int PARM_COUNT = 2;
	private String name = null;
	
	public XPathNodeExistsInFile() {
		name = "XPathNodeExistsInFile";
	}

	@Override
	public String getName() {
		// The function is registered under the lowercased name, "xpathnodeexistsinfile".
		return name.toLowerCase();
	}

	@Override
	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException {
		if (parm.length < PARM_COUNT)
			throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. "
					+ "Usage: filename, xpath");
			
		try {
			String filename = null;
			String xpath  = null;

			//Get parameters:
			filename = (String)parm[0];
			xpath = (String)parm[1];
					
			Document doc = GlobalRessources.getInstance().getDocumentCache().getDocument(filename);
			   
			// A null document is thrown here so that the catch below wraps it into the function's
			// error.
			if (doc == null)
	 		 	 throw new Exception("File '" + filename + "' does not exist.");
			
			Node n = XMLTools2.getNode(doc, xpath);
			
		  return (n != null);
		 
		} catch (Exception e) {
		  String message = e.getMessage();
		  // Some exceptions carry no message of their own, so the cause's message is used instead
		  // of printing "null".
		  if (message == null && e.getCause() != null)
		  	message = e.getCause().getMessage(); 
			
			ExprException e2 = new ExprException(3, "Error in function XPathNodeExistsInFile. " + message);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
			
		}
	
	}
	
	
}
