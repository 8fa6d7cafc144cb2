/*
 * Returns the 1-based position of the first occurrence of the second string in the first.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Index extends AbstractFunction {
	
	public String getName(){
		return "index";
	}
	
	public String getReturnType(){
		return "double";
	}
	
	public double evaluateDouble(Object[] parm,ValueInterface v) throws ExprException{
		try{
			String s1 = (String)parm[0];
			String s2 = (String)parm[1];
			
			// Adding 1.0 turns indexOf's -1 into 0 for "absent", so index('abcabc', 'c') gives 3.
			return s1.indexOf(s2) + 1.0;
		}catch(Exception E){
			throw super.evaluationException("Function index: 2 string arguments expected");
		}
	}

}
