/*
 * Runs a configured spatial query: selector features, optionally buffered by a distance, are
 * matched against each target of a target set, and each target's hits are returned both raw and as
 * formatted by a presentation. The constructor reads the query element's options, builds the
 * Selector and caches any inline target set. execute then resolves the target set from the input
 * row, caches the selector rows, and calls processTarget once per target with a fresh in-memory
 * iterator over those rows. Raw result counts add up across targets and shrink the row limit of
 * each later target. When save names are given, a status row list and each target's results are
 * stored in the session as the work goes on, and an abort request is checked between targets.
 */
package com.vellatra.cbinfo.dataprocess.impl.squery;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.interfaces.CachingIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.RowCacheIterator;
import com.vellatra.cbinfo.datasource.iterators.SpatialSearchMultiIterator;
import com.vellatra.cbinfo.datasource.iterators.TransformerIterator;
import com.vellatra.cbinfo.datasource.presentation.Presentation;
import com.vellatra.cbinfo.datasource.presentation.PresentationManager;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.action.PredicateSelectRows;
import com.vellatra.jdaf.pcollection.action.Update;
import com.vellatra.jdaf.xml.DocumentCache;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *
 * This class implements a SpatialQuery. It is given an xml-snippit as a
 * parameter in the constructor.
 *
 * A query has a name, a target set element and a selector element.
 *
 * <pre>
 &lt;spatialquery name='querya' class='com.vellatra.cbinfo.dataprocess.impl.squery.SpatialQueryProcess'&gt;
 &lt;selector..../&gt;
 &lt;targetset ..../&gt;
 &lt;options method=... matrix=.../&gt;
 &lt;distance&gt;...&lt;/distance&gt; (a distance to the selector)
 *  </pre>
 */
public class SpatialQueryProcess implements com.vellatra.cbinfo.dataprocess.interfaces.Process {

    /**
     * Used by processTarget to log target failures.
     */
    private static final JdafLogger logger = new JdafLogger(SpatialQueryProcess.class);

    /**
     * Status values and column names of the per-target status row list built by
     * createStatusRowList and kept current by execute; WARNING and ERRORTEXT are also keys of the
     * extra text handed to presentations.
     */
    private static final String MAXRESULTERROR = "maxresulterror";
    private static final String SKIPPED = "skipped";
    private static final String ERRORTEXT = "errortext";
    private static final String QUERYERROR = "queryerror";
    private static final String WARNING = "warning";
    private static final String WAITING = "waiting";
    private static final String RUNNING = "running";
    private static final String READY = "ready";
    private static final String CANCELLED = "cancelled";
    private static final String STATUS = "status";
    private static final String ROWCOUNT = "rowcount";
    private static final String RAWPOS = "rawpos";
    private static final String FORMATTEDPOS = "formattedpos";
    private static final String DESCRIPTION = "description";
    private static final String TARGETNUMBER = "targetnumber";
    private static final String TARGETNAME = "targetname";
    private static final String TARGETDISPLAYNAME = "targetdisplayname";
    private static final String TARGETDESCRIPTION = "targetdescription";
    private static final String NAME = "name";
    private static final String DISPLAYNAME = "displayname";
    private static final String DISTANCE = "distance";

    // ===================================================================
    // 	XML PARAMETERS
    // ===================================================================
    private static final String KEEPSELECTOR = "keepselector";
    private static final String SHOWALLTARGETS = "showalltargets";
    private static final String INVERSE = "inverse";
    private static final String MINRESULT = "minresult";
    private static final String MAXRESULT = "maxresult";
    private static final String MATRIX = "matrix";
    private static final String METHOD = "method";
    /**
     * When these two attributes are absent or empty, the constructor falls back to the global
     * cbinfo.spatialquery.validateselector and cbinfo.spatialquery.validatetarget parameters.
     */
    private static final String VALIDATESELECTOR = "validateselector";
    private static final String VALIDATETARGET = "validatetarget";

    /**
     * Selected by the resultformat argument of execute. With "2", the per-target hits sit under a
     * 'targethits' child and the selectors under a 'selectors' child. Any other value appends the
     * hits directly to the top-level results and adds no selectors.
     */
    public static final String RESULTFORMAT_1 = "1"; // Returns a one-dimentional PComposite
    public static final String RESULTFORMAT_2 = "2"; // Returns a two-dimentional PComposite

    private static final String OPTIONS = "options";
    private static final String TARGETSET = "targetset";
    /**
     * Input-row columns read by getTargetSet and getTargetSetList; 'targetlist' holds one-based
     * target numbers separated by commas.
     */
    private static final String TARGETSETFILE = "targetsetfile";
    private static final String SELECTOR = "selector";
    private static final String SELECTORS = "selectors";
    private static final String TARGETHITS = "targethits";
    private static final String TARGETLIST = "targetlist";

    public static final boolean DEBUG = false;

    // ===================================================================
    // 	CONSTANTS
    // ===================================================================
    public static final int RAW = 0;
    /**
     * Indexes into the two-element arrays returned by processTarget: RAW holds the matched rows,
     * FORMATTED the presentation output.
     */
    public static final int FORMATTED = 1;

    // ===================================================================
    // 	JTS QUADRANT SEGMENTS
    // ===================================================================
    public static final int JTS_BUFFER_QUADRANT_SEGMENTS = 8;

