/*
 * Describes one column of an SDE mapping: its name, a lower-cased type, and an expression text
 * that is compiled on first use and evaluated against an input Row. Whichever evaluate method is
 * called first decides which expression class is built and cached for later calls.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2;

import com.vellatra.jdaf.expression.Expression;
import com.vellatra.jdaf.expression.GeometryExpression;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.TimestampExpression;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;

public class SDE2Column
{
	private String name = null;
	private String type = null;
	private String exprString = null;
	/**
	 * Built by the first evaluate call and reused by every later one.
	 */
	private Expression expr = null;
	
	public SDE2Column(String name, String type, String expression)
	{
		this.name = name;
		this.type = type;
		this.exprString = expression;
		
		if (this.type != null)
		{
			// A null type stays null; any other type is stored lower-cased.
			this.type = this.type.toLowerCase();
		}
	}
	
	/**
	 * Drops every reference, including the compiled expression.
	 */
	public void remove()
	{
		this.name = null;
		this.type = null;
		this.exprString = null;
		this.expr = null;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public String evaluateString(Row input) throws Exception
	{
		// Once expr exists it is reused as it is, so the cast below succeeds only if the cached
		// expression is of the kind this method builds.
		if (this.expr == null)
		{
			this.expr = new StringExpression(this.exprString);
		}
		return ((StringExpression)this.expr).evaluate(input);
	}
	
	public double evaluateNumber(Row input) throws Exception
	{
		if (this.expr == null)
		{
			this.expr = new NumExpression(this.exprString);
		}
		return ((NumExpression)this.expr).evaluate(input);
	}
	
	public Timestamp evaluateTimestamp(Row input) throws Exception
	{
		if (this.expr == null)
		{
			this.expr = new TimestampExpression(this.exprString);
		}
		return ((TimestampExpression)this.expr).evaluate(input);
	}
	
	public Geometry evaluateGeometry(Row input) throws Exception
	{
		if (this.expr == null)
		{
			this.expr = new GeometryExpression(this.exprString);
		}
		return ((GeometryExpression)this.expr).evaluate(input);
	}
	
	public boolean evaluateBoolean(Row input) throws Exception
	{
		if (this.expr == null)
		{
			this.expr = new Predicate(this.exprString);
		}
		return ((Predicate)this.expr).evaluate(input);
	}
}
