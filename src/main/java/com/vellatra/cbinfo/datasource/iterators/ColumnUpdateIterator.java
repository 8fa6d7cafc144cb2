/*
 * Wraps a master iterator and overwrites one named column of each row with the result of an
 * expression evaluated against that row. The expression is compiled lazily on the first non-null
 * row, with its kind chosen from the column's type index, and the column index is cached at the
 * same time. Every later row is therefore assumed to share that layout. hasNext, reset and
 * getGeoColumn delegate to the master iterator.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.expression.Expression;
import com.vellatra.jdaf.expression.GeometryExpression;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.TimestampExpression;
import com.vellatra.jdaf.pcollection.Row;

public class ColumnUpdateIterator implements SpatialIterator
{
	private Iterator masterIterator        = null;
	private String   columnName            = null;
	private String   expression            = null;
	private Expression expr                = null;
	private int      colIndex              = -1;
	private int      colType               = -1;

	public ColumnUpdateIterator(Iterator masterIterator,String columnName, String expression) throws Exception
	{
		this.masterIterator = masterIterator; 
		this.columnName     = columnName;
		this.expression     = expression;
	}

	protected void finalize() throws Throwable 
	{	
		try
		{
			close();
		}
		finally
		{
			super.finalize();
		}
	}

	public void reset() throws Exception
	{
		masterIterator.reset();
	}

	public void close() throws Exception
	{		
		if (masterIterator != null)
		{
			masterIterator.close();
			masterIterator = null;
		}		
	}

	public String getGeoColumn()
	{
		if (masterIterator instanceof SpatialIterator)
		{
			return ((SpatialIterator)masterIterator).getGeoColumn();
		}
		else
		{
			return null;
		}
	}

	public boolean hasNext() throws Exception 
	{
		return masterIterator.hasNext();
	}

	public Object next() throws Exception 
	{
		Row r = (Row) masterIterator.next();

		if (r != null)
		{
			// The compiled expression and column index survive reset, so they are built once per
			// iterator instance.
			if (expr == null)
			{
				this.colIndex = r.getMetadata().columnIndex(columnName);
				this.colType = r.getMetadata().column(colIndex).getType().getIndex();	

				// Pick the expression kind matching the column's type index
				switch (this.colType)
				{
					case 2: 
						expr = new NumExpression(this.expression);
						break;
	
					case 1: 
						expr = new Predicate(this.expression);
						break;

					case 6: 
						expr = new TimestampExpression(this.expression);
						break;

					case 9: 
						expr = new GeometryExpression(this.expression);
						break;

					// Every other type index gets a StringExpression, and its result is stored as
					// text.
					default: 
						expr = new StringExpression(this.expression);
						break;
				}
			}			
			
			if (expr != null)
			{
				// The new value is written into the row returned by copy().toRow(), and that row
				// is returned instead of the row read from the master; the expression is evaluated
				// against this same row.
				r = r.copy().toRow();

				// The branches test the expression's own kind. For example, a column of type index
				// 2 gets a NumExpression, so the first branch evaluates it and stores the number.
				if (expr.isNumExpression())
				{
					r.column(this.colIndex).set(expr.toNumExpression().evaluate(r));
				}
				else if (expr.isStringExpression())
				{
					r.column(this.colIndex).set(expr.toStringExpression().evaluate(r));
				}
				else if (expr.isGeometryExpression())
				{
					r.column(this.colIndex).set(expr.toGeometryExpression().evaluate(r));
				}
				else if (expr.isPredicate())
				{
					r.column(this.colIndex).set(expr.toPredicate().evaluate(r));
				}
				else if (expr.isTimestampExpression())
				{
					r.column(this.colIndex).set(expr.toTimestampExpression().evaluate(r));
				}
			}
		}
		
		// A null row from the master is returned as is.
		return r;
	}	
}
