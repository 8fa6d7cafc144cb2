package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.NamespaceAdapter;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.Row;

/**
 * Iterator that filters rows from its base iterator by the match of a supplied join iterator.
 * Can be combined with {@link MatchNoneIterator} to create semi joins.
 */
public class MatchIterator extends AbstractReadAheadIterator
{
	private Iterator iterator2 = null;
	private Predicate compareExpr = null;

	/**
	 * Creates a new instance of the MatchIterator class.
	 * 
	 * @param iterator1 Iterator to base the results on.
	 * @param iterator2 Iterator to use to match or non match rows.
	 * @param compareExpression Expression to compare the rows by, using the prefix "a." or "b." to select columns from either
	 * of the rows for comparison. The boolean result from the expression is used to determine a match.
	 * @throws Exception 
	 */	
	public MatchIterator(Iterator iterator1, Iterator iterator2, String compareExpression) throws Exception
	{
		super(iterator1);
		this.iterator2 = iterator2;
		this.compareExpr = new Predicate(compareExpression);
	}

	protected void finalize() throws Throwable 
	{
		try
		{
			this.close();
		}
		finally
		{
			super.finalize();
		}
	}

	/** 
	 *  Returns a row from the base dataset if there is a match in the second iterator.
	 * 
	 *{inheritDoc}
	 */
	@Override
	protected Row getModifiedRow(Row baseRow) throws Exception 
	{
		// Rewound for every base row, so the cost is base rows times iterator2 rows.
		iterator2.reset();

		while(iterator2.hasNext())
		{
			Row r2 = (Row)iterator2.next();
	
    		RowAdapter ra1 = new RowAdapter(baseRow);
    		RowAdapter ra2 = new RowAdapter(r2);
    		
    		NamespaceAdapter nsa = new NamespaceAdapter();
    		nsa.addNamespace("a", ra1);
    		nsa.addNamespace("b", ra2);
    		
    		// Both plain column names and "a."/"b." prefixed names resolve against the pair of
    		// rows.
    		CascadingAdapter ca = new CascadingAdapter(ra1, ra2);
    		ca = new CascadingAdapter(ca, nsa);

    		// The first match is enough. The base row is returned once, however many rows of
    		// iterator2 match, unlike a join.
    		if (this.compareExpr.evaluate(ca))
    			return baseRow;
		}

		// Also reached when iterator2 is empty, so an empty match side yields no rows.
		return null;
	}

	public void reset() throws Exception
	{
		super.reset();
		iterator2.reset();
	}

	/**
	 * iterator2 is owned by this iterator and closed before the base.
	 */
	public void close() throws Exception
	{
		if (iterator2 != null)
		{
			iterator2.close();
			iterator2 = null;
		}
	
		super.close();
	}
}
