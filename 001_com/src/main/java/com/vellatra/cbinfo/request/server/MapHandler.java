package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.datasource.expression.DatasourceResolver;
import com.vellatra.cbinfo.datasource.impl.shapefile.SHPFactory;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPCreateAndWriteCommand;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ConnectionCloserIterator;
import com.vellatra.cbinfo.datasource.iterators.FilterIterator;
import com.vellatra.cbinfo.datasource.iterators.SpatialFilterIterator;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.pub.RequestFactory;
import com.vellatra.cbinfo.request.server.mapserver.MapserverCGIRenderer;
import com.vellatra.cbinfo.request.server.mapserver.ScaleBars;
import com.vellatra.cbinfo.request.server.profile.Layer;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.request.server.profile.ProfileTheme;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.session.server.DynamicLayer;
import com.vellatra.cbinfo.util.FilterUtil;
import com.vellatra.cbinfo.util.MapUtils;
import com.vellatra.cbinfo.util.ScaleBar;
import com.vellatra.cbinfo.util.ShapeFileWriter;
import com.vellatra.cbinfo.util.ShapeUtil;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Base64;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.rowstorage.pub.RowstorageSQLException;
import com.vellatra.jdaf.session.server.SessionState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

/**
 * Request handler for the "map" operations; it keeps no instance fields, so every call works only
 * from its request row, the session and the global resources.
 */
public class MapHandler implements RequestHandlerInterface { 

	/**
	 * Column and parameter names read from or written to rows; several public ones are also
	 * reachable from outside this class.
	 */
	private static final String ON = "on";
	private static final String USEDDYNAMICLAYERS2 = "useddynamiclayers";
	private static final String BBOX = "bbox";
	private static final String MAX_Y_WC = "max_y_wc";
	private static final String MAX_X_WC = "max_x_wc";
	private static final String MIN_Y_WC = "min_y_wc";
	private static final String MIN_X_WC = "min_x_wc";
	private static final String LINE = "line";
	private static final String POINT = "point";
	private static final String POLYGON = "polygon";
	private static final String SHAPE_WKT = "shape_wkt";
	private static final String READ_SPATIAL = "read-spatial";
	private static final String READ = "read";
	private static final String WIDTH_PX = "width_px";
	private static final String WIDTH_WC = "width_wc";
	private static final String Y2_WC = "y2_wc";
	private static final String X2_WC = "x2_wc";
	private static final String Y1_WC = "y1_wc";
	private static final String X1_WC = "x1_wc";
	private static final String COLUMNLIST = "columnlist";
	public static final String SAVE_LOCATE_RESULT = "save-locate-result";
	private static final String DATASOURCE = "datasource";
	public static final String SAVEPOSITION = "saveposition";
	public static final String SAVENAME = "savename";
	public static final String COMMAND = "command";
	public static final String PCOLID = "pcolid";
	private static final String TEMPDATASOURCE = "tempdatasource";
	private static final String TEMPLINEDATASOURCE = "templinedatasource";
	private static final String TEMPPOLYGONDATASOURCE = "temppolygondatasource";
	private static final String TEMPPOINTDATASOURCE = "temppointdatasource";
	private static final String LINEDYNAMICLAYER = "linedynamiclayer";
	private static final String POLYGONDYNAMICLAYER = "polygondynamiclayer";
	private static final String POINTDYNAMICLAYER = "pointdynamiclayer";
	private static final String FILTER = "filter";
	private static final String FILTER_BASE64 = "filter_base64";
	private static final String SPATIALEXPRESSION = "spatialexpression";
	private static final String SPATIALEXPRESSION_BASE64 = "spatialexpression_base64";
	private static final String MAXROWS = "maxrows";
	private static final String LASTCREATEDLAYER = "lastcreatedlayer";
	private static final String ADD = "add";
	private static final String UNDERSCORE_TEMPLATE = "_template";
	private static final String QLAYER = "qlayer";
	private static final String SHAPEINDEX = "shapeindex";
	private static final String INDEXQUERY = "indexquery";
	private static final String MODE = "mode";
	private static final String HEIGHT = "height";
	private static final String WIDTH = "width";
	private static final String FILENAME = "filename";
	private static final String SCALEBARHEIGHT = "scalebarheight";
	private static final String SCALEBARWIDTH = "scalebarwidth";
	private static final String SCALEBARNAME = "scalebarname";
	private static final String REF = "ref";
	private static final String SCALEBAR = "scalebar";
	private static final String IMG = "img";
	private static final String LEGEND = "legend";
	private static final String MAP_INTERNAL_COPYRIGHT_FEATURE_TEXT = "map_internal-copyright_feature_text";
	private static final String MAP_INTERNAL_COPYRIGHT_FEATURE_POINTS = "map_internal-copyright_feature_points";
	private static final String NEW = "new";
	private static final String MAP_INTERNAL_COPYRIGHT_FEATURE = "map_internal-copyright_feature";
	private static final String HIDECOPYRIGHT = "hidecopyright";
	private static final String DEFAULT = "default";
	private static final String UNDERSCORE_STATUS = "_status";
	private static final String UNDERSCORE_DATA = "_data";
	private static final String MAP_UNDERSCORE = "map_";
	private static final String MAP_DOT_LAYER = "map.layer";
	private static final String INTERNAL_COPYRIGHT = "internal-copyright";
	private static final String COPYRIGHT = "copyright";
	private static final String FOUNDDYNAMICLAYER = "founddynamiclayer";
	private static final String FOUNDMAPPING = "foundmapping";
	private static final String BOUNDINGBOX = "boundingbox";
	private static final String DYNAMICLAYER = "dynamiclayer";
	private static final String SESSIONID = "sessionid";
	private static final String MAPPING = "mapping";
	private static final String PRINTSCALE = "printscale";
	private static final String IMGEXT = "imgext"; 
	private static final String MAP_RESOLUTION = "map_resolution";
	private static final String MAPXY = "mapxy";
	private static final String MAPCENTER = "mapcenter";
	private static final String SCALE = "scale";
	private static final String PPI = "ppi";
	private static final String IMGY = "imgy";
	private static final String IMGX = "imgx";
	private static final String WCY = "wcy";
	private static final String WCX = "wcx";
	private static final String RESULT = "result";
	private static final String JAVA_DOT = "java.";
	private static final String FILE_DOT = "file.";
	private static final String COOKIE_DOT = "cookie.";
	private static final String CBINFO_DOT = "cbinfo.";
	private static final String JDAF_DOT = "jdaf.";
	private static final String MAP_IMAGETYPE = "map_imagetype";
	private static final String MAP_SIZE = "map_size";
	private static final String PROFILE = "profile";
	private static final String LAYERS = "layers";
	private static final String ADDITIONALLAYERS = "additionallayers";
	private static final String SHAPEFILE = "shapefile";
	private static final String IMAGEMAP = "imagemap";
	public static final String IMAGE = "image";
	public static final String IMAGETYPE = "imagetype";
	public static final String IMAGERESULT = "map.get-map-raw";
	private static final String MAPEXT = "mapext";
	private static final String MAPWIDTH = "mapwidth";
	private static final String MAPHEIGHT = "mapheight";
	private static final String COPYRIGHTTEXT = "copyrighttext";
	private static final String NOSAVE = "nosave";
	private static final String COPYRIGHTTEXTX = "copyright_text_x";
	private static final String COPYRIGHTTEXTY = "copyright_text_y";
	private static final String COPYRIGHTTEXTWIDTH = "copyright_text_width";
	private static final String COPYRIGHTTEXTHEIGHT = "copyright_text_height";
	private static final String COPYRIGHTTEXTACTION = "copyright_text_action";
	private static final String SAVEMODE = "savemode";

	/**
	 * Indexes into the three-element array returned by getMapserverParams: executable, map file
	 * and template file.
	 */
	public static final int EXE = 0;
	public static final int MAP = 1;
	public static final int TPL = 2;

	/**
	 * Chooses the operation by comparing names case-insensitively, so "GET-MAP-DATA" also selects
	 * renderTemplate; lastResult is not used by any branch, and an unmatched name ends in an
	 * exception.
	 */
	@Override
	public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {

		// The two saved-row variants only rebuild the input from a session-saved row and then hand
		// over to the matching locate method.
		if(req.getOperationName().equalsIgnoreCase("locate-and-get-map-data-use-saved-row")) {
			return locateAndRenderTemplateUseSavedRow(sessionState,req);
		} else if(req.getOperationName().equalsIgnoreCase("locate-and-get-map-data") ) {
			return locateAndRenderTemplate(sessionState,req);
		} else if(req.getOperationName().equalsIgnoreCase("locate-and-get-map-data-use-saved-row-2")) { 
			return locateAndRenderTemplateUseSavedRow2(sessionState,req);
		} else if(req.getOperationName().equalsIgnoreCase("locate-and-get-map-data-2") ) {
			return locateAndRenderTemplate2(sessionState,req);
		} else if(req.getOperationName().equalsIgnoreCase("get-map-data") )  {
			return renderTemplate(sessionState,req);
		} else if(req.getOperationName().equalsIgnoreCase("get-map-data-native") )  {
			return renderTemplateNative(sessionState,req);
		} else if(req.getOperationName().equalsIgnoreCase("get-map-data-and-imagemap") ) {
			return renderTemplateImagemap(sessionState,req);
		} else if(req.getOperationName().equalsIgnoreCase("get-map-raw") ) {
			return renderMap(sessionState,req);
		} else if(req.getOperationName().equalsIgnoreCase("get-copyright-text") ) {
			return getCopyrightText(sessionState,req);
		} else if(req.getOperationName().equalsIgnoreCase("get-fixed-scale-map") ) {
			return renderTemplateFixedScale(sessionState,req);
		} 
		throw new Exception("Unknown operation: " + req.getOperationName());
	}

