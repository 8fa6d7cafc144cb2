/*
 * Turns a "columns" XML configuration into a list of Line entries, each holding a label
 * expression, a value expression, an optional format and a display condition. formatRowList walks
 * those entries in configuration order. For each entry whose condition holds against the input row
 * (with optional fallback values), it appends one row of label, value and format to a new row list
 * named "columns". The output row metadata is a static shared by all instances and is built by the
 * first constructor call. After remove, formatRowList returns an empty list.
 */
package com.vellatra.cbinfo.datasource.presentation;

import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Items
{
	private static final String COLUMNS = "columns";
	private static final String COLUMN = "column";
	private static final String NAME = "name";
	private static final String LABEL = "label";
	private static final String FORMAT = "format";
	private static final String VALUE = "value";
	private static final String CONDITION = "condition";
	private static final String TRUE = "true";
	//************************************************************************
	//*
	//*	static
	//*
	//************************************************************************
	private static RowMetadata lineRM = null;
	//************************************************************************
	//*
	//*  member variables
	//*
	//************************************************************************
	private Vector lines = null;

	public Items(Node config)throws Exception
	{
		lines = new Vector();
		// Built lazily with no locking; the three column names match the names Line uses when
		// filling each output row.
		if (lineRM == null)
		{
			lineRM = new RowMetadata(3);
			lineRM.set(0,new ColumnMetadata(LABEL,5));
			lineRM.set(1,new ColumnMetadata(VALUE,5));
			lineRM.set(2,new ColumnMetadata(FORMAT,5));
		}
		
		if (config != null)
		{
			NodeList nl = XMLTools2.getNodeList(config, COLUMN);
			// A missing node list yields no lines rather than an error.
			for (int i = 0; nl != null && i < nl.getLength(); i++)
			{
				Node line = nl.item(i);
				String name = XMLTools2.getAttribute(line,NAME);
				String format = XMLTools2.getAttribute(line,FORMAT);
				String label = XMLTools2.getNodeValue(line,LABEL);
				String value = XMLTools2.getNodeValue(line,VALUE);
				String conditionStr = XMLTools2.getNodeValue(line,CONDITION);
				// Lines keep document order, so output rows appear in the same order as the column
				// elements.
				lines.add(new Line(name,format,label,value,conditionStr));
			}
		}
	}
	public void remove()
	{
		if (lines != null)
		{
			// Each Line is cleared and its slot nulled before the vector is emptied; lines is then
			// set to null, so a second remove call does nothing.
			for (int i = 0; i < lines.size(); i++)
			{
				Line l = (Line)lines.get(i);
				l.remove();
				lines.set(i,null);
			}
			lines.clear();
			lines=null;
		}
	}
	
	public RowList formatRowList(Row inputRow, ValueInterface defaultValues)throws Exception
	{
		// A new row list is created on every call, so results from earlier calls are not shared or
		// modified.
		RowList rl = lineRM.createRowList();
		rl.setName(COLUMNS);
		
		for (int i = 0; lines != null && i < lines.size(); i++)
		{
			Line line = (Line)lines.get(i);
			line.addRowToRowList(rl,inputRow, defaultValues);
		}
		return rl;
	}
	
	private class Line
	{
		String name = null;
		String format = null;
		StringExpression labelExpr = null;
		StringExpression valueExpr = null;
		Predicate condition = null;
		
		public Line(String name, String format, String label, String value, String conditionStr)throws Exception
		{
			this.name = name;
			this.format = format;
			
			// A blank label or value is replaced by the expression text '' so StringExpression is
			// never given blank source.
			if (label == null || label.trim().equals(""))label = "''";
			labelExpr = new StringExpression(label);
			
			if (value == null || value.trim().equals(""))value = "''";
			valueExpr = new StringExpression(value);  
			
			// A blank condition becomes "true", so a column without a condition is always output.
			if (conditionStr == null || conditionStr.trim().equals(""))conditionStr = "true";
			condition = new Predicate(conditionStr);
		}
		public void remove()
		{
			name = null;
			format = null;
			labelExpr = null;
			valueExpr = null;
		}
		public void addRowToRowList(RowList rl, Row inputRow, ValueInterface defaultValues) throws Exception
		{
			// The same Predicate is reused for every input row, so its value index is cleared
			// before each evaluation.
			condition.clearValueIndex();
			ValueInterface valueInterface = new RowAdapter(inputRow);
			
			// The row adapter is passed first and the defaults second, giving the input row's
			// values precedence in the cascade.
			if (defaultValues != null)
			{
				valueInterface = new CascadingAdapter(valueInterface,defaultValues);
			}
			
			
			 if (condition.evaluate(valueInterface)) 
			 {
				 Row r = rl.createRow();
				 // An unnamed or blank-named column produces a row named "column".
				 if (name == null || name.trim().equals(""))
				 {
					 r.setName(COLUMN);
				 }
				 else
				 {
					 r.setName(name);
				 }
				 r.column(FORMAT).set(format);
				 r.column(LABEL).set(labelExpr.evaluate(valueInterface));
				 r.column(VALUE).set(valueExpr.evaluate(valueInterface));
				 
			 }
		}
	}
}
