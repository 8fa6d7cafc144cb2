/*
 * Joins two row iterators as a nested loop: for every master row the join iterator is reset and
 * scanned, and each pair for which the predicate holds becomes one output row. Output is read one
 * ahead into nextRow by getNextRow. That method resumes the scan of the current master row where
 * the last call stopped, so masterRow and the join iterator's position carry state between calls.
 * With outerJoin set, a master row that matched no join row is emitted on its own. Both inputs
 * must support reset, because the join side is rewound once per master row.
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

public class JoinByPredicateIterator implements SpatialIterator
{
	private Iterator masterIter       = null;
	/**
	 * One-based positions of the current rows, passed to the predicate through the row adapters;
	 * joinIterRowNum restarts at zero for each master row.
	 */
	private int masterIterRowNum      = 0;
	private Iterator joinIter         = null;
	private int joinIterRowNum        = 0;
	private Predicate predicate       = null;
	private boolean outerJoin         = false;
	private RowMetadata rowMetadata = null;
	private String geoColumn          = null;
	private Row nextRow               = null;
	private Row masterRow             = null;
	
	public JoinByPredicateIterator(Iterator masterIter, Iterator joinIter, Predicate joinPredicate)  throws Exception
	{
		this(masterIter, joinIter, joinPredicate, false);
	}
	
	/**
	 * Reads one row from each input only to build the combined layout from the master's metadata
	 * and the join's, then rewinds both before priming the first row. If the join side is empty
	 * the layout is the master's alone; if the master side is empty no layout is built and
	 * getNextRow finds nothing.
	 */
	public JoinByPredicateIterator(Iterator masterIter, Iterator joinIter, Predicate joinPredicate, boolean outerJoin)  throws Exception
	{
		this.masterIter = masterIter;
		this.joinIter   = joinIter;
		this.predicate  = joinPredicate;
		this.outerJoin  = outerJoin;
		
		this.joinIter.reset();
		this.joinIterRowNum = 0;
		
		this.geoColumn = masterIter instanceof SpatialIterator ? ((SpatialIterator)masterIter).getGeoColumn() : null;
		masterIter.reset();
		joinIter.reset();
		Row m = this.masterIter.hasNext() ? (Row)this.masterIter.next() : null;
		Row i = this.joinIter.hasNext() ? (Row)this.joinIter.next() : null; 
		
		if (m != null)
		{
			this.rowMetadata = i != null ? RowMetadata.compose(m.getMetadata(), i.getMetadata()) : m.getMetadata();
		}
		masterIter.reset();
		joinIter.reset();
		getNextRow();
	}
	
	protected void finalize() throws Throwable 
	{	
		try
		{
			this.predicate = null;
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
		getNextRow();
		return r;
	}
	
	public void reset() throws Exception
	{
		this.masterIter.reset();
		this.joinIter.reset();
		this.nextRow = null;
		this.masterRow = null;
		this.masterIterRowNum = 0;
		this.masterIterRowNum = 0;
		this.joinIterRowNum   = 0;
		getNextRow();
	}	

	public String getGeoColumn()
	{
		return this.geoColumn;
	}
	
	private void getNextRow() throws Exception
	{
		try
		{
			this.nextRow = null;
			boolean match = false;
			Row joinRow = null;
			// Counts master rows read during this call; an outer-join row is produced only for a
			// master row read in this same call whose join scan ended without a match. Example: if
			// master row M2 is read and none of join rows J1..J3 match, the next pass finds the
			// join side exhausted with the count at 1 and emits M2 alone. Had J2 matched, that
			// match would have ended the call, a later call would start with the count at 0, and
			// M2 would not be emitted again.
			int masterRowReadcount = 0;

			while (!match)														
			{
				joinRow = null;

				// Stays on the current master row while join rows remain; otherwise the else
				// branch moves to the next master row.
				if (joinIter.hasNext() && masterRow != null)  
				{
				}
				else
				{
					if (outerJoin && masterRowReadcount > 0)
					{
						match = true;
						break;
					}	

					if (!masterIter.hasNext())
					{
						break;									
					}

					masterRow = (Row)masterIter.next();
					this.masterIterRowNum++;
					masterRowReadcount++;

					joinIter.reset();												
					joinIterRowNum = 0;

					// An empty join side ends the scan at once with no row produced, for outer
					// joins as well.
					if (!joinIter.hasNext())
					{
						break;
					}
				}

				joinRow = (Row)joinIter.next();												
				this.joinIterRowNum++;											

				if (joinRow != null)
				{
					RowAdapter          masterRowAdapter = new RowAdapter(masterRow, this.masterIterRowNum);
					RowAdapter          joinRowAdapter   = new RowAdapter(joinRow, this.joinIterRowNum);
					NamespaceAdapter namespaces      = new NamespaceAdapter();

					namespaces.addNamespace("a", masterRowAdapter);
					namespaces.addNamespace("b", joinRowAdapter);

					// The predicate can name columns as a.x for the master row and b.x for the
					// join row, or without a prefix through the cascade over both rows.
					CascadingAdapter r = new CascadingAdapter(namespaces, new CascadingAdapter(masterRowAdapter, joinRowAdapter));					
					match = predicate.evaluate(r);
				}
			}

			if (match)
			{
				Row r = rowMetadata.createRow();

				// For an outer-join row joinRow is null and only master values are copied. Master
				// values are written last, so a column name present in both rows ends up holding
				// the master value.
				if (joinRow != null)
				{
					r.copyValuesByColumnNames(joinRow);
				}

				r.copyValuesByColumnNames(masterRow);
				nextRow = r;
			}
		}
		catch (Exception e)
		{   		  
			Exception e2 = new Exception("Error joining rows with predicate '" + predicate.getExpressionString() + "'. " + e.getMessage(), e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}		
	}	
}
