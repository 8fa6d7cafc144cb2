/*
 * Returns the n-th item (1-based) of a delimited string, trimmed. The separator is a comma unless
 * a third argument gives one.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class ListValue extends AbstractFunction {
	
	public String getName(){
		return "listvalue";
	}
	
	public String getReturnType(){
		return "java.lang.String";
	}
	
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		try{
			String separator = ",";
			if(parm.length > 2){
				separator = (String)parm[2];
			}
			int idx = ((Double)parm[1]).intValue();
			// String.split treats the separator as a regular expression and drops trailing empty
			// items. Example: listvalue('a, b ,c', 2) gives 'b'. An index of 0 or past the end
			// throws and is wrapped below.
			String[] s = ((String)parm[0]).split(separator);
			return s[idx - 1].trim();
		}catch(Exception e){
			throw super.evaluationException("Function " + getName() + " error: " + e.getMessage());
		}
	}
	
}