    // ===================================================================
    // 	INSTANCE VARIABLES
    // ===================================================================
    private String queryname = null;
    private Selector selector = null;
    private String defaultTargetSetName = null;
    /**
     * Defaults to "common-interior-point" in the constructor; a target's own non-empty method
     * replaces it in processTarget.
     */
    private String globalSelectMethod = null;
    private String expectedIntersectionMatrix = null;
    /**
     * Replaced in the constructor: Integer.MAX_VALUE when 'maxresult' is absent or blank,
     * otherwise its parsed value. A target set's own limits, when zero or more, override
     * maxResults and minResults in execute.
     */
    private int maxResults = -1;
    private int minResults = 1;
    private boolean inverse = false;
    /**
     * Parsed from the 'distance' element and evaluated against the input row to get the selector
     * buffer width; when it is null, no buffering is done.
     */
    private NumExpression distanceExpr = null;
    private boolean keepSelectorGeometry = false;
    private boolean showAllTargets = false;

    private boolean validateSelector = true;
    private boolean validateTarget = true;
    /**
     * Cache of parsed target sets keyed by file name, '$' and set name. The inline set from the
     * configuration is stored with an empty file part, e.g. '$main', which is also the key
     * getTargetSet produces when the input row names no file.
     */
    private Hashtable targetSets = new Hashtable();  // targetsetfile+"$"+targetsetname

