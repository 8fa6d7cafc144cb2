/*
 * Returns the character count of its one string argument, with null counting as 0. A non-string
 * argument or an empty argument array is reported as an evaluation exception.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Length extends AbstractFunction {

	public String getName(){
		return "length";
	}

	public String getReturnType(){
		return "double";
	}
	
	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		try{
			String s = (String)parm[0];
			if(s == null){
				return 0;
			}
			return s.length();
		}catch(Exception e){
			throw super.evaluationException("Function Length: 1 string argument expected (" + e.getMessage() + ")");
		}		
	}
}
