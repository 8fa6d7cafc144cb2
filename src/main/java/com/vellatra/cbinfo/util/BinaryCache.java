/*
 * Caches binary payloads by string key: metadata stays in memory, and the bytes live in files
 * under a transient or a persistent directory. add copies the content and writes its bytes to a
 * path built from the key and content type. It then drops the bytes from the copy and registers
 * the copy in a hashtable, a least-recently-used priority queue and two bounded sorted sets used
 * for reporting. get finds either the in-memory entry or a persistent file, expires stale entries
 * by create time or file modification time, and reads the bytes back into a returned copy.
 * Configured expressions and predicates build keys and decide which requests are cached or
 * persisted.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Base32;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.action.Sort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.TreeSet;

/**
 * The BinaryCache class holds binary data (Content) in memory (Cache) and/or on disk(Persistent)
 * <p>
 * Callers can use this class to look up the in-memory or on-disk data for a request.
 */
public class BinaryCache {

	private static final JdafLogger logger = new JdafLogger(BinaryCache.class);

	/**
	 * Column names for the report rows built by getContentList.
	 */
	private static final String DELETED = "deleted";
	private static final String PERSISTENT = "Persistent";
	private static final String HITS = "Hits";
	private static final String LASTUSED = "Lastused";
	private static final String CREATETIME = "Createtime";
	private static final String LENGTH = "Length";
	private static final String CONTENTTYPE = "Contenttype";
	private static final String KEY = "Key";
	private static final String FILENAME = "Filename";
	private static final String NUMBER = "No";
	/**
	 * Cap for sortedLastUsed and sortedHitCount; once a set grows past it, its first element in
	 * comparator order is dropped.
	 */
	private static final int MAX_SORTED = 100;

	/**
	 * Selects what _clear wipes; each description is readable text naming the parts affected.
	 */
	public enum ClearType {
		clearTransient("transient"), clearPersistent("persistent"), clearStats("statistics"), clearAll("transient, persistent and statistics");

		private String description;

		ClearType(String desc) {
			this.description = desc;
		}

		public String getDescription() {
			return this.description;
		}
	}

	/**
	 * Result of getStatus: inMemoryOnDisk means a hashtable entry whose file exists and has not
	 * expired; onDisk means only an unexpired file in the persistent directory.
	 */
	private enum CacheStatus {
		inMemoryOnDisk, onDisk, notFound
	}

	/**
	 * Maps each key to its Content metadata; the stored objects normally hold no bytes, because
	 * add and get drop them before storing.
	 */
	private Hashtable<String, Content> cache = null;
	/**
	 * Min-heap on last used time, so peek yields the least recently used entry, which is the one
	 * evicted when the cache is full.
	 */
	private PriorityQueue<Content> pqueueLastUsed = null;
	/**
	 * Reporting views only, each trimmed to MAX_SORTED entries by updateCacheAndQueue.
	 */
	private TreeSet<Content> sortedLastUsed = null;
	private TreeSet<Content> sortedHitCount = null;
	/**
	 * Statistics, reset by clearStats and clearAll.
	 */
	private long cacheHits = 0;
	private long cacheMiss = 0;
	private long cacheInserts = 0;
	private long cacheDeletes = 0;
	private File persistentDir = null;
	private File transientDir = null;
	/**
	 * Both lifetimes default to 24 * 60 * 60 = 86400 seconds.
	 */
	private long transientTimeToLiveInSec = 24L * 60L * 60L;
	private long persistentTimeToLiveInSec = 24L * 60L * 60L;
	/**
	 * Bounds the number of entries, not bytes; init also uses it as the initial capacity of the
	 * hashtable and queue.
	 */
	private long maxCacheSize = 0;
	/**
	 * getFilename cuts each key part into directory segments of at most this many characters.
	 */
	private int maxNameLength = 40;
	/**
	 * Milliseconds summed between beginTimer and endTimer; a startTime of 0 means no interval is
	 * running.
	 */
	private long elapsed = 0l;
	private long startTime = 0l;
	private StringExpression cacheKeyExpression = null;
	private StringExpression persistentCacheKeyExpression = null;
	private Predicate requestFilter = null;
	private Predicate persistentFilter = null;
	private boolean persistentAutoDelete = false;
	/**
	 * Passed to String.split, so it is read as a regular expression; each piece of a key becomes
	 * one path level.
	 */
	private String keyExpressionSeparator = "#";

	/**
	 * Create a new BinaryCache.
	 * 
	 * @param transientDirectory
	 * @param persistentDirectory
	 * @param maxCacheSize
	 */
	public BinaryCache(String transientDirectory, String persistentDirectory, long maxCacheSize) {

		// A directory name that is null or contains "[" is only logged, which leaves that
		// directory field null.
		setTransientDir(transientDirectory);
		setPersistentDir(persistentDirectory);
		this.maxCacheSize = maxCacheSize;
		init();
	}

