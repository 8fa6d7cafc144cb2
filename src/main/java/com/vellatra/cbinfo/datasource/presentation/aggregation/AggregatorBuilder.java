/*
 * Collects aggregator settings through chained setters and turns them into the concrete aggregator
 * for the chosen type. build() picks the subclass from the type and copies each setting into it
 * through its setters. build(Row) fills a builder from a config row and then calls build(), while
 * getConfig writes the builder's settings into a row of named columns. Entity, display name and
 * display default to empty strings; the other settings default to null.
 */
package com.vellatra.cbinfo.datasource.presentation.aggregation;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

public class AggregatorBuilder {
	

	
	private String nameOfValueColumn = null;
	private String nameOfGroupByColumn = null;
	private String name = null;
	private Aggregator.type type = null;
	
	
	
	private String entity = "";
	private String nameOfCountColumn = null;
	
	private String displayName = "";
	private String display = "";
	
	
	/**
	 * The value column name is trimmed, so it must not be null.
	 */
	public AggregatorBuilder(Aggregator.type type, String nameOfValueColumn){
		this.type = type;
		this.nameOfValueColumn = nameOfValueColumn.trim();
	}


	/**
	 * The argument is trimmed, so it must be non-null; not calling this leaves the field null,
	 * which turns grouping off.
	 */
	public AggregatorBuilder groupByColumnName(String nameOfGroupByColumn) {
		this.nameOfGroupByColumn = nameOfGroupByColumn.trim();
		return this;
	}
	
	/**
	 * Same trimming rule as the group-by setter; leaving this unset makes every record count as
	 * one.
	 */
	public AggregatorBuilder countColumnName(String nameOfCountColumn) {
		this.nameOfCountColumn = nameOfCountColumn.trim();
		return this;
	}
	
	
	public AggregatorBuilder name(String name){
		this.name = name;
		return this;
	}
	
	public AggregatorBuilder entity(String text){
		this.entity = text;
		return this;
	}
	
	public AggregatorBuilder displayName(String displayName){
		this.displayName = displayName;
		return this;
	}
	
	public AggregatorBuilder display(String display){
		this.display = display;
		return this;
	}
	

	


	/**
	 * Returns null when the type is null, as parseType gives for an unknown name. Otherwise the
	 * group-by, weight, name, entity and display settings are copied onto the new aggregator
	 * before it is returned.
	 */
	public Aggregator build() {
		
		
		Aggregator newAggregator = null;
		
		if (this.type == Aggregator.type.SUM){
			newAggregator = new SumAggregator(this.nameOfValueColumn);
		} else if (this.type == Aggregator.type.COUNT){
			newAggregator = new CountAggregator(this.nameOfValueColumn);
		} else if (this.type == Aggregator.type.AVG){
			newAggregator = new AvgAggregator(this.nameOfValueColumn);
		} else if (this.type == Aggregator.type.MAX){
			newAggregator = new MaxAggregator(this.nameOfValueColumn);
		} else if (this.type == Aggregator.type.MIN){
			newAggregator = new MinAggregator(this.nameOfValueColumn);
		}
		
		if (newAggregator != null){
			newAggregator.setGroupByColumnName(this.nameOfGroupByColumn);
			newAggregator.setCountColumnName(this.nameOfCountColumn);
			newAggregator.setName(this.name);
			newAggregator.setEntity(this.entity);
			newAggregator.setDisplayName(this.displayName);
			newAggregator.setDisplay(this.display);
			return newAggregator;
		} else {
			return null;
		}
		
	}
	
	
	
	
	
	/**
	 * Type and value column are read first because the constructor needs them. Each optional
	 * column is applied only when its text is non-null, so missing settings keep the builder
	 * defaults.
	 */
	public static Aggregator build(Row config){
		
		String type = config.column("type").toString();
		String nameOfValueColumn = config.column("nameOfValueColumn").toString();
		AggregatorBuilder ab = new AggregatorBuilder(Aggregator.type.parseType(type), nameOfValueColumn);
		
		
		String nameOfGroupByColumn = config.column("nameOfGroupByColumn").toString();
		if (nameOfGroupByColumn != null){
			ab.groupByColumnName(nameOfGroupByColumn);
		}
		
		String nameOfCountColumn = config.column("nameOfCountColumn").toString();
		if (nameOfCountColumn != null){
			ab.countColumnName(nameOfCountColumn);
		}
		
		String name = config.column("name").toString();
		if (name != null){
			ab.name(name);
		}
		
		String entity = config.column("entity").toString();
		if (entity != null){
			ab.entity(entity);
		}
		
		String displayName = config.column("displayName").toString();
		if (displayName != null){
			ab.displayName(displayName);
		}
		
		String display = config.column("display").toString();
		if (display != null){
			ab.display(display);
		}
		

		return ab.build();
				
	}
	
	
	
	/**
	 * Writes eight text columns in the order type, value column, group-by, weight column, name,
	 * entity, display name and display.
	 */
	public Row getConfig() {
		ColumnMetadata columns[] = { new ColumnMetadata("type", 5), new ColumnMetadata("nameOfValueColumn", 5), new ColumnMetadata("nameOfGroupByColumn", 5), new ColumnMetadata("nameOfCountColumn", 5), new ColumnMetadata("name", 5), new ColumnMetadata("entity", 5), new ColumnMetadata("displayName", 5), new ColumnMetadata("display", 5)};
		Row config = new Row(new RowMetadata("aggregator",columns));
		
		config.column("type").set(this.type.toString());
		config.column("nameOfValueColumn").set(this.nameOfValueColumn);
		config.column("nameOfGroupByColumn").set(this.nameOfGroupByColumn);
		config.column("nameOfCountColumn").set(this.nameOfCountColumn);
		config.column("name").set(this.name);
		config.column("entity").set(this.entity);
		config.column("displayname").set(this.displayName);
		config.column("display").set(this.display);
		
		
		return config;
	}
	
}
