/*
 * Handles datasource requests by matching the operation name to a private method. Those methods
 * read, list, validate, copy, export and import datasource rows, and all of them take their
 * parameters from columns of an input row. Datasources are looked up through the session's
 * DatasourceManager, or through the global one when no session is found for the row. Connections,
 * iterators and transactions are opened inside try blocks and closed in finally blocks. Reads pass
 * through the iterator chain that addFilterAndSorter builds. Copy, export and import all end in
 * the ten-argument copyDatasource, which writes one row at a time and returns a status row. Long
 * loops call checkAbort or poll the session's abort flag, so a user cancel stops the work part
 * way.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceWithValueInterface;
import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.impl.memory.MEMContext;
import com.vellatra.cbinfo.datasource.impl.memory.MEMEndpoint;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.impl.memory.RowListTable;
import com.vellatra.cbinfo.datasource.impl.memory.command.MEMDropCommand;
import com.vellatra.cbinfo.datasource.impl.memory.command.MEMReadCommand;
import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPCreateAndWriteCommand;
import com.vellatra.cbinfo.datasource.impl.stream.STREAMContext;
import com.vellatra.cbinfo.datasource.impl.stream.STREAMEndpoint;
import com.vellatra.cbinfo.datasource.impl.stream.command.STREAMDropCommand;
import com.vellatra.cbinfo.datasource.impl.stream.command.STREAMReadCommand;
import com.vellatra.cbinfo.datasource.impl.stream.command.STREAMResetCommand;
import com.vellatra.cbinfo.datasource.impl.stream.command.STREAMWriteCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.FilterIterator;
import com.vellatra.cbinfo.datasource.iterators.LineworkExtractorIterator;
import com.vellatra.cbinfo.datasource.iterators.PointExtractorIterator;
import com.vellatra.cbinfo.datasource.iterators.SortedIterator;
import com.vellatra.cbinfo.datasource.iterators.SpatialFilterIterator;
import com.vellatra.cbinfo.datasource.iterators.SpatialSearchSingleIterator;
import com.vellatra.cbinfo.datasource.presentation.Presentation;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.session.server.UserAbortException;
import com.vellatra.cbinfo.util.FilterUtil;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.GeometryExpression;
import com.vellatra.jdaf.expression.ParamAdapter;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Base64;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.action.Sort;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;
import com.vellatra.jdaf.xml.XSLProcessor;
import com.vellatra.jdaf.xml.XmlBuilder;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.simplify.TopologyPreservingSimplifier;

import java.io.File;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.Templates;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The class holds no instance state, only string constants. They name input columns, output
 * columns, result names, sort orders and status values, so one handler object can serve any number
 * of requests.
 */
public class DatasourceHandler implements RequestHandlerInterface {
	private static final String TOMULTI = "tomulti";
	private static final String SMQL = "smql";
	/**
	 * importFromSavename reads this spelling only when the saveposition column is absent.
	 */
	private static final String SAVEPOSISTION = "saveposistion";
	private static final String POINTCOUNT = "pointcount";
	private static final String LINECOUNT = "linecount";
	private static final String TOLERANCE = "tolerance";
	private static final String GEOMETRIES = "geometries";
	private static final String GET_SNAP_GEOMETRIES = "get-snap-geometries";
	private static final String LINES = "lines";
	private static final String POINTS = "points";
	private static final String OK = "ok";
	private static final String EMPTY = "empty";
	private static final String LIMIT = "limit";
	private static final String INTERSECTS = "intersects";
	private static final String SHAPE_WKT = "shape_wkt";
	private static final String COUNT = "count";
	private static final String Y = "y";
	private static final String X = "x";
	private static final String BUFFER = "buffer";
	private static final String LISTRESULT = "listresult";
	private static final String OUTPUTNAME = "outputname";
	private static final String EXPRESSION = "expression";
	private static final String READ = "read";
	private static final String ASC = "asc";
	private static final String DESC = "desc";
	private static final String SORTORDER = "sortorder";
	private static final String SORTKEYS = "sortkeys";
	private static final String FIRSTROW = "firstrow";
	private static final String DESTINATION = "destination";
	private static final String SOURCE = "source";
	private static final String IGNORECREATETABLEERROR = "ignorecreatetableerror";
	private static final String MUSTEXIST = "mustexist";
	private static final String AUTOCREATETABLE = "autocreatetable";
	private static final String ENDTIME = "endtime";
	private static final String STARTTIME = "starttime";
	private static final String SKIPPED = "skipped";
	private static final String ERROR = "error";
	private static final String CANCELLED = "cancelled";
	private static final String STATUS = "status";
	private static final String EXCLUDE = "exclude";
	private static final String MAXFILE = "maxfile";
	private static final String DIR = "dir";
	private static final String ENDPOINT = "endpoint";
	/**
	 * Besides naming an input column, MAXERROR is written as the status when a copy stops on too
	 * many errors. MAXROW is likewise written when the row limit is reached.
	 */
	private static final String MAXERROR = "maxerror";
	private static final String MAXROW = "maxrow";
	private static final String APPEND = "append";
	private static final String FILENAME = "filename";
	private static final String ERRORMSG = "errormsg";
	private static final String ERRORCOUNT = "errorcount";
	private static final String OUTPUTCOUNT = "outputcount";
	private static final String INPUTCOUNT = "inputcount";
	private static final String TRANSACTIONSIZE = "transactionsize";
	private static final String USETRANSACTION = "usetransaction";
	private static final String TOCOMMAND = "tocommand";
	private static final String TODATASOURCE = "todatasource";
	private static final String FROMCOMMAND = "fromcommand";
	private static final String FROMDATASOURCE = "fromdatasource";
	/**
	 * Default encoding for the stylesheet parameters and for the XML built from a last result.
	 */
	private static final String UTF_8 = "UTF-8";
	private static final String MAXROWS = "maxrows";
	public static final String SAVEPOSITION = "saveposition";
	public static final String SAVENAME = "savename";
	public static final String PRESENTATION = "presentation";
	public static final String DATASOURCE = "datasource";
	/**
	 * executeCommand and getDatasource fall back to this column when the datasource column is
	 * missing.
	 */
	public static final String _DATASOURCE_ = "_datasource_";
	public static final String DATASOURCES = "datasources";
	public static final String REMOVE_GEOMETRY = "remove_geometry";
	public static final String LISTDATASOURCE = "listdatasource";
	public static final String LISTCOMMAND = "listcommand";
	public static final String LISTFILTER = "listfilter";
	private static final String FILTER = "filter";
	private static final String FILTER_BASE64 = "filter_base64";
	public static final String COMMAND = "command";
	public static final String COMMANDS = "commands";
	public static final String PCOLID = "pcolid";

	/**
	 * Operation names are matched without regard to case, and the first match wins. An unknown
	 * name ends in an exception that quotes the name.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {

		if (req.getOperationName().equalsIgnoreCase("execute-command")) {
			// The whole input serves both as the parameter source and as the data the command runs
			// on.
			return executeCommand(req.getInput(), req.getInput());
		}

		if (req.getOperationName().equalsIgnoreCase("execute-command-use-saved-row")) {
			return executeCommandUseSavedRow(req.getInput().toRow());
		}

		if (req.getOperationName().equalsIgnoreCase("execute-command-use-lastresult")) {
			// Parameters come from the first input row and the data from the previous request's
			// result. When lastResult is null, the row-and-collection overload returns null.
			return executeCommand(req.getInput().toRow(), lastResult);
		}

		if (req.getOperationName().equalsIgnoreCase("execute-list")) {
			return executeList(req.getInput());
		}

		if (req.getOperationName().equalsIgnoreCase("get-snap-geometries")) {
			return getSnapGeometries(req.getInput());
		}

		if (req.getOperationName().equalsIgnoreCase("get-datasources")) {
			return getDatasources(req.getInput().toRow());
		}

		if (req.getOperationName().equalsIgnoreCase("get-datasource")) {
			return getDatasource(req.getInput().toRow());
		}

		if (req.getOperationName().equalsIgnoreCase("validate-all-datasources")) {
			return validateAllDatasources(req.getInput().toRow());
		}

		if (req.getOperationName().equalsIgnoreCase("copy")) {
			return copyDatasource(req.getInput().toRow());
		}

		if (req.getOperationName().equalsIgnoreCase("export")) {
			return doExport(req.getInput().toRow());
		}

		if (req.getOperationName().equalsIgnoreCase("import")) {
			return doImport(req.getInput().toRow());
		}

		if (req.getOperationName().equalsIgnoreCase("validate-single-spatial-datasource")) {
			return validateSingleSpatialDatasource(req.getInput().toRow());
		}

		if (req.getOperationName().equalsIgnoreCase("execute-command-includelastresult")) {
			return executeCommandWithLastResults(sessionState, req, lastResult);
		}

		if (req.getOperationName().equalsIgnoreCase("execute-list-includelastresult")) {
			return executeListWithLastResults(req, lastResult);
		}

		if (req.getOperationName().equalsIgnoreCase("exists")) {
			// The whole collection is passed on, because dataSourceExists checks the shape of the
			// input itself.
			return dataSourceExists(req.getInput());
		}

		// throw not supported exception
		throw new Exception("Invalid operation '" + req.getOperationName() + "'");
	}

	/**
	 * 
	 * @param input
	 * @param data
	 *            data to execute on; if null, the input row is used
	 */
	private PCollection executeCommand(PCollection input, PCollection data) throws Exception {
		// With no data, the input row is used twice, once as parameters and once as data.
		if (data == null) {
			return executeCommand(input.toRow(), input.toRow());
		}
		if (input.isRow()) {
			return executeCommand(input.toRow(), data);
		}
		// For a row list or a composite, each element is its own parameter row and its own data,
		// and the data argument is not consulted. Null results are dropped, so three input rows
		// give a composite of up to three results.
		if (input.isRowList()) {
			PComposite result = new PComposite();
			for (int i = 0; i < input.toRowList().size(); i++) {
				PCollection pcol = executeCommand(input.toRowList().row(i), input.toRowList().row(i));
				if (pcol != null) {
					result.add(pcol);
				}
			}
			return result;
		}
		if (input.isPComposite()) {
			PComposite result = new PComposite();
			for (int i = 0; i < input.toPComposite().size(); i++) {
				// A composite element may itself be a row, a row list or a composite, so this call
				// goes back through this overload's shape checks.
				PCollection pcol = executeCommand(input.toPComposite().get(i), input.toPComposite().get(i));
				if (pcol != null) {
					result.add(pcol);
				}
			}
			return result;
		}
		throw new Exception("PCollection type not supported");
	}

	/**
	 * 
	 * @param inputRow
	 * @param data
	 *            may contain a a rowlist or a composite of rowlists
	 */

	private PCollection executeCommand(Row inputRow, PCollection data) throws Exception {
		// This overload fans the data out under one fixed parameter row. A composite recurses
		// element by element, and a row list runs the command once per row. Only a single row
		// reaches the core overload.
		if (data == null) {
			return null;
		}
		if (data.isPComposite()) {
			PComposite result = new PComposite();
			for (int i = 0; i < data.toPComposite().size(); i++) {
				PCollection pcol = executeCommand(inputRow, data.toPComposite().get(i));
				if (pcol != null) {
					result.add(pcol);
				}
			}
			return result;
		}
		if (data.isRowList()) {
			PComposite result = new PComposite();

			for (int i = 0; i < data.toRowList().size(); i++) {
				PCollection pcol = executeCommand(inputRow, data.toRowList().row(i));
				if (pcol != null) {
					result.add(pcol);
				}
			}
			return result;
		}
		if (data.isRow()) {
			return executeCommand(inputRow, data.toRow());
		}
		throw new Exception("PCollection type not supported");
	}

