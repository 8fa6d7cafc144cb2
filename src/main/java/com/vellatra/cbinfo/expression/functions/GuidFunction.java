/*
 * Expression function "guid" that ignores its arguments and returns a freshly created Guid2
 * rendered with toString, so each evaluation yields a new value.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.util.Guid2;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

public class GuidFunction extends AbstractFunction {

	public GuidFunction (){
	}
	
	public String getName (){
		return "guid";
	}
		
	public String getReturnType (){
		return "java.lang.String";
	}
	
	public String evaluateString(Object [] parm, ValueInterface v) throws ExprException{
		return Guid2.createGuid ().toString ();
	}
}
