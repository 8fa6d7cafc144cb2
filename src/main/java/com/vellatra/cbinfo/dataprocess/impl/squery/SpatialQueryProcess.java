/*
 * Runs a configured spatial query: selector rows from a datasource, optionally buffered by a
 * distance expression, are matched spatially against each target of a target set, and each
 * target's hits are formatted through its presentation. The constructor reads the options and the
 * selector from XML and caches the default target set. execute resolves the target set per call
 * through a cache keyed by file and name, which is rebuilt when the file's document version
 * changes. It then walks the targets in order, calling processTarget for each with a fresh
 * in-memory iterator over the same selector rows, and collects raw and formatted results in memory
 * or saves them, with per-target status rows, into the session. remove() clears the selector and
 * the cache, so it belongs after the last execute.
 */
package com.vellatra.cbinfo.dataprocess.impl.squery;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.RowCacheIterator;
import com.vellatra.cbinfo.datasource.iterators.SpatialSearchMultiIterator;
import com.vellatra.cbinfo.datasource.presentation.Presentation;
import com.vellatra.cbinfo.datasource.presentation.PresentationManager;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.user.UserProfile;
import com.vellatra.cbinfo.user.UserProfileManager;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.ArrayAdapter;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.Column;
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

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * @memo Spatial query implementation
 */
public class SpatialQueryProcess implements com.vellatra.cbinfo.dataprocess.interfaces.Process
{
    private final static JdafLogger logger = new JdafLogger(SpatialQueryProcess.class);

    /**
     * Input column that, together with layers, turns on adding user themes as targets; the same
     * string is the module name addUserTargets checks for.
     */
    private final static String USERTHEMES = "userthemes";

    /**
     * Input column with the layer list: addUserTargets splits it to find user themes, each
     * target's input copy gets the background layers in it, and target conditions see it as an
     * empty string by default.
     */
    private final static String LAYERS = "layers";

    /**
     * Input column whose non-empty value replaces the srs argument of execute; processTarget also
     * adds a column of this name with the selector SRS when the target uses a different SRS.
     */
    private final static String SRS = "srs";
    
    /**
     * Background layers value used when the input row has no backgroundlayers column.
     */
    private final static String DEFAULT = "default";

    /**
     * Input column; when true in a target's input copy, map, legend and scale bar strings are
     * generated for that target.
     */
    private final static String INCLUDEMAPS = "includemaps";

    /**
     * Input column whose value replaces layers in each target's input copy.
     */
    private final static String BACKGROUNDLAYERS = "backgroundlayers";
    
    /**
     * Formatted-result column that receives the map part; processTarget presets it to an empty
     * string in the presentation's extra text.
     */
    private final static String TARGETMAP = "targetmap";

    /**
     * Formatted-result column that receives the legend part, preset to an empty string like the
     * map.
     */
    private final static String TARGETMAPLEGEND = "targetmaplegend";

    /**
     * Formatted-result column that receives the scale bar part, preset to an empty string like the
     * map.
     */
    private final static String TARGETMAPSCALEBAR = "targetmapscalebar";

    /**
     * Warning value to indicate that the targetresultrows were to many and MaxResults were used.
     */
    private final static String MAXRESULTERROR = "maxresulterror";

    /**
     * Status value to indicate that the targetcondition was not met.
     */
    private final static String SKIPPED = "skipped";

    /**
     * Fill into the errortext
     */
    private final static String ERRORTEXT = "errortext";

    /**
     * Status to indicate that a error occured during the selection from the target.
     */
    private final static String QUERYERROR = "queryerror";

    /**
     * To indicate a minor error.
     */
    private final static String WARNING = "warning";

    /**
     * Status to indicate that the target is waiting to be executed.
     */
    private final static String WAITING = "waiting";

    /**
     * Status to indicate that the query is running.
     */
    private final static String RUNNING = "running";

    /**
     * Status to indicate that the query is ready.
     */
    private final static String READY = "ready";

    /**
     * Status to indicate that the query was cancelled.
     */
    private final static String CANCELLED = "cancelled";

    /**
     * Used in the status table to indicate the status of the current target.
     */
    private final static String STATUS = "status";

    /**
     * Status column holding the number of raw rows a target returned, 0 until set.
     */
    private final static String ROWCOUNT = "rowcount";

    /**
     * Status column holding the position savePCollection returned for the raw result, or -1 when
     * the raw result was not saved.
     */
    private final static String RAWPOS = "rawpos";
    
	/**
	 * Status column holding the position savePCollection returned for the formatted result, or -1
	 * when it was not saved.
	 */
	private final static String FORMATTEDPOS = "formattedpos";

	/**
     * <b>description</b> in targets, selection, targetset, selector
     */
    private final static String DESCRIPTION = "description";

    /**
     * <b>targetnumber</b> in status table and in the suplied presentation.
     */
    private final static String TARGETNUMBER = "targetnumber";

    /**
     * <b>targetname</b> in status table and in the suplied presentation.
     */
    private final static String TARGETNAME = "targetname";

    /**
     * <b>targetdisplayname</b> in suplied presentation only.
     */
    private final static String TARGETDISPLAYNAME = "targetdisplayname";

    /**
     * <b>targetdescription</b> in suplied presentation only.
     */
    private final static String TARGETDESCRIPTION = "targetdescription";

    /**
     * Used in targets, selector, targetset
     */
    private final static String NAME = "name";

    /**
     * displayname in status table only
     */
    private final static String DISPLAYNAME = "displayname";

    /**
     * Buffer or distance
     */
    private final static String DISTANCE = "distance";

    /**
     * If true, the selectors geometry is returned.
     */
    private final static String KEEPSELECTOR = "keepselector";

    /**
     * Indicate is that all targets should be returned also there is no datarow found.
     */
    private final static String SHOWALLTARGETS = "showalltargets";

    /**
     * Option; only the text true, ignoring case and surrounding spaces, turns it on.
     */
    private final static String INVERSE = "inverse";

    /**
     * Indicate the minimum result before maxresult is used.
     */
    private final static String MINRESULT = "minresult";

    /**
     * Option; absent or blank means Integer.MAX_VALUE, so only target-set and target limits apply.
     */
    private final static String MAXRESULT = "maxresult";

    /**
     * Intersection matrix
     */
    private final static String MATRIX = "matrix";

    /**
     * Spatial select method
     */
    private final static String METHOD = "method";
    
    /**
     * Validate the selector
     */
    private final static String VALIDATESELECTOR = "validateselector";
    
    /**
     * Validate the target
     */
    private final static String VALIDATETARGET = "validatetarget";

    /**
     * Input column; when true, target conditions are not checked, so every target gets a status
     * row and is executed.
     */
    private final static String IGNORECONDITION = "ignorecondition";

    /**
     * Result format in which each target's raw and formatted collections are added straight into
     * the two returned composites.
     */
    public final static String RESULTFORMAT_1 = "1";

    /**
     * Result format in which target results go into a targethits composite and the selector rows
     * into a selectors composite, both inside each returned composite.
     */
    public final static String RESULTFORMAT_2 = "2";

    private final static String OPTIONS = "options";

    private final static String TARGETSET = "targetset";

    /**
     * Input column naming a target set file; its separators are normalised before it becomes part
     * of the cache key.
     */
    private final static String TARGETSETFILE = "targetsetfile";

    private final static String SELECTOR = "selector";

    private final static String SELECTORS = "selectors";

    private final static String TARGETHITS = "targethits";