	/**
	 * 
	 * @param inputRow
	 * @param data
	 *            may contain a a row
	 */

	private PCollection executeCommand(Row inputRow, Row data) throws Exception {
		// Core of every command run. It finds the datasource and command, opens a connection
		// inside a transaction, either streams a read or executes the command once, optionally
		// formats the result with a presentation, and then commits or rolls back.
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);

		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		checkAbort(ses);

		// The datasource column wins over _datasource_ when both exist, and the command column is
		// required.
		String datasourceName = null;
		if (inputRow.columnExists(DATASOURCE)) {
			datasourceName = inputRow.column(DATASOURCE).toString();
		} else if (inputRow.columnExists(_DATASOURCE_)) {
			datasourceName = inputRow.column(_DATASOURCE_).toString();
		} else {
			throw new Exception("Column 'datasource' missing in input");
		}
		if (!inputRow.columnExists(COMMAND)) {
			throw new Exception("Column 'command' missing in input");
		}
		String presentation = null;
		String commandName = inputRow.column(COMMAND).toString();
		if (inputRow.columnExists(PRESENTATION)) {
			presentation = inputRow.column(PRESENTATION).toString();
		}
		String filter = null;
		if (inputRow.columnExists(FILTER) || inputRow.columnExists(FILTER_BASE64)) {

			// The base64 column is used when it is non-empty. It is also used when the plain
			// filter column is absent, because the outer check then guarantees the base64 column
			// exists. A plain filter is used only if it exists and the base64 column is empty.
			if (columnExistAndIsNotEmpty(inputRow, FILTER_BASE64) || !inputRow.columnExists(FILTER)) {
				filter = Base64.decodeToString(inputRow.column(FILTER_BASE64).toString());
			} else {
				filter = inputRow.column(FILTER).toString();
			}
			// From here on the rewritten row is used everywhere: for the datasource manager, the
			// iterator chain and the presentation defaults.
			inputRow = FilterUtil.addFilterColumns(filter, inputRow);

		}
		String expression = null;
		if (inputRow.columnExists(EXPRESSION) || inputRow.columnExists(EXPRESSION)) {
			expression = inputRow.column(EXPRESSION).toString();
		}
		String[] sortKeys = null;
		if (inputRow.columnExists(SORTKEYS)) {
			String s = inputRow.column(SORTKEYS).toString();
			if (s != null && s.length() > 0) {
				// For example, "name,-date" becomes two keys. addFilterAndSorter trims each key
				// and reads a leading sign on it.
				sortKeys = s.split(",");
			}
		}
		String sortOrder = ASC;
		if (inputRow.columnExists(SORTORDER)) {
			sortOrder = inputRow.column(SORTORDER).toString();
		}
		long maxRow = Long.MAX_VALUE;
		if (inputRow.columnExists(MAXROW)) {
			// A maxrow value that is not an integer makes Long.parseLong throw, before any
			// connection is opened.
			maxRow = Long.parseLong(inputRow.column(MAXROW).toString());
		}

		DatasourceManager dm = getDatasourceManager(inputRow);

