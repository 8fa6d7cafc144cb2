package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

/**
 * This iterator executes a Command (obtained from a Datasource) one or more times to create different datasets, and combines the resulting 
 * datasets into one dataset. Each call to  <code>Command.createIterator(...)</code> can be parameterised using a <code>Row</code> that represents a 
 * record in the target datasource.<br>
 * 
 * One common use for this iterator is to do pageing. For each execution of the command, 4 extra column values are provided (<code>page_number</code>, <code>page_size</code>, <code>page_startrow</code> and <code>page_endrow</code>) 
 * that can be used to dynamically calculate query parameters.<br>
 * <br>
 * It is alo possible to supply an optional Predicate that will terminate any further executions when the expression returns true.
 */
public class PagingIterator implements SpatialIterator
{
	private final static String PAGE_NUMBER = "page_number";
	private final static String PAGE_ENDROW = "page_endrow";
	private final static String PAGE_STARTROW = "page_startrow";
	private final static String PAGE_SIZE = "page_size";
	
	private Datasource datasource = null;
	private Command command = null;
	private Row input = null;
	private Predicate eofPredicate = null;
	private boolean eofOnException = false;

	private long pageStart = 0;
	private long pageEnd = 0;
	private long pageSize = 0;
	private long pageIdx = 0;
	private long rowIdx = 0;
	private long rowInPageIndex = 0;
	private boolean eof = false;
	
	private Connection connection = null;
	private Iterator iter = null;
	private String geoColumn = null;

	/**
	 * Pages pageStart through pageEnd are executed, both inclusive. Row numbering starts at 1 for
	 * the first executed page, whatever pageStart is.
	 */
	public PagingIterator(Datasource ds, Command cmd, Row input, long pageStart, long pageEnd, long pageSize, boolean eofOnException, Predicate eofPredicate) throws Exception
	{
		this.pageStart = pageStart;
		this.pageEnd = pageEnd;
		this.pageSize = pageSize;
		this.eofOnException = eofOnException;
		this.eofPredicate = eofPredicate;
		
		this.datasource = ds;
		this.command = cmd;
		this.input = input;

		// Only initialises counters. No command runs until hasNext is first called.
		this.reset();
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
	
	public void setTerminationExpr(String indicatorExpression) throws Exception
	{
		this.eofPredicate = new Predicate(indicatorExpression);
	}

	public void reset() throws Exception
	{
		pageIdx = pageStart;
		rowIdx = 0;
		rowInPageIndex = 0;
		eof = false;
		// close() clears the termination predicate, which must survive a reset
		Predicate predicate = eofPredicate;
		this.close();
		eofPredicate = predicate;
	}

	/**
	 * Clears the termination predicate too. reset restores it around this call.
	 */
	public void close() throws Exception
	{
		if(iter != null)
		{
			iter.close();
			iter = null;
		}
		
		if(connection != null)
		{
			connection.close();
			connection = null;
		}
		
		eofPredicate = null;
	}

	public boolean hasNext() throws Exception
	{
		if(eof)
			return false;
		else if(iter != null && iter.hasNext() && rowInPageIndex < pageSize)
			return true;
		else if(iter != null && pageIdx > pageEnd)
		{
			eof = true;
			return false;
		}
		else
		{
			if(iter != null)
				iter.close();
			
			if(connection == null)
				connection = datasource.createConnection();

			try
			{
				RowMetadata rm = new RowMetadata(0);
				rm.add(new ColumnMetadata(PAGE_NUMBER, 4));
				rm.add(new ColumnMetadata(PAGE_SIZE, 4));
				rm.add(new ColumnMetadata(PAGE_STARTROW, 4));
				rm.add(new ColumnMetadata(PAGE_ENDROW, 4));
				
				Row r = rm.createRow();
				r.column(PAGE_NUMBER).set(pageIdx);
				r.column(PAGE_SIZE).set(pageSize);
				// With pageSize 100, the second execution gets page_startrow 101 and page_endrow
				// 200.
				r.column(PAGE_STARTROW).set(rowIdx + 1);
				r.column(PAGE_ENDROW).set(rowIdx + pageSize);
				
				r = Row.compose(input, r);
				
				iter = connection.createIterator(command, datasource.getContext(), r);
				
				// Preparations for next iter
				pageIdx++;
				rowIdx = rowIdx + pageSize;
				rowInPageIndex = 0;
	
				// A page returning no rows ends the whole iteration, even if pageEnd has not been
				// reached.
				if(iter.hasNext())
					return true;
				else
				{
					eof = true;
					return false;
				}
			}
			catch(Exception e)
			{
				// pageIdx still equals pageStart only when the first command execution failed, so
				// that failure is always thrown. On later pages eofOnException turns a failure
				// into end of data.
				if(pageIdx == pageStart || !eofOnException)
					throw e;
				else
				{
					eof = true;
					return false;
				}
			}
		}
	}

	public Object next() throws Exception
	{
		// Reads only from the current page. Pages are opened by hasNext, which must come first.
		if(iter.hasNext())
		{
			rowInPageIndex++;
			Row r = (Row)iter.next();
			
			// The row that satisfies eofPredicate is still returned, as the last row.
			if(r == null)
				eof = true;
			else if(eofPredicate != null && eofPredicate.evaluate(r))
				eof = true;
			
			return r;
		}
		else
			return null;
	}

	public String getGeoColumn()
	{
		if(geoColumn != null)
			return geoColumn;
		else
		{
			// The geometry column is only known once a page iterator exists, so this may execute
			// the first page. Errors are ignored and null is returned.
			if(iter == null)
			{
				try 
				{
					hasNext();
				} 
				catch (Exception e) {}
			}
			
			if(iter != null && iter instanceof SpatialIterator)
			{
				geoColumn = ((SpatialIterator)iter).getGeoColumn();
				return geoColumn;
			}
			else
				return null;
		}
	}
}
