/*
 * Reads named parameter definitions from child elements of a configuration DOM node and turns each
 * into a StringExpression keyed by its lowercased name. The one-argument constructor reads
 * url-parameter elements and falls back to session-variable elements when none are found. Callers
 * then look an expression up by name, evaluate one against a Row, or have modifyURLParam evaluate
 * all of them in document order and write the results into a URLParam.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PageParams
{
	public static final String SESSION_VARIABLES	= "session-variables";
	public static final String SESSION_VARIABLE		= "session-variable";
	public static final String URL_PARAMETERS		= "url-parameters";
	public static final String URL_PARAMETER		= "url-parameter";
	public static final String INPUT_EXPRESSION		= "input-expression";
	public static final String ATTR_NAME			= "name";
	public static final String ATTR_VALUE			= "value";
	public static final String HANDLER_INPUTTRANSFORMATION	= "inputtransformation";
	public static final String HANDLER_OUTPUTTRANSFORMATION	= "outputtransformation";
	public static final String HANDLER_TRANSFORMATION_ClASS_METHOD = "method";
	public static final String HANDLER_TRANSFORMATION_TYPE = "type";
	
	/**
	 * Maps lowercased parameter name to its expression, while keys keeps the same names in
	 * document order; a repeated name appears twice in keys but only its last expression stays in
	 * the map.
	 */
	private Hashtable vars = null;
	private Vector keys = null;
	
	public PageParams(Node node) throws Exception
	{
		getVars(node, URL_PARAMETER);
		// getVars replaces both collections, so the session-variable read discards the empty
		// url-parameter result rather than merging with it.
		if(vars==null || vars.size() ==0)
			getVars(node, SESSION_VARIABLE);
	}
	
	public PageParams(Node node, String paramElementName) throws Exception
	{
		getVars(node, paramElementName);
	}
	
	public Hashtable getExpressions()
	{
		return vars;
	}
	
	public StringExpression getExpression(String name)
	{
		// Lowercased because getVars stores every key lowercased, so lookups ignore case.
		return (StringExpression)vars.get(name.toLowerCase());
	}
	
	public String evaluateExpression(String name, Row row) throws Exception
	{
		StringExpression expr = getExpression(name);
		if(expr==null)
			return null;
		else
			return expr.evaluate(new RowAdapter(row));
	}
	
	public void modifyURLParam(URLParam urlParam) throws Exception
	{
		// Walks keys rather than the map to keep document order; the row is taken from urlParam
		// again for each key, after the sets made for earlier keys.
		for(int i=0;keys!=null && i<keys.size();i++)
		{
			String key = (String)keys.get(i);
			StringExpression expr = (StringExpression)vars.get(key);
			if(expr!=null)
				urlParam.set(key, expr.evaluate(new RowAdapter(urlParam.toRow())));
		}
	}
	
	private void getVars(Node node, String paramElementName) throws Exception
	{
		vars = new Hashtable();
		keys = new Vector();
		NodeList nl = XMLTools2.getNodeList(node, paramElementName);
		if (nl != null)
			for (int i = 0; i < nl.getLength(); i++) 
			{
				Node varNode = (Node) nl.item(i);
				String varName = getAttribute(varNode, ATTR_NAME).trim();
				varName = varName.toLowerCase();
				Node inputExprNode = XMLTools2.getNode(varNode, INPUT_EXPRESSION);
				String inputExprString = null;
				StringExpression inputExpr = null;
				// Text comes from an input-expression child when there is one, otherwise from the
				// parameter element's own value.
				if(inputExprNode!=null)
					inputExprString = XMLTools2.getNodeValue(inputExprNode);
				else
					inputExprString = XMLTools2.getNodeValue(varNode);
				
				if(inputExprString!=null && !inputExprString.equals(""))
				{
					inputExpr = new StringExpression(inputExprString);
				}
				else
				{
					// no expression given: use the value attribute as a string literal
					String value = getAttribute(varNode, ATTR_VALUE).trim();
					// Quoting makes a string literal, e.g. value="abc" becomes the expression
					// "abc"; a missing value attribute throws PageException here.
					inputExpr = new StringExpression("\"" + value +"\"");
				}
				vars.put(varName, inputExpr);
				keys.add(varName);
			}
	}
	
	private String getAttribute(Node node, String attributeName) throws PageException
	{
		return getAttribute(node, attributeName, false);
	}
	
	private String getAttribute(Node node, String attributeName, boolean ignoreException) throws PageException
	{
		try
		{
			// A missing attribute makes getNamedItem return null, so the chained call throws and
			// lands in the catch; with ignoreException false that becomes PageException code 4.
			String result = node.getAttributes().getNamedItem(attributeName).getNodeValue();
			return result;
		}
		catch(Exception e)
		{
			if(ignoreException)
				return "";
			else
				throw new PageException("PageMapper.getAttribute: attribute not found >>" + attributeName + "<<",4);
		}
	}
	
}
