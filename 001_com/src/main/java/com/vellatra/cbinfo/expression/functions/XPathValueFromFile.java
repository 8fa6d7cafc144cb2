/*
 * String function returning the value that an XPath expression selects in an XML file loaded
 * through the global document cache. A missing document is reported as an error. Any other failure
 * is wrapped as an ExprException with code 3, using the cause's message when the exception has
 * none.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import org.w3c.dom.Document;

public class XPathValueFromFile extends AbstractCreateMap {
  
  private static final int PARM_COUNT = 2;
  
  public XPathValueFromFile() {
    // This name is already lowercase, unlike the mixed-case names set by the other functions.
    name = "xpathvaluefromfile";
  }
  
  /**
   * Evaluate function.
   * @param parm function parameters
   * @return resulting function value
   * @throws ExprException Wrong arguments, missing file or error evaluating the xpath */
  public String evaluateString(Object parm[], ValueInterface v) throws ExprException  {
    if (parm.length < PARM_COUNT) {
      throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. Usage: filename, xpath");
    }
    try {
      String filename = null;
      String xpath = null;
      filename = (String)parm[0]; // filename
      xpath = (String)parm[1]; // xpath expression
      Document doc = GlobalRessources.getInstance().getDocumentCache().getDocument(filename);
      if (doc == null) {throw new Exception("File '" + filename + "' does not exist.");}
      // The returned value is whatever XMLTools2.getNodeValue yields for the first argument's
      // document and the XPath.
      String value = XMLTools2.getNodeValue(doc, xpath);
      return value;
      
    } catch (Exception e) {
      String message = e.getMessage();
      // Uses the cause's message when the exception carries none.
      if (message == null && e.getCause() != null) {message = e.getCause().getMessage();}
      ExprException e2 = new ExprException(3, "Error in function XPathValueFromFile. " + message);
      e2.setStackTrace(e.getStackTrace());
    	throw e2;
    }
  }
  
}