		Connection con = null;
		boolean done = false;
		try {
			Datasource ds = dm.getDatasource(datasourceName);
			if (ds == null) {
				throw new Exception("Datasource '" + datasourceName + "' not defined.");
			} else {
				// A hidden datasource can be looked up but not run through this path.
				if (ds.isHidden() == true) {
					throw new Exception("Datasource '" + datasourceName + "' is hidden.");
				}
				Endpoint endpoint = ds.getEndpoint();
				Command command = ds.getCommand(commandName);
				Object context = ds.getContext();
				if (command == null) {
					throw new Exception("Datasource '" + datasourceName + "' does not support the command '" + commandName + "'.");
				}
				con = endpoint.createConnection();
				if (con == null) {
					throw new Exception("Error creating connection.");
				}
				// The transaction opened here is closed in the finally block. It is committed only
				// if done was set, and rolled back otherwise.
				con.beginTransaction();

				// Excute the command
				PCollection result = null;
				// Commands whose name begins with "read", matched with case, are streamed through
				// an iterator so that filter, sort and row limit can be applied. Every other
				// command is executed in a single call, and its result is returned as it is.
				if (command.getName().indexOf(READ) == 0) {
					SpatialUtil su = new SpatialUtil();

					// Only the read path passes the data through SpatialUtil's bounding-box
					// transform for this datasource before the iterator is created.
					data = su.transformInputRowBBox(data, ds);

					com.vellatra.cbinfo.datasource.interfaces.Iterator iter = null;
					try {
						iter = con.createIterator(command, context, data);

						iter = addFilterAndSorter(dm, filter, expression, sortKeys, sortOrder, iter, inputRow);
						// If the iterator yields no rows, getRowList returns null, so the result
						// is null and no presentation is applied.
						result = (PCollection) getRowList(iter, maxRow);
					} finally {
						// The iterator is closed here, before the outer finally commits and closes
						// the connection.
						if (iter != null) {
							iter.close();
							iter = null;
						}
					}
				} else {
					result = (PCollection) con.execute(command, context, data);

				}

				// specialCases runs before the presentation, so it sees the command's own output
				// row and not a formatted result.
				specialCases(command, inputRow, result);
				// A presentation is applied only when a non-blank name was given and the result is
				// a row list. Other result shapes are returned unformatted.
				if (result != null && //
						(presentation != null) && //
						(!presentation.trim().equals("")) && //
						(result.isRowList())) {
					Presentation pres = GlobalRessources.getInstance().getPresentationManager().getPresentation(presentation, param.getLocalStringValue("cbinfo.presentations.dir"),
							GlobalRessources.getInstance().getDocumentCache());
					if (pres == null) {
						throw new Exception("Presentation '" + presentation + "' not found.");
					} else {
						// The input row and the global parameters are combined into the default
						// values that the presentation can draw on while formatting.
						ValueInterface defaultValues = (ValueInterface) new CascadingAdapter(new RowAdapter(inputRow), new ParamAdapter(param));
						result = pres.format(result.toRowList(), defaultValues, "skip-line", false);
					}
				}
				// set result
				done = true;
				return result;
			}
		} catch (Exception e) {
			// The wrapping message names the command and the datasource. Copying the cause's stack
			// trace makes the top frames point at where the failure began.
			Exception newE = new Exception("Error executing command '" + commandName + "' on datasource '" + datasourceName + "'. " + e, e);
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} finally {
			if (con != null) {
				try {
					if (done) {
						con.commitTransaction();
					} else {
						con.rollbackTransaction();
					}
				} catch (Exception e) {
					new JdafLogger(DatasourceHandler.class).error(e);
				}
				con.close();
				con = null;
			}
		}
	}

	private PCollection dataSourceExists(PCollection input) throws Exception {

		if (input == null) {
			// Null input, or input that is not a single row, is rejected with a message-less
			// exception.
			throw new Exception();
		}
		if (!input.isRow()) {
			throw new Exception();
		}
		Row inputRow = input.toRow();

		if (!(inputRow.columnExists(DATASOURCE))) {
			throw new Exception("Column 'datasource' missing in input");
		}
		String datasourceName = inputRow.column(DATASOURCE).toString();
		DatasourceManager dm = getDatasourceManager(inputRow);

		// Any exception from the lookup is swallowed and counted as the datasource being absent.
		Datasource ds = null;
		try {
			ds = dm.getDatasource(datasourceName);
		} catch (Exception e) {
		}
		boolean result = ds != null;
		// The answer is a one-row list whose single column, result, holds the boolean from the
		// lookup.
		ColumnMetadata[] cm = { new ColumnMetadata("result", 1) };

		RowList rl = new RowList(new RowMetadata("", cm));
		Row row = rl.createRow();
		row.setColumn(0, new Column(result));
		return rl;
	}

	/**
	 * Reads the rows of a list datasource and runs one command per row. Each listed row is
	 * composed with the input row and used as both parameters and data, so a listed row can name
	 * the datasource and command to run.
	 */
	private PCollection executeList(PCollection input) throws Exception {

		Row inputRow = input.toRow();
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
		checkAbort(ses);

		if (!(inputRow.columnExists(LISTDATASOURCE))) {
			throw new Exception("Column 'listdatasource' missing in input");
		}
		String listDatasource = inputRow.column(LISTDATASOURCE).toString();

		// The list command defaults to "read".
		String listCommand = READ;

		if (inputRow.columnExists(LISTCOMMAND)) {
			listCommand = inputRow.column(LISTCOMMAND).toString();
		}

		String listFilter = null;
		if (inputRow.columnExists(LISTFILTER)) {
			listFilter = inputRow.column(LISTFILTER).toString();
		}

		String outputName = null;
		if (inputRow.columnExists(OUTPUTNAME)) {
			outputName = inputRow.column(OUTPUTNAME).toString();
		}

		PComposite result = new PComposite(LISTRESULT);
		DatasourceManager dm = ses.getDatasourceManager();
		Datasource ds = dm.getDatasource(listDatasource);
		Object context = ds.getContext();
		Command command = ds.getCommand(listCommand);

		if (command == null) {
			throw new Exception("Command '" + listCommand + "' not defined in datasource '" + listDatasource + "'");
		}

		// compose input with the list filter as filter column
		com.vellatra.cbinfo.datasource.interfaces.Connection con = null;
		com.vellatra.cbinfo.datasource.interfaces.Iterator iter = null;
		try {
			con = ds.createConnection();

			// The list filter is placed in a one-column filter row and composed with the input
			// row, so the list datasource's iterator receives it as a parameter.
			RowMetadata rm = new RowMetadata(0);
			rm.add(new ColumnMetadata(FILTER, 5));
			Row r = rm.createRow();
			r.column(FILTER).set(listFilter);
			r = Row.compose(inputRow, r);
			iter = con.createIterator(command, context, r);

			// A non-blank list filter is also applied in memory to the rows the iterator returns.
			if (listFilter != null && !(listFilter.trim()).equals("")) {
				iter = new FilterIterator(iter, new Predicate(listFilter));
			}
			while (iter.hasNext()) {
				Row dsRow = (Row) iter.next();
				Row r2 = Row.compose(inputRow, dsRow);

				// If the input row has a filter and the listed row brings no non-empty filter of
				// its own, the input's filter is copied into the composed row. executeCommand then
				// filters that row's result with it.
				if (inputRow.columnExists(FILTER) && //
						(!dsRow.columnExists(FILTER) || dsRow.column(FILTER).isNull() || dsRow.column(FILTER).toString().equals(""))) {
					r2.column(FILTER).set(inputRow.column(FILTER).toString());
				}
				PCollection dsResult = executeCommand(r2, r2);
				// set name to output name
				if (r2.columnExists(OUTPUTNAME) && //
						(!r2.column(OUTPUTNAME).toString().trim().equals("")) && //
						(dsResult != null)) {
					// A non-blank outputname in the composed row renames that row's result.
					dsResult.setName(r2.column(OUTPUTNAME).toString());
				}
				// add result
				result.add(dsResult);
			}
			return result;
		} finally {
			if (iter != null) {
				iter.close();
				iter = null;
			}
			if (con != null) {
				con.close();
				con = null;
			}
		}

	}

	/**
	 * Gathers snap targets near a point. It reads every geometry in a square search box from the
	 * listed datasources, dedupes and optionally simplifies them, and then extracts their points
	 * and their linework inside the box. The answer is a composite holding a status row and the
	 * point and line row lists, or a limit status when more than count items turn up at any stage.
	 */
	private PCollection getSnapGeometries(PCollection input) throws Exception {
		Row inputRow = input.toRow();

		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
		checkAbort(ses);
		if (!(inputRow.columnExists(DATASOURCES))) {
			throw new Exception("Column 'datasources' missing in input");
		}
		String datasources = inputRow.column(DATASOURCES).toString();
		String[] datasource = datasources.split(",");

		if (!(inputRow.columnExists(BUFFER))) {
			throw new Exception("Column 'buffer' missing in input");
		}
		String bufStr = inputRow.column(BUFFER).toString();
		// Text that is not numeric already fails inside Double.parseDouble with a
		// NumberFormatException. The NaN test only rejects the literal text NaN.
		if (bufStr == null || Double.isNaN(Double.parseDouble(bufStr))) {
			throw new Exception("Column 'buffer' must be numeric: " + bufStr);
		}
		double buffer = Double.parseDouble(bufStr);

		if (!(inputRow.columnExists(X))) {
			throw new Exception("Column 'x' missing in input");
		}
		String xStr = inputRow.column(X).toString();
		if (xStr == null || Double.isNaN(Double.parseDouble(xStr))) {
			throw new Exception("Column 'x' must be numeric: " + xStr);
		}
		double x = Double.parseDouble(xStr);

		if (!(inputRow.columnExists(Y))) {
			throw new Exception("Column 'y' missing in input");
		}
		String yStr = inputRow.column(Y).toString();
		if (yStr == null || Double.isNaN(Double.parseDouble(yStr))) {
			throw new Exception("Column 'y' must be numeric: " + yStr);
		}
		double y = Double.parseDouble(yStr);
		if (!(inputRow.columnExists(COUNT))) {
			throw new Exception("Column 'count' missing in input");
		}
		String countStr = inputRow.column(COUNT).toString();
		if (countStr == null || Double.isNaN(Double.parseDouble(countStr))) {
			throw new Exception("Column 'count' must be numeric: " + countStr);
		}
		// count is the cap applied separately to master geometries, to points and to lines.
		int count = Integer.parseInt(countStr);

		double tolerance = 0;
		if (inputRow.columnExists(TOLERANCE)) {
			// With no tolerance column the tolerance stays 0 and geometries are not simplified.
			tolerance = Double.parseDouble(inputRow.column(TOLERANCE).toString());
		}

		// bounding box of the search area
		double x1 = x - buffer;
		// For example, x=100, y=50 and buffer=10 give the box from (90,40) to (110,60).
		double y1 = y - buffer;
		double x2 = x + buffer;
		double y2 = y + buffer;
		SpatialUtil su = new SpatialUtil();

		// The WKT ring lists the four corners and returns to the first corner, which closes the
		// polygon.
		Geometry bbox = su.getWktReader().read("POLYGON((" + x1 + " " + y1 + "," + x1 + " " + y2 + "," + x2 + " " + y2 + "," + x2 + " " + y1 + "," + x1 + " "
				+ y1 + "))");
		boolean isLimitExceeded = false;

		// Perform search
		int numMaster = 0;
		int numPoints = 0;
		int numLines = 0;
		RowList lineRowlist = null;
		RowList pointRowlist = null;

		DatasourceManager dm = ses.getDatasourceManager();

		// step 1 retrieve all geometries of other layer, simplify and save in list
		ColumnMetadata[] cm = { new ColumnMetadata(SHAPE_WKT, 9) };
		RowMetadata rm = new RowMetadata("", cm);
		RowList masterRowlist = rm.createRowList();
		// The bounding box is added to the parameter row so that each datasource's read-spatial
		// command can restrict what it reads.
		Row r = su.addBoundingBoxToRow(inputRow, su.boundingBox(x1, y1, x2, y2));
		// Geometries are keyed by their text form, so the same geometry coming from two
		// datasources is counted and stored once.
		HashSet geoHash = new HashSet();
		for (String dsname : datasource) {
			Datasource ds = dm.getDatasource(dsname);
			com.vellatra.cbinfo.datasource.interfaces.Connection con = null;
			SpatialIterator iter = null;
			try {
				con = ds.getEndpoint().createConnection();
				// Each listed datasource is read with its read-spatial command, and the iterator
				// is cast to SpatialIterator to learn its geometry column.
				Command cmd = ds.getCommand("read-spatial");
				iter = (SpatialIterator) con.createIterator(cmd, ds.getContext(), r);
				String geoCol = iter.getGeoColumn();
				while (iter.hasNext()) {
					checkAbort(ses);
					Geometry g = ((Row) iter.next()).column(geoCol).toGeometry();
					if (g != null && !geoHash.contains(g.toString())) {
						numMaster += 1;
						// With count=5, the sixth distinct geometry sets the limit flag. The break
						// leaves only this datasource's loop, so any later datasources are still
						// opened but stop at their first new geometry.
						if (numMaster > count) {
							isLimitExceeded = true;
							break;
						}
						geoHash.add(g.toString());
						// Simplification happens after the geometry is hashed, so the dedupe
						// compares the unsimplified geometries.
						if (tolerance != 0) {
							g = TopologyPreservingSimplifier.simplify(g, tolerance);
						}
						masterRowlist.createRow().column(0).set(g);

					}
				}
			} finally {
				if (iter != null) {
					iter.close();
				}
				if (con != null) {
					con.close();
				}
			}
		}
		if (geoHash != null) {
			geoHash.clear();
			geoHash = null;
		}
		if (isLimitExceeded == false) {
			SpatialIterator pointIter = null;
			try {
				SpatialIterator masterIterator = new MEMSpatialIterator(masterRowlist, SHAPE_WKT, false);
				pointIter = new PointExtractorIterator(masterIterator, true);
				// Extracted points are kept only when they intersect the box. The search is capped
				// at count+1 so that one extra hit is enough to show the limit was passed.
				pointIter = new SpatialSearchSingleIterator(bbox, pointIter, INTERSECTS, null, false, count + 1);
				while (pointIter.hasNext()) {

					checkAbort(ses);
					numPoints += 1;
					// As with the master list, count=5 lets five points through and flags the
					// limit on the sixth.
					if (numPoints > count) {
						isLimitExceeded = true;
						break;
					}
					Row pr = (Row) pointIter.next();
					// The list is created from the first hit's metadata, so it stays null when no
					// point lies in the box.
					if (pointRowlist == null) {
						pointRowlist = pr.getMetadata().createRowList();
						pointRowlist.setName(GEOMETRIES);
					}
					pointRowlist.add(pr);
				}
			} finally {
				if (pointIter != null) {
					pointIter.close();
					pointIter = null;
				}
			}
		}

		// Linework is searched only if the points stayed within the limit. Lines have their own
		// counter and their own cap of count.
		if (isLimitExceeded == false) {
			SpatialIterator lineIter = null;
			try {
				SpatialIterator masterIterator = new MEMSpatialIterator(masterRowlist, SHAPE_WKT, true);
				lineIter = new LineworkExtractorIterator(masterIterator, true);
				lineIter = new SpatialSearchSingleIterator(bbox, lineIter, INTERSECTS, null, false, count + 1);
				while (lineIter.hasNext()) {
					checkAbort(ses);
					numLines += 1;
					if (numLines > count) {
						isLimitExceeded = true;
						break;
					}
					Row lr = (Row) lineIter.next();
					if (lineRowlist == null) {
						lineRowlist = lr.getMetadata().createRowList();
						lineRowlist.setName(GEOMETRIES);
					}
					lineRowlist.add(lr);
				}

			} finally {
				if (lineIter != null) {
					lineIter.close();
					lineIter = null;
				}
			}
		}
		// On any limit, both lists are discarded and both counts are zeroed, so the status row
		// reads limit with count 0.
		if (isLimitExceeded == true) {
			// clean up
			numPoints = 0;
			if (pointRowlist != null) {
				pointRowlist.removeAll();
				pointRowlist = null;
			}
			numLines = 0;
			if (lineRowlist != null) {
				lineRowlist.removeAll();
				lineRowlist = null;
			}
		}

		// step3 generate output info set
		ColumnMetadata[] statusCm = { new ColumnMetadata(STATUS, 5), new ColumnMetadata(COUNT, 3),
				new ColumnMetadata(POINTCOUNT, 3), new ColumnMetadata(LINECOUNT, 3) };
		RowMetadata statusRm = new RowMetadata(STATUS, statusCm);
		PComposite result = new PComposite(GET_SNAP_GEOMETRIES);
		Row status = statusRm.createRow();

		// Status is limit when any cap was hit, empty when no point or line was found, and ok
		// otherwise.
		status.column(STATUS).set(isLimitExceeded ? LIMIT : ((numLines + numPoints) <= 0 ? EMPTY : OK));
		status.column(COUNT).set(numLines + numPoints);
		status.column(LINECOUNT).set(numLines);
		status.column(POINTCOUNT).set(numPoints);
		result.add(status);
		if (lineRowlist != null) {
			lineRowlist.setName(LINES);
		}
		// The line and point lists are added to the composite even when they are null.
		result.add(lineRowlist);
		if (pointRowlist != null) {
			pointRowlist.setName(POINTS);
		}
		result.add(pointRowlist);
		return result;
	}

	/**
	 * Wraps the iterator in three optional layers, in this order: the row filter, the datasource
	 * expression and the sort. The sort therefore only sees rows the filters have kept.
	 */
	private Iterator addFilterAndSorter(DatasourceManager dm, String filter, String datasourceExpr, String[] sortKeys, String sortOrder, Iterator iter,
			Row inputRow) throws Exception, ExprException {
		// filter
		if (filter != null && !filter.equals("") && !StringUtil.isTrue(filter)) {
			iter = new FilterIterator(iter, new Predicate(filter));
		}

		// An expression of "this" or "select * from this", in any case, adds no layer.
		if (datasourceExpr != null && //
				!datasourceExpr.equals("") && //
				!datasourceExpr.toLowerCase().equals("this") && //
				!datasourceExpr.toLowerCase().equals("select * from this")) {
			iter = new SpatialFilterIterator(new DatasourceExpression(datasourceExpr), iter, dm, inputRow);
		}

		// sorter
		if (sortKeys != null && sortKeys.length > 0) {
			// The base order is descending when sortorder starts with "desc" in any case, and
			// ascending otherwise. A leading + or - on a key overrides it for that key. With
			// sortorder "desc" and keys "name,+date", name sorts descending and date ascending.
			boolean asc = !sortOrder.toLowerCase().startsWith(DESC);
			Sort sorter = new Sort();
			for (int i = 0; i < sortKeys.length; i++) {
				String key = sortKeys[i].trim();
				boolean asc2 = asc;
				if (key.startsWith("+")) {
					key = key.substring(1);
					asc2 = true;
				} else if (key.startsWith("-")) {
					key = key.substring(1);
					asc2 = false;
				}
				if (asc2) {
					sorter.addColumnAsc(key);
				} else {
					sorter.addColumnDesc(key);
				}
			}
			iter = new SortedIterator(iter, sorter);
		}
		return iter;
	}

	/**
	 * Reads up to maxrows rows of one spatial datasource and lists the rows whose geometry fails.
	 * A row fails when it cannot be read, or when its geometry is null, invalid or empty. Each
	 * listed row carries diagnostic columns. The result is null when nothing fails, or when the
	 * first supported command does not give a spatial iterator.
	 */
	@SuppressWarnings("unchecked")
	private PCollection validateSingleSpatialDatasource(Row inputRow) throws Exception {
		String datasource = null;
		String commandList = READ;

		Long maxrows = Long.MAX_VALUE;
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);

		Vector commands = new Vector();

		if (inputRow.columnExists(COMMANDS)) {
			commandList = inputRow.column(COMMANDS).toString();
		}
		// The commands column is a comma list tried in order. Without it, only "read" is tried.
		StringTokenizer st = new StringTokenizer(commandList, ",");
		while (st.hasMoreTokens()) {
			commands.add(st.nextToken());
		}

		if (inputRow.columnExists(DATASOURCE)) {
			datasource = inputRow.column(DATASOURCE).toString();

			if (inputRow.columnExists(MAXROWS)) {
				maxrows = inputRow.column(MAXROWS).toLong();
			}

			boolean removeGeometry = false;
			if (inputRow.columnExists(REMOVE_GEOMETRY)) {
				removeGeometry = StringUtil.isTrue(inputRow.column(REMOVE_GEOMETRY).toString());
			}

			DatasourceManager dm = getDatasourceManager(inputRow);
			Datasource ds = dm.getDatasource(datasource);
			if (ds == null) {
				throw new Exception("Datasource '" + datasource + "' not defined.");
			}
			Object context = ds.getContext();
			Command cmd = null;
			// The first command the datasource supports is used, and the ones after it are
			// ignored.
			for (int i = 0; i < commands.size() && cmd == null; i++) {
				cmd = ds.getCommand((String) commands.get(i));
				if (cmd != null) {
					break;
				}
			}

			if (cmd == null) {
				throw new Exception("The following commands '" + commandList + "' are not supported for datasource '" + datasource + "'");
			}
			// The three diagnostic columns are combined with the metadata of the first failing row
			// when the result list is first created.
			ColumnMetadata[] cm = { new ColumnMetadata("geometry_error", 5), //
					new ColumnMetadata("geometry_overlap_test", 5), //
					new ColumnMetadata("error_position", 9) //
			};
			RowMetadata rmTest = new RowMetadata("", cm);

			RowList result = null;
			com.vellatra.cbinfo.datasource.interfaces.Connection con = null;
			com.vellatra.cbinfo.datasource.interfaces.Iterator dsIter = null;
			try {
				con = ds.getEndpoint().createConnection();
				dsIter = con.createIterator(cmd, context, inputRow);
				if (dsIter instanceof SpatialIterator) {
					SpatialIterator spatIter = (SpatialIterator) dsIter;
					String geoColumn = spatIter.getGeoColumn();
					String expr_isNull = "IsNull (" + geoColumn + ") ";
					Predicate isNull = new Predicate(expr_isNull);

					String expr_isNotValid = "not IsValid (" + geoColumn + ") ";
					Predicate isNotValid = new Predicate(expr_isNotValid);

					String expr_isEmpty = "IsEmpty (" + geoColumn + ") ";
					Predicate isEmpty = new Predicate(expr_isEmpty);

					String expr_geometryError = "GeometryError(" + geoColumn + ")";
					// Only whether the overlap test throws is recorded, as ok or error. Its
					// boolean value is discarded.
					String expr_overlaps = "CommonInteriorPoint(Buffer(Centroid (" + geoColumn + "),100), " + geoColumn + ")";
					StringExpression geometryError = new StringExpression(expr_geometryError);
					Predicate overlapTest = new Predicate(expr_overlaps);

					String expr_errorPos = "GeometryErrorPosition(" + geoColumn + ")";
					GeometryExpression errorPos = new GeometryExpression(expr_errorPos);
					for (long i = 0; i < maxrows && spatIter.hasNext();) {
						boolean errorIsNull = false;
						boolean errorIsEmpty = false;
						checkAbort(ses);
						// i is incremented before use, so the RowAdapter sees row numbers starting
						// at 1.
						i++;
						boolean err = false;
						Row r = null;
						try {
							r = (Row) spatIter.next();
						} catch (Exception e) {
							err = true;
						}
						// The checks short-circuit in the order null, invalid, empty, so only the
						// first failing check decides the message.
						if (err == false) {
							err = isNull.evaluate(new RowAdapter(r, i));
							errorIsNull = err;
							if (err == false) {
								err = isNotValid.evaluate(new RowAdapter(r, i));
								if (err == false) {
									err = isEmpty.evaluate(new RowAdapter(r, i));
									errorIsEmpty = err;
								}
							}
						}
						if (err == true && r != null) {
							if (result == null) {
								// create rowlist for result
								RowMetadata rm = RowMetadata.compose(rmTest, r.getMetadata());
								result = rm.createRowList();
							}

							Row r2 = result.createRow();
							if (r != null) {
								r2.copyValuesByColumnNames(r);
							}
							if (errorIsNull) {
								r2.column(cm[0].getName()).set("Geometry is null");
							} else {
								if (errorIsEmpty) {
									r2.column(cm[0].getName()).set("Geometry is empty");
								} else {

									// Only a row that is invalid, and neither null nor empty, gets
									// GeometryError's text. When the expression throws, the
									// exception text is stored instead.
									try {
										String error = geometryError.evaluate(new RowAdapter(r2));
										r2.column(cm[0].getName()).set(error);
									} catch (Exception e) {
										r2.column(cm[0].getName()).set(e.toString());
									}
									try {
										overlapTest.evaluate(new RowAdapter(r2));
										r2.column(cm[1].getName()).set("ok");
									} catch (Exception e) {
										r2.column(cm[1].getName()).set("error");
									}
									// If the error position cannot be computed, the column is
									// simply left unset.
									try {
										Geometry pos = errorPos.evaluate(new RowAdapter(r2));
										if (pos != null) {
											r2.column(cm[2].getName()).set(pos);
										}
									} catch (Exception e) {
									}

								}
							}
							// With remove_geometry true, the geometry is nulled in the reported
							// rows so the result stays small.
							if (removeGeometry) {
								r2.column(geoColumn).setNull();
							}
						}
					}
				}

			} finally {
				if (dsIter != null) {
					dsIter.close();
					dsIter = null;
				}
				if (con != null) {
					con.close();
					con = null;
				}
			}

			return result;
		} else {
			throw new Exception("Datasource missing in input");
		}
	}

	/**
	 * Checks a set of datasources and reports one status row per datasource in an "errors" list.
	 * The status is ok, error or skipped, with a description. Spatial datasources have every row's
	 * geometry tested for validity. Non-spatial ones have a single row read, which surfaces access
	 * failures.
	 */
	private PCollection validateAllDatasources(Row inputRow) throws Exception {
		ColumnMetadata[] cm = {//
		new ColumnMetadata("datasourcename", 5),//
				new ColumnMetadata("datasourcetype", 5),//
				new ColumnMetadata("status", 5),//
				new ColumnMetadata("description", 5)//
		};
		RowMetadata rm = new RowMetadata("", cm);
		RowList rl = rm.createRowList("errors");
		Vector commands = new Vector();
		String datasourceList = null;
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);

		if (inputRow.columnExists(DATASOURCES)) {
			datasourceList = inputRow.column(DATASOURCES).toString();
		}
		// Without a commands column the list stays empty, so no command is found and every
		// datasource is reported as skipped with "Commands not supported".
		if (inputRow.columnExists(COMMANDS)) {
			String c = inputRow.column(COMMANDS).toString();
			StringTokenizer st = new StringTokenizer(c, ",");
			while (st.hasMoreTokens()) {
				commands.add(st.nextToken());
			}
		}

		DatasourceManager dm = getDatasourceManager(inputRow);
		java.util.Iterator iter = dm.createDatasourceIterator();
		while (iter.hasNext()) {
			checkAbort(ses);
			Datasource ds = (Datasource) iter.next();
			// When a list is given, it is trimmed and split on commas with the surrounding spaces,
			// so " a , b " selects a and b, matched without regard to case. A list of "*", or no
			// datasources column at all, selects every datasource.
			if ((datasourceList == null) || //
					inList(datasourceList.trim().split("\\s*,\\s*"), ds.getName()) || //
					(datasourceList.equals("*"))//
			) {
				Object context = ds.getContext();
				Endpoint endpoint = ds.getEndpoint();
				Properties capabilities = endpoint.getCapabilities();
				boolean skip = false;
				String dsType = null;
				// A datasource counts as spatial when it defines read-spatial, whichever command
				// is actually used for the check.
				if (ds.getCommand("read-spatial") != null) {
					dsType = "spatial";
				} else {
					dsType = "non-spatial";
				}

				Command cmd = null;
				for (int i = 0; i < commands.size() && cmd == null; i++) {
					cmd = ds.getCommand((String) commands.get(i));
					if (cmd != null) {
						break;
					}
				}

				// An endpoint whose capabilities mark novalidate, in either case of the key, is
				// skipped.
				if (capabilities != null && //
						(StringUtil.isTrue(capabilities.getProperty("novalidate")) || //
								(StringUtil.isTrue(capabilities.getProperty("NOVALIDATE"))))) {
					skip = true;
				}
				if (skip == false && cmd != null) {
					// Datasources whose names contain ".metadata." are reported as skipped without
					// being opened.
					if (ds.getName().indexOf(".metadata.") >= 0) {
						addRow(rl, ds, dsType, SKIPPED, "Datasource metadata");
					} else {
						Connection con = null;
						com.vellatra.cbinfo.datasource.interfaces.Iterator dsIter = null;
						try {
							con = ds.getEndpoint().createConnection();
							dsIter = con.createIterator(cmd, context, inputRow);
							if (dsIter instanceof SpatialIterator) {
								SpatialIterator spatIter = (SpatialIterator) dsIter;
								String geoColumn = spatIter.getGeoColumn();
								String expr = "IsValid (" + geoColumn + ")";
								Predicate p = new Predicate(expr);
								int count = 0;
								int errorCount = 0;
								while (spatIter.hasNext()) {
									checkAbort(ses);
									count++;
									Row r = (Row) spatIter.next();
									// The RowAdapter row number here is zero-based, unlike the one
									// in validateSingleSpatialDatasource.
									if (p.evaluate(new RowAdapter(r, (count - 1))) == false) {
										errorCount++;
									}
								}
								if (errorCount > 0) {
									String msg = "Geometry error: " + errorCount + " invalid records of " + count;
									addRow(rl, ds, dsType, ERROR, msg);
								} else {
									addRow(rl, ds, dsType, OK, "");
								}
							} else {
								// perform next and ignore the value, this throws any exception caused by limited privileges
								dsIter.next();
								addRow(rl, ds, dsType, OK, "");
							}
						} catch (UserAbortException e) {
							throw e;
						} catch (Exception e) {
							addRow(rl, ds, dsType, ERROR, e.toString());
						} finally {
							if (dsIter != null) {
								dsIter.close();
								dsIter = null;
							}
							if (con != null) {
								// The connection is committed before it is closed, whether the
								// check succeeded or not.
								con.commitTransaction();
								con.close();
								con = null;
							}
						}
					}
				} else {
					if (skip == true) {
						addRow(rl, ds, dsType, SKIPPED, "Non-local datasource");
					} else {
						addRow(rl, ds, dsType, SKIPPED, "Commands not supported");
					}
				}
			}
		}
		return rl;
	}

	/**
	 * Copies rows from fromdatasource to todatasource. It sets up the read command and both
	 * connections, and hands the work to the ten-argument copyDatasource.
	 */
	private PCollection copyDatasource(Row inputRow) throws Exception {
		// get from datasource
		DatasourceManager dm = getDatasourceManager(inputRow);
		String fromDatasourceName = inputRow.column(FROMDATASOURCE).toString();

		boolean mustExist = true;
		if (inputRow.columnExists(MUSTEXIST)) {
			mustExist = StringUtil.isTrue(inputRow.column(MUSTEXIST).toString());
		}
		// mustexist defaults to true. When it is false and the source is missing, an error status
		// row is returned instead of an exception being thrown.
		if (mustExist == false && dm.datasourceExist(fromDatasourceName) == false) {
			Row r = getEmptyExportImportStatusRow();
			r.setName(STATUS);
			r.column(SOURCE).set(fromDatasourceName);
			r.column(ERRORMSG).set("Datasource '" + fromDatasourceName + "' does not exist");
			r.column(STATUS).set(ERROR);
			return r;
		}
		Datasource fromDatasource = dm.getDatasource(fromDatasourceName);
		Object fromContext = fromDatasource.getContext();
		String fromCommandName = null;
		if (inputRow.columnExists(FROMCOMMAND)) {
			fromCommandName = inputRow.column(FROMCOMMAND).toString();
		}
		// fromcommand must begin with "read". For a database endpoint with no usable name, a
		// select of the whole table is used instead.
		Command fromCommand = getReadCommand(fromDatasource, fromContext, fromCommandName);
		if (fromCommand == null) {
			throw new Exception("'fromcommand' is missing in input");
		}
		Connection fromConnection = null;

		// get to datasource
		String toDatasourceName = inputRow.column(TODATASOURCE).toString();
		Datasource toDatasource = dm.getDatasource(toDatasourceName);
		Object toContext = toDatasource.getContext();
		String toCommandName = null;
		if (inputRow.columnExists(TOCOMMAND)) {
			toCommandName = inputRow.column(TOCOMMAND).toString();
		}
		// If this yields null, copyDatasource builds an insert statement from each row's own
		// columns.
		Command toCommand = toDatasource.getCommand(toCommandName);
		Connection toConnection = null;

		try {
			fromConnection = fromDatasource.createConnection();
			toConnection = toDatasource.createConnection();
			return copyDatasource(fromDatasource.getName(), toDatasource.getName(), fromConnection, fromContext, fromCommand, //
					toDatasource, toConnection, toContext, toCommand, inputRow);

		} finally {
			if (toConnection != null) {
				toConnection.close();
				toConnection = null;
			}
			if (fromConnection != null) {
				fromConnection.close();
				fromConnection = null;
			}
		}
	}

	/**
	 * An endpoint column exports every datasource on that endpoint. Otherwise the datasource
	 * column lists the datasources to export.
	 */
	private PCollection doExport(Row inputRow) throws Exception {
		PCollection result = null;
		if (inputRow.columnExists(ENDPOINT)) {
			result = exportEndpoint(inputRow);
		} else {
			result = exportDatasources(inputRow);
		}

		// send back abort if in session-state
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
		// The session's abort state is read and reset after the export, whether or not the export
		// ran to the end.
		ses.isAbortAndReset();
		return result;
	}

	private PCollection exportDatasources(Row inputRow) throws Exception {
		String dsList = inputRow.column(DATASOURCE).toString();
		// The names are trimmed later, in the export loop.
		String[] fromDatasource = dsList.split(",");
		return exportDatasources(fromDatasource, inputRow);
	}

	private PCollection exportEndpoint(Row inputRow) throws Exception {
		DatasourceManager dm = getDatasourceManager(inputRow);
		String fromEndpointName = inputRow.column(ENDPOINT).toString();
		java.util.Iterator iter = dm.createDatasourceIterator();
		Vector ds = new Vector();
		while (iter != null && iter.hasNext()) {
			Datasource fromDatasource = (Datasource) iter.next();
			// Endpoint names are compared without regard to case.
			if (fromDatasource != null && !fromDatasource.getEndpoint().getName().equalsIgnoreCase(fromEndpointName)) {
				continue;
			}
			ds.add(fromDatasource.getName());
		}
		String[] dsList = new String[ds.size()];
		for (int i = 0; i < dsList.length; i++) {
			dsList[i] = (String) ds.get(i);
		}
		return exportDatasources(dsList, inputRow);
	}

	/**
	 * Exports each listed datasource to a stream file and returns one status row per datasource,
	 * or null when none was processed.
	 */
	private RowList exportDatasources(String[] datasources, Row inputRow) throws Exception {
		String dest = null;
		if (inputRow.columnExists(FILENAME)) {
			dest = inputRow.column(FILENAME).toString();
		} else {
			dest = inputRow.column(DIR).toString();
		}
		String[] exclude = null;
		if (inputRow.columnExists(EXCLUDE)) {
			exclude = inputRow.column(EXCLUDE).toString().split(",");
		}
		int maxFiles = Integer.MAX_VALUE;
		if (inputRow.columnExists(MAXFILE)) {
			// A negative maxfile or maxerror means no limit, while 0 means the loop never runs.
			maxFiles = maxIfNegative(Integer.parseInt(inputRow.column(MAXFILE).toString()));
		}

		int maxError = Integer.MAX_VALUE;
		if (inputRow.columnExists(MAXERROR)) {
			maxError = maxIfNegative(Integer.parseInt(inputRow.column(MAXERROR).toString()));
		}
		boolean append = false;
		if (inputRow.columnExists(APPEND)) {
			append = StringUtil.isTrue(inputRow.column(APPEND).toString());
		}
		int fileCount = 0;
		int errorCount = 0;
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
		RowList result = null;
		// The loop stops once maxFiles datasources have been processed, once the summed error
		// counts reach maxError, or once the session is aborted. Excluded names do not count
		// toward maxFiles. With maxerror=2, one datasource whose copy had three row errors stops
		// the loop.
		for (int i = 0; i < datasources.length && fileCount < maxFiles && errorCount < maxError && !ses.isAbort(); i++) {
			// The names are trimmed in place in the array that was passed in.
			datasources[i] = datasources[i].trim();
			if (!inList(exclude, datasources[i])) {
				Row res = null;
				long startTime = System.currentTimeMillis();
				try {
					res = exportDatasource(inputRow, datasources[i], dest, append);
				} catch (Exception e) {
					res = getEmptyExportImportStatusRow();
					res.column(SOURCE).set(datasources[i]);
					res.column(DESTINATION).set(dest);
					res.column(ERRORCOUNT).set(1);
					res.column(ERRORMSG).set(e.toString());
					res.column(STATUS).set(SKIPPED);
					res.column(STARTTIME).set(startTime);
					res.column(ENDTIME).set(System.currentTimeMillis());
				}
				if (result == null) {
					result = res.getMetadata().createRowList();
				}
				result.add(res);
				errorCount += res.column(ERRORCOUNT).toInt();
				fileCount++;
			}
		}

		return result;
	}

	/**
	 * Copies one datasource into a stream file through a STREAMEndpoint built for this call. The
	 * file is the filename column when present, and otherwise the file named after the datasource
	 * inside dest. With a filename column, every exported datasource targets that one file.
	 */
	private Row exportDatasource(Row inputRow, String datasourceName, String dest, boolean append) throws Exception {
		// get from datasource
		DatasourceManager dm = getDatasourceManager(inputRow);
		Datasource fromDatasource = dm.getDatasource(datasourceName);
		Object fromContext = fromDatasource.getContext();
		String fromCommandName = null;
		if (inputRow.columnExists(COMMAND)) {
			fromCommandName = inputRow.column(COMMAND).toString();
		}
		Command fromCommand = getReadCommand(fromDatasource, fromContext, fromCommandName);
		if (fromCommand == null) {
			throw new Exception("'command' is missing in input");
		}
		Connection fromConnection = null;

		// get to datasource
		String toFile;
		if (inputRow.columnExists(FILENAME)) {
			toFile = inputRow.column(FILENAME).toString();
		} else {
			toFile = FileNames.getAbsFilename(dest, datasourceName);
		}
		STREAMEndpoint toEndpoint = new STREAMEndpoint();
		STREAMContext toContext = new STREAMContext(toFile, toEndpoint);
		toContext.setCloseAfterWrite(false);
		Command toCommand = new STREAMWriteCommand();
		Command dropCommand = new STREAMDropCommand();
		Command resetCommand = new STREAMResetCommand();
		Connection toConnection = null;

		try {
			fromConnection = fromDatasource.createConnection();
			toConnection = toEndpoint.createConnection();
			// Unless append is set, the target is dropped first. Errors from the drop, such as a
			// file that does not exist yet, are ignored.
			if (!append) {
				try {
					toConnection.execute(dropCommand, toContext, inputRow);
				} catch (Exception e) {
				}
			}
			// No target Datasource is needed here, because the write command is given and the
			// context is not a DBContext, so copyDatasource never uses it.
			return copyDatasource(fromDatasource.getName(), toFile, fromConnection, fromContext, fromCommand, //
					null, toConnection, toContext, toCommand, inputRow);

		} finally {
			if (toConnection != null) {
				try {
					// The stream is reset before the connection is closed. Errors from the reset
					// are ignored, so the close still happens.
					toConnection.execute(resetCommand, toContext, inputRow);
				} catch (Exception e) {
				}
				toConnection.close();
				toConnection = null;
			}
			if (fromConnection != null) {
				fromConnection.close();
				fromConnection = null;
			}
		}
	}

	/**
	 * The source is chosen in this order: a saved session collection (savename), an SMQL query
	 * (smql), or stream files.
	 */
	private PCollection doImport(Row inputRow) throws Exception {
		PCollection result = null;
		if (inputRow.columnExists(SAVENAME)) {
			result = importFromSavename(inputRow);
		} else if (inputRow.columnExists(SMQL)) {
			result = importFromSMQL(inputRow);
		} else {
			result = importDatasources(inputRow);
		}
		// send back abort if in session-state
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
		ses.isAbortAndReset();
		return result;
	}

	/**
	 * Imports stream files into datasources and returns one status row per file, with the same
	 * maxfile, maxerror and abort limits as the export.
	 */
	private PCollection importDatasources(Row inputRow) throws Exception {
		String fromDir = null;
		String fromFile = null;
		if (inputRow.columnExists(FILENAME)) {
			fromFile = inputRow.column(FILENAME).toString();
		} else {
			fromDir = inputRow.column(DIR).toString();
			File dir = new File(fromDir);
			if (!dir.exists()) {
				throw new Exception("'" + fromDir + "' does not exist.");
			}
			if (!dir.isDirectory()) {
				throw new Exception("'" + fromDir + "' is not a directory");
			}
		}
		String[] datasources = null;
		if (inputRow.columnExists(DATASOURCE)) {
			String dsList = inputRow.column(DATASOURCE).toString();
			datasources = dsList.split(",");
		} else {
			File dir = new File(fromDir);
			// Without a datasource column, every entry of the directory is imported into the
			// datasource that has that entry's name.
			datasources = dir.list();
		}
		String[] exclude = null;
		if (inputRow.columnExists(EXCLUDE)) {
			exclude = inputRow.column(EXCLUDE).toString().split(",");
		}
		int maxFiles = Integer.MAX_VALUE;
		if (inputRow.columnExists(MAXFILE)) {
			maxFiles = maxIfNegative(Integer.parseInt(inputRow.column(MAXFILE).toString()));
		}
		int maxError = Integer.MAX_VALUE;
		if (inputRow.columnExists(MAXERROR)) {
			maxError = maxIfNegative(Integer.parseInt(inputRow.column(MAXERROR).toString()));
		}
		RowList result = null;
		int fileCount = 0;
		int errorCount = 0;
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);

		for (int i = 0; i < datasources.length && fileCount < maxFiles && errorCount < maxError && !ses.isAbort(); i++) {
			datasources[i] = datasources[i].trim();
			if (!inList(exclude, datasources[i])) {
				if (fromDir != null) {
					// In directory mode each source file is the directory plus the datasource
					// name. With a filename column, the same file is imported into every listed
					// datasource.
					fromFile = FileNames.getAbsFilename(fromDir, datasources[i]);
				}
				long startTime = System.currentTimeMillis();
				Row res = null;
				try {
					res = importDatasource(inputRow, fromFile, datasources[i]);
				} catch (Exception e) {
					res = getEmptyExportImportStatusRow();
					res.column(SOURCE).set(fromFile);
					res.column(DESTINATION).set(datasources[i]);
					res.column(ERRORCOUNT).set(1);
					res.column(ERRORMSG).set(e.toString());
					res.column(STATUS).set(SKIPPED);
					res.column(STARTTIME).set(startTime);
					res.column(ENDTIME).set(System.currentTimeMillis());
				}
				if (result == null) {
					result = res.getMetadata().createRowList();
				}
				result.add(res);
				fileCount++;
				errorCount += res.column(ERRORCOUNT).toInt();
			}
		}
		return result;
	}

	/**
	 * Imports a row list saved in the session into todatasource. The list is wrapped in an
	 * in-memory table and read with MEMReadCommand. The command column, if given, names the
	 * target's write command.
	 */
	private Row importFromSavename(Row inputRow) throws Exception {
		String saveName = null;
		if (inputRow.columnExists(SAVENAME)) {
			saveName = inputRow.column(SAVENAME).toString();
		} else {
			throw new Exception("Savename missing in input ");
		}

		DatasourceManager dm = getDatasourceManager(inputRow);
		String toDatasourceName = null;
		if (inputRow.columnExists(TODATASOURCE)) {
			toDatasourceName = inputRow.column(TODATASOURCE).toString();
		} else {
			throw new Exception("Todatasourcename missing in input ");
		}

		// saveposition is preferred over saveposistion. When neither column is present,
		// Integer.MAX_VALUE is passed as the position.
		int saveposistion = inputRow.columnExists(SAVEPOSITION) ? inputRow.column(SAVEPOSITION).toInt()
				: inputRow.columnExists(SAVEPOSISTION) ? inputRow.column(SAVEPOSISTION).toInt() : Integer.MAX_VALUE;
		String pcolid = inputRow.columnExists(PCOLID) ? inputRow.column(PCOLID).toString() : null;

		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
		PCollection pcol = ses.getPCollection(saveName, saveposistion, pcolid);

		if (pcol == null) {
			throw new Exception("Savename '" + saveName + "' is not defined or empty");
		}
		// Only row lists can be copied. Rows and composites are rejected.
		if (!pcol.isRowList()) {
			throw new Exception("Savename '" + saveName + "' is not a rowlist and can not be imported");
		}

		MEMEndpoint fromEndpoint = new MEMEndpoint();
		MEMContext fromContext = new MEMContext(saveName, new RowListTable(pcol.toRowList(), true), fromEndpoint);
		Command fromCommand = new MEMReadCommand();
		Command resetCommand = new MEMReadCommand();
		Connection fromConnection = null;

		String toCommandName = null;
		if (inputRow.columnExists(COMMAND)) {
			toCommandName = inputRow.column(COMMAND).toString();
		}
		Datasource toDatasource = dm.getDatasource(toDatasourceName);
		Object toContext = toDatasource.getContext();
		Command toCommand = toDatasource.getCommand(toCommandName);
		Connection toConnection = null;

		try {
			fromConnection = fromEndpoint.createConnection();
			toConnection = toDatasource.createConnection();
			return copyDatasource(saveName, toDatasourceName, fromConnection, fromContext, fromCommand, //
					toDatasource, toConnection, toContext, toCommand, inputRow);

		} finally {
			if (toConnection != null) {
				toConnection.close();
				toConnection = null;
			}
			if (fromConnection != null) {
				try {
					fromConnection.execute(resetCommand, fromContext, inputRow);
				} catch (Exception e) {
				}
				fromConnection.close();
				fromConnection = null;
			}
		}
	}

	/**
	 * Runs the SMQL text through the session's DatasourceManager. The resulting row list is then
	 * imported like a saved one, with the SMQL text itself as the source name in the status row.
	 */
	private Row importFromSMQL(Row inputRow) throws Exception {
		String smql = null;
		if (inputRow.columnExists(SMQL)) {
			smql = inputRow.column(SMQL).toString();
		} else {
			throw new Exception("SMQL missing in input");
		}

		DatasourceManager dm = getDatasourceManager(inputRow);
		String toDatasourceName = null;
		if (inputRow.columnExists(TODATASOURCE)) {
			toDatasourceName = inputRow.column(TODATASOURCE).toString();
		} else {
			throw new Exception("Todatasourcename missing in input ");
		}

		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
		RowList rl = ses.getDatasourceManager().excuteSMQL2RowList(smql, null, inputRow);
		MEMEndpoint fromEndpoint = new MEMEndpoint();
		MEMContext fromContext = new MEMContext(smql, new RowListTable(rl, true), fromEndpoint);
		Command fromCommand = new MEMReadCommand();
		Command resetCommand = new MEMDropCommand();
		Connection fromConnection = null;

		String toCommandName = null;
		if (inputRow.columnExists(COMMAND)) {
			toCommandName = inputRow.column(COMMAND).toString();
		}
		Datasource toDatasource = dm.getDatasource(toDatasourceName);
		Object toContext = toDatasource.getContext();
		Command toCommand = toDatasource.getCommand(toCommandName);
		Connection toConnection = null;

		try {
			fromConnection = fromEndpoint.createConnection();
			toConnection = toDatasource.createConnection();
			return copyDatasource(smql, toDatasourceName, fromConnection, fromContext, fromCommand, //
					toDatasource, toConnection, toContext, toCommand, inputRow);

		} finally {
			if (toConnection != null) {
				toConnection.close();
				toConnection = null;
			}
			if (fromConnection != null) {
				try {
					// The in-memory source is dropped before its connection is closed, and errors
					// from the drop are ignored.
					fromConnection.execute(resetCommand, fromContext, inputRow);
				} catch (Exception e) {
				}
				fromConnection.close();
				fromConnection = null;
			}
		}
	}

	/**
	 * Imports one stream file into toDatasourceName, reading it with STREAMReadCommand and
	 * resetting the stream afterwards.
	 */
	private Row importDatasource(Row inputRow, String fromFile, String toDatasourceName) throws Exception {
		DatasourceManager dm = getDatasourceManager(inputRow);

		// get from file
		STREAMEndpoint fromEndpoint = new STREAMEndpoint();
		Object fromContext = new STREAMContext(fromFile, fromEndpoint);
		Command fromCommand = new STREAMReadCommand();
		Command resetCommand = new STREAMResetCommand();
		Connection fromConnection = null;

		// get to datasource
		String toCommandName = null;
		if (inputRow.columnExists(COMMAND)) {
			toCommandName = inputRow.column(COMMAND).toString();
		}
		Datasource toDatasource = dm.getDatasource(toDatasourceName);
		Object toContext = toDatasource.getContext();
		Command toCommand = toDatasource.getCommand(toCommandName);
		Connection toConnection = null;

		try {
			fromConnection = fromEndpoint.createConnection();
			toConnection = toDatasource.createConnection();
			return copyDatasource(fromFile, toDatasourceName, fromConnection, fromContext, fromCommand, //
					toDatasource, toConnection, toContext, toCommand, inputRow);

		} finally {
			if (toConnection != null) {
				toConnection.close();
				toConnection = null;
			}
			if (fromConnection != null) {
				try {
					fromConnection.execute(resetCommand, fromContext, inputRow);
				} catch (Exception e) {
				}
				fromConnection.close();
				fromConnection = null;
			}
		}
	}

	/**
	 * Moves rows from an open source iterator into the target and returns a status row. The status
	 * row holds the input and committed output counts, the error count, the first error message,
	 * the status and the start and end times. Its parameters are firstrow, maxrow, maxerror,
	 * usetransaction, transactionsize, autocreatetable, ignorecreatetableerror and tomulti.
	 */
	private Row copyDatasource(String fromName, String toName, Connection fromConnection, //
			Object fromContext, Command fromCommand, //
			Datasource toDatasource, Connection toConnection, //
			Object toContext, Command toCommand, //
			Row inputRow) throws Exception {
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
		int inputCount = 0;
		int outputCount = 0;
		int lastCommitOutputCount = 0;
		int errorCount = 0;
		String errorMsg = null;
		boolean aborted = false;

		// default values
		boolean useTransaction = true;
		int firstRow = 1;
		int maxRow = Integer.MAX_VALUE;
		// maxerror defaults to 0, so the loop ends after the first failed write.
		int maxError = 0;
		int transactionSize = 1;
		boolean autocreateTable = false;
		boolean ignoreCreateTableError = false;
		boolean toMulti = false;

		com.vellatra.cbinfo.datasource.interfaces.Iterator iter = null;
		String status = OK;
		long startTime = System.currentTimeMillis();
		try {
			iter = fromConnection.createIterator(fromCommand, fromContext, inputRow);
			if (inputRow.columnExists(FIRSTROW)) {
				firstRow = Integer.parseInt(inputRow.column(FIRSTROW).toString());
			}
			if (inputRow.columnExists(MAXROW)) {
				maxRow = maxIfNegative(Integer.parseInt(inputRow.column(MAXROW).toString()));
			}
			if (inputRow.columnExists(MAXERROR)) {
				maxError = maxIfNegative(Integer.parseInt(inputRow.column(MAXERROR).toString()));
			}
			if (inputRow.columnExists(USETRANSACTION)) {
				useTransaction = StringUtil.isTrue(inputRow.column(USETRANSACTION).toString());
			}
			if (inputRow.columnExists(TRANSACTIONSIZE)) {
				transactionSize = Integer.parseInt(inputRow.column(TRANSACTIONSIZE).toString());
			}
			if (inputRow.columnExists(AUTOCREATETABLE)) {
				autocreateTable = StringUtil.isTrue(inputRow.column(AUTOCREATETABLE).toString());
			}
			if (inputRow.columnExists(IGNORECREATETABLEERROR)) {
				ignoreCreateTableError = StringUtil.isTrue(inputRow.column(IGNORECREATETABLEERROR).toString());
			}

			if (inputRow.columnExists(TOMULTI)) {
				toMulti = StringUtil.isTrue(inputRow.column(TOMULTI).toString());
			}
			int rowNum = 0;
			boolean toCommandCreated = false;
			// Rows before firstRow are still read and polled for abort, but not counted. With
			// firstrow=3, rows 1 and 2 are skipped. The condition errorCount <= maxError means
			// maxerror=2 stops the loop right after the third error.
			while (iter.hasNext() && inputCount < maxRow && errorCount <= maxError && !aborted) {
				rowNum++;
				Row r = (Row) iter.next();
				if (rowNum >= firstRow) {
					inputCount++;
					if (inputCount == 1) {
						// create table
						if (autocreateTable && toContext instanceof DBContext) {
							createTable(toDatasource, toConnection, toContext, ignoreCreateTableError, r);
							// refresh toconnection to make sure create table command is committed
							toConnection.close();
							toConnection = toDatasource.createConnection();
						}
					}
					try {
						if (toCommand == null) {
							// A generated insert depends on which columns of this row are null. It
							// is therefore built for the row and discarded after a successful
							// write.
							toCommand = getWriteCommand(toDatasource, toContext, r.getMetadata(), r);
							toCommandCreated = true;
						}
						// The first transaction is begun before the first write, when outputCount
						// is still 0.
						if (outputCount == 0 && useTransaction) {
							toConnection.beginTransaction();
						}
						if (toMulti) {
							// tomulti wraps single points, lines and polygons into their multi
							// forms before the write.
							r = convertToMultiGeometries(r);
						}
						toConnection.execute(toCommand, toContext, r);
						outputCount++;
						if (toCommandCreated) {
							toCommand = null;
							toCommandCreated = false;
						}
					} catch (Exception e) {
						errorCount++;
						// Only the first error message is kept, while every error adds to the
						// count.
						if (errorMsg == null) {
							errorMsg = e.getMessage();
						}
					}
					if (useTransaction) {
						// A commit is made after every transactionSize successful writes and a new
						// transaction is begun. lastCommitOutputCount records what is surely
						// stored. A transactionsize of 0 or less leaves everything to the final
						// commit.
						if (transactionSize > 0 && outputCount > 0 && (outputCount % transactionSize) == 0) {
							toConnection.commitTransaction();
							toConnection.beginTransaction();
							lastCommitOutputCount = outputCount;
						}
					} else {
						// Without transactions, each successful write counts as stored at once.
						lastCommitOutputCount = outputCount;
					}
				}
				if (ses != null && ses.isAbort()) {
					aborted = true;
				}
			}
			if (useTransaction) {
				// An abort rolls back only the open batch. With transactionsize=100 and an abort
				// after 250 writes, outputcount reports 200.
				if (aborted) {
					toConnection.rollbackTransaction();
				} else {
					toConnection.commitTransaction();
					lastCommitOutputCount = outputCount;
				}
			}
		} catch (Exception e) {
			// A failure outside the per-row try, such as creating the iterator, parsing a
			// parameter, creating the table or committing, rolls back and marks the run skipped
			// with errorcount 1.
			if (useTransaction) {
				toConnection.rollbackTransaction();
			}
			errorMsg = e.toString();
			errorCount = 1;
			status = SKIPPED;
			System.out.println(e);
		} finally {
			if (iter != null) {
				iter.close();
				iter = null;
			}
			if (toConnection != null) {
				// This closes the local reference, which after table creation is the reopened
				// connection that the caller never saw.
				toConnection.close();
				toConnection = null;
			}
		}
		// The status is chosen in this order: cancelled, maxerror, maxrow, then skipped or ok.
		// With the default maxerror of 0, the failure path's errorcount of 1 makes the status
		// maxerror. A source with exactly maxrow rows also reports maxrow.
		if (aborted) {
			status = CANCELLED;
		} else if (errorCount > maxError) {
			status = MAXERROR;
		} else if (inputCount >= maxRow) {
			status = MAXROW;

		}
		Row r = getEmptyExportImportStatusRow();
		r.setName(STATUS);
		r.column(SOURCE).set(fromName);
		r.column(DESTINATION).set(toName);
		r.column(INPUTCOUNT).set(inputCount);
		r.column(OUTPUTCOUNT).set(lastCommitOutputCount);
		r.column(ERRORCOUNT).set(errorCount);
		r.column(ERRORMSG).set(errorMsg);
		r.column(STATUS).set(status);
		r.column(STARTTIME).set(startTime);
		r.column(ENDTIME).set(System.currentTimeMillis());
		return r;
	}

	/**
	 * Returns a new row with the same values, where each geometry column holding a single point,
	 * line or polygon holds the matching multi geometry instead. The type is tested by lowercase
	 * prefix, so a MultiPoint, with its prefix "multipoint", is left as it is.
	 */
	private Row convertToMultiGeometries(Row r) {
		Row r2 = r.getMetadata().createRow();
		r2.copyValuesByColumnNames(r);
		GeometryFactory gFac = new GeometryFactory();

		for (int i = 0; i < r2.size(); i++) {
			Column c = r2.column(i);
			if (c.getMetadata().getType().getIndex() == 9) {
				Geometry g = c.toGeometry();
				if (g != null) {
					if (g.getGeometryType().toLowerCase().startsWith("point")) {
						Point p = (Point) g;
						// The point's coordinates become the coordinates of a one-point
						// multipoint.
						g = gFac.createMultiPoint(p.getCoordinates());
						c.set(g);
					} else if (g.getGeometryType().toLowerCase().startsWith("linestring")) {
						LineString l = (LineString) g;
						LineString[] la = { l };
						g = gFac.createMultiLineString(la);
						c.set(g);
					} else if (g.getGeometryType().toLowerCase().startsWith("polygon")) {
						Polygon p = (Polygon) g;
						Polygon[] pa = { p };
						g = gFac.createMultiPolygon(pa);
						c.set(g);
					}

				}
			}
		}

		return r2;
	}

	/**
	 * Builds a create-table statement from the first row's metadata and runs it without data. A
	 * failure is rethrown unless ignorecreatetableerror is set, for example when the table already
	 * exists.
	 */
	private void createTable(Datasource toDatasource, Connection toConnection, Object toContext, //
			boolean ignoreCreateTableError, Row r) throws Exception {
		// create table
		try {
			DBSqlCommand createTableCommand = getCreateTableCommand(toDatasource, toContext, r.getMetadata());
			createTableCommand.setDebug(toDatasource.isDebug());
			toConnection.execute(createTableCommand, toContext, null);
		} catch (Exception e) {
			if (ignoreCreateTableError == false) {
				throw e;
			}
		}
	}

	/**
	 * The nine columns here are the ones every copy, export and import status row fills in by
	 * name.
	 */
	private Row getEmptyExportImportStatusRow() {
		RowMetadata resultRowMetadata = new RowMetadata(0);
		resultRowMetadata.add(new ColumnMetadata(SOURCE, 5));
		resultRowMetadata.add(new ColumnMetadata(DESTINATION, 5));
		resultRowMetadata.add(new ColumnMetadata(INPUTCOUNT, 3));
		resultRowMetadata.add(new ColumnMetadata(OUTPUTCOUNT, 3));
		resultRowMetadata.add(new ColumnMetadata(ERRORCOUNT, 3));
		resultRowMetadata.add(new ColumnMetadata(ERRORMSG, 5));
		resultRowMetadata.add(new ColumnMetadata(STATUS, 5));
		resultRowMetadata.add(new ColumnMetadata(STARTTIME, 6));
		resultRowMetadata.add(new ColumnMetadata(ENDTIME, 6));

		return resultRowMetadata.createRow();
	}

	/**
	 * Turns a negative limit into Integer.MAX_VALUE, so -1 means unlimited, while 0 stays 0.
	 */
	private int maxIfNegative(int i) {
		if (i < 0) {
			i = Integer.MAX_VALUE;
		}
		return i;
	}

	/**
	 * A null list never matches. Null entries are skipped, and names are compared without regard
	 * to case.
	 */
	private boolean inList(String[] list, String name) {
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i] != null && list[i].equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A command name beginning with "read", in any case, is looked up on the datasource, and the
	 * lookup can return null. Otherwise a database endpoint gets a select of the qualified table,
	 * so a non-read name on such an endpoint silently reads the whole table. Any other endpoint
	 * throws.
	 */
	private Command getReadCommand(Datasource datasource, Object context, String commandName) throws Exception {
		Command command = null;
		if (commandName != null && !commandName.equals("") && (commandName.toLowerCase().startsWith(READ))) {
			command = datasource.getCommand(commandName);
		} else if (datasource.getEndpoint() instanceof DBEndpoint) {
			// Setup DEFAULT read command
			DBSqlCommand sqlCommand = null;
			String tableName = ((DBContext) context).getQualifiedTableName();
			sqlCommand = new DBSqlCommand(READ, "select * from " + tableName);
			// keep the column names as they are in the table
			sqlCommand.setUseColumnRename(false);
			sqlCommand.setDebug(datasource.isDebug());
			command = sqlCommand;
		} else {
			throw new Exception("'fromcommand' missing or does not start with 'read'");
		}
		return command;
	}

	/**
	 * Builds an insert statement for one row of a database target, with one placeholder per
	 * column, chosen by the column's type index. A column that is null in this row gets a literal
	 * null. A row with a non-numeric Name of an ordinary type and a null Age gives "insert into
	 * t(name,age) values([string:Name],null)".
	 */
	private DBSqlCommand getWriteCommand(Datasource datasource, Object context, RowMetadata rm, Row row) throws Exception {
		DBSqlCommand command = null;
		if (rm != null && (datasource.getEndpoint() instanceof DBEndpoint)) {
			DBEndpoint endpoint = (DBEndpoint) datasource.getEndpoint();
			DBContext dbContext = (DBContext) context;
			String tableName = dbContext.getQualifiedTableName();
			StringBuilder sql = new StringBuilder("insert into ");
			sql.append(tableName);
			sql.append("(");
			boolean firstCol = true;
			StringBuilder values = new StringBuilder("");
			for (int i = 0; i < rm.size(); i++) {
				ColumnMetadata cm = rm.column(i);
				int type = cm.getType().getIndex();
				String orgName = cm.getName();
				String dbColName = orgName;
				// shape_wkt is written to the table's geometry column. Every other name goes
				// through toDBColumnName.
				if (orgName.equals("shape_wkt")) {
					dbColName = dbContext.getTableGeoColumn();
				} else {
					dbColName = toDBColumnName(orgName);
				}
				if (!firstCol) {
					sql.append(",");
					values.append(",");
				}
				firstCol = false;
				sql.append(dbColName);
				Column col = row.column(orgName);
				if (col.isNull() || col.isIndicatedNull()) {
					values.append("null");
				} else if (cm.isNumeric()) {
					values.append("[number:" + orgName + "]");
				} else if (type == 9) {
					values.append("[geometry:" + orgName + "]");
				} else if (type == 6) {
					values.append("[timestamp:" + orgName + "]");
				} else if (type == 1) {
					values.append("[predicate:" + orgName + "]");
				} else {
					// ogc_fid, shape_wkt and wkb_geometry are wrapped in ToNumber or ToGeometry
					// only when their type index matched none of the branches above.
					if (orgName.equals("ogc_fid")) {
						values.append("[number: ToNumber(" + orgName + ")]");
					} else if (orgName.equals("shape_wkt") || orgName.equals("wkb_geometry")) {
						values.append("[geometry: ToGeometry(" + orgName + ")]");
					} else {
						// all other strings and alikes
						values.append("[string:" + orgName + "]");
					}
				}

			}
			sql.append(") values(");
			sql.append(values);
			sql.append(")");
			command = new DBSqlCommand("", sql.toString());
			command.setDebug(datasource.isDebug());
			command.setSrid(endpoint.getSrid());
		}
		return command;
	}

	/**
	 * Builds a create-table statement with one column per metadata column, typed by the endpoint's
	 * native type for each type index. Unlike the insert, shape_wkt is renamed to the geometry
	 * column only when the context defines one.
	 */
	private DBSqlCommand getCreateTableCommand(Datasource datasource, Object context, RowMetadata rm) throws Exception {
		DBSqlCommand command = null;
		if (rm != null && (datasource.getEndpoint() instanceof DBEndpoint)) {
			DBEndpoint endpoint = (DBEndpoint) datasource.getEndpoint();
			String geometryColumn = ((DBContext) context).getTableGeoColumn();
			String tableName = ((DBContext) context).getQualifiedTableName();
			StringBuilder sql = new StringBuilder("create table ");
			sql.append(tableName);
			sql.append(" (");
			for (int i = 0; i < rm.size(); i++) {
				ColumnMetadata cm = rm.column(i);
				String name = cm.getName();
				if (i > 0) {
					sql.append(", ");
				}
				if (name.equals("shape_wkt") && geometryColumn != null) {
					sql.append(geometryColumn + " ");
				} else {
					sql.append(toDBColumnName(name) + " ");
				}
				sql.append(endpoint.getNativeDatatype(cm.getType().getIndex(), null, 0));
			}
			sql.append(")");
			command = new DBSqlCommand("", sql.toString());
			command.setDebug(datasource.isDebug());
			command.setSrid(endpoint.getSrid());
		}
		return command;
	}

	/**
	 * The column positions follow the metadata order built in validateAllDatasources: name, type,
	 * status and description.
	 */
	private void addRow(RowList rl, Datasource ds, String datasourceType, String status, String description) {
		Row r = rl.createRow();
		r.column(0).set(ds.getName());
		r.column(1).set(datasourceType);
		r.column(2).set(status);
		r.column(3).set(description);
	}

	/**
	 * Returns a composite named after the datasource, holding its column metadata and a
	 * displayname column, or null when the datasource is not found.
	 */
	private PCollection getDatasource(Row inputRow) throws Exception {

		String datasourceName = null;
		if (inputRow.columnExists(DATASOURCE)) {
			datasourceName = inputRow.column(DATASOURCE).toString();
		} else if (inputRow.columnExists(_DATASOURCE_)) {
			datasourceName = inputRow.column(_DATASOURCE_).toString();
		} else {
			throw new Exception("Column 'datasource' missing in input");
		}

		DatasourceManager dm = getDatasourceManager(inputRow);
		Datasource ds = dm.getDatasource(datasourceName);

		PComposite result = null;
		if (ds != null) {
			result = new PComposite(ds.getName());
			result.add(ds.getColumnMetadata(true));
			Column displayName = new Column(new ColumnMetadata("displayname", 5));
			displayName.set(ds.getDisplayName());
			result.add(displayName);
		}
		return result;
	}

	/**
	 * Lists the datasources that are not hidden and pass the filter, sorted by display name. Each
	 * entry is a composite with its column metadata and display name.
	 */
	private PCollection getDatasources(Row inputRow) throws Exception {
		String filter = null;

		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);

		if (columnExistAndIsNotEmpty(inputRow, FILTER)) {
			filter = inputRow.column(FILTER).toString();
			filter = filter.trim();
		} else {
			filter = "true";
		}
		// A non-empty filter_base64 replaces the plain filter. Without either, the filter is
		// "true".
		if (columnExistAndIsNotEmpty(inputRow, FILTER_BASE64)) {
			filter = inputRow.column(FILTER_BASE64).toString();
			filter = Base64.decodeToString(filter);
			filter = filter.trim();
		}

		if (filter == null) {
			filter = "DatasourceHasPermission(datasource)";
		} else {
			// The permission check is always and-ed in. A filter type='x' becomes (type='x') and
			// DatasourceHasPermission(datasource).
			filter = "(" + filter + ") and DatasourceHasPermission(datasource)";
		}

		// Filter out hidden datasources or datasource not
		// having permission
		Predicate p = (filter == null || filter.equals("")) ? null : new Predicate(filter);
		DatasourceManager dm = getDatasourceManager(inputRow);
		java.util.Iterator iter = dm.createDatasourceIterator();
		Vector dsVector = new Vector();

		while (iter != null && iter.hasNext()) {
			checkAbort(ses);
			Datasource ds = (Datasource) iter.next();
			boolean use = !ds.isHidden();
			// The predicate is evaluated only for datasources that expose values. Other
			// datasources that are not hidden pass without it.
			if (use && (ds instanceof DatasourceWithValueInterface) && p != null) {
				DatasourceWithValueInterface dsV = (DatasourceWithValueInterface) ds;
				use = p.evaluate(new CascadingAdapter(dsV, new RowAdapter(inputRow)));
			}
			if (use) {
				dsVector.add(ds);
			}
		}
		iter = null;

		// sort datasources
		for (int i = 0; i < dsVector.size() - 1; i++) {
			Datasource ds1 = (Datasource) dsVector.get(i);
			for (int h = i + 1; h < dsVector.size(); h++) {
				Datasource ds2 = (Datasource) dsVector.get(h);
				if (ds2.getDisplayName().toLowerCase().compareTo(ds1.getDisplayName().toLowerCase()) < 0) {
					dsVector.set(i, ds2);
					dsVector.set(h, ds1);
					ds1 = ds2;
				}
			}
		}

		PComposite result = new PComposite(DATASOURCES);
		for (int i = 0; i < dsVector.size(); i++) {
			Datasource ds = (Datasource) dsVector.get(i);
			PComposite dsComp = new PComposite(ds.getName());
			dsComp.add(ds.getColumnMetadata(false));
			Column displayName = new Column(new ColumnMetadata("displayname", 5));
			displayName.set(ds.getDisplayName());
			dsComp.add(displayName);
			result.add(dsComp);
		}
		return result;
	}

	/**
	 * Runs a command on a row saved in the session. The input row supplies the parameters, and the
	 * saved collection, found by savename, saveposition and pcolid, is the data. A saved row list
	 * therefore runs the command once per row.
	 */
	private PCollection executeCommandUseSavedRow(Row input) throws Exception {
		if (!(input.columnExists(SAVENAME))) {
			throw new Exception("Column 'savename' missing in input");
		}
		if (!(input.columnExists(PCOLID))) {
			throw new Exception("Column 'pcolid' missing in input");
		}

		String savename = input.column(SAVENAME).toString();
		String pcolId = input.column(PCOLID).toString();
		int savePosition = Integer.MAX_VALUE;
		if (input.columnExists(SAVEPOSITION)) {
			savePosition = Integer.parseInt(input.column(SAVEPOSITION).toString());
		}
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);
		PCollection pcol = ses.getPCollection(savename, savePosition, pcolId);
		if (pcol == null) {
			throw new Exception("No saved row with " + SAVENAME + " '" + savename + "', " //
					+ SAVEPOSITION + " '" + savePosition + "' and " //
					+ PCOLID + "'" + pcolId + "'");
		}
		return executeCommand(input, pcol);
	}

	private void specialCases(Command command, Row inputRow, PCollection output) throws Exception {
		// update shapefile layer
		if (command instanceof SHPCreateAndWriteCommand) {
			// A shapefile create-and-write must return a single row. Its filename, geometrytype
			// and boundingbox are stored in the session as the last created layer.
			Row r = output.toRow();

			CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);

			ses.setLastCreatedLayerFile(r.column(FILENAME).toString());
			ses.setLastCreatedLayerGeometryType(r.column("geometrytype").toInt());
			ses.setLastCreatedLayerExtent(r.column("boundingbox").toString());

		}
	}

	private PCollection executeCommandWithLastResults(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {
		// The input row, extended with values derived from the last result, is used both as
		// parameters and as data.
		Row input = addLastResultToInputRow(req, lastResult);
		return executeCommand(input, input);
	}

	private PCollection executeListWithLastResults(SimpleRequest req, PCollection lastResult) throws Exception {
		Row input = addLastResultToInputRow(req, lastResult);
		return executeList(input);
	}

	private Row addLastResultToInputRow(SimpleRequest req, PCollection lastResult) throws Exception {
		Row input = req.getInput().toRow();

		String lastoutput2inputtransformer = null;

		// Without a stylesheet column, the input row is returned unchanged.
		if (input.columnExists("stylesheet")) {
			lastoutput2inputtransformer = input.column("stylesheet").toString();
			input = addToInput(input, lastoutput2inputtransformer, lastResult);
		}
		return input;
	}

	/**
	 * Turns the last result into XML and transforms it with the cached stylesheet, passing the
	 * input row's values as stylesheet parameters. Each parameter element of the output adds a
	 * column named by its name attribute and filled from its value attribute. An element with
	 * name="id" and value="7" adds a column id holding "7".
	 */
	private Row addToInput(Row input, String lastoutput2inputtransformer, PCollection lastResult) throws Exception {
		Templates styleSheetDoc = GlobalRessources.getInstance().getDocumentCache()
				.getTemplates(lastoutput2inputtransformer);
		String lastResultXMLString = getXmlString(lastResult);
		Properties p = input.toProperties();
		String encoding = p.getProperty("encoding");

		if (encoding == null || encoding.equals("")) {
			// default encoding
			encoding = UTF_8;
			p.setProperty("encoding", encoding);
		}

		String lastResultParmsText = XSLProcessor.transform(lastResultXMLString, styleSheetDoc, p);
		Document lastResultParmsDoc = XMLTools2.createDomDocument(lastResultParmsText);

		// create row metadata based on doc contents
		RowMetadata rm = input.getMetadata();
		rm = rm.copy(rm);
		NodeList parameters = XMLTools2.getNodeList(lastResultParmsDoc, "//parameter");
		for (int i = 0; i < parameters.getLength(); i++) {
			rm.add(new ColumnMetadata(XMLTools2.getAttribute(parameters.item(i), "name"), 5));
		}

		Row newRow = new Row(rm);
		// The existing values are copied by position, and the new parameter columns follow after
		// them.
		for (int i = 0; i < input.size(); i++) {
			newRow.column(i).setObject(input.column(i).toObject());
		}
		for (int i = 0; i < parameters.getLength(); i++) {
			newRow.column(input.size() + i).setObject(XMLTools2.getAttribute(parameters.item(i), "value"));
		}
		return newRow;
	}

	/**
	 * Builds the XML that the stylesheet reads. Null columns, row metadata and datatypes are left
	 * out, and the configured null value stands in for nulls.
	 */
	private String getXmlString(PCollection pCol) throws Exception {
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		String encoding = UTF_8;
		XmlBuilder xmlBuilder = new XmlBuilder();
		xmlBuilder.setEncoding(encoding);
		xmlBuilder.setHeader(true, false, "");
		xmlBuilder.setSuppressNullColumns(true);
		xmlBuilder.setSuppressRowMetadata(true);
		xmlBuilder.setSuppressDatatypes(true);
		xmlBuilder.setNullValue(param.getLocalStringValue("cbinfo.output.nullvalue"));
		String xmlString = xmlBuilder.buildPCollection(pCol);
		return xmlString;
	}

	/**
	 * Collects at most maxRow rows into a list shaped by the first row's metadata. A null
	 * iterator, or one with no rows, gives null.
	 */
	private RowList getRowList(Iterator iter, long maxRow) throws Exception {
		if (iter == null) {
			return null;
		}
		RowList rl = null;
		for (long count = 0; iter.hasNext() && count < maxRow; count++) {
			Row r = (Row) iter.next();
			if (rl == null) {
				rl = r.getMetadata().createRowList();
			}
			rl.add(r);
		}
		return rl;
	}

	/**
	 * True only when the column exists and holds a value that is not null, not indicated null and
	 * not blank after trimming.
	 */
	private boolean columnExistAndIsNotEmpty(Row r, String columnName) {
		if (r.getMetadata().columnExist(columnName)) {
			Column c = r.column(columnName);
			if (c != null && !c.isNull() && !c.isIndicatedNull() && !c.toString().trim().equals("")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Without a session for the row, the global DatasourceManager is used.
	 */
	private DatasourceManager getDatasourceManager(Row inputRow) throws Exception {

		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
		if (ses != null) {
			return ses.getDatasourceManager();
		} else {
			return GlobalRessources.getInstance().getDatasourceManager();
		}

	}

	/**
	 * Without a session, no abort is checked.
	 */
	private void checkAbort(CBInfoServerSession ses) throws Exception {
		if (ses != null) {
			ses.checkUserAbort("Datasource operation cancelled by user");
		}
	}

	/**
	 * Lowercases the name and keeps only a-z, 0-9 and underscore, so "Road-Name 2" becomes
	 * "roadname2". Other letters are dropped.
	 */
	public static String toDBColumnName(String colname) {
		StringBuilder sb = new StringBuilder();
		colname = colname.toLowerCase();
		for (int i = 0; i < colname.length(); i++) {
			char c = colname.charAt(i);
			if (((c >= 'a') && (c <= 'z')) || (c >= '0' && c <= '9') || c == '_') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