	/**
	 * The destructor removes all temporary files.
	 * 
	 */
	@Override
	public void finalize() {

		try {
			// Removes the transient files and in-memory structures; any exception is ignored.
			_clear(ClearType.clearTransient);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Adds a new Content
	 * 
	 * @param key The unique key to differentiate the content, usually a search string or uri string.
	 * @param content The binary data to store, along with metadata.
	 * @throws Exception
	 */
	public synchronized void add(String key, Content content) throws Exception {

		beginTimer();
		try {

			// The structures are null after _clear has run without a following init, as happens in
			// finalize.
			if (cache == null) {
				init();
			}

			// An existing key is removed first, deleting its file when that file is transient or
			// auto-delete applies. A new key on a full cache evicts the least recently used entry
			// instead; for example, with a maximum of 2 and keys a and b present, adding c evicts
			// whichever of a or b was used longer ago.
			if (cache.containsKey(key)) {

				// Already in cache, remove to update
				removeFromCacheAndQueue(key);
			}
			else if (cache.size() >= maxCacheSize) {
				// Cache is full, make room
				removeOldestFromCacheAndQueue();
			}

			// Make sure the sorted sets do not already hold the caller's object.
			sortedLastUsed.remove(content);
			sortedHitCount.remove(content);

			// Store a copy so the caller's object is not shared with the cache
			int len = content.getLength();
			// Changing metadata is safe on the copy; the caller's object is only updated
			// afterwards.
			Content c = content.copy();
			c.setKey(key);
			// setCreateTime also sets lastUsed, so the new entry sorts as the most recent in the
			// queue.
			c.setCreateTime(new Timestamp(System.currentTimeMillis()));
			// Writes into the transient or persistent directory according to the copy's persistent
			// flag and records the absolute path; this must happen before the bytes are dropped.
			writeToFile(c);
			// setByteArray(null) zeroes length, so the length captured before copying is written
			// back; readFromFile later sizes its buffer from it.
			c.setByteArray(null);
			c.length = len;
			cacheInserts++;
			updateCacheAndQueue(c);

			// Update caller's object with metadata
			content.setKey(c.getKey());
			content.setCreateTime(c.getCreateTime());
			content.setLastUsed(c.getLastUsed());
			content.setFilename(c.getFilename());
		}
		finally {

			endTimer();
		}
	}

	/**
	 * Gets the previously added Content by key or returns null if not found.
	 * 
	 * @param key The unique key.
	 * @param contentType The content type.
	 * @return The Content or null if not found.
	 * @throws Exception
	 */
	public synchronized Content get(String key, String contentType) throws Exception {

		beginTimer();
		try {

			if (contentType != null) {
				// Normalised to match stored types, as setContentType does (parameters dropped,
				// lowercased, trimmed); otherwise the computed filename would differ from the one written.
				int i = contentType.indexOf(";");
				if (i >= 0) {
					contentType = contentType.substring(0, i);
				}
				contentType = contentType.toLowerCase().trim();
			}

			Content content = null;
			// getStatus may also remove expired entries or delete an expired persistent file
			// before answering.
			switch (getStatus(key, contentType)) {

				case inMemoryOnDisk:
					content = cache.get(key);
					break;

				case onDisk:
					// A persistent file that is not in memory is rebuilt as metadata;
					// updateCacheAndQueue adds it below, so room is made first when the cache is
					// full.
					content = getPersistentContent(key, contentType, getFilename(persistentDir, key, contentType));
					if (content != null) {
						if (cache.size() >= maxCacheSize) {
							// Make room
							removeOldestFromCacheAndQueue();
						}
					}
					break;

				default:
					break;
			}

			// A null here covers both notFound and an onDisk file that was gone by the time it was
			// rebuilt; both count as a miss.
			if (content != null) {

				// Remove the content first so we can update the metadata and re-add it.
				sortedLastUsed.remove(content);
				sortedHitCount.remove(content);

				// Update metadata
				content.setLastUsed();
				content.increementHitCount();
				// Cached objects carry no bytes, so each hit reads the file again.
				if (content.getByteArray() == null) {
					readFromFile(content);
				}

				// The copy is taken while the bytes are loaded, then the cached object is emptied
				// so memory holds only metadata; clearByteArray keeps the length for the next
				// read.
				Content returnContent = content.copy();

				content.clearByteArray();
				updateCacheAndQueue(content);
				cacheHits++;

				return returnContent;
			}
			else {
				cacheMiss++;
			}
		}
		finally {

			endTimer();
		}
		return null;
	}

	/**
	 * Remove the Content by given key.
	 * 
	 * @param key
	 */
	public synchronized void remove(String key) {

		beginTimer();
		try {

			// Deletes the entry's file only when it is transient or auto-delete is on, then drops
			// the entry from the hashtable and queue.
			removeFromCacheAndQueue(key);
		}
		finally {

			endTimer();
		}
	}

	/**
	 * Clear the cache and/or the statistics.
	 * 
	 * @param clearType
	 */
	public synchronized void clear(ClearType clearType) {

		beginTimer();
		try {

			// clearTransient and clearAll set the structures to null, so init rebuilds them.
			// clearPersistent keeps in-memory entries; an entry whose file was deleted is dropped
			// by getStatus on the next get.
			_clear(clearType);
			if (clearType == ClearType.clearAll || clearType == ClearType.clearTransient) {
				init();
			}
		}
		finally {

			endTimer();
		}
	}

	public synchronized RowList getContentList(int max, Sort sorter) {

		if (cache == null) {
			init();
		}
		// Rows follow hashtable iteration order.
		return getContentList(cache.values().iterator(), max, sorter);
	}

	public synchronized RowList getLastUsedContentList(int max, Sort sorter) {

		if (sortedLastUsed == null) {
			init();
		}
		// The descending iterator lists the most recently used entry first.
		return getContentList(sortedLastUsed.descendingIterator(), max, sorter);
	}

	public synchronized RowList getHitCountContentList(int max, Sort sorter) {

		if (sortedHitCount == null) {
			init();
		}
		// The descending iterator lists the highest hit count first.
		return getContentList(sortedHitCount.descendingIterator(), max, sorter);
	}

	/**
	 * Builds one row per Content, with NUMBER holding its 1-based position in the iterator's
	 * order.
	 */
	private RowList getContentList(Iterator<Content> values, int max, Sort sorter) {

		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata(NUMBER, 3));
		rm.add(new ColumnMetadata(CONTENTTYPE, 5));
		rm.add(new ColumnMetadata(LENGTH, 4));
		rm.add(new ColumnMetadata(LASTUSED, 6));
		rm.add(new ColumnMetadata(CREATETIME, 6));
		rm.add(new ColumnMetadata(HITS, 4));
		rm.add(new ColumnMetadata(PERSISTENT, 1));
		rm.add(new ColumnMetadata(FILENAME, 5));
		rm.add(new ColumnMetadata(KEY, 5));
		rm.add(new ColumnMetadata(DELETED, 1));

		RowList rl = rm.createRowList();
		int count = 0;
		while (values.hasNext()) {
			Content c = values.next();
			count++;
			// count is raised before the check, so at most max rows are created, and a max of 0 or
			// less yields an empty list.
			if (count > max) {
				break;
			}

			Row r = rl.createRow();
			r.column(NUMBER).set(count);
			r.column(FILENAME).set(c.getFilename());
			r.column(KEY).set(c.getKey());
			r.column(CONTENTTYPE).set(c.getContentType());
			r.column(LENGTH).set(c.getLength());
			r.column(CREATETIME).set(c.getCreateTime());
			r.column(LASTUSED).set(c.getLastUsed());
			r.column(HITS).set(c.getHitCount());
			r.column(PERSISTENT).set(c.isPersistent());
			r.column(DELETED).set(c.isDeleted());
		}

		// Sorting happens after numbering, so NUMBER keeps the position from the iterator's order.
		if (sorter != null) {
			if (rl != null) {
				rl = sorter.execute(rl).toRowList();
			}
		}

		return rl;
	}

	/**
	 * Sets the expression for creating the unique cache key.
	 * 
	 * @param expr
	 * @throws Exception
	 */
	public synchronized void setCacheKeyExpression(String expr) throws Exception {

		beginTimer();
		try {

			cacheKeyExpression = new StringExpression(expr);
		}
		finally {

			endTimer();
		}
	}

	/**
	 * Given the request input, create the key to be used.
	 * 
	 * @param input
	 * @return The created cache key.
	 * @throws Exception
	 */
	public synchronized String createCacheKey(ValueInterface input) throws Exception {

		beginTimer();
		try {

			// Without an expression no key can be built, and null is returned.
			if (cacheKeyExpression == null) {
				return null;
			}
			return cacheKeyExpression.evaluate(input);
		}
		finally {

			endTimer();
		}
	}

	/**
	 * Sets the cache key for a persistent Content object.
	 * 
	 * @param expr The cache key expression.
	 * @throws Exception
	 */
	public synchronized void setPersistentCacheKeyExpression(String expr) throws Exception {

		beginTimer();
		try {

			persistentCacheKeyExpression = new StringExpression(expr);
		}
		finally {

			endTimer();
		}
	}

	/**
	 * Creates the persistent cache key.
	 * 
	 * @param input
	 * @return The created persistent cache key, or the transient key if a separate one was not defined.
	 * @throws Exception
	 */
	public synchronized String createPersistentCacheKey(ValueInterface input) throws Exception {

		beginTimer();
		try {

			if (persistentCacheKeyExpression != null) {
				return persistentCacheKeyExpression.evaluate(input);
			}
			else {
				// Falls back to the transient key expression. The nested call's beginTimer first
				// flushes this call's running interval, so time is not counted twice.
				return createCacheKey(input);
			}
		}
		finally {

			endTimer();
		}
	}

	/**
	 * Sets the criteria to determine if a request should use the cache.
	 * 
	 * @param expr
	 * @throws Exception
	 */
	public synchronized void setRequestFilter(String expr) throws Exception {

		beginTimer();
		try {

			requestFilter = new Predicate(expr);
		}
		finally {

			endTimer();
		}
	}

	/**
	 * Determines if the response data should be cached.
	 * 
	 * @param input
	 * @return boolean, true if the given input is cacheable.
	 * @throws Exception
	 */
	public synchronized boolean doCacheOutput(ValueInterface input) throws Exception {

		beginTimer();
		try {

			// Without a request filter nothing is cached.
			if (requestFilter == null) {
				return false;
			}
			return requestFilter.evaluate(input);
		}
		finally {

			endTimer();
		}
	}

	/**
	 * Defines when to make data persistent.
	 * 
	 * @param expr
	 * @throws Exception
	 */
	public synchronized void setPersistentFilter(String expr) throws Exception {

		beginTimer();
		try {

			// A blank expression turns persistence off, after which hasPersistentFilter returns
			// false.
			if (expr == null || expr.trim().equals("")) {
				persistentFilter = null;
			}
			else {
				persistentFilter = new Predicate(expr);
			}
		}
		finally {

			endTimer();
		}
	}

	/**
	 * Determines if the data response output should be persistent, and thus saved to disk.
	 * 
	 * @param input
	 * @return boolean
	 * @throws Exception
	 */
	public synchronized boolean doPersistOutput(ValueInterface input) throws Exception {

		beginTimer();
		try {

			// Without a persistence filter nothing is persisted.
			if (persistentFilter == null) {
				return false;
			}
			return persistentFilter.evaluate(input);
		}
		finally {

			endTimer();
		}
	}

	/**
	 * Asks if a persistence filter is set.
	 * 
	 * @return boolean
	 */
	public synchronized boolean hasPersistentFilter() {

		return persistentFilter != null;
	}

	public synchronized int getCacheCount() {

		if (cache == null) {
			init();
		}
		return cache.size();
	}

	public synchronized long getCacheMaxSize() {

		return maxCacheSize;
	}

	public synchronized long getCacheHits() {

		return cacheHits;
	}

	public synchronized long getCacheMiss() {

		return cacheMiss;
	}

	public synchronized double getCacheOverheadInSec() {

		// Converts milliseconds to seconds, for example 2500 ms to 2.5.
		return elapsed / 1000.0;
	}

	public synchronized double getTransientTimeToLiveInSec() {

		return transientTimeToLiveInSec;
	}

	public synchronized double getPersistentTimeToLiveInSec() {

		return persistentTimeToLiveInSec;
	}

	public synchronized void setTransientTimeToLiveInSec(long timeToLive) {

		this.transientTimeToLiveInSec = timeToLive;
	}

	public synchronized void setPersistentTimeToLiveInSec(long timeToLive) {

		this.persistentTimeToLiveInSec = timeToLive;
	}

	public synchronized long getCacheInserts() {

		return cacheInserts;
	}

	public synchronized long getCacheDeletes() {

		return cacheDeletes;
	}

	public synchronized String getCacheKeyExpressionSeparator() {

		return keyExpressionSeparator;
	}

	public synchronized void setCacheKeyExpressionSeparator(String keyExpressionSeparator) {

		this.keyExpressionSeparator = keyExpressionSeparator;
	}

	public synchronized boolean isPersistentAutoDelete() {

		return persistentAutoDelete;
	}

	public synchronized void setPersistentAutoDelete(boolean persistentAutoDelete) {

		this.persistentAutoDelete = persistentAutoDelete;
	}

	public synchronized void setPersistentDir(String persistentDir) {

		// A null name or one containing "[" is rejected and the field keeps its previous value; a
		// missing directory is created with its parents.
		if (persistentDir != null && persistentDir.indexOf("[") < 0) {
			this.persistentDir = new File(persistentDir);
			if (!this.persistentDir.exists()) {
				this.persistentDir.mkdirs();
			}
		}
		else {
			logger.warn("Invalid directory name for the persistent directory '" + persistentDir + "'");
		}
	}

	public synchronized void setTransientDir(String transientDir) {

		if (transientDir != null && transientDir.indexOf("[") < 0) {
			this.transientDir = new File(transientDir);
			if (!this.transientDir.exists()) {
				this.transientDir.mkdirs();
			}
		}
		else {
			logger.warn("Invalid directory name for the transient directory '" + transientDir + "'");
		}
	}

	public long getMaxCacheSize() {

		return maxCacheSize;
	}

	public synchronized void setMaxCacheSize(long maxCacheSize) {

		// A different size calls init, which discards all in-memory entries while their files stay
		// on disk; an equal size keeps them.
		if (maxCacheSize != this.maxCacheSize) {
			this.maxCacheSize = maxCacheSize;
			init();
		}
		else {
			this.maxCacheSize = maxCacheSize;
		}
	}

	/**
	 * Replaces all four structures, dropping whatever they held; the capacity is cast to int.
	 */
	private void init() {

		this.cache = new Hashtable<String, Content>((int) maxCacheSize);
		this.pqueueLastUsed = new PriorityQueue<Content>((int) maxCacheSize, new ContentCompareLastUsed());
		this.sortedLastUsed = new TreeSet<Content>(new ContentCompareLastUsed());
		this.sortedHitCount = new TreeSet<Content>(new ContentCompareHitCount());
	}

	/**
	 * For an in-memory entry, transient content expires by the transient lifetime and persistent
	 * content by the persistent one, both counted from createTime. A missing file or an expired
	 * entry removes the entry. Keys not in memory are looked up only in the persistent directory,
	 * with expiry measured from the file's modification time.
	 */
	private CacheStatus getStatus(String key, String contentType) {

		if (cache == null) {
			init();
		}

		// Check if in cache already
		if (cache.containsKey(key)) {

			Content c = cache.get(key);
			if (c == null || c.getFilename() == null) {

				removeFromCacheAndQueue(key);
				return CacheStatus.notFound;
			}
			File f = new File(c.getFilename());
			if (!f.exists() || (!c.isPersistent() && isTransientExpired(c.createTime)) || (c.isPersistent() && isPersistentExpired(c.createTime))) {
				// File is gone or expired, drop the entry

				removeFromCacheAndQueue(key);
				return CacheStatus.notFound;
			}
			return CacheStatus.inMemoryOnDisk;
		}
		else {

			// Not in cache
			String filename = getFilename(persistentDir, key, contentType);
			File f = new File(filename);
			if (f.exists()) {

				// File exists, check if expired
				if (isPersistentExpired(f.lastModified())) {
					f.delete();
					return CacheStatus.notFound;
				}
				return CacheStatus.onDisk;
			}
			return CacheStatus.notFound;
		}
	}

	/**
	 * clearTransient also forgets in-memory metadata for persistent entries, but their files
	 * remain. clearStats empties the sorted sets but leaves them non-null.
	 */
	private void _clear(ClearType clearType) {

		if (clearType == ClearType.clearTransient || clearType == ClearType.clearAll) {

			// Delete in memory cache
			if (cache != null) {
				cache.clear();
				cache = null;
			}
			if (pqueueLastUsed != null) {
				pqueueLastUsed.clear();
				pqueueLastUsed = null;
			}
			if (sortedLastUsed != null) {
				sortedLastUsed.clear();
				sortedLastUsed = null;
			}
			if (sortedHitCount != null) {
				sortedHitCount.clear();
				sortedHitCount = null;
			}

			// Delete the transient files

			if (transientDir != null && transientDir.exists() && transientDir.isDirectory()) {
				// Everything under the transient directory is deleted, subdirectories included.
				for (File f : transientDir.listFiles(new CacheFileFilter())) {
					recursiveDelete(f);
				}
			}
		}

		if (clearType == ClearType.clearPersistent || clearType == ClearType.clearAll) {

			// Delete the persistent files
			if (persistentDir != null && persistentDir.exists() && persistentDir.isDirectory()) {
				for (File f : persistentDir.listFiles(new CacheFileFilter())) {
					recursiveDelete(f);
				}
			}
		}

		if (clearType == ClearType.clearAll || clearType == ClearType.clearStats) {

			// Reset statistics
			cacheHits = 0;
			cacheMiss = 0;
			cacheInserts = 0;
			cacheDeletes = 0;
			elapsed = 0;
			if (sortedLastUsed != null) {
				sortedLastUsed.clear();
			}
			if (sortedHitCount != null) {
				sortedHitCount.clear();
			}
		}
	}

	/**
	 * The object is removed from the queue first so it is never queued twice; put replaces any
	 * entry with the same key. Trimming drops the first element, the oldest used or lowest hit
	 * count, so each set keeps the top MAX_SORTED entries.
	 */
	private void updateCacheAndQueue(Content c) {

		if (c != null) {

			pqueueLastUsed.remove(c);
			cache.put(c.getKey(), c);
			pqueueLastUsed.add(c);
			sortedLastUsed.add(c);
			if (sortedLastUsed.size() > MAX_SORTED) {
				sortedLastUsed.remove(sortedLastUsed.first());
			}
			sortedHitCount.add(c);
			if (sortedHitCount.size() > MAX_SORTED) {
				sortedHitCount.remove(sortedHitCount.first());
			}
		}
	}

	private void removeFromCacheAndQueue(String key) {

		if (cache == null) {
			init();
		}

		// An absent key gives null, which remove(Content) ignores.
		Content c = cache.get(key);
		remove(c);
	}

	private void removeOldestFromCacheAndQueue() {

		if (pqueueLastUsed == null) {
			init();
		}
		// peek leaves the head in place; remove(c) takes it out. An empty queue gives null, so
		// nothing is evicted.
		Content c = pqueueLastUsed.peek();
		remove(c);
	}

	/**
	 * Shared by explicit removal, replacement and eviction.
	 */
	private void remove(Content c) {

		if (c != null) {

			deleteFile(c);
			cache.remove(c.getKey());
			pqueueLastUsed.remove(c);
		}
	}

	private void deleteFile(Content c) {

		// Delete file, if not persistent
		// If persistent AND using persistentAutoDelete, then delete the file too
		if (c.isPersistent() == false || (c.isPersistent() && isPersistentAutoDelete())) {

			if (c.getFilename() != null) {
				File f = new File(c.getFilename());
				if (f.exists()) {
					f.delete();
					// Counted only when a file was actually there.
					cacheDeletes++;
				}
				// Marks the object and clears its filename whenever a filename was set, even if
				// the file was already missing.
				c.setDeleted(true);
				c.setFilename(null);
			}
		}
	}

	/**
	 * Deletes depth-first, because File.delete cannot remove a directory that still has entries.
	 */
	private void recursiveDelete(File file) {

		if (file != null) {

			if (file.isDirectory()) {
				for (File f : file.listFiles(new CacheFileFilter())) {
					recursiveDelete(f);
				}
			}
			file.delete();
		}
	}

	/**
	 * Accepts every name, so listing returns all entries.
	 */
	private class CacheFileFilter implements FilenameFilter {

		public CacheFileFilter() {

		}

		@Override
		public boolean accept(File dir, String filename) {

			return true;
		}
	}

	private void beginTimer() {

		// Flushes any interval still running before starting a new one.
		endTimer();
		startTime = System.currentTimeMillis();
	}

	private void endTimer() {

		if (startTime != 0l) {
			elapsed += System.currentTimeMillis() - startTime;
			startTime = 0l;
		}
	}

	/**
	 * Requires the content's byte array to be set. An existing file at the computed path is
	 * replaced.
	 */
	private void writeToFile(Content c) throws Exception {

		File f = null;
		// write new file
		String filename = getFilename(c);
		f = new File(filename);
		if (f.exists()) {
			f.delete();
		}

		// The parent directories must exist before createNewFile can succeed.
		recursiveCreateDir(f.getParentFile(), c.isPersistent());

		f.createNewFile();
		// Transient files, and the directories created for them, are marked for deletion when the
		// JVM exits; persistent ones are not.
		if (c.isPersistent() == false) {
			f.deleteOnExit();
		}
		c.setFilename(f.getAbsolutePath());

		FileOutputStream fos = new FileOutputStream(f);
		fos.write(c.byteArray);
		fos.close();
	}

	/**
	 * Recurses up to the first existing ancestor, then creates the directories downward.
	 */
	private void recursiveCreateDir(File f, boolean isPersistent) throws Exception {

		if (!f.exists()) {
			recursiveCreateDir(f.getParentFile(), isPersistent);
			f.mkdir();
			if (isPersistent == false) {
				f.deleteOnExit();
			}
		}
	}

	private void readFromFile(Content c) throws FileNotFoundException, IOException {

		// Read existing file
		File f = new File(c.getFilename());
		FileInputStream fis = new FileInputStream(f);
		// The buffer size comes from the stored length, not the file size.
		c.byteArray = new byte[c.getLength()];
		fis.read(c.byteArray);
		fis.close();
	}

	/**
	 * Rebuilds metadata for a file found only on disk. Its create time, and so its lastUsed, come
	 * from the file's modification time, so the persistent lifetime counts from the write. The hit
	 * count starts at 0.
	 */
	private Content getPersistentContent(String key, String contentType, String filename) {

		Content c = null;
		File f = new File(filename);
		if (f.exists()) {

			c = new Content(null, null);
			c.setKey(key);
			c.setFilename(filename);
			c.setContentType(contentType);
			c.setCreateTime(new Timestamp(f.lastModified()));
			c.setLength((int) f.length());
			c.setPersistent(true);
		}
		return c;
	}

	public static void main(String[] args) {

		BinaryCache bc = new BinaryCache(null, null, 100);
		// The key starts with a comma, so it fails the allowed-character check and is
		// Base32-encoded. ".bin" matches no known type, so the suffix is ".unknown".
		String s = bc.getFilename(new File("dir"), ",abcdefghijklmnopqrstuvwxyz", ".bin");
		System.out.print(s);
	}

	/**
	 * Builds directory, key path, "." plus the Base32 of the content type, then an extension. With
	 * separator "#", the key "reports#summary" becomes reports/summary. Because the type is part
	 * of the name, the same key with different types maps to different files, which is why get
	 * normalises the type first.
	 */
	private String getFilename(File subdir, String key, String contentType) {

		StringBuffer s = new StringBuffer();
		String[] parts = key.split(keyExpressionSeparator);

		int countParts = 0;
		for (String part : parts) {

			countParts++;

			String baseName = "";
			// "." and ".." would point outside the cache directory, so they are encoded
			if (part.matches("^[a-zA-Z0-9\\-\\.\\_]*$") && !part.equals(".") && !part.equals("..")) {
				baseName = part;
			}
			else {
				baseName = Base32.encodeString(part).toLowerCase();
			}

			boolean done = false;
			// With maxNameLength 40, a 100-character part becomes characters 0-40, 40-80 and
			// 80-100, separated by File.separator, adding two directory levels. A part of exactly
			// 40 characters stays whole.
			for (int i = 0; !done && i < baseName.length(); i += maxNameLength) {

				if (i + maxNameLength >= baseName.length()) {

					s.append(baseName.substring(i));
					done = true;
				}
				else {

					s.append(baseName.substring(i, i + maxNameLength));
					s.append(File.separator);
				}
			}
			if (countParts < parts.length) {
				s.append(File.separator);
			}
		}

		// Add a file extension matching the content type
		String suffix = null;
		if (contentType == null) {
			suffix = ".unknown";
		}
		else if (contentType.equalsIgnoreCase("image/png")) {
			suffix = ".png";
		}
		else if (contentType.equalsIgnoreCase("image/gif")) {
			suffix = ".gif";
		}
		else if (contentType.equalsIgnoreCase("image/jpeg") || contentType.equalsIgnoreCase("image/jpg")) {
			suffix = ".jpg";
		}
		else if (contentType.equalsIgnoreCase("image/tiff")) {
			suffix = ".tif";
		}
		else if (contentType.toLowerCase().indexOf("xml") >= 0) {
			suffix = ".xml";
		}
		else if (contentType.toLowerCase().indexOf("html") >= 0) {
			suffix = ".html";
		}
		else if (contentType.toLowerCase().indexOf("text") >= 0) {
			suffix = ".txt";
		}
		else {
			suffix = ".unknown";
		}
		return subdir.getPath() + File.separator + s.toString() + "." + Base32.encodeString(contentType) + suffix;
	}

	private String getFilename(Content c) {

		// The persistent flag selects the directory.
		if (c.persistent) {
			return getFilename(persistentDir, c.getKey(), c.getContentType());
		}
		else {
			return getFilename(transientDir, c.getKey(), c.getContentType());
		}
	}

	private boolean isTransientExpired(Timestamp start) {

		// A missing timestamp counts as expired.
		return start == null ? true : isTransientExpired(start.getTime());
	}

	private boolean isTransientExpired(long timeInMillis) {

		// Example: with a lifetime of 60 s, a time 61000 ms ago gives 61000 > 60000, so it is
		// expired.
		return (System.currentTimeMillis() - timeInMillis) > (transientTimeToLiveInSec * 1000);
	}

	private boolean isPersistentExpired(Timestamp start) {

		return start == null ? true : isPersistentExpired(start.getTime());
	}

	private boolean isPersistentExpired(long timeInMillis) {

		return (System.currentTimeMillis() - timeInMillis) > (persistentTimeToLiveInSec * 1000);
	}

	/**
	 * Metadata and binary data for cache use.
	 * 
	 *
	 */
	public static class Content {

		private String contentType = null;
		/**
		 * Holds the bytes only while they are being written or returned; cached instances keep
		 * this null.
		 */
		private byte[] byteArray = null;
		private int length = 0;
		private String filename = null;
		private String key = null;
		private Timestamp createTime = null;
		private Timestamp lastUsed = null;
		private long hitCount = 0;
		private boolean persistent = false;
		private boolean deleted = false;

		/**
		 * Creates a new Content object containing binary data, such as PDF, XLS, PNG, etc.
		 * 
		 * @param array The binary data, of which a clone is stored.
		 * @param contentType The mime type of the data
		 */
		public Content(byte[] array, String contentType) {

			// The array is cloned, so later changes by the caller do not reach this object.
			if (array != null) {
				this.byteArray = array.clone();
				this.length = array.length;
			}

			setContentType(contentType);
			setLastUsed();
		}

		public Content copy() {

			Content c = new Content(byteArray, contentType);
			c.filename = filename;
			c.key = key;
			c.createTime = createTime;
			c.lastUsed = lastUsed;
			c.hitCount = hitCount;
			c.length = length;
			c.persistent = persistent;
			// With bytes present, length follows the array; without them, the stored length is
			// kept, which add and get rely on.
			if (byteArray != null) {
				c.byteArray = byteArray.clone();
				c.length = c.byteArray.length;
			}
			return c;
		}

		public String getContentType() {

			return contentType;
		}

		public void setContentType(String contentType) {

			// Keeps only the media type, so "Text/HTML; charset=UTF-8" becomes "text/html".
			if (contentType != null) {
				int i = contentType.indexOf(";");
				if (i >= 0) {
					contentType = contentType.substring(0, i);
				}
				contentType = contentType.toLowerCase().trim();
			}
			this.contentType = contentType;
		}

		public byte[] getByteArray() {

			return byteArray;
		}

		public void setByteArray(byte[] byteArray) {

			// Stores the reference without cloning, unlike the constructor; length follows the
			// array, and null sets it to 0.
			if (byteArray == null) {
				this.length = 0;
				this.byteArray = null;
			}
			else {
				this.length = byteArray.length;
				this.byteArray = byteArray;
			}
		}

		public void clearByteArray() {

			// Unlike setByteArray(null), this keeps length, so the file can be read back later.
			this.byteArray = null;
		}

		public String getFilename() {

			return filename;
		}

		public void setFilename(String filename) {

			this.filename = filename;
		}

		public String getKey() {

			return key;
		}

		public void setKey(String key) {

			this.key = key;
		}

		public Timestamp getCreateTime() {

			return createTime;
		}

		public void setCreateTime(Timestamp createTime) {

			// Also resets lastUsed, so a new or rebuilt entry sorts as just used.
			this.lastUsed = createTime;
			this.createTime = createTime;
		}

		public Timestamp getLastUsed() {

			return lastUsed;
		}

		public void setLastUsed(Timestamp lastUsed) {

			this.lastUsed = lastUsed;
		}

		public void setLastUsed() {

			this.lastUsed = new Timestamp(System.currentTimeMillis());
		}

		public long getHitCount() {

			return hitCount;
		}

		public void setHitCount(long referenceCount) {

			this.hitCount = referenceCount;
		}

		public void increementHitCount() {

			this.hitCount++;
		}

		public int getLength() {

			return length;
		}

		public void setLength(int length) {

			this.length = length;
		}

		public boolean isPersistent() {

			return persistent;
		}

		public void setPersistent(boolean persistent) {

			this.persistent = persistent;
		}

		public boolean isDeleted() {

			return deleted;
		}

		public void setDeleted(boolean deleted) {

			this.deleted = deleted;
		}
	}

	// Orders by last used time, oldest first, then by key
	private static class ContentCompareLastUsed implements Comparator<Content> {

		public ContentCompareLastUsed() {

		}

		/**
		 * The key tie-break keeps entries used in the same millisecond as separate elements, since
		 * a TreeSet treats a result of 0 as a duplicate.
		 */
		@Override
		public int compare(Content c1, Content c2) {

			if (c1 == c2) {
				return 0;
			}
			else if (c1 == null) {
				return -1;
			}
			else if (c2 == null) {
				return 1;
			}
			else if (c1.getLastUsed() == null || c2.getLastUsed() == null) {
				return 0;
			}
			else {
				int rc = c1.getLastUsed().compareTo(c2.getLastUsed());
				if (rc == 0 && c1.getKey() != null && c2.getKey() != null) {
					return c1.getKey().compareTo(c2.getKey());
				}
				else {
					return rc;
				}
			}
		}
	}

	// Orders by hit count, lowest first, then by last used time and key
	private static class ContentCompareHitCount implements Comparator<Content> {

		public ContentCompareHitCount() {

		}

		/**
		 * Orders by hit count first, then by last used time, then by key, so distinct entries with
		 * equal counts are not treated as duplicates.
		 */
		@Override
		public int compare(Content c1, Content c2) {

			if (c1 == c2) {
				return 0;
			}
			else if (c1 == null) {
				return -1;
			}
			else if (c2 == null) {
				return 1;
			}
			else {
				int rc = 0;
				if (c1.getHitCount() > c2.getHitCount()) {
					return 1;
				}
				else if (c1.getHitCount() == c2.getHitCount()) {

					if (c1.getLastUsed() == null || c2.getLastUsed() == null) {
						return 0;
					}
					else {
						rc = c1.getLastUsed().compareTo(c2.getLastUsed());
						if (rc == 0 && c1.getKey() != null && c2.getKey() != null) {
							return c1.getKey().compareTo(c2.getKey());
						}
						else {
							return rc;
						}
					}
				}
				else {
					return -1;
				}
			}
		}
	}

	public int getMaxNameLength() {

		return maxNameLength;
	}

	/**
	 * Changes the path layout built by getFilename, so files written under the old length are
	 * looked up at different paths.
	 */
	public void setMaxNameLength(int maxNameLength) {

		this.maxNameLength = maxNameLength;
	}
}
