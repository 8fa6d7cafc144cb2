/*
 * Averages the numeric values it is given: a null or non-numeric column is left out of the sum,
 * and the output divides the running sum by the Result count. For values 2, 4 and 6 with no weight
 * row, the sum is 12 and the count is 3, giving 4.0.
 */
package com.vellatra.cbinfo.datasource.presentation.aggregation;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;

public class AvgAggregator extends Aggregator {

	protected AvgAggregator(String valueColumnName) {
		super(valueColumnName);
	}

	@Override
	protected String getDefaultName(String label) {
		return "avgOf"+label;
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
			}
			return column.toDouble() + currentResult;			
		} else {
			return currentResult;
		}
	}
	
	@Override
	protected boolean isPuttable(Column valueColumn){
		return ( (valueColumn != null) && isNum(valueColumn.toString()));
	}

	@Override
	public type getType() {
		return type.AVG;
	}

	@Override
	public Column getResultAsColumn(Result totalResult) {
		Column resultColumn = new Column(new ColumnMetadata("result",2));
		// The divisor is the weighted count when a weight row is set; a sum of 10 over weights
		// totalling 4 gives 2.5.
		resultColumn.set( totalResult.getValue() / Double.valueOf(totalResult.getCount()));
		return resultColumn;
	}
	
	@Override
	protected boolean isCountable(Column valueColumn) {
		return isPuttable(valueColumn);
	}
	
	
}
