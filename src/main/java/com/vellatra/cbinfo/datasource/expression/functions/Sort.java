/*
 * Builds a sort over a datasource. The direction argument and every column name after it are
 * loaded into a jdaf Sort action, which a SortedIterator then applies to the source. All the
 * columns share one direction.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.SortedIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Sort extends AbstractDatasourceFunction {

	public Sort() {
		super("Sort");
	}
	

	/**
	 * Lets a subclass register the same sorting behaviour under a different function name.
	 */
	public Sort(String name) {
		super(name);
	}


	@Override
	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
		validate(parm,3,"dsexpr, asc|desc, colname1 [, colname2 ...]");
		try
		{
			SpatialIterator sourceIter = getSpatialIterator(parm[0], v);
			
			String ascStr = (String) parm[1];
			com.vellatra.jdaf.pcollection.action.Sort sorter = new com.vellatra.jdaf.pcollection.action.Sort();
			// After trimming and lowercasing, any value that starts with "desc" sorts descending,
			// for example " DESCENDING". Every other value sorts ascending, including "asc" or a
			// misspelling.
			boolean asc = !ascStr.trim().toLowerCase().startsWith("desc");
			// Columns are added in argument order, starting at index 2.
			for (int i=2;i<parm.length;i++)
			{
				if (asc) sorter.addColumnAsc((String) parm[i]); else sorter.addColumnDesc((String) parm[i]);
			}
			SortedIterator newIter = new SortedIterator(sourceIter, sorter);
			return newIter;
		}
		catch (Exception e)
		{
			return throwException(null, e);
		}
	}

}
