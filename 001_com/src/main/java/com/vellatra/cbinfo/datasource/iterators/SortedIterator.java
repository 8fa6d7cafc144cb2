/*
 * On the first hasNext or next, copies every row of a base iterator into a RowList, sorts that
 * list with the given Sort, and then serves rows from an in-memory iterator over it. The base
 * iterator is closed as soon as its rows are copied, so from then on only memIterator holds data.
 * Because of this, reset replays the sorted list without rereading the source. Whether the
 * in-memory iterator is spatial comes from the base iterator, and the geo column is captured from
 * it in the constructor.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.interfaces.CachingIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.action.Sort;

/**
 * <p>
 * Title: SortedIterator
 * </p>
 * <p>
 * Description: Wrapper for another DatasourceIterator that stores all Rows
 * from the Master-iterator and outputs the rows in accordance to  a sortorder.
 * On close() the base-iterator is closed !</p>
 */
public class SortedIterator implements CachingIterator, SpatialIterator {
	/**
	 * Null until the first hasNext or next. Once built it is never rebuilt, which is why
	 * baseIterator can be closed after it is filled.
	 */
	private Iterator memIterator = null;
	private Sort sorter = null;
	private Iterator baseIterator = null;
	private String geoColumn = null;

	public SortedIterator(Iterator baseIterator, Sort sorter)
			throws java.lang.Exception {
		this.baseIterator = baseIterator;
		this.sorter = sorter;
		if (baseIterator instanceof SpatialIterator) {
			this.geoColumn = ((SpatialIterator) baseIterator).getGeoColumn();
		}
	}

	protected void finalize() throws java.lang.Throwable {
		try {
			close();
		} finally {
			super.finalize();
		}
	}

	public void close() throws java.lang.Exception {
		if (memIterator != null) {
			memIterator.close();
			memIterator = null;
		}
		if (baseIterator != null) {
			baseIterator.close();
			baseIterator = null;
		}
	}

	/**
	 * Before the first hasNext or next there is nothing to rewind, so this call does nothing.
	 */
	public void reset() throws java.lang.Exception {
		if (memIterator != null) {
			memIterator.reset();
		}
	}

	public boolean hasNext() throws java.lang.Exception {
		testAndCreateSortorderIterator();
		if (memIterator != null) {
			return memIterator.hasNext();
		}
		return false;
	}

	public Object next() throws Exception {
		testAndCreateSortorderIterator();
		if (memIterator != null) {
			return memIterator.next();
		}
		return null;
	}

	public String getGeoColumn() {
		return geoColumn;
	}

	private void testAndCreateSortorderIterator() throws java.lang.Exception {
		try {
			if (memIterator == null) {
				RowList rl = getRowList();
				if (rl != null) {
					sorter.execute(rl);
					// This must run before baseIterator is closed below. While memIterator is
					// still null, isSpatialIterator inspects the base iterator and would throw
					// once that iterator is closed.
					if (isSpatialIterator()) {
						memIterator = new MEMSpatialIterator(rl,
								getGeoColumn(), true);
					} else {
						memIterator = new MEMIterator(rl, true);
					}
				} else {
					memIterator = null;
				}
				// From here on, getRowList throws "Attempting to access a closed iterator".
				baseIterator.close();
				baseIterator = null;
			}
		} catch (Exception e) {
			throw new Exception("Error sorting rows. " + e.getMessage(), e);
		}
	}

    public RowList getRowList() throws java.lang.Exception {
      testIfClosed();
		RowList rl = null;
		while (baseIterator.hasNext()) {
			Row r = (Row) baseIterator.next();
			if (rl == null) {
				// The list takes its metadata from the first row, so all rows are assumed to share
				// it. With no rows at all, an empty list with zero-column metadata is returned
				// instead.
				rl = r.getMetadata().createRowList();
			}
			rl.add(r);
		}
		if(rl == null) {
			return new RowList(new RowMetadata(0));
		} else {
			return rl;
		}
	}

	private void testIfClosed() throws java.lang.Exception {
	  if(baseIterator == null) {
	      throw new Exception("Attempting to access a closed iterator");
	    }
	}

	public boolean isSpatialIterator() throws java.lang.Exception {
		if (memIterator != null) {
			return (memIterator instanceof MEMSpatialIterator);
		}
		testIfClosed();
		return (baseIterator instanceof SpatialIterator);
	}

}
