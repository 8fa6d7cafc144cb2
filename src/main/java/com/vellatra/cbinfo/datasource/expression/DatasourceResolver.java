/*
 * Lets expression evaluation look up datasources by name, handing out integer indexes that the
 * caller later turns back into values. A name is resolved case-insensitively against the names
 * seen so far, or else checked against the DatasourceManager and appended, so an index is a
 * position in datasourceNames. The name "this" maps to a fixed index whose value is a fresh
 * iterator over cached rows of the master iterator. All values are exposed only through
 * getUserDefinedValue; the typed getters return null, 0 or false. remove releases the iterators
 * and lists, and it also runs from finalize.
 */
package com.vellatra.cbinfo.datasource.expression;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.RowCacheIterator;
import com.vellatra.cbinfo.datasource.iterators.SharedRowCacheIterator;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;
import java.util.Vector;

/**
 * ValueInterface that resolves variable names to datasources of the DatasourceManager.
 * The name "this" resolves to a cached copy of the master iterator.
 * @see ValueInterface
 */
public class DatasourceResolver implements ValueInterface {
	private static final JdafLogger logger = new JdafLogger(DatasourceResolver.class);
	/**
	 * Lies outside the 0..999 range returned by getAllIndexes, so it cannot collide with a
	 * datasource position.
	 */
	private static final int MASTER_ITERATOR_INDEX = 9999;
	private static final String MASTER_INDEX_NAME = "this";
	private DatasourceManager dm = null;
	private Iterator masterIterator = null;
	/**
	 * Built lazily on the first request for "this" and then shared by every iterator handed out
	 * afterwards.
	 */
	private RowCacheIterator rowCacheIterator = null;
	private Vector datasourceNames = new Vector();
	/**
	 * Holds the per-request caches built when newMethod is false, so that remove can close them.
	 */
	private Vector rowCacheIterators = new Vector();


	/**
	 * Selects between one shared row cache with lightweight readers (true) and a fully copied
	 * cache per request (false).
	 */
	private boolean newMethod = true;

	public DatasourceResolver (DatasourceManager dm, Iterator masterIterator) throws Exception{
		this.dm = dm;
		this.masterIterator = masterIterator;
	}
	public DatasourceResolver (DatasourceManager dm) throws Exception {
		this.dm = dm;
	}
	/**
	 * remove swallows its own exceptions, so super.finalize is reached in any case.
	 */
	protected void finalize() throws Throwable {
		try {
			remove();
		} finally {
			super.finalize();
		}
	}
	/**
	 * Clears state in place. After this call, getValueIndex and getValueName would fail on the
	 * nulled name list, so the resolver must not be used again.
	 */
	public void remove() {

		try {
			dm = null;
			if (datasourceNames != null) {
				datasourceNames.removeAllElements();
				datasourceNames = null;
			}
			if (masterIterator != null) {
				masterIterator.close();
				masterIterator = null;
				for (int i=0;i<rowCacheIterators.size();i++) {
					RowCacheIterator iter = (RowCacheIterator)rowCacheIterators.get(i);
					iter.close();
					iter = null;
				}
			}
			if (rowCacheIterator != null) {
				rowCacheIterator.close();
				rowCacheIterator = null;
			}
		} catch(Exception e) {}
	}

	/*
	 * @return a fixed array of the indexes 0..999
	 */
	public int[] getAllIndexes() {
		int[] idx = new int[1000];
		for (int i=0;i<idx.length;i++) {
			idx[i] = i;
		}
		return idx;
	}
	/**
	 * @param variableName name of a datasource or "this" for the master iterator
	 * @return the index of the variable, or -1 if it cannot be resolved
	 */
	public int getValueIndex(String variableName) {
		try {
			// "This" or "THIS" also match, because the comparison ignores case.
			if (variableName.equalsIgnoreCase(MASTER_INDEX_NAME)) {
				return MASTER_ITERATOR_INDEX;
			}
			for (int i=0;i<datasourceNames.size();i++) {
				String dsName = (String)datasourceNames.get(i);
				if (dsName.equalsIgnoreCase(variableName)) {
					return i;
				}
			}
			// getDatasource is called only to prove the name exists, since a throw there lands in
			// the catch and yields -1. For example, with names ["roads"], a lookup of "rivers"
			// that resolves is appended and returns 1.
			if (this.dm != null) {
				this.dm.getDatasource(variableName);
				datasourceNames.add(variableName);
				return datasourceNames.size() - 1;
			}
			return -1;
		} catch (Exception e) {
			return -1;
		}

	}
	public String getValueName(int valueIndex) {
		if (valueIndex == MASTER_ITERATOR_INDEX) {
			return MASTER_INDEX_NAME;
		}
		if (valueIndex < datasourceNames.size()) {
			return (String)datasourceNames.get(valueIndex);
		} else {
			return null;
		}
	}
	public boolean isNull(int valueIndex) {
		// Index 9999 is never null; other indexes are null outside 0..size-1. With two names, 0
		// and 1 are valid and 2 is null.
		if (valueIndex != MASTER_ITERATOR_INDEX && (valueIndex < 0 || valueIndex > datasourceNames.size()-1)) {
			return true;
		}
		return false;
	}
	public boolean isUserDefined(int valueIndex) {
		return true;
	}
	public boolean isString(int valueIndex) {
		return false;
	}
	public boolean isNumeric(int valueIndex) {
		return false;
	}
	public boolean isBoolean(int valueIndex) {
		return false;
	}
	public boolean isTimestamp(int valueIndex) {
		return false;
	}
	public boolean isGeometry(int valueIndex) {
		return false;
	}

	public Object getUserDefinedValue(int valueIndex) {
		if (isNull(valueIndex)) {
			return null; // valid return parameter
		}
		if (valueIndex == MASTER_ITERATOR_INDEX) {
			// return a copy of the source iterator, based on cache
			Iterator iter = null;
			if (this.masterIterator != null) {
				try {
					if (newMethod) {
						if (rowCacheIterator == null) {
							// The master iterator is rewound before the cache wraps it, so the
							// cache starts from the first row even if it was read before.
							masterIterator.reset();
							rowCacheIterator = new RowCacheIterator(masterIterator);
						}
						// Each caller gets its own reader over the shared cache, so readers do not
						// disturb one another's position.
						iter = new SharedRowCacheIterator(rowCacheIterator);
					} else {
						this.masterIterator.reset();
						RowCacheIterator rowCacheIter = new RowCacheIterator(this.masterIterator);
						rowCacheIter.copyAllToCache();
						rowCacheIterators.add(rowCacheIter);
						iter = rowCacheIter;
					}
				} catch (Exception e) {
					logger.error(e.getMessage());
					//ignore
				}
				// Returns null when building the cache threw, because the exception is only
				// logged.
				return iter;
			}
		} else {
			if (this.dm != null) {
				try {
					String dsName = (String)datasourceNames.get(valueIndex);
					// The datasource is fetched from the manager on every call rather than stored.
					Datasource ds = this.dm.getDatasource(dsName);
					return ds;
				} catch (Exception e) {
					logger.error(e.getMessage());
					//ignore
					return null;
				}
			}
		}
		return null; //invalid index is treated as silently as SQL null
	}
	public String getStringValue(int valueIndex) {
		return null;
	}
	public double getDoubleValue(int valueIndex) {
		return 0;
	}
	public boolean getBooleanValue(int valueIndex) {
		return false;
	}
	public Timestamp getTimestampValue(int valueIndex) {
		return null;
	}
	public Geometry getGeometryValue(int valueIndex) {
		return null;
	}

	public DatasourceManager getDatasourceManager() {
		return this.dm;
	}
}
