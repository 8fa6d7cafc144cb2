/*
 * Turns one input row into a label/value/format listing driven by the "column" children of a
 * config node. The constructor compiles each column into a Line that holds a label expression, a
 * value expression and a condition predicate. formatRowList evaluates every Line against the row,
 * with optional defaults, and lets the condition behavior decide whether a line is dropped or
 * loses its value. It returns a RowList named "columns", with an optional trailing geometry row.
 * All instances share one static row layout.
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

public class Items {
	private static final String COLUMNS = "columns";
	private static final String COLUMN = "column";
	private static final String NAME = "name";
	public static final String LABEL = "label";
	public static final String FORMAT = "format";
	public static final String VALUE = "value";
	private static final String CONDITION = "condition";
	private static final String TRUE = "true";
	/**
	 * Shared by every instance and built by the first constructor call; it supplies the layout for
	 * the result list and for the geometry row, so its column names must match the LABEL, VALUE
	 * and FORMAT keys used below.
	 */
	private static RowMetadata lineRM = null;	
	/**
	 * Holds Line objects in the order their column elements appear; remove sets it to null.
	 */
	private Vector lines = new Vector();
	public Items(Node config) throws Exception {
		if (lineRM == null) {
			lineRM = new RowMetadata(3);
			lineRM.set(0, new ColumnMetadata(LABEL, 5));
			lineRM.set(1, new ColumnMetadata(VALUE, 5));
			lineRM.set(2, new ColumnMetadata(FORMAT, 5));
		}		
		if (config != null)	{
			NodeList nl = XMLTools2.getNodeList(config, COLUMN);
			// A null or empty node list leaves lines empty, so formatRowList then returns only the
			// optional geometry row.
			for (int i = 0; nl != null && i < nl.getLength(); i++) {
				//getting the columns
				Node line = nl.item(i);
				String name = XMLTools2.getAttribute(line, NAME);
				String format = XMLTools2.getAttribute(line, FORMAT);
				String label = XMLTools2.getNodeValue(line, LABEL);
				String value = XMLTools2.getNodeValue(line, VALUE);
				String conditionStr = XMLTools2.getNodeValue(line, CONDITION);				
				lines.add(new Line(name, format, label, value, conditionStr));
			}
		}		
	}
	/**
	 * Each Line is released and the vector dropped; afterwards formatRowList skips the line loop
	 * because of its lines != null guard.
	 */
	public void remove() {
		Line l = null;
		if (lines != null) {
			for (int i = 0; i < lines.size(); i++) {
				l = (Line)lines.get(i);
				l.remove();
				lines.set(i, null);
			}
			lines.clear();
			lines = null;
		}
	}	
	
	public RowList formatRowList(Row inputRow, String conditionBehavior, boolean includeGeometry,
			ValueInterface defaultValues) throws Exception {
		RowList rl = lineRM.createRowList();
		rl.setName(COLUMNS);
		Line l = null;															
		for (int i = 0; lines != null && i < lines.size(); i++) {
			l = (Line)lines.get(i);
			l.addRowToRowList(rl, inputRow, conditionBehavior, defaultValues);
		}
		// The geometry row goes after all configured lines and only when requested and the input
		// row has a shape_wkt column; inputRow is dereferenced only when includeGeometry is true.
		if (includeGeometry && inputRow.columnExists("shape_wkt"))
		{
			Row r = lineRM.createRow();
			r.column(LABEL).set("shape_wkt");
			r.column(VALUE).set(inputRow.column("shape_wkt").toString());
			r.column(FORMAT).set("geometry");
			rl.add(r);
		}
		
		return rl;
	}	
	private class Line	{
		String name = null;
		String format = null;
		StringExpression labelExpr = null;
		StringExpression valueExpr = null;
		Predicate condition = null;
		public Line(String name, String format, String label, String value, String conditionStr) throws Exception {
			this.name = name;
			this.format = format;
			// Blank label or value text is replaced by the expression "''", so StringExpression
			// never receives blank text.
			if (label == null || label.trim().equals("")) 
				label = "''";
			labelExpr = new StringExpression(label);
			if (value == null || value.trim().equals("")) 
				value = "''";
			valueExpr = new StringExpression(value);
			// With no condition the predicate is built from "true", which makes the line pass
			// under every behavior.
			if (conditionStr == null || conditionStr.trim().equals(""))
				conditionStr = TRUE;
			condition = new Predicate(conditionStr);
		}
		public void remove() {
			name = null;
			format = null;
			labelExpr = null;
			valueExpr = null;
		}
		
		public void addRowToRowList(RowList rl, Row inputRow, String conditionBehavior, 
				ValueInterface defaultValues) throws Exception {
			// Called once per line for each input row, before the predicate is evaluated against
			// that row.
			condition.clearValueIndex();
			ValueInterface valueInterface = new RowAdapter(inputRow);
			if (defaultValues != null)
				valueInterface = new CascadingAdapter(valueInterface, defaultValues);
			// Trace: condition true adds the row with its value; condition false with "skip-line"
			// (any case) adds nothing; condition false with any other behavior still adds the row.
			// conditionBehavior must not be null, because it is dereferenced again for every added
			// row.
			if(condition.evaluate(valueInterface) || !conditionBehavior.equalsIgnoreCase(
					Presentation.CONDITIONBEHAVIOR_SKIP_LINE)) {
				Row r = rl.createRow();
				// Rows whose column element had no or blank name attribute are named "column".
				if (name == null || name.trim().equals("")) 
					r.setName(COLUMN);
				else
					r.setName(name);
				r.column(FORMAT).set(format);						
				r.column(LABEL).set(labelExpr.evaluate(valueInterface));
				// Under "remove-value" a failing condition keeps the label and format but blanks
				// the value; under "ignore" or any other text the value is always evaluated.
				if (conditionBehavior.equalsIgnoreCase(Presentation.CONDITIONBEHAVIOR_REMOVE_VALUE)) {
					if (condition.evaluate(valueInterface)) 
						r.column(VALUE).set(valueExpr.evaluate(valueInterface));
					else
						r.column(VALUE).set("");					
				}	else
						r.column(VALUE).set(valueExpr.evaluate(valueInterface));
			}
		}
	}
}
