/*
 * Keeps the largest numeric value seen. A null or non-numeric column leaves the current result
 * unchanged, and a null current result is replaced by the first number. Values 3, 9 and 5 give
 * 9.0, and the result column holds that value unchanged.
 */
package com.vellatra.cbinfo.datasource.presentation.aggregation;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;

public class MaxAggregator extends Aggregator {

	protected MaxAggregator(String valueColumnName) {
		super(valueColumnName);
		
	}

	@Override
	protected String getDefaultName(String label) {
		return "maxOf"+label;
	}

	@Override
	protected Double getFirstResult(Column column) {
		if (isPuttable(column)){
			return column.toDouble();
		}
		
		return null;
	}

	@Override
	protected Double getNewResult(Double currentResult, Column column) {
		if (isPuttable(column)){
			if (currentResult == null){
				return column.toDouble();
			} else {
				// The strict comparison keeps the earlier value when two values are equal.
				if (column.toDouble() > currentResult){
					return column.toDouble();
				} else {
					return currentResult;
				}
			}
		} else {
			return currentResult;
		}
	}

	@Override
	public Column getResultAsColumn(Result totalResult) {
		Column resultColumn = new Column(new ColumnMetadata("result",2));
		resultColumn.set(totalResult.getValue());
		return resultColumn;
	}

	@Override
	public type getType() {
		return type.MAX;
	}
	
	@Override
	protected boolean isCountable(Column valueColumn) {
		return true;
	}
	
	@Override
	protected boolean isPuttable(Column valueColumn){
		return ( (valueColumn != null) && isNum(valueColumn.toString()));
	}

}
