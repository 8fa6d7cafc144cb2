/*
 * Joins rows of a master iterator with rows of a join iterator as a nested loop. For each master
 * row the join iterator is reset and scanned, and each pair for which the predicate holds yields
 * one combined row. The output metadata is composed once in the constructor from the first row of
 * each input. One row is read ahead into nextRow, so hasNext only tests it and next hands it out
 * before fetching the following one. With outerJoin set, a master row that finds no partner is
 * still returned, carrying only its own values.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.NamespaceAdapter;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

/**
 * This iterator joins other iterators by a boolean expression, allowing outerJoins and spatial joins.
 */
public class JoinByPredicateIterator implements SpatialIterator
{
	private Iterator masterIter = null;
	/**
	 * One-based number of the current row of each input, passed to RowAdapter along with the row.
	 */
	private int masterIterRowNum = 0;
	private Iterator joinIter = null;
	private int joinIterRowNum = 0;
	private Predicate predicate = null;
	private boolean outerJoin = false;
	private RowMetadata rowMetadata = null;
	private String geoColumn = null;
	
	/**
	 * Read-ahead output row; null once no further match exists, which is what hasNext reports.
	 */
	private Row nextRow = null;
	/**
	 * Master row being paired; kept across calls so the join scan resumes after the last match
	 * instead of starting over.
	 */
	private Row masterRow = null;
			
	public JoinByPredicateIterator(Iterator masterIter, Iterator joinIter, Predicate joinPredicate) throws Exception
	{
		this(masterIter, joinIter, joinPredicate, false);
	}
	
	public JoinByPredicateIterator(Iterator masterIter, Iterator joinIter, Predicate joinPredicate, boolean outerJoin) throws Exception
	{
		this.masterIter = masterIter;
		this.joinIter = joinIter;
		this.predicate = joinPredicate;
		this.outerJoin = outerJoin;
		this.joinIter.reset();
		this.joinIterRowNum = 0;
		this.geoColumn = masterIter instanceof SpatialIterator ? ((SpatialIterator)masterIter).getGeoColumn() : null;
		
		masterIter.reset();
		joinIter.reset();
		
		// The first row of each input is read only to compose the output metadata; both iterators
		// are reset again so the real iteration starts from the beginning.
		Row m = this.masterIter.hasNext() ? (Row) this.masterIter.next() : null;
		Row i = this.joinIter.hasNext() ? (Row) this.joinIter.next() : null;

		// With an empty master, rowMetadata stays null, but getNextRow then finds no master row
		// and returns before using it. With an empty join input, output rows carry only master
		// columns.
		if(m != null)
			rowMetadata = i != null ? RowMetadata.compose(m.getMetadata(), i.getMetadata()) : m.getMetadata();
			
		masterIter.reset();
		joinIter.reset();
			
		// Primes the read-ahead row so the first hasNext is already answered.
		this.getNextRow();
	}

	protected void finalize() throws Throwable 
	{
		try
		{
			predicate = null;
			this.close();
		}
		finally
		{
			super.finalize();
		}
	}

	public void close() throws Exception
	{
		if (masterIter != null)
		{
			masterIter.close();
			masterIter = null;
		}
		if (joinIter != null)
		{
			joinIter.close();
			joinIter = null;
		}
	}

	public boolean hasNext() throws Exception
	{
		return nextRow != null;
	}

	public Object next() throws Exception
	{
		Row r = nextRow;
		this.getNextRow();
		return r;
	}

	public void reset() throws Exception
	{
		masterIter.reset();
		joinIter.reset();
		nextRow = null;
		masterRow = null;
		masterIterRowNum = 0;
		masterIterRowNum = 0;
		joinIterRowNum = 0;
		this.getNextRow();
	}

	public String getGeoColumn()
	{
		return geoColumn;
	}

	private void getNextRow() throws Exception
	{
		try
		{
			this.nextRow = null;
			boolean match = false;
			Row joinRow = null;
			// Counts master rows taken during this call only. A master row matched in an earlier
			// call counts zero here, so running out of join rows moves on instead of emitting an
			// unmatched outer row.
			int masterRowReadcount = 0;
			
			while(!match)
			{	
				joinRow = null;
				if(!joinIter.hasNext() || masterRow == null)
				{
					// Outer join: the master row read in this call found no partner, so it is
					// emitted alone with joinRow null.
					if(outerJoin && masterRowReadcount > 0)
					{
						match = true;
						break;
					}
					
					if(!masterIter.hasNext())
						break;
					
					masterRow = (Row)masterIter.next();
					masterIterRowNum++;
					masterRowReadcount++;
					joinIter.reset();
					joinIterRowNum = 0;
					
					// Empty join input: an outer join emits the master row alone, while an inner
					// join ends here because no master row can match.
					if(!joinIter.hasNext())
					{
						if(outerJoin && masterRow != null)
							match = true;	
						break;
					}
				}	
							
				joinRow = (Row)joinIter.next();
				joinIterRowNum++;
				
				if(joinRow != null)
				{
					// Master columns are reachable as a.name and join columns as b.name; the inner
					// cascading adapter also offers both rows' columns without a prefix.
					RowAdapter masterRowAdapter = new RowAdapter(masterRow, masterIterRowNum);
					RowAdapter joinRowAdapter = new RowAdapter(joinRow, joinIterRowNum);
					NamespaceAdapter namespaces = new NamespaceAdapter();
					namespaces.addNamespace("a", masterRowAdapter);
					namespaces.addNamespace("b", joinRowAdapter);
					CascadingAdapter cadapter = new CascadingAdapter(namespaces, new CascadingAdapter(masterRowAdapter, joinRowAdapter));
					match = predicate.evaluate(cadapter);
				}
			}
			
			if(!match)
				return;
			
			// Join values are copied first and master values last, so for a column name both rows
			// share, the master value is written last.
			Row r = rowMetadata.createRow();
			if(joinRow != null)
				r.copyValuesByColumnNames(joinRow);
			r.copyValuesByColumnNames(masterRow);
			
			this.nextRow = r;
		}
		catch(Exception e)
		{
			// Wraps any failure with the predicate text and keeps the original stack trace on the
			// new exception.
			Exception e2 = new Exception("Error joining rows with predicate '" + predicate.getExpressionString() + "'. " + e.getMessage(), e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}
}
