/*
 * Returns the height of a bounding box string given as x1,y1,x2,y2, computed as the fourth value
 * minus the second.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

/**
 * Height of bounding box
 */
public class BBoxHeight extends AbstractFunction {

	private String name="bboxheight";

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
		// regular expression; e.g. 0,10,100,250 gives 250 - 10 = 240. Too few parts or a
		// non-number throws and is reported as ExprException code 3.
		try {
			double y1=0, y2=0;
			String separator = ",";
			if (parm.length>1) 
			{
				separator = (String)parm[1];
			}
			String[] s = ((String)parm[0]).split(separator);
			y1 = Double.parseDouble(s[1].trim());
			y2 = Double.parseDouble(s[3].trim());
			return y2-y1;
		}
		catch (Exception e) {
			throw new ExprException(3, "Error in function '" + name + "'. " + e.getMessage());
		}
	}

}
