/*
 * Holds the server-side state of one client session on top of the public session: dynamically
 * created layers, a per-session datasource manager, named stacks of saved PCollections,
 * accumulated URL parameters, and abort and request bookkeeping. Saved collections are keyed by
 * their trimmed, lowercased name, and each key maps to a PCollectionStack, so one name can hold
 * several versions. Saving under LAST_MAP_RESULT_PCOL also merges that collection's row into the
 * URL parameters. Most members lock on the session object. remove(boolean) tears all of this state
 * down and is also reached from finalize.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.shapefile.SHPEndpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.pub.CBInfoPubSession;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.pcollection.action.SelectById;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CBInfoServerSession extends CBInfoPubSession {

    /**
     * Keys for savePCollection and getPCollection; they are already lowercase, so they match the
     * normalized keys stored in savedPCollections.
     */
    public final static String LAST_SPATIAL_QUERY_RESULT_PCOL="last_spatial_query_result_pcollection";
    public final static String LAST_DETAIL_QUERY_RESULT_PCOL="last_detail_query_result_pcollection";
    public final static String LAST_MAP_RESULT_PCOL="last_map_result_pcollection";
    public final static String LAST_DETAILED_SPATIAL_QUERY_RESULT_PCOL="last_detailied_spatial_query_result_pcollection";

    /**
     * Serves both as the name of the shapefile endpoint registered in this session's datasource
     * manager and as the column name that toRow writes the layer summary to.
     */
    public final static String ENDPOINT_DYNAMICLAYERS = "dynamiclayers";

    /**
     * Holds DynamicLayer entries; it stays null until the first addDynamicLayer or
     * setDynamicLayers call, and remove(boolean) sets it back to null.
     */
    private Vector dynamicLayers = null;
    private DatasourceManager datasourceManager = null;

    private Properties urlParameters = null;

    private String lastExtent = null;
    private String lastSpatialQuery = null;
    private String lastCreatedLayerFile = null;
    private int lastCreatedLayerGeometryType = 0;
    private String lastCreatedLayerExtent = null;
    /**
     * Maps a normalized name to a PCollectionStack; created on the first save and dropped again by
     * remove(boolean).
     */
    private Hashtable savedPCollections = null;
    /**
     * Raised by setAbort and consumed once by isAbortAndReset or checkUserAbort.
     */
    private boolean abort = false;
    /**
     * Counts requests currently in progress, while requestCount only ever grows and so totals all
     * requests seen.
     */
    private int activeRequestCount = 0;
    private int requestCount = 0;
    private long totalElapsedInMillis = 0;
    private boolean marked = false;

    // *************************
    // Live time cycle methods
    // *************************
    public CBInfoServerSession() {
    }

    /**
     * Loads the inherited state from the row through set, which only forwards to the parent class.
     */
    public CBInfoServerSession(Row row) {
        set(row);
    }

    /**
     * Reads the auto-delete setting to decide whether layer files are deleted; super.finalize runs
     * even when remove throws.
     */
    protected void finalize() throws Throwable {
        try {
            boolean removeFiles = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.ses.autodelete.removefiles");
            remove(removeFiles);
        } finally {
            super.finalize();
        }
    }

    // Remove session data
    public synchronized void remove(boolean removeFiles) throws Exception {
        // Parent state is released first, then this class's own resources.
        super.remove();

        if (dynamicLayers != null) {
            for (int i = 0; i < dynamicLayers.size(); i++) {
                // Each non-null layer disposes of itself with the given flag, and its slot is
                // nulled before the whole list is cleared.
                DynamicLayer dl = (DynamicLayer) dynamicLayers.get(i);
                if (dl != null) {
                    dl.remove(removeFiles);
                    dynamicLayers.set(i, null);
                }
            }
            dynamicLayers.clear();
            dynamicLayers = null;
        }
        lastCreatedLayerFile = null;
        lastExtent = null;
        lastCreatedLayerExtent = null;
        lastSpatialQuery = null;

        if (savedPCollections != null) {
            // Clears every stack before the table reference is dropped; a later save then starts
            // from a fresh table.
            removeAllPCollections();
            savedPCollections = null;
        }

        if (urlParameters != null) {
            urlParameters.clear();
            urlParameters = null;
        }

        if (datasourceManager != null) {
            datasourceManager.remove();
            datasourceManager = null;
        }
    }

    /**
     * Case-insensitive membership test that stops at the first match; a non-String element would
     * raise a ClassCastException.
     */
    private boolean contains(Vector v, String s) {
        boolean found = false;
        for (int i = 0; i < v.size() && found == false; i++) {
            found = s.equalsIgnoreCase((String) v.get(i));
        }
        return found;
    }

    /**
     * Creates the manager lazily on first use by wrapping the global manager and registering a
     * shapefile endpoint rooted at the configured temp directory. Later calls return the same
     * instance until remove(boolean) clears it.
     */
    public synchronized DatasourceManager getDatasourceManager() throws Exception {
        if (datasourceManager == null) {
            datasourceManager = new DatasourceManager(GlobalRessources.getInstance().getDatasourceManager());
            datasourceManager.setInitialCapacity(4, 4, 8);
            SHPEndpoint endpoint = new SHPEndpoint(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.temp.dir"));
            endpoint.setName(ENDPOINT_DYNAMICLAYERS);
            datasourceManager.registerEndpoint(ENDPOINT_DYNAMICLAYERS, endpoint, "");
        }
        return datasourceManager;
    }

    public synchronized Vector getDynamicLayers() {
        return dynamicLayers;
    }

    public synchronized void setDynamicLayers(Vector dynamicLayers) {
        this.dynamicLayers = dynamicLayers;
    }

    /**
     * Returns the first layer whose name matches case-insensitively, or null when there is no
     * match or no list yet.
     */
    public synchronized DynamicLayer getDynamicLayer(String layerName) {
        DynamicLayer dl = null;
        for (int i = 0; dynamicLayers != null && i < dynamicLayers.size(); i++) {
            dl = (DynamicLayer) dynamicLayers.get(i);
            if (dl != null && layerName.equalsIgnoreCase(dl.getLayerName())) {
                return dl;
            }
        }
        return (DynamicLayer) null;
    }

    /**
     * Matching entries are taken out of the list and disposed of with remove(false).
     */
    public synchronized void removeDynamicLayer(String layerName) {
        DynamicLayer dl = null;
        for (int i = 0; dynamicLayers != null && i < dynamicLayers.size(); i++) {
            dl = (DynamicLayer) dynamicLayers.get(i);
            if (layerName.equalsIgnoreCase(dl.getLayerName())) {
                dynamicLayers.remove(i);
                dl.remove(false);
            }
        }
    }

    /**
     * An existing layer with the same name is removed first, so re-adding a name replaces the
     * earlier layer and puts the new one at the end of the list.
     */
    public synchronized void addDynamicLayer(DynamicLayer dl) {
        if (dynamicLayers == null) {
            dynamicLayers = new Vector();
        }
        if (dl != null) {
            removeDynamicLayer(dl.getLayerName());
            dynamicLayers.add(dl);
        }
    }

    /**
     * Writes the layers as one string, for example "(a, a.shp, createImagemap=true), (b, b.shp,
     * createImagemap=false)"; the column is set to null when there are no layers.
     */
    public synchronized Row toRow() {
        Row r = super.toRow();

        String dynLayers = null;
        for (int i = 0; dynamicLayers != null && i < dynamicLayers.size(); i++) {
            DynamicLayer dl = (DynamicLayer) dynamicLayers.get(i);
            String layer = "(" + dl.getLayerName() + ", " + dl.getLayerFilename() + ", createImagemap=" + dl.isCreateImagemap() + ")";
            if (dynLayers == null) {
                dynLayers = layer;
            } else {
                dynLayers += ", " + layer;
            }
        }
        r.column(ENDPOINT_DYNAMICLAYERS).set(dynLayers);

        return r;
    }

    public void set(Row r) {
        super.set(r);
    }

    public synchronized String getLastCreatedLayerFile() {
        return lastCreatedLayerFile;
    }

    public synchronized void setLastCreatedLayerFile(String lastCreatedLayerFile) {
        this.lastCreatedLayerFile = lastCreatedLayerFile;
    }

    public synchronized int getLastCreatedLayerGeometryType() {
        return lastCreatedLayerGeometryType;
    }

    public void setLastCreatedLayerGeometryType(int lastCreatedLayerGeometryType) {
        this.lastCreatedLayerGeometryType = lastCreatedLayerGeometryType;
    }

    public synchronized void setLastCreatedLayerExtent(String lastExt) {
        lastCreatedLayerExtent = lastExt;
    }

    public synchronized String getLastCreatedLayerExtent() {
        return lastCreatedLayerExtent;
    }

    public synchronized String getLastExtent() {
        return lastExtent;
    }

    public void setLastExtent(String lastExt) {
        lastExtent = lastExt;
    }

    public synchronized String getLastSpatialQuery() {
        return lastSpatialQuery;
    }

    public synchronized void setLastSpatialQuery(String string) {
        lastSpatialQuery = string;
    }

    public synchronized int savePCollection(String name, PCollection pcol) throws Exception {
        return savePCollection(name, pcol, false);
    }

    /**
     * Null names become "" and others are trimmed and lowercased, so " Foo " and "foo" share one
     * stack. With addToStack false, any existing stack is cleared and replaced by a new one, so
     * only pcol remains; with true, pcol is pushed on top of the older entries. Returns the index
     * that push reports.
     */
    public synchronized int savePCollection(String name, PCollection pcol, boolean addToStack) throws Exception {
        if (savedPCollections == null) {
            savedPCollections = new Hashtable();
        }
        if (name == null) {
            name = "";
        } else {
            name = name.trim().toLowerCase();
        }
        PCollectionStack stack = (PCollectionStack) savedPCollections.get((String) name);
        if (stack == null) {
            stack = new PCollectionStack();
            savedPCollections.put(name, stack);
        } else if (addToStack == false) {
            stack.clear();
            stack = new PCollectionStack();
            savedPCollections.remove(name);
            savedPCollections.put(name, stack);
        }
        int idx = stack.push(pcol);

        // Special handling for LAST MAP Result PCollection... it might contain Map extension property
        if (name.equalsIgnoreCase(LAST_MAP_RESULT_PCOL)) {
            // The map result's row is turned into URL parameters and merged in, so its values
            // overwrite any earlier keys with the same names.
            addUrlParameters(new URLParam(pcol.toRow()).getProperties());
        }

        return idx;
    }

    /**
     * Returns the normalized keys in Hashtable enumeration order, which is unspecified; the result
     * is empty if nothing was saved.
     */
    public synchronized Vector getSaveNames() throws Exception {
        Vector v = new Vector();
        if (savedPCollections != null) {
            Enumeration keys = savedPCollections.keys();
            while (keys.hasMoreElements()) {
                v.add((String) keys.nextElement());
            }
        }
        return v;
    }

    /**
     * Returns null when nothing was ever saved but an empty vector when nothing matches. The test
     * uses matches(), so the whole name must fit: "last_.*" matches "last_map_result_pcollection",
     * but "map" does not.
     */
    public synchronized Vector getSaveNamesByRegex(String regex) throws Exception {
        if (savedPCollections != null) {
            Vector v = new Vector();
            Vector names = getSaveNames();
            Pattern pattern = Pattern.compile(regex);
            for (int i = 0; names != null && i < names.size(); i++) {
                String name = (String) names.get(i);
                if (name != null) {
                    Matcher matcher = pattern.matcher(name);
                    if (matcher.matches()) {
                        v.add(name);
                    }
                }
            }
            return v;
        }
        return null;
    }

    /**
     * Adds the top entry of every stack to one composite named "saved".
     */
    public synchronized PComposite getAllPCollections() throws Exception {
        PComposite pcomp = new PComposite("saved");
        if (savedPCollections != null) {
            Enumeration keys = savedPCollections.keys();
            while (keys.hasMoreElements()) {
                pcomp.add(getPCollection((String) keys.nextElement()));
            }
        }
        return pcomp;
    }

    public synchronized PComposite getPCollectionsByRegex(String regex) throws Exception {
        PComposite pcomp = new PComposite("saved");
        if (savedPCollections != null) {
            Vector names = getSaveNamesByRegex(regex);
            for (int i = 0; names != null && i < names.size(); i++) {
                String name = (String) names.get(i);
                pcomp.add(getPCollection(name));
            }
        }
        return pcomp;
    }

    /**
     * Returns the size of the stack for the normalized name, or 0 when no table or no stack
     * exists.
     */
    public synchronized int getPCollectionElmCount(String name) throws Exception {
        if (savedPCollections == null) {
            return 0;
        }
        if (name == null) {
            name = "";
        } else {
            name = name.trim().toLowerCase();
        }
        PCollectionStack stack = (PCollectionStack) savedPCollections.get((String) name);
        if (stack != null) {
            return stack.size();
        } else {
            return 0;
        }
    }

    public synchronized PCollection getPCollection(String name) throws Exception {
        return getPCollection(name, Integer.MAX_VALUE, null);
    }

    public synchronized PCollection getPCollection(String name, Object searchId) throws Exception {
        return getPCollection(name, Integer.MAX_VALUE, searchId);
    }

    /**
     * Picks the entry by savePosition: Integer.MAX_VALUE takes the top, a negative value counts
     * back from the end (size 3 with -1 gives index 2), and any other value is an absolute index.
     * A non-null searchId then narrows the entry through SelectById, whose result is returned.
     */
    public synchronized PCollection getPCollection(String name, int savePosition, Object searchId) throws Exception {
        if (savedPCollections == null) {
            return null;
        }
        if (name == null) {
            name = "";
        } else {
            name = name.trim().toLowerCase();
        }
        PCollectionStack stack = (PCollectionStack) savedPCollections.get((String) name);
        if (stack == null) {
            return null;
        }
        PCollection pcol = null;
        if (savePosition == Integer.MAX_VALUE) {
            pcol = stack.top();
        } else if (savePosition < 0) {
            pcol = stack.get(stack.size() + savePosition);
        } else {
            pcol = stack.get(savePosition);
        }
        if (searchId != null && pcol != null) {
            SelectById select = new SelectById();
            select.setId(searchId);
            pcol = select.execute(pcol);
        }
        return pcol;
    }

    /**
     * Uses the same name normalization as getPCollection and lets the stack resolve savePosition
     * to a filename.
     */
    public synchronized String getPCollectionFilename(String name, int savePosition) throws Exception {
        if (savedPCollections == null) {
            return null;
        }
        if (name == null) {
            name = "";
        } else {
            name = name.trim().toLowerCase();
        }
        PCollectionStack stack = (PCollectionStack) savedPCollections.get((String) name);
        if (stack == null) {
            return null;
        }
        return stack.getFilename(savePosition);
    }

    /**
     * Only clears the stack; the key stays in the table, so getSaveNames still lists it.
     */
    public synchronized void removePCollection(String name) throws Exception {
        if (savedPCollections == null) {
            return;
        }
        if (name == null) {
            name = "";
        } else {
            name = name.trim().toLowerCase();
        }
        PCollectionStack stack = (PCollectionStack) savedPCollections.get((String) name);
        if (stack == null) {
            return;
        }
        stack.clear();
    }

    /**
     * Each stack is cleared through removePCollection before the entries are dropped;
     * removePCollection leaves the key set unchanged while the keys are enumerated.
     */
    public synchronized void removeAllPCollections() throws Exception {
        if (savedPCollections != null) {
            Enumeration keys = savedPCollections.keys();
            while (keys.hasMoreElements()) {
                removePCollection((String) keys.nextElement());
            }
            savedPCollections.clear();
        }
    }

    /**
     * Clears the stacks of all names fully matching regex, with the same matching rules as
     * getSaveNamesByRegex.
     */
    public synchronized void removePCollectionsByRegex(String regex) throws Exception {
        if (savedPCollections != null) {
            Vector names = getSaveNamesByRegex(regex);
            for (int i = 0; names != null && i < names.size(); i++) {
                String name = (String) names.get(i);
                removePCollection((String) names.get(i));
            }
        }
    }

    /**
     * Later values win on key clashes because putAll overwrites; a null newState throws a
     * NullPointerException.
     */
    public synchronized void addUrlParameters(Properties newState) {
        if (urlParameters == null) {
            urlParameters = new Properties();
        }
        urlParameters.putAll(newState);
    }

    /**
     * Never returns null, and it returns the live Properties object, so changes made by the caller
     * act on the session.
     */
    public synchronized Properties getUrlParameters() {
        if (urlParameters == null) {
            urlParameters = new Properties();
        }
        return urlParameters;
    }

    /**
     * After this call, the next getUrlParameters or addUrlParameters starts with an empty
     * Properties object.
     */
    public synchronized void clearUrlParameters() {
        if (urlParameters != null) {
            urlParameters.clear();
            urlParameters = null;
        }
    }

    public synchronized Boolean isAbort() {
        return abort;
    }

    /**
     * Tests and clears the flag under the session lock, so one abort request is reported to only
     * one caller.
     */
    public synchronized Boolean isAbortAndReset() {
        if (abort) {
            abort = false;
            return true;
        }
        return false;
    }

    public synchronized void setAbort(boolean abort) {
        this.abort = abort;
    }

    /**
     * Callers pair this with decreaseActiveRequestCount; requestCount is never decremented or
     * reset.
     */
    public synchronized void increaseActiveRequestCount() {
        activeRequestCount++;
        requestCount++;
    }

    public synchronized void decreaseActiveRequestCount() {
        activeRequestCount--;
    }

    /**
     * Only the active count is zeroed; the total requestCount is kept.
     */
    public synchronized void resetActiveRequestCount() {
        activeRequestCount = 0;
    }

    public int getActiveRequestCount() {
        return activeRequestCount;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public long getTotalElapsedInMillis() {
        return totalElapsedInMillis;
    }

    /**
     * Sums request durations so they can be compared with requestCount, for example to get an
     * average time.
     */
    public synchronized void addTotalElapsedInMillis(long elapsedInMillis) {
        totalElapsedInMillis += elapsedInMillis;
    }

    /**
     * Throws UserAbortException with the given text if an abort was pending, and clears the flag
     * in the same step.
     */
    public synchronized void checkUserAbort(String errortext) throws Exception {
        if (isAbortAndReset()) {
            throw new UserAbortException(errortext);
        }
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * A plain flag set and read by callers; unlike most session state, it is accessed without the
     * session lock.
     */
    private boolean spatialQueryPending = false;

    public boolean isSpatialQueryPending() {
        return spatialQueryPending;
    }

    public void setSpatialQueryPending(boolean spatialQueryPending) {
        this.spatialQueryPending = spatialQueryPending;
    }
}
