/*
 * Holds a filter expression and an optional condition, and turns them into a Predicate for a given
 * input row. The condition is parsed once in the constructor. buildPredicate evaluates it against
 * the row and returns a "true" predicate when it fails; otherwise it builds a predicate from the
 * filter text with row parameters filled in.
 */
package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;

public class AttributeFilter
{
	private String filter = null;
	private boolean useInputparameters = false;
	private Predicate condition = null;

	public AttributeFilter(String filter, String conditionStr) throws Exception
	{
		// A null or blank filter is stored as the expression "true".
		if (filter == null || filter.trim().equals(""))
		{
			this.filter = "true";
		}
		else
		{
			this.filter = filter;
		}
		if (conditionStr != null && !conditionStr.trim().equals(""))
		{
			condition = new Predicate(conditionStr);
		}
	}


	public boolean isUseInputparameters()
	{
		return useInputparameters;
	}


	public void setUseInputParameters(boolean useInputparameters)
	{
		this.useInputparameters = useInputparameters;
	}


	public Predicate buildPredicate(Row inputRow) throws Exception
	{
		if (condition != null)
		{
			if (!condition.evaluate(inputRow))
			{
				// Condition not met: the filter does not apply
				Predicate predicate = new Predicate("true");
				return predicate;				
			}
		}
		if (filter == null || filter.trim().equals(""))
		{
			Predicate predicate = new Predicate("true");
			return predicate;
		}
		String filter2 = null;
		// With no row there is nothing to fill in, so the filter text is parsed as stored.
		if (inputRow == null)
		{
			filter2 = filter;
		}
		else
		{
			filter2 = StringUtil.replaceParameters(filter, inputRow, "[", "]");
		}
		Predicate predicate = new Predicate(filter2);
		return predicate;
	}
}
