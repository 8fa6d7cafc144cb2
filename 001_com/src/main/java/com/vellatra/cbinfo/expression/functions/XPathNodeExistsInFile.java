/*
 * Predicate function that reports whether an XPath expression selects a node in an XML file. The
 * document comes from the global document cache by file name; a missing document is an error
 * rather than a false result. The result is true exactly when XMLTools2.getNode returns a non-null
 * node.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XPathNodeExistsInFile extends AbstractPredicateFunction {
  
  private static final int PARM_COUNT = 2;
  
  private String name = null;
  
  public XPathNodeExistsInFile() {
    name = "XPathNodeExistsInFile";
  }
  
  /**
   * @return function name */
  public String getName() {return name.toLowerCase();}
  
  /** Evaluate function.
   * @param parm function parameters
   * @return resulting function value
   * @throws ExprException Wrong arguments, missing file or error evaluating the xpath */
  public boolean evaluateBoolean(Object parm[], ValueInterface v) throws ExprException  {
    // This check is outside the try block, so it is not wrapped with code 3.
    if (parm.length < PARM_COUNT) {
      throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. Usage: filename, xpath");
    }
    try {
      String filename = null;
      String xpath = null;
      filename = (String)parm[0]; // filename
      xpath = (String)parm[1]; // xpath expression
      Document doc = GlobalRessources.getInstance().getDocumentCache().getDocument(filename);
      // A null document from the cache is turned into an error, not a false result.
      if (doc == null) {throw new Exception("File '" + filename + "' does not exist.");}
      Node n = XMLTools2.getNode(doc, xpath);
      return n != null;
      
    } catch (Exception e) {
      String message = e.getMessage();
      // Falls back to the cause's message when the exception has none, so the wrapped error still
      // carries a reason.
      if (message == null && e.getCause() != null) {message = e.getCause().getMessage();}
      ExprException e2 = new ExprException(3, "Error in function XPathNodeExistsInFile. " + message);
      e2.setStackTrace(e.getStackTrace());
    	throw e2;
    }
  }
  
}
