/*
 * Returns the width of a bounding box string given as x1,y1,x2,y2, computed as the third value
 * minus the first.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

/**
 * Width of bounding box
 */
public class BBoxWidth extends AbstractFunction {

	private String name="bboxwidth";

	@Override
	public String getName() {
		return name;
	}

	@SuppressWarnings("javadoc")
	@Override
	public String getReturnType() {
		return "double";
	}

	@SuppressWarnings("javadoc")
	@Override
	public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
		// parm[1], when present, replaces the comma separator and is read by String.split as a
		// regular expression; e.g. 0,10,100,250 gives 100 - 0 = 100. Too few parts or a non-number
		// throws and is reported as ExprException code 3.
		try {
			double x1=0, x2=0;
			String separator = ",";
			if (parm.length>1) 
			{
				separator = (String)parm[1];
			}
			String[] s = ((String)parm[0]).split(separator);
			x1 = Double.parseDouble(s[0].trim());
			x2 = Double.parseDouble(s[2].trim());
			return x2-x1;
		}
		catch (Exception e) {
			throw new ExprException(3, "Error in function '" + name + "'. " + e.getMessage());
		}
	}

}
