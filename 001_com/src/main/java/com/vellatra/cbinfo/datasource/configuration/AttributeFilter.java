/*
 * Keeps the rows of a row list that match a predicate expression. A null or blank filter becomes
 * "true", which keeps every row. filterResult builds the predicate through buildPredicate and runs
 * it over the list, returning the matching rows as a new row list.
 */
package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.action.PredicateSelectRows;

public class AttributeFilter {
	private String filter = null;


	public AttributeFilter(String filter) {
		if (filter == null || filter.trim().equals(""))
			this.filter = "true";
		else
			this.filter = filter;
		
	}

	public RowList filterResult(Row inputRow, RowList result) throws Exception{
		if (result == null)
			return null;
		Predicate predicate = buildPredicate(inputRow);

		PredicateSelectRows select = new PredicateSelectRows(predicate);
		RowList rl2 = select.execute(result).toRowList();
		return rl2;
	}

	public Predicate buildPredicate(Row inputRow) throws Exception{

		if (filter != null && !filter.trim().equals("")) {
			String filter2 = null;
			if (inputRow == null)
				filter2 = filter;
			else
				filter2 = StringUtil.replaceParameters(filter, inputRow, "[", "]");
			Predicate predicate = new Predicate(filter2);
			return predicate;
		} else {

			return new Predicate("true");
		}
	}


}
