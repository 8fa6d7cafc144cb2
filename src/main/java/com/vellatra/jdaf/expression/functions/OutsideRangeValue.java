/*
 * Returns the replacement value when the column value lies outside the inclusive range from low to
 * high. Otherwise the column value is returned unchanged.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class OutsideRangeValue extends AbstractFunction{
	
	public String getName(){
		return "outsiderangevalue";
	}
	
	public String getReturnType(){
		return "double";
	}
	
	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		Double colValue = null;
		Double value = null;
		Double lowRange = null;
		Double highRange = null;

		// Each of the four arguments must be a Double. A null fails instanceof and raises an
		// evaluation exception. Fewer than four arguments throws ArrayIndexOutOfBoundsException,
		// which is not wrapped.
		if(parm[0] instanceof Double){
			colValue = (Double)parm[0];
		}
		else{
			throw super.evaluationException("Function OutsideRangeValue: Argument 1 (columnvalue) should be numeric");
		}
		if(parm[1] instanceof Double){
			value = (Double)parm[1];
		}
		else{
			throw super.evaluationException("Function OutsideRangeValue: Argument 2 (value) should be numeric");
		}
		if(parm[2] instanceof Double){
			lowRange = (Double)parm[2];
		}
		else{
			throw super.evaluationException("Function OutsideRangeValue: Argument 3 (lowlimit) should be numeric");
		}
		if(parm[3] instanceof Double){
			highRange = (Double)parm[3];
		}
		else{
			throw super.evaluationException("Function OutsideRangeValue: Argument 4 (highlimit) should be numeric");
		}
		// Example: with value -1 and range 0 to 10, a column value of 12 gives -1, while 10 stays
		// 10. If low exceeds high, every column value is replaced. A NaN column value fails both
		// comparisons and is returned as is.
		if(colValue < lowRange || colValue > highRange){
			return value;
		}
		else{
			return colValue;
		}		
	}
}
