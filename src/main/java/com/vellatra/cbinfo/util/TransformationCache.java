/*
 * Caches transformed geometries under a key built from the source code, the target code and the
 * source geometry's text, evicting the least recently used key once the queue reaches max. Reads
 * and inserts run under the instance lock, recreate storage after removeAll, and store and return
 * clones rather than the passed or held objects.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vividsolutions.jts.geom.Geometry;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * This class implements a simple caching mechanism for geometry coordinate transformation
 */
public class TransformationCache {
private long max = 1000;
private long inserts = 0;
private long deletes = 0;
private long reads = 0;
private long hits = 0;
/**
 * Keys ordered from least to most recently used; it holds the same keys as transformation.
 */
private LinkedList<String> queue = new LinkedList<String>();
private Hashtable<String, Geometry> transformation = new Hashtable<String, Geometry>();

@Override
protected void finalize() throws Throwable {
	removeAll();
	super.finalize();
}

/**
 * After this, init rebuilds both collections on the next get or add, so the cache keeps working.
 */
public synchronized void removeAll () {
	if (transformation != null) {
		transformation.clear();
		transformation = null;
	}
	if (queue != null) {
		queue.clear();
		queue = null;
	}
	inserts = 0;
	deletes = 0;
	reads = 0;
	hits = 0;
}

public void setCacheSize (long size) {
	max = size;
}

public synchronized Geometry getTransformed (long fromEPSG, long toEPSG, Geometry fromGeometry) throws Exception {
		long startTime = System.currentTimeMillis();
		if (fromGeometry == null) {
			return null;
		}
		init();
		reads ++;
		// Equal WKT text means a shared entry, e.g. key "4326,25832,POINT (10 60)".
		String key = getKey(fromEPSG, toEPSG, fromGeometry);
		Geometry g = transformation.get(key);
		if (g != null) {
			hits++;
			// Moving the key to the tail marks it most recently used, so eviction takes it last.
			queue.remove(key);
			queue.add(key);
			GlobalRessources.getInstance().updateStat("stat.coordinate.transformation.cachehits", (System.currentTimeMillis() - startTime)/1000.0);
			return (Geometry) g.clone();
		}
		return null;
}

public synchronized void addTransformed (long fromEPSG, Geometry fromGeometry, long toEPSG, Geometry toGeometry) throws Exception {
	long startTime = System.currentTimeMillis();
	if (fromGeometry != null && toGeometry != null) {
		init();
		String key = getKey(fromEPSG, toEPSG, fromGeometry);
		// Dropping an existing key first keeps one queue slot per key; e.g. max 2, queue [a,b],
		// re-adding a leaves size 1, so nothing is evicted.
		queue.remove(key);
		// Evict the least recently used entry when the cache is full
		if (queue.size() >= max) {
			String tempKey = queue.poll();
			if (tempKey != null) {
				deletes++;
				transformation.remove(tempKey);
			}
		}
			inserts ++;
		transformation.put(key, (Geometry) toGeometry.clone());
		queue.add(key);
	}
}

public long getReadCount () {
	return reads;
}

public long getHitCount () {
	return hits;
}

public long getInerstCount () {
	return inserts;
}

public long getDeleteCount () {
	return deletes;
}

private String getKey (long fromEPSG, long toEPSG, Geometry g) {
	return fromEPSG+","+toEPSG+","+g.toString();
}

private void init() {
	if (queue == null) {
			queue = new LinkedList<String>();
	}
	if (transformation == null) {
			transformation = new Hashtable<String, Geometry>();
	}
}

}
