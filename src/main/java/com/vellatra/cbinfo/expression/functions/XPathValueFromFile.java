/*
 * Implements a string expression function that returns the value at an XPath in an XML document,
 * which is fetched by filename from the global document cache. evaluateString needs at least two
 * arguments and ignores any beyond the first two. A missing document or any other failure is
 * rethrown as an ExprException with code 3. Its message is taken from the cause when the exception
 * has none.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import org.w3c.dom.Document;

/**Gets the value of a XPath from a XML file 
* 
* Usage: filename, xpath, 
* 
* where:
* 
*  - filename: String with the filename.
 *  - xpath: String with the xpath to the node.
* 
 * 
 */
public class XPathValueFromFile extends AbstractCreateMap {
private static final int PARM_COUNT = 2;
	
  public XPathValueFromFile() {
  	super();
    // The name is already lowercase and appears in the argument-count error message.
    name = "xpathvaluefromfile";
  }

  public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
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
		   
		  if (doc == null)
 		 	 throw new Exception("File '" + filename + "' does not exist.");
		  
			// Whatever XMLTools2.getNodeValue yields for this XPath is returned without change.
			String value = XMLTools2.getNodeValue(doc, xpath);
			
		  return value;
		 
		} catch (Exception e) {
		  String message = e.getMessage();
		  if (message == null && e.getCause() != null)
		  	message = e.getCause().getMessage(); 
			
			ExprException e2 = new ExprException(3, "Error in function XPathValueFromFile. " + message);
			// The original stack trace is copied so the wrapped error still points at the failing
			// call.
			e2.setStackTrace(e.getStackTrace());
			throw e2;
			
		}
	
	}
	
	
}