    /**
     * Input column with a comma-separated list of 1-based target numbers to run; see
     * getTargetSetList.
     */
    private final static String TARGETLIST = "targetlist";

    /**
     * Suffix of the session collection that holds the selector rows without buffer, saved next to
     * the buffered ones.
     */
    private final static String _NOBUFFER = "_nobuffer";

    /**
     * To debug this class
     */
    public static final boolean DEBUG = false;

    /**
     * Index in result array for raw PCollection
     */
    public static final int RAW = 0;

    /**
     * Index in result array for formatted PCollection
     */
    public static final int FORMATTED = 1;

    /**
     * Index in result array for warning information
     */
    public static final int WARNINGIX = 2;

    /**
     * Number of segments in a quadrant for buffering in JTS
     */
    public final static int JTS_BUFFER_QUADRANT_SEGMENTS = 8;

    /**
     * Name of the spatialquery
     */
    private String queryname = null;

    /**
     * Built from the selector config node; supplies the selector iterator and the default selector
     * SRS, which falls back to cbinfo.map.srs.
     */
    private Selector selector = null;

    /**
     * Targets
     */
    private String defaultTargetSetName = null;

    /**
     * Spatial select method
     */
    private String globalSelectMethod = null;

    /**
     * Expected result afer spatial select:
     */
    private String expectedIntersectionMatrix = null;

    /**
     * Max result
     */
    private int maxResults = -1;

    /**
     * Minimal result
     */
    private int minResults = 1;

    /**
     * Passed unchanged as the inverse flag to every SpatialSearchMultiIterator.
     */
    private boolean inverse = false;

    /**
     * Numeric expression from the distance node, evaluated against each input row to give the
     * selector buffer; null means no buffering.
     */
    private NumExpression distanceExpr = null;

    /**
     * Passed to every SpatialSearchMultiIterator; set only when the keepselector option is true.
     */
    private boolean keepSelectorGeometry = false;

    /**
     * When true, processTarget formats a target even if it returned no rows; otherwise such a
     * target yields no raw or formatted result.
     */
    private boolean showAllTargets = false;

    /**
     * Validate selector geometry
     */
    private boolean validateSelector = true;

    /**
     * Validate target geometry
     */
    private boolean validateTarget = true;

    /**
     * Cache of TargetSetInfo objects
     */
    private Hashtable targetSets = new Hashtable();

