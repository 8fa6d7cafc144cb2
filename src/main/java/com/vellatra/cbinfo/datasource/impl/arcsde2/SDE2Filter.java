/*
 * Supplies a filter string for a given input row. It either evaluates a compiled StringExpression
 * or passes the literal text through StringUtil.replaceParameters with [ and ] as delimiters.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2;

import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;

public class SDE2Filter
{
	private String value = null;
	
	private StringExpression expr = null;
	
	public SDE2Filter(boolean isExpression, String value) throws Exception
	{
		this.value = value;
		
		// Only expression filters are compiled; for literal ones expr stays null, and getValue
		// uses that to pick its branch.
		if ( isExpression )
		{
			this.expr = new StringExpression(value);
		}
	}
	
	public String getValue(Row input) throws Exception
	{
		
		if ( this.expr != null)
		{
			return this.expr.evaluate(input);
		}
		else
		{
			return StringUtil.replaceParameters(this.value, input, "[", "]");
		}
	}
}