    /**
     * Reads the configuration once. Example: maxresult='0' with no minresult leaves minResults at
     * 1, so the constructor throws. A non-numeric maxresult or minresult throws
     * NumberFormatException from Integer.parseInt.
     */
    public SpatialQueryProcess(Node xmlConfig) throws Exception {

// ===========================================================================================
// 	<query name="municipal" class="com.vellatra.cbinfo.dataprocess.impl.squery.SpatialQueryProcess">
// 		   <selector .../>
// 		   <target ... />	    
// 		   <distance> 10 </distance>
// 	</query>
// ===========================================================================================
        queryname = XMLTools2.getAttribute(xmlConfig, NAME);
        Node optionsNode = XMLTools2.getNode(xmlConfig, OPTIONS);
        Node selectorNode = XMLTools2.getNode(xmlConfig, SELECTOR);
        Node targetSetNode = XMLTools2.getNode(xmlConfig, TARGETSET);

        globalSelectMethod = XMLTools2.getAttribute(optionsNode, METHOD);
        if (globalSelectMethod == null || globalSelectMethod.trim().equalsIgnoreCase("")) {
            globalSelectMethod = "common-interior-point";
        }
        expectedIntersectionMatrix = XMLTools2.getAttribute(optionsNode, MATRIX);

        String maxresultsStr = XMLTools2.getAttribute(optionsNode, MAXRESULT);
        String minresultsStr = XMLTools2.getAttribute(optionsNode, MINRESULT);
        String inverseStr = XMLTools2.getAttribute(optionsNode, INVERSE);
        String showAllTargetsStr = XMLTools2.getAttribute(optionsNode, SHOWALLTARGETS);
        String validateSelectorStr = XMLTools2.getAttribute(optionsNode, VALIDATESELECTOR);
        String validateTargetStr = XMLTools2.getAttribute(optionsNode, VALIDATETARGET);

        // Only the text 'true' (trimmed, any case) turns these flags on; any other value or a
        // missing attribute leaves them off.
        inverse = inverseStr != null && inverseStr.trim().equalsIgnoreCase("true");
        showAllTargets = showAllTargetsStr != null && showAllTargetsStr.trim().equalsIgnoreCase("true");

        if (maxresultsStr == null || maxresultsStr.trim().equalsIgnoreCase("")) {
            maxResults = Integer.MAX_VALUE;
        } else {
            maxResults = Integer.parseInt(maxresultsStr);

        }
        if (minresultsStr == null || minresultsStr.trim().equalsIgnoreCase("")) {
            // no min results
        } else {
            minResults = Integer.parseInt(minresultsStr);
        }
        if (minResults > maxResults) {
            throw new Exception("'Error in spatialquery '" + queryname + "'. 'minresult' can not be larger than 'maxresult'. minresult=" + minResults + ", maxresult=" + maxResults + ".");
        }

        String keepSelectorGeometryStr = XMLTools2.getAttribute(optionsNode, KEEPSELECTOR);
        if (keepSelectorGeometryStr != null && keepSelectorGeometryStr.trim().equalsIgnoreCase("true")) {
            keepSelectorGeometry = true;
        }

        String distanceStr = XMLTools2.getNodeValue(xmlConfig, DISTANCE);

        // An empty 'distance' element is treated like a missing one.
        if (distanceStr != null && !distanceStr.equals("")) {
            distanceExpr = new NumExpression(distanceStr);
        }

        if (validateSelectorStr != null && !validateSelectorStr.equals("")) {
            this.validateSelector = StringUtil.isTrue(validateSelectorStr);
        } else {	// Get global parameter
            // Used only when the option attribute is absent or empty; an explicit value is read
            // through StringUtil.isTrue.
            this.validateSelector = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.spatialquery.validateselector");
        }
        if (validateTargetStr != null && !validateTargetStr.equals("")) {
            this.validateTarget = StringUtil.isTrue(validateTargetStr);
        } else {	// Get global parameter
            this.validateTarget = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.spatialquery.validatetarget");
        }

        // A selector without its own SRS takes the global map SRS, which processTarget compares
        // with each target's SRS to decide on reprojection.
        selector = new Selector(selectorNode);
        if (selector.getSrs() == null) {
            selector.setSrs(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.map.srs"));
        }
        // An inline targetset element becomes the default set, used whenever the input row has no
        // 'targetset' column.
        if (targetSetNode != null) {
            defaultTargetSetName = XMLTools2.getAttribute(targetSetNode, NAME);
            cacheDefaultTargetSet(null, defaultTargetSetName, xmlConfig);

        }
    }

    /**
     * Calls remove during garbage collection; super.finalize still runs if remove throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            remove();
        } finally {
            super.finalize();
        }
    }

    /**
     * Closes the selector and drops the target-set cache by setting the fields to null, so execute
     * cannot be run on this instance afterwards.
     */
    @Override
    public void remove() throws Exception {
        if (selector != null) {
            selector.remove();
            selector = null;
        }

        if (targetSets != null) {
            targetSets.clear();
            targetSets = null;
        }
        globalSelectMethod = null;
        expectedIntersectionMatrix = null;
    }

    /**
     * Only the multi-argument execute is supported; this variant always throws.
     */
    @Override
    public Object execute(Object inputObj) throws Exception {
        throw new Exception("'Error in spatialquery '" + queryname + "'. Method 'Object execute (Object)' not supported for class '" + this.getClass().getName() + "'");
    }

    /**
     * inputObj must be a Row or null. Each save name is a session key and may be null to skip that
     * save. Returns {raw, formatted} composites, or null when async is true. A target failure is
     * rethrown wrapped with the target set, target number, name and presentation.
     */
    public PComposite[] execute(PCollection inputObj, ValueInterface defaultValues, String resultformat, CBInfoServerSession cbinfoSes, boolean async, String saveNameStatus,
            String saveNameSelectors, String saveNameRaw, String saveNameFormatted) throws Exception {

        if (inputObj != null && !inputObj.isRow()) {
            throw new Exception("'Error in spatialquery '" + queryname + "'. Only Row objects supported as input");

        }
        long startTime = System.currentTimeMillis();
        PresentationManager pm = GlobalRessources.getInstance().getPresentationManager();
        String presentationsDir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.presentations.dir");
        Row inputRow = null;
        if (inputObj != null) {
            inputRow = inputObj.toRow();
        }
        // Resolved before anything else, so a missing target set file or set name fails before any
        // selector data is read.
        TargetSet ts = getTargetSet(inputRow);
        HashSet<Integer> targetSetList = getTargetSetList(ts, inputRow);
        PComposite rawResult = new PComposite();
        PComposite formattedResult = new PComposite();

        double buffer = 0;
        if (distanceExpr != null) {
            // Evaluated here without a catch, so an expression error stops the query, unlike
            // getBufferWidth, which turns it into 0.
            buffer = distanceExpr.evaluate(new RowAdapter(inputRow));
        }

        RowList statusRL = null;
        // Status rows start as 'waiting', one per target whose condition holds, and are saved
        // before the selector is read.
        if (saveNameStatus != null) {
            statusRL = createStatusRowList(ts, inputRow);
            cbinfoSes.savePCollection(saveNameStatus, statusRL);
        }

        Iterator selectorIterator = null;
        RowList selectorRowList = null;

        boolean abort = false;
        boolean noError = true;
        try {
            DatasourceManager dm = cbinfoSes.getDatasourceManager();

            // When buffer is positive, the selector geometries come back from this call already
            // buffered.
            selectorIterator = getSelectorIterator(dm, inputRow, buffer);

            if (selectorIterator != null && selectorIterator.hasNext()) {

                // Reads every selector row into memory. Each target later gets its own
                // MEMSpatialIterator over this list, and the same list goes into the 'selectors'
                // output.
                selectorRowList = getRowList(selectorIterator, true, "selector");

                // Store selector list in session-scope
                if (saveNameSelectors != null) {
                    cbinfoSes.savePCollection(saveNameSelectors, selectorRowList);
                }
                // Rewinds the cached iterator, which the finally block later closes; its geometry
                // column name is reused for each per-target iterator.
                selectorIterator.reset();

                // ===================================================================
                // 		Start to loop inputs
                // ===================================================================
                Input target;
                PCollection[] targetResult;
                int resultCount = 0;
                PComposite rawTargetHits = null;
                PComposite formattedTargetHits = null;

                // In async mode, rawTargetHits and formattedTargetHits stay null, and target
                // results reach the caller only through the session saves.
                if (!async) {
                    if (resultformat.equals(RESULTFORMAT_2)) {
                        rawTargetHits = new PComposite(TARGETHITS);
                        formattedTargetHits = new PComposite(TARGETHITS);
                        rawResult.add(rawTargetHits);
                        formattedResult.add(formattedTargetHits);
                    } else { // Flat structure
                        rawTargetHits = rawResult;
                        formattedTargetHits = formattedResult;
                    }
                }

                // isAbortAndReset is polled before the first target and after each one, so an
                // abort takes effect between targets, never inside one.
                abort = cbinfoSes.isAbortAndReset();
                // n counts targets whose condition held, the same filter createStatusRowList used,
                // so statusRL row n belongs to the current target.
                int n = 0;

                for (int i = 0; ts != null && i < ts.getCount() && !abort; i++, abort = cbinfoSes.isAbortAndReset()) {
                    // Target-set limits replace the query limits only when they are zero or more.
                    int currentMaxResults = maxResults;
                    if (ts.getMaxResult() >= 0) {
                        currentMaxResults = ts.getMaxResult();
                    }
                    int currentMinResults = minResults;
                    if (ts.getMinResult() >= 0) {
                        currentMinResults = ts.getMinResult();
                    }
                    target = ts.getInput(i);
                    Row statusRow = null;

                    try {
                        String statusString = READY;		// Default status OK
                        String statusText = "";

                        if (target.conditionTrue(inputRow)) {

                            if (statusRL != null && n < statusRL.size()) {
                                statusRow = statusRL.row(n);
                                statusRow.column(STATUS).set(RUNNING);
                                cbinfoSes.savePCollection(saveNameStatus, statusRL);
                            }
                            n++;

                            // Remaining budget across targets, raised to the minimum. Example:
                            // maxResults 10, 8 rows already found and minResults 5 give 2, which
                            // is raised to 5. processTarget then lowers it to the target's own max
                            // or raises it to the target's own min.
                            int max = currentMaxResults - resultCount;
                            if (max < currentMinResults) {
                                // tricky to handle max result exceptions and min result errors
                                max = currentMinResults;
                            }
                            // With exactly one selector row, its columns are merged into inputRow,
                            // which the later condition checks, the bounding box and the target
                            // iterators then receive.
                            if (selectorRowList != null && selectorRowList.size() == 1) {
                                inputRow = Row.compose(selectorRowList.row(0), inputRow);
                            }

                            // A new iterator per target over the cached selector rows.
                            // processTarget may wrap it for reprojection, but the search iterator
                            // is told not to close it.
                            MEMSpatialIterator newSelectorIterator = new MEMSpatialIterator(selectorRowList, ((SpatialIterator) selectorIterator).getGeoColumn(), false);

                            PCollection targetResults[] = processTarget(i, targetSetList, max, newSelectorIterator, buffer, target, inputRow, defaultValues, dm, pm, presentationsDir);

                            // A null result means the target produced no rows, or was skipped,
                            // while showAllTargets is off. Nothing is recorded then, and the
                            // status row is still set to 'ready' with a row count of 0.
                            if (targetResults != null) {
                                targetResult = targetResults;

                                if (!async) {
                                    rawTargetHits.add(targetResult[RAW]);
                                    formattedTargetHits.add(targetResult[FORMATTED]);
                                }

                                int rawCount = 0;
                                int rawIdx = -1;
                                int formattedIdx = -1;

                                // resultCount counts raw rows only, and only raw rows reduce the
                                // budgets of later targets.
                                if (targetResult[RAW] != null) {
                                    if (saveNameRaw != null) {
                                        rawIdx = cbinfoSes.savePCollection(saveNameRaw, targetResult[RAW], true);
                                    }
                                    rawCount = targetResult[RAW].toRowList().size();
                                    resultCount += rawCount;
                                }
                                // Warning and error text are read from the formatted composite
                                // only when the formatted result is saved. The status then
                                // becomes, for example, 'skipped', 'maxresulterror' or
                                // 'queryerror', and the local references are dropped after saving.
                                if (targetResult[FORMATTED] != null && saveNameFormatted != null) {
                                    formattedIdx = cbinfoSes.savePCollection(saveNameFormatted, targetResult[FORMATTED], true);
                                    if (targetResult[FORMATTED].isPComposite()) {
                                        PCollection w = targetResult[FORMATTED].toPComposite().get(WARNING);
                                        if (w != null && w.isColumn()) {
                                            statusString = w.toColumn().toString();
                                            PCollection t = targetResult[FORMATTED].toPComposite().get(ERRORTEXT);
                                            if (t != null && t.isColumn()) {
                                                statusText = t.toColumn().toString();
                                            }
                                        }
                                    }
                                    targetResult[RAW] = null;
                                    targetResult[FORMATTED] = null;
                                    targetResult = null;
                                }
                                // rawIdx and formattedIdx are the positions returned by the
                                // session save, or -1 when that result was not saved.
                                if (statusRow != null) {
                                    statusRow.column(ROWCOUNT).set(rawCount);
                                    statusRow.column(RAWPOS).set(rawIdx);
                                    statusRow.column(FORMATTEDPOS).set(formattedIdx);
                                }
                            }
                        }
                        // Runs for every status row touched in this iteration, including targets
                        // with no hits.
                        if (statusRow != null) {
                            statusRow.column(STATUS).set(statusString);
                            statusRow.column(ERRORTEXT).set(statusText);
                            cbinfoSes.savePCollection(saveNameStatus, statusRL);
                        }
                    } catch (Exception e) {
                        // n has already been advanced past the failing target, so only the later
                        // waiting rows become 'cancelled'.
                        if (statusRow != null) {
                            statusRow.column(STATUS).set(QUERYERROR);
                            // Set all following entries that are waiting to cancelled
                            for (int h = n; h < statusRL.size(); h++) {
                                statusRL.row(h).column(STATUS).set(CANCELLED);
                            }
                            cbinfoSes.savePCollection(saveNameStatus, statusRL);
                        }
                        // Clearing noError keeps the finally block from attaching the selectors to
                        // the output.
                        noError = false;
                        String tsText = "targetset '" + ts.getTargetSetName() + "' ";
                        if (ts.getTargetSetFilename() != null) {
                            tsText += "in '" + ts.getTargetSetFilename() + "', ";
                        }
                        tsText += ", targetnumber " + (i + 1) + ", targetname '" + target.getName() + "', with presentation '" + target.getPresentationName() + "'";
                        // The wrapper keeps the original stack trace.
                        Exception newE = new Exception("Error in spatialquery '" + queryname + "', " + tsText + ". " + e);
                        newE.setStackTrace(e.getStackTrace());
                        throw newE;
                    }
                }
            }
        } finally {
            if (selectorIterator != null) {
                // Selectors are added only for format "2" and only after a run without error; the
                // same composite instance goes into both results.
                if (noError && resultformat.equals(RESULTFORMAT_2)) {
                    // add selectors to the output, marked by a 'selectors' root node

                    PComposite selectors = new PComposite(SELECTORS);
                    formattedResult.add(selectors);
                    rawResult.add(selectors);
                    selectors.add(selectorRowList);
                }

                selectorIterator.close();
                selectorIterator = null;
            }
            // Elapsed time is recorded in seconds, whether or not the run failed.
            GlobalRessources.getInstance().updateStat("stat.spatialquery", ((System.currentTimeMillis() - startTime) / 1000.0));
        }
        PComposite[] result = new PComposite[]{rawResult, formattedResult};

        if (statusRL != null) {
            // Targets never reached are still 'waiting' here; they become 'cancelled' after an
            // abort, otherwise 'skipped'. This also covers a run where the selector returned no
            // rows and the loop never started.
            String newWaitingStatus = abort ? CANCELLED : SKIPPED;

            // set WAITING records to cancelled when aborted, otherwise to skipped
            PredicateSelectRows select = new PredicateSelectRows(new Predicate("status='" + WAITING + "'"));
            Update update = new Update(select);
            update.addExpression(STATUS, new StringExpression("'" + newWaitingStatus + "'"));
            update.execute(statusRL);

            cbinfoSes.savePCollection(saveNameStatus, statusRL);
        }

        if (async) {
            return null;
        } else {
            return result;
        }
    }

    /**
     * The target set file and name come from the input row's 'targetsetfile' and 'targetset'
     * columns when present. Otherwise the file is empty and the name is the inline default's,
     * which makes the cache key match the one cacheDefaultTargetSet stored.
     */
    private TargetSet getTargetSet(Row inputRow) throws Exception {
        String targetsetFile = null;
        String targetsetName = null;

        // Find targetset
        if (inputRow != null && inputRow.columnExists(TARGETSETFILE)) {
            targetsetFile = inputRow.column(TARGETSETFILE).toString();
            targetsetFile = FileNames.replaceWrongSeparators(targetsetFile);
        } else {
            targetsetFile = "";
        }
        if (inputRow != null && inputRow.columnExists(TARGETSET)) {
            targetsetName = inputRow.column(TARGETSET).toString();
        } else {
            targetsetName = defaultTargetSetName;
        }

        TargetSet ts = getTargetSetFromCache(targetsetFile, targetsetName);
        return ts;
    }

    /**
     * Builds one row per target whose condition holds for the input row, with a one-based target
     * number, a row count of 0 and status 'waiting'. Targets without a name or display name are
     * labelled 'Target ' followed by the loop index.
     */
    private RowList createStatusRowList(TargetSet ts, Row inputRow) throws Exception {
        RowMetadata statusRm = new RowMetadata(0);
        statusRm.add(new ColumnMetadata(TARGETNUMBER, 3));
        statusRm.add(new ColumnMetadata(TARGETNAME, 5));
        statusRm.add(new ColumnMetadata(DISPLAYNAME, 5));
        statusRm.add(new ColumnMetadata(DESCRIPTION, 5));
        statusRm.add(new ColumnMetadata(ROWCOUNT, 3));
        statusRm.add(new ColumnMetadata(RAWPOS, 3));
        statusRm.add(new ColumnMetadata(FORMATTEDPOS, 3));
        statusRm.add(new ColumnMetadata(STATUS, 5));
        statusRm.add(new ColumnMetadata(ERRORTEXT, 5));
        RowList statusRL = statusRm.createRowList();

// Create a rowlist with all targets with a status = WAITING
        Input target;
        Row statusRow;
        for (int i = 0; ts != null && i < ts.getCount(); i++) {
            target = ts.getInput(i);

            if (target.conditionTrue(inputRow)) {
                statusRow = statusRL.createRow();

                statusRow.column(TARGETNUMBER).set(i + 1);
                if (target.getName() != null && !target.getName().equals("")) {
                    statusRow.column(TARGETNAME).set(target.getName());
                } else {
                    statusRow.column(TARGETNAME).set("Target " + i);
                }
                if (target.getDisplayName() != null && !target.getDisplayName().equals("")) {
                    statusRow.column(DISPLAYNAME).set(target.getDisplayName());
                } else {
                    statusRow.column(DISPLAYNAME).set("Target " + i);
                }
                statusRow.column(DESCRIPTION).set(target.getDescription());
                statusRow.column(ROWCOUNT).set(0);
                statusRow.column(STATUS).set(WAITING);
            }
        }
        return statusRL;
    }

    /**
     * Turns the comma-separated, one-based 'targetlist' column into zero-based indexes, ignoring
     * blank entries and numbers outside 1 to the target count. Example: '1, 3,,7' with five
     * targets gives {0, 2}. A non-numeric entry throws NumberFormatException. Returns null when
     * the column is missing or null, meaning every target runs.
     */
    private HashSet<Integer> getTargetSetList(TargetSet ts, Row inputRow) throws Exception {

        if (inputRow != null && inputRow.columnExists(TARGETLIST) && !inputRow.column(TARGETLIST).isNull()) {
            String targetList = inputRow.column(TARGETLIST).toString();
            String[] s = targetList.split(",");
            HashSet<Integer> targets = new HashSet<Integer>();
            int n;
            for (int i = 0; s != null && i < s.length; i++) {
                if (s[i] != null && !s[i].trim().equals("")) {
                    n = Integer.parseInt(s[i].trim()) - 1;
                    if (n >= 0 && n < ts.getCount()) {
                        targets.add(n);
                    }
                }
            }
            return targets;
        }
        return null;
    }

    /**
     * The inline set is stored with version -1 under '$' plus its name. getTargetSetFromCache uses
     * it without any document check because no file is named.
     */
    private void cacheDefaultTargetSet(String targetSetFilename, String targetSetName, Node xmlConfig) throws Exception {
        TargetSet ts = new TargetSet(targetSetFilename, targetSetName, xmlConfig);
        TargetSetInfo info = new TargetSetInfo(ts, -1);
        targetSets.put("$" + targetSetName, info);
    }

    /**
     * When no file is named, a cache hit is used as is. With a file, the hit is used only while
     * the document cache reports the same version. Otherwise the set is re-read from the first
     * targetset element with the matching name and stored again with the new version. With no file
     * and no cached entry, loading fails with a 'Can't load targetsetfile' error.
     */
    private TargetSet getTargetSetFromCache(String targetSetFile, String targetSetName) throws Exception {

        TargetSet ts = null;
        Document targetsetDoc = null;
        DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();

        TargetSetInfo info = (TargetSetInfo) targetSets.get(targetSetFile + "$" + targetSetName);

        if (targetSetFile != null && !targetSetFile.equals("")) {	// Document specified
            targetsetDoc = docCache.getDocument(targetSetFile);
        }

        if (info != null) {
            if (targetsetDoc != null) {	// File exists
                long version = docCache.getDocumentVersion(targetSetFile);
                if (version == info.getDocumentVersion()) {
                    ts = info.getTargetSet();
                }
            } else {	// May not be any file
                ts = info.getTargetSet();
            }
        }

        if (ts == null) {	// If not found in cache
            if (targetsetDoc == null) {
                throw new Exception("Error in spatialquery '" + queryname + ". Can't load targetsetfile '" + targetSetFile + "'");
            }

            // XPath lookup of the named set anywhere in the document.
            Node targetsetNode = XMLTools2.getNode(targetsetDoc, "//" + TARGETSET + "[@name='" + targetSetName + "']");
            if (targetsetNode == null) {
                throw new Exception("Error in spatialquery '" + queryname + ". Can't load targetset '" + targetSetName + "' from targetsetfile '" + targetSetFile + "'");
            }

            ts = new TargetSet(targetSetFile, targetSetName, targetsetNode);
            info = new TargetSetInfo(ts, docCache.getDocumentVersion(targetSetFile));
            // Save in cache
            targetSets.put(targetSetFile + "$" + targetSetName, info);
        }

        if (ts == null) {
            throw new Exception("Error in spatialquery '" + queryname + ". No 'targetsetfile' and/or 'targetsetname'");
        }
        return ts;
    }

    /**
     * Same distance evaluation as execute, but returns 0 when no distance is configured or the
     * expression fails.
     */
    public double getBufferWidth(Row inputRow) {
        if (distanceExpr == null) {
            return 0;
        }
        try {
            return distanceExpr.evaluate(new RowAdapter(inputRow));
        } catch (ExprException e) {
            return 0;
        }
    }

    public Selector getSelector() {
        return this.selector;
    }

    /**
     * Adds the query bounding box to the row via SpatialUtil. The box comes either from a static
     * extent or from the selector iterator's rows, widened by extentBuffer; negative values count
     * as 0.
     */
    private Row addBBoxToRow(Row row, SpatialIterator iter, String extent, double extentBuffer, String destSrs) throws Exception {
        SpatialUtil spatialUtil = new SpatialUtil();

        if (extentBuffer < 0) {
            extentBuffer = 0;
        }
        Envelope bbox = null;
        if (extent != null) { // Static extent
            String[] c = extent.split(" ");
            if (c == null || c.length != 4) {
                throw new Exception("Wrong format of the extent: '" + extent + "'. It must be 'x1 y1 x2 y2'");
            }
            // Regroups 'x1 y1 x2 y2' into the order 'x1 x2 y1 y2' for SpatialUtil; '0 10 100 200'
            // becomes '0 100 10 200'.
            String[] bboxes = {c[0] + " " + c[2] + " " + c[1] + " " + c[3]};

            bbox = spatialUtil.getBoundingBox(bboxes, extentBuffer);
        } else {
            bbox = spatialUtil.getBoundingBox(iter, extentBuffer);
        }
        row = spatialUtil.addBoundingBoxToRow(row, bbox);
        return row;
    }

    /**
     * Errors from the selector are wrapped with the query name. The result always supports reset,
     * because non-caching iterators are wrapped in a RowCacheIterator; execute relies on this to
     * read the rows twice.
     */
    private Iterator getSelectorIterator(DatasourceManager dm, Row inputRow, double buffer) throws Exception {

        Iterator selectorIterator = null;
        try {
            selectorIterator = selector.getIterator(inputRow, dm);

            if (!(selectorIterator instanceof CachingIterator)) {
                selectorIterator = new RowCacheIterator(selectorIterator);
            }
        } catch (Exception e) {
            Exception newE = new Exception("'Error in spatialquery '" + queryname + "'. Error getting output from the selector. " + e.getMessage(), e);
            newE.setStackTrace(e.getStackTrace());
            throw newE;
        }
        // Buffering rewrites the geometry column of each cached row in place and then rewinds; the
        // geometry column index is taken once, from the first row.
        if (buffer > 0) {
            int geoIdx = -1;
            while (selectorIterator.hasNext()) {
                Row r = (Row) selectorIterator.next();

                if (geoIdx < 0) {
                    geoIdx = r.getMetadata().columnIndex(((SpatialIterator) selectorIterator).getGeoColumn());
                }

                Geometry g = r.column(geoIdx).toGeometry();
                long start = 0;
                g = g.buffer(buffer, JTS_BUFFER_QUADRANT_SEGMENTS);
                r.column(geoIdx).set(g);
            }
            selectorIterator.reset();
        }
        return selectorIterator;
    }

    /**
     * Runs one target against the selector rows and returns {raw, formatted}, or null when there
     * is nothing to report. max arrives as the remaining budget computed in execute.
     */
    private PCollection[] processTarget(int targetNumber, HashSet<Integer> targetSetList, int max, Iterator selectorIterator, double buffer, Input target, Row inputRow,
            ValueInterface defaultValues, DatasourceManager dm, PresentationManager pm, String presentationsDir) throws Exception {
        DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();
        PCollection[] targetResult = null;
        SpatialSearchMultiIterator resultIterator = null;
        Iterator targetIterator = null;
        String presentationName = target.getPresentationName();

        String outputName = target.getOutputName();

        boolean useOutputName = (outputName != null && !outputName.trim().equals(""));

        try {
            String method = null;
            if (target.getMethod() != null && !target.getMethod().equals("")) {
                method = target.getMethod();
            } else {
                method = globalSelectMethod;
            }
            // Target limits then narrow or widen the budget. Example: a budget of 50 with a target
            // max of 20 becomes 20, and a target min of 30 would then raise it to 30.
            if (target.getMaxResult() < max) {
                max = target.getMaxResult();
            }
            if (target.getMinResult() > max) {
                max = target.getMinResult();
            }
            boolean error = false;
            boolean doTransform = false;
            // When both SRS are known and differ, the selector is reprojected into the target SRS
            // for the search, and the results are transformed back into the selector SRS further
            // down.
            if (target.getSrs() != null && selector.getSrs() != null && !target.getSrs().equalsIgnoreCase(selector.getSrs())) {
                doTransform = true;
                selectorIterator = new TransformerIterator((SpatialIterator) selectorIterator, selector.getSrs(), target.getSrs());
            }

            // The bounding box is taken from the possibly reprojected selector iterator, so it is
            // in the target's SRS when no static extent is set.
            inputRow = addBBoxToRow(inputRow, (SpatialIterator) selectorIterator, target.getExtent(), target.getExtentBuffer(), target.getSrs());

            targetIterator = target.getIterator(inputRow, dm);

            if (targetIterator == null) {
                throw new Exception("Error getting output from the target");
            }

            // The search combines the selector and target iterators using the method, the expected
            // intersection matrix, inverse, the row limit and the target's choice of raising an
            // error when that limit is exceeded.
            resultIterator = new SpatialSearchMultiIterator(selectorIterator, targetIterator, method, expectedIntersectionMatrix, inverse, max, target.getExceptionOnMaxResult(),
                    keepSelectorGeometry);

            resultIterator.setInputRow(inputRow);
            // A target's own validate setting overrides the query's; selector validation always
            // uses the query's setting.
            if (target.getValidateTarget() != null) {
                resultIterator.setValidateGeometry(validateSelector, target.getValidateTarget());
            } else {
                resultIterator.setValidateGeometry(validateSelector, validateTarget);
            }

            if (resultIterator != null && !error) {
                resultIterator.setCloseSelectorIteratoronExit(false);
                RowList rl = null;

                // Targets not listed in 'targetlist' are not searched, so rl stays null; with
                // showAllTargets they still appear, flagged 'skipped' for the presentation.
                boolean skipTarget = targetSetList != null && !targetSetList.contains(targetNumber);
                if (targetSetList == null || !skipTarget) {
                    Iterator iter = null;
                    if (doTransform) {
                        iter = new TransformerIterator(resultIterator, target.getSrs(), selector.getSrs());
                    } else {
                        iter = resultIterator;
                    }
                    rl = getRowList(iter, useOutputName, outputName);
                }
                // Read before close, since it reports whether the search stopped at the row limit.
                boolean maxResultError = resultIterator.isMaxResultError();
                if (resultIterator != null) {
                    resultIterator.close();
                    resultIterator = null;
                }
                // With showAllTargets off, a target with no rows produces no result at all,
                // because getRowList returns null for an empty search.
                if (showAllTargets || rl != null) {
                    targetResult = new PCollection[2];
                    targetResult[RAW] = rl;
                    if (presentationName != null && !presentationName.trim().equals("")) {
                        Properties extratext = new Properties();
                        extratext.put(TARGETNAME, target.getName());
                        extratext.put(TARGETNUMBER, "" + (targetNumber + 1));
                        extratext.put(TARGETDISPLAYNAME, target.getDisplayName());
                        extratext.put(TARGETDESCRIPTION, target.getDescription());
                        // 'skipped' takes precedence over 'maxresulterror'; with neither, no
                        // warning is passed to the presentation.
                        if (skipTarget) {
                            extratext.put(WARNING, SKIPPED);
                        } else if (maxResultError) {
                            extratext.put(WARNING, MAXRESULTERROR);
                        }
                        PCollection pcol = format(rl, defaultValues, extratext, pm, presentationName, useOutputName, outputName, presentationsDir, docCache);
                        targetResult[FORMATTED] = pcol;
                    } else {
                        // No presentation specified
                        targetResult[FORMATTED] = rl;
                    }
                    rl = null;
                }
            }

        } catch (Exception e) {
            // With exceptionOnError, the failure propagates and ends the whole query in execute.
            // Otherwise it becomes a result with no raw rows and a 'queryerror' warning, formatted
            // only when a presentation is named.
            String msg = (e.getMessage() == null ? e.toString() : e.getMessage());
            String errorText = "Target=" + target.getName() + ", presentation=" + target.getPresentationName() + ". " + msg;

            if (target.getExceptionOnError()) {
                ServerLog.logInfo(this, "execute", "Error executing spatial query", errorText, e);
                logger.error(errorText);
                Exception e2 = new Exception("Error executing SpatialQuery. " + errorText, e);
                e2.setStackTrace(e.getStackTrace());
                throw e2;
            } else {
                targetResult = new PCollection[2];
                targetResult[RAW] = null;
                Properties extratext = new Properties();
                extratext.put(TARGETNAME, target.getName());
                extratext.put(TARGETNUMBER, "" + (targetNumber + 1));
                extratext.put(WARNING, QUERYERROR);
                extratext.put(ERRORTEXT, msg);
                logger.error(e);
                ServerLog.logInfo(this, "execute", "Error executing spatial query", errorText, e);
                if (presentationName != null && !presentationName.trim().equals("")) {
                    targetResult[FORMATTED] = format(null, defaultValues, extratext, pm, presentationName, useOutputName, outputName, presentationsDir, docCache);
                }
                return targetResult;
            }
        } finally {
            // The search and target iterators are closed on every path.
            if (resultIterator != null) {
                resultIterator.close();
                resultIterator = null;
            }
            if (targetIterator != null) {
                targetIterator.close();
                targetIterator = null;
            }
        }
        return targetResult;
    }

    /**
     * Formats the rows through the named presentation, passing target details and warnings as
     * extra text; rl is null for a failed target. Presentation failures are rethrown with the
     * presentation name.
     */
    private PCollection format(RowList rl, ValueInterface defaultValues, Properties extratext, PresentationManager pm, String presentationName, boolean useOutputName, String outputName,
            String presentationsDir, DocumentCache docCache) throws Exception {
        try {
            PCollection pcol = getPresentation(presentationName, pm, presentationsDir, docCache).format(rl, defaultValues, extratext);
            if (useOutputName) {
                pcol.setName(outputName);
            }
            return pcol;
        } catch (Exception e) {
            Exception newE = new Exception("Error in presentation '" + presentationName + "'. " + e.getMessage(), e);
            newE.setStackTrace(e.getStackTrace());
            throw newE;
        }
    }

    /**
     * Drains the iterator into a row list created from the first row's metadata, and returns null
     * rather than an empty list when there are no rows. With useOutputName, both the list and each
     * row are given outputName.
     */
    private RowList getRowList(Iterator resultIterator, boolean useOutputName, String outputName) throws Exception {
        RowList rl = null;
        Row r;

        while (resultIterator.hasNext()) {
            r = (Row) resultIterator.next();
            if (rl == null) {
                rl = r.getMetadata().createRowList();
                if (useOutputName) {
                    rl.setName(outputName);
                }
            }
            if (useOutputName) {
                r.setName(outputName);
            }
            rl.add(r);
        }
        return rl;
    }

    /**
     * Presentations are looked up by name in the presentations directory through the shared
     * document cache.
     */
    private Presentation getPresentation(String name, PresentationManager pm, String presentationsDir, DocumentCache docCache) throws Exception {
        return pm.getPresentation(name, presentationsDir, docCache);
    }

    /**
     * Pairs a parsed target set with the document version it was read from; -1 marks the inline
     * set, whose version is never compared.
     */
    private class TargetSetInfo {

        private TargetSet targetSet = null;
        private long documentVersion = -1;

        public TargetSetInfo(TargetSet targetSet, long documentVersion) {
            this.targetSet = targetSet;
            this.documentVersion = documentVersion;
        }

        public TargetSet getTargetSet() {
            return this.targetSet;
        }

        public long getDocumentVersion() {
            return this.documentVersion;
        }
    }
}
