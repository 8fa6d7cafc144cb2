/*
 * Predicate that is true when the global PageMapper returns a page for the name given in the first
 * argument.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.pagedispatcher.PageMapper;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class PageDefined extends AbstractPredicateFunction{

	private String name = "PageDefined";
	
	public String getName (){
		return name;
	}
	
	public boolean evaluateBoolean(Object [] parm, ValueInterface v) throws ExprException{
		// Every exception, from a missing argument to a failing lookup, is turned into false.
		try {
			PageMapper pm = GlobalRessources.getInstance ().getPageMapper ();
			return pm.getPage ((String) parm [0]) != null;	
		} catch (Exception e){
			return false;
		}
	}
}
