/*
 * Tests whether all arguments are in non-decreasing order, comparing only adjacent pairs, so equal
 * neighbours pass. The type of the first argument picks the comparison: strings ignoring case,
 * doubles numerically, or booleans with false before true.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class InSequence extends AbstractFunction{
	
	public String getName(){
		return "insequence";
	}
	
	public String getReturnType(){
		return "boolean";
	}
	
	public boolean evaluateBoolean(Object[] parm,ValueInterface v) throws ExprException{
		
		try{
			
			if(parm[0] instanceof String){
				String s2 = (String)parm[0];
				
				for(int i = 1; i < parm.length; i++){
					String s1 = s2;
					s2 = (String)parm[i];
					// Example: insequence('a', 'B', 'b') is true, but insequence('b', 'A') is
					// false because 'b' sorts after 'a'.
					if(s1.compareToIgnoreCase(s2) > 0){
						return false;
					}
				}
				return true;
			}
			else
			if(parm[0] instanceof Double){
				double d2 = (Double)parm[0];
				
				for(int i = 1; i < parm.length; i++){
					double d1 = d2;
					d2 = (Double)parm[i];
					if(d1 > d2){
						return false;
					}
				}
				return true;
			}
			else
			if(parm[0] instanceof Boolean){
				boolean b2 = (Boolean)parm[0];
				
				for(int i = 1; i < parm.length; i++){
					boolean b1 = b2;
					b2 = (Boolean)parm[i];
					// The only rejected boolean pair is true followed by false.
					if(b1 == true && b2 == false){
						return false;
					}
				}
				return true;
			}
			
			// A null first argument, or one of any other type, is not checked and counts as in
			// sequence. A lone argument of any type is also true.
			return true;
		}catch(Exception e){
			// Mixed types (ClassCastException), a null later string, and an empty argument array
			// all land here.
			throw super.evaluationException("Function insequence: 2 or more arguments of same type expected");
		}
	}

}
