/*
 * Pads its string argument on the right, appending the pad string (a space by default) after it.
 * It then cuts the result to the requested length.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class LPad extends AbstractFunction{
	
	public String getName(){
		return "lpad";
	}
	
	public String getReturnType(){
		return "java.lang.String";
	}
	
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		try{
			String s = (String)parm[0];
			int len = (int)(((Double)parm[1]).doubleValue());
			String padStr = " ";
			if(parm.length > 2){
				padStr = (String)parm[2];
			}
			StringBuilder sb = new StringBuilder(len);
			sb.append(s);
			// Example: lpad('ab', 5, 'xy') builds 'abxyxy' and returns 'abxyx'. lpad('abcdef', 3)
			// returns 'abc'. An empty pad string stops the loop, so s is only cut.
			while(sb.length() < len && padStr.length() > 0){
				sb.append(padStr);
			}
			return sb.substring(0, Math.min(len, sb.length()));
		}catch(Exception e){
			// A negative length, which fails in the StringBuilder constructor, also lands here. A
			// fractional length is truncated toward zero.
			throw super.evaluationException("Function lpad: 1 string, 1 integer and 1 optional string argument expected");
		}
	}
	
}
