/*
 * Handles spatial-query requests by dispatching on the operation name to methods that read and
 * write per-session state held by CBInfoServerSession. executeSpatialquery marks the session as
 * pending under a shared lock and clears earlier status and results. It then resolves parameters
 * from the input and optional profile defaults, runs the SpatialQueryProcess, adds metadata for
 * result format "2", and stores a ready marker. The other operations read status, selectors,
 * readiness and stored results back from the session, under the same keys that are handed to the
 * process. The pending flag is reset in a finally block, so a later execute can start even after a
 * failure.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.dataprocess.configuration.ProcessManager;
import com.vellatra.cbinfo.dataprocess.impl.squery.SpatialQueryProcess;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.request.server.profile.query.Query;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.ParamAdapter;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

/**
 * Spatialquery request handler. Initializes and controls a spatial query process. Supports asynchronous queries (for example, an asynchronous
 * query can start in the background while you ask for current status). <br/>
 * <b>USED OPERATIONS</b>: <br/>
 * execute-query-async: Starts a spatial query asynchronously, <br/>
 * execute-query: Starts a spatial query in synchronous mode, <br/>
 * get-query-status: Gets the status of an executing spatial query, used with asynchronous requests, <br/>
 * is-query-pending: Returns <i>true</i> if a spatial query is executing in current session. Otherwise <i>false</i>,<br/>
 * is-query-ready: Returns <i>ready</i> if a spatial query has been completed in current session. Otherwise an empty value, <br/>
 * get-selectors: Gets current selection selectors, <br/>
 * get-result-raw: Gets raw spatialquery result of a single branch<br/>
 * get-all-results-raw: Gets raw spatialquery results for all branches<br/>
 * get-result-formatted: Gets formatted output for a single branch<br/>
 * get-all-results-formatted: Gets formatted output for all branches (all branches are returned together in a PComposite table)<br/>
 */

public class SpatialQuery2Handler implements RequestHandlerInterface {

	private static final String INCLUDEGEOMETRY = "includegeometry";
	private static final String CONDITIONBEHAVIOR = "conditionbehavior";
	/**
	 * Passed unchanged as the async argument of SpatialQueryProcess.execute.
	 */
	private static final boolean ASYNC = true;
	private static final boolean NOT_ASYNC = false;

	/**
	 * Static, so one lock covers every handler instance and every session; it only guards the
	 * check-and-set of a session's pending flag.
	 */
	private static final Object PENDING_LOCK = new Object();

	// Fields added as metadata to the returned result
	private static final String CREATETIME = "createtime";
	private static final String USER = "user";
	private static final String DESCRIPTION = "description";
	private static final String DESCRIPTION2 = "description2";
	/**
	 * Name of the composite that collects the metadata columns attached to each result element.
	 */
	private static final String MISC = "misc";

	/**
	 * Column name used both for the marker stored under SPATIALQUERY_READY and for the reply of
	 * isReady.
	 */
	private final static String READY = "ready";
	/**
	 * Required input column for the single-branch result getters; its integer value selects the
	 * stored element.
	 */
	private final static String POSITION = "position";

	/**
	 * Optional input column passed through to the session lookup; null when absent.
	 */
	private final static String PCOLID = "pcolid";

	private final static String PROFILE = "profile";
	/**
	 * Presence of this input column switches on the profile branch, which then also requires
	 * PROFILE.
	 */
	private final static String PROFILEQUERYNAME = "profilequery";

	/**
	 * QUERY, QUERYFILE, TARGETSET, TARGETSETFILE and RESULTLAYOUT are also the parameter names
	 * that setDefault fills from a profile query.
	 */
	private final static String QUERYFILE = "queryfile";
	private final static String QUERY = "query";

	private final static String TARGETSETFILE = "targetsetfile";
	private final static String TARGETSET = "targetset";

	private final static String RESULTLAYOUT = "resultlayout";