    /**
     * @param xmlConfig Configuration node of the spatialquery
     * @throws Exception Error
     * @memo Creates a SpatialQueryProcess from the config
     */
    public SpatialQueryProcess(Node xmlConfig) throws Exception
    {
        // The query name appears in every error message this class builds.
        queryname = XMLTools2.getAttribute(xmlConfig, NAME);

        // The options, selector and targetset nodes are children of the query config; the options
        // node supplies every tuning attribute read below.
        Node optionsNode = XMLTools2.getNode(xmlConfig, OPTIONS);

        Node selectorNode = XMLTools2.getNode(xmlConfig, SELECTOR);

        Node targetSetNode = XMLTools2.getNode(xmlConfig, TARGETSET);

        globalSelectMethod = XMLTools2.getAttribute(optionsNode, METHOD);

        // A missing or blank method falls back to common-interior-point; a target's own method
        // still overrides this in processTarget.
        if (globalSelectMethod == null || globalSelectMethod.trim().equalsIgnoreCase(""))
        {
            globalSelectMethod = "common-interior-point";
        }

        expectedIntersectionMatrix = XMLTools2.getAttribute(optionsNode, MATRIX);

        String maxresultsStr = XMLTools2.getAttribute(optionsNode, MAXRESULT);

        String minresultsStr = XMLTools2.getAttribute(optionsNode, MINRESULT);

        String inverseStr = XMLTools2.getAttribute(optionsNode, INVERSE);

        String showAllTargetsStr = XMLTools2.getAttribute(optionsNode, SHOWALLTARGETS);

        String validateSelectorStr = XMLTools2.getAttribute(optionsNode, VALIDATESELECTOR);

        String validateTargetStr = XMLTools2.getAttribute(optionsNode, VALIDATETARGET);

        inverse = inverseStr != null && inverseStr.trim().equalsIgnoreCase("true");

        showAllTargets = showAllTargetsStr != null && showAllTargetsStr.trim().equalsIgnoreCase("true");

        // Absent or blank maxresult leaves the result unlimited as Integer.MAX_VALUE; a value that
        // is not an integer makes parseInt throw and the query cannot be built.
        if (maxresultsStr != null && !maxresultsStr.trim().equalsIgnoreCase(""))
        {
            maxResults = Integer.parseInt(maxresultsStr);
        }
        else
        {
            maxResults = Integer.MAX_VALUE;
        }

        // Without minresult the default of 1 stays.
        if (minresultsStr != null && !minresultsStr.trim().equalsIgnoreCase(""))
        {
            minResults = Integer.parseInt(minresultsStr);
        }

        // Example: minresult 5 without maxresult passes because maxResults is Integer.MAX_VALUE,
        // while minresult 5 with maxresult 3 throws here.
        if (minResults > maxResults)
        {
            throw new Exception("'Error in spatialquery '" + queryname
                    + "'. 'minresult' can not be larger than 'maxresult'. minresult=" + minResults + ", maxresult="
                    + maxResults + ".");
        }

        String keepSelectorGeometryStr = XMLTools2.getAttribute(optionsNode, KEEPSELECTOR);

        if (keepSelectorGeometryStr != null && keepSelectorGeometryStr.trim().equalsIgnoreCase("true"))
        {
            keepSelectorGeometry = true;
        }

        // The distance is read from the distance node's value, not from an options attribute, and
        // kept as an expression so each input row can yield a different buffer.
        String distanceStr = XMLTools2.getNodeValue(xmlConfig, "distance");

        if (distanceStr != null && !distanceStr.equals(""))
        {
            distanceExpr = new NumExpression(distanceStr);
        }

        // An explicit attribute wins; otherwise the global cbinfo.spatialquery.validateselector
        // parameter decides.
        if (validateSelectorStr != null && !validateSelectorStr.equals(""))
        {
            validateSelector = StringUtil.isTrue(validateSelectorStr);
        }
        else
        {
            validateSelector = GlobalRessources.getInstance().getCBInfoParam()
                    .getLocalBooleanValue("cbinfo.spatialquery.validateselector");
        }

        // Same rule as for the selector, using cbinfo.spatialquery.validatetarget.
        if (validateTargetStr != null && !validateTargetStr.equals(""))
        {
            validateTarget = StringUtil.isTrue(validateTargetStr);
        }
        else
        {
            validateTarget = GlobalRessources.getInstance().getCBInfoParam()
                    .getLocalBooleanValue("cbinfo.spatialquery.validatetarget");
        }

        // Selector
        selector = new Selector(selectorNode);

        // The SRS is asked for without a datasource manager here; only when the selector yields
        // none is the global map SRS set.
        if (selector.getSrs(null) == null)
        {
            // Set default SRS
            selector.setSrs(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.map.srs"));
        }

        // Only a config with a targetset node gets a default target set. It is cached under "$"
        // plus its name, which is the key getTargetSetFromCache builds when the input names no
        // targetset file, because that file name is then the empty string.
        if (targetSetNode != null)
        {
            defaultTargetSetName = XMLTools2.getAttribute(targetSetNode, NAME);

            cacheDefaultTargetSet(null, defaultTargetSetName,
                    xmlConfig);
        }
    }

    /**
     * Removes all child objects
     */
    protected void finalize() throws Throwable
    {
        try
        {
            // remove() checks each field for null, so running it here after an explicit remove()
            // does nothing further.
            remove();
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * Removes all child objects
     */
    public void remove() throws Exception
    {
        // Selector
        if (selector != null)
        {
            // The selector releases its own resources before the reference is dropped.
            selector.remove();
            selector = null;
        }

        // Targets
        if (targetSets != null)
        {
            // Clearing drops the cached target sets; the cache reference itself is then nulled.
            targetSets.clear();

            targetSets = null;
        }

        globalSelectMethod = null;

        expectedIntersectionMatrix = null;
    }

    /**
     * @param inputObj Input object
     * @return Nothing, always throws
     * @throws Exception Error
     * @memo Not supported
     */
    public Object execute(Object inputObj) throws Exception
    {
        // Only the overload taking a PCollection input and session parameters runs the query.
        throw new Exception("'Error in spatialquery '" + queryname
                + "'. Method 'Object execute (Object)' not supported for class '" + getClass().getName() + "'");
    }

    /**
     * @param inputObj Input Row
     * @param defaultValues Default values
     * @param cbinfoSes Needed for saving the intermediate results
     * @return Raw and formatted result, null if async
     * @throws Exception Error
     * @memo Returns the result of this spatialquery
     */
    public PComposite[] execute(PCollection inputObj, ValueInterface defaultValues, String srs, String resultformat,
            CBInfoServerSession cbinfoSes, boolean async, String saveNameStatus, String saveNameSelectors,
            String saveNameRaw, String saveNameFormatted, String conditionBehavior, boolean includeGeometry)
    throws Exception
    {
        // Ensures that input is only a Row
        if (inputObj != null && !inputObj.isRow())
        {
            // A null input passes this check; any other non-Row collection is rejected.
            throw new Exception("'Error in spatialquery '" + queryname + "'. Only Row objects supported as input");
        }

        // Start time for the stat.spatialquery statistic updated in the finally block.
        long startTime = System.currentTimeMillis();

        PresentationManager pm = GlobalRessources.getInstance().getPresentationManager();
        // The presentations directory is used both to load presentations and, on target errors, to
        // check that a presentation file exists.
        String presentationsDir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.presentations.dir");

        Row inputRow = null;

        if (inputObj != null)
        {
            inputRow = inputObj.toRow();
        }

        // The target set comes from the input's targetsetfile and targetset columns, or else from
        // the configured default, through the version-checked cache.
        TargetSetInterface ts = getTargetSet(inputRow);

        // With userthemes true and a layers column, the target set is wrapped for the session's
        // user, and user themes found in layers are appended as extra targets.
        if (inputRow.columnExists(USERTHEMES) && StringUtil.isTrue(inputRow.column(USERTHEMES).toString())
                && inputRow.columnExists(LAYERS))
        {
            ts = new TargetSetUser(ts, cbinfoSes.getPrincipal().getShortId());

            addUserTargets(cbinfoSes, (TargetSetUser) ts, inputRow.column(LAYERS).toString());
        }

        // Null here means every target runs; a set restricts running to the listed 0-based
        // indexes.
        HashSet<Integer> targetSetList = getTargetSetList(ts, inputRow);

        PComposite rawResult = new PComposite();

        PComposite formattedResult = new PComposite();

        boolean ignoreCondition = false;

        // ignorecondition applies both to building the status rows and to the per-target condition
        // check below.
        if (inputRow != null && inputRow.columnExists(IGNORECONDITION))
        {
            ignoreCondition = StringUtil.isTrue(inputRow.column(IGNORECONDITION).toString());
        }
        
        // Each target's input copy later gets this value as its layers; without a backgroundlayers
        // column the literal default is used.
        String backgroundLayers = inputRow.columnExists(BACKGROUNDLAYERS) ? inputRow.column(BACKGROUNDLAYERS).toString() : DEFAULT ;

        // A non-empty srs column in the input overrides the srs argument for all targets.
        if (inputRow.columnExists(SRS) && !inputRow.column(SRS).toString().equals(""))
        {
            srs = inputRow.column(SRS).toString();
        }

        double buffer = 0;

        // The buffer is evaluated once per call from the input row and applied to every selector
        // geometry; 0 means no buffering.
        if (distanceExpr != null)
        {
            buffer = distanceExpr.evaluate(new RowAdapter(inputRow));
        }

        /*
         * Nur wenn spatialquery im active mode gestartet wird. Es wird ein RowList über alle Targets angelegt.
         */
        RowList statusRL = null;
        // Only with a status save name is a status list built: one WAITING row per target whose
        // condition holds. It is saved to the session and saved again after every status change,
        // so the session always holds the current progress.
        if (saveNameStatus != null)
        {
            statusRL = createStatusRowList(ts, inputRow, ignoreCondition);
            
            cbinfoSes.savePCollection(saveNameStatus, statusRL);
        }

        Iterator selectorIterator = null;

        RowList selectorRowList = null;

        boolean abort = false;

        boolean noError = true;

        try
        {
            DatasourceManager dm = cbinfoSes.getDatasourceManager();

            // The selector iterator caches its rows and, when buffer is non-zero, already carries
            // buffered geometries.
            selectorIterator = getSelectorIterator(dm, inputRow, buffer);

            // Without selector rows no target runs; the WAITING rows are then set to SKIPPED after
            // the loop, and empty composites are returned.
            if (selectorIterator != null && selectorIterator.hasNext())
            {
                // Jetzt selektierte Selektoren in RowList ablegen.
                selectorRowList = getRowList(selectorIterator, true, SELECTOR);

                // The selector rows are saved twice: under the given name with buffered
                // geometries, and under the name plus _nobuffer without buffer. With buffer 0 both
                // names get the same list; otherwise the selector is queried again with buffer 0.
                if (saveNameSelectors != null)
                {
                    cbinfoSes.savePCollection(saveNameSelectors, selectorRowList);

                    if (buffer != 0)
                    {
                        cbinfoSes.savePCollection(saveNameSelectors + _NOBUFFER, getRowList(getSelectorIterator(dm,
                                inputRow, 0.0), true, SELECTOR));
                    }
                    else
                    {
                        cbinfoSes.savePCollection(saveNameSelectors + _NOBUFFER, selectorRowList);
                    }
                }

                // getRowList consumed the iterator, so it is rewound; later its geo column is read
                // through the SpatialIterator cast.
                selectorIterator.reset();

                // Raw rows counted across all targets so far; this count shrinks the limit passed
                // to later targets.
                int resultCount = 0;

                PComposite rawTargetHits = null;

                PComposite formattedTargetHits = null;

                // In async mode nothing is collected in memory: results reach the caller only
                // through the session save names, and the method returns null.
                if (!async)
                {
                    // Format 2 nests the hits in new targethits composites; format 1 makes the hit
                    // composites the returned ones.
                    if (resultformat.equals(RESULTFORMAT_2))
                    {
                        rawTargetHits = new PComposite(TARGETHITS);

                        formattedTargetHits = new PComposite(TARGETHITS);

                        rawResult.add(rawTargetHits);

                        formattedResult.add(formattedTargetHits);
                    }
                    else
                    {
                        rawTargetHits = rawResult;

                        formattedTargetHits = formattedResult;
                    }
                }

                // Abort-Handler testen
                abort = cbinfoSes.isAbortAndReset();

                // Number of executed targets
                int n = 0;

                // The abort flag is read before the first target and again in the loop update
                // after each one, so a target already running is finished before the loop stops.
                for (int i = 0; ts != null && i < ts.getCount() && !abort; i++, abort = cbinfoSes.isAbortAndReset())
                {
                    // The target set's own maxresult and minresult replace the query options when
                    // they are 0 or more.
                    int currentMaxResults = maxResults;

                    if (ts.getMaxResult() >= 0)
                    {
                        currentMaxResults = ts.getMaxResult();
                    }

                    int currentMinResults = minResults;

                    if (ts.getMinResult() >= 0)
                    {
                        currentMinResults = ts.getMinResult();
                    }

                    Input target = ts.getInput(i);

                    Row statusRow = null;

                    try
                    {
                        String statusString = READY; // Default
                        String statusText = ""; // Default

                        // Status rows exist only for targets whose condition held when the list
                        // was built, so a target is looked up by its 1-based targetnumber and may
                        // have none. Once n reaches the list size, no further lookups are made.
                        if (statusRL != null && n < statusRL.size())
                        {
                            // existiert nur im active mode
                            PredicateSelectRows sel = new PredicateSelectRows(new Predicate("targetnumber=" + (i + 1)));

                            RowList res = sel.execute(statusRL).toRowList();

                            if (res != null && res.size() > 0)
                            {
                                statusRow = res.row(0);
                            }
                        }
                        else
                        {
                            int aaa = 1;
                        }

                        // Conditions see the input row plus a layers value that defaults to the
                        // empty string.
                        ValueInterface cond = addDefaultValuesForTargetCondition(new RowAdapter(inputRow));

                        // A skipped target produces no results, and its status row, if any, is set
                        // to SKIPPED below.
                        if (!ignoreCondition && !target.conditionTrue(cond))
                        {
                            statusString = SKIPPED;
                        }
                        else
                        {
                            if (statusRow != null)
                            {
                                // jetzt hochsetzen
                                statusRow.column(STATUS).set(RUNNING);

                                // Saving before the target runs lets the session show RUNNING
                                // while processTarget works.
                                cbinfoSes.savePCollection(saveNameStatus, statusRL);
                            }
                            
                            // n counts executed targets; the error handler below starts cancelling
                            // status rows at this count.
                            n++;

                            // Each target gets its own copy, so the layers value, the composed
                            // selector columns, the bounding box and the srs column added later
                            // never reach the next target or the caller's row.
                            Row inputRow2 = inputRow.copy().toRow();

                            if (inputRow2.columnExists(LAYERS))
                            {
                                inputRow2.column(LAYERS).set(backgroundLayers);
                            }

                            // Remaining budget: with currentMaxResults 100 and 95 rows from
                            // earlier targets, max is 5; with currentMinResults 10 it is raised to
                            // 10, so a target always gets at least the minimum.
                            int max = currentMaxResults - resultCount;

                            if (max < currentMinResults)
                            {
                                max = currentMinResults;
                            }

                            if (selectorRowList != null && selectorRowList.size() == 1)
                            {
                                // wenn man den übergibt, dann gehen auch seine Eigenschaften an die Targets über.
                                inputRow2 = Row.compose(selectorRowList.row(0), inputRow2);
                            }

                            // A new in-memory iterator over the same selector rows is built for
                            // each target, because the search iterator consumes it; it reuses the
                            // geo column of the original selector iterator.
                            MEMSpatialIterator newSelectorIterator = new MEMSpatialIterator(selectorRowList,
                                    ((SpatialIterator) selectorIterator).getGeoColumn(), false);

                            // processTarget either throws, when the target is set to throw on
                            // error, or returns three slots: raw rows or an error column, the
                            // formatted result, and a warning.
                            PCollection[] targetResult = processTarget(i, targetSetList, max, newSelectorIterator, target, inputRow2,
                                    defaultValues, dm, pm, presentationsDir, srs, conditionBehavior, includeGeometry);

                            if (targetResult != null)
                            {
                                if (!async)
                                {
                                    rawTargetHits.add(targetResult[RAW]);
                                    formattedTargetHits.add(targetResult[FORMATTED]);
                                }

                                int rawCount = 0;

                                int rawIdx = -1;

                                int formattedIdx = -1;

                                if (targetResult[RAW] != null)
                                {
                                    // processTarget reports a caught failure as a Column named
                                    // error holding the message; it becomes QUERYERROR with that
                                    // text in the status row.
                                    if (targetResult[RAW] instanceof Column
                                            && ((Column) targetResult[RAW]).getName().equalsIgnoreCase("error"))
                                    {
                                        statusString = QUERYERROR;

                                        statusText = ((Column) targetResult[RAW]).toString();
                                    }
                                    else
                                    {
                                        if (saveNameRaw != null)
                                        {
                                            // The returned position goes to rawpos and is the
                                            // collection index createTargetMapAndLegend queries;
                                            // it stays -1 when no raw save name is given.
                                            rawIdx = cbinfoSes.savePCollection(saveNameRaw, targetResult[RAW], true);
                                        }

                                        rawCount = targetResult[RAW].toRowList().size();

                                        // resultCount feeds the remaining budget of later targets.
                                        resultCount += rawCount;
                                    }
                                }

                                // Maps are built only when there are both raw hits and a formatted
                                // result; a failure here is logged as a warning and the target
                                // still counts as ready.
                                if (targetResult[FORMATTED] != null && targetResult[RAW] != null)
                                {
                                    String[] s = null;
                                    try
                                    {
                                        // Check param if Maps are needed
                                        if (inputRow2.columnExists(INCLUDEMAPS)
                                                && StringUtil.isTrue(inputRow2.column(INCLUDEMAPS).toString()))
                                        {

                                            // The returned string parts are map, legend and scale
                                            // bar, written into the formatted columns of the same
                                            // names when the presentation has them.
                                            s = createTargetMapAndLegend(rawIdx, inputRow2);

                                            // fill targetmap
                                            PCollection p = targetResult[FORMATTED].toPComposite().get(TARGETMAP);
                                            if (p != null)
                                            {
                                                Column targetMap = p.toColumn();
                                                if (targetMap != null)
                                                    targetMap.set(s[0]);
                                            }

                                            // fill targetmaplegend
                                            p = targetResult[FORMATTED].toPComposite().get(TARGETMAPLEGEND);
                                            if (p != null)
                                            {
                                                Column targetLegend = p.toColumn();
                                                if (targetLegend != null)
                                                    targetLegend.set(s[1]);
                                            }

                                            // fill targetmapscalebar
                                            p = targetResult[FORMATTED].toPComposite().get(TARGETMAPSCALEBAR);
                                            if (p != null)
                                            {
                                                Column targetScalebar = p.toColumn();
                                                if (targetScalebar != null)
                                                    targetScalebar.set(s[2]);
                                            }
                                        }

                                    }
                                    catch (Exception e)
                                    {
                                        // target result map part failed
                                        logger.warn("Minor error during SQ", e);
                                    }

                                }

                                // After saving, the slots are cleared to drop their references; in
                                // sync mode the collections were already added to the hit
                                // composites.
                                if (targetResult[FORMATTED] != null && saveNameFormatted != null)
                                {
                                    formattedIdx = cbinfoSes.savePCollection(saveNameFormatted,
                                            targetResult[FORMATTED], true);

                                    targetResult[RAW] = null;

                                    targetResult[FORMATTED] = null;
                                }

                                if (statusRow != null)
                                {
                                    statusRow.column(ROWCOUNT).set(rawCount);
                                    statusRow.column(RAWPOS).set(rawIdx);
                                    statusRow.column(FORMATTEDPOS).set(formattedIdx);
                                    
                                    // The warning slot holds MAXRESULTERROR or SKIPPED.
                                    if (targetResult[WARNINGIX] != null)
                                    {
                                        statusRow.column(WARNING).set(targetResult[WARNINGIX].toColumn().toString());
                                    }
                                }

                                targetResult = null;
                            }
                        }

                        // The final status is READY, SKIPPED or QUERYERROR; errortext stays empty
                        // except for query errors.
                        if (statusRow != null)
                        {
                            statusRow.column(STATUS).set(statusString);

                            statusRow.column(ERRORTEXT).set(statusText);

                            cbinfoSes.savePCollection(saveNameStatus, statusRL);
                        }
                    }
                    catch (Exception e)
                    {
                        // On an exception the current row becomes QUERYERROR and every row from
                        // index n on becomes CANCELLED. Example: with three status rows and a
                        // failure in the second executed target, n is 2, so row 1 is QUERYERROR
                        // and row 2 is CANCELLED.
                        if (statusRow != null)
                        {
                            statusRow.column(STATUS).set(QUERYERROR);

                            for (int h = n; h < statusRL.size(); h++)
                            {
                                statusRL.row(h).column(STATUS).set(CANCELLED);
                            }

                            cbinfoSes.savePCollection(saveNameStatus, statusRL);
                        }

                        noError = false;

                        // The rethrown message names the target set, its file if any, the 1-based
                        // target number, the target name and the presentation, and it ends the
                        // loop.
                        String tsText = "targetset '" + ts.getTargetSetName() + "' ";

                        if (ts.getTargetSetFilename() != null)
                        {
                            tsText += "in '" + ts.getTargetSetFilename() + "', ";
                        }

                        tsText += ", targetnumber " + (i + 1) + ", targetname '" + target.getName()
                                + "', with presentation '" + target.getPresentationName() + "'";

                        Exception newE = new Exception("Error in spatialquery '" + queryname + "', " + tsText + ". " + e);
                        
                        // The original stack trace is kept, so the log points at the failing call
                        // rather than here.
                        newE.setStackTrace(e.getStackTrace());
                        
                        throw newE;
                    }
                }
            }
        }
        finally
        {
            if (selectorIterator != null)
            {
                // The selectors composite is added only without error and only in format 2; the
                // same composite object sits in both returned composites.
                if (noError && resultformat.equals(RESULTFORMAT_2))
                {
                    PComposite selectors = new PComposite(SELECTORS);

                    formattedResult.add(selectors);

                    rawResult.add(selectors);

                    selectors.add(selectorRowList);
                }

                selectorIterator.close();

                selectorIterator = null;
            }

            // The statistic is in seconds; for example, 2500 ms elapsed gives 2.5.
            GlobalRessources.getInstance().updateStat("stat.spatialquery",
                    (System.currentTimeMillis() - startTime) / 1000.0);
        }

        PComposite[] result = new PComposite[] { rawResult, formattedResult };

        // Active MODE -> Status zurücksetzen von WAITING
        if (statusRL != null)
        {
            // Rows still WAITING after the loop were never reached. They become CANCELLED after an
            // abort and SKIPPED otherwise, for example when the selector returned no rows.
            String newWaitingStatus = abort ? CANCELLED : SKIPPED;

            PredicateSelectRows select = new PredicateSelectRows(new Predicate("status='" + WAITING + "'"));

            Update update = new Update(select);

            update.addExpression(STATUS, new StringExpression("'" + newWaitingStatus + "'"));

            update.execute(statusRL);

            cbinfoSes.savePCollection(saveNameStatus, statusRL);
        }

        // Async callers read the results from the session instead.
        if (async)
        {
            return null;
        }

        return result;
    }

    /**
     * Appends a target for every user theme named in layers whose profile and theme row exist;
     * nothing happens without a user profile manager or the userthemes module.
     */
    private void addUserTargets(CBInfoServerSession ses, TargetSetUser tsu, String layers) throws Exception
    {
        // Search for user themes in 'layers'
        if (layers != null && GlobalRessources.getInstance().getUserProfileManager() != null
                && GlobalRessources.getInstance().getModuleManager().moduleExist(USERTHEMES))
        {
            // Layers are split on plus, whitespace or comma, one character at a time, so "a+b, c"
            // gives "a", "b", an empty entry and "c"; UserProfileManager.isUserTheme decides which
            // of these count.
            String[] layer = layers.split("[+\\s,]");

            for (String l : layer)
            {
                if (UserProfileManager.isUserTheme(l))
                {
                    UserProfile up = GlobalRessources.getInstance().getUserProfileManager()
                            .getUserProfileByThemeName(l);

                    if (up != null)
                    {
                        Row userThemeRow = up.getUserTheme(l);

                        if (userThemeRow != null)
                        {
                            String id = userThemeRow.column("id").toString();

                            String datasourceName = userThemeRow.column("datasource").toString();

                            String displayName = userThemeRow.column("displayname").toString();

                            // The theme row supplies the target's id, display name and datasource
                            // name.
                            tsu.addTarget(id, displayName, datasourceName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the cache key parts from the input: a missing targetsetfile becomes the empty string,
     * and a missing targetset falls back to the configured default name.
     */
    private TargetSetInterface getTargetSet(Row inputRow) throws Exception
    {
        String targetsetFile;

        if (inputRow != null && inputRow.columnExists(TARGETSETFILE))
        {
            targetsetFile = inputRow.column(TARGETSETFILE).toString();

            targetsetFile = FileNames.replaceWrongSeparators(targetsetFile);
        }
        else
        {
            targetsetFile = "";
        }

        String targetsetName;

        if (inputRow != null && inputRow.columnExists(TARGETSET))
        {
            targetsetName = inputRow.column(TARGETSET).toString();
        }
        else
        {
            targetsetName = defaultTargetSetName;
        }

        return getTargetSetFromCache(targetsetFile, targetsetName);
    }

    /**
     * Builds the status table with one WAITING row per target whose condition holds, or per target
     * when conditions are ignored; execute updates these rows in place.
     */
    private RowList createStatusRowList(TargetSetInterface ts, Row inputRow, boolean ignoreCondition) throws Exception
    {
        RowMetadata statusRm = new RowMetadata(0);

        statusRm.add(new ColumnMetadata(TARGETNUMBER, 3));

        statusRm.add(new ColumnMetadata(TARGETNAME, 5));

        statusRm.add(new ColumnMetadata(DISPLAYNAME, 5));

        statusRm.add(new ColumnMetadata(DESCRIPTION, 5));

        statusRm.add(new ColumnMetadata(ROWCOUNT, 3));

        statusRm.add(new ColumnMetadata(RAWPOS, 3)); // raw
        
        statusRm.add(new ColumnMetadata(FORMATTEDPOS, 3)); // formatted

        // Wird gefüllt mit WAITING, RUNNING, READY, SKIPPED, QUERYERROR, CANCELLED
        statusRm.add(new ColumnMetadata(STATUS, 5));

        // Warning
        statusRm.add(new ColumnMetadata(WARNING, 5)); // MAXRESULTERROR

        // Fehlermeldung als String
        statusRm.add(new ColumnMetadata(ERRORTEXT, 5));

        RowList statusRL = statusRm.createRowList();

        Row statusRow = null;

        // Target numbers are 1-based, while the name fallback uses the 0-based index: the first
        // target without a name gets targetnumber 1 and targetname "Target 0".
        for (int i = 0; ts != null && i < ts.getCount(); i++)
        {
            Input target = ts.getInput(i);

            // Default parameters for condition
            String[] defaultParmNames =
            { LAYERS };

            String[] defaultParmValues =
            { "" };

            ValueInterface cond = addDefaultValuesForTargetCondition(new RowAdapter(inputRow));

            if (ignoreCondition || target.conditionTrue(cond))
            {
                statusRow = statusRL.createRow();

                // set targetNumber and target attributes
                statusRow.column(TARGETNUMBER).set(i + 1);

                if (target.getName() != null && !target.getName().equals(""))
                {
                    statusRow.column(TARGETNAME).set(target.getName());
                }
                else
                {
                    statusRow.column(TARGETNAME).set("Target " + i);
                }

                // The display name falls back to the name, then to the same "Target i" text.
                if (target.getDisplayName() != null && !target.getDisplayName().equals(""))
                {
                    statusRow.column(DISPLAYNAME).set(target.getDisplayName());
                }
                else if (target.getName() != null && !target.getName().equals(""))
                {
                    statusRow.column(DISPLAYNAME).set(target.getName());
                }
                else
                {
                    statusRow.column(DISPLAYNAME).set("Target " + i);
                }

                statusRow.column(DESCRIPTION).set((target.getDescription()));

                // set default rowcount and status
                statusRow.column(ROWCOUNT).set(0);

                // WAITING rows left untouched are resolved to CANCELLED or SKIPPED at the end of
                // execute.
                statusRow.column(STATUS).set(WAITING);
            }
        }

        return statusRL;
    }

    /**
     * Combines the input values with a second source that supplies layers as the empty string. It
     * is used for conditions both when the status list is built and before each target runs, so
     * both checks see the same values.
     */
    private ValueInterface addDefaultValuesForTargetCondition(ValueInterface input) throws ExprException, Exception
    {
        // Default parameters for condition
        String[] defaultParmNames =
        { LAYERS };

        String[] defaultParmValues =
        { "" };

        return new CascadingAdapter(input, new ArrayAdapter(defaultParmNames, defaultParmValues));
    }

    /**
     * Parses targetlist into 0-based indexes. Example with 5 targets: "1, 3,,7" gives {0, 2};
     * blanks are skipped, 7 is out of range and dropped, and a non-numeric entry makes parseInt
     * throw. A missing or null column returns null, meaning all targets; an empty string returns
     * an empty set, so every target is skipped.
     */
    private HashSet<Integer> getTargetSetList(TargetSetInterface ts, Row inputRow) throws Exception
    {
        if (inputRow != null && inputRow.columnExists(TARGETLIST)
                && !inputRow.column(TARGETLIST).isNull())
        {
            String targetList = inputRow.column(TARGETLIST).toString();

            String[] s = targetList.split(",");

            int n;

            HashSet<Integer> targets = new HashSet<Integer>();

            for (int i = 0; s != null && i < s.length; i++)
            {
                if (s[i] != null && !s[i].trim().equals(""))
                {
                    n = Integer.parseInt(s[i].trim()) - 1;

                    if (n >= 0 && n < ts.getCount())
                    {
                        targets.add(n);
                    }
                }
            }

            return targets;
        }

        return null;
    }

    /**
     * The default target set is built from the whole query config with no file. Its version -1 is
     * never compared, since getTargetSetFromCache loads no document for an empty file name.
     */
    private void cacheDefaultTargetSet(String targetSetFilename, String targetSetName,
            Node xmlConfig) throws Exception
    {
        TargetSetInterface ts = new TargetSet(targetSetFilename, targetSetName,
                xmlConfig);

        // set cache TargetSetInformation
        TargetSetInfo info = new TargetSetInfo(ts, -1);

        // Cache default targetset short targetset name with $
        targetSets.put("$" + targetSetName, info);
    }

    /**
     * Returns the cached target set for file$name while it is still current; otherwise it loads
     * the file through the DocumentCache and builds and caches a new one.
     */
    private TargetSetInterface getTargetSetFromCache(String targetSetFile, String targetSetName) throws Exception
    {
        TargetSetInterface ts = null;

        Document targetsetDoc = null;

        DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();

        // Key example: file "ts/a.xml" and name "main" give "ts/a.xml$main"; no file gives
        // "$main", the default set's key.
        TargetSetInfo info = (TargetSetInfo) targetSets.get(targetSetFile + "$" + targetSetName);

        if (targetSetFile != null && !targetSetFile.equals(""))
        {
            // targetsetfile specified
            targetsetDoc = docCache.getDocument(targetSetFile);
        }

        if (info != null)
        {
            // cache information exists
            if (targetsetDoc != null)
            {
                // targetsetfile loaded from DocumentCache
                // get the documentversion number
                long version = docCache.getDocumentVersion(targetSetFile);

                // A changed document version means the file was reloaded, so the target set is
                // rebuilt from it.
                if (version == info.getDocumentVersion())
                {
                    // targetsetfile hasn't changed
                    ts = info.getTargetSet();
                }
            }
            else
            {
                // Entries without a file, such as the default set, are used without any version
                // check.
                ts = info.getTargetSet();
            }
        }

        if (ts == null)
        {
            // Now is the time to instanciate new targetset
            if (targetsetDoc == null)
            {
                // Reaching here without a document means either an uncached name without a file or
                // a file that could not be loaded; both end in this exception.
                throw new Exception("Error in spatialquery '" + queryname + ". Can't load targetsetfile '"
                        + targetSetFile + "'");
            }

            // The target set is picked by an XPath on its name attribute anywhere in the document.
            Node targetsetNode = XMLTools2.getNode(targetsetDoc, "//targetset[@name='" + targetSetName + "']");

            if (targetsetNode == null)
            {
                throw new Exception("Error in spatialquery '" + queryname + ". Can't load targetset '" + targetSetName
                        + "' from targetsetfile '" + targetSetFile + "'");
            }

            ts = new TargetSet(targetSetFile, targetSetName,
                    targetsetNode);

            // set cache TargetSetInformation
            info = new TargetSetInfo(ts, docCache.getDocumentVersion(targetSetFile));

            targetSets.put(targetSetFile + "$" + targetSetName, info);
        }

        if (ts == null)
        {
            throw new Exception("Error in spatialquery '" + queryname + ". No 'targetsetfile' and/or 'targetsetname'");
        }

        return ts;
    }

    /**
     * Returns the same buffer width that execute uses for a row; without a distance expression, or
     * when evaluation fails, it returns 0.
     */
    public double getBufferWidth(Row inputRow)
    {
        if (distanceExpr == null)
        {
            return 0;
        }

        try
        {
            return distanceExpr.evaluate(new RowAdapter(inputRow));
        }
        catch (ExprException e)
        {
            return 0;
        }
    }

    public Selector getSelector()
    {
        return selector;
    }

    /**
     * Adds the bounding box of the given extent ('x1 y1 x2 y2') or, without extent, of the selector geometries to
     * the row.
     */
    private Row addBBoxToRow(Row row, SpatialIterator iter, String sourceDest, String extent, double extentBuffer,
            String destSrs) throws Exception
    {
        // Calculate bbox
        SpatialUtil spatialUtil = new SpatialUtil();

        // Negative extent buffers are treated as 0.
        if (extentBuffer < 0)
        {
            extentBuffer = 0D;
        }

        Envelope bbox = null;

        // A target extent replaces the selector geometries as the source of the box.
        if (extent != null)
        {
            String c[] = extent.split(" ");

            if (c == null || c.length != 4)
            {
                throw new Exception("Wrong format of the extent: '" + extent + "'. It must be 'x1 y1 x2 y2'");
            }

            // The four values are reordered from x1 y1 x2 y2 to x1 x2 y1 y2 before SpatialUtil
            // reads them; for example, "10 20 30 40" becomes "10 30 20 40".
            String[] bboxes = new String[]
            { c[0] + " " + c[2] + " " + c[1] + " " + c[3] };

            bbox = spatialUtil.getBoundingBox(bboxes, extentBuffer);
        }
        else
        {
            // calculate bbox
            bbox = spatialUtil.getBoundingBox(iter, extentBuffer);
        }

        // SpatialUtil adds the box to the row using the selector SRS and the target SRS, and the
        // row it returns replaces the old one.
        row = spatialUtil.addBoundingBoxToRow(row, bbox, sourceDest, destSrs);

        return row;
    }

    /**
     * Opens the selector and wraps it in a row cache; for a non-zero buffer it buffers each
     * geometry in place before rewinding.
     */
    private Iterator getSelectorIterator(DatasourceManager dm, Row inputRow, double buffer) throws Exception
    {
        Iterator selectorIterator = null;

        try
        {
            selectorIterator = selector.getIterator(inputRow, dm);

            selectorIterator = new RowCacheIterator(selectorIterator);
        }
        catch (Exception e)
        {
            // Failures are wrapped with the query name and keep the cause and its stack trace.
            Exception newE = new Exception("'Error in spatialquery '" + queryname
                    + "'. Error getting output from the selector. " + e.getMessage(), e);
            
            newE.setStackTrace(e.getStackTrace());
            
            throw newE;
        }

        // Buffered geometries are written back into the rows the iterator returned, and the
        // iterator is then reset, so later reads of the cached rows see the buffered shapes.
        if (buffer != 0D)
        {
            int geoIdx = -1;

            while (selectorIterator.hasNext())
            {
                Row r = (Row) selectorIterator.next();

                if (geoIdx < 0)
                {
                    // The geo column index is resolved once, from the first row.
                    geoIdx = r.getMetadata().columnIndex(((SpatialIterator) selectorIterator).getGeoColumn());
                }

                Geometry g = r.column(geoIdx).toGeometry();

                long start = 0L;

                // JTS buffers with 8 segments per quarter circle; a negative distance shrinks the
                // geometry.
                g = g.buffer(buffer, JTS_BUFFER_QUADRANT_SEGMENTS);

                r.column(geoIdx).set(g);
            }

            selectorIterator.reset();
        }

        return selectorIterator;
    }

    /**
     * Runs one target against the selector rows. It resolves the method, limits and SRS, opens the
     * target datasource with an enriched input row, and lets SpatialSearchMultiIterator collect
     * the hits, which are then formatted through the target's presentation.
     */
    private PCollection[] processTarget(int targetNumber, HashSet<Integer> targetSetList, 
    		int max, Iterator selectorIterator,
            Input target, Row inputRow, ValueInterface defaultValues, DatasourceManager dm, PresentationManager pm,
            String presentationsDir, String srs, String conditionBehavior, boolean includeGeometry) throws Exception
    {
        DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();

        PCollection[] targetResult = null;

        SpatialSearchMultiIterator resultIterator = null;

        Iterator targetIterator = null;

        String presentationName = target.getPresentationName();

        String outputName = target.getOutputName();

        // With an output name, the result list, its rows and the formatted result all carry that
        // name.
        boolean useOutputName = outputName != null && !outputName.trim().equals("");

        // Slot RAW holds the rows or an error column, FORMATTED the presentation output, and
        // WARNINGIX a status column.
        targetResult = new PCollection[3];

        try
        {
            String method = null;

            // The target's own method wins over the global one.
            if (target.getMethod() != null && !target.getMethod().equals(""))
            {
                method = target.getMethod();
            }
            else
            {
                method = globalSelectMethod;
            }

            // The target narrows the budget and its minimum raises it again: with max 10, a target
            // maximum of 5 gives 5, and a target minimum of 8 then gives 8.
            if (target.getMaxResult() < max)
            {
                max = target.getMaxResult();
            }

            if (target.getMinResult() > max)
            {
                max = target.getMinResult();
            }

            boolean error = false;

            // A non-empty srs passed in wins over the selector's own SRS.
            String selectorSrs = srs != null && !srs.equals("") ? srs : selector.getSrs(dm);

            String targetSrs = target.getSrs(dm);

            // Add new bounding box to inputRow
            inputRow = addBBoxToRow(inputRow, (SpatialIterator) selectorIterator, selectorSrs, target.getExtent(),
                    target.getExtentBuffer(), targetSrs);

            // Only when both SRS are known and differ, ignoring case, is the selector SRS added as
            // an srs column.
            if (targetSrs != null && selectorSrs != null && !targetSrs.equalsIgnoreCase(selectorSrs))
            {
                inputRow = inputRow.copyAndAddColumn(new ColumnMetadata(SRS, 5), selectorSrs);
            }

            // Get iterator from target datasource
            targetIterator = target.getIterator(inputRow, dm);

            if (targetIterator == null)
            {
                throw new Exception("Error getting output from the target");
            }

            // The search is limited to max rows; the target's exceptionOnMaxResult setting decides
            // whether exceeding that limit throws.
            resultIterator = new SpatialSearchMultiIterator(selectorIterator, targetIterator, method,
                    expectedIntersectionMatrix, inverse, target.getBuffer(), max,
                    target.getExceptionOnMaxResult(), keepSelectorGeometry);

            // Pass the inputRow to the resultIterator
            resultIterator.setInputRow(inputRow);

            if (target.getValidateTarget() != null)
            {
                // target setting overrides the global setting
                resultIterator.setValidateGeometry(validateSelector, target.getValidateTarget());
            }
            else
            {
                resultIterator.setValidateGeometry(validateSelector, validateTarget);
            }

            if (resultIterator != null && !error)
            {
                // Keep the selector iterator open for the following targets
                resultIterator.setCloseSelectorIteratoronExit(false);

                RowList rl = null;

                boolean skipTarget = false;

                // A target missing from the target list is not searched; its rl stays null and its
                // warning slot is set to SKIPPED.
                if (targetSetList != null && !targetSetList.contains(targetNumber))
                {
                    skipTarget = true;
                }

                if (targetSetList == null || !skipTarget)
                {
                    // Getting the result from the resultiterator
                    rl = getRowList(resultIterator, useOutputName, outputName);
                }

                // If showAllTargets is true, the block below replaces this warning with
                // MAXRESULTERROR or null.
                if (skipTarget)
                {
                    targetResult[WARNINGIX] = new Column(SKIPPED);
                }

                // Result iterator
                boolean maxResultError = resultIterator.isMaxResultError();

                if (resultIterator != null)
                {
                    resultIterator.close();

                    resultIterator = null;
                }

                // Per default false. If true, targets without result rows are formatted too
                if (showAllTargets || rl != null)
                {
                    // With showAllTargets false and no rows, the raw and formatted slots stay
                    // null, and execute records the target with 0 rows.
                    targetResult[RAW] = rl;

                    targetResult[WARNINGIX] = maxResultError ? new Column(MAXRESULTERROR) : null;

                    Properties extratext = new Properties();

                    // The extra text gives the presentation the target name, 1-based number,
                    // display name, description, empty map placeholders and the status, plus a
                    // warning when the maximum was hit.
                    extratext.put(TARGETNAME, target.getName());
                    extratext.put(TARGETNUMBER, "" + (targetNumber + 1));
                    extratext.put(TARGETDISPLAYNAME, target.getDisplayName());
                    extratext.put(TARGETDESCRIPTION, target.getDescription());
                    extratext.put(TARGETMAP,"");
                    extratext.put(TARGETMAPLEGEND,"");
                    extratext.put(TARGETMAPSCALEBAR, "");

                    if (skipTarget)
                    {
                        extratext.put(STATUS, SKIPPED);
                    }
                    else
                    {
                        extratext.put(STATUS, READY);
                    }

                    if (maxResultError)
                    {
                        extratext.put(WARNING, MAXRESULTERROR);
                    }

                    PCollection pcol = format(rl, defaultValues, extratext, pm, presentationName,
                            useOutputName, outputName, presentationsDir, docCache, conditionBehavior, includeGeometry);

                    targetResult[FORMATTED] = pcol;

                    rl = null;
                }
            }// if (resultIterator != null && !error)
        }
        catch (Exception e)
        {
            // With exceptionOnError the failure is logged and rethrown wrapped; otherwise it
            // becomes an error column plus, where possible, a formatted error output.
            logger.error(e);

            String msg = e.getMessage() == null ? e.toString() : e.getMessage();

            String errorText = "Target=" + target.getName() + ", presentation=" + target.getPresentationName() + ". "
                    + msg;

            if (target.getExceptionOnError())
            {
                ServerLog.logInfo(this, "execute", "Error executing spatial query", errorText, e);

                logger.error(errorText);

                Exception e2 = new Exception("Error executing SpatialQuery. " + errorText, e);
                
                e.setStackTrace(e.getStackTrace());
                
                throw e2;
            }

            // A fresh array drops any partial results.
            targetResult = new PCollection[3];

            targetResult[RAW] = new Column("error", msg);

            Properties extratext = new Properties();

            extratext.put(TARGETNAME, target.getName());
            extratext.put(TARGETNUMBER, "" + (targetNumber + 1));
            extratext.put(TARGETDISPLAYNAME, target.getDisplayName());
            extratext.put(TARGETDESCRIPTION, target.getDescription());
            extratext.put(WARNING, QUERYERROR);
            extratext.put(ERRORTEXT, msg);

            logger.error(e);

            ServerLog.logInfo(this, "execute", "Error executing spatial query", errorText, e);

            // The error is formatted only when presentationsDir holds the presentation file, named
            // as the presentation plus .xml.
            if (presentationName != null && !presentationName.trim().equals(""))
            {
                if (new File(presentationsDir, presentationName.trim() + ".xml").exists())
                {
                    targetResult[FORMATTED] = format(null, defaultValues, extratext, pm, presentationName,
                            useOutputName, outputName, presentationsDir, docCache, conditionBehavior, includeGeometry);
                }
            }

            // The finally block still closes both iterators after this return.
            return targetResult;
        }// catch (Exception e)
        finally
        {
            // Only the search and target iterators are closed; the selector iterator passed in is
            // left open, as set on the search iterator.
            if (resultIterator != null)
            {
                resultIterator.close();

                resultIterator = null;
            }

            if (targetIterator != null)
            {
                targetIterator.close();

                targetIterator = null;
            }
        }

        return targetResult;
    }

    /**
     * Builds a CreateMapFromSMQL expression over three session collections: the unbuffered
     * selectors, the buffered selectors given a 0.01 buffer through WithBuffer, and the raw result
     * at position targetNumber, which execute passes as rawIdx. The expression is evaluated
     * against the input row, and the result is split on semicolons; execute reads parts 0, 1 and 2
     * as map, legend and scale bar.
     */
    private String[] createTargetMapAndLegend(int targetNumber, Row inputRow) throws Exception
    {
        String[] result = new String[2];

        // The fixed map options request a 600 by 600 map in a new session, with legend and scale
        // bar on.
        String exprString = new StringBuilder("CreateMapFromSMQL (profile, sessionid, ''' selector*:select * from ").append(
                "PCollection('spatialquery_selectors_nobuffer',0,'',sourcesessionid) ''',")
                .append(
                        "''' selectorbufferzone:select * from WithBuffer(PCollection('spatialquery_selectors',0,'',sourcesessionid), 0.01) ''',''' ")
                .append("user*:select * from PCollection('spatialquery_result_raw',").append(targetNumber).append(
                        ",'',sourcesessionid) ''',")
                .append("'newsession=true',").append("'map_size=600 600',").append(
                        "'''displaybuffer=25+pct!400+minimum''', 'map_legend_status=on', 'map_scalebar_status=on' )")
                .toString();

        ValueInterface valueInterface = (ValueInterface) new RowAdapter(inputRow);

        StringExpression expr = new StringExpression(exprString);

        String s = expr.evaluate(valueInterface);

        result = s.split(";");

        return result;
    }

    /**
     * Formats rows through the presentation from the manager, passing defaults, extra text,
     * condition behavior and the geometry flag; rl may be null, as in the error path.
     */
    private PCollection format(RowList rl, ValueInterface defaultValues, Properties extratext, PresentationManager pm,
            String presentationName, boolean useOutputName, String outputName, String presentationsDir,
            DocumentCache docCache, String conditionBehavior, boolean includeGeometry) throws Exception
    {
        try
        {
            PCollection pcol = getPresentation(presentationName, pm, presentationsDir, docCache).format(rl,
                    defaultValues, extratext, conditionBehavior, includeGeometry);

            if (useOutputName)
            {
                // The output name replaces the presentation's name on the result.
                pcol.setName(outputName);
            }

            return pcol;
        }
        catch (Exception e)
        {
            // Errors are wrapped with the presentation name and keep the cause.
            Exception newE = new Exception("Error in presentation '" + presentationName + "'. " + e.getMessage(), e);
            
            newE.setStackTrace(e.getStackTrace());
            
            throw newE;
        }
    }

    /**
     * Drains the iterator into a list built from the first row's metadata; an empty iterator
     * returns null, which callers treat as no hits.
     */
    private RowList getRowList(Iterator resultIterator, boolean useOutputName, String outputName) throws Exception
    {
        // Now, let's see what we got so far
        RowList rl = null;

        for (; resultIterator.hasNext();)
        {
            Row r = (Row) resultIterator.next();

            if (rl == null)
            {
                rl = r.getMetadata().createRowList();

                if (useOutputName)
                {
                    rl.setName(outputName);
                }
            }

            // Setzen des Namens (der in der Liste enthaltenen Rows)
            if (useOutputName)
            {
                // Each row is renamed as well, not only the list.
                r.setName(outputName);
            }

            rl.add(r);
        }

        return rl;
    }

    /**
     * Passes the name, directory and DocumentCache to the PresentationManager and returns its
     * presentation.
     */
    private Presentation getPresentation(String name, PresentationManager pm, String presentationsDir,
            DocumentCache docCache) throws Exception
    {
        // use presentation from cache
        return pm.getPresentation(name, presentationsDir, docCache);
    }

    /**
     * Cache entry pairing a target set with the document version it was built from;
     * getTargetSetFromCache compares that version with the DocumentCache to decide whether to
     * rebuild.
     */
    private class TargetSetInfo
    {
        private TargetSetInterface targetSet = null;

        /**
         * -1 for the default set built from the query config.
         */
        private long documentVersion = -1; // For caching

        public TargetSetInfo(TargetSetInterface targetSet, long documentVersion)
        {
            this.targetSet = targetSet;

            this.documentVersion = documentVersion;
        }

        public TargetSetInterface getTargetSet ()
        {
            return targetSet;
        }
        
        public long getDocumentVersion()
        {
            return documentVersion;
        }
    }
}
