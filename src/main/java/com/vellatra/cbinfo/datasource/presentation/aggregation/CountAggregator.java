/*
 * Counts records whose value column parses as a number. The first accepted value seeds the result
 * at 1.0 and each later one adds 1. Values "5", "x" and "7" give a result of 2, while the Result
 * count, which includes every record, is 3. The result is emitted as a whole number.
 */
package com.vellatra.cbinfo.datasource.presentation.aggregation;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;

public class CountAggregator extends Aggregator {

	protected CountAggregator(String valueColumnName) {
		super(valueColumnName);
	}

	@Override
	protected String getDefaultName(String label) {
		return "countOf"+label;
	}

	@Override
	protected Double getFirstResult(Column column) {
		return 1.0;
	}

	@Override
	protected Double getNewResult(Double currentResult, Column column) {
		if (isPuttable(column)){
			return 1.0 + currentResult;			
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
		return type.COUNT;
	}

	@Override
	public Column getResultAsColumn(Result totalResult) {
		Column resultColumn = new Column(new ColumnMetadata("result",3));
		resultColumn.set( totalResult.getValue().intValue() );
		return resultColumn;
	}
	
	@Override
	protected boolean isCountable(Column valueColumn) {
		return true;
	}
	
}
