/*
 * Holds the settings of a redirect datasource together with an optional result cache shared by its
 * callers. The XML constructor resolves each input datasource by name through the global
 * datasource manager, builds the log writers and reads the rowcache element, while the second
 * constructor wraps one input datasource and an optional log with no caching. Callers look up rows
 * with getCachedRows and store them with setCachedRows, both synchronized on the context and both
 * keyed through getKey, and can surround execution with writeBeforeLogs and writeAfterLogs.
 */
package com.vellatra.cbinfo.datasource.impl.redirect;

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
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.util.Hashtable;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DSRedirectContext extends StandardDatasourceContext {
    private static final String LOG = "log";
    private static final String INPUTDATASOURCE = "inputdatasource";
    private static final String ROWCACHE = "rowcache";
    private static final String RELOADINTERVAL = "reloadinterval";
    private static final String CACHEKEYEXPRESSION = "cachekeyexpression";
    private static final String MAXCACHESIZE = "maxcachesize";

    private Vector<InputDatasource> inputDatasources = null;
    private Vector<DatasourceLog> logs = null;
    private boolean useRowCache = false;
    /**
     * Maps cache key strings to CacheElement entries; it is created lazily and emptied whenever
     * the reload interval has passed.
     */
    private Hashtable cache = null;
    private StringExpression rowCacheKeyExpression = null;
    /**
     * Used for every row when no key expression is configured or the input row is null, so all
     * lookups then share a single entry.
     */
    private static String defaultCacheKey = "_defaultCacheKey_";
    /**
     * With the default Long.MAX_VALUE the size check in setCachedRows effectively never fires.
     */
    private long maxCacheSize = Long.MAX_VALUE;
    /**
     * Defaults to 86400 seconds, one day, unless the rowcache element gives a numeric
     * reloadinterval.
     */
    private long cacheReloadIntervalInSec = 86400;
    /**
     * Starting at zero makes the first getCachedRows call see an elapsed time far above any
     * interval, so it takes the reload branch.
     */
    private long lastReloadTimestamp = 0;

    private boolean isSpatial = false;
    private String geoColumn = null;

    public DSRedirectContext(Node xmlConfig) throws Exception {
        super(xmlConfig, null);
        inputDatasources = getInputDatasources(xmlConfig);
        logs = getLogs(xmlConfig);

        // A rowcache element alone turns caching on; each attribute is optional and keeps its
        // default when blank or, for the two numbers, when StringUtil.isNumeric rejects it.
        Node n = XMLTools2.getNode(xmlConfig, ROWCACHE);
        if (n != null) {
            useRowCache = true;

            String reloadIntervalStr = XMLTools2.getAttribute(n, RELOADINTERVAL);
            if (reloadIntervalStr != null && !reloadIntervalStr.equals("") && StringUtil.isNumeric(reloadIntervalStr))
                cacheReloadIntervalInSec = Long.parseLong(reloadIntervalStr);

            String cacheKeyExpressionStr = XMLTools2.getAttribute(n, CACHEKEYEXPRESSION);
            if (cacheKeyExpressionStr != null && !cacheKeyExpressionStr.equals(""))
                rowCacheKeyExpression = new StringExpression(cacheKeyExpressionStr);

            String maxCacheSizeStr = XMLTools2.getAttribute(n, MAXCACHESIZE);
            if (maxCacheSizeStr != null && !maxCacheSizeStr.equals("") && StringUtil.isNumeric(maxCacheSizeStr)) {
                maxCacheSize = Long.parseLong(maxCacheSizeStr);
            }
        }
    }

    /**
     * Builds a context for one input datasource with no row cache; logs stays null when no log is
     * given, and the log methods check for that.
     */
    public DSRedirectContext(String name, InputDatasource inputDatasource, DatasourceLog log) throws Exception {
        super(name);
        inputDatasources = new Vector<InputDatasource>();
        inputDatasources.add(inputDatasource);
        if (log != null) {
            logs = new Vector<DatasourceLog>();
            logs.add(log);
        }
    }

    public Vector<InputDatasource> getInputDatasources() {
        return inputDatasources;
    }

    public boolean useRowCache() {
        return useRowCache;
    }

    public synchronized RowList getCachedRows(Row cacheKeyInput) {
        RowList rl = null;

        // reload cache if reload interval reached....
        if ((System.currentTimeMillis() - lastReloadTimestamp) / 1000L > cacheReloadIntervalInSec) {
            // Clearing sets cache to null, and the null check below then creates a fresh table in
            // either case.
            if (cache != null) {
                cache.clear();
                cache = null;
            } else
                cache = new Hashtable();
            lastReloadTimestamp = System.currentTimeMillis();
        }

        if (cache == null)
            cache = new Hashtable();

        // deternine the cache key for this input row
        String key = getKey(cacheKeyInput);

        if (key != null) {
            CacheElement e = (CacheElement) cache.get(key);
            if (e != null) {
                // check that cache size is unchanged
                if (e.rowList != null && e.getSize() == e.getRowList().size())
                    rl = e.rowList;
                else {
                    // cache has been modified...abandon useless entry
                    cache.remove(key);
                }
            }
        }

        // Null means a miss: no key could be built, there was no entry, or the entry was
        // discarded.
        return rl;
    }

    public synchronized void setCachedRows(RowList rowList, Row input) {
        if (rowList != null) {
            if (cache == null)
                cache = new Hashtable();

            // check if maxcache size is exceeded..
            if (cache.size() > maxCacheSize)
                cache.clear();

            // put the rowlist into cache.....
            String key = getKey(input);
            // A null key from a failed expression evaluation skips storing, and getCachedRows then
            // finds no hit for that row either.
            if (key != null) {
                CacheElement e = new CacheElement(rowList);
                cache.put(key, e);
            }
        }
    }

    /**
     * Evaluates the configured key expression against the input row; an exception during
     * evaluation leaves the key null, which both cache methods treat as uncacheable.
     */
    private String getKey(Row input) {
        String key = null;

        if (rowCacheKeyExpression != null && input != null) {
            try {
                key = rowCacheKeyExpression.evaluate(new RowAdapter(input));
            } catch (Exception e) {

            }
        } else
            key = defaultCacheKey;

        return key;
    }

    /**
     * The text of each inputdatasource element must name a datasource the global datasource
     * manager already knows; a blank name or an unknown datasource stops construction with an
     * exception. A missing condition attribute becomes the predicate "true".
     */
    private Vector<InputDatasource> getInputDatasources(Node xmlConfig) throws TransformerException, Exception {
        NodeList nl = XMLTools2.getNodeList(xmlConfig, INPUTDATASOURCE);
        Vector<InputDatasource> inputDs = new Vector<InputDatasource>();

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            String dsName = XMLTools2.getNodeValue(n);
            if (dsName == null || dsName.trim().equals(""))
                throw new Exception("'" + INPUTDATASOURCE + "' element missing ind datasource");

            Datasource ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource(dsName);
            if (ds == null)
                throw new Exception("Input datasource '" + dsName + "' not defined in previosly i datasources.xml");

            String condition = XMLTools2.getAttribute(n, "condition");
            if (condition == null)
                condition = "true";

            InputDatasource ids = new InputDatasource(ds, condition);
            inputDs.add(ids);
        }
        return inputDs;
    }

    /**
     * Creates one DatasourceLog per log element; when none is configured the vector is empty
     * rather than null.
     */
    private Vector<DatasourceLog> getLogs(Node xmlConfig) throws TransformerException, Exception {
        NodeList nl = XMLTools2.getNodeList(xmlConfig, LOG);
        Vector<DatasourceLog> l = new Vector<DatasourceLog>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            DatasourceLog log = new DatasourceLog(n);
            l.add(log);
        }
        return l;
    }

    private String getInputDatasourceName(Node xmlConfig) throws TransformerException, Exception {
        String datasourceName = XMLTools2.getNodeValue(xmlConfig, INPUTDATASOURCE);
        if (datasourceName == null || datasourceName.trim().equals(""))
            throw new Exception("'" + INPUTDATASOURCE + "' element missing ind datasource");
        else
            return datasourceName;
    }

    /**
     * Keeps a cached RowList and its size at the time of storing, so getCachedRows can detect
     * later changes to the list.
     */
    private class CacheElement {
        private long size = -1;
        private RowList rowList = null;

        public CacheElement(RowList rl) {
            this.size = rl.size();
            this.rowList = rl;
        }

        public RowList getRowList() {
            return rowList;
        }

        public long getSize() {
            return size;
        }
    }

    public boolean isSpatial() {
        return isSpatial;
    }

    public void setSpatial(boolean isSpatial) {
        this.isSpatial = isSpatial;
    }

    public String getGeoColumn() {
        return geoColumn;
    }

    public void setGeoColumn(String getColumn) {
        this.geoColumn = getColumn;
    }

    /**
     * Calls writeBefore on each configured log in configuration order; an exception from one log
     * stops the remaining ones.
     */
    public void writeBeforeLogs(ValueInterface inputValues) throws Exception {
        if (logs != null) {
            for (DatasourceLog l : logs)
                l.writeBefore(inputValues);
        }
    }

    public void writeAfterLogs(ValueInterface inputValues) throws Exception {
        if (logs != null) {
            for (DatasourceLog l : logs)
                l.writeAfter(inputValues);
        }
    }

    /**
     * Returns false both when logs is null, as with the second constructor and no log, and when
     * the XML had no log elements.
     */
    public boolean doWriteLogs() {
        return logs != null && logs.size() > 0;

    }

    /**
     * Pairs a resolved datasource with the predicate that decides whether it applies to the given
     * input values.
     */
    public static class InputDatasource {
        private Datasource datasource = null;
        private Predicate condition = null;

        public InputDatasource(Datasource datasource, String condition) throws Exception {
            this.datasource = datasource;
            if (condition != null)
                this.condition = new Predicate(condition);
        }

        public Datasource getDatasource() {
            return datasource;
        }

        /**
         * Without a predicate the datasource always applies; otherwise the predicate is evaluated
         * against the input values.
         */
        public boolean conditionTrue(ValueInterface input) throws Exception {
            if (condition == null)
                return true;
            return condition.evaluate(input);
        }
    }
}
