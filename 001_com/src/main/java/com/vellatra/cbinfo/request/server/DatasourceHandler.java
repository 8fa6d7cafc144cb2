/*
 * Serves datasource requests: execute picks a routine by operation name, and the routines run a
 * named command on a datasource, list or describe datasources, validate their geometries, copy
 * rows between datasources, or export to and import from stream files. Each routine reads its
 * parameters from columns of an input row and gets the session and datasource manager from that
 * same row, using the global manager when the row yields no session. Command execution recurses
 * over row lists and composites until it has one input row and one data row, then opens a
 * connection, runs the command in a transaction, and commits or rolls back. Copy, export and
 * import share one row-by-row copy loop that applies first-row, row and error limits, batched
 * commits and user abort, and reports its counts in a status row. Long loops poll the session so
 * that a user cancel can stop them.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.dataprocess.configuration.ProcessManager;
import com.vellatra.cbinfo.dataprocess.impl.squery.SpatialQueryProcess;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceWithValueInterface;
import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.impl.oraclespatial.ORASPEndpoint;
import com.vellatra.cbinfo.datasource.impl.postgis.PGEndpoint;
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
import com.vellatra.cbinfo.datasource.iterators.SortedIterator;
import com.vellatra.cbinfo.datasource.iterators.SpatialFilterIterator;
import com.vellatra.cbinfo.datasource.presentation.Presentation;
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

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.Templates;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Request handler for datasources. E.g. Database access
 */
public class DatasourceHandler implements RequestHandlerInterface
{

/** Constants */
	private static final String EXPRESSION				= "expression";
	/**
	 * Names of the input-row columns read by the routines below, and of the columns and status
	 * values in the export, import and validation result rows; all matching is by these exact
	 * strings.
	 */
	private static final String READ					= "read";
	private static final String ASC						= "asc";
	private static final String DESC					= "desc";
	private static final String SORTORDER				= "sortorder";
	private static final String SORTKEYS				= "sortkeys";
	private static final String FIRSTROW                = "firstrow";
	private static final String DESTINATION				= "destination";
	private static final String SOURCE                  = "source";
	private static final String IGNORECREATETABLEERROR	= "ignorecreatetableerror";
	private static final String MUSTEXIST				= "mustexist";
	private static final String AUTOCREATETABLE			= "autocreatetable";
	private static final String ENDTIME					= "endtime";
	private static final String STARTTIME				= "starttime";
	private static final String SKIPPED					= "skipped";
	private static final String OK						= "ok";
	private static final String ERROR					= "error";
	private static final String CANCELLED				= "cancelled";
	private static final String STATUS					= "status";
	private static final String EXCLUDE					= "exclude";
	private static final String MAXFILE					= "maxfile";
	private static final String DIR						= "dir";
	private static final String ENDPOINT				= "endpoint";
	private static final String MAXERROR				= "maxerror";
	private static final String MAXROW					= "maxrow";
	private static final String APPEND					= "append";
	private static final String FILENAME				= "filename";
	private static final String ERRORMSG				= "errormsg";
	private static final String ERRORCOUNT				= "errorcount";
	private static final String OUTPUTCOUNT				= "outputcount";
	private static final String INPUTCOUNT				= "inputcount";
	private static final String TRANSACTIONSIZE			= "transactionsize";
	private static final String USETRANSACTION			= "usetransaction";
	private static final String TOCOMMAND				= "tocommand";
	private static final String TODATASOURCE			= "todatasource";
	private static final String FROMCOMMAND				= "fromcommand";
	private static final String FROMDATASOURCE			= "fromdatasource";
	private static final String UTF_8               	= "UTF-8";
	private static final String MAXROWS					= "maxrows";
	/**
	 * These column names are public and may be referenced from outside this class, so renaming
	 * them changes the request format seen by callers.
	 */
	public static final String SAVEPOSITION				= "saveposition";
	public static final String SAVENAME                	= "savename";
	public static final String PRESENTATION				= "presentation";
	public static final String DATASOURCE               = "datasource";
	public static final String DATASOURCES              = "datasources";
	public static final String REMOVE_GEOMETRY          = "remove_geometry";
	private static final String FILTER					= "filter";
	private static final String FILTER_BASE64				= "filter_base64";
	public static final String COMMAND			        = "command";
	public static final String COMMANDS		            = "commands";
	public static final String PCOLID					= "pcolid";
/**
 * Executes a request (perform the operations)
 * @param	sessionState 	Exection session state. For maintaining variable values during the serssion
 * @param	req	  Request
 * @param   lastResult  result from previous request (If no preceding request exists, null is set)
 * @return Result as a PCollection
 */
	@Override
	public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult)
		throws Exception
	{
	   // Operation names are compared case-insensitively in a fixed chain; a name matching none of
	   // them falls through to the exception at the end.
	   if(req.getOperationName().equalsIgnoreCase("execute-command") )
	   {
           // The request input serves as both the command description and the data, so each row's
           // own columns become the command's parameters.
           return executeCommand((PCollection)req.getInput(), (PCollection)req.getInput()) ; // Recursive
	   }
	   else if (req.getOperationName().equalsIgnoreCase("execute-command-use-saved-row") )
       {
           // The saved collection is looked up in the session by the columns of this row; see
           // executeCommandUseSavedRow.
           return executeCommandUseSavedRow(sessionState, req.getInput().toRow()) ;
       }
       else if (req.getOperationName().equalsIgnoreCase("execute-command-use-lastresult") )
       {
           // The previous request's result becomes the data; when there is no previous result,
           // lastResult is null and the Row overload returns null without running anything.
           return executeCommand(req.getInput().toRow(), lastResult ) ;
       }
	   else if(req.getOperationName().equalsIgnoreCase("get-datasources") )
	   {
           return getDatasources(req.getInput().toRow()) ;
	   }
	   else if(req.getOperationName().equalsIgnoreCase("get-datasource") )
       {
           return getDatasource(req.getInput().toRow()) ;
       }
	   else if (req.getOperationName().equalsIgnoreCase("validate-all-datasources") )
       {
           return validateAllDatasources(req.getInput().toRow()) ;
       }
       else if (req.getOperationName().equalsIgnoreCase("copy") )
       {
           return copyDatasource(req.getInput().toRow()) ;
       }
       else if (req.getOperationName().equalsIgnoreCase("export")  )
       {
           return doExport(req.getInput().toRow()) ;
       }
       else if(req.getOperationName().equalsIgnoreCase("import") )
       {
           return doImport(req.getInput().toRow()) ;
       }
       else if (req.getOperationName().equalsIgnoreCase("validate-single-spatial-datasource") )
       {
			return validateSingleSpatialDatasource(req.getInput().toRow()) ;
       }
       else if (req.getOperationName().equalsIgnoreCase("execute-command-includelastresult")) {
            // Unlike execute-command-use-lastresult, this path does not use lastResult as data: it
            // may merge values from it into the input row through a stylesheet, and then runs with
            // that row as its own data.
            return executeCommandWithLastResults(sessionState, req, lastResult);
        }
       else if(req.getOperationName().equalsIgnoreCase("spatialquery")) {
            return executeSpatialquery(sessionState, req.getInput().toRow());
       }
	   else
	   {
		   // Any operation name not handled above ends here, so a new operation needs a branch
		   // added to this chain.
		   throw new Exception("Invalid operation '" + req.getOperationName() + "'") ;
	   }
	}