	/**
	 * Explicit map and template columns take priority and must both be non-blank; otherwise a
	 * profile column selects the generated template and the per-ppi map file. The executable is
	 * resolved on either route, and a row with neither route throws.
	 */
	private String[] getMapserverParams(Row ir, int ppi) throws Exception, RowstorageSQLException {
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		
		String[] s = new String[3];
		if(columnExistAndIsNotEmpty(ir,"map") && columnExistAndIsNotEmpty(ir,"template") ) {
			s[MAP] = getMap(param, ir);       
			s[TPL] = getTemplate(param, ir);
		} 
		else if(columnExistAndIsNotEmpty(ir,PROFILE)) {
			String profile = ir.column(PROFILE).toString();
			s[TPL] = FileNames.getAbsTempTemplateFilename(param);
			s[MAP] = getMapFileName(profile, ppi);
		}
		else throw new Exception("Map and template or profile params must exist in input row");

		s[EXE] = getMapserverExe(param, ir);
		return s;
	}

	/**
	 * Reuses the generated map file for this profile and ppi whenever it already exists on disk;
	 * only when it is missing is the profile rebuilt (if the document cache reports a change) and
	 * a new map file written, whose path is returned.
	 */
	private String getMapFileName(String profile, int ppi) throws Exception {
		
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		String mapFile = FileNames.getAbsTempMapFilename(param, profile, ppi, "map");
		if(!(new File(mapFile).exists())) {
			ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
			Profile p = pm.getProfile(profile);
			if(p.isChanged(GlobalRessources.getInstance().getDocumentCache())) {
				p.buildProfile();
			}
			mapFile = p.createMapfile(param,ppi);
		}
		return mapFile;
	}

	private PCollection renderTemplate(SessionState sessionState, SimpleRequest req)throws Exception,RowstorageSQLException {

		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		
		boolean nosave = false;
		Row ir = req.getInput().toRow();
		
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(ir);

		boolean additionalLayers = true;

		// Additional layers stay on unless the additionallayers value is one StringUtil.isFalse
		// accepts; an absent or blank column leaves them on.
		if(columnExistAndIsNotEmpty(ir,ADDITIONALLAYERS)) {
			String s = ir.column(ADDITIONALLAYERS).toString();
			additionalLayers = StringUtil.isFalse(s) ? false : true;
		}

		if(columnExistAndIsNotEmpty(ir,LAYERS)) {
			// A literal "default" in layers is nulled so the next check treats it as absent and
			// replaces it with the profile's on-themes.
			if(ir.column(LAYERS).toString().equals(DEFAULT)) {
				ir.column(LAYERS).setNull();
			}
		}

		if(!columnExistAndIsNotEmpty(ir,LAYERS)) {
			ir = getDefaultLayers(ir);
		}

		// ppi stays 0 when absent; that value still takes part in choosing the generated map file
		// name.
		int ppi = 0;
		if(columnExistAndIsNotEmpty(ir,PPI)) {
			ppi = ir.column(PPI).toInt();
		}

		String[] s = getMapserverParams(ir, ppi);
	
		MapserverCGIRenderer mr = new MapserverCGIRenderer(param, s[EXE],s[MAP],s[TPL]);

		// All three keys map to the same generic message, handed to the renderer with
		// setErrorTextReplacers for its error text.
		Properties replacers = new Properties();
		replacers.setProperty("connection", "Mapserver rendering error. Please check the logfiles");
		replacers.setProperty("username",   "Mapserver rendering error. Please check the logfiles");
		replacers.setProperty("password",   "Mapserver rendering error. Please check the logfiles");
		mr.setErrorTextReplacers(replacers);

		//set default map_size from profile if it not exist
		String profileName = ir.column(PROFILE).toString();

		ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
		Profile profile = pm.getProfile(profileName);

		// map_size falls back to the profile's size, computed from the input row; setParam may
		// return a new row, hence the reassignment.
		if(!columnExistAndIsNotEmpty(ir,MAP_SIZE)) {
			ir = setParam(MAP_SIZE,profile.getMapSize().getWidthAndHeight(ir),ir);
		}

		// Without an explicit image type, the first profile image type preferred by an on-layer's
		// theme is used (see evaluatePreferedImageType).
		if(!columnExistAndIsNotEmpty(ir,MAP_IMAGETYPE)) {
			ir = evaluatePreferedImageType(profile,ir);
		} 

		//get additional layers
		if(additionalLayers) {
			ir = MapHandler.getAdditionalLayers(ses, profileName,ir,true,true);
		}

		// nosave only skips the session save further down; rendering is unchanged.
		if(columnExistAndIsNotEmpty(ir,NOSAVE)) {
			nosave = ir.column(NOSAVE).toBoolean();
		}
		String newExtent = null;
		String lastWKT = null;
		
		// mapext "lastcreatedlayer" is swapped for the extent stored by the last locate; in that
		// case lastWKT stays null, otherwise the session's last spatial query is passed to
		// changeExtent.
		if(columnExistAndIsNotEmpty(ir,MAPEXT) && ir.column(MAPEXT).toString().equalsIgnoreCase(LASTCREATEDLAYER)) {
			String lastExt = ses.getLastCreatedLayerExtent();
			ir.column(MAPEXT).set(lastExt);
		} else {
			lastWKT = ses.getLastSpatialQuery();
		}
		//changeExtent will return a string. Replace mapext parameter if given. 
		newExtent = MapUtils.changeExtent(ir, lastWKT);
		// A non-null result from changeExtent overwrites the mapext column in place.
		if(newExtent != null) {
			ir.column(MAPEXT).set(newExtent);
		}

		// Forwards each input column as a CGI parameter except internal prefixes and
		// map/exe/template, which the renderer already received through its constructor; for
		// example "cbinfo.sessionid" is skipped while "mapext" is passed on.
		for(int i=0; i<ir.size(); i++){
			String paramName = ir.column(i).getName();
			if( paramName.startsWith(JDAF_DOT) || 
				paramName.startsWith(CBINFO_DOT) || 
				paramName.startsWith(COOKIE_DOT) || 
				paramName.startsWith(FILE_DOT) ||
				paramName.startsWith(JAVA_DOT) ||
				paramName.equalsIgnoreCase("map") || 
				paramName.equalsIgnoreCase("exe") || 
				paramName.equalsIgnoreCase("template")) {
				continue;
			}
			String paramValue = ir.column(i).toString();
			if(!paramName.equalsIgnoreCase("id")) { //*** prevent adding of id 
				mr.addParm(paramName,paramValue);
			}
		}

		Param oParms = null;

		// On failure the debug text goes to standard output and only the plain error text goes
		// into the exception.
		if( !mr.render(param)){
			System.out.println(mr.getDebugErrorText());
			throw new Exception("Mapserver error: " + mr.getErrorText());
		}
		else {
			oParms = new Param( mr.getOutputParms()) ;
		}

		// The renderer's output parameters become the result row, renamed "result".
		Row or = oParms.toRow();
		or.setName(RESULT);

		or = postProcessResult(sessionState,ses,ir,or,profileName);
		// The session's last extent follows the extent MapServer actually returned, not the
		// requested one.
		if(ses != null && columnExistAndIsNotEmpty(or,MAPEXT)) {
			ses.setLastExtent(or.column(MAPEXT).toString());
		}

		// savemode "add" decides whether the saved result is stacked.
		boolean addToStack = isSaveModeAdd(req);
		if(ses != null && !nosave) {
			ses.savePCollection("last_map_result_pcollection", or,addToStack);
		}

		// Scalebar handling runs after the session save; the caller receives the row it returns.
		or = doScaleBar(sessionState,ir,or);
		
		return or;
	}

	/**
	 * The locating work is done by the session handler's add-dynamiclayer-from-datasource with the
	 * same input, and its result is discarded; the unchanged request is then rendered.
	 */
	private PCollection locateAndRenderTemplate2(SessionState sessionState, SimpleRequest req) throws Exception, RowstorageSQLException {
		
		SimpleRequest dynlayerReq = RequestFactory.createRequest("session","add-dynamiclayer-from-datasource",req.getInput().toRow()) ;

		sessionState.getRequestManager().getHandler("session").execute(sessionState, dynlayerReq, null);

		PCollection result = renderTemplate(sessionState, req);
		
		return result;
	}

	/**
	 * Rebuilds the request input from a saved row and continues with the session-handler locate
	 * route. pcolid is required, savename defaults to "save-locate-result", and saveposition
	 * defaults to Integer.MAX_VALUE. A non-numeric saveposition throws NumberFormatException.
	 */
	private PCollection locateAndRenderTemplateUseSavedRow2(SessionState sessionState, SimpleRequest req) throws Exception {

		Row input = req.getInput().toRow();

		String savename = null;
		if(!input.columnExists(SAVENAME)) {
			savename=SAVE_LOCATE_RESULT;
		} else { 
			savename =  input.column(SAVENAME).toString();
		}		
		
		if(!input.columnExists(PCOLID)) {
			throw new Exception("Column '"+PCOLID+"' missing in input");
		}
		String pcolId= input.column(PCOLID).toString();

		int savePosition = Integer.MAX_VALUE;
		if(input.columnExists(SAVEPOSITION)) {
			savePosition = Integer.parseInt(input.column(SAVEPOSITION).toString());
		}		

		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);
		
		PCollection pcol = ses.getPCollection(savename, savePosition, pcolId);

		// Only a saved collection that is a single row is usable; it is trimmed to columnlist and
		// composed with the input before replacing the request input.
		if(pcol != null && pcol.isRow()) {

			Row savedRow = filterRowByColumnList(input, pcol);

			Row newRow = Row.compose(input, savedRow);

			req.setInput(newRow);

			return locateAndRenderTemplate2(sessionState, req);
		}

