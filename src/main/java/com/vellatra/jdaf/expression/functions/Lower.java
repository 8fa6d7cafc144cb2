/*
 * Lower-cases its first string argument with String.toLowerCase, which uses the default locale. A
 * null, non-string or missing argument surfaces as an evaluation exception, and extra arguments
 * are ignored.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Lower extends AbstractFunction{
	
	public String getName(){
		return "lower";
	}
	
	public String getReturnType(){
		return "java.lang.String";
	}
	
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		try{
			return ((String)parm[0]).toLowerCase();
		}catch(Exception e){
			throw super.evaluationException("Function Lower: 1 string argument expected");
		}
	}

}
