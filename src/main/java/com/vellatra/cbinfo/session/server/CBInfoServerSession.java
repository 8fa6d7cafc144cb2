package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.shapefile.SHPEndpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.session.pub.CBInfoPubSession;
import com.vellatra.cbinfo.user.UserData;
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

/**
 * Server-side session state: dynamic layers, stacks of saved PCollections keyed by normalized
 * name, URL parameters, request counters and the user abort flag. remove(boolean) drops all of it.
 */
public class CBInfoServerSession extends CBInfoPubSession {
    /** Name for the last spatial query result */
    public final static String LAST_SPATIAL_QUERY_RESULT_PCOL = "last_spatial_query_result_pcollection"; // NOI18N
    /** Name for the last detail query result */
    public final static String LAST_DETAIL_QUERY_RESULT_PCOL = "last_detail_query_result_pcollection"; // NOI18N
    /** Name for the last map result */
    public final static String LAST_MAP_RESULT_PCOL = "last_map_result_pcollection"; // NOI18N
    /** Name for the last detailed spatial query result */
    public final static String LAST_DETAILED_SPATIAL_QUERY_RESULT_PCOL = "last_detailied_spatial_query_result_pcollection"; // NOI18N
    /** Name for the dynamic layer */
    public final static String ENDPOINT_DYNAMICLAYERS = "dynamiclayers"; // NOI18N
    /** Saved DynamicLayers */
    private Vector dynamicLayers = null;
    /** The DatasourceManager for this session */
    private DatasourceManager datasourceManager = null;
    /** URL parameters */
    private Properties urlParameters = null;
    /** Last extent */
    private String lastExtent = null;
    /** Last query */
    private String lastSpatialQuery = null;
    /** Last create layer */
    private String lastCreatedLayerFile = null;
    /** Last create layer geometryType */
    private int lastCreatedLayerGeometryType = 0;
    /** Extent of the last created layer */
    private String lastCreatedLayerExtent = null;
    /** The saved PCollections */
    private Hashtable savedPCollections = null;
    /** User abort flag */
    private boolean abort = false;
    /** The active request count */
    private int activeRequestCount = 0;
    /** The request count */
    private int requestCount = 0;
    /** The total elapsed time in millis for this session */
    private long totalElapsedInMillis = 0;
    /** User marker */
    private boolean marked = false;
    /** Indicates that a spatial query is in progress */
    private boolean spatialQueryPending = false;

    /**
     * Create a new object.
     */
    public CBInfoServerSession() {
    }

    /**
     * Create a new object from a Row object
     *
     * @param r the Row object
     */
    public CBInfoServerSession(Row r) {
        set(r);
    }