	private final static String QUERYSTRING = "querystring";

	private final static String RAW = "raw";

	private final static String SAVERESULT = "saveresult";
	private final static String SAVESELECTOR = "saveselector";
	private final static String SAVESTATUS = "savestatus";

	/**
	 * Only the exact value "add" makes the saved result stack onto earlier ones; see
	 * isSaveModeAdd.
	 */
	private final static String SAVEMODE = "savemode";

	private final static String SAVENAME = "savename";
	private final static String SELECTORSAVENAME = "selectorsavename";
	private final static String STATUSSAVENAME = "statussavename";

	private final static String RESULTFORMAT = "resultformat";
	private final static String RESULTFORMAT_OLD = "1";
	/**
	 * Metadata is attached only when the result format equals this value, compared ignoring case.
	 */
	private final static String RESULTFORMAT_NEW = "2";

	/**
	 * Session keys; execute clears most of them, the process receives them, and the getters read
	 * them.
	 */
	private final static String SPATIALQUERY_READY = "spatialquery_ready";
	private final static String SPATIALQUERY_STATUS = "spatialquery_status";
	private final static String SPATIALQUERY_SELECTORS = "spatialquery_selectors";
	private final static String SPATIALQUERY_SELECTORS_NOBUFFER = "spatialquery_selectors_nobuffer";
	private final static String SPATIALQUERY_RESULT_RAW = "spatialquery_result_raw";
	private final static String SPATIALQUERY_RESULT_FORMATTED = "spatialquery_result_formatted";

	public SpatialQuery2Handler() {
		super();
	}

	/**
	 * Matches the operation name ignoring case and converts the request input to a Row before
	 * delegating; an unknown name throws with that name in the message.
	 */
	@Override
	public PCollection execute(SessionState sessionState, SimpleRequest req,
			PCollection lastResult) throws Exception
	{

		if(req.getOperationName().equalsIgnoreCase("execute-query"))
		{			
			return executeSpatialquery(sessionState, req.getInput().toRow(), NOT_ASYNC);
		}	
		else if(req.getOperationName().equalsIgnoreCase("execute-query-async"))
		{
			return executeSpatialquery(sessionState, req.getInput().toRow(), ASYNC);
		}
		else if(req.getOperationName().equalsIgnoreCase("get-query-status"))
		{
			return getStatus(sessionState, req.getInput().toRow());
		}
		else if(req.getOperationName().equalsIgnoreCase("is-query-ready"))
		{
			return isReady(sessionState, req.getInput().toRow());
		}
		else if(req.getOperationName().equalsIgnoreCase("is-query-pending"))
		{
			return isPending(sessionState, req.getInput().toRow());
		}
		else if(req.getOperationName().equalsIgnoreCase("get-selectors"))
		{
			return getSelectors(sessionState, req.getInput().toRow());
		}			
		else if(req.getOperationName().equalsIgnoreCase("get-result-raw"))
		{
			return getPartialResultRaw(sessionState, req.getInput().toRow());
		}			
		else if(req.getOperationName().equalsIgnoreCase("get-result-formatted"))
		{
			return getPartialResultFormatted(sessionState, req.getInput().toRow());
		}			
		else if(req.getOperationName().equalsIgnoreCase("get-all-results-raw"))
		{
			return getAllResultRaw(sessionState, req.getInput().toRow());
		}			
		else if(req.getOperationName().equalsIgnoreCase("get-all-results-formatted"))
		{
			return getAllResultFormatted(sessionState, req.getInput().toRow());
		}
		else
		{
			throw new Exception("Invalid operation '" + req.getOperationName() + "'");
		}		
	}	

	/**
	 * Runs one query per session, returns a single result element, and leaves status, results and
	 * a ready marker in the session for later polling.
	 */
	private PCollection executeSpatialquery(SessionState sessionState, Row input, boolean async) throws Exception {
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);	
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();

