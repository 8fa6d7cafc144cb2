/*
 * Maps named request operations onto per-session server state: session lifecycle and activity
 * counters, dynamic map layers backed by temporary shapefile datasources, saved result
 * collections, URL parameters, principals and configuration lookups. execute picks one private
 * method by operation name, and each method reads its arguments from the request input and
 * resolves the session through CBInfoSessionManager. The layer builders share one pipeline: gather
 * rows from expressions, input columns, a saved collection or a datasource command; pass them
 * through filterRowlist; resolve a '*' in the layer name to a geometry type; write them through
 * addDynamicDatasouceAndLayer; and answer with a row count and bounding box. Writing a layer
 * records its file and geometry type on the session. addDynamicLayer and addDynamicDatasource fall
 * back to that record when their input names no file.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.datasourcemanager.EndpointType;
import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.impl.shapefile.SHPFactory;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.DynamicDatasourceFactory;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.FilterIterator;
import com.vellatra.cbinfo.datasource.iterators.SpatialFilterIterator;
import com.vellatra.cbinfo.datasource.presentation.Presentation;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.security.JDafPrincipal;
import com.vellatra.cbinfo.session.pub.InvalidSessionException;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.session.server.DynamicLayer;
import com.vellatra.cbinfo.util.ShapeUtil;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.ExprException;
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
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.rowstorage.pub.RowstorageSQLException;
import com.vellatra.jdaf.session.server.SessionState;
import com.vividsolutions.jts.geom.Envelope;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class SessionHandler implements RequestHandlerInterface {
	private static final JdafLogger logger = new JdafLogger(SessionHandler.class);
	private static final String APPLICATIONID = "applicationid";
	private static final String REMOVE = "remove";
	private static final String HASDYNAMICDATASOURCE = "hasdynamicdatasource";
	private static final String ROWCOUNT = "rowcount";
	private static final String YMAX = "ymax";
	private static final String YMIN = "ymin";
	private static final String XMAX = "xmax";
	private static final String XMIN = "xmin";
	private static final String DYNAMICLAYERS = "dynamiclayers";
	private static final String VISIBLE = "visible";
	private static final String NAME = "name";
	/**
	 * Upper bound on the numbered input columns that getExpressionLists scans, so at most "row1"
	 * to "row1000" or "keyset1" to "keyset1000" are read.
	 */
	private static final int MAX_INDEXED_PARAMETERS = 1000;
	private static final String KEYSET = "keyset";
	private static final String CREATE_AND_WRITE = "create-and-write";
	private static final String WRITE = "write";
	private static final String DYNLAYER = "dynlayer";
	private static final String ROW = "row";
	private static final String COL = "col";
	private static final String KEYNAMES = "keynames";
	private static final String APPEND = "append";
	private static final String SHAPE_WKT = "shape_wkt";
	private static final String COMMAND = "command";
	private static final String PROFILE = "profile";
	private static final String GEOMETRYTYPE = "geometrytype";
	private static final String FILENAME = "filename";
	private static final String DYNAMICLAYER = "dynamiclayer";
	private static final String SESSIONID = "sessionid";
	private static final String SOURCESESSIONID = "sourcesessionid";
	public static final String SAVENAME = "savename";
	private static final String SAVEMODE = "savemode";
	public static final String SAVEPOSITION = "saveposition";
	public static final String REGEX = "regex";
	private static final String CREATEIMAGEMAP = "createimagemap";
	private static final String RADIUSINPIXEL = "radiusinpixel";
	private static final String URLTARGET = "urltarget";
	private static final String TOOLTIP = "tooltip";
	private static final String DELAY = "delay";
	private static final String PERSISTENTFILTER = "persistentfilter";
	private static final String LAYERLEVEL = "layerlevel";
	private static final String MINLAYERLEVEL = "minlayerlevel";
	public static final String PCOLID = "pcolid";
	private static final String PRESENTATION = "presentation";
	private static final String DATASOURCE = "datasource";
	private static final String COLUMNNAMES = "columnnames";
	private static final String GEOMETRYCOLUMN = "geometrycolumn";
	private static final String FIRSTROW = "firstrow";
	private static final String MAXROWS = "maxrows";
	private static final String FILTER = "filter";
	private static final String SPATIALEXPRESSION = "spatialexpression";
	private static final String ENDPOINTTYPE = "endpointtype";
	/**
	 * Marks that no minlayerlevel was given. It is compared by value, so an explicit input of -1
	 * acts the same as leaving the column out, and every layer is then affected.
	 */
	private static final int MINLAYERLEVELUNDEFINED = -1;
	/**
	 * Only getSavePosition compares with this. A saveposition of "last", in any case and with
	 * surrounding blanks, maps to the same Integer.MAX_VALUE position as a missing column.
	 */
	private static final String SAVEMODE_LAST = "last";
	/**
	 * isSaveModeAdd compares with equals, so only the exact lowercase value "add" turns on the
	 * third savePCollection argument; "Add" or "ADD" does not.
	 */
	private static final String SAVEMODE_ADD = "add";
	private static final String TEXT_REMOVED = "removed";
	private static final String TEXT_SESSION = "session";
	private static final String METHOD_REMOVE_EXPIRED = "removeExpired";
	private static final String METHOD_REMOVE_SESSION = "removeSession";
	private static final String METHOD_VALIDATE_SESSION = "validateSession";
	private static final String METHOD_GET_SESSION = "getSession";
	private static final String METHOD_CREATE_SESSION = "createSession";
	private static final String METHOD_CREATE_SESSION_SIMPLE = "createSessionSimple";

	
	/**
	 * Emits permission trace messages at debug level only while the local parameter
	 * cbinfo.permissions.debug is true; setPrincipal and getPrincipal use it.
	 */
	private void permissionsDebug(String msg)
	{
		if(CBInfoParam.getInstance().getLocalBooleanValue("cbinfo.permissions.debug"))
		{
			logger.debug(msg);
		}
		
	}



	/**
	 * The first branch whose name matches wins. Branches that assign output reach the final
	 * return; branches that return directly hand back their own collection. Branches that only
	 * change session state leave output null, so the caller receives null for them. An
	 * unrecognised operation name throws instead of returning null.
	 */
	@Override
	public PCollection execute(SessionState sessionState,
			SimpleRequest req,
			PCollection lastResult) throws Exception {
		// The manager comes from a singleton accessor, so every operation works against the same
		// session registry.
		CBInfoSessionManager cbInfoSesMan = CBInfoSessionManager.getInstance();
		PCollection output = null;

		if (isOperation(req,"create-session"))		{
			output = createSession(cbInfoSesMan, req, true);
		} else if (isOperation(req,"create-session-nocheck"))		{
			output = createSession(cbInfoSesMan, req, false);
		} else if (isOperation(req,"create-session-simple"))		{
			output = createSessionSimple(cbInfoSesMan, req, true);
		} else if (isOperation(req,"get-session"))		{
			output = getSession(cbInfoSesMan, req);
		} else if (isOperation(req,"validate-session"))		{
			output = validateSession(cbInfoSesMan, req);
		} else if (isOperation(req,"update-session-timestamp"))		{
			output = updateSessionTimestamp(cbInfoSesMan, req);
		} else if (isOperation(req,"increase-activecount"))		{
			increaseActiveCount(cbInfoSesMan, req);
		} else if (isOperation(req,"decrease-activecount"))		{
			decreaseActiveCount(cbInfoSesMan, req);
		} else if (isOperation(req,"remove-session"))		{
			output = removeSession(cbInfoSesMan, req);
		} else if (isOperation(req,"remove-expired"))		{
			output = removeExpired(cbInfoSesMan);
		} else if (isOperation(req,"abort"))		{
			abortSession(cbInfoSesMan, req);
		} else if (isOperation(req,"is-abort-pending"))		{
			return isAbortSessionPending(cbInfoSesMan, req);
		} else if (isOperation(req,"add-dynamiclayer"))    {
			addDynamicLayer(cbInfoSesMan,req);
		} else if (isOperation(req,"add-dynamiclayer-from-columns"))    {
			return addDynamicLayerFromColumns(cbInfoSesMan,req);
		} else if (isOperation(req,"add-dynamiclayer-from-pcol"))    {
			return addDynamicLayerFromPCol(cbInfoSesMan,req);	
		} else if (isOperation(req,"add-dynamiclayer-from-datasource"))    {
			return addDynamicLayerFromDatasource(cbInfoSesMan,req);				
		} else if (isOperation(req,"add-dynamiclayer-from-datasource-singlerow-expr"))    {
			return addDynamicLayerFromDatasourceSingleRowExpr(cbInfoSesMan,req);	
		} else if (isOperation(req,"add-dynamiclayer-from-singlerow-expr"))    {
			return addDynamicLayerFromSingleRowExpr(cbInfoSesMan,req);
		} else if (isOperation(req,"remove-dynamiclayer"))    {
			removeDynamicLayer(cbInfoSesMan,req);
		} else if (isOperation(req,"remove-all-dynamiclayers"))    {
			removeAllDynamicLayers(cbInfoSesMan,req);
		} else if (isOperation(req,"remove-dynamiclayer-level"))    {
			removeDynamicLayerLevel(cbInfoSesMan,req);
		} else if (isOperation(req,"hide-dynamiclayer"))    {
			setDynamicLayerVisibility(cbInfoSesMan,req,false);
		} else if (isOperation(req,"show-dynamiclayer"))    {
			setDynamicLayerVisibility(cbInfoSesMan,req,true);
		} else if (isOperation(req,"get-dynamiclayer"))    {
			return getDynamicLayer(cbInfoSesMan,req);
		} else if (isOperation(req,"get-all-dynamiclayers"))    {
			return getAllDynamicLayers(cbInfoSesMan,req);		
		} else if (isOperation(req,"hide-all-dynamiclayers"))    {
			setAllDynamicLayersVisibility(cbInfoSesMan,req,false);
		} else if (isOperation(req,"show-all-dynamiclayers"))    {
			setAllDynamicLayersVisibility(cbInfoSesMan,req,true);	
		} else if (isOperation(req,"hide-dynamiclayer-level"))    {
			setDynamicLayerLevelVisibility(cbInfoSesMan,req,false);
		} else if (isOperation(req,"show-dynamiclayer-level"))    {
			setDynamicLayerLevelVisibility(cbInfoSesMan,req,true);	
		} else if(isOperation(req,"save-values"))	{
			saveValues(sessionState,cbInfoSesMan, req);
		} else if(isOperation(req,"get-saved-values"))	{
			return getSavedValues(sessionState,cbInfoSesMan, req);
		} else if(isOperation(req,"remove-saved-values"))	{
			removeSavedValues(cbInfoSesMan, req);
		} else if(isOperation(req,"get-all-saved-values"))	{
			return getAllSavedValues(cbInfoSesMan, req);
		} else if(isOperation(req,"get-saved-values-by-regex"))	{
			return getSavedValuesByRegex(cbInfoSesMan, req);
		} else if(isOperation(req,"remove-all-saved-values"))	{
			removeAllSavedValues(cbInfoSesMan, req);		
		} else if(isOperation(req,"remove-saved-values-by-regex"))	{
			removeSavedValuesByRegex(cbInfoSesMan, req);		
		} else if(isOperation(req,"save-output"))	{
			// lastResult is the collection passed in from the previous step. Only save-output
			// reads it; every other operation ignores it.
			saveOutput(cbInfoSesMan, req, lastResult);
		} else if(isOperation(req,"get-output"))	{
			return getOutput(cbInfoSesMan, req);
		} else if(isOperation(req,"remove-output"))	{
			removeOutput(cbInfoSesMan, req);
		} else if(isOperation(req,"delay-in-millis"))	{
			delayInMillis(req);
		} else if (isOperation(req,"get-lastspatialquery-result")) 	{
			return getLastSpatialQueryResult(cbInfoSesMan, req);
		} else if (isOperation(req,"get-lastspatialquery")) 	{
			return getLastSpatialQuery(cbInfoSesMan, req);
		} else if (isOperation(req,"get-lastmap-result")) 	{
			return getLastMapResult(cbInfoSesMan, req);
		} else if (isOperation(req,"get-parameters"))	{
			output = getParameters();
		} else if (isOperation(req,"get-parameter"))	{
			output = getParameter(req);
		} else if(isOperation(req,"set-urlparameters"))	{
			return setUrlParameters(cbInfoSesMan, req);
		} else if(isOperation(req,"get-urlparameters"))	{
			return getUrlParameters(cbInfoSesMan, req);
		} else if(isOperation(req,"clear-urlparameters"))	{
			clearUrlParameters(cbInfoSesMan, req);
		} else if(isOperation(req,"write-log"))	{
			writeLog(req);
		} else if(isOperation(req,"set-principal"))	{
			setPrincipal(cbInfoSesMan, req);
		} else if(isOperation(req,"get-principal"))	{
			output = getPrincipal(cbInfoSesMan, req);
		} else if(isOperation(req,"add-dynamicdatasource"))    {
			addDynamicDatasource(cbInfoSesMan,req);		
		} else if(isOperation(req,"remove-dynamicdatasource"))    {
			removeDynamicDatasource(cbInfoSesMan,req);		
		} else if(isOperation(req,"create-dynamicdatasource"))    {
			createDynamicDatasource(cbInfoSesMan,req);		
		} else {
			throw new Exception("Unknown operation: " + req.getOperationName());
		}
		return output;
	}

	/**
	 * The comparison ignores case, so "Create-Session" and "create-session" select the same
	 * branch.
	 */
	private boolean isOperation(SimpleRequest req, String operationName) {
		return req.getOperationName().equalsIgnoreCase(operationName);
	}

	/**
	 * Builds a session object from the input row and lets the manager register it. With doCheck,
	 * the input must exist and contain applicationid. Without doCheck, a null row may reach the
	 * CBInfoServerSession constructor. The object returned by the manager replaces the local one
	 * before it is serialised, so the reply reflects what the manager holds.
	 */
	private Row createSession(CBInfoSessionManager cbInfoSesMan, SimpleRequest req, boolean doCheck) throws Exception, RowstorageSQLException {
		ServerLog.logInfo(this,"createSession",null,null);
		Row row = null;
		if (req.getInput() != null) {
			row = req.getInput().toRow();
		}

		if(doCheck && (row == null || !row.columnExists(APPLICATIONID))) {
			throw new Exception("'" + APPLICATIONID + "' missing in input");
		}
		CBInfoServerSession ses = new CBInfoServerSession(row);
		ses = cbInfoSesMan.createSession(ses, doCheck);
		return ses.toRow();		
	}

	/**
	 * applicationid is required here whatever doCheck says; doCheck is only forwarded to the
	 * manager. The reply is a single sessionid column instead of the full session row that
	 * createSession returns.
	 */
	private Column createSessionSimple(CBInfoSessionManager cbInfoSesMan, SimpleRequest req, boolean doCheck) throws Exception, RowstorageSQLException {
		ServerLog.logInfo(this,"createSessionSimple",null,null);
		Row row = null;
		if (req.getInput() != null) {
			row = req.getInput().toRow();
		}

		if(row != null && row.columnExists(APPLICATIONID)) {
			CBInfoServerSession ses = new CBInfoServerSession(row);
			ses = cbInfoSesMan.createSession(ses, doCheck);
			Column col = new Column(new ColumnMetadata(SESSIONID,5));
			col.set(ses.getSessionId());
			return col;
		}
		throw new Exception("'" + APPLICATIONID + "' missing in input");
	}

	/**
	 * Unlike validateSession, an unknown id is an error here: a null from the manager becomes an
	 * InvalidSessionException. The current session count is written to the info log on each
	 * successful lookup.
	 */
	private Row getSession(CBInfoSessionManager cbInfoSesMan, SimpleRequest req) throws Exception, RowstorageSQLException
	{
		Row row = req.getInput().toRow();
		CBInfoServerSession out = cbInfoSesMan.getSession(row.column(SESSIONID).toString());
		if(out == null)
		{
			throw new InvalidSessionException("Session id '" + row.column(SESSIONID).toString() + "' is not valid.");
		}
		int count = cbInfoSesMan.getSessionCount();
		ServerLog.logInfo(this,METHOD_GET_SESSION,row.column(SESSIONID).toString(),"count=" + count,null);
		return out.toRow();
	}

	/**
	 * Reports an id's state without throwing for unknown sessions. A missing session gets a
	 * placeholder object marked invalid. An expired or valid session is used as found, and only
	 * the log line differs.
	 */
	private Row validateSession(CBInfoSessionManager cbInfoSesMan, SimpleRequest req) throws Exception
	{
		ServerLog.logInfo(this,METHOD_VALIDATE_SESSION,null,null);
		Row row = req.getInput().toRow();

		CBInfoServerSession out;
		try {
			out = cbInfoSesMan.getSession(row.column(SESSIONID).toString());
			if(out == null)
			{
				out = new CBInfoServerSession();
				out.setInvalid(true);
				out.setSessionId(row.column(SESSIONID).toString());
				ServerLog.logInfo(this,METHOD_VALIDATE_SESSION,row.column(SESSIONID).toString(),"invalid");
			}
			else if(out.isExpired())
			{
				ServerLog.logInfo(this,METHOD_VALIDATE_SESSION,row.column(SESSIONID).toString(),"timeout");
			}
			else
			{
				ServerLog.logInfo(this,METHOD_VALIDATE_SESSION,row.column(SESSIONID).toString(),"valid");
			}
		} catch(Exception e) {
			out = new CBInfoServerSession();
			out.setInvalid(true);
			out.setSessionId(row.column(SESSIONID).toString());
		}
		// The reply is a fresh three-column row. Its sessionid is the id from the request, so the
		// caller always gets back the id it sent, even for placeholders.
		ColumnMetadata[] cm = new ColumnMetadata[]{new ColumnMetadata(SESSIONID, 5), new ColumnMetadata("invalid", 1), new ColumnMetadata("expired",1)};
		RowMetadata rm = new RowMetadata(TEXT_SESSION, cm);				
		Row r = rm.createRow();
		r.column(SESSIONID).set(row.column(SESSIONID).toString());
		r.column("expired").set(out.isExpired());
		r.column("invalid").set(out.isInvalid());
		// cleanUp runs on every validation, after the reply has been filled, so it cannot change
		// this answer.
		cbInfoSesMan.cleanUp();
		return r;
	}

	/**
	 * Stamps the session with the current wall-clock time and returns the updated session row.
	 */
	private Row updateSessionTimestamp(CBInfoSessionManager cbInfoSesMan, SimpleRequest req) throws Exception, RowstorageSQLException
	{
		Row row = req.getInput().toRow();
		CBInfoServerSession ses = cbInfoSesMan.getSession(row.column(SESSIONID).toString());
		ses.setTimestamp(new Timestamp(System.currentTimeMillis()));	
		return ses.toRow();
	}	

	private void increaseActiveCount(CBInfoSessionManager cbInfoSesMan, SimpleRequest req) throws Exception
	{
		Row row = req.getInput().toRow();
		CBInfoServerSession ses = cbInfoSesMan.getSession(row.column(SESSIONID).toString());
		ses.increaseActiveRequestCount();
	}

	/**
	 * The optional elapsed value, in milliseconds, is added to the session total before the
	 * decrement. The decrement happens whether or not elapsed was null.
	 */
	private void decreaseActiveCount(CBInfoSessionManager cbInfoSesMan, SimpleRequest req) throws Exception
	{
		Row row = req.getInput().toRow();
		CBInfoServerSession ses = cbInfoSesMan.getSession(row.column(SESSIONID).toString());
		long elapsedInMillis = 0;
		if(!row.column("elapsed").isNull())
		{
			elapsedInMillis = row.column("elapsed").toLong();
			ses.addTotalElapsedInMillis(elapsedInMillis);
		}
		ses.decreaseActiveRequestCount();
	}

	/**
	 * Resolves the session through the static getCBInfoSession(row) rather than the manager
	 * instance. It sets the abort flag that isAbortSessionPending reports.
	 */
	private void abortSession(CBInfoSessionManager cbInfoSesMan, SimpleRequest req) throws Exception
	{
		Row row = req.getInput().toRow();
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(row);
		ses.setAbort(true);
	}

	/**
	 * Answers with a single column, is_abort_pending, that holds the session's current abort flag.
	 */
	private Column isAbortSessionPending(CBInfoSessionManager cbInfoSesMan, SimpleRequest req) throws Exception
	{
		Row row = req.getInput().toRow();
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(row);
		Column col = new Column(new ColumnMetadata("is_abort_pending", 5));
		col.set(ses.isAbort());
		return col;
	}

	private Row removeSession(CBInfoSessionManager cbInfoSesMan, SimpleRequest req) throws Exception
	{
		Row row = req.getInput().toRow();
		// Removal goes through the manager by id; the method always returns null, so execute
		// passes null on.
		cbInfoSesMan.removeSession(row.column(SESSIONID).toString());
		ServerLog.logInfo(this,METHOD_REMOVE_SESSION,row.column(SESSIONID).toString(),TEXT_REMOVED);
		return null;
	}

	private Row removeExpired(CBInfoSessionManager cbInfoSesMan) throws Exception
	{
		ServerLog.logInfo(this,METHOD_REMOVE_EXPIRED,null,null);
		cbInfoSesMan.removeExpired();
		return null;
	}

	/**
	 * Registers one or more dynamic layers over an existing shapefile instead of writing new data.
	 * dynamiclayer may hold several comma-separated names. Each name becomes a DynamicLayer plus a
	 * datasource on the same file, with the same geometry type, imagemap flag, radius, tooltip and
	 * url target. Without a dynamiclayer column nothing happens and no error is raised.
	 */
	private void addDynamicLayer(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception {
		Row inputRow = req.getInput().toRow();

		String dynamicLayer = null;
		String sessionId = null;
		// -1 stands for "no radius given" and is passed to DynamicLayer unchanged.
		int pointRadiusInPixel = -1;
		String toolTip = null;
		String urlTarget = null;
		String filename = null;
		String profile = null;
		// -1 marks a missing geometry type. When the layer name contains '*',
		// modifyDynamicLayerName then substitutes the default "point".
		int geometryType = -1;
		int layerLevel = 0;
		boolean createImagemap = false;

		if(inputRow.getMetadata().columnExist(DYNAMICLAYER)) {
			dynamicLayer = inputRow.column(DYNAMICLAYER).toString();
		}
		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		}
		if(inputRow.getMetadata().columnExist(RADIUSINPIXEL)) {
			pointRadiusInPixel = Integer.parseInt(inputRow.column(RADIUSINPIXEL).toString());
		}
		if(inputRow.getMetadata().columnExist(CREATEIMAGEMAP)) {
			createImagemap = StringUtil.isTrue(inputRow.column(CREATEIMAGEMAP).toString());
		}		
		if(inputRow.getMetadata().columnExist(URLTARGET)) {
			urlTarget = inputRow.column(URLTARGET).toString();
		}
		if(inputRow.getMetadata().columnExist(TOOLTIP)) {
			toolTip = inputRow.column(TOOLTIP).toString();
		}
		if(inputRow.getMetadata().columnExist(FILENAME)) {
			filename = inputRow.column(FILENAME).toString();
		}
		if(inputRow.getMetadata().columnExist(GEOMETRYTYPE)) {
			geometryType = inputRow.column(GEOMETRYTYPE).toInt();
		}
		if(inputRow.getMetadata().columnExist(PROFILE)) {
			profile = inputRow.column(PROFILE).toString();
		}	
		if(inputRow.getMetadata().columnExist(LAYERLEVEL)) {
			layerLevel = inputRow.column(LAYERLEVEL).toInt();
		}	

		if(dynamicLayer != null)
		{
			println("Creating dynamiclayer '" + dynamicLayer + "' for session '" + sessionId + "'");
			CBInfoServerSession ses = sesMan.getSession(sessionId);
			// The session's last created layer supplies both values only when both are absent. A
			// request with a filename but no geometrytype keeps type -1. The session values are
			// the ones recorded by addDynamicDatasouceAndLayer.
			if(filename == null && geometryType == -1) {
				filename = ses.getLastCreatedLayerFile();
				geometryType = ses.getLastCreatedLayerGeometryType();
			}
			// If neither the input nor the session names a file, the request registers nothing and
			// still succeeds.
			if (filename != null) {
				StringTokenizer t = new StringTokenizer(dynamicLayer,",");
				while(t.hasMoreTokens())
				{
					String name = t.nextToken().trim();
					// Example: with geometryType 3 the token "roads_*" becomes "roads_line"; a
					// token without '*' is used as given.
					name = modifyDynamicLayerName(name, geometryType);
					// Each token is checked against the profile before its layer is created. A
					// failing token stops the loop, and layers added for earlier tokens stay
					// registered.
					checkDynamicLayer(profile,name);
					DynamicLayer dl = new DynamicLayer(geometryType,name,filename,createImagemap,pointRadiusInPixel,toolTip,urlTarget);
					dl.setLevel(layerLevel);
					ses.addDynamicLayer(dl);
					addDynamicLayerDatasource(ses, name, filename);
				}
			}
		}
	}
	

	/**
	 * Builds a new layer from rows written out as expressions in the input. Each numbered column
	 * row1, row2, ... holds a ';'-separated expression list, evaluated against the input row, that
	 * makes one row. dynamiclayer and sessionid are required. The reply carries the row count and
	 * bounding box of what was written, or a zero count when no rows remain.
	 */
	private PCollection addDynamicLayerFromSingleRowExpr(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception {
		Row inputRow = req.getInput().toRow();

		String dynamicLayer = null;
		String sessionId = null;
		boolean append = false;
		String[] columnNames = null;
		String savename = null;
		// Default geometry column name. createEmptyRowList puts the geometry column at index 0.
		String geometryColumn = SHAPE_WKT;
		int layerLevel = 0;

		if(inputRow.getMetadata().columnExist(DYNAMICLAYER)) {
			dynamicLayer = inputRow.column(DYNAMICLAYER).toString();
		} else {
			throw new Exception(DYNAMICLAYER + " missing in input");
		}
		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		} else {
			throw new Exception(SESSIONID + " missing in input");
		}
		if(inputRow.getMetadata().columnExist(LAYERLEVEL)) {
			layerLevel = inputRow.column(LAYERLEVEL).toInt();
		}
		if (inputRow.getMetadata().columnExist(APPEND)) {
			append = inputRow.column(APPEND).toBoolean();
		}
		if (inputRow.getMetadata().columnExist(COLUMNNAMES)) {
			String s = inputRow.column(COLUMNNAMES).toString();
			if(s != null) {
				columnNames = s.split(",");
			}
		}
		if(inputRow.getMetadata().columnExist(GEOMETRYCOLUMN)) 	{
			geometryColumn = inputRow.column(GEOMETRYCOLUMN).toString();
		}
		if(inputRow.getMetadata().columnExist(SAVENAME)) {
			savename = inputRow.column(SAVENAME).toString();
		}

		println("Creating dynamiclayer '" + dynamicLayer + "' for session '" + sessionId + "'");
		CBInfoServerSession ses = sesMan.getSession(sessionId);
		DatasourceManager dm = ses.getDatasourceManager();


		Vector list = getExpressionLists(ROW, inputRow);
		RowList rl = createEmptyRowList(columnNames, geometryColumn);
		// The source geometry name is null, so evaluated values fill columns from index 0 and the
		// first expression of each list lands in the geometry column. Example: row1 = "e1;e2" with
		// default columns writes e1 to shape_wkt and e2 to col1.
		parseExpressionList(rl,list,new RowAdapter(inputRow),null);
		Row result = null;
		if (rl != null && rl.size() > 0) 	{
			// filterRowlist can shrink the list to nothing, hence the second size check before
			// writing.
			rl = filterRowlist(ses, rl, geometryColumn, inputRow);
			if (rl != null && rl.size() > 0) 	{
				dynamicLayer = modifyDynamicLayerName(dynamicLayer, rl, geometryColumn);
				addDynamicDatasouceAndLayer(ses, dm, dynamicLayer, layerLevel,
						rl, append, geometryColumn);

				// Saving happens after filtering and renaming, so the stored collection matches
				// the rows written to the layer.
				if (savename != null) 		{
					ses.savePCollection(savename, rl, false);
				}
				//create resultrow with bounding box of the target DynamicLayer
				result = createBBOXResultRow(rl);
			} else {
				//create an empty resultrow with rowcount = 0 and null-values for bounding box  of the target DynamicLayer
				result = createBBOXResultRow(null);
			}
		} else {
			//create an empty resultrow with rowcount = 0 and null-values for bounding box  of the target DynamicLayer
			result = createBBOXResultRow(null);
		}

		return result;
	}


	/**
	 * Builds a one-row layer from plain input columns. The row gets the geometry column plus
	 * columnnames, or col1 to col5. Values are taken from input columns with the same names.
	 * Unlike the other builders, this path applies no filter, spatialexpression or maxrows, and it
	 * always writes a layer.
	 */
	private PCollection addDynamicLayerFromColumns(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception {
		Row inputRow = req.getInput().toRow();

		String dynamicLayer = null;
		String sessionId = null;
		boolean append = false;
		String[] columnNames = null;
		String savename = null;
		String geometryColumn = SHAPE_WKT;
		int layerLevel = 0;

		if(inputRow.getMetadata().columnExist(DYNAMICLAYER)) {
			dynamicLayer = inputRow.column(DYNAMICLAYER).toString();
		} else {
			throw new Exception(DYNAMICLAYER + " missing in input");
		}
		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		} else {
			throw new Exception(SESSIONID + " missing in input");
		}
		if(inputRow.getMetadata().columnExist(LAYERLEVEL)) {
			layerLevel = inputRow.column(LAYERLEVEL).toInt();
		}
		if (inputRow.getMetadata().columnExist(APPEND)) {
			append = inputRow.column(APPEND).toBoolean();
		}
		if (inputRow.getMetadata().columnExist(COLUMNNAMES)) {
			String s = inputRow.column(COLUMNNAMES).toString();
			if(s != null) {
				columnNames = s.split(",");
			}
		}
		if(inputRow.getMetadata().columnExist(GEOMETRYCOLUMN)) 	{
			geometryColumn = inputRow.column(GEOMETRYCOLUMN).toString();
		}
		if(inputRow.getMetadata().columnExist(SAVENAME)) {
			savename = inputRow.column(SAVENAME).toString();
		}

		println("Creating dynamiclayer '" + dynamicLayer + "' for session '" + sessionId + "'");
		CBInfoServerSession ses = sesMan.getSession(sessionId);
		DatasourceManager dm = ses.getDatasourceManager();

		RowList rl = createEmptyRowList(columnNames, geometryColumn);
		// The single row is created through rl.createRow() and filled by column name from the
		// input row.
		Row r = rl.createRow();
		r.copyValuesByColumnNames(inputRow);
		dynamicLayer = modifyDynamicLayerName(dynamicLayer, rl, geometryColumn);
		addDynamicDatasouceAndLayer(ses, dm, dynamicLayer, layerLevel,
				rl, append, geometryColumn);

		if (savename != null) 		{
			ses.savePCollection(savename, rl, false);
		}
		//create resultrow with bounding box of the target DynamicLayer
		Row result = createBBOXResultRow(rl);

		return result;
	}

	/**
	 * Builds a layer from a collection saved earlier under savename. It may come from another
	 * session given by sourcesessionid. saveposition and pcolid choose among stored entries. The
	 * first row or row list found inside the collection supplies the data.
	 */
	private PCollection addDynamicLayerFromPCol(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception {
		Row inputRow = req.getInput().toRow();

		String dynamicLayer = null;
		String sessionId = null;
		String sourceSessionId = null;
		String savename = null;
		// Integer.MAX_VALUE matches getSavePosition's default, which "last" also maps to.
		int savePosition = Integer.MAX_VALUE;
		String pcolid = null;
		boolean append = false;
		String geometryColumn = null;
		int layerLevel = 0;

		if(inputRow.getMetadata().columnExist(DYNAMICLAYER)) {
			dynamicLayer = inputRow.column(DYNAMICLAYER).toString();
		} else {
			throw new Exception("dynamiclayer missing in input");
		}
		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		} else {
			throw new Exception(SESSIONID + " missing in input");
		}
		if(inputRow.getMetadata().columnExist(SOURCESESSIONID)) {
			sourceSessionId = inputRow.column(SOURCESESSIONID).toString();
		} else {
			// Without sourcesessionid the layer is built from the target session's own saved
			// results.
			sourceSessionId = sessionId;
		}

		if(inputRow.getMetadata().columnExist(SAVENAME)) {
			savename = inputRow.column(SAVENAME).toString();
		} else {
			throw new Exception(SAVENAME + " missing in input");
		}

		if(inputRow.getMetadata().columnExist(SAVEPOSITION)) {
			savePosition = inputRow.column(SAVEPOSITION).toInt();
		}

		if(inputRow.getMetadata().columnExist(PCOLID)) {
			pcolid = inputRow.column(PCOLID).toString();
		}
		if(inputRow.getMetadata().columnExist(LAYERLEVEL)) {
			layerLevel = inputRow.column(LAYERLEVEL).toInt();
		}

		if(inputRow.getMetadata().columnExist(GEOMETRYCOLUMN)) 	{
			geometryColumn = inputRow.column(GEOMETRYCOLUMN).toString();
		}

		if (inputRow.getMetadata().columnExist(APPEND)) 		{
			append = inputRow.column(APPEND).toBoolean();
		}

		println("Creating dynamiclayer '" + dynamicLayer + "' for session '" + sessionId + "'");
		CBInfoServerSession ses = sesMan.getSession(sessionId);
		DatasourceManager dm = ses.getDatasourceManager();
		CBInfoServerSession sourceSes = sesMan.getSession(sourceSessionId);
		PCollection pcol = sourceSes.getPCollection(savename, savePosition,pcolid);
		// A saved composite is searched depth-first, so only its first row or row list becomes
		// layer data.
		pcol = getFirstRowOrRowList(pcol);
		RowList rl = null;
		if (pcol != null) {
			if(pcol.isRowList()) {
				rl = pcol.toRowList();
			} else if (pcol.isRow()) {
				// A single row is wrapped in a one-row list with its own metadata, so the rest of
				// the pipeline only deals with lists.
				rl = pcol.toRow().getMetadata().createRowList();
				rl.add(pcol.toRow());
			} else {
				throw new Exception("Stored pcollection '" + pcolid + "' is not a row or a rowlist.");
			}
		}

		Row result = null;
		if (rl != null && rl.size() > 0) {
			// geometryColumn stays null unless given in the input. addDynamicDatasouceAndLayer
			// then falls back to ShapeUtil.GEOMETRY_COLUMN_NAME.
			rl = filterRowlist(ses, rl, geometryColumn, inputRow);
			if (rl != null && rl.size() > 0) {
				dynamicLayer = modifyDynamicLayerName(dynamicLayer, rl, geometryColumn);
				addDynamicDatasouceAndLayer(ses, dm, dynamicLayer, layerLevel, rl, append, geometryColumn);
				//create resultrow with bounding box of the target DynamicLayer
				result = createBBOXResultRow(rl);
			} else {
				//create an empty resultrow with rowcount = 0 and null-values for bounding box  of the target DynamicLayer
				result = createBBOXResultRow(null);
			}
		} else {
			//create an empty resultrow with rowcount = 0 and null-values for bounding box  of the target DynamicLayer
			result = createBBOXResultRow(null);
		}

		return result;
	}


	/**
	 * Returns the collection itself when it is a row or row list. For a composite it recurses into
	 * the children in order and returns the first hit. Anything else yields null. Example: a
	 * composite of [Column, Composite[RowList A], Row B] yields RowList A, because the nested
	 * composite is searched before B.
	 */
	private PCollection getFirstRowOrRowList(PCollection pcol) {
		if (pcol == null) {
			return null;
		} else if (pcol.isRowList() || pcol.isRow()) {
			return pcol;
		} else if (pcol.isPComposite()) {
			for (int i = 0; i < pcol.toPComposite().size(); i++){
				PCollection pcol2 =	getFirstRowOrRowList(pcol.toPComposite().get(i));
				if (pcol2 != null) {
					return pcol2;
				}
			}
		}
		return null;
	}


	/**
	 * Runs a command of a named datasource with the input row as parameters and turns the result
	 * into a layer. dynamiclayer, sessionid, datasource and command are required. append,
	 * layerlevel and savename work as in the other builders.
	 */
	private PCollection addDynamicLayerFromDatasource(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception {
		Row inputRow = req.getInput().toRow();

		String dynamicLayer = null;
		String sessionId = null;
		String datasourceName = null;
		String command = null;
		String savename = null;
		boolean append = false;
		int layerLevel = 0;

		if(inputRow.getMetadata().columnExist(DYNAMICLAYER)) {
			dynamicLayer = inputRow.column(DYNAMICLAYER).toString();
		} else {
			throw new Exception(DYNAMICLAYER + " missing in input");
		}
		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		} else {
			throw new Exception(SESSIONID + " missing in input");
		}
		if(inputRow.getMetadata().columnExist(DATASOURCE)) {
			datasourceName = inputRow.column(DATASOURCE).toString();
		} else {
			throw new Exception(DATASOURCE + " missing in input");
		}

		if(inputRow.getMetadata().columnExist(COMMAND)) {
			command = inputRow.column(COMMAND).toString();
		} else {
			throw new Exception(COMMAND + " missing in input");
		}

		if(inputRow.getMetadata().columnExist(LAYERLEVEL)) {
			layerLevel = inputRow.column(LAYERLEVEL).toInt();
		}

		if (inputRow.getMetadata().columnExist(APPEND)) 		{
			append = inputRow.column(APPEND).toBoolean();
		}

		if(inputRow.getMetadata().columnExist(SAVENAME)) {
			savename = inputRow.column(SAVENAME).toString();
		}

		println("Creating dynamiclayer '" + dynamicLayer + "' for session '" + sessionId + "'");
		CBInfoServerSession ses = sesMan.getSession(sessionId);
		DatasourceManager dm = ses.getDatasourceManager();

		RowList rl = getDataFromDatasource(dm,datasourceName,command,inputRow,null);
		Row result = null;
		if(rl != null && rl.size() > 0) {
			// The geometry column comes from the datasource configuration first. If that is unset
			// or absent from the returned rows, the first column with type index 9 is used.
			String geometryColumn = getgeometryColumn(dm, datasourceName);
			if (geometryColumn == null || !rl.getMetadata().columnExist(geometryColumn)) {
				geometryColumn = getGeometryColumn(rl);
			}
			rl = filterRowlist(ses, rl, geometryColumn, inputRow);

			if (rl != null && rl.size() > 0) {
				//a layer is only created when the rows contain at least one geometry
				if (hasGeometryColumn(rl)) {
					// The column is checked again against the list that filterRowlist returned,
					// which may be a new list built from the iterator.
					if (geometryColumn == null || !rl.getMetadata().columnExist(geometryColumn)) {
						geometryColumn = getGeometryColumn(rl);
					}
					dynamicLayer = modifyDynamicLayerName(dynamicLayer, rl,geometryColumn);
					addDynamicDatasouceAndLayer(ses, dm, dynamicLayer, layerLevel, rl, append, geometryColumn);
				}
				if(savename != null) {
					ses.savePCollection(savename, rl, false);
				}
				//create resultrow with bounding box of the target DynamicLayer
				result = createBBOXResultRow(rl);
			} else {
				//create an empty resultrow with rowcount = 0 and null-values for bounding box  of the target DynamicLayer
				result = createBBOXResultRow(null);
			}
		} else {
			//create an empty resultrow with rowcount = 0 and null-values for bounding box  of the target DynamicLayer
			result = createBBOXResultRow(null);
		}
		return result;
	}

	/**
	 * Looks only at the first column whose type index is 9, the index createEmptyRowList gives a
	 * geometry column. It returns true at the first row with a non-null value there. Later columns
	 * of that type are not examined. A null list, a list without such a column, or all-null values
	 * give false.
	 */
	private boolean hasGeometryColumn(RowList rl){
		if (rl != null) {
			int geoColIdx = -1;
			for (int i = 0; i < rl.getMetadata().size(); i++){
				if (rl.getMetadata().column(i).getType().getIndex() == 9){
					geoColIdx = i;
					break;
				}
			}

			if (geoColIdx >= 0) {
				//check if there is at least one non-null geometry value in the geometry column
				for (int i = 0; i < rl.size(); i++){
					if (!rl.row(i).column(geoColIdx).isNull()) return true;
				}
			}

			return false;
		}
		return false;

	}

	/**
	 * Returns the name of the first column with type index 9, or null when there is none or the
	 * list is null.
	 */
	private String getGeometryColumn(RowList rl){
		if (rl != null) {
			for (int i = 0; i < rl.getMetadata().size(); i++){
				if (rl.getMetadata().column(i).getType().getIndex() == 9){
					return rl.getMetadata().column(i).getName();
				}

			}
		}
		return null;
	}

	/**
	 * Builds the standard reply of the layer builders: rowcount plus the extent of the rows. For a
	 * null or empty list, rowcount is 0 and the four extent columns are never set. If no envelope
	 * can be computed, rowcount is still set and the extent stays unset.
	 */
	private Row createBBOXResultRow(RowList rl) throws Exception{

		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata(ROWCOUNT, 4));
		rm.add(new ColumnMetadata(XMIN, 2));
		rm.add(new ColumnMetadata(YMIN, 2));
		rm.add(new ColumnMetadata(XMAX, 2));
		rm.add(new ColumnMetadata(YMAX, 2));
		Row result = rm.createRow();

		if (rl != null && rl.size() > 0) {
			SpatialUtil su = new SpatialUtil();
			Envelope env = su.getBoundingBox(rl,0.0);
			result.column(ROWCOUNT).set(rl.size());
			if(env != null) {
				result.column(XMIN).set(env.getMinX());
				result.column(YMIN).set(env.getMinY());
				result.column(XMAX).set(env.getMaxX());
				result.column(YMAX).set(env.getMaxY());
			}
		} else {
			result.column(ROWCOUNT).set(0);
		}
		return result;
	}


	/**
	 * Combines a keyed datasource query with expression rows. keyset1, keyset2, ... each describe
	 * one key row, with columns named by keynames. The datasource command runs once per key row.
	 * The i-th returned row is paired with expression list row(i+1). Through the CascadingAdapter,
	 * each expression reads the datasource row first and then the input row.
	 */
	private PCollection addDynamicLayerFromDatasourceSingleRowExpr(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception {
		Row inputRow = req.getInput().toRow();

		String dynamicLayer = null;
		String sessionId = null;
		String datasourceName = null;
		String command = null;
		boolean append = false;
		int layerLevel = 0;
		String[] columnNames = null;
		String[] keyNames = null;
		String savename = null;

		if(inputRow.getMetadata().columnExist(DYNAMICLAYER)) {
			dynamicLayer = inputRow.column(DYNAMICLAYER).toString();
		} else {
			throw new Exception(DYNAMICLAYER + " missing in input");
		}
		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		} else {
			throw new Exception(SESSIONID + " missing in input");
		}
		if(inputRow.getMetadata().columnExist(DATASOURCE)) {
			datasourceName = inputRow.column(DATASOURCE).toString();
		} else {
			throw new Exception(DATASOURCE + " missing in input");
		}

		if(inputRow.getMetadata().columnExist(COMMAND)) {
			command = inputRow.column(COMMAND).toString();
		} else {
			throw new Exception(COMMAND + " missing in input");
		}

		if(inputRow.getMetadata().columnExist(LAYERLEVEL)) {
			layerLevel = inputRow.column(LAYERLEVEL).toInt();
		}

		if (inputRow.getMetadata().columnExist(APPEND)) {
			append = inputRow.column(APPEND).toBoolean();
		}
		if (inputRow.getMetadata().columnExist(COLUMNNAMES)) {
			String s = inputRow.column(COLUMNNAMES).toString();
			if(s != null) {
				columnNames = s.split(",");
			}
		}
		if (inputRow.getMetadata().columnExist(KEYNAMES)) {
			String s = inputRow.column(KEYNAMES).toString();
			if(s != null) {
				keyNames = s.split(",");
			}
		}
		if(inputRow.getMetadata().columnExist(SAVENAME)) {
			savename = inputRow.column(SAVENAME).toString();
		}

		println("Creating dynamiclayer '" + dynamicLayer + "' for session '" + sessionId + "'");
		CBInfoServerSession ses = sesMan.getSession(sessionId);
		DatasourceManager dm = ses.getDatasourceManager();

		Vector keyList = getExpressionLists(KEYSET, inputRow);
		RowList keySet = createEmptyRowList(keyNames, null);
		// Key rows are evaluated against the input row alone; with no keyset columns the list
		// stays empty, and getDataFromDatasource then runs nothing and returns null.
		parseExpressionList(keySet, keyList, new RowAdapter(inputRow), null);

		RowList datasourceRowList = getDataFromDatasource(dm,datasourceName,command,inputRow,keySet);

		String geometryColumn = getgeometryColumn(dm, datasourceName);
		RowList rl2 = createEmptyRowList(columnNames, geometryColumn);
		Vector list = getExpressionLists(ROW, inputRow);

		// Rows are paired by position, and the loop stops at the shorter side. Example: 3 returned
		// rows and 2 row expressions give 2 output rows, and the third returned row is dropped.
		for(int i = 0; datasourceRowList != null && i < datasourceRowList.size() && i < list.size(); i++) {
			// With a geometry column, parseExpressionList copies the datasource row's geometry
			// into column 0, and evaluated expressions start at column 1.
			parseExpressionList(rl2, (String)list.get(i), new CascadingAdapter(new RowAdapter(datasourceRowList.row(i)),new RowAdapter(inputRow)),geometryColumn);
		}
		Row result = null;
		if(rl2 != null && rl2.size() > 0) {
			rl2 = filterRowlist(ses, rl2, geometryColumn, inputRow);
			if (rl2 != null && rl2.size() > 0) {
				dynamicLayer = modifyDynamicLayerName(dynamicLayer, rl2,geometryColumn);
				// null is passed here, so addDynamicDatasouceAndLayer configures
				// ShapeUtil.GEOMETRY_COLUMN_NAME as the datasource's geometry column.
				addDynamicDatasouceAndLayer(ses,dm,dynamicLayer,layerLevel,rl2,append,null);
				if(savename != null) {
					ses.savePCollection(savename, rl2, false);
				}
				//create resultrow with bounding box of the target DynamicLayer
				result = createBBOXResultRow(rl2);
			} else {
				//create an empty resultrow with rowcount = 0 and null-values for bounding box  of the target DynamicLayer
				result = createBBOXResultRow(null);
			}
		} else {
			//create an empty resultrow with rowcount = 0 and null-values for bounding box  of the target DynamicLayer
			result = createBBOXResultRow(null);
		}
		return result;
	}

	/**
	 * Applies optional stages from the input row in this order: an attribute predicate from
	 * filter, a spatial expression from spatialexpression resolved against the session's
	 * datasources, and a row limit from maxrows. filter defaults to "true", so a predicate stage
	 * is always added. The list is therefore always rebuilt from the iterator, and callers must
	 * use the returned list.
	 */
	private RowList filterRowlist(CBInfoServerSession ses, RowList rl, String geometryColumn,Row inputRow) throws Exception {
		boolean modified = false;

		SpatialIterator iter = new MEMSpatialIterator(rl,geometryColumn,false);

		// getColumnValue treats a blank filter as absent, so an empty or whitespace-only filter
		// becomes the predicate "true".
		String filter = getColumnValue(inputRow, FILTER, "true", false).trim();
		if(iter != null && filter != null && !filter.equals("")) 	{
			Predicate p = new Predicate(filter);
			iter = new FilterIterator(iter,p);
			modified = true;
		}

		String spatialExpression = getColumnValue(inputRow, SPATIALEXPRESSION, "", false).trim();
		if(iter != null && spatialExpression != null && !spatialExpression.equals("")) 	{
			DatasourceExpression expr = new DatasourceExpression(spatialExpression);
			DatasourceManager dm = ses.getDatasourceManager();
			// The spatial stage wraps whatever the attribute stage produced, so only rows that
			// pass the predicate are tested spatially.
			iter = new SpatialFilterIterator(expr,iter, ses.getDatasourceManager(), inputRow);
			modified = true;
		}

		int maxrows = -1;
		try {
			// The default -1 means no limit. A non-numeric value is rethrown with a message naming
			// the parameter, keeping the original stack trace.
			maxrows = Integer.parseInt(getColumnValue(inputRow, MAXROWS, "-1", false));
		} catch(Exception e) {
			Exception newE = new Exception("Input parameter '" + MAXROWS + "' is not numeric.");
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}
		if(maxrows > -1) {
			// The limit stage uses an always-true predicate, so it only applies the maxrows count
			// to the rows that reach it.
			Predicate p = new Predicate("true");
			iter = new FilterIterator(iter,p, maxrows);
			modified = true;
		}

		if(modified) {
			rl = StandardDatasourceContext.getRowList(iter);
		}

		// The iterator is closed only after the list has been built from it.
		iter.close();
		iter = null;
		return rl;
	}

	/**
	 * Blank values count as missing. Example: a filter column holding "  " returns the default
	 * "true", and a required column in that state throws with the parameter name.
	 */
	private String getColumnValue(Row ir, String columnName, String defaultValue, boolean isRequired) throws Exception {
		if(columnExistAndIsNotEmpty(ir, columnName)) {
			return ir.column(columnName).toString();
		} else if(isRequired) {
			throw new Exception("Input parameter '" + columnName + "' missing.");
		} else {
			return defaultValue;
		}
	}

	/**
	 * A missing column, a null column object, a null or indicated-null value and a whitespace-only
	 * string are all treated as empty.
	 */
	private boolean columnExistAndIsNotEmpty(Row r, String columnName) {
		if(r.getMetadata().columnExist(columnName)) {
			Column c = r.column(columnName);
			if(c == null || c.isNull() || c.isIndicatedNull() || c.toString().trim().equals("")) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Does nothing without a profile. An unknown profile name throws. The getThemeByName result is
	 * not used, so that call only matters if it throws.
	 */
	private void checkDynamicLayer(String profile, String dynamicLayer) throws Exception
	{
		if(profile != null && !"".equals(profile))
		{
			ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
			Profile p = pm.getProfile(profile);
			if(p == null)
				throw new Exception("Profile '" + profile + "' does not exist");

			p.getThemeByName(dynamicLayer);
		}
	}

	/**
	 * Runs a datasource command and collects every result into one list. Without a keySet it runs
	 * once against the input row. Otherwise it runs once per key row, merged with the input row by
	 * Row.compose, and appends each run's rows to the first run's list. An empty keySet runs
	 * nothing and yields null, which callers treat as no data. One connection serves every run and
	 * is closed in the outer finally.
	 */
	private RowList getDataFromDatasource(DatasourceManager dm,
			String datasourceName, String command,Row inputRow, RowList keySet) throws Exception {
		RowList rl = null;
		int count = 1;
		if (keySet != null) {
			count = keySet.size();
		}
		Connection con = null;
		try {
			Datasource ds = dm.getDatasource(datasourceName);
			StandardDatasourceContext context = (StandardDatasourceContext)ds.getContext();
			con = ds.getEndpoint().createConnection();

			for(int i = 0; i < count; i++) {
				Iterator iter = null;
				try{
					Row r = null;
					if (keySet == null) {
						r = inputRow;
					} else {
						r = Row.compose(inputRow,keySet.row(i));
					}
					// An undefined command throws inside the loop. The inner and outer finally
					// blocks still close the iterator and the connection.
					Command cmd = ds.getCommand(command);
					if(cmd != null) {
						iter = con.createIterator(cmd,context,r);
					} else {
						throw new Exception("Command '"+command+"' is not defined");
					}

					if (rl == null) {
						rl = StandardDatasourceContext.getRowList(iter);
					} else {
						rl.add(StandardDatasourceContext.getRowList(iter));
					}
				}finally {
					// Each iterator is closed as soon as its rows have been copied, so only one is
					// open at a time.
					if(iter != null) {
						iter.close();
						iter = null;
					}
				}
			}
		} finally {
			if(con != null) {
				con.close();
				con = null;
			}
		}
		return rl;
	}

	/**
	 * Reads the geometry column from the datasource context. The cast means a context of any other
	 * class raises ClassCastException.
	 */
	private String getgeometryColumn(DatasourceManager dm, String datasourceName) throws Exception {
		Datasource ds  = dm.getDatasource(datasourceName);
		StandardDatasourceContext context = (StandardDatasourceContext)ds.getContext();
		return context.getGeometryColumn();
	}

	/**
	 * Collects the values of paramName1, paramName2, ... and stops at the first gap. Example: with
	 * row1, row2 and row4 present, only row1 and row2 are returned.
	 */
	private Vector getExpressionLists(String paramName, Row inputRow) throws Exception {
		Vector v = new Vector();
		for(int i = 0; i < MAX_INDEXED_PARAMETERS; i++) {
			String name = paramName + (i+1);
			if(!inputRow.columnExists(name))
				break;

			v.add(inputRow.column(name).toString());
		}
		return v;
	}

	/**
	 * Adds one row to rl per expression list, in the order of the numbered input columns.
	 */
	private void parseExpressionList(RowList rl,Vector exprListVector, ValueInterface values, String sourceGeometryName) throws Exception
	{
		for(int i = 0; i < exprListVector.size(); i++)
			parseExpressionList(rl,(String)exprListVector.get(i),values, sourceGeometryName);
	}

	/**
	 * Splits the list at ';' and evaluates each part, writing the results to consecutive columns
	 * of a new row from rl. Parts beyond the last column are ignored. Example: with 6 columns and
	 * offset 1, at most 5 parts are used. String.split drops trailing empty parts, so "a;b;;"
	 * yields two values.
	 */
	private void parseExpressionList(RowList rl, String expressionList, ValueInterface values, String sourceGeometryName) throws ExprException {

		RowMetadata rm = rl.getMetadata();
		Row r = rl.createRow();

		String[] exprString = expressionList.split(";");

		int offset = 0;

		if (sourceGeometryName != null) {
			//expect, that the first element is the geometry and copy it to new rowlist
			r.column(0).set(values.getStringValue(values.getValueIndex(sourceGeometryName)));
			offset = 1;
		}

		for(int h = 0; h < exprString.length && h + offset < rm.size(); h++) {
			if(exprString[h] != null) {
				StringExpression expr = new StringExpression(exprString[h]);
				String s = expr.evaluate(values);
				r.column(h+offset).set(s);
			}
		}
	}


	/**
	 * Returns an empty list whose column 0 is the geometry, with type index 9, when a name is
	 * given. String-typed columns follow. Without columnNames it uses col1 to col5. Example: null
	 * names and "shape_wkt" give shape_wkt, col1, col2, col3, col4, col5.
	 */
	private RowList createEmptyRowList(String[] columnNames, String geometryColumnName)
	{
		RowMetadata rm = new RowMetadata(0);
		//check for an optional geometry; this has to be currently column 0.
		//If the geometryColumnName is specified, we expect a geometry to be there
		if (geometryColumnName != null) {
			rm.add(new ColumnMetadata(geometryColumnName,9));
		}

		if(columnNames == null) {
			columnNames = new String[5];
			for(int i = 0; i < columnNames.length; i++) {
				columnNames[i] = COL + (i+1);
			}
		}

		for(int i = 0; i < columnNames.length; i++) {
			rm.add(new ColumnMetadata(columnNames[i],5));
		}
		RowList rl = rm.createRowList();
		return rl;
	}

	/**
	 * Writes rl to a temporary shapefile datasource named dynamicLayer and adds a DynamicLayer of
	 * the given level to the session. A new datasource is created on the dynamiclayers endpoint,
	 * written with create-and-write and then registered. With append, an existing temporary
	 * datasource is written to with write. Either way, the output row's extent, file and geometry
	 * type become the session's last-created-layer values.
	 */
	private void addDynamicDatasouceAndLayer(
			CBInfoServerSession ses,
			DatasourceManager dm,
			String dynamicLayer,
			int layerLevel,
			RowList rl, boolean append, String geometryColumn) throws Exception
	{
		if (geometryColumn == null) {
			geometryColumn = ShapeUtil.GEOMETRY_COLUMN_NAME;
		}
		ShapefileContext dynContext = null;

		if(append) {
			// append takes effect only if a datasource of that name already exists; otherwise a
			// new one is created as if append were false.
			append = dm.datasourceExist(dynamicLayer);
		}
		Row tempOutputRow = null;

		if(!append) {

			dynContext = new ShapefileContext(DYNLAYER);
			dynContext.setTemp(true);
			dynContext.setGeometryColumn(geometryColumn);

			Endpoint dynEp = dm.getEndpoint("dynamiclayers");
			Datasource dynDs = new Datasource(dynamicLayer,dynEp);
			dynDs.setContext(dynContext);
			dynDs.registerCommands((new SHPFactory()).createCommands());

			tempOutputRow = (Row)dynDs.execute(CREATE_AND_WRITE,rl);
			// Registration follows a successful write, so a failing write leaves no datasource
			// registered under the name.
			dm.registerDatasource(dynDs.getName(), dynDs);
		} else {
			Datasource dynDs = dm.getDatasource(dynamicLayer);
			dynContext = (ShapefileContext)dynDs.getContext();
			dynContext.setGeometryColumn(geometryColumn);
			// Only temporary datasources can be appended to; appending to any other datasource
			// throws.
			if(!dynContext.isTemp()) {
				throw new Exception("Datasource '" + dynamicLayer + "' is not a temporary datasource");
			}
			tempOutputRow = (Row)dynDs.execute(WRITE,rl);
		}

		// These session values are the fallback that addDynamicLayer and addDynamicDatasource use
		// when their input names no file.
		if ( tempOutputRow != null ) {
			String extent = tempOutputRow.column("boundingbox").toString();
			ses.setLastCreatedLayerExtent(extent);
			ses.setLastCreatedLayerFile(tempOutputRow.column(FILENAME).toString());
			ses.setLastCreatedLayerGeometryType(tempOutputRow.column(GEOMETRYTYPE).toInt());
		}

		// The layer's file name comes from the datasource context, in both the new and the append
		// path.
		DynamicLayer dl = new DynamicLayer(dynamicLayer,dynContext.getFilename());
		dl.setLevel(layerLevel);
		ses.addDynamicLayer(dl);
	}

	/**
	 * Removes each comma-separated name in dynamiclayer from the session's layers, then drops the
	 * datasource registered under that name. Without dynamiclayer nothing happens.
	 */
	private void removeDynamicLayer(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception
	{
		Row inputRow = req.getInput().toRow();

		String dynamicLayer = null;
		String sessionId = null;

		if(inputRow.getMetadata().columnExist(DYNAMICLAYER)) {
			dynamicLayer = inputRow.column(DYNAMICLAYER).toString();
		}
		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		}

		if(dynamicLayer != null)
		{
			println("Removing dynamiclayer '" + dynamicLayer + "' from session '" + sessionId + "'");
			CBInfoServerSession ses = sesMan.getSession(sessionId);

			StringTokenizer t = new StringTokenizer(dynamicLayer,",");
			while(t.hasMoreTokens())
			{
				String name = t.nextToken().trim();
				ses.removeDynamicLayer(name);
				removeDynamicLayerDatasource(ses, name);
			}
		}
	}

	/**
	 * Removes every dynamic layer, or with minlayerlevel only those whose level is strictly below
	 * it. Example: levels 0, 1 and 2 with minlayerlevel 2 remove the layers at 0 and 1. The
	 * datasource, the layer's own remove(false) and the list entry are dropped for each match.
	 */
	private void removeAllDynamicLayers(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception
	{
		Row inputRow = req.getInput().toRow();

		String sessionId = null;
		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		}

		int minLayerLevel = MINLAYERLEVELUNDEFINED;
		if(inputRow.getMetadata().columnExist(MINLAYERLEVEL)) {
			minLayerLevel = inputRow.column(MINLAYERLEVEL).toInt();
		}

		if (minLayerLevel == MINLAYERLEVELUNDEFINED) 
		{
			println("Removing all dynamiclayers from session '" + sessionId + "'");
		} 
		else
		{
			println("Removing all dynamiclayers with level < " + minLayerLevel + " from session '" + sessionId + "'");
		}

		CBInfoServerSession ses = sesMan.getSession(sessionId);

		Vector v = ses.getDynamicLayers();
		if(v != null)
		{
			// The ListIterator lets entries be removed from the session's Vector while it is being
			// walked, which an index loop or foreach would not allow safely.
			ListIterator it = v.listIterator();
			while(it.hasNext())
			{
				DynamicLayer dl = (DynamicLayer)it.next();
				if (dl != null)
				{
					if (minLayerLevel == MINLAYERLEVELUNDEFINED || dl.getLevel() < minLayerLevel)
					{
						removeDynamicLayerDatasource(ses, dl.getLayerName());
						dl.remove(false);
						it.remove();
					}
				}
			}
			// An emptied list is replaced with null on the session; the other layer methods guard
			// against that with their v != null checks.
			if(v.size() == 0) {
				ses.setDynamicLayers(null);
			}
		}
	}


	/**
	 * Removes only the layers whose level equals layerlevel. The column is read unconditionally,
	 * so the request must supply it.
	 */
	private void removeDynamicLayerLevel(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception
	{
		Row inputRow = req.getInput().toRow();

		String sessionId = null;
		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		}

		int layerLevel = 0;
		layerLevel = inputRow.column(LAYERLEVEL).toInt();


		println("Removing dynamiclayers with level " + layerLevel + " from session '" + sessionId + "'");


		CBInfoServerSession ses = sesMan.getSession(sessionId);

		Vector v = ses.getDynamicLayers();
		if(v != null)
		{
			ListIterator it = v.listIterator();
			while(it.hasNext())
			{
				DynamicLayer dl = (DynamicLayer)it.next();
				if (dl != null && dl.getLevel() == layerLevel)
				{
					removeDynamicLayerDatasource(ses, dl.getLayerName());
					dl.remove(false);
					it.remove();
				}
			}
			if(v.size() == 0) {
				ses.setDynamicLayers(null);
			}
		}
	}

	/**
	 * Shows or hides each comma-separated layer by name. Names the session does not know are
	 * skipped without error.
	 */
	private void setDynamicLayerVisibility(CBInfoSessionManager sesMan,
			SimpleRequest req, boolean visibility) throws Exception
			{
		Row inputRow = req.getInput().toRow();

		String dynamicLayer = null;
		String sessionId = null;

		if(inputRow.getMetadata().columnExist(DYNAMICLAYER)) {
			dynamicLayer = inputRow.column(DYNAMICLAYER).toString();
		}
		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		}

		if(dynamicLayer != null)
		{
			println("Setting visibility for dynamiclayer '" + dynamicLayer + "' from session '" + sessionId + "' to '" + visibility + "'");

			CBInfoServerSession ses = sesMan.getSession(sessionId);

			StringTokenizer t = new StringTokenizer(dynamicLayer,",");
			while(t.hasMoreTokens())
			{
				DynamicLayer dl = ses.getDynamicLayer(t.nextToken().trim());
				if(dl != null)
					dl.setVisible(visibility);
			}
		}
			}


	/**
	 * Applies the same level rule as removeAllDynamicLayers. Example: minlayerlevel 2 changes only
	 * layers with level 0 or 1; without it every layer changes.
	 */
	private void setAllDynamicLayersVisibility(CBInfoSessionManager sesMan,
			SimpleRequest req, boolean visibility) throws Exception
			{
		Row inputRow = req.getInput().toRow();

		String dynamicLayer = null;
		String sessionId = null;

		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		}

		int minLayerLevel = MINLAYERLEVELUNDEFINED;
		if(inputRow.getMetadata().columnExist(MINLAYERLEVEL)) {
			minLayerLevel = inputRow.column(MINLAYERLEVEL).toInt();
		}

		CBInfoServerSession ses = sesMan.getSession(sessionId);

		Vector v = ses.getDynamicLayers();
		for(int i = 0; v != null && i < v.size(); i++)
		{
			DynamicLayer dl = (DynamicLayer)v.get(i);
			if (dl != null)
			{
				if (minLayerLevel == MINLAYERLEVELUNDEFINED || dl.getLevel() < minLayerLevel)
				{
					dl.setVisible(visibility);
					println("Setting visibility for dynamiclayer '" + dynamicLayer + "' from session '" + sessionId + "' to '" + visibility + "'");
				}
			}
		}
			}


	/**
	 * Changes visibility only for layers whose level equals layerlevel, which must be present in
	 * the input.
	 */
	private void setDynamicLayerLevelVisibility(CBInfoSessionManager sesMan,
			SimpleRequest req, boolean visibility) throws Exception
			{
		Row inputRow = req.getInput().toRow();

		String dynamicLayer = null;
		String sessionId = null;

		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		}

		int layerLevel = inputRow.column(LAYERLEVEL).toInt();

		CBInfoServerSession ses = sesMan.getSession(sessionId);

		Vector v = ses.getDynamicLayers();
		for(int i = 0; v != null && i < v.size(); i++)
		{
			DynamicLayer dl = (DynamicLayer)v.get(i);
			if (dl != null)
			{
				if (dl.getLevel() == layerLevel)
				{
					dl.setVisible(visibility);
					println("Setting visibility for dynamiclayer '" + dynamicLayer + "' from session '" + sessionId + "' to '" + visibility + "'");
				}
			}
		}
			}

	/**
	 * Joins every layer name of the session with commas and reuses getDynamicLayerRowList. A
	 * session without layers passes an empty string, which yields an empty list rather than null.
	 */
	private RowList getAllDynamicLayers(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception
			{
		Row inputRow = req.getInput().toRow();

		String sessionId = null;

		sessionId = inputRow.column(SESSIONID).toString();

		CBInfoServerSession ses = sesMan.getSession(sessionId);

		StringBuffer dynamicLayers = new StringBuffer();
		Vector v = ses.getDynamicLayers();
		for(int i = 0; v != null && i < v.size(); i++)
		{
			if(i > 0)
				dynamicLayers.append(",");
			dynamicLayers.append(((DynamicLayer)v.get(i)).getLayerName());
		}
		RowList rl = getDynamicLayerRowList(sesMan, dynamicLayers.toString(),sessionId);
		return rl;
	}


	/**
	 * Returns null when dynamiclayer is missing. sessionid is read unconditionally and must be
	 * present.
	 */
	private RowList getDynamicLayer(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception
			{
		Row inputRow = req.getInput().toRow();

		String dynamicLayer = null;
		String sessionId = null;

		if(inputRow.getMetadata().columnExist(DYNAMICLAYER)) {
			dynamicLayer = inputRow.column(DYNAMICLAYER).toString();
		}
		sessionId = inputRow.column(SESSIONID).toString();

		RowList rl = getDynamicLayerRowList(sesMan, dynamicLayer,sessionId);
		return rl;
			}

	/**
	 * Builds one row per known name with its visibility, whether a datasource exists, and the
	 * datasource's row count, extent and geometry type. Names the session does not know produce no
	 * row. A null name list gives a null result.
	 */
	private RowList getDynamicLayerRowList(CBInfoSessionManager sesMan,
			String dynamicLayer, String sessionId) throws Exception
			{
		RowList rl = null;

		if(dynamicLayer != null)
		{
			println("Getting dynamiclayer '" + dynamicLayer + "' from session '" + sessionId + "'");
			CBInfoServerSession ses = sesMan.getSession(sessionId);

			RowMetadata rm = new RowMetadata(0);
			rm.add(new ColumnMetadata(NAME,5));
			rm.add(new ColumnMetadata(VISIBLE,1));
			rm.add(new ColumnMetadata(HASDYNAMICDATASOURCE,1));
			rm.add(new ColumnMetadata(GEOMETRYTYPE, 5));
			rm.add(new ColumnMetadata(ROWCOUNT, 4));
			rm.add(new ColumnMetadata(XMIN, 2));
			rm.add(new ColumnMetadata(YMIN, 2));
			rm.add(new ColumnMetadata(XMAX, 2));
			rm.add(new ColumnMetadata(YMAX, 2));

			rl = rm.createRowList();
			rl.setName(DYNAMICLAYERS);

			StringTokenizer t = new StringTokenizer(dynamicLayer,",");
			while(t.hasMoreTokens())
			{
				String name = t.nextToken().trim();
				DynamicLayer dl = ses.getDynamicLayer(name);
				if(dl != null)
				{
					Row r = rl.createRow();
					r.setName(DYNAMICLAYER);
					r.column(NAME).set(name);
					r.column(VISIBLE).set(dl.isVisible());
					// Defaults for a layer without a datasource: hasdynamicdatasource false,
					// rowcount 0, and the extent and geometrytype left unset.
					r.column(HASDYNAMICDATASOURCE).set(false);
					r.column(ROWCOUNT).set(0);
					Connection con = null;
					try {
						DatasourceManager dm = ses.getDatasourceManager();
						Datasource ds = dm.getDatasource(name);
						if(ds != null) {
							r.column(HASDYNAMICDATASOURCE).set(true);
							con = ds.createConnection();
							// The whole datasource is read with its read command just to count
							// rows and compute the extent, so the cost grows with the layer's
							// size.
							RowList rows = (RowList)con.execute(ds.getCommand("read"),ds.getContext(), null);
							if (rows != null) {
								r.column(ROWCOUNT).set(rows.size());
								SpatialUtil su = new SpatialUtil();
								Envelope env = su.getBoundingBox(rows,0.0);
								
								if (env != null) {
									r.column(XMIN).set(env.getMinX());
									r.column(YMIN).set(env.getMinY());
									r.column(XMAX).set(env.getMaxX());
									r.column(YMAX).set(env.getMaxY());
								}
								// The geometry type is reported only when at least one row was
								// read.
								if (rows.size() > 0) {
								    r.column(GEOMETRYTYPE).set(su.getFirstGeometryType(rows,null));
								}
							}
						}
					}finally {
						if(con != null) {
							con.close();
							con = null;
						}
					}
				}
			}
		}
		return rl;
			}


	/**
	 * Registers a shapefile datasource named after the layer on the dynamiclayers endpoint.
	 * Without a manager or that endpoint nothing is registered, and no error is raised.
	 */
	private void addDynamicLayerDatasource(CBInfoServerSession ses, String name, String filename) throws Exception
	{
		DatasourceManager dm = ses.getDatasourceManager();
		Endpoint endpoint = null;
		if(dm != null) {
			endpoint = dm.getEndpoint("dynamiclayers");
			if (endpoint != null) {
				ShapefileContext context = new ShapefileContext(filename);
				Datasource ds = new Datasource(name,endpoint);
				ds.setContext(context);
				ds.registerCommands((new SHPFactory()).createCommands());
				dm.registerDatasource(ds.getName(), ds);
			}
		}
	}

	private void removeDynamicLayerDatasource(CBInfoServerSession ses, String name) throws Exception
	{
		DatasourceManager dm = ses.getDatasourceManager();
		// Registers null under the layer name; removeDynamicDatasource uses unRegisterDatasource
		// instead.
		dm.registerDatasource(name, null);
	}

	/**
	 * Adds URL parameters from the input row to the session, keeping only the names allowed by the
	 * persistent filter. The filter comes from persistentfilter in the input or from the local
	 * parameter cbinfo.ses.urlparameters.persistentfilter. The reply holds all URL parameters now
	 * stored on the session.
	 */
	private Row setUrlParameters(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception {
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		Row inputRow = req.getInput().toRow();

		String sessionId = null;
		String paramFilter = "*";

		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		}

		if(inputRow.getMetadata().columnExist(PERSISTENTFILTER)) {
			paramFilter = inputRow.column(PERSISTENTFILTER).toString();
		} else {
			paramFilter = param.getLocalStringValue("cbinfo.ses.urlparameters.persistentfilter");
		}

		println("Adding urlparameters for '" + sessionId + "'. Filter is '" + paramFilter + "'");
		CBInfoServerSession ses = sesMan.getSession(sessionId);

		URLParam p = new URLParam();
		// setFrom runs after the key translation mode is set, so the mode applies to the keys read
		// from the input row.
		p.setKeyTranslation(2);
		p.setFrom(inputRow);

		HashSet filter = null;
		// "*" keeps every parameter by leaving the name set null, which filter() treats as "no
		// filtering".
		if(!paramFilter.equals("*"))
		{
			filter = new HashSet();
			StringTokenizer tk = new StringTokenizer(paramFilter);
			while(tk.hasMoreTokens())
			{
				// The tokenizer is created with default whitespace delimiters, but nextToken(",")
				// switches it to commas for this and later calls. Example: "Zoom, Layer" gives the
				// names "zoom" and "layer".
				String s = tk.nextToken(",");
				s = s.trim().toLowerCase();
				filter.add(s);
			}
		}

		// Keys are lowercased before the lookup, so matching ignores case. The key "ZOOM" passes
		// the filter "zoom" and is kept with its original spelling.
		Properties url = filter(filter, p.getProperties());

		ses.addUrlParameters(url);

		// The reply reflects everything the session has accumulated, not just the parameters added
		// by this request.
		Properties state = ses.getUrlParameters();
		p = new URLParam();
		p.setProperties(state);
		return p.toRow();
	}

	private Row getUrlParameters(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception {
		Row inputRow = req.getInput().toRow();

		String sessionId = null;
		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		}
		println("Getting urlparameters for '" + sessionId + "'");
		CBInfoServerSession ses = sesMan.getSession(sessionId);
		Properties state = ses.getUrlParameters();
		URLParam p = new URLParam();
		p.setProperties(state);
		return p.toRow();
	}


	private void clearUrlParameters(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception {
		Row inputRow = req.getInput().toRow();

		String sessionId = null;

		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		}

		println("Clearing urlparameters for '" + sessionId + "'");
		CBInfoServerSession ses = sesMan.getSession(sessionId);
		ses.clearUrlParameters();
	}

	/**
	 * Forwards one message pair to the server log. level defaults to 0, and missing messages are
	 * passed as null.
	 */
	private void writeLog(SimpleRequest req) throws Exception
	{
		Row inputRow = req.getInput().toRow();

		int level = 0;
		String msg1 = null;
		String msg2 = null;

		if(inputRow.columnExists("level"))
			level = inputRow.column("level").toInt();
		if(inputRow.columnExists("msg1"))
			msg1 = inputRow.column("msg1").toString();
		if(inputRow.columnExists("msg2"))
			msg2 = inputRow.column("msg2").toString();

		ServerLog.log(level, null, null, msg1, msg2, -1L, null);
	}

	/**
	 * The input is a composite whose member named "session" carries sessionid. The whole
	 * composite, not only that row, is handed to JDafPrincipal.
	 */
	private void setPrincipal(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception {
		permissionsDebug("SessionHandler.setPrincipal().start");
		
		PComposite input = req.getInput().toPComposite();
		String sessionId = null;

		if(input.get(TEXT_SESSION).toRow().getMetadata().columnExist(SESSIONID)) {
			sessionId = input.get(TEXT_SESSION).toRow().column(SESSIONID).toString();
		}
		permissionsDebug("SessionHandler.setPrincipal(): Setting principal for " + sessionId);
		CBInfoServerSession ses = sesMan.getSession(sessionId);
		PCollection principalPCol = req.getInput();
		JDafPrincipal principal = new JDafPrincipal(principalPCol);
		ses.setPrincipal(principal);
	}
	
	/**
	 * Returns the session principal as a collection, or null when none is set.
	 */
	private PCollection getPrincipal(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception {
		permissionsDebug("SessionHandler.getPrincipal().start");
		Row input = req.getInput().toRow();
		String sessionId = null;

		if(input.getMetadata().columnExist(SESSIONID)) {
			sessionId = input.column(SESSIONID).toString();
		}
		
		CBInfoServerSession ses = sesMan.getSession(sessionId);
		CBInfoPMPrincipalInterface principal = ses.getPrincipal();
		if (principal != null)
		{
			permissionsDebug("SessionHandler.getPrincipal().returning " + principal.getName() + " for session " + sessionId);
			return principal.toPCol();			
		}
		else
		{
			permissionsDebug("SessionHandler.getPrincipal().returning null for session " + sessionId);
			return null;
		}
	}
	

	/**
	 * Registers a shapefile datasource under a chosen name on the dynamiclayers endpoint. filename
	 * falls back to the session's last created layer file. Without datasource, a file, or the
	 * endpoint, nothing is registered and no error is raised.
	 */
	private void addDynamicDatasource(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception
			{
		Row inputRow = req.getInput().toRow();

		String datasource = null;
		String sessionId = null;
		String filename = null;

		if(inputRow.getMetadata().columnExist(DATASOURCE)) {
			datasource = inputRow.column(DATASOURCE).toString();
		}

		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		}

		if(inputRow.getMetadata().columnExist(FILENAME)) {
			filename = inputRow.column(FILENAME).toString();
		}

		if(datasource != null)
		{
			println("Creating dynamicdatasource '" + datasource + "' for session '" + sessionId + "'");
			CBInfoServerSession ses = sesMan.getSession(sessionId);
			if (filename == null) {
				filename = ses.getLastCreatedLayerFile();
			}
			if (filename != null) {
				DatasourceManager dm = ses.getDatasourceManager();
				Endpoint endpoint = null;

				endpoint = dm.getEndpoint("dynamiclayers");
				if (endpoint != null) {
					ShapefileContext ctx = new ShapefileContext(filename);
					Datasource ds = new Datasource(datasource,endpoint);
					ds.setContext(ctx);
					ds.registerCommands((new SHPFactory()).createCommands());
					dm.registerDatasource(ds.getName(), ds);	
				}	
			}
		}
			}

	/**
	 * Unregisters the named datasource, but only when the session's manager has a dynamiclayers
	 * endpoint.
	 */
	private void removeDynamicDatasource(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception
			{
		Row inputRow = req.getInput().toRow();

		String datasource = null;
		String sessionId = null;

		if(inputRow.getMetadata().columnExist(DATASOURCE)) {
			datasource = inputRow.column(DATASOURCE).toString();
		}

		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		}
		if(datasource != null)
		{
			println("Removing dynamicdatasource '" + datasource + "' for session '" + sessionId + "'");

			CBInfoServerSession ses = sesMan.getSession(sessionId);
			DatasourceManager dm = ses.getDatasourceManager();
			Endpoint endpoint = null;

			endpoint = dm.getEndpoint("dynamiclayers");
			if (endpoint != null) {
				dm.unRegisterDatasource(datasource);
			}
		}
			}

	/**
	 * Creates and registers a datasource through the factory of a named endpoint type. datasource
	 * and endpointtype are required, and filename is passed to the factory's createEndpoint.
	 * Missing either required value throws, and so does an unknown endpoint type.
	 */
	private void createDynamicDatasource(CBInfoSessionManager sesMan,
			SimpleRequest req) throws Exception
	{
		Row inputRow = req.getInput().toRow();

		String datasource = null;
		String sessionId = null;
		String fileName = null;
		String endpointTypeName = null;
		String[] columnNames = null;
		// remove defaults to true, so an existing datasource of the same name does not stop
		// registration unless remove is given as false.
		boolean remove = true;		

		if(inputRow.columnExists(DATASOURCE)) {
			datasource = inputRow.column(DATASOURCE).toString();
		}
		if(inputRow.columnExists(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		}
		if(inputRow.columnExists(FILENAME)) {
			fileName = inputRow.column(FILENAME).toString();
		}
		if(inputRow.columnExists(ENDPOINTTYPE)) {
			endpointTypeName = inputRow.column(ENDPOINTTYPE).toString();
		}	
		if(inputRow.columnExists(REMOVE)) {
			remove = StringUtil.isTrue(inputRow.column(REMOVE).toString());
		}

		if(datasource != null && endpointTypeName != null)
		{
			println("Creating dynamicdatasource '" + datasource + "' for session '" + sessionId + "'");
			CBInfoServerSession ses = sesMan.getSession(sessionId);
			DatasourceManager dm = ses.getDatasourceManager();
			// With remove false, an existing datasource of that name is kept and the request ends
			// without changes.
			if(dm.datasourceExist(datasource) && !remove)
			{
				return;     
			}
			EndpointType endpointType = dm.getEndpointType(endpointTypeName);
			if(endpointType == null)
			{
				throw new Exception("Endpointtype '" + endpointTypeName + "' not defined");
			}
			else
			{
				try {

					// A factory that is not a DynamicDatasourceFactory fails this cast. The catch
					// below wraps that failure like any other.
					DynamicDatasourceFactory factory = (DynamicDatasourceFactory)(endpointType.getFactory());

					Endpoint endpoint = factory.createEndpoint(fileName);
					// If the factory returns no endpoint, nothing is registered and no error is
					// raised.
					if (endpoint != null) {
						Object context = factory.createContext(datasource,endpoint,inputRow);
						Datasource ds = new Datasource(datasource,endpoint);
						ds.setContext(context);
						ds.registerCommands(factory.createCommands());
						dm.registerDatasource(ds.getName(), ds);
					}
				} catch (Exception e){
					// The original exception is kept as the cause, and the message names the
					// endpoint type.
					throw new Exception("Cannot create dynamic datasource of this type: " + endpointType.toString(),e);
				}
			}
		}	else {
			throw new Exception("Cannot create dynamic datasource, missing endpointype or datasourcename.");
		}
	}	

	/**
	 * With a null name set, the parameters object itself is returned. Otherwise a new Properties
	 * holds only the keys whose lowercase form is in the set.
	 */
	private Properties filter(HashSet names, Properties parameters) {
		if(names != null)
		{
			Properties p = new Properties();

			Enumeration keys = parameters.keys();
			while(keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();

				if(names.contains(key.toLowerCase()))
				{
					p.setProperty(key, parameters.getProperty(key));
				}
			}
			return p;
		} else {
			return parameters;
		}
	}

	/**
	 * Blocks the request thread for the number of milliseconds in delay, which must be present.
	 */
	private void delayInMillis(SimpleRequest req) throws Exception
	{
		Row inputRow = req.getInput().toRow();

		long delay = inputRow.column(DELAY).toLong();

		Thread.sleep(delay);
	}

	/**
	 * Saves a copy of the entire input row under savename, including control columns such as
	 * sessionid and savename. The copy is renamed to savename. savemode "add" sets the third
	 * savePCollection argument; otherwise false is passed.
	 */
	private void saveValues(SessionState sessionState, CBInfoSessionManager sesMan, SimpleRequest req) throws Exception {
		String savename = getSaveName(req);
		CBInfoServerSession ses = getCBInfoSession(sesMan, req);
		Row r = (Row)req.getInput().toRow().copy();
		r.setName(savename);
		boolean addToStack = isSaveModeAdd(req);
		ses.savePCollection(savename, r, addToStack);
	}

	/**
	 * Returns a saved collection, paging it when it is a row list. firstrow is 1-based and maxrows
	 * limits the count. Example: 10 stored rows with firstrow 3 and maxrows 2 give the rows at
	 * indexes 2 and 3. Without either value, every row is returned.
	 */
	private PCollection getSavedValues(SessionState sessionState, CBInfoSessionManager sesMan, SimpleRequest req) throws Exception {
		String savename = getSaveName(req);
		int savePosition = getSavePosition(req);
		int maxRows=getMaxRows(req);
		int firstRow=getFirstRow(req);
		// Converts the 1-based firstrow to a 0-based index.
		firstRow--;

		CBInfoServerSession ses = getCBInfoSession(sesMan, req);
		PCollection pcol = ses.getPCollection(savename,savePosition,null);
		if(pcol != null && pcol.isRowList())
		{
			RowList orgRl=pcol.toRowList();
			RowList newRl=pcol.toRowList().getMetadata().createRowList();
			// If firstrow lies past the end or maxrows is negative, the result is an empty list
			// with the stored metadata.
			if(orgRl!=null && firstRow<orgRl.size() && maxRows>=0)
			{
				for(int i=firstRow; i<orgRl.size()&&(i-firstRow)<maxRows;i++)
				{
					newRl.add(orgRl.row(i));
				}
			}
			return newRl;
		}
		else
		{
			// Rows, composites and null are returned unchanged, without paging.
			return pcol;
		}
	}

	private void removeSavedValues(CBInfoSessionManager sesMan, SimpleRequest req) throws Exception {
		String savename = getSaveName(req);
		CBInfoServerSession ses = getCBInfoSession(sesMan, req);
		ses.removePCollection(savename);
	}

	private PCollection getAllSavedValues(CBInfoSessionManager sesMan, SimpleRequest req) throws Exception
	{
		CBInfoServerSession ses = getCBInfoSession(sesMan, req);
		return ses.getAllPCollections();
	}

	private PCollection getSavedValuesByRegex(CBInfoSessionManager sesMan, SimpleRequest req) throws Exception
	{
		CBInfoServerSession ses = getCBInfoSession(sesMan, req);
		String regex = getRegex(req);
		return ses.getPCollectionsByRegex(regex);
	}

	private void removeAllSavedValues(CBInfoSessionManager sesMan, SimpleRequest req) throws Exception
	{
		CBInfoServerSession ses = getCBInfoSession(sesMan, req);
		ses.removeAllPCollections();
	}

	private void removeSavedValuesByRegex(CBInfoSessionManager sesMan, SimpleRequest req) throws Exception
	{
		CBInfoServerSession ses = getCBInfoSession(sesMan, req);
		String regex = getRegex(req);
		ses.removePCollectionsByRegex(regex);
	}

	/**
	 * Saves a copy of the previous step's result under savename. A null lastResult returns before
	 * savename is read, so no error is raised even when savename is missing.
	 */
	private void saveOutput(CBInfoSessionManager sesMan, SimpleRequest req, PCollection lastResult) throws Exception
	{
		if(lastResult == null)
			return;

		String savename = getSaveName(req);
		if(savename != null && !savename.equals("")) {
			CBInfoServerSession ses = getCBInfoSession(sesMan, req);
			PCollection pcol = lastResult.copy();
			boolean addToStack = isSaveModeAdd(req);
			ses.savePCollection(savename, pcol, addToStack);
		} else {
			throw new Exception("Input parameter 'savename' is missing.");
		}
	}

	/**
	 * Returns a saved collection chosen by savename, saveposition and pcolid. An unnamed row or
	 * row list is formatted through the named presentation when one is given. Any unnamed result
	 * is then named "result". Named collections are returned as stored.
	 */
	private PCollection getOutput(CBInfoSessionManager sesMan, SimpleRequest req) throws Exception {
		String savename = getSaveName(req);
		if(savename != null && !savename.equals("")) {
			int savePosition = getSavePosition(req);
			String pcolId = getPColId(req);
			String presentationName = getPresentation(req);
			CBInfoServerSession ses = getCBInfoSession(sesMan, req);
			PCollection pcol = ses.getPCollection(savename,savePosition,pcolId);
			if(pcol != null && 	(pcol.getName() == null || pcol.getName().equals("")) )
			{
				if(presentationName != null && !presentationName.equals("")
						&& (pcol.isRowList() || pcol.isRow()))
				{
					RowList rl=null;
					if(pcol.isRowList())
					{
						rl=pcol.toRowList();
					}
					else
					{
						// A single row is wrapped in a one-row list, since the presentation
						// formats row lists.
						rl=pcol.toRow().getMetadata().createRowList();
						rl.add(pcol.toRow());
					}
					Presentation presentation = GlobalRessources.getInstance().getPresentationManager().getPresentation(presentationName);
					pcol = presentation.format(rl,new RowAdapter(req.getInput().toRow()));
				}
				pcol.setName("result");
			}
			return pcol;
		} else {
			throw new Exception("Input parameter 'savename' is missing.");
		}
	}



	private void removeOutput(CBInfoSessionManager sesMan, SimpleRequest req) throws Exception {
		String savename = getSaveName(req);

		if(savename != null && !savename.equals("")) {
			CBInfoServerSession ses = getCBInfoSession(sesMan, req);
			ses.removePCollection(savename);
		} else {
			throw new Exception("Input parameter 'savename' is missing.");
		}
	}

	/**
	 * A missing sessionid column passes null to the manager's getSession.
	 */
	private CBInfoServerSession getCBInfoSession(CBInfoSessionManager sesMan, SimpleRequest req) throws Exception {
		Row inputRow = req.getInput().toRow();

		String sessionId = null;
		if(inputRow.getMetadata().columnExist(SESSIONID)) {
			sessionId = inputRow.column(SESSIONID).toString();
		}
		CBInfoServerSession ses = sesMan.getSession(sessionId);
		return ses;
	}

	//filter RowList column from the result
	public static PComposite applyRowListFilter(PComposite data, String rowListName){
		// Keeps top-level columns and any "resultwrapper" composite that contains a member named
		// rowListName, in their original order. Every other top-level member is dropped.
		PComposite res = new PComposite("last-spatialquery-result");
		for (int i = 0; i < data.size(); i++){
			PCollection p = data.get(i);
			if (p.isColumn()){
				res.add(p);
			} else if (p.isPComposite() && p.getName().equals("resultwrapper")) {
				if (p.toPComposite().get(rowListName) != null) {
					res.add(p);
				}
			}
		}
		return res;
	}

	/**
	 * Collects, recursively, every row named rowName from top-level rows, from row lists and from
	 * nested composites, into one flat composite. Example: a composite holding a row list with
	 * rows a and b and a sub-composite with row a yields two rows named a.
	 */
	public static PComposite applyRowFilter(PComposite data, String rowName){
		PComposite res = new PComposite("filterresult");
		for (int i = 0; i < data.size(); i++){
			PCollection p = data.get(i);
			if (p.isRow() && p.getName().equals(rowName)){
				res.add(p);
			} else if (p.isRowList()){
				RowList r = p.toRowList();
				for (int j = 0; j < r.size(); j++){
					if (r.row(j).getName().equals(rowName)){
						res.add(r.row(j));
					}
				}
			} else if (p.isPComposite()){
				PComposite x = applyRowFilter(p.toPComposite(), rowName);
				for (int j = 0; j < x.size(); j++){
					res.add(x.get(j));
				}
			}
		}
		return res;
	}

	/**
	 * Returns the saved last spatial query result. When rowlistname is given, it returns only the
	 * wrappers holding that row list via applyRowListFilter. It answers null if nothing is saved.
	 */
	private PCollection getLastSpatialQueryResult(CBInfoSessionManager sesMan, SimpleRequest req) throws Exception
	{
		CBInfoServerSession ses = getCBInfoSession(sesMan, req);
		Row row = req.getInput().toRow();
		String pcolId = getPColId(req);
		int savePosition = getSavePosition(req);

		if (row.getMetadata().columnExist("rowlistname")){
			String rowListName = row.column("rowlistname").toString();
			//filter only for the specified rowlist
			PCollection pcol = ses.getPCollection("last_spatial_query_result_pcollection", savePosition, pcolId);
			if (pcol != null && rowListName != null){
				PComposite savedResult = pcol.toPComposite();
				PComposite filteredResult = applyRowListFilter(savedResult, rowListName);
				return filteredResult;
			} else {
				return null;
			}
		} else {

			return ses.getPCollection("last_spatial_query_result_pcollection",savePosition,pcolId);
		}
	}

	/**
	 * Returns the session's last spatial query as WKT, plus an extent string computed from it by
	 * ShapeUtil.getMSBoundingBox.
	 */
	private PCollection getLastSpatialQuery(CBInfoSessionManager sesMan, SimpleRequest req) throws Exception
	{
		CBInfoServerSession ses = getCBInfoSession(sesMan, req);
		String wkt = ses.getLastSpatialQuery();
		ColumnMetadata[] cm = new ColumnMetadata[]{
				new ColumnMetadata(SHAPE_WKT, 5),
				new ColumnMetadata("extent", 5)
		};
		RowMetadata rm = new RowMetadata(TEXT_SESSION, cm);
		Row r = rm.createRow("last-spatialquery");
		r.column(SHAPE_WKT).set(wkt);
		r.column("extent").set(ShapeUtil.getMSBoundingBox(wkt));
		return r;
	}

	/**
	 * Returns the saved last map result chosen by saveposition and pcolid.
	 */
	private PCollection getLastMapResult(CBInfoSessionManager sesMan, SimpleRequest req) throws Exception
	{
		String pcolId = getPColId(req);
		int savePosition = getSavePosition(req);
		CBInfoServerSession ses = getCBInfoSession(sesMan, req);
		return ses.getPCollection("last_map_result_pcollection",savePosition,pcolId);
	}

	/**
	 * Returns every local configuration parameter as a column of one row, with names sorted by the
	 * TreeSet. Hidden parameters are masked as "***".
	 */
	private PCollection getParameters() throws Exception
	{
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		Vector names = param.getLocalNames();
		TreeSet sortedNames = new TreeSet(names);

		java.util.Iterator iter = sortedNames.iterator();
		RowMetadata rm = new RowMetadata("parameters", 0);
		while(iter.hasNext())
		{
			String n = (String)iter.next();
			rm.add(new ColumnMetadata(n, 5));
		}
		Row r = rm.createRow("parameters");

		for(int i = 0; i < r.size(); i++)
		{
			String n = r.column(i).getName();
			if(n != null && param.getLocalParameters().isHidden(n))
				r.column(n).set("***");
			else
				r.column(n).set(param.getLocalStringValue(n));
		}
		return r;
	}

	/**
	 * Returns one local parameter as a single column named after it, masked as "***" when hidden.
	 * A missing name column throws.
	 */
	private PCollection getParameter(SimpleRequest req) throws Exception
	{
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		Row inputRow = req.getInput().toRow();

		String name = null;
		if(inputRow != null && inputRow.columnExists("name"))
		{
			name = inputRow.column("name").toString();
			String value = param.getLocalStringValue(name);
			if(name != null && param.getLocalParameters().isHidden(name))
				value = "***";
			Column col = new Column(new ColumnMetadata(name, 5));
			col.set(value);
			return col;
		}
		throw new Exception("'name' missing in input");
	}

	/**
	 * Writes the message at debug level only while jdaf.verbose is true, but always sends it to
	 * the server info log.
	 */
	private void println(String s) throws Exception {
		if( GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.verbose")) {
			logger.debug(s);
		}
		ServerLog.logInfo(this, null, s, s);
	}

	/**
	 * A missing savename gives "" rather than null, so callers test for the empty string to reject
	 * the request.
	 */
	private String getSaveName(SimpleRequest req)
	{
		if(req.getInput() != null && req.getInput().toRow().columnExists(SAVENAME))
		{
			return req.getInput().toRow().column(SAVENAME).toString();
		}
		return "";
	}

	private String getRegex(SimpleRequest req)
	{
		if(req.getInput() != null && req.getInput().toRow().columnExists(REGEX))
		{
			return req.getInput().toRow().column(REGEX).toString();
		}
		return "";
	}

	/**
	 * A missing saveposition or "last" gives Integer.MAX_VALUE. Any other text must parse as an
	 * int, otherwise NumberFormatException is thrown.
	 */
	private int getSavePosition(SimpleRequest req)
	{
		if(req.getInput() != null && req.getInput().toRow().columnExists(SAVEPOSITION))
		{
			String s = req.getInput().toRow().column(SAVEPOSITION).toString();
			if (s != null && !s.trim().equalsIgnoreCase(SAVEMODE_LAST)) {
				int pos = Integer.parseInt(s);
				return pos;
			}
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Without maxrows the limit is Integer.MAX_VALUE, so paging in getSavedValues keeps every row
	 * from firstrow on.
	 */
	private int getMaxRows(SimpleRequest req)
	{
		if(req.getInput() != null && req.getInput().toRow().columnExists(MAXROWS))
		{
			String s=req.getInput().toRow().column(MAXROWS).toString();
			if(s!=null)
			{
				int maxrows=Integer.parseInt(s);
				return maxrows;
			}
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * firstrow is 1-based, and the default 1 starts at the first stored row.
	 */
	private int getFirstRow(SimpleRequest req)
	{
		if(req.getInput() != null && req.getInput().toRow().columnExists(FIRSTROW))
		{
			String s=req.getInput().toRow().column(FIRSTROW).toString();
			if(s!=null)
			{
				int firstrow=Integer.parseInt(s);
				return firstrow;
			}
		}
		return 1;
	}

	private String getPColId(SimpleRequest req)
	{
		if(req.getInput() != null && req.getInput().toRow().columnExists(PCOLID))
		{
			return req.getInput().toRow().column(PCOLID).toString();
		}
		return null;
	}

	private String getPresentation(SimpleRequest req)
	{
		if(req.getInput() != null && req.getInput().toRow().columnExists(PRESENTATION))
		{
			return req.getInput().toRow().column(PRESENTATION).toString();
		}
		return null;
	}

	private boolean isSaveModeAdd(SimpleRequest req)
	{
		if(req.getInput() != null && req.getInput().toRow().columnExists(SAVEMODE))
		{
			String mode = req.getInput().toRow().column(SAVEMODE).toString();
			if(mode != null && mode.equals(SAVEMODE_ADD))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces a '*' in the name with the type of the first geometry in pcol. The geometryColumn
	 * argument is overwritten by the first geometry column found in pcol. An unknown or empty type
	 * becomes "point". Example: "roads_*" over multilinestring data becomes "roads_line".
	 */
	private String modifyDynamicLayerName(String dynamicLayer, PCollection pcol, String geometryColumn) throws Exception {
		int pos = dynamicLayer.indexOf('*');
		if (pos < 0) {
			return dynamicLayer;
		} else {
			String[] s = dynamicLayer.split("\\*");
			SpatialUtil su = new SpatialUtil();
			geometryColumn = su.getFirstGeometryColumn(pcol);
			String geometryType = su.getFirstGeometryType(pcol,geometryColumn);
			if (geometryType == null || geometryType.equals("")) {
				geometryType = "point";
			}
			return changeDynamicLayerName(s,geometryType);
		}
	}

	/**
	 * Maps a numeric geometry type onto the '*' placeholder: 1 to point, 3 to line, 5 to polygon.
	 * Every other value, including -1 for a missing type, keeps "point".
	 */
	private String modifyDynamicLayerName(String dynamicLayer,int geometryType) throws Exception {
		int pos = dynamicLayer.indexOf('*');
		if (pos < 0) {
			return dynamicLayer;
		} else {
			String[] s = dynamicLayer.split("\\*");
			String t = "point";
			switch (geometryType) {
			case 1:
				t = "point";
				break;
			case 3:
				t = "line";
				break;
			case 5:
				t = "polygon";
				break;

			default:
				break;
			}
			return changeDynamicLayerName(s,t);
		}

	}

	/**
	 * Joins the text before the first '*', the normalised type and the text after it. Linestring
	 * and multilinestring become line, multipoint becomes point, multipolygon becomes polygon.
	 * Other types stay lowercased. Example: ["a_", "_b"] with "MultiPolygon" gives "a_polygon_b".
	 * A name of just "*" splits into an empty array and gives the bare type. Text after a second
	 * '*' is dropped.
	 */
	private String changeDynamicLayerName(String[] s, String geometryType) throws Exception
	{
		if (geometryType == null)
		{
			throw new Exception("Geometry type is null");
		}
		String newDynamicLayer = "";
		if (s.length > 0 && s[0] != null) {
			newDynamicLayer = s[0];
		}
		String type = geometryType.toLowerCase();
		if (type.equals("linestring") || type.equals("multilinestring")) {
			type = "line";
		} else if (type.equals("multipoint")) {
			type = "point";
		} else if (type.equals("multipolygon")) {
			type = "polygon";
		}
		newDynamicLayer += type;
		if (s.length > 1 && s[1] != null) {
			newDynamicLayer += s[1];
		}
		return newDynamicLayer;
	}
}
