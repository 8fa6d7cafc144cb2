/*
 * Tests whether a search string appears, ignoring case and surrounding spaces, among the items of
 * a delimited list string. The separator is a comma unless a third argument gives one.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import java.util.StringTokenizer;

public class InList extends AbstractFunction {

	public String getName(){
		return "inlist";
	}
	
	public String getReturnType(){
		return "boolean";
	}
	
	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException {
		try{
			String search = (String)parm[0];
			String list = (String)parm[1];
			String separator = ",";
			if(parm.length > 2){
				separator = (String)parm[2];
			}
			// The tokenizer starts with default whitespace delimiters, and each
			// nextToken(separator) call switches it to the separator. Example: inlist('b', 'a, B
			// ,c') yields 'a', ' B ', 'c', and the trimmed 'B' matches.
			StringTokenizer token = new StringTokenizer(list);
			while(token.hasMoreTokens()){
				String t = token.nextToken(separator);
				if(t != null){
					t = t.trim();
					if(t.equalsIgnoreCase(search)){
						return true;
					}
				}
			}
			return false;
		}catch(Exception e){
			// Missing arguments or non-string arguments end up here as an evaluation exception.
			throw super.evaluationException("Function InList: 2-3 string arguments expected:" + e.getMessage());
		}
	}
}
