/*
 * Evaluates a DatasourceExpression against a DatasourceResolver built over a DatasourceManager and
 * the master iterator, and exposes the rows of the resulting iterator. When an input row is given,
 * its values are combined with the resolver in a CascadingAdapter for the evaluation. Iteration
 * and reset are delegated to the result, while the geo column is taken from the master iterator.
 * Closing releases the master, the resolver and the result.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.datasource.expression.DatasourceResolver;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.Row;

/**
 * <p>
 * Title: SpatialFilterIterator
 * </p>
 *
 * <p>
 * Description: Iterator over the result of evaluating a DatasourceExpression
 * against a master-iterator.
 * </p>
 */
public class SpatialFilterIterator implements SpatialIterator
{
	private Iterator masterIterator = null;
	/**
	 * Built in the constructor and never replaced afterwards; it is cast to SpatialIterator there.
	 */
	private Iterator resultIterator = null;
	private DatasourceResolver datasourceResolver = null;

	/**
	 * @param expr DatasourceExpression
	 * @param masterIterator Iterator
	 * @param dm DatasourceManager
	 * @throws Exception
	 */
	public SpatialFilterIterator(DatasourceExpression expr, Iterator masterIterator,
			DatasourceManager dm) throws Exception
	{
		this(expr, masterIterator, dm, null);
	}

	public SpatialFilterIterator(DatasourceExpression expr, Iterator masterIterator,
			DatasourceManager dm, Row inputRow) throws Exception
	{
	  try {
			this.datasourceResolver = new DatasourceResolver(dm, masterIterator);
			this.masterIterator = masterIterator;
			if (inputRow != null)
			{
				CascadingAdapter ca = new CascadingAdapter(new RowAdapter(inputRow), datasourceResolver);
				resultIterator = (SpatialIterator) expr.evaluate(ca);
			} else
			{
				resultIterator = (SpatialIterator) expr.evaluate(datasourceResolver);
			}
	  } catch (Exception e) {
	    // If evaluation fails, the master is still closed and the resolver removed before the
	    // exception propagates, so the caller need not clean up.
	    close();

	    throw e;
	  }
	}

	protected void finalize() throws java.lang.Throwable
	{
		try
		{
			close();
		} finally
		{
			super.finalize();
		}
	}

	public void reset() throws java.lang.Exception
	{
		this.resultIterator.reset();
	}

	public void close() throws java.lang.Exception
	{
		if (masterIterator != null)
		{
			masterIterator.close();
			masterIterator = null;
		}
		if (datasourceResolver != null)
		{
			// The resolver is released with remove() rather than close(). Each field is set to
			// null, so a second close, such as one from finalize, does nothing.
			datasourceResolver.remove();
			datasourceResolver = null;
		}
		if (resultIterator != null)
		{
			resultIterator.close();
			resultIterator = null;
		}

	}

	public String getGeoColumn()
	{
		if (masterIterator instanceof SpatialIterator)
		{
			return ((SpatialIterator) masterIterator).getGeoColumn();
		} else
		{
			return null;
		}
	}

	public boolean hasNext() throws java.lang.Exception
	{
		return resultIterator.hasNext();
	}

	public Object next() throws Exception
	{
		return resultIterator.next();
	}

}
