/*
 * Adds up the numeric values seen, skipping any column that is null or does not parse as a number,
 * and emits the total unchanged as the result column. Values 2, n/a and 5 give 7.0, while the
 * Result count still reaches 3.
 */
package com.vellatra.cbinfo.datasource.presentation.aggregation;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;

public class SumAggregator extends Aggregator {
	
	public SumAggregator(String valueColumnName){
		super(valueColumnName);
	}
	
	
	@Override
	protected String getDefaultName(String label) {
		return "sumOf"+label;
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
			// A null running sum means no number has been added yet, so the first number becomes
			// the sum.
			if (currentResult == null){
				return column.toDouble();
			}
			return column.toDouble() + currentResult;			
		} else {
			return currentResult;
		}
		
		
	}

	@Override
	protected boolean isPuttable(Column valueColumn){
		//TODO can this at all be done better, so that isNum is not called both from here and in getNewResult..
		return ( (valueColumn != null) && isNum(valueColumn.toString()));
	}

	@Override
	public type getType() {
		return type.SUM;
	}


	@Override
	public Column getResultAsColumn(Result totalResult) {
		Column resultColumn = new Column(new ColumnMetadata("result",2));
		resultColumn.set(totalResult.getValue());
		return resultColumn;
	}
	
	@Override
	protected boolean isCountable(Column valueColumn) {
		return true;
	}
	

}