/**
 * Executes a command on a datasource
 *
 * @param       input	pcollection that identify the requested datasource and command and any additional
 * 						 parameters provided by the user
 * @param		data	data the command is executed on
 */
	private PCollection executeCommand(PCollection input, PCollection data) throws Exception
	{

		// With no data, the input row is its own data; the first overload call in execute passes
		// the same collection twice, so this branch only runs for other callers.
		if(data == null)
		{
		    return executeCommand(input.toRow(), input.toRow()) ; //input is used as data!!!
		}
		else if(input.isRow() )
		{
			// A single input row is paired with the whole data collection, which the Row overload
			// then splits into single rows.
			return executeCommand(input.toRow(), data);
		}
		else if(input.isRowList() )
		{
			// For a row list, each row is executed on its own, as both its parameters and its
			// data, and the non-null results are gathered in input order; an empty list gives an
			// empty composite.
			PComposite result = new PComposite() ;
			for(int i=0;i<input.toRowList().size();i++)
			{
				PCollection pcol = executeCommand(input.toRowList().row(i), input.toRowList().row(i)) ; //row is used as data!!!
				if(pcol != null)
					result.add(pcol) ;
			}
			return result ;
		}
                else if(input.isPComposite() )
		{
			// Composite elements can be rows, lists or nested composites, so each element goes
			// back through this same overload.
			PComposite result = new PComposite() ;
			for(int i=0;i<input.toPComposite().size();i++)
			{
				PCollection pcol = executeCommand((PCollection)input.toPComposite().get(i), (PCollection)input.toPComposite().get(i)) ; //row is used as data!!!
				if(pcol != null)
					result.add(pcol) ;
			}
			return result ;
		}
		else
		{
			throw new Exception("PCollection type not supported");
		}
	}

	/**
	 * Splits the data into single rows while keeping one parameter row, so a command runs once per
	 * data row; results come back as a PComposite that mirrors the data's nesting, with null
	 * results left out.
	 */
	private PCollection executeCommand(Row inputRow, PCollection data) throws Exception {
		if(data == null)
		{
			// Null data gives a null result and not an exception; callers that collect results
			// skip it.
			return null ;
		}
		else if(data.isPComposite() )
		{
			PComposite result = new PComposite() ;
			for(int i=0;i<data.toPComposite().size();i++)
			{
				PCollection pcol = executeCommand(inputRow, (PCollection)data.toPComposite().get(i)) ;
				if(pcol != null)
					result.add(pcol) ;
			}
			return result ;
		}
		else if(data.isRowList() )
		{
			PComposite result = new PComposite() ;
			for (int i=0;i<data.toRowList().size();i++)
			{
				PCollection pcol = executeCommand(inputRow, data.toRowList().row(i)) ;
				if(pcol != null)
					result.add(pcol) ;
			}
			return result ;
		}
		else if(data.isRow() )
		{
			return executeCommand(inputRow, data.toRow());
		}
		else
		{
			throw new Exception("PCollection type not supported");
		}
	}

	/**
	 * Runs one command on one data row. It reads the datasource, command and optional
	 * presentation, filter, expression, sort and maxrow settings from inputRow, opens a connection
	 * on the datasource's endpoint, and then either reads through a filtered and sorted iterator
	 * or executes the command directly.
	 */
	private PCollection executeCommand(Row inputRow, Row data) throws Exception
	{
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow) ;
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam() ;

		// A cancel requested before any work starts stops the command here, before a connection is
		// opened.
		checkAbort(ses) ;
		if(!inputRow.columnExists(DATASOURCE))
		  throw new Exception("Column '"+ DATASOURCE +"' missing in input");
		if(!inputRow.columnExists(COMMAND))
          throw new Exception("Column '"+ COMMAND +"' missing in input");
		String presentation = null ;
		String datasourceName = inputRow.column(DATASOURCE).toString() ;
		String commandName = inputRow.column(COMMAND).toString() ;
		if (inputRow.columnExists(PRESENTATION)) {
			presentation = inputRow.column(PRESENTATION).toString();
		}
		String filter = null;
		if(inputRow.columnExists(FILTER) || inputRow.columnExists(FILTER_BASE64) ) {

            // Base64 takes priority: filter_base64 is decoded when it is non-empty, or when it is
            // the only filter column present; otherwise the plain filter column is used as given.
            if(columnExistAndIsNotEmpty(inputRow, FILTER_BASE64) || !inputRow.columnExists(FILTER))
                filter = Base64.decodeToString(inputRow.column(FILTER_BASE64).toString());
            else
                filter = inputRow.column(FILTER).toString();
			// The filter text is also turned into extra columns of the input row by FilterUtil, so
			// inputRow is replaced here and all later steps see that version.
			inputRow = FilterUtil.addFilterColumns(filter, inputRow) ;
		}
		String expression = null ;
		if (inputRow.columnExists(EXPRESSION) || inputRow.columnExists (EXPRESSION))
		{
			expression = inputRow.column(EXPRESSION).toString() ;
		}
		String[] sortKeys = null;
		if (inputRow.columnExists(SORTKEYS))
		{
			// Keys are split on commas but not trimmed here; addFilterAndSorter trims each key and
			// reads its optional + or - prefix.
			String s = inputRow.column(SORTKEYS).toString();
			if (s != null && s.length() > 0)
				sortKeys = s.split(",");
		}

		// Sort order defaults to ascending; only a value starting with "desc" (in any case)
		// reverses it.
		String sortOrder = ASC;
		if(inputRow.columnExists(SORTORDER))
		{
			sortOrder = inputRow.column(SORTORDER).toString();
		}
		// With no maxrow column the read path is effectively unbounded; a value that does not
		// parse as a long throws NumberFormatException before any connection is opened.
		long maxRow = Long.MAX_VALUE;
		if(inputRow.columnExists(MAXROW)){
			maxRow = Long.parseLong(inputRow.column(MAXROW).toString());
		}



		DatasourceManager dm = getDatasourceManager(inputRow)  ;
		Connection con = null ;
		Endpoint endpoint = null ;
		Command command = null ;
		Object context = null ;
		boolean done=false;
        try {
            // Every lookup failure below is thrown inside the try, so it reaches the caller
            // wrapped with the command and datasource names.
            Datasource ds = dm.getDatasource(datasourceName) ;
            if(ds == null)
                throw new Exception("Datasource '" + datasourceName + "' not defined." ) ;
            // Hidden datasources are refused here, just as getDatasources leaves them out of the
            // listing.
            if(ds.isHidden())
            	throw new Exception("Datasource '" + datasourceName + "' is hidden." ) ;
            endpoint = ds.getEndpoint() ;
            command = ds.getCommand(commandName) ;
            context = ds.getContext() ;
            if(command == null)
                throw new Exception("Datasource '" + datasourceName + "' does not support the command '" + commandName + "'." ) ;
            con = endpoint.createConnection() ;
            if(con == null)
                throw new Exception("Error creating connection.") ;
            // The transaction starts before either branch, so the finally block can always commit
            // on success or roll back on failure.
            con.beginTransaction();
            PCollection result=null;
            // Commands whose names begin with "read" (for example "read" or "read-spatial") are
            // iterated and collected into a RowList; a name like "myread" does not match and goes
            // through execute.
            if (command.getName().indexOf(READ) == 0) {
            	Iterator iter = con.createIterator(command, context, data);
            	// Filtering, spatial expression filtering and sorting apply only to the read path;
            	// the execute path ignores filter, expression and sort columns.
            	iter = addFilterAndSorter(dm, filter, expression, sortKeys, sortOrder,
            			iter);
            	result=getRowList(iter, maxRow);
            } else
            	result = (PCollection) con.execute(command, context, data);
            // Runs before presentation formatting, so specialCases always sees the raw command
            // result.
            specialCases(command, inputRow, result);
            // Presentation formatting applies only when the result is a RowList; other results are
            // returned unformatted even when a presentation is named.
            if(result!=null && presentation != null && !presentation.trim().equals("") && result.isRowList()){
            	Presentation pres = GlobalRessources.getInstance().getPresentationManager().getPresentation(presentation, null, GlobalRessources.getInstance().getDocumentCache()) ;
            	if(pres == null)
            		throw new Exception("Presentation '"+presentation+"' not found.");
            	// Placeholders in the presentation are resolved from the input row first and from
            	// the global parameters second.
            	ValueInterface defaultValues = new CascadingAdapter(new RowAdapter(inputRow), new ParamAdapter(param)) ;
            	result = pres.format(result.toRowList(),defaultValues);
            }
            // Set only after every step succeeds, so any exception, including one from formatting,
            // leads to a rollback in finally.
            done=true;
            return result;
        } catch(Exception e)
        {
            // The message adds the command and datasource names; the original exception is kept as
            // the cause and its stack trace is copied so the trace points at the real failure
            // site.
            Exception newE = new Exception("Error executing command '" + commandName + "' on datasource '" + datasourceName +"'. " + e, e);
            newE.setStackTrace( e.getStackTrace() ) ;
            throw newE ;
        } finally
        {
            if(con != null)
           {
               try
               {
            	   // Commit and rollback failures are only logged, so they never replace the
            	   // result or the exception already on its way out; the connection is closed in
            	   // every case.
            	   if(done==true){//success
            		   con.commitTransaction();
            	   }else{
            		   con.rollbackTransaction();
            	   }
               } catch(Exception e)
               {
                   new JdafLogger(DatasourceHandler.class).error(e) ;
               }
                con.close() ;
            }
        }
	}

	/**
	 * Wraps the source iterator in layers: the predicate filter, then the spatial datasource
	 * expression filter, then the sorter outermost, so the sort only sees rows that passed both
	 * filters.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Iterator addFilterAndSorter(DatasourceManager dm, String filter, String datasourceExpr, String[] sortKeys, String sortOrder,Iterator iter)
			throws Exception, ExprException {
		// An empty filter or one that StringUtil.isTrue accepts (such as "true") adds no filter
		// layer, since it would pass every row anyway.
		if(filter != null  && !filter.equals("") && !StringUtil.isTrue(filter))
          iter = new FilterIterator(iter, new Predicate(filter)) ;
        if(datasourceExpr != null  && !datasourceExpr.equals(""))
		  iter =  new SpatialFilterIterator(new DatasourceExpression(datasourceExpr),iter, dm, null);
		if(sortKeys != null && sortKeys.length>0)
		{
			// The overall direction comes from sortOrder, and a leading sign on a key overrides it
			// for that key: with sortkeys "+name,-date,city" and sortorder "desc", name sorts
			// ascending, date descending and city descending.
			boolean asc = !sortOrder.toLowerCase().startsWith(DESC) ;
			Sort sorter = new Sort() ;
			for(int i=0;i<sortKeys.length;i++)
			{
				String key = sortKeys[i].trim() ;
				boolean asc2 = asc ;
				if(key.startsWith("+"))
				{
					key = key.substring(1) ;
					asc2 = true ;
				} else if(key.startsWith("-"))
				{
					key = key.substring(1) ;
					asc2 = false ;
				}
				if(asc2)
					sorter.addColumnAsc(key) ;
				else
					sorter.addColumnDesc(key) ;
			}
			// SortedIterator wraps the whole filtered iterator, so all remaining rows go through
			// the sorter before the first one is returned.
			iter = new SortedIterator(iter, sorter) ;
		}
		return iter;
	}

/**
 * Validates the geometries of a single spatial datasource
 *
 * @param   inputRow	Row that identify the requested datasource and command and any additional parameters provided by the user
 */


	private PCollection validateSingleSpatialDatasource(Row inputRow) throws Exception
	{
		String datasource = null ;
		// Without a commands column the only candidate command is "read"; a list such as
		// "read-spatial,read" is tried left to right.
		String commandList = READ;
		Long maxrows = Long.MAX_VALUE;
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow) ;
		Vector commands = new Vector();

		if (inputRow.columnExists(COMMANDS))
		{
			commandList = inputRow.column(COMMANDS).toString() ;
		}
		StringTokenizer st = new StringTokenizer(commandList, ",") ;
		while(st.hasMoreTokens()){
			commands.add(st.nextToken()) ;
		}

		if (inputRow.columnExists(DATASOURCE))
		{
			datasource = inputRow.column(DATASOURCE).toString() ;
			if (inputRow.columnExists(MAXROWS))
			{
				// maxrows limits how many rows are read, not how many errors are reported.
				maxrows = inputRow.column(MAXROWS).toLong() ;
			}

			boolean removeGeometry = false ;
			if (inputRow.columnExists(REMOVE_GEOMETRY))
			{
				removeGeometry = StringUtil.isTrue(inputRow.column(REMOVE_GEOMETRY).toString()) ;
			}


			DatasourceManager dm = getDatasourceManager(inputRow) ;

			Datasource ds = dm.getDatasource(datasource) ;
			if(ds == null)
				throw new Exception("Datasource '" + datasource + "' not defined." ) ;
			Object context = ds.getContext() ;


			Command cmd = null ;
			// Both the loop condition and the break stop at the first command the datasource
			// knows, so list order sets priority.
			for (int i=0; i<commands.size() && cmd == null; i++){
				cmd = ds.getCommand((String)commands.get(i)) ;
				if (cmd != null)
					break ;
			}

			if (cmd == null)
				throw new Exception("The following commands '" + commandList + "' are not supported for datasource '" + datasource+"'") ;

			// The three test columns are put ahead of the datasource's own columns when the first
			// failing row creates the result list.
			ColumnMetadata[] cm = { new ColumnMetadata("geometry_error", 5), new ColumnMetadata("geometry_overlap_test", 5) ,new ColumnMetadata("error_position", 9) };
			RowMetadata rmTest = new RowMetadata("", cm);
			RowList result = null;
			Connection con	 = null ;
			Iterator dsIter = null ;
			try	{
				con = ds.getEndpoint().createConnection() ;

				// The input row is passed as the data row, so its columns can serve as parameters
				// of the read command.
				dsIter = con.createIterator(cmd, context, inputRow) ;
				if (dsIter instanceof SpatialIterator){
					SpatialIterator spatIter = (SpatialIterator)dsIter ;
					String geoColumn = spatIter.getGeoColumn() ;
					// The checks are built as expression texts over the iterator's geometry
					// column, so they work whatever that column is called.
					String expr_isNull = "IsNull (" + geoColumn + ") " ;
					Predicate isNull = new Predicate(expr_isNull) ;
					String expr_isNotValid = "not IsValid (" + geoColumn + ") " ;
					Predicate isNotValid = new Predicate(expr_isNotValid) ;
					String expr_isEmpty = "IsEmpty (" + geoColumn + ") " ;
					Predicate isEmpty = new Predicate(expr_isEmpty) ;
					String expr_geometryError = "GeometryError("+geoColumn+")";
					// The overlap test buffers the geometry's centroid by 100 and checks for a
					// common interior point with the geometry; only whether evaluate throws is
					// recorded below, not the predicate's value.
					String expr_overlaps = "CommonInteriorPoint(Buffer(Centroid ("+geoColumn+"),100), "+geoColumn+")";

					StringExpression geometryError = new StringExpression(expr_geometryError);
					Predicate overlapTest = new Predicate(expr_overlaps);

					String expr_errorPos = "GeometryErrorPosition("+geoColumn+")";
					GeometryExpression errorPos = new GeometryExpression(expr_errorPos);

					long i = 0;

					// The counter is increased before the row is used, so RowAdapter receives row
					// numbers starting at 1.
					while (i < maxrows && spatIter.hasNext()){
						boolean errorIsNull = false;
						boolean errorIsEmpty = false;
						boolean errorIsNotValid = false;
						checkAbort(ses) ;
						i++;
						boolean err = false ;
						Row r = null ;
						// A row whose next() throws is counted as a failure, but r stays null, so
						// the check at the result-building step leaves it out of the result.
						try {r = (Row)spatIter.next();}
						catch(Exception e){ err = true ; }

						if (!err){
							// The checks run in order null, invalid, empty and stop at the first
							// that holds, so exactly one error flag can be set per row.
							err = isNull.evaluate(new RowAdapter(r, i)) ;
							errorIsNull = err;
							if (!err) {
								err = isNotValid.evaluate(new RowAdapter(r, i)) ;
								errorIsNotValid = err;
								if (!err){
									err = isEmpty.evaluate(new RowAdapter(r, i));
									errorIsEmpty = err;
								}
							}
						}
						if(err && r != null) {
							// The result list is created lazily from the first failing row's
							// metadata, which is why a datasource with no failures returns null.
							if(result == null) {
								RowMetadata rm = RowMetadata.compose(rmTest, r.getMetadata()) ;
								result = rm.createRowList();
							}
							Row r2 = result.createRow() ;
							if(r != null)
								r2.copyValuesByColumnNames(r) ;
							// Null and empty geometries get fixed texts; all other failures reach
							// the else branch, where the geometry is examined further.
							if (errorIsNull)
								r2.column(cm[0].getName()).set("Geometry is null");
							else if (errorIsEmpty)
								r2.column(cm[0].getName()).set("Geometry is empty");
							else{
								try{
									// Evaluation runs on the copied row r2, which holds the source
									// columns copied by name, including the geometry column.
									String error = geometryError.evaluate(new RowAdapter(r2));
									r2.column(cm[0].getName()).set((String)error);
								}catch (Exception e){
									// If describing the error fails, the exception text is stored
									// instead, so the row is still reported.
									r2.column(cm[0].getName()).set(e.toString());
								}

								try{
									overlapTest.evaluate(new RowAdapter(r2)) ;
									// "ok" means only that the overlap expression evaluated
									// without throwing.
									r2.column(cm[1].getName()).set("ok");
								}catch (Exception e){
									r2.column(cm[1].getName()).set("error");
								}



								try{
						    		  // A failure to find an error position is ignored, and a null
						    		  // position leaves the column unset.
						    		  Geometry pos = errorPos.evaluate(new RowAdapter(r2)) ;
									  if (pos!=null){
										  r2.column(cm[2].getName()).set(pos)	 ;
									  }
								}catch (Exception e){}

							}
							// Nulling the geometry happens after the checks, since they read it
							// from r2.
							if (removeGeometry){ //To reduce size on result RowList, null out the geometry-field.
								r2.column(geoColumn).setNull() ;
							}
						}
					}
				}
			}	finally{
				// Iterator and connection are closed even when a check or abort throws; no
				// transaction is begun or committed here.
				if (dsIter != null){
					dsIter.close() ;
					dsIter = null ;
				}
				if (con != null){
					con.close() ;
					con = null ;
				}
			}
			return result ;

	    }else{
	       	// A missing datasource column is detected only after the commands column has been
	       	// parsed.
	       	throw new Exception("Datasource missing in input");
	    }
	}

	/**
	 * Checks every datasource, or those named in the datasources column, and returns an "errors"
	 * RowList with one status row per checked datasource: ok, error with a message, or skipped
	 * with a reason. Spatial sources are read in full and their geometries tested with IsValid;
	 * non-spatial ones are only read once.
	 */
	private PCollection validateAllDatasources(Row inputRow) throws Exception
	{
		ColumnMetadata[] cm = { new ColumnMetadata("datasourcename", 5), new ColumnMetadata("datasourcetype", 5), new ColumnMetadata(STATUS, 5), new ColumnMetadata("description", 5) };
		RowMetadata rm = new RowMetadata("", cm) ;
		RowList rl = rm.createRowList("errors") ;
		Vector commands = new Vector();
		String datasourceList = null;
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow) ;
		if (inputRow.columnExists(DATASOURCES))
		{
			datasourceList = inputRow.column(DATASOURCES).toString() ;
		}
		// Without a commands column the list stays empty, so every selected datasource is reported
		// as skipped with "Commands not supported".
		if (inputRow.columnExists(COMMANDS))
		{
			String c = inputRow.column(COMMANDS).toString() ;
			StringTokenizer st = new StringTokenizer(c, ",") ;
			while(st.hasMoreTokens()){
				commands.add(st.nextToken()) ;
			}
		}
		DatasourceManager dm = getDatasourceManager(inputRow) ;
		java.util.Iterator iter = dm.createDatasourceIterator();
		while(iter.hasNext()) {
			checkAbort(ses) ;
			Datasource ds = (Datasource)iter.next() ;
			// A null list or "*" selects every datasource; otherwise names are split on commas
			// with surrounding spaces removed and matched case-insensitively, so "roads , Parcels"
			// selects "parcels".
			if (datasourceList == null || inList(datasourceList.trim().split("\\s*,\\s*"), ds.getName()) || datasourceList.equals("*")) {
				Object context = ds.getContext() ;
				Endpoint endpoint = ds.getEndpoint() ;
				Properties capabilities = endpoint.getCapabilities() ;
				boolean skip = false ;
				String dsType = null ;
				// The type column is only a label: spatial when the datasource defines a
				// "read-spatial" command, even if a different command is used for the test.
				if (ds.getCommand("read-spatial") != null){
					dsType = "spatial" ;
				}else{
					dsType = "non-spatial" ;
				}

				Command cmd = null ;
				for (int i=0; i<commands.size() && cmd == null; i++){
					cmd = ds.getCommand((String)commands.get(i)) ;
					if (cmd != null)
						break ;
				}

				// The novalidate capability is read in lower or upper case; a skipped datasource
				// is reported as "Non-local datasource".
				if (capabilities != null && (StringUtil.isTrue(capabilities.getProperty("novalidate")) || StringUtil.isTrue(capabilities.getProperty("NOVALIDATE")))) {
					skip = true ;
				}
				if (!skip && cmd != null) {

					Connection con	 = null ;
					Iterator dsIter = null ;
					try	{
						con = ds.getEndpoint().createConnection() ;

						dsIter = con.createIterator(cmd, context, inputRow) ;
						if (dsIter instanceof SpatialIterator){
							SpatialIterator spatIter = (SpatialIterator)dsIter ;
							String geoColumn = spatIter.getGeoColumn() ;
							String expr = "IsValid ("+geoColumn+")";
							Predicate p = new Predicate(expr) ;
							// count is increased before the row is tested, so count-1 gives
							// RowAdapter a row index starting at 0.
							int count = 0;
							int errorCount = 0;
							while (spatIter.hasNext()){
								checkAbort(ses) ;
								count++;
								Row r = (Row)spatIter.next();
								if (!p.evaluate(new RowAdapter(r, count-1))){
									errorCount++;
								}
							}
							if (errorCount > 0){
								// For example, 3 failing rows out of 120 read give "Geometry
								// error: 3 invalid records of 120".
								String msg = "Geometry error: " + errorCount +" invalid records of " + count;
								addRow( rl, ds, dsType, ERROR, msg);
							}else
								addRow( rl, ds, dsType, OK, "");
						}else{
							// For a non-spatial source, reading one row is the test; an exception
							// while opening or reading becomes an error status row in the catch
							// below.
							dsIter.next();
							addRow( rl, ds, dsType, OK, "");
						}
					}
					catch(UserAbortException e){throw e ;} //Don't hide abortExceptions
					catch(Exception e){
						addRow( rl, ds, dsType, ERROR, e.toString()) ;

					} finally {
						if (dsIter != null) {
							dsIter.close() ;
							dsIter = null ;
						}
						if (con != null){
							// The transaction is committed before closing, after both a success
							// and an error.
							con.commitTransaction() ;
							con.close() ;
							con = null ;
						}
					}
				} else {
					if (skip)
						addRow( rl, ds, dsType, SKIPPED, "Non-local datasource");
					else
						addRow( rl, ds, dsType, SKIPPED, "Commands not supported");
				}
			}
		}
		// The result list exists from the start, so this returns an empty list when no datasource
		// was selected.
		return rl ;
	}

	/**
	 * Copies data from one datasource to another
	 * @param   inputRow	Row to identify the datasources and commands to use for the copy, plus additional parameters
	 */

	private PCollection copyDatasource(Row inputRow) throws Exception
	{
		// Copies all rows from one named datasource to another and returns the status row from the
		// shared copy loop; fromdatasource and todatasource columns are required.
		DatasourceManager dm = getDatasourceManager(inputRow) ;
		String fromDatasourceName = inputRow.column(FROMDATASOURCE).toString() ;
		boolean mustExist = true;
		if(inputRow.columnExists(MUSTEXIST))
		{
			mustExist = StringUtil.isTrue(inputRow.column(MUSTEXIST).toString()) ;
		}
		// With mustexist false, a missing source datasource yields an error status row instead of
		// an exception, so batch callers can carry on.
		if(mustExist == false)
		{
			if(dm.datasourceExist(fromDatasourceName)== false)
			{
				Row r = getEmptyExportImportStatusRow();
				r.setName(STATUS);
				r.column(SOURCE).set(fromDatasourceName);
				r.column(ERRORMSG).set("Datasource '" + fromDatasourceName + "' does not exist");
				r.column(STATUS).set("error");
				return r ;
			}
		}
		Datasource fromDatasource = dm.getDatasource(fromDatasourceName) ;
		Object fromContext = fromDatasource.getContext() ;
		String fromCommandName = null ;
		if(inputRow.columnExists(FROMCOMMAND))
			fromCommandName = inputRow.column(FROMCOMMAND).toString()  ;
		// For a database endpoint the read command is built as a full-table select and fromcommand
		// is ignored; other endpoints need fromcommand to name a command.
		Command fromCommand = getReadCommand(fromDatasource, fromContext, fromCommandName) ;
		if(fromCommand == null)
			throw new Exception("'fromcommand' is missing in input") ;

		Connection fromConnection = null ;

		String toDatasourceName = inputRow.column(TODATASOURCE).toString() ;
		Datasource toDatasource = dm.getDatasource(toDatasourceName) ;
		Object toContext = toDatasource.getContext() ;

		String toCommandName = null ;
		if(inputRow.columnExists(TOCOMMAND))
			toCommandName = inputRow.column(TOCOMMAND).toString()  ;
		// When tocommand is absent or unknown this is null, and the copy loop then builds an
		// insert command from the first row.
		Command toCommand = toDatasource.getCommand(toCommandName) ;
		Connection toConnection = null ;

		try
		{
			fromConnection = fromDatasource.createConnection() ;
			toConnection = toDatasource.createConnection() ;
			return copyDatasource(fromDatasource.getName(), toDatasource.getName(), fromConnection, fromContext, fromCommand, toDatasource, toConnection, toContext, toCommand, inputRow) ;
		} finally
		{
		   	// The destination connection is closed first, then the source, each only when it was
		   	// created.
		   	if(toConnection != null)
		   		toConnection.close() ;
			toConnection = null ;

	   		if(fromConnection != null)
				fromConnection.close() ;
	   		fromConnection = null ;

		}
	}


	/**
	 * Exports either every datasource on a named endpoint or the listed datasources, then calls
	 * isAbortAndReset on the session for its effect on the abort state and ignores its return
	 * value.
	 */
	private PCollection doExport(Row inputRow) throws Exception
	{
		PCollection result = null ;
		if(inputRow.columnExists(ENDPOINT) )
		{
			result = exportEndpoint(inputRow) ;
		}
		else
		{
			result = exportDatasources(inputRow) ;
		}
	    CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow) ;
	    ses.isAbortAndReset() ;
		return result ;
	}

	/**
	 * Exports data to one or more files
	 * @param   inputRow	PCollection to identify the endpoints to use for the copy, etc to import
	 */
	private PCollection exportDatasources(Row inputRow) throws Exception
	{
	   getDatasourceManager(inputRow) ;

	   // The datasource column holds a comma-separated list; names are trimmed later, inside the
	   // export loop.
	   String dsList = inputRow.column(DATASOURCE).toString() ;


		String[] fromDatasource = dsList.split(",");

		return exportDatasources(fromDatasource, inputRow);
	}

	private PCollection exportEndpoint(Row inputRow) throws Exception
	{
	   DatasourceManager dm = getDatasourceManager(inputRow) ;
		String fromEndpointName = inputRow.column(ENDPOINT).toString() ;
		java.util.Iterator iter = dm.createDatasourceIterator();
		Vector ds = new Vector()  ;
		// Collects the names of all datasources whose endpoint name matches case-insensitively, in
		// the manager's iteration order.
		while(iter!= null && iter.hasNext() )
		{
			Datasource fromDatasource = (Datasource)iter.next() ;
			if(fromDatasource == null || fromDatasource.getEndpoint().getName().equalsIgnoreCase(fromEndpointName) )
			{
				ds.add(fromDatasource.getName()) ;
			}
		}

		String[] dsList = new String[ds.size()] ;
		for(int i=0;i<dsList.length;i++)
		{
			dsList[i] = (String)ds.get(i) ;
		}
		return exportDatasources(dsList, inputRow) ;

	}

	/**
	 * Exports each datasource in turn to its own file under dir, or to the single file in
	 * filename, and returns a RowList of their status rows. The loop stops early at maxfile
	 * datasources processed, at maxerror total errors, or when the session reports abort.
	 */
	private RowList exportDatasources(String[] datasources, Row inputRow) throws Exception {
		getDatasourceManager(inputRow) ;
		String dest = null ;
		if(inputRow.columnExists(FILENAME))
		{
			dest =  inputRow.column(FILENAME).toString() ;
		}
		else
		{
			// Without a filename column the dir column is required; each datasource's file is then
			// built from dir and the datasource name.
			dest =  inputRow.column(DIR).toString() ;
		}

		String[] exclude = null ;
		if(inputRow.columnExists(EXCLUDE))
		{
			exclude = inputRow.column(EXCLUDE).toString().split(",") ;
		}
		int maxFiles = Integer.MAX_VALUE ;
		if(inputRow.columnExists(MAXFILE) )
		{
			maxFiles = Integer.parseInt(inputRow.column(MAXFILE).toString()) ;
			// A negative maxfile or maxerror is treated as no limit.
			maxFiles = maxIfNegative(maxFiles) ;
		}
		int maxError = Integer.MAX_VALUE ;
		if(inputRow.columnExists(MAXERROR) )
		{
			maxError = Integer.parseInt(inputRow.column(MAXERROR).toString()) ;
			maxError = maxIfNegative(maxError) ;
		}
		boolean append = false ;
		if(inputRow.columnExists(APPEND))
		{
			append = StringUtil.isTrue(inputRow.column(APPEND).toString()) ;
		}
		int fileCount=0 ;
		int errorCount = 0 ;
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow) ;
	    RowList result = null ;
		// Limits are checked before each datasource: with maxerror 2, the loop stops once two
		// datasources have failed, or earlier if a single copy reports two or more row errors.
		for(int i=0;i<datasources.length && fileCount < maxFiles && errorCount < maxError && ses.isAbort() == false;i++)
		{
            datasources[i] = datasources[i].trim() ;
			// Excluded names are matched case-insensitively after trimming, and they count toward
			// neither maxfile nor maxerror.
			if(inList(exclude, datasources[i]) == false)
			{
				Row res = null ;
				long startTime = System.currentTimeMillis() ;
				try
				{
					res =  exportDatasource(inputRow, datasources[i], dest, append) ;
				} catch(Exception e)
				{
					// A failure before or outside the copy loop still produces a status row,
					// marked skipped with one error, so every processed datasource is reported.
					res = getEmptyExportImportStatusRow() ;
					res.column(SOURCE).set(datasources[i]) ;
					res.column(DESTINATION).set(dest) ;
					res.column(ERRORCOUNT).set(1) ;
					res.column(ERRORMSG).set(e.toString()) ;
					res.column(STATUS).set(SKIPPED) ;
					res.column(STARTTIME).set(startTime) ;
					res.column(ENDTIME).set(System.currentTimeMillis()) ;
				}
				if(result == null)
					result = res.getMetadata().createRowList() ;
				result.add(res) ;
				errorCount += res.column(ERRORCOUNT).toInt() ;
				fileCount++ ;
			}
		}
		return result ;
	}



	/**
	 * Streams one datasource into a file through a stream endpoint and returns the copy loop's
	 * status row with the file name as destination.
	 */
	private Row exportDatasource(Row inputRow, String datasourceName, String dest, boolean append) throws Exception
	{
	   DatasourceManager dm = getDatasourceManager(inputRow) ;
	   Datasource fromDatasource = dm.getDatasource(datasourceName) ;
	   Object fromContext = fromDatasource.getContext() ;

 	   String fromCommandName = null ;
	   if(inputRow.columnExists(COMMAND))
	   {
	       fromCommandName =  inputRow.column(COMMAND).toString() ;
       }
	   // As in copying, a database source is read with a full-table select, and the command column
	   // only matters for other endpoint types.
	   Command fromCommand = getReadCommand(fromDatasource, fromContext, fromCommandName) ;
	   if(fromCommand == null)
	       throw new Exception("'command' is missing in input") ;

	   String toFile = null ;
	   if(inputRow.columnExists(FILENAME))
	   {
		   toFile=  inputRow.column(FILENAME).toString() ;
	   }
	   else
	   {
		   // With filename given, every exported datasource targets that same file, so without
		   // append each export drops the previous file before writing.
		   toFile = FileNames.getAbsFilename(dest, datasourceName) ;
	   }
	   Connection fromConnection = null ;

	   STREAMEndpoint toEndpoint = new STREAMEndpoint() ;
	   STREAMContext toContext = new STREAMContext(toFile, toEndpoint) ;
	   // The stream stays open across writes so all rows go into one file; the reset command in
	   // finally closes it.
	   toContext.setCloseAfterWrite(false) ;
	   Command toCommand = new STREAMWriteCommand() ;
	   Command dropCommand = new STREAMDropCommand() ;
	   Command resetCommand = new STREAMResetCommand() ;

	   Connection toConnection = null ;
	   try
	   {
		   fromConnection = fromDatasource.createConnection() ;
		   toConnection = toEndpoint.createConnection() ;

		   //Delete old stream file
		   if(append == false)
		   {
			   try
			   {
				   // Any error from dropping an old file, such as the file not existing, is
				   // ignored.
				   toConnection.execute(dropCommand, toContext, inputRow) ;
			   } catch(Exception e)
			   {
			   }
		   }

			return copyDatasource(fromDatasource.getName(), toFile, fromConnection, fromContext, fromCommand, null, toConnection, toContext, toCommand, inputRow) ;
	   } finally
	   {
	   	if(toConnection != null)
	   	{
	   		try    //Close the otput stream
	   		{
	   			// Reset errors are ignored so the connections are still closed and the status row
	   			// or exception from the copy is not replaced.
	   			toConnection.execute(resetCommand, toContext, inputRow) ;
			}catch(Exception e)
			{
			}
	   		toConnection.close() ;
	   	}
	   	toConnection = null ;

	   	if(fromConnection != null)
	   		fromConnection.close() ;
	   	fromConnection = null ;

	   }
	}

	/**
	 * Runs the import, then calls isAbortAndReset on the session for its effect on the abort
	 * state, ignoring its return value.
	 */
	private PCollection doImport(Row inputRow) throws Exception {
		PCollection result = importDatasources(inputRow) ;
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow) ;
		ses.isAbortAndReset() ;
		return result ;
	}

	/**
	 * Imports data from external files to database tables
	 * @param   inputRow	Row to identify the endpoints to use for the copy, etc to import
	 */

	private PCollection importDatasources(Row inputRow) throws Exception {
		String fromDir = null ;
		String fromFile = null ;
		if(inputRow.columnExists(FILENAME))
		{
			fromFile = inputRow.column(FILENAME).toString() ;
		}
		else
		{
			fromDir = inputRow.column(DIR).toString() ;
			File dir = new File(fromDir) ;
			if(dir.exists() == false)
			{
				// The directory is checked up front, so a wrong path fails the whole request
				// instead of producing a status row per file.
				throw new Exception("'"+fromDir+"' does not exist.") ;
			}
			if(dir.isDirectory() == false)
			{
				throw new Exception("'"+fromDir+"' is not a directory") ;
			}
		}

		String[] datasources = null;
		if(inputRow.columnExists(DATASOURCE) )
		{
			String dsList = inputRow.column(DATASOURCE).toString() ;
			datasources = dsList.split(",");
		}
		else
		{
			File dir = new File(fromDir) ;
			// Without a datasource column, each entry name in the directory is used both as the
			// file name and as the name of the target datasource.
			datasources = dir.list() ;
		}

		String[] exclude = null ;
		if(inputRow.columnExists(EXCLUDE))
		{
			exclude = inputRow.column(EXCLUDE).toString().split(",") ;
		}
		int maxFiles = Integer.MAX_VALUE ;
		if(inputRow.columnExists(MAXFILE) )
		{
			maxFiles = Integer.parseInt(inputRow.column(MAXFILE).toString()) ;
			maxFiles = maxIfNegative(maxFiles) ;
		}
		int maxError = Integer.MAX_VALUE ;
		if(inputRow.columnExists(MAXERROR) )
		{
			maxError = Integer.parseInt(inputRow.column(MAXERROR).toString()) ;
			maxError = maxIfNegative(maxError) ;
		}
   	    RowList result = null ;
		int fileCount=0 ;
		int errorCount = 0 ;
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow) ;

		for(int i=0;i<datasources.length && fileCount < maxFiles && errorCount < maxError && ses.isAbort() == false;i++)
		{
			datasources[i] = datasources[i].trim() ;
			if(inList(exclude, datasources[i]	) == false)
			{
				if(fromDir != null)
				{
					// With dir, the source file is rebuilt for each entry; with filename, every
					// listed datasource is loaded from that same file.
					fromFile = FileNames.getAbsFilename(fromDir, datasources[i]) ;
				}
				long startTime = System.currentTimeMillis() ;
				Row res = null ;
				try
				{
					// A datasource name that does not exist makes importDatasource throw, which
					// the catch turns into a skipped status row.
					res =  importDatasource(inputRow, fromFile, datasources[i]) ;
				} catch(Exception e)
				{
					res = getEmptyExportImportStatusRow() ;
					res.column(SOURCE).set(fromFile) ;
					res.column(DESTINATION).set(datasources[i]) ;
					res.column(ERRORCOUNT).set(1) ;
					res.column(ERRORMSG).set(e.toString()) ;
					res.column(STATUS).set(SKIPPED) ;
					res.column(STARTTIME).set(startTime) ;
					res.column(ENDTIME).set(System.currentTimeMillis()) ;
				}
				if(result == null)
					result = res.getMetadata().createRowList() ;
				result.add(res) ;
				fileCount++ ;
				errorCount += res.column(ERRORCOUNT).toInt() ;
			}
		}
		return result ;

	}

	/**
	 * Reads rows from a stream file and writes them to the named datasource with the command given
	 * in the command column or, if none, an insert built from the first row.
	 */
	private Row importDatasource(Row inputRow, String fromFile, String toDatasourceName) throws Exception
	{
		DatasourceManager dm = getDatasourceManager(inputRow) ;

		STREAMEndpoint fromEndpoint = new STREAMEndpoint() ;
		Object fromContext = new STREAMContext(fromFile, fromEndpoint) ;
		Command fromCommand = new STREAMReadCommand() ;
		Command resetCommand = new STREAMResetCommand() ;


		Connection fromConnection = null ;

		String toCommandName = null ;
		if(inputRow.columnExists(COMMAND))
		{
			toCommandName = inputRow.column(COMMAND).toString()  ;
		}
		Datasource toDatasource = dm.getDatasource(toDatasourceName) ;
		Object toContext = toDatasource.getContext() ;
		Command toCommand = toDatasource.getCommand(toCommandName) ;
		Connection toConnection = null ;

		try
		{
		   fromConnection = fromEndpoint.createConnection() ;
		   toConnection = toDatasource.createConnection() ;
		   return copyDatasource(fromFile, toDatasourceName, fromConnection, fromContext, fromCommand, toDatasource, toConnection, toContext, toCommand, inputRow) ;
		} finally
		{
		   	if(toConnection != null)
		   		toConnection.close() ;
			toConnection = null ;

	   		if(fromConnection != null)
	   		{
			   try    //Close the otput stream
			   {
				   // Resetting closes the input stream; errors are ignored so the connection is
				   // still closed.
				   fromConnection.execute(resetCommand, fromContext, inputRow) ;
			   }catch(Exception e)
			   {
			   }
	   		   fromConnection.close() ;
	   		}
	   		fromConnection = null ;

		}
	}

	/**
	 * Shared copy loop: reads rows from the source iterator and writes each through toCommand on
	 * toConnection, counting input, output and errors, committing in batches and watching for
	 * abort. It never throws for row-level problems; it returns a status row with the counts, the
	 * first error message and a status. OUTPUTCOUNT reports only rows that were committed.
	 */
	private Row copyDatasource(String fromName, String toName, Connection fromConnection, Object fromContext, Command fromCommand, Datasource toDatasource, Connection toConnection, Object toContext, Command toCommand, Row inputRow) 	throws Exception
	{
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow) ;
		int inputCount = 0 ;
		int outputCount = 0 ;
		int lastCommitOutputCount = 0 ;
		int errorCount = 0 ;
		String errorMsg = null ;
		boolean aborted = false ;
		boolean useTransaction=true ;
		// firstRow is 1-based: rows before it are read but not counted or written; with firstrow
		// 3, rows 1 and 2 are skipped.
		int firstRow = 1 ;
		int maxRow = Integer.MAX_VALUE ;
		// With the default maxError of 0 the loop stops after the first failed write, since it
		// continues only while errorCount is at most maxError.
		int maxError = 0 ;
		// transactionsize 0 or less disables the intermediate commits, so everything is committed
		// once at the end.
		int transactionSize = 1 ;
		boolean autocreateTable = false ;
	    boolean ignoreCreateTableError = false ;

		Iterator iter = null ;
		String status=OK ;
		long startTime = System.currentTimeMillis() ;
		try
		{
			if(inputRow.columnExists(FIRSTROW) )
			{
				firstRow = Integer.parseInt(inputRow.column(FIRSTROW).toString()) ;
			}

			if(inputRow.columnExists(MAXROW) )
			{
				maxRow = Integer.parseInt(inputRow.column(MAXROW).toString()) ;
				maxRow = maxIfNegative(maxRow) ;
			}
			if(inputRow.columnExists(MAXERROR) )
			{
				maxError = Integer.parseInt(inputRow.column(MAXERROR).toString()) ;
				maxError = maxIfNegative(maxError) ;
			}

			if(inputRow.columnExists(USETRANSACTION))
			{
				useTransaction = StringUtil.isTrue(inputRow.column(USETRANSACTION).toString()) ;
			}
			if(inputRow.columnExists(TRANSACTIONSIZE))
			{
				transactionSize = Integer.parseInt(inputRow.column(TRANSACTIONSIZE).toString()) ;
			}
			if(inputRow.columnExists(AUTOCREATETABLE))
			{
				autocreateTable = StringUtil.isTrue(inputRow.column(AUTOCREATETABLE).toString()) ;
			}
			if(inputRow.columnExists(IGNORECREATETABLEERROR))
			{
				ignoreCreateTableError = StringUtil.isTrue(inputRow.column(IGNORECREATETABLEERROR).toString()) ;
			}
			// A failure to open the iterator lands in the outer catch and produces a skipped
			// status with one error.
			iter = fromConnection.createIterator(fromCommand, fromContext, inputRow) ;
			int rowNum = 0 ;
			// maxRow is compared with inputCount, which counts only rows from firstRow on; abort
			// is checked once per source row.
			while(iter.hasNext() && inputCount < maxRow && errorCount <= maxError && aborted == false)
			{
				rowNum++ ;
				Row r = (Row)iter.next() ;
				if(rowNum >= firstRow)
				{
					inputCount++ ;
					if(inputCount == 1)
					{
					    // Table creation runs only before the first counted row and only for
					    // database targets; its errors stop the copy unless ignorecreatetableerror
					    // is true.
					    if(autocreateTable)
					    {
					    	if(toContext instanceof DBContext)
					    	{
					    		createTable(toDatasource, toConnection, toContext, ignoreCreateTableError,r);
					    	}
					    }
					}
					try
					{

						if(toCommand == null)
						{
							// The generated insert is built from the first row and then kept in
							// toCommand, so every later row reuses the same column list and null
							// choices.
							toCommand = getWriteCommand(toDatasource, toContext, r.getMetadata(), r) ;
						}
						// outputCount stays 0 until a write succeeds, so a transaction is begun
						// before each attempt up to the first successful one.
						if(outputCount == 0 && useTransaction)
						{
							toConnection.beginTransaction() ;
						}
						toConnection.execute(toCommand, toContext, r) ;
						outputCount++ ;
					} catch(Exception e)
					{
						// A failed row is only counted; only the first failure's message is kept
						// for the status row.
						errorCount++ ;
						if(errorMsg == null)
							errorMsg = e.toString() ;
					}
					if(useTransaction)
					{
						// For example, with transactionsize 100 the loop commits after output rows
						// 100 and 200, and a fresh transaction is begun right away each time.
						if(transactionSize > 0 && outputCount > 0 && (outputCount % transactionSize) == 0)
						{
							toConnection.commitTransaction() ;
							toConnection.beginTransaction() ;
							lastCommitOutputCount = outputCount ;
						}
					} else
					{
						// Without transactions each write is treated as committed at once.
						lastCommitOutputCount = outputCount ;
					}
				}
				if(ses != null)
				{
					if(ses.isAbort())
						aborted = true ;
				}
			}
			if(useTransaction)
			{

				if(aborted)
				{
					// On abort, rows written since the last batch commit are rolled back, so
					// OUTPUTCOUNT keeps the last committed total.
					toConnection.rollbackTransaction() ;
				}
				else
				{
					toConnection.commitTransaction() ;
					lastCommitOutputCount = outputCount ;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception outside the per-row write, such as a failed table creation or commit,
			// rolls back the open transaction and replaces the counts with one error.
			if(useTransaction)
				toConnection.rollbackTransaction() ;
			errorMsg = e.toString() ;
			errorCount = 1 ;
			status = SKIPPED ;
		}
		finally
		{
			if(iter != null)
			{
				iter.close() ;
				iter = null ;
			}
		}

		// These checks come after the catch and in this order, so cancelled beats the error and
		// row limits, and any of them overrides OK or the SKIPPED set in the catch.
		if(aborted)
			status = CANCELLED ;
		else if(errorCount > maxError)
			status = "maxerror" ;
		else if(inputCount >= maxRow)
			status = "maxrow" ;

		// Each call builds a fresh status row, so callers can add rows from separate copies to one
		// list.
		Row r = getEmptyExportImportStatusRow() ;
		r.setName(STATUS) ;
		r.column(SOURCE).set(fromName) ;
		r.column(DESTINATION).set(toName) ;
		r.column(INPUTCOUNT).set(inputCount) ;
		r.column(OUTPUTCOUNT).set(lastCommitOutputCount) ;
		r.column(ERRORCOUNT).set(errorCount) ;
		r.column(ERRORMSG).set(errorMsg) ;
		r.column(STATUS).set(status) ;
		r.column(STARTTIME).set(startTime) ;
		r.column(ENDTIME).set(System.currentTimeMillis()) ;

		return r ;


	}
	/**
	 * Creates the destination table from the first row's columns; the create statement runs with a
	 * null data row since it has no placeholders.
	 */
	private void createTable(Datasource toDatasource, Connection toConnection, Object toContext, boolean ignoreCreateTableError, Row r) throws Exception
	{
		try {
			Command createTableCommand = getCreateTableCommand(toDatasource, toContext, r.getMetadata());
			toConnection.execute(createTableCommand, toContext, null)   ;


		} catch(Exception e)
		{
			if(ignoreCreateTableError ==false)
				throw e ;
		}
	}
	/**
	 * Builds the fixed status-row layout shared by copy, export, import and their failure rows;
	 * the result lists take their metadata from the first row, so all rows must keep this layout.
	 */
	private Row getEmptyExportImportStatusRow()
	{
		RowMetadata resultRowMetadata = new RowMetadata(0) ;
		resultRowMetadata.add(new ColumnMetadata(SOURCE, 5)) ;
		resultRowMetadata.add(new ColumnMetadata(DESTINATION, 5)) ;
		resultRowMetadata.add(new ColumnMetadata(INPUTCOUNT, 3)) ;
		resultRowMetadata.add(new ColumnMetadata(OUTPUTCOUNT, 3)) ;
		resultRowMetadata.add(new ColumnMetadata(ERRORCOUNT, 3)) ;
		resultRowMetadata.add(new ColumnMetadata(ERRORMSG, 5)) ;
		resultRowMetadata.add(new ColumnMetadata(STATUS, 5)) ;
		resultRowMetadata.add(new ColumnMetadata(STARTTIME, 6)) ;
		resultRowMetadata.add(new ColumnMetadata(ENDTIME, 6)) ;
		Row r = resultRowMetadata.createRow() ;
		return r ;
	}

	/**
	 * Turns a negative limit into no limit: -1 becomes Integer.MAX_VALUE, while 0 is kept as it
	 * is.
	 */
	private int maxIfNegative(int i)
	{
		if(i < 0)
			i = Integer.MAX_VALUE ;
		return i ;
	}

	/**
	 * Case-insensitive membership test; a null list, such as when no exclude column was given,
	 * contains nothing, and null entries are skipped.
	 */
	private boolean inList(String[] list, String name)
	{
		for(int i=0;list != null && i<list.length;i++)
		{
			if(list[i] != null && list[i].equalsIgnoreCase(name))
				return true ;
		}
		return false ;
	}

	private Command getReadCommand(Datasource datasource, Object context, String commandName) throws Exception
	{
		Command command = null ;
		// For database endpoints the context is cast to DBContext and all columns of its table are
		// selected, with column renaming turned off so names stay as the database gives them.
		if(datasource.getEndpoint() instanceof DBEndpoint)
		{
			DBSqlCommand sqlCommand = null ;
			String tableName = ((DBContext)context).getTableName();
			sqlCommand = new DBSqlCommand("", "select * from "+tableName) ;
			sqlCommand.setUseColumnRename(false);
			command = sqlCommand ;
		}  else
		{
			command = datasource.getCommand(commandName) ;
		}
		return command ;
	}

	/**
	 * Builds an insert statement for a database target with one placeholder per column, typed by
	 * the column's kind, and writes the literal null for columns that are null in the given row.
	 * For columns id (numeric), geom (type index 9) and name (null), the result is insert into
	 * T(id,geom,name) values([number:id],[geometry:geom],null). Returns null for non-database
	 * endpoints or null metadata.
	 */
	private Command getWriteCommand(Datasource datasource, Object context, RowMetadata rm, Row row) throws Exception
	{
		DBSqlCommand command = null ;
		if(rm != null && datasource.getEndpoint() instanceof DBEndpoint)
		{
			DBEndpoint endpoint = (DBEndpoint)datasource.getEndpoint() ;
			String tableName = ((DBContext)context).getTableName();
			StringBuffer sql = new StringBuffer("insert into ");
			sql.append(tableName);
			sql.append("(");
			StringBuffer values = new StringBuffer("");
			for(int i=0; i<rm.size();i++)
			{
				ColumnMetadata cm = rm.column(i) ;
				int type = cm.getType().getIndex() ;
				String name = cm.getName();
				if(i > 0) {
					sql.append(",") ;
					values.append(",");
				}
				sql.append(name) ;
				Column col = row.column(name) ;
				// The null test uses only this row, so a column null here stays a literal null in
				// the statement however later rows fill it.
				if(col.isNull() || col.isIndicatedNull())
				{
					values.append("null");
				}
				else
				{
					if(cm.isNumeric()) {
					  values.append("[number:"+name+"]");
					} else if(type == 9) {
					  values.append("[geometry:"+name+"]");
					} else if(type == 6) {
					  values.append("[timestamp:"+name+"]");
					} else if(type == 1) {
					  values.append("[predicate:"+name+"]");
					} else {
	                  values.append("[string:"+name+"]");
				    }
				}
			}
			sql.append(") values(");
			sql.append(values);
			sql.append(")");
			command = new DBSqlCommand("", sql.toString()) ;
			// The endpoint's SRID is set on the command, for use with the geometry placeholders.
			command.setSrid(endpoint.getSrid());
		}

		return command ;
	}

	/**
	 * Builds a create-table statement from row metadata for a database target, mapping column
	 * kinds to column types for Oracle Spatial and PostGIS endpoints; other endpoint types get no
	 * column types from this method. Returns null for non-database endpoints.
	 */
	private Command getCreateTableCommand(Datasource datasource, Object context, RowMetadata rm) throws Exception
	{
		DBSqlCommand command = null ;
		if(rm != null && datasource.getEndpoint() instanceof DBEndpoint)
		{
			DBEndpoint endpoint = (DBEndpoint)datasource.getEndpoint() ;
			String tableName = ((DBContext)context).getTableName();
			StringBuffer sql = new StringBuffer("create table ");
			sql.append(tableName);
			sql.append(" (");
			for(int i=0; i<rm.size();i++)
			{
				ColumnMetadata cm = rm.column(i) ;
				int type = cm.getType().getIndex() ;
				String name = cm.getName();
				if(i > 0) {
					sql.append(",") ;
				}
				sql.append(name) ;
				sql.append(" ");
				// The same column kinds map to per-database types: numeric to number or numeric,
				// type index 9 to the Oracle or PostGIS geometry type, 6 to timestamp, 1 to
				// varchar2(5) or boolean, and all others to clob or text.
				if(endpoint instanceof ORASPEndpoint)
				{
					if(cm.isNumeric()) {
					  sql.append("number");
					} else if(type == 9) {
					  sql.append("mdsys.sdo_geometry");
					} else if(type == 6) {
					  sql.append("timestamp");
					} else if(type == 1) {
						sql.append("varchar2(5)");
					} else {
		                  sql.append("clob");
					}
				} else if(endpoint instanceof PGEndpoint )
				{
					if(cm.isNumeric()) {
					  sql.append("numeric");
					} else if(type == 9) {
					  sql.append("geometry");
					} else if(type == 6) {
					  sql.append("timestamp");
					} else if(type == 1) {
					  sql.append("boolean");
					} else {
		                  sql.append("text");
					}
				}
			}
			sql.append(")");
			command = new DBSqlCommand("", sql.toString()) ;
			command.setSrid(endpoint.getSrid());
		}

		return command ;
	}
        /**
         * Adds a validation status row to the result list.
         */
        private void addRow( RowList rl, Datasource ds, String datasourceType, String status, String description){

            // The row is created through the list, so it belongs to the validation result without
            // a separate add.
            Row r =	rl.createRow() ;
            r.column("datasourcename").set(ds.getName()) ;
            r.column("datasourcetype").set(datasourceType) ;
            r.column(STATUS).set(status) ;
            r.column("description").set(description) ;
        }

	/**
	 * Returns null when the datasource does not exist; otherwise a composite named after it,
	 * holding its column metadata (requested with true) and a displayname column. Unlike
	 * executeCommand, it does not check whether the datasource is hidden.
	 */
	private PCollection getDatasource(Row inputRow) throws Exception {
            if(!inputRow.columnExists("datasource")) {
              throw new Exception("Column 'datasource' missing in input");
            }
            String datasourceName = inputRow.column("datasource").toString();
			DatasourceManager dm = getDatasourceManager(inputRow);

			PComposite result = null;

			Datasource ds = dm.getDatasource(datasourceName) ;
			if (ds != null) {
              	result = new PComposite(ds.getName());
				result.add(ds.getColumnMetadata(true)) ;
				Column displayName = new Column(new ColumnMetadata("displayname", 5)) ;
				displayName.set(ds.getDisplayName()) ;
				result.add(displayName) ;
	        }
            return result;
	}

	private PCollection getDatasources(Row inputRow) throws Exception {
            // Lists the visible datasources that pass an optional predicate, sorted by display
            // name, as a composite of one composite per datasource, each with its column metadata
            // (requested with false) and its display name.
            String filter = null;

	    CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow) ;

            // The filter defaults to "true" when absent or blank, and a non-empty filter_base64
            // replaces the plain filter.
            if(columnExistAndIsNotEmpty(inputRow, "filter")) {
              filter = inputRow.column("filter").toString();
              filter = filter.trim();
            } else {
              filter="true";
            }
/* filter parameter as base64 */
            if(columnExistAndIsNotEmpty(inputRow, "filter_base64")) {
                    filter = inputRow.column("filter_base64").toString();
                    filter =  Base64.decodeToString(filter);
                    filter = filter.trim();
            }

            Predicate p = null;
            if (filter !=null && !filter.equals("")) {
            	p = new Predicate(filter) ;
            }

			DatasourceManager dm = getDatasourceManager(inputRow);
			java.util.Iterator iter = dm.createDatasourceIterator();
			Vector dsVector = new Vector()  ;
			while(iter!= null && iter.hasNext() ) {
				checkAbort(ses) ;
				Datasource ds = (Datasource)iter.next() ;
				boolean use = !ds.isHidden();
				// The predicate is evaluated against the datasource's own values first and the
				// input row second; datasources without that value interface are kept whenever
				// they are not hidden.
				if(use == true && ds instanceof DatasourceWithValueInterface && p != null) {
					use = p.evaluate(new CascadingAdapter((DatasourceWithValueInterface)ds, new RowAdapter(inputRow))) ;
				}
				if(use) {
					dsVector.add(ds) ;
				}
			}
			iter = null ;

			//Sort datasources (by displayName)
			for(int i=0;i<dsVector.size()-1;i++) {
              Datasource ds1  = (Datasource)dsVector.get(i);
              for(int h=i+1;h<dsVector.size();h++) {
                Datasource ds2  = (Datasource)dsVector.get(h);
                if(ds2.getDisplayName().toLowerCase().compareTo(ds1.getDisplayName().toLowerCase()) < 0)
                {
                  dsVector.set(i,ds2);
                  dsVector.set(h,ds1);
                  ds1=ds2;
                }
		      }
		    }

			PComposite result = new PComposite("datasources") ;

			for(int i=0; i<dsVector.size(); i++) {
			  Datasource ds = (Datasource)dsVector.get(i) ;
			  PComposite dsComp = new PComposite(ds.getName());
			  dsComp.add(ds.getColumnMetadata(false));
			  Column displayName = new Column(new ColumnMetadata("displayname", 5)) ;
			  displayName.set(ds.getDisplayName()) ;
			  dsComp.add(displayName) ;
			  result.add(dsComp);
			}
            return result;
	}

