/*
 * Maps a value through pairs of test and result arguments, matching case-insensitively after
 * trimming both sides. With an even argument count, the last argument is returned when nothing
 * matches. With an odd count, the trimmed value itself is returned.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class LookUp extends AbstractFunction {

	public String getName(){
		return "lookup";
	}
	
	public String getReturnType(){
		return "java.lang.String";
	}
	
	public String evaluateString(Object[] parm,ValueInterface v) throws ExprException {
		if(parm.length < 3){
			throw new ExprException("LookUp: To few argumemts");
		}
		
		Object value = parm[0];
		String s = null;
		if(value == null){
			s = null;
		}
		else
		if(value instanceof String){
			s = (String)value;
		}
		else
		if(value instanceof Double){
			// Doubles become text such as '1.0', so a test of '1' does not match a numeric 1.
			s = "" + ((Double)value).doubleValue();
		}
		else{
			s = value.toString();
		}
		
		if(s != null){
			s = s.trim();
		}		

		// A null value matches only a null test. The loop stops before a trailing unpaired
		// argument, which serves only as the fallback below.
		for(int i = 1; i + 1 < parm.length; i+=2){
			String test = (String)parm[i];

			if((s == null && test == null) || (s != null && test != null && s.equalsIgnoreCase(test.trim()))){
				if(i+1 < parm.length){
					return (String)parm[i+1];
				}
				else{
					return "";
				}
			}
		}
		
		if(parm.length % 2 == 0){
			return (String)parm[parm.length - 1];
		}
		
		return s;
	}
	
	/**
	 * Walks the pairs (a, a1) and (null, isnull) without a match for 'x', then prints the last
	 * argument, 'def'. A null v is passed, which evaluateString never reads.
	 */
	public static void main(String[] args) throws Exception{
		LookUp l = new LookUp();
		String[] s = {"x", "a", "a1", null, "isnull", "def"};
		System.out.println(l.evaluateString(s, null));
	}
	
}
