/*
 * Expression function "xpathcount" that parses an XML string into a DOM document and returns how
 * many nodes an XPath expression selects, as a double.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.xml.XMLTools;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XPathCount extends AbstractFunction{
	
	public XPathCount(){
		super();
			
	}	
	public String getName(){
		return "xpathcount";
	}
	public String getReturnType(){
		return "double";
	}
	
	/**
	 * Return the number of nodes matching the xpath expression
	 * @param parm arguments (xml and xpath expression). 
	 * @return node count
	 */
	public double evaluateDouble(Object[] parm, ValueInterface valueInterface)throws ExprException{
		// Exactly two arguments are required; this check comes before any cast, so a wrong count
		// gets its own message.
		if(parm.length != 2){
			throw super.evaluationException("Function xpathcount: 2 string arguments expected (varname and xpath-expression");
		}
		try{
			String xml = (String)parm[0];
			String xpath = (String)parm[1];
			Document doc = XMLTools.createDomDocument(xml);
			NodeList nl = XMLTools.getNodeList(doc,xpath);
			// A null node list counts as zero matches.
			if(nl == null)return 0;
			return nl.getLength();
		}catch(Exception e){
			// Cast, parse and XPath failures all become one evaluation error carrying the original
			// exception text.
			throw super.evaluationException("Function xpathcount: " + e);
		}
	}


}
