/*
 * Runs spatial queries for a session and serves reads of what a run stored there. The execute
 * method picks a branch from the operation name. One branch runs a query and the others read
 * results back. A run takes its query file and query name from the input, optionally filling gaps
 * from a profile query. It then loads the process and calls its execute with the session and the
 * session keys under which status, selectors and raw or formatted results are kept. Async runs
 * hold a per-session pending flag, which is checked and set under a class-wide lock, and store a
 * ready marker that is-query-ready polls. Apart from that lock, all state lives in the session.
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
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

public class SpatialQuery2Handler implements RequestHandlerInterface {

	// Parameter
	private static final String PARTIALSAVE = "partialsave";

	// Constants
	private static final boolean ASYNC = true;
	private static final boolean NOT_ASYNC = false;

	/**
	 * One lock for every handler instance and every session, so the check and the set of a
	 * session's pending flag below happen as one step.
	 */
	private static final Object PENDING_LOCK = new Object();

	private static final String MISC = "misc";
	private static final String READY = "ready";

	// Column and parameter names
	private static final String POSITION = "position";
	private static final String PCOLID = "pcolid";
	private static final String PROFILE = "profile";
	private static final String PROFILEQUERYNAME = "profilequery";
	private static final String QUERYFILE = "queryfile";
	private static final String QUERY = "query";
	private static final String TARGETSETFILE = "targetsetfile";
	private static final String TARGETSET = "targetset";
	private static final String RESULTLAYOUT = "resultlayout";
	private static final String QUERYSTRING = "querystring";
	private static final String RAW = "raw";
	private static final String SAVERESULT = "saveresult";
	private static final String SAVESELECTOR = "saveselector";
	private static final String SAVESTATUS = "savestatus";
	private static final String SAVEMODE = "savemode";
	private static final String SAVENAME = "savename";
	private static final String SELECTORSAVENAME = "selectorsavename";
	private static final String STATUSSAVENAME = "statussavename";
	
	private static final String RESULTFORMAT = "resultformat";
	private static final String RESULTFORMAT_OLD="1";
	/**
	 * Only this value, compared ignoring case, adds the misc part to the results. Any other value
	 * leaves the results as the process returned them.
	 */
	private static final String RESULTFORMAT_NEW="2";
	
	// Collection names
	private static final String SPATIALQUERY_READY = "spatialquery_ready";
	/**
	 * These session keys are shared by the run and the get-* operations, so each read must use the
	 * same key the run writes under.
	 */
	private static final String SPATIALQUERY_STATUS  = "spatialquery_status";
	private static final String SPATIALQUERY_SELECTORS = "spatialquery_selectors";
	private static final String SPATIALQUERY_RESULT_RAW = "spatialquery_result_raw";
	private static final String SPATIALQUERY_RESULT_FORMATTED = "spatialquery_result_formatted";

	@Override
	public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {
		
		// Operation names are matched ignoring case. Each branch turns the request input into a
		// row, and an unknown name throws.
		if( req.getOperationName().equalsIgnoreCase("execute-query") ) {
			return executeSpatialquery( sessionState, req.getInput().toRow(), NOT_ASYNC );
		}
		else if( req.getOperationName().equalsIgnoreCase("execute-query-async") ) {
			return executeSpatialquery( sessionState, req.getInput().toRow(), ASYNC );
		}
		else if( req.getOperationName().equalsIgnoreCase("get-query-status") ) {
			return getStatus( sessionState, req.getInput().toRow() );
		}
		else if( req.getOperationName().equalsIgnoreCase("is-query-ready") ) {
			return isReady( sessionState, req.getInput().toRow() );
		}
		else if( req.getOperationName().equalsIgnoreCase("get-selectors") ) {
			return getSelectors( sessionState, req.getInput().toRow() );
		}
		else if( req.getOperationName().equalsIgnoreCase("get-result-raw") ) {
			return getPartialResultRaw( sessionState, req.getInput().toRow() );
		}
		else if( req.getOperationName().equalsIgnoreCase("get-result-formatted") ) {
			return getPartialResultFormatted( sessionState, req.getInput().toRow() );
		}
		else if( req.getOperationName().equalsIgnoreCase("get-all-results-raw") ) {
			return getAllResultRaw( sessionState, req.getInput().toRow() );
		}
		else if( req.getOperationName().equalsIgnoreCase("get-all-results-formatted") ) {
			return getAllResultFormatted( sessionState, req.getInput().toRow() );
		}
		else {
			throw new Exception("Invalid operation '"+req.getOperationName()+"'");
		}
	}

	/**
	 * Returns the formatted part of the result unless raw is requested or that part is missing,
	 * else the raw part, or null when the process returns no result.
	 */
	private PCollection executeSpatialquery(SessionState sessionState, Row input, boolean async) throws Exception {
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		
		// Any one source turns partial saving on: an async run, the global setting, or a true
		// partialsave input column. For example, a synchronous run with partialsave=true in its
		// input still clears the old results below.
		boolean partialSave = async 
								|| 
			StringUtil.isTrue( param.getLocalStringValue( "cbinfo.spatialquery.partialsave" ) )
								|| 
									( input.columnExists( PARTIALSAVE ) && 
									  StringUtil.isTrue(input.column(PARTIALSAVE).toString()) );		

		synchronized( PENDING_LOCK ) {
			// Only async runs are refused while another async run is pending. A synchronous run
			// goes ahead regardless.
			if( async && ses.isSpatialQueryPending() ) {
				throw new Exception("A spatial query is already executing. Only 1 concurrent spatial query is allowed for each session");
			}
			if( async ) {
				ses.setSpatialQueryPending(true);
			}
		}

		// Execute spatialquery
		try {

		// Resets the abort flag so an abort left over from an earlier run does not stop this one.
		ses.setAbort(false);

		if( async ) {
			// The pending flag, set under the lock above, is cleared in the finally block. This way
			// a failed async run still frees the session for the next async query.
			ses.setSpatialQueryPending(true);
			// Removing the ready marker first makes is-query-ready report not ready until this run
			// stores it again.
			ses.removePCollection( SPATIALQUERY_READY );
			ses.removePCollection( SPATIALQUERY_STATUS );
		}
		// Clears the stored results of an earlier run so the get-* operations cannot mix them with
		// this run's output.
		if( partialSave ) {
			// Clear pcollections from previous spatialquery execution
			ses.removePCollection( SPATIALQUERY_SELECTORS );
			ses.removePCollection( SPATIALQUERY_RESULT_RAW );
			ses.removePCollection( SPATIALQUERY_RESULT_FORMATTED );
		}

		// Values from the profile query only fill gaps: setDefault skips names already in the
		// input and empty defaults. With query=x in the input and a profile query naming query y
		// and file f, query stays x and queryfile becomes f.
		if( input.columnExists( PROFILEQUERYNAME ) ) {
			String profilename=null;
			String profileQueryName = profileQueryName = input.column(PROFILEQUERYNAME).toString();
			if( !input.columnExists(PROFILE) ) {
				throw new Exception("Column '"+PROFILE+"' missing in input");
			}
			profilename = input.column(PROFILE).toString();

			ProfileManager profileManager = GlobalRessources.getInstance().getProfileManager();
			Profile profile = profileManager.getProfile( profilename );
			if( profile==null ) {
				throw new Exception("Profile '"+profilename+"' does not exist.");
			}
			Query query=profile.getQueryCollection().getQuery( 1,
													  profileQueryName );
			
			if( query==null ) {
				throw new Exception("Profilequery '"+profileQueryName+"' does not exist in profile '"+profile+"'");
			}

			URLParam p = new URLParam(input);
			setDefault( p, TARGETSET, query.getTargetsetName() );
			setDefault( p, TARGETSETFILE, query.getTargetsetFilename() );
			setDefault( p, QUERY, query.getQueryName() );
			setDefault( p, QUERYFILE, query.getQueryFilename() );
			setDefault( p, RESULTLAYOUT, query.getResultLayout() );
			
			input = p.toRow(); 
		}	

		String queryfile=null;
		String queryname=null;
		boolean saveResult=false;
		String saveName=null;
		String resultformat=null;
		// Defaults apply when a column is absent or null: results are not saved, while selectors
		// and status are.
		boolean saveSelector=true;
		String selectorSaveName=null;
		boolean saveStatus=true;
		String statusSaveName=null;
		
		boolean raw=false;
		if( input.columnExists(SAVERESULT) && !input.column(SAVERESULT).isNull() ) {
			saveResult = StringUtil.isTrue( input.column(SAVERESULT).toString() );
		}
		if( input.columnExists(SAVESELECTOR) && !input.column(SAVESELECTOR).isNull() ) {
			saveSelector = StringUtil.isTrue( input.column(SAVESELECTOR).toString() );
		}
		if( input.columnExists(SAVESTATUS) && !input.column(SAVESTATUS).isNull() ) {
			saveStatus = StringUtil.isTrue( input.column(SAVESTATUS).toString() );
		}
		if( input.columnExists(SAVENAME) && !input.column(SAVENAME).isNull() ) {
			saveName = input.column(SAVENAME).toString();
		}
		if( input.columnExists(SELECTORSAVENAME) && !input.column(SELECTORSAVENAME).isNull() ) {
			selectorSaveName = input.column(SELECTORSAVENAME).toString();
		}
		if( input.columnExists(STATUSSAVENAME) && !input.column(STATUSSAVENAME).isNull() ) {
			statusSaveName = input.column(STATUSSAVENAME).toString();
		}
		
		if( input.columnExists(QUERYFILE) && !input.column(QUERYFILE).isNull() ) {
			queryfile = input.column(QUERYFILE).toString();
		}
		if( input.columnExists(QUERY) && !input.column(QUERY).isNull() ) {
			queryname = input.column(QUERY).toString();
		}
		if( input.columnExists(RAW) && !input.column(RAW).isNull() ) {
			raw = StringUtil.isTrue( input.column(RAW).toString() );
		}
		// The input's result format wins. Otherwise the global setting is used.
		if( input.columnExists(RESULTFORMAT) && !input.column(RESULTFORMAT).isNull() ) {
			resultformat = input.column(RESULTFORMAT).toString();
		}
		else {
			resultformat = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue( "cbinfo.spatialquery.resultformat" );
		}
		// The query file may still be null here when neither the input nor a profile query gave
		// one. It is passed on as it is.
		ProcessManager spatialqueryManager = GlobalRessources.getInstance().getSpatialQueryManager( queryfile );
		if( spatialqueryManager==null ) {
			throw new Exception("Spatialquery file '"+queryfile+"' could not be loaded");
		}
		SpatialQueryProcess sqProc = (SpatialQueryProcess)spatialqueryManager.getProcess( queryname );
		if( sqProc==null ) {
			throw new Exception("Spatialquery '"+queryname+"' in file '"+queryfile+" could not be loaded");
		}

		GlobalRessources.getInstance().getDocumentCache();
		ses.getDatasourceManager();
		GlobalRessources.getInstance().getPresentationManager();
		GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue( "cbinfo.presentations.dir" );

		PComposite[] result=null;
		try {
			
			// Value lookups are built from the input row and, after it, the global parameters.
			ValueInterface defaultValues =
				    new CascadingAdapter( new RowAdapter(input),
				    					  new ParamAdapter( GlobalRessources.getInstance().getCBInfoParam() ) );
			
			// Only async and the global setting pick this branch. A partialsave column in the
			// input affects only the clearing above.
			if( async || StringUtil.isTrue( param.getLocalStringValue( "cbinfo.spatialquery.partialsave" ) ) ) {

				// If execute is async or always, then all is saved individually
				result = sqProc.execute( input,
						        		 defaultValues,
						        		 resultformat,
						        		 ses,
						        		 async,  // Async
						        		 SPATIALQUERY_STATUS, SPATIALQUERY_SELECTORS,
						        		 SPATIALQUERY_RESULT_RAW, SPATIALQUERY_RESULT_FORMATTED );
			}			
			else {

				// The default keys are used only when saving is on and no name was given. A name
				// given in the input is passed even when its save flag is false.
				if( saveSelector && selectorSaveName==null ) selectorSaveName = SPATIALQUERY_SELECTORS;
				if( saveStatus && statusSaveName==null ) statusSaveName = SPATIALQUERY_STATUS;
				
				result = sqProc.execute( input,
						        		 defaultValues,
						        		 resultformat,
						        		 ses,
						        		 false,  // Synchronous. Results are also returned
						        		 statusSaveName, selectorSaveName,
						        		 null, null );// Results are returned as the result of this method, they are not individually saved
			}			

			// For the new format, one misc composite holding the result layout and query string
			// columns is added to each present part. The same instance goes into both.
			if( result!=null && resultformat.equalsIgnoreCase(RESULTFORMAT_NEW) ) {
				PComposite misc = new PComposite( MISC );
				if( input.columnExists(RESULTLAYOUT) ) {
					misc.add( input.column(RESULTLAYOUT) );
				}
				if( input.columnExists(QUERYSTRING) ) {
					misc.add( input.column(QUERYSTRING) );
				}
				if( result[0]!=null ) {
					result[0].add( misc );
				}
				if( result[1]!=null ) {
					result[1].add( misc );
				}
			}
			// Only synchronous runs save the raw part here. A savemode of add asks the session to
			// stack it rather than replace it.
			if( !async && saveResult ) {
				if( saveName==null ) {
					saveName="last_spatial_query_result_pcollection";
				}
				boolean addToStack = isSaveModeAdd(input);
				ses.savePCollection( saveName, result[0], addToStack );
			}
			// The ready marker is stored on success here and on failure in the catch, so a client
			// polling is-query-ready stops waiting either way.
			if( async ) {
				Column ready = new Column( READY );
				ses.savePCollection( SPATIALQUERY_READY, ready );
			}
		}
		catch( Exception e ) {
			if( async && ses!=null ) {
				Column ready = new Column( READY );
				ses.savePCollection( SPATIALQUERY_READY, ready );
			}
			// The wrapper names the query file, and it takes the cause's stack trace so the trace
			// shows where the run failed.
			Exception newE = new Exception("Error i spatialquery file'"+queryfile+"'. "+e, e );
			newE.setStackTrace( e.getStackTrace() );
			throw newE;
		}

		if( result!=null ) {
			// With raw absent or false and a formatted part present, the formatted part is
			// returned. With raw=true, the raw part is returned even if both exist.
			if( result[1]!=null && !raw ) {
				return result[1];
			}
			return result[0];
		}
		else {
			return null;
		}

		}
		finally {
		// Clears the pending flag on every exit, including errors thrown before the inner try,
		// such as a missing profile.
		if( async && ses!=null ) {
			ses.setSpatialQueryPending(false);
		}
		}
	}

	/**
	 * Tells ready from not ready through the returned column's name: ready, or an empty name when
	 * no marker is stored.
	 */
	private PCollection isReady(SessionState sessionState, Row input) throws Exception {
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);
		if( ses.getPCollection( SPATIALQUERY_READY )!=null ) {
			return new Column( READY );
		}
		else {
			return new Column("");
		}
	}

	
	/**
	 * Returns whatever the run stored under the status key, or what the session gives for a key
	 * that was never stored.
	 */
	private PCollection getStatus(SessionState sessionState, Row input) throws Exception {
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);
		return ses.getPCollection( SPATIALQUERY_STATUS );
	}
	
	private PCollection getSelectors(SessionState sessionState, Row input) throws Exception {
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);
		return ses.getPCollection( SPATIALQUERY_SELECTORS );
	}
	
	private PCollection getPartialResultRaw(SessionState sessionState, Row input) throws Exception {
		return getPartialResult( sessionState, SPATIALQUERY_RESULT_RAW, input );
	}

	private PCollection getAllResultRaw(SessionState sessionState, Row input) throws Exception {
		return getAllResult( sessionState, SPATIALQUERY_RESULT_RAW, input );
	}

	private PCollection getPartialResultFormatted(SessionState sessionState, Row input) throws Exception {
		return getPartialResult( sessionState, SPATIALQUERY_RESULT_FORMATTED, input );
	}
	private PCollection getAllResultFormatted(SessionState sessionState, Row input) throws Exception {
		return getAllResult( sessionState, SPATIALQUERY_RESULT_FORMATTED, input );
	}

	/**
	 * The position column is required and read as an int. The pcolid column is optional and passed
	 * as null when absent.
	 */
	private PCollection getPartialResult(SessionState sessionState, String saveName, Row input) throws Exception {
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);
		int idx = input.column( POSITION ).toInt();
		String pcolId = null;
		if( input.columnExists(PCOLID) ) pcolId = input.column( PCOLID ).toString();
		return ses.getPCollection( saveName, idx, pcolId );
	}
	
	/**
	 * Collects positions 0 up to the session's element count under this key and skips null
	 * entries. A count of zero gives an empty composite named after the key.
	 */
	private PCollection getAllResult(SessionState sessionState, String saveName, Row input) throws Exception {
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);
		
		PComposite pcomp = new PComposite( saveName );
		
		int count = ses.getPCollectionElmCount( saveName );
		for( int i = 0; i < count; i++ ) {
			PCollection pcol = ses.getPCollection( saveName, i, null );
			if( pcol!=null ) {
				pcomp.add( pcol );
			}
		}
		return pcomp;
	}

	/**
	 * Sets a parameter only when the input lacks it and the default is neither null nor empty.
	 */
	private void setDefault(URLParam p, String paramName, String defaultValue) {
		if( !p.exist(paramName) && defaultValue!=null && !defaultValue.equals("") ) {
			p.set(paramName, defaultValue);
		}
	}

	/**
	 * The match is exact and case-sensitive, so a savemode of Add returns false.
	 */
	private boolean isSaveModeAdd(Row r) {
	    if( r!=null && r.columnExists(SAVEMODE) ) {
	        String mode = r.column(SAVEMODE).toString();
	        if( mode != null && mode.equals("add") ) {
	            return true;
	        }
	    }
	    return false;
	}
}
