/*
 * Returns the 1-based position of the last occurrence of the second string in the first.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class LastIndex extends AbstractFunction {
	
	public String getName(){
		return "lastindex";
	}
	
	public String getReturnType(){
		return "double";
	}
	
	public double evaluateDouble(Object[] parm,ValueInterface v) throws ExprException{
		try{
			String s1 = (String)parm[0];
			String s2 = (String)parm[1];
			
			// Adding 1.0 turns lastIndexOf's -1 into 0, so lastindex('abcabc', 'c') gives 6.
			return s1.lastIndexOf(s2) + 1.0;
		}catch(Exception E){
			throw super.evaluationException("Function lastindex: 2 string arguments expected");
		}
	}

}