    /**
     * Called by the garbage collection on an object when garbage collection determines that there are no more references
     * to the object.
     *
     * @throws Throwable the <code>Exception</code> raised by this method
     *
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // Removal on collection uses the configured "cbinfo.ses.autodelete.removefiles" flag to
        // decide whether session files go too.
        try {
            boolean removeFiles = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.ses.autodelete.removefiles");
            remove(removeFiles);
        } finally {
            // Runs in finally so the superclass finalizer is still called when remove throws.
            super.finalize();
        }
    }

    /**
     * Remove the session object.
     *
     * @param removeFiles flag for remove session files too
     *
     * @throws Exception if any error occurs.
     */
    public synchronized void remove(boolean removeFiles)
        throws Exception {
        // The superclass state is removed first, then the dynamic layers, saved PCollections, URL
        // parameters and the session DatasourceManager.
        super.remove();

        if (dynamicLayers != null) {
            for (int j = 0; j < dynamicLayers.size(); j++) {
                DynamicLayer dl = (DynamicLayer) dynamicLayers.get(j);

                if (dl != null) {
                    dl.remove(removeFiles);
                    // Handled entries are set to null before the next one is removed, so if a
                    // later remove throws, a repeated call skips the layers already removed
                    // because of the null check above.
                    dynamicLayers.set(j, null);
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
     * Testet, ob der übergebene String in einem Vektor enthalten ist oder nicht.
     *
     * @param v     Der Vektor
     * @param value Der String
     *
     * @return true, wenn der String in Vektor enthalten ist
     */
    private boolean contains(Vector v,
                             String value) {
        boolean containsValue = false;

        // Comparison ignores case and stops at the first match.
        for (int i = 0; (i < v.size()) && !containsValue; i++) {
            containsValue = value.equalsIgnoreCase((String) v.get(i));
        }

        return containsValue;
    }

    /**
     * Returns the DatasourceManager of this session, chained to the user's or the global manager.
     * It is created with a dynamic layer endpoint on first use.
     *
     * @return the session DatasourceManager
     *
     * @throws Exception if any error occurs.
     */
    public synchronized DatasourceManager getDatasourceManager()
        throws Exception {
        CBInfoPMPrincipalInterface principal = getPrincipal();
        // Sessions without a principal share the user id "anonymous".
        String userShortId = ((principal != null) ? principal.getShortId() : "anonymous");
        // User data is looked up only when the "userdata" module exists. Without it, or without a
        // principal, the session manager chains to the global manager.
        UserData userData = (GlobalRessources.getInstance().getModuleManager().moduleExist("userdata") ? GlobalRessources.getInstance().getUserDataManager().getUserData(userShortId) : null);

        if ((principal != null) && (userData != null)) {
            // When the administrator permission no longer matches the stored user data, the flag
            // is updated and the user's DatasourceManager reloaded before it is chained below.
            if (userData.isAdmin() != principal.hasPermission("administrator")) {
                userData.setAdmin(principal.hasPermission("administrator"));
                userData.reloadDatasourceManager();
            }
        }

        // The next manager is set again on every call, because the user's manager may have been
        // reloaded above or the user data may have changed since the session manager was created.
        if (datasourceManager != null) {
            if (userData != null) {
                datasourceManager.setNextManager(userData.getDatasourceManager());
            } else {
                datasourceManager.setNextManager(GlobalRessources.getInstance().getDatasourceManager());
            }
        } else {
            if (userData != null) {
                datasourceManager = new DatasourceManager(userData.getDatasourceManager());
            } else {
                datasourceManager = new DatasourceManager(GlobalRessources.getInstance().getDatasourceManager());
            }

            datasourceManager.setInitialCapacity(4, 4, 8);

            // add predefined filepath endpoints
            SHPEndpoint endpoint;

            /* Dynamic layer endpoint */
            endpoint = new SHPEndpoint(GlobalRessources.getInstance().getCBInfoParam().
                    getLocalStringValue("cbinfo.temp.dir") + "/dynlayer");
            endpoint.setName(ENDPOINT_DYNAMICLAYERS);
            // The dynamic layer endpoint is registered only when the session manager is first
            // created, pointing at the "dynlayer" folder under the configured temp directory.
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

    public synchronized DynamicLayer getDynamicLayer(String layerName) {
        for (int i = 0; (dynamicLayers != null) && (i < dynamicLayers.size()); i++) {
            DynamicLayer dl = (DynamicLayer) dynamicLayers.get(i);

            if (dl != null) {
                // Names are compared ignoring case, and the first match is returned.
                if (layerName.equalsIgnoreCase(dl.getLayerName())) {
                    return dl;
                }
            }
        }

        return null;
    }

    public synchronized void removeDynamicLayer(String layerName) {
        for (int i = 0; (dynamicLayers != null) && (i < dynamicLayers.size()); i++) {
            DynamicLayer dl = (DynamicLayer) dynamicLayers.get(i);

            // The matched layer is taken out of the list and then removed with false for its
            // remove-files flag.
            if (layerName.equalsIgnoreCase(dl.getLayerName())) {
                dynamicLayers.remove(i);
                dl.remove(false);
            }
        }
    }

    /**
     * Adds a dynamic layer, replacing any layer with the same name.
     *
     * @param dl the dynamic layer
     */
    public synchronized void addDynamicLayer(DynamicLayer dl) {
        if (dynamicLayers == null) {
            dynamicLayers = new Vector();
        }

        if (dl != null) {
            // A layer with the same name, compared ignoring case, is removed first and the new one
            // appended at the end of the list. A null layer is ignored but still creates the empty
            // list.
            removeDynamicLayer(dl.getLayerName());
            dynamicLayers.add(dl);
        }
    }

    @Override
    public synchronized Row toRow() {
        Row r = super.toRow();
        String dynLayers = null;

        for (int i = 0; (dynamicLayers != null) && (i < dynamicLayers.size()); i++) {
            DynamicLayer dl = (DynamicLayer) dynamicLayers.get(i);
            // Each layer is written as "(name, file, createImagemap=flag)" and layers are joined
            // by ", ", e.g. "(a, a.shp, createImagemap=true), (b, b.shp, createImagemap=false)".
            // The column is null when there are no layers.
            String layer = "(" + dl.getLayerName() + ", " + dl.getLayerFilename() + ", createImagemap=" +
                    dl.isCreateImagemap() + ")";

            if (dynLayers == null) {
                dynLayers = layer;
            } else {
                dynLayers = dynLayers + ", " + layer;
            }
        }

        r.column("dynamiclayers").set(dynLayers);

        return r;
    }

    /**
     * Set data from a Row object
     *
     * @param r the Row object
     */
    @Override
    public void set(Row r) {
        super.set(r);
    }

    /**
     * returns the lastCreatedLayerFile
     */
    public synchronized String getLastCreatedLayerFile() {
        return lastCreatedLayerFile;
    }

    public synchronized void setLastCreatedLayerFile(String lastCreatedLayerFile) {
        this.lastCreatedLayerFile = lastCreatedLayerFile;
    }

    /**
     * Returns the geometryType of the lastCreatedLayer
     *
     * @return geometryType
     */
    public synchronized int getLastCreatedLayerGeometryType() {
        return lastCreatedLayerGeometryType;
    }

    public void setLastCreatedLayerGeometryType(int lastCreatedLayerGeometryType) {
        this.lastCreatedLayerGeometryType = lastCreatedLayerGeometryType;
    }

    /**
     * Sets the extent of the last created layer
     *
     * @param lastExt last extent
     */
    public synchronized void setLastCreatedLayerExtent(String lastExt) {
        this.lastCreatedLayerExtent = lastExt;
    }

    /**
     * Returns the extent of the last created layer
     *
     * @return last extent
     */
    public synchronized String getLastCreatedLayerExtent() {
        return lastCreatedLayerExtent;
    }

    /**
     * returns the lastExtent
     */
    public synchronized String getLastExtent() {
        return lastExtent;
    }

    public void setLastExtent(String lastExt) {
        this.lastExtent = lastExt;
    }

    /**
     * returns the lastQuery
     */
    public synchronized String getLastSpatialQuery() {
        return lastSpatialQuery;
    }

    public synchronized void setLastSpatialQuery(String lastQuery) {
        this.lastSpatialQuery = lastQuery;
    }

    /**
     * Saves the given Pcollection
     *
     * @param  name the name for the pcollection
     * @param  pcol the Pcollection
     * @return the stack position
     * @throws Exception if any error occurs.
     */
    public synchronized int savePCollection(String name, PCollection pcol) throws Exception {
        return savePCollection(name, pcol, false);
    }

    /**
     * Saves the given PCollection into the HashTable.
     *
     * @param  name        the name for the pcollection
     * @param  pcol        the PCollection
     * @param  addToStack  flag for add the PCollection to the stack
     * @return             the stack position
     * @throws Exception  
     */
    public synchronized int savePCollection(String name, PCollection pcol, boolean addToStack) throws Exception {
        if (savedPCollections == null) {
            savedPCollections = new Hashtable();
        }

        // Names are trimmed and lower-cased, and null becomes the empty name, so " Last_Map " and
        // "last_map" share one stack. Every lookup method below normalizes the same way and must
        // stay in step with this one.
        if (name == null) {
            name = "";
        } else {
            name = name.trim().toLowerCase();
        }

        PCollectionStack stack = (PCollectionStack) savedPCollections.get(name);

        if (stack == null) {
            // create new stack
            stack = new PCollectionStack();
            savedPCollections.put(name, stack);
        } else if (!addToStack) {
            // overwrite existing entry
            stack.clear();
            stack = new PCollectionStack();
            savedPCollections.remove(name);
            savedPCollections.put(name, stack);
        }

        // The position returned by push is what this method returns to the caller.
        int idx = stack.push(pcol);

        // The name is already lower-case here and the constant is lower-case too, so this matches
        // any spelling the caller used. Saving a map result also merges its URL parameters into
        // the session ones, overwriting equal keys.
        if (name.equalsIgnoreCase(LAST_MAP_RESULT_PCOL)) {
            Row row = pcol.toRow();
            URLParam param = new URLParam(row);
            addUrlParameters(param.getProperties());
        }

        return idx;
    }

    /**
     * Returns the names of all saved PCollections.
     *
     * @return  the saveNames
     * @throws Exception  if any error occurs.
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
     * Returns the saveNames as Vector, which matched the parameter searchExpr.
     *
     * @param  searchExpr  the search expression
     * @return             the saveNames
     * @throws Exception  
     */
    public synchronized Vector getSaveNamesByRegex(String searchExpr) throws Exception {
        Vector v;

        if (savedPCollections != null) {
            Vector names = getSaveNames();
            // The expression must match the whole name (matches, not find), and names are stored
            // lower-case. An invalid expression throws PatternSyntaxException from compile.
            Pattern pattern = Pattern.compile(searchExpr);
            String name;
            Matcher matcher;
            v = new Vector();

            for (int i = 0; (names != null) && (i < names.size()); i++) {
                name = (String) names.get(i);

                if (name != null) {
                    matcher = pattern.matcher(name);

                    if (matcher.matches()) {
                        v.add(name);
                    }
                }
            }
        } else {
            // Returns null when nothing was ever saved, but an empty Vector when names exist and
            // none match.
            v = null;
        }

        return v;
    }

    /**
     * Returns all saved PCollections as a PComposite
     *
     * @return   A PComposite containing all saved PCollections
     * @throws Exception  
     */
    public synchronized PComposite getAllPCollections() throws Exception {
        PComposite pcomp = new PComposite("saved"); // NOI18N

        if (savedPCollections != null) {
            Enumeration keys = savedPCollections.keys();
            String name;

            while (keys.hasMoreElements()) {
                name = (String) keys.nextElement();
                // Each name contributes only the topmost PCollection of its stack, and the order
                // follows the Hashtable enumeration, which is unspecified.
                pcomp.add(getPCollection(name));
            }
        }

        return pcomp;
    }

    /**
     * Returns the PCollections with saveNames, which match the regular expression searchExpr.
     *
     * @param  searchExpr  the search expression
     * @return             PComposite with found PCollection objects
     * @throws Exception  
     */
    public synchronized PComposite getPCollectionsByRegex(String searchExpr) throws Exception {
        PComposite pcomp = new PComposite("saved"); // NOI18N

        if (savedPCollections != null) {
            Vector names = getSaveNamesByRegex(searchExpr);
            String name;

            for (int i = 0; (names != null) && (i < names.size()); i++) {
                name = (String) names.get(i);
                pcomp.add(getPCollection(name));
            }
        }

        return pcomp;
    }

    /**
     * Returns the number of objects in the saved PCollection.
     *
     * @param  name Name for the PCollection.
     * @return The number of object in the saved PCollection.
     * @throws Exception if any error occurs.
     */
    public synchronized int getPCollectionElmCount(String name) throws Exception {
        // Returns 0 both when nothing was ever saved and when no stack exists for the name.
        if (savedPCollections == null) {
            return 0;
        }

        if (name == null) {
            name = "";
        } else {
            name = name.trim().toLowerCase();
        }

        PCollectionStack stack = (PCollectionStack) savedPCollections.get(name);

        if (stack != null) {
            return stack.size();
        }

        return 0;
    }

    /**
     * Returns the PCollection with the given saveName.
     *
     * @param  name Name for the chache.
     * @return The PCollection with the given saveName.
     * @throws Exception if any error occurs.
     */
    public synchronized PCollection getPCollection(String name) throws Exception {
        // Integer.MAX_VALUE is the marker for the topmost element of the stack.
        return getPCollection(name, Integer.MAX_VALUE, null);
    }

    /**
     * Returns the PCollection with the given saveName.
     *
     * @param  name Name for the cache
     * @param  searchId object to search
     * @return The PCollection with the given saveName
     * @throws Exception if any error occurs.
     */
    public synchronized PCollection getPCollection(String name, Object searchId)
            throws Exception {
        return getPCollection(name, Integer.MAX_VALUE, searchId);
    }

    /**
     * Returns the stored PCollection object from PCollectionStack with given index position.
     *
     * @param  name Name for the cache
     * @param  savePosition  the index position
     * @param  searchId object to search
     * @return The PCollection from the PCollectionStack with the given searchId whith given index position.
     * @throws Exception if any error occurs.
     */
    public synchronized PCollection getPCollection(String name,
                                                   int savePosition,
                                                   Object searchId) throws Exception {
        if (savedPCollections == null) {
            return null;
        }

        if (name == null) {
            name = "";
        } else {
            name = name.trim().toLowerCase();
        }

        PCollectionStack stack = (PCollectionStack) savedPCollections.get(name);

        if (stack == null) {
            return null;
        }

        PCollection pcol = null;
        if (savePosition == Integer.MAX_VALUE) {
            // return topmost element from stack
            pcol = stack.top();
        } else if (savePosition < 0) {
            pcol = stack.get(stack.size() + savePosition);
        } else {
            pcol = stack.get(savePosition);
        }

        stack = null;

        // With a searchId, the selected PCollection is filtered through SelectById and the
        // filtered result is returned instead.
        if ((searchId != null) && (pcol != null)) {
            SelectById select = new SelectById();
            select.setId(searchId);
            pcol = select.execute(pcol);
        }

        return pcol;
    }

    /**
     * Returns the URL of the stored PCollection object from PCollectionStack with given index position.
     *
     * @param  name PCollection name
     * @param  savePosition The index position.
     * @return The URL for the storrd PCollection.
     * @throws Exception if any error occurs.
     */
    public synchronized String getPCollectionFilename(String name,
                                                      int savePosition) throws Exception {
        if (savedPCollections == null) {
            return null;
        }

        if (name == null) {
            name = "";
        } else {
            name = name.trim().toLowerCase();
        }

        PCollectionStack stack = (PCollectionStack) savedPCollections.get(name);

        if (stack == null) {
            return null;
        }

        // Returns null when nothing was ever saved or no stack exists for the name; otherwise the
        // stack resolves the position.
        return stack.getFilename(savePosition);
    }

    /**
     * Remove all PCollections with given name.
     *
     * @param  name the PCollection name
     * @throws Exception if any error occurs.
     */
    public synchronized void removePCollection(String name)
            throws Exception {
        if (savedPCollections == null) {
            return;
        }

        if (name == null) {
            name = "";
        } else {
            name = name.trim().toLowerCase();
        }

        PCollectionStack stack = (PCollectionStack) savedPCollections.get(name);

        if (stack == null) {
            return;
        }

        // The stack is cleared but its key stays in the map, so the name is still returned by
        // getSaveNames and matched by the regex methods.
        stack.clear();
    }

    /**
     * Removes all PCollections from session.
     *
     * @throws Exception  if any error occurs.
     */
    public synchronized void removeAllPCollections() throws Exception {
        if (savedPCollections != null) {
            Enumeration keys = savedPCollections.keys();
            String name;

            while (keys.hasMoreElements()) {
                name = (String) keys.nextElement();
                // process PCollectionStack elements
                removePCollection(name);
            }
            
            // The stacks are cleared first and the map afterwards. removePCollection leaves the
            // map unchanged, so the key enumeration is not disturbed while looping.
            savedPCollections.clear();
        }
    }

    
    /**
     * Removes all PCollections from session with given search expression.
     *
     * @param  searchExpr  the search expression
     * @throws Exception if any error occurs.
     */
    public synchronized void removePCollectionsByRegex(String searchExpr) throws Exception {
        if (savedPCollections != null) {
            Vector names = getSaveNamesByRegex(searchExpr);
            String name;

            for (int i = 0; (names != null) && (i < names.size()); i++) {
                name = (String) names.get(i);
                // process PCollectionStack elements
                removePCollection((String) names.get(i));
            }
        }
    }

    /**
     * Add new keys and values to map.
     *
     * @param  newState the new keys and values to map.
     */
    public synchronized void addUrlParameters(Properties newState) {
        if (urlParameters == null) {
            urlParameters = new Properties();
        }

        // Keys already present are overwritten by the new values.
        urlParameters.putAll(newState);
    }

    /**
     * Return the Properties object.
     *
     * @return the Properties object.
     */
    public synchronized Properties getUrlParameters() {
        // The live Properties object is returned, so changes by the caller change the session
        // state directly. It is created on demand and never returned as null.
        if (urlParameters == null) {
            urlParameters = new Properties();
        }

        return urlParameters;
    }

    /**
     * Removes all entries from ther Properties objectst.
     */
    public synchronized void clearUrlParameters() {
        if (urlParameters != null) {
            urlParameters.clear();
            urlParameters = null;
        }
    }

    /**
     * Returns the current 'abort' flag.
     *
     * @return true, if user abort is requested, otherwise false.
     */
    public synchronized Boolean isAbort() {
        return abort;
    }

    /**
     * Returns the current 'abort' flag.
     *
     * @return true, if user abort had been requested before.
     */
    public synchronized Boolean isAbortAndReset() {
        // The flag is consumed: one abort request makes exactly one caller see true, and later
        // checks see false until setAbort(true) is called again.
        if (abort) {
            // Reset abort flag
            abort = false;
            return true;
        }

        return false;
    }

    /**
     * Sets the 'abort' flag
     *
     * @param abort the new status of the abort flag
     */
    public synchronized void setAbort(boolean abort) {
        this.abort = abort;
    }

    /**
     * Increase request count.
     */
    public synchronized void increaseActiveRequestCount() {
        // requestCount counts every request ever started and is never decreased, unlike the active
        // count.
        activeRequestCount++;
        requestCount++;
    }

    /**
     * Decrease request count.
     */
    public synchronized void decreaseActiveRequestCount() {
        activeRequestCount--;
    }

    /**
     * Reset request count.
     */
    public synchronized void resetActiveRequestCount() {
        // Only the active count is reset; the total request count is kept.
        activeRequestCount = 0;
    }

    /**
     * Returns the request count.
     *
     * @return the request count.
     */
    public int getActiveRequestCount() {
        return activeRequestCount;
    }

    /**
     * Retuens the request count.
     *
     * @return the request count.
     */
    public int getRequestCount() {
        return requestCount;
    }

    public long getTotalElapsedInMillis() {
        return totalElapsedInMillis;
    }

    public synchronized void addTotalElapsedInMillis(long elapsedInMillis) {
        // Elapsed times are summed over the lifetime of the session.
        totalElapsedInMillis += elapsedInMillis;
    }

    /**
     * Check for the user 'abort' request.
     * Throws exception if the user is requested the sdkInstance to abort.
     *
     * @param errortext The errortext for UserAbortException if throws.
     * @throws Exception if the user has requested the sdkInstance to abort.
     */
    public synchronized void checkUserAbort(String errortext)
            throws Exception {
        // Uses the resetting check, so a single abort request raises UserAbortException only once.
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
     * gibt an, ob noch gerade eine Kartenabfrage durchgeführt wird.
     */
    public boolean isSpatialQueryPending() {
        return spatialQueryPending;
    }

    public void setSpatialQueryPending(boolean spatialQueryPending) {
        this.spatialQueryPending = spatialQueryPending;
    }

}