// Executes a command on a PCollection saved in the session
    private PCollection executeCommandUseSavedRow(SessionState sessionState, Row input) throws Exception
    {
        if(!input.columnExists(SAVENAME)) {
          throw new Exception("Column '"+ SAVENAME +"' missing in input");
        }

        if(!input.columnExists(PCOLID)) {
        throw new Exception("Column '"+ PCOLID +"' missing in input");
        }

        String savename = input.column(SAVENAME).toString();
        String pcolId = input.column(PCOLID).toString();
        int savePosition = Integer.MAX_VALUE;
        if(input.columnExists(SAVEPOSITION) ) {
          savePosition = Integer.parseInt(input.column(SAVEPOSITION).toString()) ;
        }

        CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);


        PCollection pcol = ses.getPCollection(savename, savePosition, pcolId);
        if(pcol == null)
        {
            throw new Exception("No saved row with "+SAVENAME+" '"+savename+"', "+SAVEPOSITION+" '"+savePosition+"' and " +PCOLID+ "'"+pcolId+"'");
        }
        // The saved collection is the data and the input row supplies the command, so the command
        // runs once per row of the saved collection.
        return executeCommand(input, pcol);
    }

	/**
	 * After a shapefile create-and-write command, records the created file name, geometry type and
	 * bounding box in the session; the command's output must then be a single row with those
	 * columns.
	 */
	private void specialCases(Command command, Row inputRow, PCollection output) throws Exception {

		if (command instanceof SHPCreateAndWriteCommand) {
			Row r = output.toRow();
			CBInfoServerSession ses = CBInfoSessionManager
					.getCBInfoSession(inputRow);
			ses.setLastCreatedLayerFile(
					r.column("filename").toString());
			ses.setLastCreatedLayerGeometryType(
					r.column("geometrytype").toInt());
			ses.setLastCreatedLayerExtent(
					r.column("boundingbox").toString());
		}
	}

    /**
     * When a stylesheet column is present, values taken from the previous result are added as
     * extra columns before the command runs; without one, the plain input row is used as both
     * parameters and data.
     */
    private PCollection executeCommandWithLastResults (SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {

        Row input = req.getInput().toRow();
        String lastoutput2inputtransformer=null;
        if(input.columnExists("stylesheet")) {
            lastoutput2inputtransformer = input.column("stylesheet").toString();
            input =addToInput(sessionState, input, lastoutput2inputtransformer, lastResult);
        }

	    return executeCommand(input, input);
    }

    /**
     * Serialises the previous result to XML, transforms it with the named cached stylesheet using
     * the input row's values as stylesheet parameters, and reads every parameter element of the
     * output into a name/value pair. Returns a new row with the input columns followed by one
     * column per parameter.
     */
    private Row addToInput (SessionState sessionState, Row input, String lastoutput2inputtransformer, PCollection lastResult) throws Exception {

        GlobalRessources.getInstance().getCBInfoParam() ;
        Templates styleSheetDoc = GlobalRessources.getInstance().getDocumentCache().getTemplates(lastoutput2inputtransformer);
        String lastResultXMLString=getXmlString(sessionState, lastResult);
        Properties p = input.toProperties() ;
		String encoding = p.getProperty("encoding") ;
		// An empty or missing encoding is replaced by UTF-8 and also passed on to the transform.
		if(encoding == null || encoding.equals("")) {
			encoding = UTF_8 ;
			p.setProperty("encoding", encoding) ;
		}
        String lastResultParmsText = XSLProcessor.transform(lastResultXMLString, styleSheetDoc, p) ;
        Document lastResultParmsDoc = XMLTools2.createDomDocument(lastResultParmsText) ;
        RowMetadata rm =  input.getMetadata() ;
        rm = rm.copy(rm) ;
        NodeList parameters = XMLTools2.getNodeList(lastResultParmsDoc, "//parameter");
        for(int i=0; i<parameters.getLength(); i++) {
          rm.add(new ColumnMetadata(XMLTools2.getAttribute(parameters.item(i), "name"), 5));
        }
        Row newRow = new Row(rm);
        for(int i=0; i<input.size(); i++) {
        	newRow.column(i).setObject(input.column(i).toObject());
        }
        for(int i=0; i<parameters.getLength(); i++) {
        	// Parameter columns follow the input columns in document order: with 3 input columns
        	// and 2 parameter elements, the values go to indexes 3 and 4.
        	newRow.column(input.size()+i).setObject(XMLTools2.getAttribute(parameters.item(i), "value"));
        }

        return newRow;
    }

    /**
     * Produces the XML text that the stylesheet receives: UTF-8, with null columns, row metadata
     * and data types left out, and nulls written as the configured cbinfo.output.nullvalue.
     */
    private String getXmlString(SessionState sessionState, PCollection pCol) throws Exception {

        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam() ;
		String encoding = UTF_8 ;
		XmlBuilder xmlBuilder = new XmlBuilder();
		xmlBuilder.setEncoding(encoding) ;
		xmlBuilder.setHeader(true, false, "") ;
		xmlBuilder.setSuppressNullColumns(true);
		xmlBuilder.setSuppressRowMetadata(true);
		xmlBuilder.setSuppressDatatypes(true);
		xmlBuilder.setNullValue(param.getLocalStringValue("cbinfo.output.nullvalue")) ;

		String xmlString = xmlBuilder.buildPCollection(pCol);
        return xmlString;
    }

    /**
     * Runs a named spatial query taken from the spatial query manager for the given spec, with
     * input row values cascading to global parameters as defaults, and returns the second element
     * of the process's result array.
     */
    private PCollection executeSpatialquery(SessionState sessionState, Row inputParameters) throws Exception {
        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam() ;

        String spatialquery = null;
        String spatialqueryspec = null;

        if(!inputParameters.columnExists("spatialquery")) {
          throw new Exception("Column 'spatialquery' missing in input");
        }

        spatialquery = inputParameters.column("spatialquery").toString();

        if(!inputParameters.columnExists("spatialqueryspec")) {
            // Without a spatialqueryspec column the spec "custom/spatialquery" is used; an
            // explicitly empty spec is rejected just below.
            spatialqueryspec = "custom/spatialquery";
        } else {
          spatialqueryspec = inputParameters.column("spatialqueryspec").toString();
        }

        if(spatialqueryspec == null
            || spatialqueryspec.equals("") ) {
           throw new Exception("'spatialqueryspec' missing in input");
        }
        ProcessManager spatialqueryManager = GlobalRessources.getInstance().getSpatialQueryManager(spatialqueryspec);

        if(spatialqueryManager==null) {
          throw new Exception("No spatialquery manager for '"+spatialqueryspec+"'");
        }
        ValueInterface defaultValues = new CascadingAdapter(new RowAdapter(inputParameters), new ParamAdapter(param)) ;

		String resultformat = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.spatialquery.resultformat") ;

		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputParameters);


		SpatialQueryProcess sqProc = (SpatialQueryProcess)spatialqueryManager.getProcess(spatialquery);
		PCollection[] result = sqProc.execute(inputParameters, defaultValues, resultformat, ses, false, null, null, null, null);

		return result[1];

    }

    /**
     * Collects at most maxRow rows into a RowList whose metadata comes from the first row; returns
     * null for a null iterator, an empty iterator or a maxRow of 0.
     */
    private RowList getRowList(Iterator iter, long maxRow) throws Exception {
		RowList rl = null ;
		if(iter == null) {
			return null ;
		}
		for(long count = 0;iter.hasNext() && count < maxRow;count++) {
			Row r = (Row)iter.next() ;
			if(rl == null)
				rl = r.getMetadata().createRowList() ;
			rl.add(r) ;
		}
		return rl ;
	}

  /**
   * True only when the column exists and is neither null, indicated null nor whitespace-only; "  "
   * counts as empty.
   */
  private boolean columnExistAndIsNotEmpty(Row r, String columnName) {
    if(r.getMetadata().columnExist(columnName)) {
      Column c = r.column(columnName) ;
      if(c != null &&
        (!c.isNull() && !c.isIndicatedNull() &&
        !c.toString().trim().equals("")) ) {
        return true;
      }
    }
    return false;
  }


/**
 * Get the DatasourceManager
 * @return The DatasourceManager
 */

	private DatasourceManager getDatasourceManager(Row inputRow) throws Exception {
        CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);
        if(ses != null)
        {
            return ses.getDatasourceManager();
        }
        else
        {
            return GlobalRessources.getInstance().getDatasourceManager() ;
        }
	}

	/**
	 * With no session there is nothing to cancel, so this does nothing; otherwise it hands the
	 * cancel message to the session's checkUserAbort.
	 */
	private void checkAbort(CBInfoServerSession ses) throws Exception {
			if(ses != null) {
				ses.checkUserAbort("Datasource operation cancelled by user") ;
			}
	}
}
