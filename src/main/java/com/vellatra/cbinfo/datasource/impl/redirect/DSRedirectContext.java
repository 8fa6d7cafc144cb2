/*
 * Holds the settings of a redirecting datasource: an ordered list of input datasources, each with
 * an optional condition and optional paging, a list of logs, and an optional row cache. The XML
 * constructor builds these from the configuration. It resolves each input datasource by name
 * through the global datasource manager and reads the debug flag and the rowcache attributes.
 * getCachedRows and setCachedRows are synchronized, share one lazily created Hashtable, and use
 * getKey to turn an input row into a cache key. InputDatasource carries each input's datasource,
 * its condition predicate and its paging parameters.
 */
package com.vellatra.cbinfo.datasource.impl.redirect;

import com.vellatra.cbinfo.datasource.configuration.DSExpression;
import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.log.DatasourceLog;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.util.Hashtable;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DSRedirectContext extends StandardDatasourceContext
{

	private static final JdafLogger logger = new JdafLogger(DSRedirectContext.class);

	private static final String DEBUG = "debug";
	private static final String LOG = "log";
	private static final String INPUTDATASOURCE = "inputdatasource";
	private static final String ROWCACHE = "rowcache";
	private static final String RELOADINTERVAL = "reloadinterval";
	private static final String CACHEKEYEXPRESSION = "cachekeyexpression";
	private static final String MAXCACHESIZE = "maxcachesize";
	private static final String PAGING = "paging";
	private static final String CONDITION = "condition";

	private Vector<InputDatasource> inputDatasources = null;
	/**
	 * Stays null when the smql constructor is used, or when the name-based constructor gets a null
	 * log; the XML constructor always assigns a vector, which may be empty.
	 */
	private Vector<DatasourceLog> logs = null;
	private boolean useRowCache = false;
	/**
	 * Maps a cache key string to a CacheElement; created on demand by either cache method.
	 */
	private Hashtable cache = null;
	private StringExpression rowCacheKeyExpression = null;
	/**
	 * Used whenever there is no key expression or no input row, so all such lookups share one
	 * cache entry.
	 */
	private static String defaultCacheKey = "_defaultCacheKey_";
	/**
	 * Compared with the number of entries before each insert, so the cache can reach maxCacheSize
	 * + 1 entries before it is cleared; for example, with 2 the third insert is allowed and the
	 * fourth clears first.
	 */
	private long maxCacheSize = Long.MAX_VALUE;
	/**
	 * Defaults to 86400 seconds (one day); the rowcache element's reloadinterval attribute
	 * overrides it.
	 */
	private long cacheReloadIntervalInSec = 24 * 3600;
	/**
	 * Starting at 0 makes the first getCachedRows call pass the interval check, which creates the
	 * cache and stamps the time.
	 */
	private long lastReloadTimestamp = 0;
	private boolean isSpatial = false;
	private String geoColumn = null;
	private boolean debug = false;

	public DSRedirectContext(Node xmlConfig) throws Exception
	{
		super(xmlConfig, null);
		this.inputDatasources = getInputDatasources(xmlConfig);
		this.logs = getLogs(xmlConfig);

		// A missing or empty debug element leaves debugging off.
		String debugStr = XMLTools2.getNodeValue(xmlConfig, DEBUG);
		if ((debugStr != null) && (!debugStr.equals("")))
			this.debug = StringUtil.isTrue(debugStr);

		// Read in rowcache config data
		Node n = XMLTools2.getNode(xmlConfig, ROWCACHE);
		// The presence of the rowcache element alone turns caching on; attributes that are absent
		// keep the field defaults.
		if (n != null)
		{
			// row cache element present
			this.useRowCache = true;

			String reloadIntervalStr = XMLTools2.getAttribute(n, RELOADINTERVAL);
			// Values rejected by StringUtil.isNumeric are ignored silently and the default is
			// kept.
			if ((reloadIntervalStr != null) && (!reloadIntervalStr.equals("")) && StringUtil.isNumeric(reloadIntervalStr))
				this.cacheReloadIntervalInSec = Long.parseLong(reloadIntervalStr);

			String cacheKeyExpressionStr = XMLTools2.getAttribute(n, CACHEKEYEXPRESSION);
			if ((cacheKeyExpressionStr != null) && (!cacheKeyExpressionStr.equals("")))
				this.rowCacheKeyExpression = new StringExpression(cacheKeyExpressionStr);

			String maxCacheSizeStr = XMLTools2.getAttribute(n, MAXCACHESIZE);
			if ((maxCacheSizeStr != null) && (!maxCacheSizeStr.equals("")) && StringUtil.isNumeric(maxCacheSizeStr))
				this.maxCacheSize = Long.parseLong(maxCacheSizeStr);
		}

	}

	public DSRedirectContext(String name, InputDatasource inputDatasource, DatasourceLog log) throws Exception
	{
		super(name);
		this.inputDatasources = new Vector<InputDatasource>();
		this.inputDatasources.add(inputDatasource);
		if (log != null)
		{
			this.logs = new Vector<DatasourceLog>();
			this.logs.add(log);
		}
	}

	/**
	 * Creates no input datasources; the SMQL text becomes a single datasource action whose
	 * condition is always "true".
	 */
	public DSRedirectContext(String name, String smql) throws Exception
	{
		super(name);
		this.inputDatasources = new Vector<InputDatasource>();
		this.addDatasourceAction(new DSExpression(smql, "true"));
	}

	/**
	 * Write a debug message prefixed with the datasource name, if debugging is enabled
	 * 
	 * @param s
	 * 			message
	 */
	public void debug(String s)
	{
		if (this.debug)
			logger.debug(getDatasourceName() + ": " + s);
	}

	public boolean isDebug()
	{
		return this.debug;
	}

	public Vector<InputDatasource> getInputDatasources()
	{
		return inputDatasources;
	}

	public boolean useRowCache()
	{
		return this.useRowCache;
	}

	public synchronized RowList getCachedRows(Row cacheKeyInput)
	{
		RowList rl = null;

		// Clear cache if cacheReloadIntervalInSec has passed
		if (((System.currentTimeMillis() - this.lastReloadTimestamp) / 1000) > this.cacheReloadIntervalInSec)
		{
			if (debug)
				this.debug("Clearing row cache. The clear interval is " + this.cacheReloadIntervalInSec + " sec.");

			// Either branch leaves an empty cache after the check, because a null cache is
			// recreated just below.
			if (cache != null)
			{
				cache.clear();
				cache = null;
			} else
			{
				this.cache = new Hashtable();
			}
			this.lastReloadTimestamp = System.currentTimeMillis();
		}

		if (this.cache == null)
			this.cache = new Hashtable();

		// Get cache key
		String key = getKey(cacheKeyInput);

		// Use cache key to retrieve CacheElement from cache
		if (key != null)
		{
			CacheElement e = (CacheElement) this.cache.get(key);
			if (e != null)
			{
				// The element remembers the row count from when it was stored. If the cached
				// RowList object now has a different size, the entry is dropped and null is
				// returned, so the caller reloads.
				if ((e.getRowList() != null) && (e.getSize() == e.getRowList().size()))
				{
					rl = e.getRowList();
					if (debug)
						this.debug("Returning " + rl.size() + " row(s) from cache for cache key '" + key + "'");
				} else
				{
					// Row count changed, remove from cache
					this.cache.remove(key);
				}
			}
			// Null means a miss, including when no key could be computed.
			if ((rl == null) && (debug))
				this.debug("Returning 0 rows from cache for cache key '" + key + "'");
		}
		return rl;
	}

	public synchronized void setCachedRows(RowList rowList, Row input)
	{
		// Null or empty results are never cached, so queries that return no rows reach the
		// datasource every time.
		if ((rowList != null) && (rowList.size() > 0))
		{
			if (cache == null)
				this.cache = new Hashtable();

			// Clear cache when it grows too big
			if (cache.size() > this.maxCacheSize)
			{
				debug("The row cache size is larger than " + this.maxCacheSize + ". The cache is cleared.");
				cache.clear();
			}

			// Get cache key
			String key = getKey(input);

			// Add to cache
			if (key != null)
			{
				if (debug)
					this.debug("Adding " + rowList.size() + " row(s) to cache for cache key '" + key + "'.");
				CacheElement e = new CacheElement(rowList);
				cache.put(key, e);
			}

		}
	}

	/**
	 * With a key expression and a non-null row, the key is the expression evaluated over that row,
	 * or null if evaluation throws. If either the expression or the row is missing, the shared
	 * default key is used.
	 */
	private String getKey(Row input)
	{
		String key = null;

		if (this.rowCacheKeyExpression != null && input != null)
		{
			try
			{
				key = this.rowCacheKeyExpression.evaluate(new RowAdapter(input));
			}
			catch (Exception e)
			{
				// Key could not be evaluated; no key is used
			}
		}
		else
		{
			// No cache key given. Set key to default key
			key = defaultCacheKey;
		}
		return key;
	}

	private Vector<InputDatasource> getInputDatasources(Node xmlConfig) throws TransformerException, Exception
	{
		// Builds one InputDatasource per inputdatasource element, in document order.
		NodeList nl = XMLTools2.getNodeList(xmlConfig, INPUTDATASOURCE);
		Vector<InputDatasource> inputDs = new Vector<InputDatasource>();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			String dsName = XMLTools2.getNodeValue(n);
			if ((dsName == null) || (dsName.trim().equals("")))
				throw new Exception("'" + INPUTDATASOURCE + "' element missing ind datasource");
			// The name must already be registered with the datasource manager; otherwise
			// construction fails.
			Datasource ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource(dsName);
			if (ds == null)
				throw new Exception("Input datasource '" + dsName + "' not defined in previosly i datasources.xml");

			String condition = XMLTools2.getAttribute(n, CONDITION);
			// A missing condition attribute becomes "true", so the input always applies.
			if (condition == null)
				condition = "true";

			long pageStart = 1;
			long pageEnd = 1;
			long pageStep = 1;
			boolean pageEofOnException = false;
			Predicate pageEofPredicate = null;
			// Paging is "start;end;step;eofOnException;eofPredicate", and only the first field is
			// required. For example, "1;10;2" gives start 1, end 10, step 2, no end-on-exception
			// and no predicate. Non-numeric numbers throw NumberFormatException.
			String page = XMLTools2.getAttribute(n, PAGING);
			InputDatasource ids = null;
			if (page != null)
			{
				String[] s = page.split(";");
				if (s != null)
				{
					pageStart = Long.parseLong(s[0]);
					if (s.length > 1)
						pageEnd = Long.parseLong(s[1]);
					if (s.length > 2)
						pageStep = Long.parseLong(s[2]);
					if (s.length > 3)
						pageEofOnException = StringUtil.isTrue(s[3]);
					if (s.length > 4)
						pageEofPredicate = new Predicate(s[4]);
				}
				// Any paging attribute, even a bare start value, makes isPaging return true.
				ids = new InputDatasource(ds, condition, pageStart, pageEnd, pageStep, pageEofOnException, pageEofPredicate);
			} else
				ids = new InputDatasource(ds, condition);

			inputDs.add(ids);
		}
		return inputDs;
	}

	private Vector<DatasourceLog> getLogs(Node xmlConfig) throws TransformerException, Exception
	{
		NodeList nl = XMLTools2.getNodeList(xmlConfig, LOG);
		Vector<DatasourceLog> l = new Vector<DatasourceLog>();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			DatasourceLog log = new DatasourceLog(n);
			l.add(log);
		}
		return l;
	}

	private String getInputDatasourceName(Node xmlConfig) throws TransformerException, Exception
	{
		String datasourceName = XMLTools2.getNodeValue(xmlConfig, INPUTDATASOURCE);
		if ((datasourceName == null) || (datasourceName.trim().equals("")))
			throw new Exception("'" + INPUTDATASOURCE + "' element missing ind datasource");
		return datasourceName;
	}

	/**
	 * Stores the RowList together with its size at insert time; getCachedRows compares the two to
	 * detect later changes to the list.
	 */
	private class CacheElement
	{
		private long size = -1;
		private RowList rowList = null;

		public CacheElement(RowList rl)
		{
			this.size = rl.size();
			this.rowList = rl;
		}

		public RowList getRowList()
		{
			return this.rowList;
		}

		public long getSize()
		{
			return this.size;
		}

	}
	
	public boolean isSpatial()
	{
		return isSpatial;
	}

	public void setSpatial(boolean isSpatial)
	{
		this.isSpatial = isSpatial;
	}

	public String getGeoColumn()
	{
		return geoColumn;
	}

	public void setGeoColumn(String getColumn)
	{
		this.geoColumn = getColumn;
	}
	
	/**
	 * Calls every log in list order; an exception from one log stops the remaining logs and
	 * propagates to the caller.
	 */
	public void writeBeforeLogs(ValueInterface inputValues) throws Exception{
		if (logs != null)
		{
			for (DatasourceLog l : logs)
			{
				l.writeBefore(inputValues);
			}
		}		
	}
	
	/**
	 * Same iteration as writeBeforeLogs, but calls writeAfter on each log.
	 */
	public void writeAfterLogs(ValueInterface inputValues) throws Exception{
		if (logs != null)
		{
			for (DatasourceLog l : logs)
			{
				l.writeAfter(inputValues);
			}
		}		
	}
	
	/**
	 * False both when logs is null and when the XML configuration contained no log elements.
	 */
	public boolean doWriteLogs(){
		return logs != null && logs.size() > 0;
	}
	
	public static class InputDatasource
	{
		private Datasource datasource = null;
		private Predicate condition = null;

		// Paging
		private long pageStart = 1;
		private long pageEnd = 1;
		private long pageSize = 1;
		private boolean pageEofOnException = false;
		private Predicate pageEofPredicate = null;
		private boolean paging = false;

		/**
		 * A null condition leaves the predicate unset, which makes conditionTrue always return
		 * true.
		 */
		public InputDatasource(Datasource datasource, String condition) throws Exception
		{
			this.datasource = datasource;
			if (condition != null)
				this.condition = new Predicate(condition);
		}

		/**
		 * The pageSize argument receives the third paging field, which is the step, and
		 * getPageStep returns it.
		 */
		public InputDatasource(Datasource datasource, String condition, long pageStart, long pageEnd, long pageSize, boolean pageEofOnException, Predicate pageEofPredicate) throws Exception
		{
			this.datasource = datasource;
			if (condition != null)
				this.condition = new Predicate(condition);
			this.paging = true;
			this.pageStart = pageStart;
			this.pageEnd = pageEnd;
			this.pageSize = pageSize;
			this.pageEofOnException = pageEofOnException;
			this.pageEofPredicate = pageEofPredicate;
		}

		public Datasource getDatasource()
		{
			return datasource;
		}

		/**
		 * Evaluates the predicate against the given input values; exceptions from evaluation
		 * propagate.
		 */
		public boolean conditionTrue(ValueInterface input) throws Exception
		{
			if (this.condition == null)
				return true;
			return this.condition.evaluate(input);
		}

		public boolean isPaging()
		{
			return paging;
		}

		public long getPageStart()
		{
			return pageStart;
		}

		public long getPageEnd()
		{
			return pageEnd;
		}

		public long getPageStep()
		{
			return pageSize;
		}

		public boolean isPageEofOnException()
		{
			return pageEofOnException;
		}

		public Predicate getPageEofPredicate()
		{
			return pageEofPredicate;
		}
	}
	
}
