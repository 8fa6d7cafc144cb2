/*
 * Expression function "xpathvalue" that parses an XML string argument into a DOM document and
 * returns the value XMLTools gives for an XPath expression; XPath reuses this logic under another
 * name.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.xml.XMLTools;

import org.w3c.dom.Document;

public class XPathValue extends AbstractFunction{
	
	public XPathValue(){
		super();
	}	
	public String getName(){
		return "xpathvalue";
	}
	public String getReturnType(){
		return "java.lang.String";
	}
	
	/**
	 * Return string value
	 * @param parm arguments. 
	 * @return string value
	 */
	public String evaluateString(Object[] parm, ValueInterface valueInterface)throws ExprException{
		if(parm.length != 2){
			throw super.evaluationException("Function xpath: 2 string arguments expected (varname and xpath-expression");
		}
		try{
			String xml = (String)parm[0];
			String xpath = (String)parm[1];
			Document doc = XMLTools.createDomDocument(xml);
			// The XML text is parsed again on every call.
			return XMLTools.getNodeValue(doc,xpath);
		}catch(Exception e){
			throw super.evaluationException("Function xpathvalue: " + e);
		}
	}

}