		throw new Exception("No saved row with savename '"+savename+"', " +
				"saveposition"+" '"+savePosition+"' and "+
				PCOLID+"'"+pcolId+"'");
	}

	/**
	 * Same saved-row lookup as the "-2" variant, but it continues into locateAndRenderTemplate.
	 * Because the request still carries this operation name, that method treats the composed input
	 * as the only source row and queries no datasource.
	 */
	private PCollection locateAndRenderTemplateUseSavedRow(SessionState sessionState, SimpleRequest req) throws Exception {

		Row input = req.getInput().toRow();

		String savename = null;
		if(!input.columnExists(SAVENAME)) {
			savename=SAVE_LOCATE_RESULT;
		} else { 
			savename =  input.column(SAVENAME).toString();
		}		
		
		if(!input.columnExists(PCOLID)) {
			throw new Exception("Column '"+PCOLID+"' missing in input");
		}
		String pcolId= input.column(PCOLID).toString();

		int savePosition = Integer.MAX_VALUE;
		if(input.columnExists(SAVEPOSITION)) {
			savePosition = Integer.parseInt(input.column(SAVEPOSITION).toString());
		}		

		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);
		
		PCollection pcol = ses.getPCollection(savename, savePosition, pcolId);

		if(pcol != null && pcol.isRow()) {
			/** FILTER SAVED ROW **/

			Row savedRow = filterRowByColumnList(input, pcol);

			Row newRow = Row.compose(input, savedRow);

			req.setInput(newRow);

			return locateAndRenderTemplate(sessionState, req);
		}

		throw new Exception("No saved row with savename '"+savename+"', " +
				"saveposition"+" '"+savePosition+"' and "+
				PCOLID+"'"+pcolId+"'");
	}

	/**
	 * Returns a copy of the saved row reduced to the names in the comma-separated columnlist,
	 * matched case-insensitively after trimming. For example, "a, b" on a row with a, b, c drops
	 * c. Without columnlist every column is kept. An empty columnlist splits into one empty name,
	 * so every column with a non-empty name is dropped.
	 */
	private Row filterRowByColumnList(Row input, PCollection pcol) {
		String s;
		String[] columnList = null;
		if(input.columnExists(COLUMNLIST)) {
			s = input.column(COLUMNLIST).toString();
			columnList = s.split(",");
			for(int i=0; columnList!=null && i<columnList.length; i++) {
				if(columnList[i]!=null) {
					columnList[i]=columnList[i].trim();
				}
			}
		} 
		
		Row savedRowOriginal  = pcol.toRow();
		Row savedRow = savedRowOriginal.copy().toRow();

		/** Remove columns not in columnList **/
		if(columnList!=null && columnList.length>0) {
			// Iterates the unmodified original so removing columns from the copy does not shift
			// the indexes being examined.
			for(int i=0; i<savedRowOriginal.size(); i++) {
				boolean found = false;
				for(int h=0; !found && h<columnList.length; h++) {
					found = savedRowOriginal.column(i).getName().equalsIgnoreCase(columnList[h]);
				}
				if(!found) {
					savedRow=Row.removeColumn(savedRow,savedRowOriginal.column(i).getName());
				}
			}
		}
		return savedRow;
	}

	/**
	 * Locates rows, writes them to a temporary shapefile of the matching geometry type, registers
	 * it as a visible session dynamic layer and a datasource, and then renders. Connections, the
	 * iterator and the abort flag are cleaned up in the finally block whatever the outcome.
	 */
	private PCollection locateAndRenderTemplate(SessionState sessionState, SimpleRequest req) throws Exception,RowstorageSQLException {

		Row ir = req.getInput().toRow();

		String datasource="";
		String command=READ;
		String dynamiclayer="";
		String lineDynamiclayer="";
		String polygonDynamiclayer="";
		String pointDynamiclayer="";
		String tempDatasource="";
		String tempPolygonDatasource="";
		String tempLineDatasource="";
		String tempPointDatasource="";
		String filter=null;
		String spatialExpression=null;
		int maxrows=-1;

		/** Read optional parameters from request **/
		dynamiclayer = getColumnValue(ir,DYNAMICLAYER,null,false);
		polygonDynamiclayer=getColumnValue(ir,POLYGONDYNAMICLAYER,dynamiclayer,false);
		lineDynamiclayer=getColumnValue(ir,LINEDYNAMICLAYER,dynamiclayer,false);
		pointDynamiclayer=getColumnValue(ir,POINTDYNAMICLAYER,dynamiclayer,false);
		
		tempDatasource=getColumnValue(ir,TEMPDATASOURCE,dynamiclayer,false);
		tempPolygonDatasource=getColumnValue(ir,TEMPPOLYGONDATASOURCE,tempDatasource,false);
		tempLineDatasource=getColumnValue(ir,TEMPLINEDATASOURCE,tempDatasource,false);
		tempPointDatasource=getColumnValue(ir,TEMPPOINTDATASOURCE,tempDatasource,false);
		
		// maxrows -1 means no cap; a non-numeric value is rethrown with a clearer message but the
		// original stack trace.
		try {
			maxrows = Integer.parseInt(getColumnValue(ir,MAXROWS,"-1",false));
		} catch(Exception e) {
			Exception newE = new Exception("Input parameter '"+MAXROWS+"' is not numeric.");
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}

		// filter_base64 wins over filter, and the default is the predicate "true"; FilterUtil then
		// adds columns derived from the filter to the input row.
		if(columnExistAndIsNotEmpty(ir, FILTER_BASE64)) {
			filter = ir.column(FILTER_BASE64).toString();
			filter = Base64.decodeToString(filter).trim();
		} else {
			filter = getColumnValue(ir,FILTER,"true",false).trim();
		}

		ir = FilterUtil.addFilterColumns(filter, ir);
	
		// spatialexpression_base64 likewise wins over spatialexpression, which defaults to an
		// empty string, meaning no spatial filter.
		if(columnExistAndIsNotEmpty(ir, SPATIALEXPRESSION_BASE64)) {
			spatialExpression = ir.column(SPATIALEXPRESSION_BASE64).toString();
			spatialExpression = Base64.decodeToString(spatialExpression).trim();
		} else {
			spatialExpression = getColumnValue(ir,SPATIALEXPRESSION,"",false).trim();
		}

		String savename = null;
		if(!ir.columnExists(SAVENAME)) {
			savename=SAVE_LOCATE_RESULT;
		} else { 
			savename =  ir.column(SAVENAME).toString();
		}
		
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(ir);
		
		// Layers from any previous locate under these names are removed first; the same name may
		// be removed several times when the names coincide.
		if(dynamiclayer != null) {
			ses.removeDynamicLayer(dynamiclayer);
		}
		if(polygonDynamiclayer != null) {
			ses.removeDynamicLayer(polygonDynamiclayer);
		}
		if(lineDynamiclayer != null) {
			ses.removeDynamicLayer(lineDynamiclayer);
		}
		if(pointDynamiclayer != null) {
			ses.removeDynamicLayer(pointDynamiclayer);
		}

		DatasourceManager dm = ses.getDatasourceManager();

		RowList sourceRowList = null;
		Row tempOutputRow = null;
		Connection con = null;
		Connection tempCon = null;
		Datasource ds;
		SpatialIterator iter=null;
		StandardDatasourceContext context = null;
		PCollection result = null;
		String geometryType = null;

		try {

			// The operation name is that of the original request, so the saved-row route keeps
			// iter null and geometryType null here.
			if(req.getOperationName().equalsIgnoreCase("locate-and-get-map-data-use-saved-row")) {
				
				// use the input row as the only source row
				Row r = req.getInput().toRow();
				sourceRowList = r.getMetadata().createRowList();
				sourceRowList.add(r);

			} else {
				
				// The previous located result is removed before querying, so a query that finds
				// nothing leaves no saved result.
				ses.removePCollection(savename);

				datasource = getColumnValue(ir,DATASOURCE,null,true);
				command = getColumnValue(ir,COMMAND,command,false);
			
				//Create an iterator for the datasource
				ds = dm.getDatasource(datasource);
				context = (StandardDatasourceContext) ds.getContext();
				con = ds.getEndpoint().createConnection();
				// Wrapping order: attribute predicate, then spatial expression, then the row cap,
				// which reuses FilterIterator with an always-true predicate and the maxrows limit.
				iter = ((SpatialIterator)con.createIterator(ds.getCommand(command), context, ir));
				// The datasource context may already declare the geometry type; if it is null, it
				// is sniffed from the WKT below.
				geometryType = context.getGeometryType();
				if(iter!=null && filter!=null && !filter.equals("")) {
					Predicate p = new Predicate(filter);
					iter = new FilterIterator(iter, p);
				}
				if(iter!=null && spatialExpression!=null && !spatialExpression.equals("")) {
					DatasourceExpression expr = new DatasourceExpression(spatialExpression);
					iter = new SpatialFilterIterator(expr, iter, dm, ir);
				}
				if(maxrows>-1) {
					Predicate p = new Predicate("true");
					iter = new FilterIterator(iter, p, maxrows);
				}
				// Rows are read and saved only when there is at least one row and the session has
				// not been aborted.
				if(iter != null && iter.hasNext() && !ses.isAbort()) {
					sourceRowList = StandardDatasourceContext.getRowList(iter);
				
					//Save located rows in the session
					ses.savePCollection(savename, sourceRowList, false);

				}
				
				// The connection is committed and closed here and set to null, so the finally
				// block does not roll it back.
				con.commitTransaction();
				con.close();
				con=null;
			}

			//Write the source rows to a temporary shapefile dynamiclayer
			if(sourceRowList!=null&&sourceRowList.size()>0) {
				Datasource tempDs=null;
				for(int i=0; i<sourceRowList.size() && geometryType==null && !ses.isAbort(); i++) {
					Row r = sourceRowList.row(i);
					String geoCol = SHAPE_WKT;
					if(iter != null) {
						geoCol = iter.getGeoColumn();
					}
					String s = r.column(geoCol).toString();
					if(s != null) {
						int pos = s.indexOf("(");
						if(pos<0) {
							pos = s.indexOf(" ");
						}
						if(pos>0) {
							geometryType = s.substring(0,pos).trim().toLowerCase();
						}
					}
				}
				// Substring matching: "multipolygon" selects the polygon datasource and layer
				// name, and "linestring" selects line. An unsniffed type uses the polygon
				// datasource but keeps the general dynamiclayer name, and any other type uses
				// tempdatasource.
				if(geometryType==null) {
					tempDs = dm.getDatasource(tempPolygonDatasource);
				} else if(geometryType.indexOf("polygon")>=0) {
					tempDs = dm.getDatasource(tempPolygonDatasource);
					dynamiclayer = polygonDynamiclayer;
				} else if(geometryType.indexOf("line")>=0) {
					tempDs = dm.getDatasource(tempLineDatasource);
					dynamiclayer = lineDynamiclayer;
				} else if(geometryType.indexOf("point")>=0) {
					tempDs = dm.getDatasource(tempPointDatasource);
					dynamiclayer = pointDynamiclayer;
				} else {
					tempDs = dm.getDatasource(tempDatasource);
				}
					
				// Reached when the chosen layer name is null, for example when neither
				// dynamiclayer nor a typed name was supplied.
				if(dynamiclayer==null) {
					throw new Exception("Input parameter '"+DYNAMICLAYER+"' missing or no geometry present");
				}
				tempCon = tempDs.getEndpoint().createConnection();
				tempCon.beginTransaction();			
				// The write command returns a row whose filename and boundingbox columns are read
				// below.
				tempOutputRow = (Row) tempCon.execute(new SHPCreateAndWriteCommand(), tempDs.getContext(), sourceRowList);
				tempCon.commitTransaction();
			}

			// An abort requested while writing skips registering the layer, but rendering still
			// follows.
			if(tempOutputRow!=null && !ses.isAbort()) {
				//Set the dynamic layer file
				String fn = tempOutputRow.column(FILENAME).toString();
				ses.setLastCreatedLayerFile(fn);
				DynamicLayer dl = new DynamicLayer(dynamiclayer,fn);
				dl.setVisible(true);
				ses.addDynamicLayer(dl);

				// Also exposes the new file as a datasource named after the dynamic layer, but
				// only if a "dynamiclayers" endpoint exists.
				Endpoint endpoint = dm.getEndpoint("dynamiclayers");
				if (endpoint != null) {
					ShapefileContext ctx = new ShapefileContext(dl.getLayerFilename());
					Datasource ds1 = new Datasource(dynamiclayer, endpoint);
					ds1.setContext(ctx);
					ds1.registerCommands(new SHPFactory().createCommands());
					dm.registerDatasource(ds1.getName(), ds1);
				}
				
				// Stored for later requests that pass mapext or bbox as "lastcreatedlayer".
				String extent = tempOutputRow.column(BOUNDINGBOX).toString();
				ses.setLastCreatedLayerExtent(extent);					  
			}

			// null out columns whose type index is 9 before rendering
			Row newRow = (Row)ir.copy();
			for(int i=0; i<newRow.size() && !ses.isAbort(); i++) {
				if(newRow.column(i).getMetadata().getType().getIndex() == 9) {
					newRow.column(i).setNull();
				}
			}

			// The request now carries the input with the filter columns added above, and
			// renderTemplate renders from it.
			req.setInput(newRow);
			result = renderTemplate(sessionState, req);
			
			return result;
		} finally {
			// The abort flag is reset on every exit, including exceptions. Connections still open
			// are rolled back and closed, with their errors swallowed, so the exception that
			// caused the exit is the one that propagates.
			ses.setAbort(false);
			if(iter != null) {
				iter.close();
				iter=null;
			}
			
			try {
				if(con!=null) {
					try{con.rollbackTransaction();} catch(Exception e){}
					try{con.close();} catch(Exception e){}
					con=null;
				}
				if(tempCon!=null) {
					try{tempCon.rollbackTransaction();} catch(Exception e){}
					try{tempCon.close();} catch(Exception e){}
					tempCon=null;
				}
			} catch(Exception e) {

			}
		}
	}

	/**
	 * A column counts as given only when present and non-blank, so whitespace-only values fall
	 * back to the default, or throw when required.
	 */
	private String getColumnValue(Row ir, String columnName, String defaultValue, boolean isRequired) throws Exception {
		if (columnExistAndIsNotEmpty(ir, columnName)) {
			return ir.column(columnName).toString();
		} else {
			if (isRequired) {
				throw new Exception("Input parameter '"+columnName+"' missing.");
			} else {
				return defaultValue;
			}
		}
	}

	/**
	 * Passes every input column unfiltered to the renderer, with no profile defaults, additional
	 * layers, post-processing or scalebar. getMapserverParams still validates the map/template or
	 * profile route, but only the executable is used, since map and template are passed as null.
	 */
	private PCollection renderTemplateNative(SessionState sessionState, SimpleRequest req) throws Exception, RowstorageSQLException {

		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();

		Row ir = req.getInput().toRow();

		boolean nosave = false;
		if(columnExistAndIsNotEmpty(ir,NOSAVE)) {
			nosave = ir.column(NOSAVE).toBoolean();
		}
		
		int ppi = 0;
		if(columnExistAndIsNotEmpty(ir,PPI)) {
			ppi = ir.column(PPI).toInt();
		}

		String[] s = getMapserverParams(ir,ppi);

		MapserverCGIRenderer mr = new MapserverCGIRenderer(param, s[EXE],null,null);

		Param oParms = null;

		for(int i=0;i<ir.size(); i++){
			String paramName = ir.column(i).getName();
			String paramValue = ir.column(i).toString();
			mr.addParm(paramName,paramValue);
		}

		if( !mr.render(param)){
			throw new Exception("Error received from 'MapserverCGIRenderer': " + mr.getErrorText());
		}


		oParms = new Param( mr.getOutputParms()) ;

		Row or = oParms.toRow();
		or.setName(RESULT);

		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(ir);

		if(ses != null && columnExistAndIsNotEmpty(or,MAPEXT)) {
			ses.setLastExtent(or.column(MAPEXT).toString());
		}

		boolean addToStack = isSaveModeAdd(req);
		if(ses != null && !nosave) {
			ses.savePCollection("last_map_result_pcollection", or,addToStack);
		}

		return or;

	}

	/**
	 * Renders through renderTemplate with nosave forced to true, so only the combined result with
	 * the imagemap HTML is saved. The original input is restored on the request afterwards. The
	 * dynamic layers are taken from the session before rendering.
	 */
	private PCollection renderTemplateImagemap(SessionState sessionState, SimpleRequest req)throws Exception,RowstorageSQLException {

		Row inputRow = req.getInput().toRow();

		Vector dynLayers = null;
		boolean nosave = false;
		if(columnExistAndIsNotEmpty(inputRow,NOSAVE)) {
			nosave = inputRow.column(NOSAVE).toBoolean();
		}
		
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);

		if(ses != null) {
			dynLayers = ses.getDynamicLayers();
			if(columnExistAndIsNotEmpty(inputRow,MAPEXT)) {
				ses.setLastExtent(inputRow.column(MAPEXT).toString());
			}
		}

		Param renderInput = new Param(inputRow);
		renderInput.set(NOSAVE, "true");
		req.setInput(renderInput.toRow());
		Row outputRow = renderTemplate(sessionState, req).toRow();
		req.setInput(inputRow);

		Param outputParam = new Param(outputRow);

		// The imagemap row starts from the input and is then set from the render output, so
		// getCentroids can read mapext, mapwidth and mapheight from either.
		Param p = new Param(inputRow);
		p.setFrom(outputRow);

		Column col = getHtmlImagemap(p.toRow(),dynLayers);
		outputParam.set(IMAGEMAP,col.toString());

		Row or = outputParam.toRow();

		boolean addToStack = isSaveModeAdd(req);
		if(ses != null && !nosave) {
			ses.savePCollection("last_map_result_pcollection", or,addToStack);
		}

		return or;
	}

	/**
	 * Returns the raw image bytes and their type in a row named "map.get-map-raw", not CGI output
	 * parameters. Additional layers are always merged here, and a profile changed in the document
	 * cache is rebuilt before the map file is looked up.
	 */
	private PCollection renderMap(SessionState sessionState, SimpleRequest req) throws Exception,RowstorageSQLException {

		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		
		Row ir = req.getInput().toRow();

		int ppi = 0;
		if(columnExistAndIsNotEmpty(ir,PPI))
			ppi = ir.column(PPI).toInt();

		String profileName = ir.column(PROFILE).toString();

		ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
		Profile p = pm.getProfile(profileName);

		if(p.isChanged(GlobalRessources.getInstance().getDocumentCache())) {
			p.buildProfile();
		}

		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(ir);


		if(!columnExistAndIsNotEmpty(ir,LAYERS)) {
			ir = getDefaultLayers(ir);
		}

		if(!columnExistAndIsNotEmpty(ir,MAP_SIZE)) {
			ir = setParam(MAP_SIZE,p.getMapSize().getWidthAndHeight(ir),ir);
		} 

		ir = MapHandler.getAdditionalLayers(ses, profileName, ir,true,true);

		String[] s= getMapserverParams(ir, ppi);
		
		MapserverCGIRenderer mr = new MapserverCGIRenderer(param, s[EXE],s[MAP],s[TPL]);


		for(int i=0; i<ir.size(); i++){
			String paramName = ir.column(i).getName();
			String paramValue = ir.column(i).toString();
			if(paramName.equalsIgnoreCase("map") || 
			  paramName.equalsIgnoreCase("exe") || 
			  paramName.equalsIgnoreCase("template")) {
				continue;
			}
			mr.addParm(paramName,paramValue);
		}

		if( !mr.render(param))
			throw new Exception("Error received from 'MapserverCGIRenderer': " + mr.getErrorText());


		// Type indexes 7 and 5 are kept as given; the image column holds the renderer's bytes and
		// imagetype its type string.
		ColumnMetadata cm[] = {
				new ColumnMetadata(IMAGE,7),
				new ColumnMetadata(IMAGETYPE,5)			
		};

		RowMetadata rm = new RowMetadata(IMAGERESULT,cm);
		Row or = rm.createRow();
		or.column(IMAGE).set(mr.getMapimage());
		or.column(IMAGETYPE).set(mr.getImageType());
		return or;
	}

	/**
	 * Starts from the configured executable. An "exe" column is resolved relative to that
	 * executable's directory, canonicalized, and accepted only if it lies inside that directory.
	 * With the configured file at /a/bin/ms, "ms2" becomes /a/bin/ms2 and is accepted, while
	 * "../ms2" canonicalizes to /a/ms2 and throws.
	 */
	private String getMapserverExe(CBInfoParam param,Row ir) throws Exception {

		String mapserverExe = FileNames.getAbsMapserverFilename(param);
		if(mapserverExe==null || mapserverExe.length()==0) throw new Exception("No MapServer exe.");
		if(columnExistAndIsNotEmpty(ir,"exe")) {
			String requestedExe = ir.column("exe").toString();
			File exeDir = new File(mapserverExe).getAbsoluteFile().getParentFile().getCanonicalFile();
			File exeFile = new File(requestedExe);
			if(!exeFile.isAbsolute()) {
				exeFile = new File(exeDir, requestedExe);
			}
			exeFile = exeFile.getCanonicalFile();
			// Appending the separator makes the check strict, so a sibling directory such as
			// /a/bin2 does not pass as a prefix of /a/bin.
			if(!exeFile.getPath().startsWith(exeDir.getPath() + File.separator)) {
				throw new Exception("MapServer exe '"+requestedExe+"' is not in the MapServer folder.");
			}
			mapserverExe = exeFile.getPath();
		}
		return mapserverExe;
	}

	/**
	 * An explicit shapeFile argument wins over the input column. mapext, mapwidth and mapheight
	 * must be present; non-numeric sizes throw. The clipped rows carry world coordinates in
	 * wcx/wcy and pixel positions in imgx/imgy.
	 */
	private RowList getCentroids(Row inputRow, String shapeFile) throws Exception {
		if(shapeFile == null && columnExistAndIsNotEmpty(inputRow,SHAPEFILE)) {
			shapeFile = inputRow.column(SHAPEFILE).toString();
		}
	
		String mapext = inputRow.column(MAPEXT).toString();
		int mapwidth = Integer.parseInt(inputRow.column(MAPWIDTH).toString());
		int mapheight = Integer.parseInt(inputRow.column(MAPHEIGHT).toString());
		
		RowList rl = ShapeUtil.getClippedRowList(shapeFile, mapext, false, mapwidth, mapheight,"*", WCX, WCY, IMGX, IMGY, null);
		return rl;

	}

	/**
	 * Builds an HTML map element with one circle area per clipped feature of each visible session
	 * dynamic layer flagged for imagemaps. Per-row url, target and tooltip columns override the
	 * layer's own values. For example, imgx 120, imgy 45 and radius 6 give coords="120,45,6".
	 */
	private Column getHtmlImagemap(Row inputRow, Vector dynLayers) throws Exception {

		StringBuffer imap = new StringBuffer("\n<map name=\"imagemap\">\n");

		DynamicLayer dl;
		String shapefile;
		String toolTip;
		String target;
		String url;
		int radiusInPixel;

		for(int h=0; dynLayers!=null && h<dynLayers.size(); h++) {

			dl = (DynamicLayer) dynLayers.get(h);
			if(dl.isVisible() && dl.isCreateImagemap()) {

				radiusInPixel = dl.getPointRadiusInPixel();
				shapefile = dl.getLayerFilename();
				toolTip = dl.getToolTip();
				target = dl.getTarget();
				url = dl.getUrl();

				RowList rl = getCentroids(inputRow, shapefile);

				// Write html code for image map
				for(int i=0; rl!=null && i<rl.size(); i++) {
					Row r = rl.row(i);
					imap.append("<area");

					// Add href - overriding if present
					if(columnExistAndIsNotEmpty(r,"url")) {
						// Every attribute value goes through escapeHtml, so quotes and angle
						// brackets inside urls or tooltips cannot end the attribute early.
						imap.append(" href=\""); imap.append(escapeHtml(r.column("url").toString())); imap.append("\"");
					} else if(url!=null && !url.equals("")) {
						imap.append(" href=\""); imap.append(escapeHtml(url)); imap.append("\"");
					}
					
					// Add target - overriding if present
					if(columnExistAndIsNotEmpty(r,"target")) {
						imap.append(" target=\""); imap.append(escapeHtml(r.column("target").toString())); imap.append("\"");
					} else if(target!=null && !target.equals("")) {
						imap.append(" target=\""); imap.append(escapeHtml(target)); imap.append("\"");
					}
					
					// Add alt and title - overriding if present
					if(columnExistAndIsNotEmpty(r,"tooltip")) {
						 imap.append(" alt=\""); imap.append(escapeHtml(r.column("tooltip").toString())); imap.append("\"");
						 imap.append(" title=\""); imap.append(escapeHtml(r.column("tooltip").toString())); imap.append("\"");
					} else if(toolTip!=null && !toolTip.equals("")) {
						imap.append(" alt=\""); imap.append(escapeHtml(toolTip)); imap.append("\"");
						imap.append(" title=\""); imap.append(escapeHtml(toolTip)); imap.append("\"");
					}
					
					imap.append(" shape=\"circle\" coords=\"");
					imap.append(r.column("imgx").toInt()); imap.append(",");
					imap.append(r.column("imgy").toInt()); imap.append(",");
					imap.append(radiusInPixel);
					imap.append("\"/>");
				}
			}
		}
		imap.append("</map>\n");
		Column col = new Column(new ColumnMetadata(IMAGEMAP,5));
		col.set(imap.toString());
		return col;
	}

	/**
	 * The template name is mapped to an absolute path by FileNames, and the file must already
	 * exist.
	 */
	private String getTemplate(CBInfoParam param, Row ir) throws Exception {
		String tplFile = null;
		if(columnExistAndIsNotEmpty(ir,"template")) {
			tplFile = ir.column("template").toString();
			tplFile = FileNames.getAbsTempTemplateFilename(param, tplFile);
			if(!(new File(tplFile)).exists()) {
				throw new Exception("MapServer template '"+tplFile+"' not found.");
			}
			return tplFile;
		} else {
			throw new Exception("No MapServer template.");
		}
	} 


	/**
	 * Same rule as getTemplate, applied to the MAP file.
	 */
	private String getMap(CBInfoParam param, Row ir) throws Exception {
		String mapFile = null;
		if(columnExistAndIsNotEmpty(ir,"map")) {
			mapFile = ir.column("map").toString();
			mapFile = FileNames.getAbsTempMapFilename(param, mapFile);
			if(!(new File(mapFile)).exists())
				throw new Exception("MapServer MAP file '"+mapFile+"' not found.");
			return mapFile;
		} else {
			throw new Exception("No MapServer MAP file.");
		}		
	}

	/**
	 * Renders at a fixed print scale around a center point. ppi, scale and mapcenter are required.
	 * mapext and imgext are removed, so only mapxy, scale and map_resolution describe the view
	 * passed on. The result is post-processed but neither saved in the session nor given a
	 * scalebar.
	 */
	private PCollection renderTemplateFixedScale(SessionState sessionState, SimpleRequest req) throws Exception,RowstorageSQLException {
		
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		
		Row ir = req.getInput().toRow();
		String profileName = ir.column(PROFILE).toString();

		int ppi = 0;
		if(columnExistAndIsNotEmpty(ir,PPI)) { 
			ppi = ir.column(PPI).toInt();
		} else {
			throw new Exception("ppi (pixels per inch) param must exist in input row");
		}

		ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
		Profile profile = pm.getProfile(profileName);
		if(profile.isChanged(GlobalRessources.getInstance().getDocumentCache())) {
			profile.buildProfile();
		}

		double printScale = 0;
		String scale = null;
		if(columnExistAndIsNotEmpty(ir,SCALE)) { 
			scale = ir.column(SCALE).toString();
			printScale = Double.parseDouble(scale);
		} else {
			throw new Exception("scale param must exist in input row");
		}

		String mapCenter = null;
		if(columnExistAndIsNotEmpty(ir,MAPCENTER)) { 
			mapCenter = ir.column(MAPCENTER).toString();
		} else {
			throw new Exception("mapcenter param must exist in input row");
		}

		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(ir);

		if(!columnExistAndIsNotEmpty(ir,LAYERS)) {
			ir = getDefaultLayers(ir);
		}

		if(!columnExistAndIsNotEmpty(ir,MAP_SIZE)) {
			ir = setParam(MAP_SIZE,profile.getMapSize().getWidthAndHeight(ir),ir);
		} 

		ir = MapHandler.getAdditionalLayers(ses, profileName, ir,true,true);
		ir = setParam(MAPXY,mapCenter,ir);
		ir = setParam(SCALE,scale,ir);
		ir = setParam(MAP_RESOLUTION,""+ppi,ir);
		ir = removeParam(MAPEXT,ir);
		ir = removeParam(IMGEXT,ir);

		String[] s= getMapserverParams(ir, ppi);

		MapserverCGIRenderer mr = new MapserverCGIRenderer(param, s[EXE],s[MAP],s[TPL]);

		for(int i=0; i<ir.size(); i++){
			String paramName = ir.column(i).getName();
			String paramValue = ir.column(i).toString();
			if(paramName.equalsIgnoreCase("map") || 
			  paramName.equalsIgnoreCase("exe") || 
			  paramName.equalsIgnoreCase("template")) {
				continue;
			}
			mr.addParm(paramName,paramValue);
		}

		Param oParms = null;

		if(!mr.render(param))
			throw new Exception("Error received from 'MapserverCGIRenderer': " + mr.getErrorText());
		
		oParms = new Param( mr.getOutputParms()) ;
		Row or = oParms.toRow();
		// printscale is a rounded ratio string; scale "2500.4" becomes "1:2500".
		or = setParam(PRINTSCALE,"1:"+Math.round(printScale),or);
		or.setName(RESULT);

		or = postProcessResult(sessionState, ses, ir, or, profileName);
		return or;

	}

	private PCollection getCopyrightText(SessionState sessionState, SimpleRequest req) throws Exception,RowstorageSQLException {

		Row ir = req.getInput().toRow();

		String layers = "";
		if(columnExistAndIsNotEmpty(ir,LAYERS)) { 
			layers = ir.column(LAYERS).toString();
		}

		String profileName = ir.column(PROFILE).toString();

		ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
		Profile p = pm.getProfile(profileName);

		String t = p.getCopyRightText(layers);

		ColumnMetadata cm[] = {new ColumnMetadata(COPYRIGHTTEXT,5),
		};

		RowMetadata rm = new RowMetadata(COPYRIGHT,cm);
		Row or = rm.createRow();
		or.column(COPYRIGHTTEXT).set(t);
		return or;

	}

	public static Row getAdditionalLayers(CBInfoServerSession ses, String profileName, Row ir,boolean showDynamicLayers, boolean showCopyrightText) throws Exception {

		ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
		Profile profile = pm.getProfile(profileName);
		
		boolean isVersion5 = isMapserverVersion_5();

		URLParam p = new URLParam(ir);
		Vector<String> allLayers = new Vector<String>();
		// Layer names are separated by '+', ',' or space. "a, b" becomes "a", "", "b"; the empty
		// entry survives into the joined list, which then reads "a  b".
		if(columnExistAndIsNotEmpty(ir,LAYERS)) {
			String layers = ir.column(LAYERS).toString().trim().replace('+',' ').replace(',',' ');
			for(String l :  layers.replace('+', ' ').replace(',', ' ').split(" ")) {
				allLayers.add(l.trim());
			}
		}
		//Remove dynamiclayers not visible from list of layers
		if(columnExistAndIsNotEmpty(ir, USEDDYNAMICLAYERS2)) {
			String usedDynamicLayers = ir.column(USEDDYNAMICLAYERS2).toString();
			String[] usedDynLayer = usedDynamicLayers.replace('+', ' ').replace(',', ' ').split(" ");
			for(String udl : usedDynLayer) {
				udl = udl.trim();
				DynamicLayer dl = ses == null ? null : ses.getDynamicLayer(udl);
				if(dl == null || (!dl.isVisible() && showDynamicLayers)) { 
					int idx=0;
					for(int i=0; i< allLayers.size(); i++) {
						if(allLayers.get(i).equalsIgnoreCase(udl)) {
							allLayers.remove(i);
							// Stepping back after a removal makes the next iteration re-check the
							// element that shifted into position i.
							i--;
						}
					}
				}
			}
		}

		// The cbinfo.map.buildlayer setting enables writing per-request shapefiles for build-layer
		// themes within the bounding box.
		if(GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.map.buildlayer")) {
			createShapeFile(ses, ir, profile, isVersion5, allLayers, p);
		}

		if(ses != null) {
			String version = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbkort.version");
			// Status is "on" unless cbkort.version starts with "2.5" or "2.4", in which case it is
			// "default". For example, "2.4.1" gives default and "3.0" gives on.
			String status = version.indexOf("2.5")!=0 && version.indexOf("2.4") != 0? ON : DEFAULT;
			Vector dynLayers = ses.getDynamicLayers();
			for(int i=0; dynLayers!=null && i<dynLayers.size();i++) {
				
				DynamicLayer dl = (DynamicLayer) dynLayers.get(i);
				String layerName = dl.getLayerName();
				String layerFilename = dl.getLayerFilename();
				if(layerName != null && layerFilename != null) {
					// A dynamic layer is included if it is visible while showing dynamic layers,
					// or if it is already named in the list; it is appended to the list only when
					// the status is on.
					if((showDynamicLayers && dl.isVisible()) || isInList(layerName,allLayers)) {
				
						if(!allLayers.contains(layerName)) { // Add dynamic layer to list of layers if ON
							if(status.equals(ON)) {
								allLayers.add(layerName);
							}
						}

						if(isVersion5) {
							String key = MAP_DOT_LAYER+"["+layerName+"]";
							String value = "DATA '"+layerFilename+"' STATUS "+status;
							p.set(key, value);
						} else {
							p.set(MAP_UNDERSCORE+layerName+UNDERSCORE_DATA,layerFilename);
							p.set(MAP_UNDERSCORE+layerName+UNDERSCORE_STATUS,status);
						}
					}
				}
			}
		}

		if(profile.isExtendedCopyRight() && showCopyrightText) {
			boolean show = true;
			if(!profile.isCopyRightPersistent() && ir.columnExists(HIDECOPYRIGHT)&& StringUtil.isTrue(ir.column(HIDECOPYRIGHT).toString())) {
				show=false; //Column hidecopyright
			}
			
			if(show) {
				String cp = "";
				if(ir.columnExists(MAP_SIZE)) {
					cp=profile.getCopyRightPosition(ir.column(MAP_SIZE).toString());
				} else if(ir.columnExists(WIDTH) && ir.columnExists(HEIGHT)) {
					cp=profile.getCopyRightPosition(ir.column(WIDTH).toString()+" "+ir.column(HEIGHT).toString());
				} else {
					cp="0 0";
				}
				cp=StringUtil.replaceAll(cp, "+", " ");
				String[] l = allLayers.toArray(new String[allLayers.size()]);
				if(isVersion5) {
					String key = MAP_DOT_LAYER+"["+INTERNAL_COPYRIGHT+"]";
					String value = "FEATURE POINTS "+ cp+ " END TEXT '"+profile.getCopyRightText(l,true)+"' END";
					p.set(key,value);
				} else {
					p.set(MAP_INTERNAL_COPYRIGHT_FEATURE, NEW);
					p.set(MAP_INTERNAL_COPYRIGHT_FEATURE_POINTS,cp);
					
				}
				p.set(MAP_INTERNAL_COPYRIGHT_FEATURE_TEXT,profile.getCopyRightText(l,true));
			}
		}

		// allLayers is never null here, so this always runs. Both the lower- and upper-case keys
		// are removed before the space-joined list is set, for example ["a","b"] gives "a b".
		if(allLayers!= null) {
			p.remove(LAYERS);
			p.remove(LAYERS.toUpperCase());
			String layers = "";
			for(String l : allLayers) {
				layers += l + " ";
			}
			p.set(LAYERS, layers.trim());
		}
		ir = p.toRow();
		
		return ir;
	}

	/**
	 * Case-insensitive membership test that ignores null entries and returns false for a null name
	 * or list.
	 */
	private static boolean isInList(String s, Vector<String> a) {
		if(s!=null && a!=null) {
			for(String s1 : a) {
				if(s1!=null) {
					if(s.equalsIgnoreCase(s1)) {
						return true;
					}
				}
			}
			return false;  
		}
		return false;
	}

	/**
	 * For each listed layer that names a profile theme (lookup errors count as no theme), writes
	 * shapefiles to feed MapServer. A build-layer theme reads the datasource named after the
	 * layer, but only when a bounding box was set. Otherwise, including build-layer themes without
	 * a box, each theme layer with a datasource expression is evaluated.
	 */
	private static void createShapeFile(CBInfoServerSession ses, Row ir, Profile profile, boolean isVersion5,
			Vector<String> allLayers, URLParam p) throws Exception, IOException {
		boolean bboxUsed = setBbox(ses, ir, p);

		for(String layer : allLayers) {
			ProfileTheme t = null;
			try {
				t = profile.getThemeByName(layer);
			} catch(Exception e) {}
			if(t != null) {
			
				if(t.isBuildLayer() && bboxUsed) {

					Iterator iter = null;
					try {
						iter = getIteratorFromDatasource(ses, layer, null, p);
						createShapeFile(iter, p, layer, isVersion5);
					} finally {
						closeIterator(iter);
					}
				} else {
					for(Layer l : t.getLayers()) {
						Iterator masterIter = null;
						Iterator iter = null;

						if(l.getDatasourceExpression() != null) {
							try {
								masterIter = (l.getDatasourceName() != null && !l.getDatasourceName().trim().equals("")) ?
										getIteratorFromDatasource(ses, l.getDatasourceName(), l.getCommandName(), p) : null;
								
								// The optional master iterator from the layer's own datasource is
								// handed to the resolver for the expression; both iterators are
								// closed in the finally block.
								DatasourceResolver resolver = new DatasourceResolver(ses.getDatasourceManager(), masterIter);
								iter = (Iterator) l.getDatasourceExpression().evaluate(resolver);
								createShapeFile(iter, p, layer, isVersion5);
							} finally {
								closeIterator(masterIter);
								closeIterator(iter);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Takes the box from bbox, else mapext, else imgext, resolving "lastcreatedlayer" to the
	 * session's stored extent. It splits the box into min/max x/y parameters and returns whether a
	 * box was found. "10,20,30,40" yields four values, but "10, 20, 30, 40" splits into seven
	 * parts and throws.
	 */
	private static boolean setBbox(CBInfoServerSession ses, Row ir, URLParam p) throws Exception {
		String bbox=null;
		if(ir.columnExists(BBOX)) {
			bbox = ir.column(BBOX).toString();
		} else if(ir.columnExists(MAPEXT)){
			bbox = ir.column(MAPEXT).toString();
		} else if(ir.columnExists(IMGEXT)) {
			bbox = ir.column(IMGEXT).toString();
		}

		if(bbox!=null) {
			if(bbox.trim().equalsIgnoreCase(LASTCREATEDLAYER)) {
				bbox = ses.getLastCreatedLayerExtent();
			}
		}
	
		if(bbox!=null) {
			bbox = bbox.trim();
			bbox = bbox.replace('+',' ').replace(',',' ');
			String[] coord = bbox.split(" ");
			if(coord.length!=4) {
				throw new Exception("Invalid extent: "+bbox);
			}
			p.set(MIN_X_WC, coord[0]);
			p.set(MIN_Y_WC, coord[1]);
			p.set(MAX_X_WC, coord[2]);
			p.set(MAX_Y_WC, coord[3]);
		}
		return bbox!=null;
	}

	/**
	 * Close errors are swallowed so cleanup in finally blocks cannot replace an earlier exception.
	 */
	private static void closeIterator(Iterator iter) {
		if(iter != null) {
			try {
				iter.close();
				iter = null;
			} catch(Exception e2) {}
		}
	}

	/**
	 * Writes the rows to a new temporary shapefile and switches the layer on, pointing it at that
	 * file. With no rows the layer is switched off instead. The geometry type is taken from the
	 * first row's shape_wkt only.
	 */
	private static void createShapeFile(Iterator iter, URLParam p, String layer, boolean isVersion5) throws Exception, IOException {
		RowList rl = createRowListFromIterator(iter);
		if(rl == null) {
			if(isVersion5) {
				String key = MAP_DOT_LAYER+"["+layer+"]";
				String value = "STATUS off";
				p.set(key, value);
			} else {
				p.set(MAP_UNDERSCORE+layer+UNDERSCORE_STATUS,"off");
			}
		}

		if(rl != null && rl.size()>0) {
			String geometryType = rl.row(0).column(SHAPE_WKT).toGeometry().getGeometryType();

			// shapefile type codes: 5 polygon, 1 point, 3 line
			int type=0;
			if(geometryType.toLowerCase().indexOf(POLYGON)>=0) {
				type = 5;
			} else if(geometryType.toLowerCase().indexOf(POINT)>=0) {
				type = 1;
			} else if(geometryType.toLowerCase().indexOf(LINE)>=0) {
				type = 3;
			} else {
				throw new Exception("Usupported geometry type: " + geometryType);
			}

			ShapeFileWriter writer = new ShapeFileWriter();
			// createTempFile gives a unique "dynamic" name in the configured temp directory, so
			// concurrent requests do not overwrite each other's files.
			File f = File.createTempFile("dynamic", "",new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.temp.dir")));
			writer.createShapeFile(type, f.getAbsolutePath(), rl,type,SHAPE_WKT);
			if(isVersion5) {
				String key = MAP_DOT_LAYER+"["+layer+"]";
				String value = "DATA '"+f.getAbsolutePath()+"' STATUS "+ON;
				p.set(key, value);
			} else {
				p.set(MAP_UNDERSCORE+layer+UNDERSCORE_DATA,f.getAbsolutePath());
				p.set(MAP_UNDERSCORE+layer+UNDERSCORE_STATUS,ON);
			}
		}  
	}

	/**
	 * Command priority is an explicitly named command, which must exist, then "read-spatial", then
	 * "read", each given the parameter row that holds the bounding box. The iterator is wrapped
	 * together with its connection; if creating it fails, the connection is closed here before
	 * rethrowing.
	 */
	private static Iterator getIteratorFromDatasource(CBInfoServerSession ses, String datasourceName, String commandName, URLParam p) throws Exception {
		DatasourceManager dm = ses.getDatasourceManager();
		Datasource ds = dm.getDatasource(datasourceName);
		StandardDatasourceContext context = (StandardDatasourceContext) ds.getContext();
		Connection con = null;
		try {
			con = ds.getEndpoint().createConnection();
			Iterator iter = null;
			if(commandName != null) {
				if(ds.getCommand(commandName) != null) {
					iter = con.createIterator(ds.getCommand(commandName), context, p.toRow());
				} else {
					throw new Exception("Datasource '"+datasourceName+"' has no command '"+commandName+"'");
				}
			} else if(ds.getCommand(READ_SPATIAL) != null) {
				iter = con.createIterator(ds.getCommand(READ_SPATIAL), context, p.toRow());
			} else {
				iter = con.createIterator(ds.getCommand(READ), context, p.toRow());
			}
			return new ConnectionCloserIterator(iter, con);
		} catch(Exception e) {
			if(con != null) {
				try {con.close();con=null;}catch(Exception e2){}
			}
			throw e;
		}
	}

	/**
	 * Returns null, not an empty list, when there are no rows; the list takes its metadata from
	 * the first row. The iterator is closed here, and callers close it again through
	 * closeIterator.
	 */
	private static RowList createRowListFromIterator(Iterator iter) throws Exception {
		RowList rl = null;
		while(iter!=null && iter.hasNext()) {
			Row r = (Row)iter.next();
			if(rl == null) {
				rl = r.getMetadata().createRowList();
			}
			rl.add(r);
		}
		iter.close();
		return rl;
	}

	/**
	 * Only the first character of cbinfo.mapserver.version counts: "5.6" is version 5, "6.0" is
	 * not, and a missing or empty value is treated as not 5.
	 */
	private static boolean isMapserverVersion_5() throws Exception {
		String mapserverVersion = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.version");
		boolean isVersion5 = mapserverVersion != null && !mapserverVersion.equals("") ? mapserverVersion.charAt(0)=='5' : false;
		return isVersion5;
	}

	private static Row getSingleDynamicLayer(CBInfoServerSession ses, Row ir,String layerName) {    
		String[] layers = new String[1];
		layers[0] = layerName;
		return getNamedDynamicLayers(ses, ir, layers);
	}

	/**
	 * Adds map_name_data and map_name_status=on for each visible session dynamic layer whose name
	 * matches case-insensitively. It always uses this syntax whatever the MapServer version, and
	 * it needs a non-null session.
	 */
	private static Row getNamedDynamicLayers(CBInfoServerSession ses, Row ir, String[] layerNames) {
		Vector dynLayers = ses.getDynamicLayers();
		String layerFilename=null;

		for(int i=0; dynLayers!=null && i<dynLayers.size();i++) {

			DynamicLayer dl = (DynamicLayer) dynLayers.get(i);
			String name = dl.getLayerName();
			layerFilename = dl.getLayerFilename();

			if(dl.isVisible() && StringUtil.isInStringArrayIgnoreCaseWithoutException(name, layerNames) && layerFilename!= null) {

				Param p = new Param(ir);
				p.set(MAP_UNDERSCORE+name+UNDERSCORE_DATA,layerFilename);
				p.set(MAP_UNDERSCORE+name+UNDERSCORE_STATUS,ON);
				ir = p.toRow();
			}
		}
		return ir;
	}

	/**
	 * Joins the profile's on-themes with '+', for example roads and water give "roads+water". The
	 * result replaces a layers column that exists but is blank, or is added as a new column.
	 */
	public static Row getDefaultLayers(Row ir) throws Exception {

		String profileName = ir.column(PROFILE).toString();

		StringBuffer layers = new StringBuffer();
		ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
		pm.getProfile(profileName); 

		Vector onThemes = pm.getProfile(profileName).getOnThemes();
		for(int i=0; i<onThemes.size(); i++) {
			if(i>0)
				layers.append("+"+(String)onThemes.get(i));
			else
				layers.append((String)onThemes.get(i));
		}
		if(!columnExistAndIsNotEmpty(ir,LAYERS)) {
			Param p = new Param(ir);
			p.set(LAYERS,layers.toString());
			ir = p.toRow();
		}
		else
			ir.column(LAYERS).set(layers.toString());
		return ir;
	}



	/**
	 * Adds a missing column through Param, which yields a new row, or sets an existing one in
	 * place; callers must use the returned row.
	 */
	private Row setParam(String name, String value, Row r) {
		if(!r.getMetadata().columnExist(name)) {
			Param p = new Param(r);
			p.set(name,value);
			r = p.toRow();
		} else {
			r.column(name).set(value);
		};
		return r;
	}


	/**
	 * Rebuilds the row without the named column only when it exists; otherwise the same row is
	 * returned.
	 */
	private Row removeParam(String name, Row r) {
		if(r.getMetadata().columnExist(name)) {
			Param p = new Param(r);
			p.getProperties().remove(name);
			r = p.toRow();
		}
		return r;
	}

	private Row postProcessResult(SessionState sessionState, CBInfoServerSession ses, Row ir, Row or,String profileName) throws Exception {


		ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
		Profile profile = pm.getProfile(profileName);

		long mapW = 0;
		long mapH = 0;
		if(ir.columnExists(MAP_SIZE)) {
			String ms[] = ir.column(MAP_SIZE).toString().split("[+ ]");
			mapW = Long.parseLong(ms[0]);
			mapH = Long.parseLong(ms[1]);
		}

		Vector<String> copyrightLayers = new Vector<String>();

		if(profile.isExtendedCopyRight()) {
			boolean show = true;
			if(!profile.isCopyRightPersistent() && ir.columnExists(HIDECOPYRIGHT)) {
				show= !StringUtil.isTrue(ir.column(HIDECOPYRIGHT).toString());
			}
			if(show && ir.columnExists(MAP_INTERNAL_COPYRIGHT_FEATURE_TEXT)) {

				String cpText = ir.column(MAP_INTERNAL_COPYRIGHT_FEATURE_TEXT).toString();

				if(profile.isExtendedCopyRight()){

					// The returned array is read as x, y, width and height in that order.
					long[] size=profile.getCopyRightBounds(cpText,mapW,mapH);

					Param par = new Param(or);
					par.set(COPYRIGHTTEXTX, size[0]);
					par.set(COPYRIGHTTEXTY, size[1]);
					par.set(COPYRIGHTTEXTWIDTH, size[2]);
					par.set(COPYRIGHTTEXTHEIGHT, size[3]);
					par.set(COPYRIGHTTEXTACTION, profile.getCopyRightAction());
					or=par.toRow();

				}
			}
		}

		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		
		// Remove image references whose temporary files don't exist
		or = checkTempFilename(or,param,LEGEND);
		or = checkTempFilename(or,param,IMG);
		or = checkTempFilename(or,param,SCALEBAR);
		or = checkTempFilename(or,param,REF);

		return or;

	}

	/**
	 * Resolves the column's file name against the temporary image location and removes the column
	 * when the file does not exist; otherwise the same row is returned.
	 */
	private Row checkTempFilename(Row row, CBInfoParam param, String colname) {
		Row row2=row;
		if(row.columnExists(colname)) {
			String fn = FileNames.getAbsTempImageFilename(param, row.column(colname).toString());
			if(!new File(fn).exists()){
				row2 = Row.removeColumn(row, colname);
			}
		}
		return row2;
	}

	/**
	 * '+' separation takes priority over spaces, and commas are not split: "a+b c" gives "a" and
	 * "b c".
	 */
	private static String[] getLayers(Row row) {

		if(columnExistAndIsNotEmpty(row,LAYERS))	{
			String layers = row.column(LAYERS).toString();
			String[] lArr = null;
			if(layers.indexOf("+")>-1) {
				lArr=layers.split("\\+");
			} else {
				lArr=layers.split(" ");
			}	
			return lArr;
		}
		return null;
	}

	/**
	 * False for a missing column, a null or indicated-null value, or a value that is blank after
	 * trimming.
	 */
	private static boolean columnExistAndIsNotEmpty(Row r, String columnName) {
		if(r.getMetadata().columnExist(columnName)) {
			Column c = r.column(columnName);
			if(c!=null && !c.isNull()&& !c.isIndicatedNull() && !c.toString().trim().equals("")) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Escapes the five HTML-significant characters and returns null for null input.
	 */
	private static String escapeHtml(String s) {
		if(s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Runs only when scalebarname is given, and updates the output only when it has a non-blank
	 * scalebar value. The map width comes from the output mapext ("0 0 1000 500" gives 1000), and
	 * the pixel width is scaled to 96 ppi: mapwidth 2000 at ppi 300 gives (int)(96/300*2000) =
	 * 640.
	 */
	private Row doScaleBar(SessionState sessionState, Row ir, Row output) throws Exception {

		String scaleBarName = null;
		if(columnExistAndIsNotEmpty(ir,SCALEBARNAME)) {
			scaleBarName=ir.column(SCALEBARNAME).toString();
			ScaleBars sb = ScaleBars.getInstance();
			// Called on the shared ScaleBars instance before its expression and name are read
			// below.
			sb.findScaleBar(scaleBarName);
			String path = CBInfoParam.getStringValue("cbinfo.imagepath.dir");
			String imgextStr = output.column(MAPEXT).toString();
			// mapext is split on single spaces, so a mapext joined with '+' fails to parse here.
			String[] imgext = imgextStr.split(" ");
			double[] imgextDouble = new double [imgext.length]; 
			for(int i=0; i<imgext.length; i++) {
				imgextDouble[i]=Double.parseDouble(imgext[i]); 
			}
			double wMeters = imgextDouble[2]-imgextDouble[0];
			int wPixels = output.column(MAPWIDTH).toInt();
			
			if(columnExistAndIsNotEmpty(ir,PPI)) {
				int ppi = Integer.parseInt(ir.column(PPI).toString());
				wPixels=(int)(96.0/ppi*wPixels);
			}


			if(columnExistAndIsNotEmpty(output,SCALEBAR)) {
				try {
					// With an expression, the scalebar value becomes the expression evaluated on
					// the extent and widths composed with the input. Otherwise an image is
					// generated, only its file name is stored, and its width and height are added.
					if(sb.getScalebarExpression() != null) {
						StringExpression expr = sb.getScalebarExpression();
						RowMetadata rm = new RowMetadata(0);
						rm.add(new ColumnMetadata(SCALEBARNAME,5));
						rm.add(new ColumnMetadata(X1_WC,2));
						rm.add(new ColumnMetadata(Y1_WC,2));
						rm.add(new ColumnMetadata(X2_WC,2));
						rm.add(new ColumnMetadata(Y2_WC,2));
						rm.add(new ColumnMetadata(WIDTH_WC,2));
						rm.add(new ColumnMetadata(WIDTH_PX,2));
						Row r = rm.createRow();
						r.column(SCALEBARNAME).set(sb.getName());
						r.column(X1_WC).set(imgextDouble[0]);
						r.column(Y1_WC).set(imgextDouble[1]);
						r.column(X2_WC).set(imgextDouble[2]);
						r.column(Y2_WC).set(imgextDouble[3]);
						r.column(WIDTH_WC).set(wMeters);
						r.column(WIDTH_PX).set(wPixels);
						r = Row.compose(ir,r);
						output = setParam(SCALEBAR,expr.evaluate(r),output);
					} else {
						Row r = ScaleBar.generate(CBInfoParam.getStringValue("cbinfo.fontset"),sb,  wMeters, wPixels, path);
						File newFile = new File(r.column(FILENAME).toString());
						output.column(SCALEBAR).set(newFile.getName());
						output = setParam(SCALEBARWIDTH,r.column(WIDTH).toString(),output);
						output = setParam(SCALEBARHEIGHT,r.column(HEIGHT).toString(),output);
					}
				} catch( Exception e ) {
					Exception newE = new Exception("Failed to draw scalebar, additional information: "+e.getMessage());
					newE.setStackTrace(e.getStackTrace());
					throw newE;
				}
			}
		}
		return output;
	}

	/**
	 * Builds an index query on one shape of a dynamic layer, pointing the layer at fileName with
	 * the configured template and the given size and extent. It runs "get-map-data" through the
	 * request manager, so the work is done by renderTemplate.
	 */
	public static Row renderByShapeIndex(int shpIdx,Row ir,SessionState sessionState, String dynamiclayer, String fileName, String mapSize, String extent) throws Exception {

		URLParam p = new URLParam(ir);
		p.set(MAP_SIZE, mapSize);
		p.set(MAP_UNDERSCORE+dynamiclayer+UNDERSCORE_DATA,fileName);
		p.set(MODE,INDEXQUERY);
		p.set(SHAPEINDEX,shpIdx);
		p.set(QLAYER,dynamiclayer);
		p.set(MAP_UNDERSCORE+dynamiclayer+UNDERSCORE_TEMPLATE,CBInfoParam.getStringValue("cbinfo.mapserver.template"));
		p.set(MAPEXT,extent);

		SimpleRequest sr = new SimpleRequest("map", "get-map-data");
		sr.setInput(p.toRow());
		Row result = sessionState.getRequestManager().execute(sr, null).getOutput().toRow();

		return result;
	}

	/**
	 * Same query as renderByShapeIndex, but one further visible session dynamic layer is switched
	 * on, using the map_name_data and map_name_status syntax.
	 */
	public static Row renderByShapeIndexWithSearchInfo(CBInfoServerSession ses, int shpIdx,Row ir,SessionState sessionState, String dynamiclayer, String searchInfoDynamicLayer, String fileName, String mapSize, String extent) throws Exception {

		URLParam p = new URLParam(ir);
		p.set(MAP_SIZE, mapSize);
		p.set(MAP_UNDERSCORE+dynamiclayer+UNDERSCORE_DATA,fileName);
		p.set(MODE,INDEXQUERY);
		p.set(SHAPEINDEX,shpIdx);
		p.set(QLAYER,dynamiclayer);
		p.set(MAP_UNDERSCORE+dynamiclayer+UNDERSCORE_TEMPLATE,CBInfoParam.getStringValue("cbinfo.mapserver.template"));
		p.set(MAPEXT,extent);
		Row r = MapHandler.getSingleDynamicLayer(ses, p.toRow(),searchInfoDynamicLayer);
		SimpleRequest sr = new SimpleRequest("map", "get-map-data");
		sr.setInput(r);
		Row result = sessionState.getRequestManager().execute(sr, null).getOutput().toRow();

		return result;
	}

	/**
	 * Profile image-type order decides priority, not layer order. With types [png, jpeg] and
	 * layers roads preferring jpeg and water preferring png, png is chosen. Theme lookup errors
	 * are ignored, and the row is unchanged when nothing matches.
	 */
	private Row evaluatePreferedImageType(Profile profile, Row ir) throws Exception {

		ArrayList imageTypes = profile.getMapFileImageTypes();
		String[] onLayers = getLayers(ir);

		for(int i=0; i<imageTypes.size(); i++) {
			String mapImageType = (String)imageTypes.get(i);
			for(int i1=0; onLayers!=null && i1<onLayers.length; i1++) {
				String onLayerName = onLayers[i1];
				
				try {
					ProfileTheme theme = profile.getThemeByName(onLayerName);
					if(theme!=null && theme.getPreferedImageType()!=null && 
							theme.getPreferedImageType().equalsIgnoreCase(mapImageType)) {
						ir = setParam(MAP_IMAGETYPE,theme.getPreferedImageType(),ir);
						return ir;
					}
				} catch(Exception e) {

				}
			}
		}
		return ir;
	}

	/**
	 * True only for a savemode value of exactly "add", compared case-sensitively.
	 */
	private boolean isSaveModeAdd(SimpleRequest req) {
		if(req.getInput()!=null) {
			if(req.getInput().toRow().columnExists(SAVEMODE)) {
				String mode = req.getInput().toRow().column(SAVEMODE).toString();
				if(mode != null && mode.equals(ADD)) {
					return true;
				}
			}
		}
		return false;
	}
}