		// The check and the set happen under one lock, so two concurrent requests on the same
		// session cannot both pass. The exception is thrown before the try, so the finally block
		// below does not clear the flag of the query that is already running.
		synchronized(PENDING_LOCK)
		{
		if(ses.isSpatialQueryPending())
		{
			throw new Exception("A spatial query is already executing. Only 1 concurrent spatial query is allowed for each session");
		}
		ses.setSpatialQueryPending(true);
		}

		try
		{
			ses.setSpatialQueryPending(true);		
			// Reset abort flag
			ses.setAbort(false);

			// Clear old PCollections
			ses.removePCollection(SPATIALQUERY_READY);		
			// Removing earlier status and results keeps get-query-status and the result getters
			// from reporting the previous run; selectors are not cleared here.
			ses.removePCollection(SPATIALQUERY_STATUS);			
			ses.removePCollection(SPATIALQUERY_RESULT_RAW);
			ses.removePCollection(SPATIALQUERY_RESULT_FORMATTED);
	
			// The spatialquery srs is taken from the profile.
			// If not in profile scenario, get from configuration parameters
			String srs = param.getLocalStringValue("cbinfo.map.srs");

			// Get parameters from input or profile
			if (input.columnExists(PROFILEQUERYNAME))
			{
				String profilename = null;
				// Read before PROFILE is checked, so a missing PROFILE still fails with the
				// message below.
				String profileQueryName = input.column(PROFILEQUERYNAME).toString(); 
			
				// Profile was specified. Get profilename and profilequery name
				if(!input.columnExists(PROFILE))
				{
					throw new Exception("Column '" + PROFILE + "' missing in input");
				}
				
				profilename = input.column(PROFILE).toString();
				
				ProfileManager profileManager = GlobalRessources.getInstance().getProfileManager();	
				Profile profile = profileManager.getProfile(profilename);
				
				if (profile == null)
				{
					throw new Exception("Profile '" + profilename + "' does not exist.");
				}
				else
				{
					// A profile's srs overrides the value taken from configuration.
					srs = profile.getProfileSrs();

					// Get defaultvalues for the query from the profile
					Query query = profile.getQueryCollection().getQuery(1, profileQueryName);	
					if (query == null)
					{
						throw new Exception("Profilequery '" + profileQueryName + "' does not exist in profile '" + profilename + "'");
					}
					else
					{
						// setDefault only fills parameters the caller did not give. For example,
						// input query=A with profile query B keeps A, while an absent targetset
						// takes the profile's value.
						URLParam p = new URLParam(input);
						setDefault(p, TARGETSET, query.getTargetsetName());
						setDefault(p, TARGETSETFILE, query.getTargetsetFilename());
						setDefault(p, QUERY, query.getQueryName());
						setDefault(p, QUERYFILE, query.getQueryFilename());
						setDefault(p, RESULTLAYOUT, query.getResultLayout());

						// Later reads use the rebuilt row, so the profile defaults take part in
						// every check below.
						input = p.toRow();
					}

				}
			}


			// Defaults when a column is absent or null: saveSelector and saveStatus are true,
			// saveResult, raw and includeGeometry are false, and conditionBehavior is "skip-line".
			String queryfile = null;
			String queryname = null;
			boolean saveResult = false;
			String saveName = null;

			String resultformat = null;

			boolean saveSelector = true;
			String selectorSaveName = null;		
			boolean saveStatus = true;
			String statusSaveName = null;	
			boolean raw = false;
			String conditionBehavior = "skip-line";
			boolean includeGeometry = false;
						
			// Each block below overrides its default only when the column exists and is not null;
			// boolean flags are parsed with StringUtil.isTrue.
			if (input.columnExists(SAVERESULT) && !input.column(SAVERESULT).isNull())
			{
				saveResult = StringUtil.isTrue(input.column(SAVERESULT).toString());
			}	

			if (input.columnExists(SAVESELECTOR)&& !input.column(SAVESELECTOR).isNull())
			{
				saveSelector = StringUtil.isTrue(input.column(SAVESELECTOR).toString());
			}	

			if (input.columnExists(SAVESTATUS)&& !input.column(SAVESTATUS).isNull())
			{
				saveStatus = StringUtil.isTrue(input.column(SAVESTATUS).toString());
			}	

			if (input.columnExists(SAVENAME) && !input.column(SAVENAME).isNull())
			{
				saveName = input.column(SAVENAME).toString();
			}

			if (input.columnExists(SELECTORSAVENAME) && !input.column(SELECTORSAVENAME).isNull())
			{
				selectorSaveName = input.column(SELECTORSAVENAME).toString();
			}

			if (input.columnExists(STATUSSAVENAME)&& !input.column(STATUSSAVENAME).isNull())
			{
				statusSaveName = input.column(STATUSSAVENAME).toString();
			}
			if (input.columnExists(QUERYFILE)&& !input.column(QUERYFILE).isNull())
			{
				queryfile = input.column(QUERYFILE).toString();
			}
			if (input.columnExists(QUERY) && !input.column(QUERY).isNull())
			{
				queryname = input.column(QUERY).toString();
			}

			if (input.columnExists(RAW) && !input.column(RAW).isNull())
			{
				raw = StringUtil.isTrue(input.column(RAW).toString());
			}

			if (input.columnExists(CONDITIONBEHAVIOR)&& !input.column(CONDITIONBEHAVIOR).isNull()) 
			{
				conditionBehavior = input.column(CONDITIONBEHAVIOR).toString();
			}
			
			if (input.columnExists(INCLUDEGEOMETRY)&& !input.column(INCLUDEGEOMETRY).isNull()) 
			{
				includeGeometry = StringUtil.isTrue(input.column(INCLUDEGEOMETRY).toString());
			}
			
			// Get result format from parameters if not present
			if (input.columnExists(RESULTFORMAT) && !input.column(RESULTFORMAT).isNull())
			{
				// An explicit input value wins; otherwise the configured
				// cbinfo.spatialquery.resultformat is used.
				resultformat = input.column(RESULTFORMAT).toString();
			}
			else
			{
				resultformat = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.spatialquery.resultformat");
			}
			
			// Either a null manager or a null process ends the call with an exception, before any
			// ready marker is stored.
			ProcessManager spatialqueryManager = GlobalRessources.getInstance().getSpatialQueryManager(queryfile);
			if (spatialqueryManager == null)
			{
				throw new Exception("Spatialquery file '" + queryfile + "' could not be loaded");
			}
			SpatialQueryProcess sqProc = (SpatialQueryProcess)spatialqueryManager.getProcess(queryname);
			if (sqProc == null)
			{
				throw new Exception("Spatialquery '" +queryname + "' in file '" + queryfile + " could not be loaded");
			}

			GlobalRessources.getInstance().getDocumentCache();	
			ses.getDatasourceManager();	
			GlobalRessources.getInstance().getPresentationManager();	
			GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.presentations.dir");	

			PComposite[] result = null;
					
			try
			{				
				// Built from the input row and the configuration parameters, and passed to the
				// process as its default values.
				ValueInterface defaultValues = new CascadingAdapter(new RowAdapter(input),
						                                            new ParamAdapter(GlobalRessources.getInstance().getCBInfoParam()));
				// The four session keys passed here are the same ones that getStatus, getSelectors
				// and the result getters read from the session.
				result = sqProc.execute(input, defaultValues, srs, resultformat, ses, async, SPATIALQUERY_STATUS, SPATIALQUERY_SELECTORS, SPATIALQUERY_RESULT_RAW, SPATIALQUERY_RESULT_FORMATTED, conditionBehavior, includeGeometry);

				if (result != null)
				{
					if (resultformat.equalsIgnoreCase(RESULTFORMAT_NEW))
					{
					
						// Add metadata to result
						
						PComposite misc = new PComposite(MISC);
						
						// Only present columns are copied into the metadata; absent ones are
						// simply left out.
						if (input.columnExists(RESULTLAYOUT))
						{
							misc.add(input.column(RESULTLAYOUT));
						}
						if (input.columnExists(QUERYSTRING))
						{
							misc.add(input.column(QUERYSTRING));
						}
					
						ColumnMetadata cm = new ColumnMetadata(CREATETIME, 5);
						Column createTimeCol = new Column(cm);										
						// The timestamp is produced by evaluating an expression string with the
						// given date pattern, e.g. "2024-03-05 14:07" style text.
						StringExpression timeExpr = new StringExpression("FormatTimestampLocal (Systemtime(), 'yyyy-MM-dd HH:mm')");
						String time = timeExpr.evaluate();
						createTimeCol.set(time);						
						misc.add(createTimeCol);
										
						cm = new ColumnMetadata(USER, 5);
						Column userCol = new Column(cm);
					
						// The expression embeds the session id twice: once to get the user name
						// and once to get the short id in parentheses.
						StringExpression expr = new StringExpression("GetUserName ('" + ses.getSessionId() + "') +  ' (' + GetUserShortId('" + ses.getSessionId() + "') + ')'");
						userCol.set(expr.evaluate());						
						misc.add(userCol);
						
						cm = new ColumnMetadata(DESCRIPTION, 5);
						Column descCol = new Column(cm);					
						// Absent description columns become empty strings rather than being left
						// out, unlike resultlayout and querystring.
						descCol.set(input.columnExists(DESCRIPTION)?input.column(DESCRIPTION).toString():"");						
						misc.add(descCol);
						
						cm = new ColumnMetadata(DESCRIPTION2, 5);
						Column descCol2 = new Column(cm);					
						descCol2.set(input.columnExists(DESCRIPTION2)?input.column(DESCRIPTION2).toString():"");						
						misc.add(descCol2);

						// Add metadata to both result elements
						
						if (result[0] != null)
						{
							result[0].add(misc);					
						}
						if (result[1] != null)
						{						
							result[1].add(misc);
						}
					}
				}

				// Only result[0] is saved; the name falls back to a fixed default when savename
				// was not given.
				if(saveResult && result != null) 
				{
					if (saveName == null)
					{
						saveName = "last_spatial_query_result_pcollection";
					}
					boolean addToStack = isSaveModeAdd(input);
					ses.savePCollection(saveName, result[0], addToStack);
				}

				// Written only after the query and any save succeed; the catch block writes the
				// same marker on failure.
				Column ready = new Column(READY);
				ses.savePCollection(SPATIALQUERY_READY, ready);

			}
			catch (Exception e)
			{
				// Storing the marker on error too means is-query-ready reports completion even
				// when the query failed.
				if (ses != null)
				{
					Column ready = new Column(READY);
					ses.savePCollection(SPATIALQUERY_READY, ready);
				}
				// Wraps the error with the query file name, keeps the cause and copies the
				// original stack trace.
				Exception newE = new Exception("Error in spatialquery file '" + queryfile + "'. " + e, e);
				newE.setStackTrace(e.getStackTrace());
				throw newE;
			}

			// result[1] is returned unless raw was requested or it is null. For example, raw=false
			// with both elements present returns result[1]; raw=true returns result[0].
			if (result != null)
			{
				if (result[1] != null && !raw)
				{
					return result[1];
				}
				else
				{
					return result[0];
				}
			}
			else
			{
				return null;
			}
		}
		finally
		{
			// Always releases the pending flag, whether the query returned or threw.
			if (ses != null)
			{
				ses.setSpatialQueryPending(false);
			}
		}

	}

	/**
	 * Returns a column built from "ready" when the marker exists, otherwise one built from the
	 * empty string.
	 */
	private PCollection isReady(SessionState sessionState, Row input) throws Exception {
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);	

		PCollection ready = ses.getPCollection(SPATIALQUERY_READY);
		if (ready != null)
		{
			return new Column(READY);
		}
		else
		{
			return new Column("");
		}

	}

	/**
	 * Reads the flag without taking PENDING_LOCK and returns it as a column named
	 * is_query_pending.
	 */
	private PCollection isPending(SessionState sessionState, Row input) throws Exception {
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);	
		Column col = new Column(ses.isSpatialQueryPending());
		col.setName("is_query_pending");
		return col;
	}

	/**
	 * Returns whatever the session holds under the status key; isReady treats a null lookup as
	 * absent.
	 */
	private PCollection getStatus(SessionState sessionState, Row input) throws Exception {
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);	
		return ses.getPCollection(SPATIALQUERY_STATUS);
	}

	/**
	 * The selectors key is not cleared at execute start, so this can return selectors from an
	 * earlier query.
	 */
	private PCollection getSelectors(SessionState sessionState, Row input) throws Exception {
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);	
		return ses.getPCollection(SPATIALQUERY_SELECTORS);
	}

	/**
	 * The four result getters below differ only in the key (raw or formatted) and whether one
	 * element or all are fetched.
	 */
	private PCollection getPartialResultRaw(SessionState sessionState, Row input) throws Exception {
		return getPartialResult(sessionState, SPATIALQUERY_RESULT_RAW, input);
	}

	private PCollection getAllResultRaw(SessionState sessionState, Row input) throws Exception {
		return getAllResult(sessionState, SPATIALQUERY_RESULT_RAW, input);
	}

	private PCollection getPartialResultFormatted(SessionState sessionState, Row input) throws Exception {
		return getPartialResult(sessionState, SPATIALQUERY_RESULT_FORMATTED, input);
	}

	private PCollection getAllResultFormatted(SessionState sessionState, Row input) throws Exception {
		return getAllResult(sessionState, SPATIALQUERY_RESULT_FORMATTED, input);
	}

	/**
	 * POSITION is read without an existence check, while PCOLID is optional and passed as null
	 * when absent.
	 */
	private PCollection getPartialResult(SessionState sessionState, String saveName, Row input) throws Exception {
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);	

		int idx = input.column(POSITION).toInt();
		
		String pcolId = null;
		if (input.columnExists(PCOLID))
		{
			pcolId = input.column(PCOLID).toString();
		}
		
		return ses.getPCollection(saveName, idx, pcolId);

	}

	/**
	 * Walks the indices 0 to count minus one, skips null elements and gathers the rest in a
	 * composite named after the key; with a count of zero it returns an empty composite.
	 */
	private PCollection getAllResult(SessionState sessionState, String saveName, Row input) throws Exception {
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);	
		PComposite pcomp = new PComposite(saveName);

		int count = ses.getPCollectionElmCount(saveName);			
		for (int i = 0; i < count; i++)
		{
			PCollection pcol = ses.getPCollection(saveName, i, null);
			if (pcol != null)
			{
				pcomp.add(pcol);
			}		
		}

		return pcomp;

	}

	/**
	 * Sets the parameter only when it is missing and the default is neither null nor empty, so
	 * caller-supplied values are never overwritten.
	 */
	private void setDefault(URLParam p, String paramName, String defaultValue)
	{
		if (!p.exist(paramName) && defaultValue != null && !defaultValue.equals(""))
		{
			p.set(paramName,  defaultValue);
		}
	}

	/**
	 * A null row, a missing column, a null value or any value other than exactly "add"
	 * (case-sensitive) yields false.
	 */
	private boolean isSaveModeAdd(Row r)
	{
		if (r!= null)
		{
			if (r.columnExists(SAVEMODE))
			{
				String mode = r.column(SAVEMODE).toString();
				if (mode != null)
				{
					if (mode.equals("add"))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
}
