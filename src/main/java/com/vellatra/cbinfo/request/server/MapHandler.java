package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.datasource.expression.DatasourceResolver;
import com.vellatra.cbinfo.datasource.impl.shapefile.SHPFactory;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPCreateAndWriteCommand;
import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPWriteCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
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
import com.vellatra.cbinfo.request.server.mapserver.MapServerUtils;
import com.vellatra.cbinfo.request.server.mapserver.MapserverCGIRenderer;
import com.vellatra.cbinfo.request.server.mapserver.ScaleBars;
import com.vellatra.cbinfo.request.server.profile.Layer;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.request.server.profile.ProfileTheme;
import com.vellatra.cbinfo.servlet.adminservlet.XmlUtils;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.session.server.DynamicLayer;
import com.vellatra.cbinfo.user.UserProfile;
import com.vellatra.cbinfo.user.UserProfileManager;
import com.vellatra.cbinfo.util.FilterUtil;
import com.vellatra.cbinfo.util.MapUtils;
import com.vellatra.cbinfo.util.ScaleBar;
import com.vellatra.cbinfo.util.ShapeFileWriter;
import com.vellatra.cbinfo.util.ShapeUtil;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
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
import com.tormeria.lib.util.StringUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.imageio.ImageIO;

public class MapHandler implements RequestHandlerInterface
{
    private final static String ON = "on";
    private final static String USEDDYNAMICLAYERS = "useddynamiclayers";
    private final static String BBOX = "bbox";
    private final static String MAX_Y_WC = "max_y_wc";
    private final static String MAX_X_WC = "max_x_wc";
    private final static String MIN_Y_WC = "min_y_wc";
    private final static String MIN_X_WC = "min_x_wc";
    private final static String LINE = "line";
    private final static String POINT = "point";
    private final static String POLYGON = "polygon";
    private final static String SHAPE_WKT = "shape_wkt";
    private final static String READ_SPATIAL = "read-spatial";
    private final static String READ = "read";
    private final static String WIDTH_PX = "width_px";
    private final static String WIDTH_WC = "width_wc";
    private final static String Y2_WC = "y2_wc";
    private final static String X2_WC = "x2_wc";
    private final static String Y1_WC = "y1_wc";
    private final static String X1_WC = "x1_wc";
    private final static String COLUMNLIST = "columnlist";
    /**
     * Public request keys for saved locate results: savename picks the session collection,
     * saveposition and pcolid select the saved row, and command names the datasource command to
     * run.
     */
    public final static String SAVE_LOCATE_RESULT = "save-locate-result";
    private final static String DATASOURCE = "datasource";
    public final static String SAVEPOSITION = "saveposition";
    public final static String SAVENAME = "savename";
    public final static String COMMAND = "command";
    public final static String PCOLID = "pcolid";
    private final static String TEMPDATASOURCE = "tempdatasource";
    private final static String TEMPLINEDATASOURCE = "templinedatasource";
    private final static String TEMPPOLYGONDATASOURCE = "temppolygondatasource";
    private final static String TEMPPOINTDATASOURCE = "temppointdatasource";
    private final static String LINEDYNAMICLAYER = "linedynamiclayer";
    private final static String POLYGONDYNAMICLAYER = "polygondynamiclayer";
    private final static String POINTDYNAMICLAYER = "pointdynamiclayer";
    private final static String FILTER = "filter";
    private final static String FILTER_BASE64 = "filter_base64";
    private final static String SPATIALEXPRESSION = "spatialexpression";
    private final static String SPATIALEXPRESSION_BASE64 = "spatialexpression_base64";
    private final static String MAXROWS = "maxrows";
    private final static String LASTCREATEDLAYER = "lastcreatedlayer";
    private final static String ADD = "add";
    private final static String UNDERSCORE_TEMPLATE = "_template";
    private final static String QLAYER = "qlayer";
    private final static String SHAPEINDEX = "shapeindex";
    private final static String INDEXQUERY = "indexquery";
    private final static String MODE = "mode";
    private final static String HEIGHT = "height";
    private final static String WIDTH = "width";
    private final static String FILENAME = "filename";
    private final static String SCALEBARHEIGHT = "scalebarheight";
    private final static String SCALEBARWIDTH = "scalebarwidth";
    private final static String SCALEBARNAME = "scalebarname";
    private final static String REF = "ref";
    private final static String SCALEBAR = "scalebar";
    private final static String IMG = "img";
    private final static String LEGEND = "legend";
    private final static String MAP_INTERNAL_COPYRIGHT_FEATURE_TEXT = "map_internal-copyright_feature_text";
    private final static String MAP_INTERNAL_COPYRIGHT_FEATURE_POINTS = "map_internal-copyright_feature_points";
    private final static String NEW = "new";
    private final static String MAP_INTERNAL_COPYRIGHT_FEATURE = "map_internal-copyright_feature";
    private final static String HIDECOPYRIGHT = "hidecopyright";
    private final static String DEFAULT = "default";
    private final static String UNDERSCORE_STATUS = "_status";
    private final static String UNDERSCORE_DATA = "_data";
    private final static String MAP_UNDERSCORE = "map_";
    private final static String MAP_DOT_LAYER = "map.layer";
    private final static String INTERNAL_COPYRIGHT = "internal-copyright";
    private final static String COPYRIGHT = "copyright";
    private final static String DYNAMICLAYER = "dynamiclayer";
    private final static String PRINTSCALE = "printscale";
    private final static String IMGEXT = "imgext";
    private final static String MAP_RESOLUTION = "map_resolution";
    private final static String MAPXY = "mapxy";
    private final static String MAPCENTER = "mapcenter";
    private final static String SCALE = "scale";
    private final static String PPI = "ppi";
    private final static String IMGY = "imgy";
    private final static String IMGX = "imgx";
    private final static String WCY = "wcy";
    private final static String WCX = "wcx";
    private final static String RESULT = "result";
    /**
     * Column-name prefixes that renderTemplate and createMapRenderer keep out of the parameters
     * sent to MapServer.
     */
    private final static String JAVA_DOT = "java.";
    private final static String FILE_DOT = "file.";
    private final static String COOKIE_DOT = "cookie.";
    private final static String CBINFO_DOT = "cbinfo.";
    private final static String JDAF_DOT = "jdaf.";
    private final static String MAP_IMAGETYPE = "map_imagetype";
    private final static String MAP_SIZE = "map_size";
    private final static String PROFILE = "profile";
    private final static String LAYERS = "layers";
    private final static String OPACITIES = "opacities";
    private final static String ADDITIONALLAYERS = "additionallayers";
    private final static String SHAPEFILE = "shapefile";
    private final static String IMAGEMAP = "imagemap";
    public static final String IMAGE = "image";
    public static final String IMAGETYPE = "imagetype";
    /**
     * Metadata name of the row that get-map-raw returns, holding the image and imagetype columns.
     */
    public static final String IMAGERESULT = "map.get-map-raw";

    private final static String MAPEXT = "mapext";
    private final static String MAPWIDTH = "mapwidth";
    private final static String MAPHEIGHT = "mapheight";
    private final static String COPYRIGHTTEXT = "copyrighttext";

    /**
     * When true in the input, the render methods skip saving their result in the session; the
     * render itself still happens.
     */
    private final static String NOSAVE = "nosave";

    private final static String COPYRIGHTTEXTX= "copyright_text_x";
    private final static String COPYRIGHTTEXTY= "copyright_text_y";
    private final static String COPYRIGHTTEXTWIDTH= "copyright_text_width";
    private final static String COPYRIGHTTEXTHEIGHT= "copyright_text_height";
    private final static String COPYRIGHTTEXTACTION= "copyright_text_action";


    /**
     * Input column read by isSaveModeAdd; only the exact value add makes a saved result stack
     * instead of replace.
     */
    private final static String SAVEMODE= "savemode";

    /**
     * Indexes into the three-element array from getMapserverParams: executable path, map file and
     * template file.
     */
    public static final int EXE= 0;

    public static final int MAP= 1;
    public static final int TPL= 2;


    /**
     * Dispatches on the operation name, compared without case; lastResult is not passed on, and an
     * unknown name throws.
     */
    @Override
    public PCollection execute(SessionState sessionState,SimpleRequest req,PCollection lastResult) throws Exception
    {

        if (req.getOperationName().equalsIgnoreCase("locate-and-get-map-data-use-saved-row"))
        {
            return(locateAndRenderTemplateUseSavedRow(sessionState,req));
        }
        else if (req.getOperationName().equalsIgnoreCase("locate-and-get-map-data"))
        {
            return(locateAndRenderTemplate(sessionState,req));
        }
        else if(req.getOperationName().equalsIgnoreCase("locate-and-get-map-data-use-saved-row-2"))
        {
            return(locateAndRenderTemplateUseSavedRow2(sessionState,req));
        }
        else if(req.getOperationName().equalsIgnoreCase("locate-and-get-map-data-2"))
        {
            return(locateAndRenderTemplate2(sessionState,req));
        }
        else if (req.getOperationName().equalsIgnoreCase("get-map-data"))
        {
            return(renderTemplate(sessionState,req));
        }
        else if (req.getOperationName().equalsIgnoreCase("get-wysiwyg-mapfile"))
        {
            return(getWysiWygMapFile(sessionState,req));
        }
        else if (req.getOperationName().equalsIgnoreCase("get-map-data-native"))
        {
            return(renderTemplateNative(sessionState,req));
        }
        else if (req.getOperationName().equalsIgnoreCase("get-map-data-and-imagemap"))
        {
            return(renderTemplateImagemap(sessionState,req));
        }
        else if (req.getOperationName().equalsIgnoreCase("get-map-raw"))
        {
            return(renderMap(sessionState,req));
        }
        else if (req.getOperationName().equalsIgnoreCase("get-copyright-text"))
        {
            return(getCopyrightText(sessionState,req));
        }
        else if (req.getOperationName().equalsIgnoreCase("get-fixed-scale-map"))
        {
            return(renderTemplateFixedScale(sessionState,req));
        }
        else
        {
            throw new Exception("Unknown operation: " + req.getOperationName());
        }
    }
    /**
     * Picks executable, map file and template: map and template columns together win over profile,
     * which uses the shared temp template and the generated map file for that profile and ppi;
     * with neither present it throws. The executable is resolved last, from configuration or an
     * allowed exe column.
     */
    private static String[] getMapserverParams(Row ir,int ppi) throws Exception,RowstorageSQLException
    {
        CBInfoParam param=GlobalRessources.getInstance().getCBInfoParam();
        String s[]=new String[3];
        if(columnExistsAndIsNotEmpty(ir,"map") && columnExistsAndIsNotEmpty(ir,"template"))
        {
            s[MAP]=getMap(param,ir);
            s[TPL]=getTemplate(param,ir);
        }
        else if(columnExistsAndIsNotEmpty(ir,PROFILE))
        {
            String profile=ir.column(PROFILE).toString();
            s[TPL]= FileNames.getAbsTempTemplateFilename(param);
            s[MAP]= getMapFileName(profile,ppi);
        }
        else
        {
            throw new Exception("Map and template or profile params must exist in input row");       
        }    
        s[EXE]=getMapserverExe(param,ir);
        return s;
    }
    /**
     * Returns the generated map file for a profile at a given ppi, creating it on demand.
     */
    public static String getMapFileName(String profile,int ppi) throws Exception
    {
        CBInfoParam param=GlobalRessources.getInstance().getCBInfoParam();
        String mapFile=FileNames.getAbsTempMapFilename(param, profile, ppi, "map");
        // The generated file is reused while it exists; only when it is missing is the profile
        // rebuilt if its documents changed, and a new map file written for this ppi.
        if(!new File(mapFile).exists())
        {
            ProfileManager pm=GlobalRessources.getInstance().getProfileManager();
            Profile p=pm.getProfile(profile);
            if(p.isChanged(GlobalRessources.getInstance().getDocumentCache()))
                p.buildProfile();
            mapFile=p.createMapfile(p.buildXMLMap(),param,ppi);
        }
        return mapFile;
    }
    /*
     * Renders the map template. Missing 'layers' and 'map_size' are taken from the profile.
     */
    private PCollection renderTemplate(SessionState sessionState,SimpleRequest req) throws Exception,RowstorageSQLException
    {
        // nosave only controls the session save near the end of the method; the render runs either
        // way.
        boolean nosave=false;
        Row ir=req.getInput().toRow();
        CBInfoServerSession ses=CBInfoSessionManager.getCBInfoSession(ir);
        boolean additionalLayers=true;
        if(columnExistsAndIsNotEmpty(ir,ADDITIONALLAYERS))
        {
            String s=ir.column(ADDITIONALLAYERS).toString();
            additionalLayers=!StringUtil.isFalse(s);
        }
        if(columnExistsAndIsNotEmpty(ir,LAYERS))
        {
            // The literal value default is cleared so the next check replaces it with the
            // profile's on themes joined with '+'.
            if(ir.column(LAYERS).toString().equals(DEFAULT))
                ir.column(LAYERS).setNull();
        }
        if(!columnExistsAndIsNotEmpty(ir,LAYERS))
            ir=getDefaultLayers(ir);
        String profileName=ir.column(PROFILE).toString();
        ProfileManager pm=GlobalRessources.getInstance().getProfileManager();
        Profile profile=pm.getProfile(profileName);
        
        if(!columnExistsAndIsNotEmpty(ir,MAP_SIZE))
            ir=setParam(MAP_SIZE,profile.getMapSize().getWidthAndHeight(ir),ir);

        // A theme's preferred image type is looked up only when the request names no image type;
        // see evaluatePreferredImageType for the order of choice.
        if(!columnExistsAndIsNotEmpty(ir,MAP_IMAGETYPE))
            ir=evaluatePreferredImageType(profile,ir);

        if(additionalLayers)
            ir=prepareAdditionalLayers(ses,buildLayerList(ses,ir,true),profileName,ir,true,true);
        if(columnExistsAndIsNotEmpty(ir, NOSAVE))
        {
            nosave=ir.column(NOSAVE).toBoolean();
        }
        String newExtent=null;
        String lastWKT=null;
    	// Commas become spaces so an extent sent as minx,miny,maxx,maxy reaches
    	// MapUtils.changeExtent space-separated; the lastcreatedlayer keyword is left for the next
    	// step.
    	if(columnExistsAndIsNotEmpty(ir,MAPEXT) && !ir.column(MAPEXT).toString().equalsIgnoreCase(LASTCREATEDLAYER))
    	{
    		String me=ir.column(MAPEXT).toString();
    		me=StringUtil.replaceAllIgnoreCase(me,",", " ");
    		ir.column(MAPEXT).set(me);
    	}
      // lastcreatedlayer is swapped for the session's stored extent of the last locate result; in
      // every other case the last spatial query's WKT is handed to changeExtent instead.
      if(columnExistsAndIsNotEmpty(ir, MAPEXT) && ir.column(MAPEXT).toString().equalsIgnoreCase(LASTCREATEDLAYER))
      {
        String lastExt = ses.getLastCreatedLayerExtent();
        ir.column(MAPEXT).set(lastExt);
      }
      else
      {
        lastWKT = ses.getLastSpatialQuery();
      }
    	// A non-null result replaces mapext, with each '+' turned into a space.
    	newExtent=MapUtils.changeExtent(ir,lastWKT);
    	if(newExtent != null)
    	{
    		newExtent=StringUtils.replace(newExtent,'+',' ');
    		ir.column(MAPEXT).set(newExtent);
    	}	
        // ppi 0 means none was given; the value selects which generated map file getMapFileName
        // uses for a profile.
        int ppi=0;
        if(columnExistsAndIsNotEmpty(ir,PPI))
        	ppi=ir.column(PPI).toInt();
        String s[]=getMapserverParams(ir,ppi);
        CBInfoParam param=GlobalRessources.getInstance().getCBInfoParam();
        // The renderer gets the executable, map file and template chosen by getMapserverParams,
        // indexed by EXE, MAP and TPL.
        MapserverCGIRenderer mr=new MapserverCGIRenderer(param,s[MapHandler.EXE],s[MapHandler.MAP],s[MapHandler.TPL]);
        // Registers one generic message for the keys connection, username and password as
        // error-text replacers on the renderer.
        Properties replacers=new Properties();
        replacers.setProperty("connection", "Mapserver rendering error. Please check the logfiles");
        replacers.setProperty("username", "Mapserver rendering error. Please check the logfiles");
        replacers.setProperty("password", "Mapserver rendering error. Please check the logfiles");
        mr.setErrorTextReplacers(replacers);
        // Internal columns with the jdaf., cbinfo., cookie., file. or java. prefix, the file
        // selectors map, exe and template, and id are held back; every other input column becomes
        // a CGI parameter.
        for(int i=0;i<ir.size();i++)
        {
            String paramName=ir.column(i).getName();
            if(!paramName.startsWith(JDAF_DOT)
            	&& !paramName.startsWith(CBINFO_DOT)
            	&& !paramName.startsWith(COOKIE_DOT)
            	&& !paramName.startsWith(FILE_DOT)
            	&& !paramName.startsWith(JAVA_DOT)
            	&& !paramName.equalsIgnoreCase("map")
            	&& !paramName.equalsIgnoreCase("exe")
            	&& !paramName.equalsIgnoreCase("template"))
            {
                String paramValue=ir.column(i).toString();
                if(!paramName.equalsIgnoreCase("id"))
                    mr.addParm(paramName, paramValue);
            }
        }
        // On failure the detailed text goes to standard output while the exception carries the
        // renderer's replaced error text.
        if(!mr.render(param))
        {
            System.out.println(mr.getDebugErrorText());
            throw new Exception("Mapserver error: "+mr.getErrorText());
        }
        // The renderer's output parameters become the result row, named result.
        Param oParms=new Param(mr.getOutputParms());
		Row or = oParms.toRow();
		or.setName(MapHandler.RESULT);
		or=postProcessResult(sessionState,ses,ir,or,profileName);
		// The rendered extent is kept in the session as the last extent when the output has one.
		if (ses != null && MapHandler.columnExistsAndIsNotEmpty(or,MapHandler.MAPEXT))
		{
		    ses.setLastExtent(or.column(MapHandler.MAPEXT).toString());
		}
		// The result is saved before the scale bar is added; savemode=add stacks it instead of
		// replacing.
		if (ses != null && !nosave)
		{
		    boolean addToStack = isSaveModeAdd(req);
		    ses.savePCollection("last_map_result_pcollection",or,addToStack);
		}
        // Create and merge the scalebar with the result row
        or = doScaleBar(sessionState, ir, or);
        return or;
    }

  /**
   * Lets the session handler's add-dynamiclayer-from-datasource operation build the dynamic layer
   * from the same input row, discards that handler's result, then renders with renderTemplate.
   */
  private PCollection locateAndRenderTemplate2(SessionState sessionState, SimpleRequest req) throws Exception,RowstorageSQLException
  {
    SimpleRequest dynlayerReq = RequestFactory.createRequest("session","add-dynamiclayer-from-datasource",req.getInput().toRow());
    sessionState.getRequestManager().getHandler("session").execute(sessionState,dynlayerReq,null);
    PCollection result=renderTemplate(sessionState,req);
    return(result);
  }
  /**
   * Loads a saved row and renders through locateAndRenderTemplate2. savename defaults to
   * save-locate-result, pcolid is required and saveposition defaults to Integer.MAX_VALUE; no
   * matching row, or a collection that is not a single row, throws.
   */
  private PCollection locateAndRenderTemplateUseSavedRow2(SessionState sessionState, SimpleRequest req) throws Exception
  {
    Row input=req.getInput().toRow();
    String savename=null;
    if(!input.columnExists(SAVENAME))
    {
      savename=SAVE_LOCATE_RESULT;
    }
    else savename=input.column(SAVENAME).toString();
    if(!input.columnExists(PCOLID)) throw new Exception("Column '"+PCOLID+"' missing in input");
    String pcolId=input.column(PCOLID).toString();
    int savePosition=Integer.MAX_VALUE;
    if(input.columnExists(SAVEPOSITION))
    {
      // parseInt throws NumberFormatException on a non-numeric saveposition.
      savePosition=Integer.parseInt(input.column(SAVEPOSITION).toString());
    }
    CBInfoServerSession ses=CBInfoSessionManager.getCBInfoSession(input);
    PCollection pcol=ses.getPCollection(savename,savePosition,pcolId);
    if(pcol != null && pcol.isRow())
    {
      // The saved row, cut down by columnlist, is combined with the request input by Row.compose
      // and replaces the request input for the locate step.
      Row savedRow=filterRowByColumnList(input, pcol);
      Row newRow=Row.compose(input, savedRow);  
      req.setInput(newRow);
      return(locateAndRenderTemplate2(sessionState, req));
    }
    throw new Exception("No saved row with savename '"+savename+"', "+SAVEPOSITION+" '"+savePosition+"' and "+PCOLID+"'"+pcolId+"'");
  }
  /**
   * Same lookup as locateAndRenderTemplateUseSavedRow2, but the operation name stays
   * locate-and-get-map-data-use-saved-row, so locateAndRenderTemplate uses the composed row itself
   * as the only located row instead of querying a datasource.
   */
  private PCollection locateAndRenderTemplateUseSavedRow(SessionState sessionState, SimpleRequest req) throws Exception
  {
    Row input=req.getInput().toRow();
    String savename=null;
    if(!input.columnExists(SAVENAME))
    {
      savename=SAVE_LOCATE_RESULT;
    }
    else savename=input.column(SAVENAME).toString();
    if(!input.columnExists(PCOLID)) throw new Exception("Column '"+PCOLID+"' missing in input");
    String pcolId=input.column(PCOLID).toString();
    int savePosition=Integer.MAX_VALUE;
    if(input.columnExists(SAVEPOSITION))
    {
      savePosition=Integer.parseInt(input.column(SAVEPOSITION).toString());
    }
    CBInfoServerSession ses=CBInfoSessionManager.getCBInfoSession(input);
    PCollection pcol=ses.getPCollection(savename,savePosition,pcolId);
    if(pcol != null && pcol.isRow())
    {
      Row savedRow=filterRowByColumnList(input, pcol);
      Row newRow=Row.compose(input, savedRow);
      req.setInput(newRow);
      return(locateAndRenderTemplate(sessionState, req));
    }
    throw new Exception("No saved row with savename '"+savename+"', "+SAVEPOSITION+" '"+savePosition+"' and "+PCOLID+"'"+pcolId+"'");
  }

  /**
   * Copies the saved row and, when columnlist is given, drops every column whose name, compared
   * without case, is not in the comma-separated list; names are trimmed, so 'Name, Id' keeps
   * columns name and ID. The copy leaves the saved collection unchanged, and names are read from
   * the original so removals don't shift the positions being read.
   */
  private static Row filterRowByColumnList(Row input, PCollection pcol)
  {
    String[] columnList=null;
    if(input.columnExists(COLUMNLIST))
    {
      String s=input.column(COLUMNLIST).toString();
      columnList=s.split(",");
      for(int i=0;columnList != null && i<columnList.length;i++)
      {
        if(columnList[i] != null)
          columnList[i]=columnList[i].trim();
      }
    }
    Row savedRowOriginal=pcol.toRow();
    Row savedRow=savedRowOriginal.copy().toRow();
    if(columnList != null && columnList.length >0)
    {
      boolean found;
      for(int i=0;i<savedRowOriginal.size();i++)
      {
        found=false;
        for(int h=0;!found && h<columnList.length;h++)
        {
          found=savedRowOriginal.column(i).getName().equalsIgnoreCase(columnList[h]);
        }
        if(!found)
        {
          savedRow=Row.removeColumn(savedRow,savedRowOriginal.column(i).getName());
        }
      }
    }
    return(savedRow);
  }

  /*
   * Inputrow must contain:
   * 'profile'
   * It is also possible to use 'map' and 'template' instead.
   *
   * Optional input params:
   * additionallayers=false (true is used if this parameter is missing)
   */
    private PCollection locateAndRenderTemplate(SessionState sessionState,SimpleRequest req) throws Exception,RowstorageSQLException
    {
        Row ir=req.getInput().toRow();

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
    	// Names cascade: each geometry-specific dynamic layer falls back to dynamiclayer,
    	// tempdatasource also falls back to the dynamiclayer name, and each geometry-specific temp
    	// datasource falls back to tempdatasource. Example: only dynamiclayer=hits given makes
    	// every layer and temp datasource name hits.
    	dynamiclayer=getColumnValue(ir,DYNAMICLAYER,null,false);
    	polygonDynamiclayer=getColumnValue(ir,POLYGONDYNAMICLAYER,dynamiclayer,false);
    	lineDynamiclayer=getColumnValue(ir,LINEDYNAMICLAYER,dynamiclayer,false);
    	pointDynamiclayer=getColumnValue(ir,POINTDYNAMICLAYER,dynamiclayer,false);

    	tempDatasource=getColumnValue(ir,TEMPDATASOURCE,dynamiclayer,false);
    	tempPolygonDatasource=getColumnValue(ir,TEMPPOLYGONDATASOURCE,tempDatasource,false);
    	tempLineDatasource=getColumnValue(ir,TEMPLINEDATASOURCE,tempDatasource,false);
    	tempPointDatasource=getColumnValue(ir,TEMPPOINTDATASOURCE,tempDatasource,false);
        // maxrows -1 means no limit; a non-numeric value is rethrown with a clearer message but
        // keeps the original stack trace.
        try
        {
            maxrows=Integer.parseInt(getColumnValue(ir,MAXROWS,"-1",false));
        }
        catch(Exception e)
        {
            Exception newE=new Exception("Input parameter '"+MAXROWS+"' is not numeric.");
            newE.setStackTrace(e.getStackTrace());
            throw newE;
        }

        // filter_base64 wins over filter; without either the filter is the predicate true.
        if(columnExistsAndIsNotEmpty(ir,FILTER_BASE64))
        {
            filter=ir.column(FILTER_BASE64).toString();
            filter=Base64.decodeToString(filter).trim();
        }
        else
    	    filter=getColumnValue(ir,FILTER,"true",false).trim();
        ir=FilterUtil.addFilterColumns(filter,ir);
        // spatialexpression_base64 likewise wins over spatialexpression; an empty result adds no
        // spatial filter.
        if(columnExistsAndIsNotEmpty(ir,SPATIALEXPRESSION_BASE64))
        {
            spatialExpression=ir.column(SPATIALEXPRESSION_BASE64).toString();
            spatialExpression=Base64.decodeToString(spatialExpression).trim();
        }
    	else
            spatialExpression=getColumnValue(ir,SPATIALEXPRESSION,"",false).trim();

        // The located rows are saved under savename, save-locate-result unless the input names
        // another collection.
        String savename=null;
        if(!ir.columnExists(SAVENAME))
        {
          savename=SAVE_LOCATE_RESULT;
        }
        else savename=ir.column(SAVENAME).toString();
        CBInfoServerSession ses=CBInfoSessionManager.getCBInfoSession(ir);

        //remove dynlayer
        if(dynamiclayer != null)
        {
          // Dynamic layers under every candidate name are removed first, so a locate that finds
          // nothing leaves none of them in the session.
          ses.removeDynamicLayer(dynamiclayer);
        }
        if(polygonDynamiclayer != null)
          ses.removeDynamicLayer(polygonDynamiclayer);
        if(lineDynamiclayer != null)
          ses.removeDynamicLayer(lineDynamiclayer);
        if(pointDynamiclayer != null)
          ses.removeDynamicLayer(pointDynamiclayer);

        //Datasource
        DatasourceManager dm=ses.getDatasourceManager();
        RowList sourceRowList=null;
        Row tempOutputRow=null;
        Connection con=null;
        Connection tempCon=null;
        SpatialIterator iter=null;
        StandardDatasourceContext context=null;
        PCollection result=null;
        String geometryType=null;
        try
	      {
	        // Only the use-saved-row operation takes this branch: the request input, already
	        // composed with the saved row, is the single source row, no datasource is opened, and
	        // geometryType stays null so it is read from the row's shape_wkt.
	        if (req.getOperationName().equalsIgnoreCase("locate-and-get-map-data-use-saved-row"))
	        {
	          Row r=req.getInput().toRow();
	          sourceRowList=r.getMetadata().createRowList();
	          sourceRowList.add(r);
	        }
	        else
	        {
                    // The previous result under savename is dropped before the query, so a search
                    // without hits leaves nothing saved under that name.
                    ses.removePCollection(savename);
                    // datasource is required; command defaults to read, and the command gets ir as
                    // its input.
                    datasource=getColumnValue(ir,DATASOURCE,null,true);
                    command=getColumnValue(ir,COMMAND,command,false);
                    Datasource ds=dm.getDatasource(datasource);
                    context=(StandardDatasourceContext)ds.getContext();
                    con=ds.getEndpoint().createConnection();
                    iter=(SpatialIterator)con.createIterator(ds.getCommand(command),context,ir);
                    // The context may give the geometry type directly; when it is null the type is
                    // read from the rows further down.
                    geometryType=context.getGeometryType();
                    // Wrappers stack in order: attribute filter, then spatial filter, then a row
                    // cap, so maxrows counts rows that passed both filters; maxrows=10 yields at
                    // most the first ten matches.
                    if(iter != null && filter != null && !filter.equals(""))
                    {
                        Predicate p=new Predicate(filter);
                        iter=new FilterIterator(iter,p);
                    }

                    if(iter != null && spatialExpression != null && !spatialExpression.equals(""))
                    {
                        DatasourceExpression expr=new DatasourceExpression(spatialExpression);
                        iter=new SpatialFilterIterator(expr,iter,dm,ir);
                    }

                    // The cap reuses FilterIterator with the predicate true, so it only counts
                    // rows and filters none out.
                    if(maxrows>-1)
                    {
                        Predicate p=new Predicate("true");
                        iter=new FilterIterator(iter,p,maxrows);
                    }

                    // Rows are read and saved only when there is at least one and the session
                    // hasn't been aborted; the save is not stacked.
                    if(iter != null && iter.hasNext() && !ses.isAbort())
                    {
                    	sourceRowList=StandardDatasourceContext.getRowList(iter);
                    	ses.savePCollection(savename,sourceRowList,false);
                    }
                    // Setting con to null after a normal commit and close keeps the finally block
                    // from rolling it back.
                    con.commitTransaction();
                    con.close();
                    con=null;
                }
                if(sourceRowList != null && sourceRowList.size()>0)
                {
                	Datasource tempDs=null;
                        // When no type is known yet, the first row whose WKT has a word before '('
                        // or a space sets it. Example: 'MULTIPOLYGON (((1 2, 3 4, ...)))' gives
                        // multipolygon. A null value skips the row, and a bracket at position 0
                        // sets nothing.
                        for(int i=0;i<sourceRowList.size() && geometryType==null && !ses.isAbort();i++)
                        {
                          Row r=sourceRowList.row(i);
                          // shape_wkt is the geometry column when there is no iterator, as in the
                          // saved-row path.
                          String geoCol="shape_wkt";
                          if(iter != null)
                            geoCol=iter.getGeoColumn();
                          String s=r.column(geoCol).toString();
                          if(s != null)
                          {
                            int pos=s.indexOf("(");
                            if(pos<0)
                            {
                              pos=s.indexOf(" ");
                            }
                            if(pos>0)
                              geometryType=s.substring(0,pos).trim().toLowerCase();
                          }
                        }
                        // Matching is by substring, polygon first, then line, then point, so multi
                        // types go with their single forms. With no type found, the polygon temp
                        // datasource is used and dynamiclayer keeps its general value; an
                        // unrecognised type uses tempdatasource.
                        if(geometryType==null)
                        {
                          tempDs=dm.getDatasource(tempPolygonDatasource);
                        }
                        else if(geometryType.indexOf(POLYGON)>=0)
                        {
                          tempDs=dm.getDatasource(tempPolygonDatasource);
                          dynamiclayer=polygonDynamiclayer;
                        }
                        else if(geometryType.indexOf(LINE)>=0)
                        {
                          tempDs=dm.getDatasource(tempLineDatasource);
                          dynamiclayer=lineDynamiclayer;
                        }
                        else if(geometryType.indexOf(POINT)>=0)
                        {
                          tempDs=dm.getDatasource(tempPointDatasource);
                          dynamiclayer=pointDynamiclayer;
                        }
                        else
                        {
                        	tempDs=dm.getDatasource(tempDatasource);
                        }
                        // dynamiclayer is null here only when neither dynamiclayer nor the
                        // matching geometry-specific name was given.
                        if(dynamiclayer == null)
                        	throw new Exception("Input parameter '"+DYNAMICLAYER+"' missing or no geometry present");
                        // SHPCreateAndWriteCommand writes all source rows through the temp
                        // datasource and returns a row whose filename and boundingbox columns are
                        // read below.
                        tempCon=tempDs.getEndpoint().createConnection();
                        tempCon.beginTransaction();
                        tempOutputRow=(Row)tempCon.execute(new SHPCreateAndWriteCommand(),tempDs.getContext(),sourceRowList);
                        tempCon.commitTransaction();
                }
                if(tempOutputRow != null && !ses.isAbort())
                {
			// The new shapefile becomes the session's last created layer file and a visible
			// dynamic layer under the chosen name.
			String fn=tempOutputRow.column("filename").toString();
			ses.setLastCreatedLayerFile(fn);
                    DynamicLayer dl=new DynamicLayer(dynamiclayer,fn);
                    dl.setVisible(true);
                    ses.addDynamicLayer(dl);

                    // When a dynamiclayers endpoint exists, the new shapefile is also registered
                    // as a datasource under the dynamic layer's name with the shapefile commands,
                    // so later requests can query it by that name.
                    Endpoint endpoint=dm.getEndpoint("dynamiclayers");
            		if(endpoint != null)
            		{
                        ShapefileContext ctx=new ShapefileContext(dl.getLayerFilename());
                        Datasource ds=new Datasource(dynamiclayer,endpoint);
                        ds.setContext(ctx);
                        ds.registerCommands(new SHPFactory().createCommands());
                        dm.registerDatasource(ds.getName(), ds);
            		}
            		// The bounding box becomes the session's last created layer extent, which
            		// mapext=lastcreatedlayer resolves to during rendering.
            		String extent=tempOutputRow.column("boundingbox").toString();
            		ses.setLastCreatedLayerExtent(extent);
                }
                // A copy with columns of type index 9 set to null becomes the request input for
                // renderTemplate; ir itself is not altered by this loop.
                Row newRow=(Row)ir.copy();
                for(int i=0;i<newRow.size() && !ses.isAbort();i++)
                {
                	if(newRow.column(i).getMetadata().getType().getIndex()==9)
                	{
                		newRow.column(i).setNull();
                	}
                }
                req.setInput(newRow);
                result=renderTemplate(sessionState,req);
	      }
	      finally
	      {
	        // Runs on every exit: the abort flag is cleared, the iterator closed, and any
	        // connection still referenced is rolled back and closed, each step ignoring its own
	        // errors. tempCon is still set after its commit, so it is closed here on success too.
	        ses.setAbort(false);
	        if(iter != null)
	        {
	          iter.close();
	          iter=null;
	        }
	        try
	        {
	          if(con != null)
	          {
	            try
	            {
	              con.rollbackTransaction();
	            }
	            catch(Exception e)
	            {
	            }
	            try
	            {
	              con.close();
	            }
	            catch(Exception e)
	            {
	            }
	            con=null;
	          }
	          if(tempCon != null)
	          {
	            try
	            {
	              tempCon.rollbackTransaction();
	            }
	            catch(Exception e)
	            {
	            }
	            try
	            {
	              tempCon.close();
	            }
	            catch(Exception e)
	            {
	            }
	            tempCon=null;
	          }
	        }
	        catch(Exception e)
	        {
	        }
	      }
      return(result);
    }
    /**
     * Returns the column's text when it exists and is not blank; otherwise throws when required,
     * or returns the default, which may be null.
     */
    private static String getColumnValue(Row ir,String columnName,String defaultValue,boolean isRequired)throws Exception
    {
    	if(columnExistsAndIsNotEmpty(ir,columnName))
    		return(ir.column(columnName).toString());
    	if(isRequired)
    		throw new Exception("Input parameter '"+columnName+"' missing.");
    	return(defaultValue);
    }
    /**
     * Passes every input column, including map, exe, template and internal prefixes, straight to
     * MapServer, and gives the renderer no map or template file. No default layers, dynamic
     * layers, extent changes or post-processing are applied, yet getMapserverParams still needs
     * map and template or profile to find the executable.
     */
    private PCollection renderTemplateNative(SessionState sessionState,SimpleRequest req) throws Exception,RowstorageSQLException
    {
        CBInfoParam param=GlobalRessources.getInstance().getCBInfoParam();
        Row ir=req.getInput().toRow();
    	boolean nosave=false;
        if(columnExistsAndIsNotEmpty(ir, NOSAVE))
        {
            nosave=ir.column(NOSAVE).toBoolean();
        }
        int ppi=0;
        if(columnExistsAndIsNotEmpty(ir,PPI))
        	ppi=ir.column(PPI).toInt();
        String[] s=getMapserverParams(ir,ppi);
        MapserverCGIRenderer mr=new MapserverCGIRenderer(param,s[EXE],null,null);
        for(int i=0;i<ir.size();i++)
        {
            String paramName=ir.column(i).getName();
            String paramValue=ir.column(i).toString();
            mr.addParm(paramName, paramValue);
        }
        Param oParms=null;
        if(mr.render(param))
        {
            oParms=new Param(mr.getOutputParms());
    		Row or = oParms.toRow();
    		or.setName(RESULT);
    		CBInfoServerSession ses=CBInfoSessionManager.getCBInfoSession(ir);
    		if (ses != null && MapHandler.columnExistsAndIsNotEmpty(or,MapHandler.MAPEXT))
    		{
    		    ses.setLastExtent(or.column(MapHandler.MAPEXT).toString());
    		}
    		boolean addToStack = isSaveModeAdd(req);
    		// Saved like renderTemplate's result, unless nosave is set.
    		if (ses != null && !nosave) ses.savePCollection("last_map_result_pcollection",or,addToStack);
            return or;
        }
        throw new Exception("Error received from 'MapserverCGIRenderer': "+ mr.getErrorText());
    }
    /**
     * Renders through renderTemplate with saving turned off, adds an HTML imagemap of the visible
     * dynamic layers to the output, then saves the combined row once.
     */
    private PCollection renderTemplateImagemap(SessionState sessionState,SimpleRequest req) throws Exception,RowstorageSQLException
    {
        Row inputRow=req.getInput().toRow();
        Vector dynLayers=null;

  		CBInfoServerSession ses=null;
      	boolean nosave=false;
      	if(columnExistsAndIsNotEmpty(inputRow, NOSAVE))
      	{
          	nosave=inputRow.column(NOSAVE).toBoolean();
      	}
      	// The dynamic layers are read before rendering; a missing session leaves the list null and
      	// the imagemap empty.
      	ses=CBInfoSessionManager.getCBInfoSession(inputRow);
  		if(ses != null)
  		{
  		  dynLayers=ses.getDynamicLayers();
  		  // The input mapext is stored first; renderTemplate later overwrites it with the rendered
  		  // extent when the output has one.
  		  if(columnExistsAndIsNotEmpty(inputRow,MAPEXT))
  		    ses.setLastExtent(inputRow.column(MAPEXT).toString());
  		}	
        // the render saves nothing itself: the result with its imagemap is saved once below
        Param renderInput=new Param(inputRow);
        renderInput.set(NOSAVE,"true");
        req.setInput(renderInput.toRow());
        Row outputRow = renderTemplate(sessionState,req).toRow();
        // The original input is put back so isSaveModeAdd and the caller see the request as sent.
        req.setInput(inputRow);
        //Build Imagemap
        Param outputParam=new Param(outputRow);
        // Output values override input ones, so getCentroids reads the rendered mapext, mapwidth
        // and mapheight while still seeing input-only columns such as shapefile.
        Param p=new Param(inputRow);
        p.setFrom(outputRow);
        Column col=getHtmlImagemap(p.toRow(),dynLayers);
        outputParam.set(IMAGEMAP,col.toString());
		Row or = outputParam.toRow();
		boolean addToStack = isSaveModeAdd(req);
		// The saved result includes the imagemap column, which the inner render's result lacked.
		if (ses != null && !nosave) ses.savePCollection("last_map_result_pcollection",or,addToStack);
        return or;
    }
  /*
   * Renders the map and returns the raw image and its type.
   * Missing 'layers' and 'map_size' are taken from the profile.
   */
    private PCollection renderMap(SessionState sessionState,SimpleRequest req) throws Exception,RowstorageSQLException
    {
        CBInfoParam param=GlobalRessources.getInstance().getCBInfoParam();
        Row ir=req.getInput().toRow();
        int ppi=0;
        if(columnExistsAndIsNotEmpty(ir,PPI))
            ppi=ir.column(PPI).toInt();
        // profile is required here, even when map and template are given; the profile is rebuilt
        // if its documents changed.
        String profileName=ir.column(PROFILE).toString();
        ProfileManager pm=GlobalRessources.getInstance().getProfileManager();
        Profile p=pm.getProfile(profileName);
        if(p.isChanged(GlobalRessources.getInstance().getDocumentCache()))
            p.buildProfile();

        CBInfoServerSession ses=CBInfoSessionManager.getCBInfoSession(ir);
        // Unlike renderTemplate, a layers value of default is not cleared, and additional layers
        // are prepared without any way to turn them off.
        if(!columnExistsAndIsNotEmpty(ir,LAYERS))
            ir=getDefaultLayers(ir);
        if(!columnExistsAndIsNotEmpty(ir,MAP_SIZE))
            ir=setParam(MAP_SIZE,p.getMapSize().getWidthAndHeight(ir),ir);
        ir=prepareAdditionalLayers(ses,buildLayerList(ses,ir,true),profileName,ir,true,true);
        String s[]=getMapserverParams(ir,ppi);
        MapserverCGIRenderer mr=new MapserverCGIRenderer(param,s[EXE],s[MAP],s[TPL]);
        // Only map, exe and template are held back; internal prefixes and id are passed through to
        // MapServer.
        for(int i=0;i<ir.size();i++)
        {
            String paramName=ir.column(i).getName();
            String paramValue=ir.column(i).toString();
            if(!paramName.equalsIgnoreCase("map")
            	&& !paramName.equalsIgnoreCase("exe")
            	&& !paramName.equalsIgnoreCase("template"))
            {
                mr.addParm(paramName, paramValue);
            }
        }
        if(!mr.render(param)) throw new Exception("Error received from 'MapserverCGIRenderer': "+ mr.getErrorText());
        // The result holds the raw image and the type reported by the renderer instead of output
        // parameters; nothing is post-processed, saved or given a scale bar.
        ColumnMetadata[] cm = new ColumnMetadata[2];
    	cm[0]=new ColumnMetadata(IMAGE,7);
    	cm[1]=new ColumnMetadata(IMAGETYPE,5);
        RowMetadata rm=new RowMetadata(IMAGERESULT,cm);
        Row or =rm.createRow();
        or.column(IMAGE).set(mr.getMapimage());
        or.column(IMAGETYPE).set(mr.getImageType());
        return or;
    }
    /**
     * Starts from the configured executable; an exe column replaces it only through
     * resolveMapserverExe, and a null or empty result throws.
     */
    private static String getMapserverExe(CBInfoParam param,Row ir) throws Exception
    {
        String mapserverExe=FileNames.getAbsMapserverFilename(param);
        if(columnExistsAndIsNotEmpty(ir,"exe"))
            mapserverExe=resolveMapserverExe(mapserverExe,ir.column("exe").toString());
        if(mapserverExe != null && mapserverExe.length() != 0)
            return mapserverExe;
        throw new Exception("No MapServer exe.");
    }
    /**
     * Resolves exe against the directory of the configured executable and accepts it only when its
     * canonical path lies inside that directory. Example: configured bin/mapserv with exe mapserv8
     * gives bin/mapserv8, while ../tool resolves outside bin and throws. Canonical paths resolve
     * '..' and symbolic links before the prefix test.
     */
    private static String resolveMapserverExe(String configuredExe,String exe) throws Exception
    {
        File baseDir=(configuredExe != null && configuredExe.length() != 0) ? new File(configuredExe).getAbsoluteFile().getParentFile() : null;
        if(baseDir == null)
            throw new Exception("MapServer exe '"+exe+"' not allowed.");
        File exeFile=new File(exe);
        if(!exeFile.isAbsolute())
            exeFile=new File(baseDir,exe);
        String canonicalBase=baseDir.getCanonicalPath();
        String canonicalExe=exeFile.getCanonicalPath();
        // The separator is appended so a sibling directory such as bin2 is not taken as lying
        // inside bin.
        if(!canonicalExe.startsWith(canonicalBase.endsWith(File.separator) ? canonicalBase : canonicalBase+File.separator))
            throw new Exception("MapServer exe '"+exe+"' not allowed.");
        return canonicalExe;
    }
  /*
   * Returns the rows of the shapefile clipped to 'mapext', with world and image coordinates.
   */
    private static RowList getCentroids(Row inputRow,String shapeFile) throws Exception
    {
        // An explicit shapeFile wins; the input's shapefile column is used only when the argument
        // is null.
        if(shapeFile == null && columnExistsAndIsNotEmpty(inputRow,SHAPEFILE))
            shapeFile=inputRow.column(SHAPEFILE).toString();
        // mapext, mapwidth and mapheight must all exist; parseInt throws on a missing or
        // non-numeric size. The last names passed tell ShapeUtil which columns carry world and
        // image coordinates.
        String mapext=inputRow.column(MAPEXT).toString();
        int mapwidth=Integer.parseInt(inputRow.column(MAPWIDTH).toString());
        int mapheight=Integer.parseInt(inputRow.column(MAPHEIGHT).toString());
        return ShapeUtil.getClippedRowList(shapeFile,mapext,false,mapwidth,mapheight,"*",WCX,WCY,IMGX,IMGY,null);
    }
    /**
     * Builds one <map name="imagemap"> element with an area per point of each visible dynamic
     * layer that asks for an imagemap; with no such layers the element is empty.
     */
    private static Column getHtmlImagemap(Row inputRow,Vector dynLayers) throws Exception
    {
        StringBuilder imap=new StringBuilder("\n<map name=\"imagemap\">\n");
        for(int h=0;dynLayers != null && h<dynLayers.size();h++)
        {
            DynamicLayer dl=(DynamicLayer)dynLayers.get(h);
            if(dl.isVisible() && dl.isCreateImagemap())
            {
                //Get radius and shapefile from dynamiclayer
                int radiusInPixel=dl.getPointRadiusInPixel();
                String shapefile=dl.getLayerFilename();
                String toolTip=dl.getToolTip();
                String target=dl.getTarget();
                String url=dl.getUrl();

                RowList rl=getCentroids(inputRow,shapefile);
                for(int i=0;rl!=null && i<rl.size();i++)
                {
                    Row r=rl.row(i);
                    imap.append("<area");
                    // Per-row url, target and tooltip columns win over the dynamic layer's
                    // defaults; every value is escaped with XmlUtils.attrescape before it goes
                    // into an attribute.
                    if(columnExistsAndIsNotEmpty(r,"url"))
                    {
                        imap.append(" href=\"");
                        XmlUtils.attrescape(imap,r.column("url").toString());
                        imap.append("\"");
                    }
                    else if(url != null && !url.equals(""))
                    {
                      imap.append(" href=\"");
                      XmlUtils.attrescape(imap,url);
                      imap.append("\"");
                    }
                    if(columnExistsAndIsNotEmpty(r,"target"))
                    {
                        imap.append(" target=\"");
                        XmlUtils.attrescape(imap,r.column("target").toString());
                        imap.append("\"");
                    }
                    else if(target != null && !target.equals(""))
                    {
                      imap.append(" target=\"");
                      XmlUtils.attrescape(imap,target);
                      imap.append("\"");
                    }
                    // A tooltip fills both alt and title with the same escaped text.
                    if(columnExistsAndIsNotEmpty(r,"tooltip"))
                    {
                        imap.append(" alt=\"");
                        XmlUtils.attrescape(imap,r.column("tooltip").toString());
                        imap.append("\"");
                        imap.append(" title=\"");
                        XmlUtils.attrescape(imap,r.column("tooltip").toString());
                        imap.append("\"");
                    }
                    else if(toolTip != null && !toolTip.equals(""))
                    {
                      imap.append(" alt=\"");
                      XmlUtils.attrescape(imap,toolTip);
                      imap.append("\"");
                      imap.append(" title=\"");
                      XmlUtils.attrescape(imap,toolTip);
                      imap.append("\"");
                    }
                    // Each area is a circle at the point's image coordinates with the layer's
                    // pixel radius; imgx 120, imgy 45 and radius 6 give coords="120,45,6".
                    imap.append(" shape=\"circle\" coords=\"");
                    imap.append(r.column(IMGX).toInt());
                    imap.append(",");
                    imap.append(r.column(IMGY).toInt());
                    imap.append(",");
                    imap.append(radiusInPixel);
                    imap.append("\"/>");
                }
            }
        }
        imap.append("</map>\n");
        Column col=new Column(new ColumnMetadata(IMAGEMAP,5));
        col.set(imap.toString());
        return col;
    }
    /**
     * The template name is resolved by FileNames into the temp template location and must exist
     * there; a missing column or file throws.
     */
    private static String getTemplate(CBInfoParam param,Row ir) throws Exception
    {
        String tplFile=null;
        if(columnExistsAndIsNotEmpty(ir,"template"))
        {
            tplFile=ir.column("template").toString();
            tplFile= FileNames.getAbsTempTemplateFilename(param,tplFile);
            if(new File(tplFile).exists())
                return tplFile;
            throw new Exception("MapServer template '"+tplFile+"' not found.");
        }
        throw new Exception("No MapServer template.");
    }
    /**
     * The map name is resolved by FileNames into the temp map location and must exist there; a
     * missing column or file throws.
     */
    private static String getMap(CBInfoParam param,Row ir) throws Exception
    {
        String mapFile=null;
        if(columnExistsAndIsNotEmpty(ir,"map"))
        {
            mapFile=ir.column("map").toString();
            mapFile= FileNames.getAbsTempMapFilename(param,mapFile);
            if(new File(mapFile).exists())
                return mapFile;
            throw new Exception("MapServer MAP file '"+mapFile+"' not found.");
        }

        throw new Exception("No MapServer MAP file.");
    }
  /*
   * Inputrow must contain:
   *
   * A center, typically: mapcenter=491139.69796508 6816480.6926006
   * Scale, typically: scale=2000.0
   * Scale resolution (pixels per inch), typically: ppi=96
   *
   */
    private PCollection renderTemplateFixedScale(SessionState sessionState,SimpleRequest req) throws Exception,RowstorageSQLException
    {
        CBInfoParam param=GlobalRessources.getInstance().getCBInfoParam();
        Row ir=req.getInput().toRow();
        String profileName=ir.column(PROFILE).toString();
        int ppi=0;
    	// Checks nest as ppi, then scale, then mapcenter; the first one missing names itself in
    	// the exception thrown at the end of its block.
    	if(columnExistsAndIsNotEmpty(ir,PPI))
    	{
    		ppi=ir.column(PPI).toInt();
            ProfileManager pm=GlobalRessources.getInstance().getProfileManager();
            Profile p=pm.getProfile(profileName);
            if(p.isChanged(GlobalRessources.getInstance().getDocumentCache()))
                p.buildProfile();
            double printScale=0;
           	String scale=null;
            String mapCenter=null;
        	if(columnExistsAndIsNotEmpty(ir,SCALE))
        	{
        		scale=ir.column(SCALE).toString();
                // parseDouble throws NumberFormatException on a non-numeric scale.
                printScale=Double.parseDouble(scale);
                if(columnExistsAndIsNotEmpty(ir,MAPCENTER))
                {
                	mapCenter=ir.column(MAPCENTER).toString();
                    CBInfoServerSession ses=CBInfoSessionManager.getCBInfoSession(ir);
                    // Layers, map size and additional layers are prepared as in renderMap, but
                    // only once all three required values are present.
                    if(!columnExistsAndIsNotEmpty(ir,LAYERS))
                        ir=getDefaultLayers(ir);
                    if(!columnExistsAndIsNotEmpty(ir,MAP_SIZE))
                        ir=setParam(MAP_SIZE,p.getMapSize().getWidthAndHeight(ir),ir);
                    ir=prepareAdditionalLayers(ses,buildLayerList(ses,ir,true),profileName,ir,true,true);
                    
                    //Set parameter for mapserver.
                    ir=setParam(MAPXY,mapCenter,ir);
        			ir=setParam(SCALE,scale,ir);
        			ir=setParam(MAP_RESOLUTION,""+ppi,ir);
        			// Removing mapext and imgext leaves mapxy, scale and map_resolution as the
        			// only placement inputs sent to MapServer.
        			ir=removeParam(MAPEXT,ir);
        			ir=removeParam(IMGEXT,ir);

                    String s[]=getMapserverParams(ir,ppi);
                    MapserverCGIRenderer mr=new MapserverCGIRenderer(param,s[EXE],s[MAP],s[TPL]);
                    for(int i=0;i<ir.size();i++)
                    {
                        String paramName=ir.column(i).getName();
                        String paramValue=ir.column(i).toString();
                        if(!paramName.equalsIgnoreCase("map")
                        	&& !paramName.equalsIgnoreCase("exe")
                        	&& !paramName.equalsIgnoreCase("template"))
                        {
                            mr.addParm(paramName, paramValue);
                        }
                    }
                    Param oParms=null;
                    if(mr.render(param))
                    {
                        oParms=new Param(mr.getOutputParms());
                		Row or = oParms.toRow();
                		// printscale is the rounded scale as a ratio: scale 2000.0 gives 1:2000,
                		// and 2500.6 gives 1:2501.
                		or=setParam(PRINTSCALE,"1:"+Math.round(printScale),or);
                		or.setName(RESULT);
                		// Post-processed, but unlike renderTemplate not saved in the session and
                		// given no scale bar.
                		or=postProcessResult(sessionState,ses,ir,or,profileName);
                        return or;
                    }
                    throw new Exception("Error received from 'MapserverCGIRenderer': "+ mr.getErrorText());
                }
                throw new Exception("mapcenter param must exist in input row");
        	}
        	throw new Exception("scale param must exist in input row");
    	}
        throw new Exception("ppi (pixels per inch) param must exist in input row");
    }
    private static PCollection getCopyrightText(SessionState sessionState, SimpleRequest req) throws Exception,RowstorageSQLException
    {
        Row ir=req.getInput().toRow();
        String layers="";
        if(columnExistsAndIsNotEmpty(ir,LAYERS))
            layers=ir.column(LAYERS).toString();

        String profileName=ir.column(PROFILE).toString();
        ProfileManager pm=GlobalRessources.getInstance().getProfileManager();
        Profile p=pm.getProfile(profileName);
        String t=p.getCopyRightText(layers);
        ColumnMetadata[] cm = new ColumnMetadata[1];
        cm[0]=new ColumnMetadata(COPYRIGHTTEXT,5);
        RowMetadata rm=new RowMetadata(COPYRIGHT,cm);
        Row or =rm.createRow();
        or.column(COPYRIGHTTEXT).set(t);
        return or;
    }
    /*
     * Add built layers.
     * Add dynamic layers.
     * Add copyright
     * Set the resulting layer list.
     */
    public static Row prepareAdditionalLayers(CBInfoServerSession ses,List<String> allLayers,String profileName,Row ir,boolean showDynamicLayers,boolean showCopyrightText)	throws Exception
    {
    	// isVersion5 covers MapServer major versions 5 to 7 inclusive; it picks between
    	// map.layer[...] overrides and the map_<layer>_... runtime parameters below.
    	ProfileManager pm=GlobalRessources.getInstance().getProfileManager();
        Profile profile=pm.getProfile(profileName);
        //MapServer 8 has no map.layer[] URL changes: the plain values go to runtime substitution (%map_<layer>_data%)
        boolean isVersion5=MapServerUtils.mapserverVersionMajor()>=5 && MapServerUtils.mapserverVersionMajor()<8;
        // Works on a URLParam copy of ir; the returned row is rebuilt from it, so callers must use
        // the return value.
        URLParam p=new URLParam(ir);
        
        // Built layers are written only when cbinfo.map.buildlayer is set; createShapeFile adds
        // their DATA and STATUS parameters to p.
        boolean isBuildLayer=GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.map.buildlayer");
        if(isBuildLayer)
        {
          createShapeFile(ses, ir, profile, isVersion5, allLayers, p);
        }
    	//Add dynamic layers
        if(ses != null)
        {
          // indexOf tests a prefix here: a version of 2.5.3 gives default, while 3.2.5 has 2.5 at
          // position 2 and gives on.
          String version=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbkort.version");
          //Versions 2.4 and 2.5 use STATUS "default", all others "on"
          String status= (version.indexOf("2.5") !=0 && version.indexOf("2.4") !=0) ? "on" : "default";
          Vector dynLayers=ses.getDynamicLayers();
          for(int i=0;dynLayers != null && i<dynLayers.size();i++)
          {
            DynamicLayer dl=(DynamicLayer)dynLayers.get(i);
            String layerName=dl.getLayerName();
            String layerFilename=dl.getLayerFilename();
            // Only dynamic layers already in the layer list get parameters. Versions 5 to 7 get
            // one override such as map.layer[dyn1]=DATA 'f.shp' STATUS on; other versions get
            // map_dyn1_data and map_dyn1_status.
            if(allLayers.contains(layerName))
            {
              if(isVersion5)
              {
                String key=MAP_DOT_LAYER+"["+layerName+"]";
                String value="DATA '"+layerFilename+"' STATUS "+status;
                p.set(key, value);
              }
              else
              {
                String key=MAP_UNDERSCORE+layerName+UNDERSCORE_DATA;
                p.set(key, layerFilename);
                key=MAP_UNDERSCORE+layerName+UNDERSCORE_STATUS;
                p.set(key, status);
              }
            }
          }
        }

    	//Add copyright
    	if(profile.isExtendedCopyRight() && showCopyrightText)
    	{
        	boolean show=true;
        	if(!profile.isCopyRightPersistent() && ir.columnExists(HIDECOPYRIGHT) && StringUtil.isTrue(ir.column(HIDECOPYRIGHT).toString()))
        		show=false;
    		if(show)
    		{
        		String cp="";
    			// The position comes from map_size, else width and height, else 0 0; any '+' in
    			// the returned position is then replaced by a space.
    			if(ir.columnExists(MAP_SIZE))
    				cp=profile.getCopyRightPosition(ir.column(MAP_SIZE).toString());
    			else if(ir.columnExists(WIDTH) && ir.columnExists(HEIGHT))
    				cp=profile.getCopyRightPosition(ir.column(WIDTH).toString()+" "+ir.column(HEIGHT).toString());
    			else
    				cp="0 0";
    	        cp=cp.replace('+',' ');
                String[] l=allLayers.toArray(new String[allLayers.size()]);
                if(isVersion5)
                {
                  String key=MAP_DOT_LAYER+"["+INTERNAL_COPYRIGHT+"]";
                  String value="FEATURE POINTS "+cp+" END TEXT '"+profile.getCopyRightText(l,false)+"' END";
                  p.set(key, value);
                }
                else
                {
        	        p.set(MAP_INTERNAL_COPYRIGHT_FEATURE,NEW);
        	        p.set(MAP_INTERNAL_COPYRIGHT_FEATURE_POINTS,cp);
                }
                p.set(MAP_INTERNAL_COPYRIGHT_FEATURE_TEXT,profile.getCopyRightText(l,false));
            }
    	}
        // Both layers and LAYERS are removed before the list is written back space-separated, so
        // only one remains; [roads, dyn1] gives 'roads dyn1'.
        if(allLayers != null)
        {
        	p.remove(LAYERS);
        	p.remove(LAYERS.toUpperCase());
        	String layers="";
        	for(String l:allLayers)
        		layers=layers+l+" ";
            p.set(LAYERS,layers.trim());
        }
        ir=p.toRow();
        return ir;
    }
    /**
     * Starts from the input layers split on '+', ',' and spaces, then either merges in the
     * session's dynamic layers or prunes used ones that can't be drawn.
     */
    public static List<String> buildLayerList(CBInfoServerSession ses,Row ir,boolean showDynamicLayers)	throws Exception
    {
    	ArrayList<String> allLayers=new ArrayList<String>();
    	if(columnExistsAndIsNotEmpty(ir,LAYERS))
    	{
            String layers=ir.column(LAYERS).toString().trim().replace('+',' ').replace(',',' ');
            allLayers=layerString2ArrayList(layers);
    	}
        Vector dynLayers=ses.getDynamicLayers();
        // The loop below reads a clone, so removing names from allLayers doesn't disturb the
        // iteration.
        ArrayList<String> list=(ArrayList<String>)allLayers.clone();
        // Without dynamic layers shown, only names listed in useddynamiclayers are checked, and
        // each is dropped when its dynamic layer is missing, hidden or has no file.
        if(!showDynamicLayers)
    	{
            /*Remove used dynamic layers that are missing, hidden or have no file*/
            String udl= ir.columnExists(USEDDYNAMICLAYERS) ? ir.column(USEDDYNAMICLAYERS).toString():null;
            ArrayList<String> usedDynamicLayers= udl != null ? layerString2ArrayList(ir.column(USEDDYNAMICLAYERS).toString()):new ArrayList<String>();
            for(String l:list)
            {
            	if(l != null)
            	{
                    DynamicLayer dl=ses.getDynamicLayer(l);
                    if(usedDynamicLayers.contains(l))
                    {
                        if(dl == null || !dl.isVisible() || dl.getLayerFilename() == null)
                        	allLayers.remove(l);
                    }
            	}
            }
    	}
    	else
    	{
            // With dynamic layers shown, each visible one with a name and file is appended if
            // absent and every other one is removed wherever it occurs. Example: layers roads+dyn1
            // with dyn1 hidden and dyn2 visible gives [roads, dyn2].
            for(int i=0;dynLayers != null && i<dynLayers.size();i++)
          {
            DynamicLayer dl=(DynamicLayer)dynLayers.get(i);
            String layerName=dl.getLayerName();
            String layerFilename=dl.getLayerFilename();
            if(dl.isVisible() && layerName != null && layerFilename != null)
            {
              if(!allLayers.contains(layerName))
              {
                allLayers.add(layerName);
              }
            }
            else
            {
              while(allLayers.remove(layerName));
            }
          }
        }
        return allLayers;
    }
    /**
     * Splits on '+', ',' and spaces, keeping names in their first-seen order.
     */
    private static ArrayList<String> layerString2ArrayList(String layers)
    {
        ArrayList<String> list=new ArrayList<String>();
        String []a=layers.replace('+',' ').replace(',',' ').split(" ");
	    for(String l:a)
	        if(!list.contains(l))
	            list.add(l.trim());
	    return list;
    }
    /**
     * Case-insensitive membership test; a null string or list gives false, and null entries are
     * skipped.
     */
    private static boolean isInList(String s,List<String> a)
    {
    	if(s == null || a == null)
    		return false;
    	for(String s1:a)
    		if(s1 != null)
    			if(s.equalsIgnoreCase(s1))
    				return(true);
    	return(false);
    }
	/**
	 * For each listed layer, finds its theme, taken from the owning user profile for user themes
	 * when the userthemes module exists, and writes shapefiles for built data, setting DATA and
	 * STATUS parameters in p. A theme lookup that throws leaves t null, so that layer is skipped.
	 */
	private static void createShapeFile(CBInfoServerSession ses,Row ir,Profile profile,boolean isVersion5,List<String> allLayers,URLParam p) throws Exception,IOException
	{

        // bboxUsed is true when bbox, mapext or imgext was present; the min/max world-coordinate
        // parameters set on p become part of each iterator's input row.
        boolean bboxUsed=setBbox(ses, ir, p);

        UserProfileManager upm = GlobalRessources.getInstance().getModuleManager().moduleExist("userthemes") ? GlobalRessources.getInstance().getUserProfileManager() : null;

		for(String layer:allLayers)
		{
			ProfileTheme t=null;
			try
			{
	            if(upm != null && UserProfileManager.isUserTheme(layer))
	            {
	            	UserProfile up = upm.getUserProfileByThemeName(layer);
	            	t = up.getProfile().getThemeByName(layer);
	            }
	            else
					t=profile.getThemeByName(layer);
			}
			catch(Exception e){}
			if(t != null)
			{
				// A build-layer theme is read from the datasource named like the layer, only when
				// an extent exists, and its shapefile is written under the layer's name.
				if(t.isBuildLayer() && bboxUsed)
				{
                    Iterator iter=null;
                    try
                    {
                        iter=getIteratorFromDatasource(ses,layer,null,p);
                        createShapeFile(iter,p,layer,isVersion5);
                    }
                    finally
                    {
                        closeIterator(iter);
                    }
				}
				else
				{
					for(Layer l:t.getLayers())
					{
                        Iterator masterIter=null;
                        Iterator iter=null;
						
                        // Otherwise each Layer with a datasource expression, or the only Layer of
                        // a theme that has a primary datasource and no data connection of its own,
                        // gets a shapefile.
                        if(l.getDatasourceExpression() != null ||
                       	   (!l.hasDataConnection() && t.getPrimaryDatasourceName() != null && t.getLayers().size()==1))
                        {
                            try
                            {
                                // The master iterator comes from the layer's datasource and
                                // command, else from the theme's primary datasource with the
                                // default command, else is null.
                                if(l.getDatasourceName() != null && !l.getDatasourceName().trim().equals(""))
                                    masterIter=getIteratorFromDatasource(ses,l.getDatasourceName(),l.getCommandName(),p);
                                else if(t.getPrimaryDatasourceName() != null)
                                    masterIter=getIteratorFromDatasource(ses,t.getPrimaryDatasourceName(),null,p);
                                else
                                    masterIter=null;
                                // The expression sees datasources through the resolver over the
                                // master iterator and the columns of ir; a bbox of exactly four
                                // comma-separated values adds min_x_wc, min_y_wc, max_x_wc and
                                // max_y_wc as a further adapter.
                                DatasourceResolver resolver=new DatasourceResolver(ses.getDatasourceManager(),masterIter);
                                CascadingAdapter ca=new CascadingAdapter(resolver,new RowAdapter(ir));
                                if(ir.columnExists(BBOX))
                                {
                                	String[] coords=ir.column(BBOX).toString().split(",");
                                	if(coords.length==4)
                                	{
                                		RowMetadata rm=new RowMetadata(0);
                                		rm.add(new ColumnMetadata(MIN_X_WC,5));
                                		rm.add(new ColumnMetadata(MIN_Y_WC,5));
                                		rm.add(new ColumnMetadata(MAX_X_WC,5));
                                		rm.add(new ColumnMetadata(MAX_Y_WC,5));
                                		Row r=rm.createRow();
                                		r.column(MIN_X_WC).set(coords[0].trim());
                                		r.column(MIN_Y_WC).set(coords[1].trim());
                                		r.column(MAX_X_WC).set(coords[2].trim());
                                		r.column(MAX_Y_WC).set(coords[3].trim());
                                		ca=new CascadingAdapter(ca,new RowAdapter(r));
                                	}
                                }
                                // The expression's value must be an Iterator; without an
                                // expression the master iterator itself is written.
                                iter=l.getDatasourceExpression() != null ?
                           				(Iterator)l.getDatasourceExpression().evaluate(ca):
                           					masterIter;
                                createShapeFile(iter,p,l.getName(),isVersion5);
                            }
                            finally
                            {
                                // Both are closed in finally; closeIterator ignores errors, which
                                // also covers iter and masterIter being the same object.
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
     * Takes the extent from bbox, else mapext, else imgext, swaps lastcreatedlayer for the
     * session's stored extent, and sets the four world-coordinate parameters. Example:
     * bbox=1,2,3,4 sets min_x_wc=1, min_y_wc=2, max_x_wc=3, max_y_wc=4. Anything not exactly four
     * tokens after single-space splitting throws; returns whether an extent was found.
     */
    private static boolean setBbox(CBInfoServerSession ses,Row ir,URLParam p) throws Exception
    {
        String bbox=null;
        if(ir.columnExists(BBOX)) bbox=ir.column(BBOX).toString();
        else if(ir.columnExists(MAPEXT)) bbox=ir.column(MAPEXT).toString();
        else if(ir.columnExists(IMGEXT)) bbox=ir.column(IMGEXT).toString();
        if(bbox != null && bbox.trim().equalsIgnoreCase(LASTCREATEDLAYER))
            bbox=ses.getLastCreatedLayerExtent();
        if(bbox != null)
        {
            bbox=bbox.trim();
            bbox=bbox.replace('+',' ').replace(',',' ');
            String coord[]=bbox.split(" ");
            if(coord.length != 4) throw new Exception("Invalid extent: "+bbox);
            p.set(MIN_X_WC, coord[0]);
            p.set(MIN_Y_WC, coord[1]);
            p.set(MAX_X_WC, coord[2]);
            p.set(MAX_Y_WC, coord[3]);
        }    
        return(bbox != null);
    }
	/**
	 * Closes a possibly null iterator and ignores any error from close.
	 */
	private static void closeIterator(Iterator iter)
	{
        if(iter != null)
        {
            try
            {
              iter.close();
              iter=null;
            }
            catch(Exception e2)
            {
            }
        }
	}
	/**
	 * Writes the iterator's rows to a new shapefile and points the layer at it; with no rows the
	 * layer's status is set off and no file is written.
	 */
	private static void createShapeFile(Iterator iter,URLParam p,String layer,boolean isVersion5) throws Exception,IOException
	{
		RowList rl=createRowListFromIterator(iter);
		if(rl == null)
		{
            if(isVersion5)
            {
              String key=MAP_DOT_LAYER+"["+layer+"]";
              String value="STATUS off";
              p.set(key, value);
            }
            else
              p.set(MAP_UNDERSCORE+layer+UNDERSCORE_STATUS, "off");
		}
		if(rl != null && rl.size()>0)
		{
			// The first row's geometry picks the shapefile type; substring tests take multi types
			// with their single forms, checking polygon, then point, then line, and any other type
			// throws.
			String geometryType=rl.row(0).column(SHAPE_WKT).toGeometry().getGeometryType();
			int type=0;
			if(geometryType.toLowerCase().indexOf(POLYGON)>=0) //Both Polygon and MultiPolygon
				type=ShapeFileWriter.GEOMETRYTYPE_POLYGON;
			else if(geometryType.toLowerCase().indexOf(POINT)>=0) //Both Point and MultiPoint
				type=ShapeFileWriter.GEOMETRYTYPE_POINT;
			else if(geometryType.toLowerCase().indexOf(LINE)>=0) //Both LineString and MultiLineString
				type=ShapeFileWriter.GEOMETRYTYPE_LINE;
			else
            {
				throw new Exception ("Usupported geometry type: "+geometryType);
            }
            ShapeFileWriter writer = new ShapeFileWriter();
            // The shapefile goes to a new file with prefix dynamic in cbinfo.temp.dir, after
            // SHPWriteCommand.transformFromMultiGeometry has processed the shape_wkt column.
            File f=File.createTempFile("dynamic","",new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.temp.dir")));
            rl=SHPWriteCommand.transformFromMultiGeometry(rl,SHAPE_WKT);
            writer.createShapeFile(type, f.getAbsolutePath(),rl,type,SHAPE_WKT);
            // The layer is pointed at the new file with status on, in the parameter form that
            // matches the MapServer version.
            if(isVersion5)
            {
              String key=MAP_DOT_LAYER+"["+layer+"]";
              String value="DATA '"+f.getAbsolutePath()+"' STATUS "+ON;
              p.set(key, value);
            }
            else
            {
              p.set(MAP_UNDERSCORE+layer+UNDERSCORE_DATA, f.getAbsolutePath());
          		p.set(MAP_UNDERSCORE+layer+UNDERSCORE_STATUS, ON); 		
            }
        }	
	}
    /**
     * Opens a connection to the named datasource and returns an iterator for the given command,
     * fed with the rows of p.
     */
    private static Iterator getIteratorFromDatasource(CBInfoServerSession ses,String datasourceName,String commandName,URLParam p) throws Exception
    {
        DatasourceManager dm=ses.getDatasourceManager();
        Datasource ds=dm.getDatasource(datasourceName);
        StandardDatasourceContext context=(StandardDatasourceContext)ds.getContext();
        Connection con=null;
        try
        {
            con=ds.getEndpoint().createConnection();
            Iterator iter=null;
            // Without a command name, read-spatial is used when the datasource has it, else read;
            // a missing command throws.
            if(commandName == null)
            {
                if(ds.getCommand(READ_SPATIAL)!=null)
                    commandName=READ_SPATIAL;
                else
                    commandName=READ;
            }
            Command cmd=ds.getCommand(commandName);
            if(cmd == null)
                throw new Exception("Datasource '"+datasourceName+"' has no command '"+commandName+"'");
            iter=con.createIterator(cmd,context,p.toRow());
            // The connection goes with the iterator into ConnectionCloserIterator; this method
            // closes it itself only when creation fails.
            return(new ConnectionCloserIterator(iter,con));
        }
        catch(Exception e)
        {
            // On failure the connection is closed quietly and the original exception rethrown.
            if(con != null)
            {
                try
                {
                    con.close();
                    con=null;
                }
                catch(Exception e2)
                {            
                }
            }
            throw(e);
        }
    }    
    /**
     * Collects rows into a list made from the first row's metadata, so an iterator with no rows
     * yields null, which callers read as no data; the iterator is closed here as well.
     */
    private static RowList createRowListFromIterator(Iterator iter) throws Exception
    {
    	RowList rl=null;
		while(iter != null && iter.hasNext())
		{
			Row r=(Row)iter.next();
			if(rl == null)
				rl=r.getMetadata().createRowList();
			rl.add(r);
		}
		iter.close();
		return(rl);    	
    }
    /**
     * Joins the profile's on themes with '+'; [base, roads] gives base+roads.
     */
    public static String getDefaultLayersString(Row ir) throws Exception
    {
        StringBuilder layers=new StringBuilder();
        List<String> list=getDefaultLayersList(ir);
        for(String l:list)
        {
            if(layers.length()>0)
                layers.append("+"+l);
            else
                layers.append(l);
        }
        return(layers.toString());
    }
    /**
     * Sets layers to the default list, adding the column through Param when it is missing or
     * blank, which yields a new row the caller must keep.
     */
    public static Row getDefaultLayers(Row ir) throws Exception
    {
        String layers=getDefaultLayersString(ir);
        if(!columnExistsAndIsNotEmpty(ir,LAYERS))
        {
            Param p=new Param(ir);
            p.set(LAYERS,layers);
            ir=p.toRow();
        }
        else
        {
            ir.column(LAYERS).set(layers);
        }
        return(ir);
    }
    /**
     * The profile column is required; its on themes come back in profile order.
     */
    public static List<String> getDefaultLayersList(Row ir) throws Exception
    {
        String profileName=ir.column(PROFILE).toString();
        List<String> layers=new ArrayList<String>();
        ProfileManager pm=GlobalRessources.getInstance().getProfileManager();
        Vector onThemes=pm.getProfile(profileName).getOnThemes();
        for(int i=0;i<onThemes.size();i++)
        {
            layers.add((String)onThemes.get(i));
        }
        return(layers);
    }    
    /**
     * Adds the column through Param, which builds a new row, or sets it in place; callers must
     * keep the returned row.
     */
    private Row setParam(String name,String value,Row r)
    {
    	if(!r.getMetadata().columnExist(name))
    	{
    		Param p=new Param(r);
    		p.set(name, value);
    		r=p.toRow();
    	}
    	else
    	{
    		r.column(name).set(value);   		
    	}
    	return(r);
    }
    /**
     * Rebuilds the row without the named column when it exists; otherwise returns the row
     * unchanged.
     */
    private static Row removeParam(String name,Row r)
    {
    	if(r.getMetadata().columnExist(name))
    	{
    		Param p=new Param(r);
    		Properties prop=p.getProperties();
    		prop.remove(name);
    		r=p.toRow();
    	}
    	return(r);
    }
    /*
     * This method must be invoked after mapserver rendering.
     */
    private static Row postProcessResult(SessionState sessionState,CBInfoServerSession ses,Row ir,Row or,String profileName) throws Exception
    {
		//Get copyright bounds
    	String cpText="";
        ProfileManager pm=GlobalRessources.getInstance().getProfileManager();
        Profile profile=pm.getProfile(profileName);
        long mapW=0;
        long mapH=0;
        // map_size splits on '+' or space: '800 600' gives width 800 and height 600; without
        // map_size both stay 0.
        if(ir.columnExists(MAP_SIZE))
    	{
    		String[] ms=ir.column(MAP_SIZE).toString().split("[+ ]");
    		mapW=Long.parseLong(ms[0]);
    		mapH=Long.parseLong(ms[1]);
    	}
    	if(profile.isExtendedCopyRight())
    	{
        	boolean show=true;
        	if(!profile.isCopyRightPersistent() && ir.columnExists(HIDECOPYRIGHT) && StringUtil.isTrue(ir.column(HIDECOPYRIGHT).toString()))
        		show=false;
        	if(show)
    		{
    			if(ir.columnExists(MAP_INTERNAL_COPYRIGHT_FEATURE_TEXT))
        		{
	    			cpText=ir.column(MAP_INTERNAL_COPYRIGHT_FEATURE_TEXT).toString();
	    			if(profile.isExtendedCopyRight())
	    			{
	        			long[] size=profile.getCopyRightBounds(cpText,mapW,mapH);
	        			Param par = new Param(or);
	        			par.set(COPYRIGHTTEXTX,size[0]);
	        			par.set(COPYRIGHTTEXTY,size[1]);
	        			par.set(COPYRIGHTTEXTWIDTH,size[2]);
	        			par.set(COPYRIGHTTEXTHEIGHT,size[3]);
	        			par.set(COPYRIGHTTEXTACTION,profile.getCopyRightAction());
	        			or=par.toRow();
	    			}
    			}
    		}
    	}   	
        CBInfoParam param=GlobalRessources.getInstance().getCBInfoParam();
    	// Output image columns whose file is missing from the temp image location are removed, so
    	// the result only names files that exist.
    	or=checkTempFilename(or,param,LEGEND);
    	or=checkTempFilename(or,param,IMG);
    	or=checkTempFilename(or,param,SCALEBAR);
    	or=checkTempFilename(or,param,REF);
        return(or);
    }
    /**
     * Returns the row unchanged when the column is absent or its file exists, else a row without
     * that column.
     */
    private static Row checkTempFilename(Row row,CBInfoParam param,String colname)
    {
        Row row2=row;
        if(row.columnExists(colname))
        {
            String fn=FileNames.getAbsTempImageFilename(param,row.column(colname).toString());
            if(!new File(fn).exists())
            {
                row2=Row.removeColumn(row, colname);
            }
        }
        return(row2);
    }
    /**
     * Splits on '+' when any is present, else on single spaces; null when layers is missing or
     * blank.
     */
    private static String[] getLayers(Row row)
    {
    	if(columnExistsAndIsNotEmpty(row,LAYERS))
    	{
	    	String layers=row.column(LAYERS).toString();
	    	String[] lArr=null;
	    	if(layers.indexOf('+')>-1)
	    		lArr=layers.split("\\+");
	    	else
	    		lArr=layers.split(" ");
	    	return(lArr);
    	}
    	return(null);
    }
    /**
     * False for a missing column, a null or indicated-null value, or text that is blank after
     * trimming.
     */
    private static boolean columnExistsAndIsNotEmpty(Row r,String columnName)
    {
    	if(r.getMetadata().columnExist(columnName))
    	{
    		Column c=r.column(columnName);
    		if(c != null && !c.isNull() && !c.isIndicatedNull() && !c.toString().trim().equals(""))
    			return true;
    	}
    	return false;
    }
   
   //SCALEBAR 
   private Row doScaleBar(SessionState sessionState, Row ir,Row output) throws Exception
   {
     String scaleBarName=null;
     if(columnExistsAndIsNotEmpty(ir, SCALEBARNAME))
     {
        scaleBarName=ir.column(SCALEBARNAME).toString();
        // sb is the ScaleBars singleton, used below for the expression, the name and image
        // generation.
        ScaleBars sb= ScaleBars.getInstance();
        sb.findScaleBar(scaleBarName);
       
       //Get imagepath
        String path=CBInfoParam.getStringValue("cbinfo.imagepath.dir");
                

      //Get width in meters from the output, typically: mapext = 530409.6906073 255096.369 542130.766288561 247518.580004385
        String imgextStr=output.column(MAPEXT).toString();
        // The output's mapext is split on single spaces into minx, miny, maxx, maxy, and the width
        // in world units is maxx minus minx; with the example above 542130.77 minus 530409.69
        // gives about 11721.08.
        String[] imgext=imgextStr.split(" ");
        double[] imgextDouble=new double[imgext.length];
        for(int i=0;i<imgext.length;i++)
        {
            imgextDouble[i]= Double.parseDouble(imgext[i]);
        }
        double wMeters=imgextDouble[2]-imgextDouble[0];
        
      //Get width in pixels from the output 'mapwidth'
        int wPixels=output.column(MAPWIDTH).toInt(); 
      //Recalculate width in pixels, if an estimated ppi is given in ir
        if(columnExistsAndIsNotEmpty(ir, PPI))
        {
          // ppi rescales the pixel width to a 96 ppi basis: ppi 300 and mapwidth 1000 give
          // 96/300*1000 = 320 pixels.
          int ppi=Integer.parseInt(ir.column(PPI).toString());
          wPixels=(int)(96.0/ppi*wPixels);
        }

        // A scale bar is made only when the output still names a scalebar, which postProcessResult
        // may have removed.
        if(columnExistsAndIsNotEmpty(output, SCALEBAR))
        {
          try
          {
            // With an expression, scalebar becomes the expression evaluated over a row of the
            // scale bar name, extent corners and widths composed with the input row; no image is
            // generated.
            if(sb.getScalebarExpression() != null)
            {
              StringExpression expr=sb.getScalebarExpression();
              RowMetadata rm=new RowMetadata(0);
              rm.add(new ColumnMetadata(SCALEBARNAME,5));
              rm.add(new ColumnMetadata(X1_WC,2));
              rm.add(new ColumnMetadata(Y1_WC,2));
              rm.add(new ColumnMetadata(X2_WC,2));
              rm.add(new ColumnMetadata(Y2_WC,2));
              rm.add(new ColumnMetadata(WIDTH_WC,2));
              rm.add(new ColumnMetadata(WIDTH_PX,2));
              Row r=rm.createRow();
              r.column(SCALEBARNAME).set(sb.getName());
              r.column(X1_WC).set(imgextDouble[0]);
              r.column(Y1_WC).set(imgextDouble[1]);
              r.column(X2_WC).set(imgextDouble[2]);
              r.column(Y2_WC).set(imgextDouble[3]);
              r.column(WIDTH_WC).set(wMeters);
              r.column(WIDTH_PX).set(wPixels);
              r=Row.compose(ir,r);
              output=setParam(SCALEBAR,expr.evaluate(r),output);
            }
            else
            {
              // Otherwise an image is generated in the image path with the configured fontset;
              // only its file name goes into scalebar, and its width and height are added.
              Row r= ScaleBar.generate(CBInfoParam.getStringValue("cbinfo.fontset"), sb, wMeters, wPixels, path);
      	      File newFile=new File(r.column("filename").toString());
      	      output.column(SCALEBAR).set(newFile.getName());
                  output=setParam(SCALEBARWIDTH,r.column(WIDTH).toString(),output);
                  output=setParam(SCALEBARHEIGHT,r.column(HEIGHT).toString(),output);
            }
          }
          catch(Exception e)
          {
            // Any failure is rethrown with a prefixed message while keeping the original stack
            // trace.
            Exception newE = new Exception("Failed to draw scalebar, additional information: " + e.getMessage());
            newE.setStackTrace(e.getStackTrace());
            throw(newE);
          }
        }
       }
     return(output);
   }
   /*
    * Required parameters:
    * - mapsize
    * - extent
    * - dynamiclayer
    * - filename (shapefilename)
    * - shpIdx (Shape index)
    */
   public static Row renderByShapeIndex(int shpIdx,Row ir,SessionState sessionState,String dynamiclayer,String fileName, String mapSize, String extent) throws Exception
   {
       // Builds a get-map-data request in indexquery mode for shape number shpIdx of fileName,
       // drawn as layer dynamiclayer with the configured mapserver template, at the given size and
       // extent.
       URLParam p=new URLParam(ir);
       p.set(MAP_SIZE,mapSize);
       p.set(MAP_UNDERSCORE+dynamiclayer+UNDERSCORE_DATA,fileName);
       p.set(MODE,INDEXQUERY);
       p.set(SHAPEINDEX,shpIdx);
       p.set(QLAYER,dynamiclayer);
       p.set(MAP_UNDERSCORE+dynamiclayer+UNDERSCORE_TEMPLATE, CBInfoParam.getStringValue("cbinfo.mapserver.template"));
       p.set(MAPEXT,extent);
       // Dispatched through the session's request manager, so it goes through the same routing as
       // a client request and returns that request's output row.
       SimpleRequest sr=new SimpleRequest("map","get-map-data");
       sr.setInput(p.toRow());
       Row result=sessionState.getRequestManager().execute(sr, null).getOutput().toRow();
       return(result);
   }
   /**
    * Tries the profile's image types in order and, for each, the on layers in order; the first
    * type that some on layer prefers is set. Example: types [png, jpeg] with layers preferring
    * jpeg and png gives png, since the outer order wins.
    */
   private Row evaluatePreferredImageType(Profile profile,Row ir) throws Exception
   {
    	List<String> imageTypes=profile.getMapFileImageTypes();
    	String[] onLayers=getLayers(ir);
    	for(int i=0;i<imageTypes.size();i++)
    	{
    		String mapImageType=imageTypes.get(i);
            for(int i1=0;onLayers!=null && i1<onLayers.length;i1++)
    		{
            	String onLayerName=onLayers[i1];
    	    	// Theme lookups that throw are ignored, so an unknown layer name just doesn't
    	    	// match.
    	    	try
    	    	{
    	    		ProfileTheme theme=profile.getThemeByName(onLayerName);
    	    		if(theme != null && theme.getPreferedImageType() != null && theme.getPreferedImageType().equalsIgnoreCase(mapImageType))
    	    		{
    	    			ir=setParam(MAP_IMAGETYPE,theme.getPreferedImageType(),ir);
    	    			return(ir);
    	    		}
    	    	}
    	    	catch(Exception e)
    	    	{
    	    	}
    		}
        }
        return(ir);
   }    
  	/**
  	 * True only for savemode exactly add, compared with case; the value becomes the addToStack
  	 * flag of savePCollection.
  	 */
  	private static boolean isSaveModeAdd(SimpleRequest req)
  	{
  		if(req.getInput() != null && req.getInput().toRow().columnExists(SAVEMODE))
  		{
  			String mode=req.getInput().toRow().column(SAVEMODE).toString();
  			if(mode != null && mode.equals(ADD))
  				return(true);
  		}  		
  		return(false);
  	}
    /**
     * Returns the mapped value, or defValue when the name is absent.
     */
    static String getParam(Map<String, String>map,String name,String defValue)throws Exception
    {
    	String v=map.get(name);
    	if(v == null) v=defValue;
        return(v);
    }
    /**
     * Returns the mapped value, throwing when the name is absent.
     */
    static String getParam(Map<String, String>map,String name)throws Exception
    {
    	String v=map.get(name);
    	if(v == null)
    	{
            throw(new Exception("Value is missing for the required input-parameter '"+name+"'!"));
    	}
        return(v);
    }
    /**
     * Keys are lowercased column names in a TreeMap, so a later column that differs only in case
     * overwrites an earlier one.
     */
    static Map<String, String> getParamMap(Row row)
    {
    	Map<String, String> map=new TreeMap<String, String>();
    	for(int i=0;i<row.size();i++)
    	{
    		map.put(row.column(i).getName().toLowerCase(), row.column(i).toString());
    	}
    	return(map);
    }
    /**
     * Joins words with single spaces; null stays null and an empty list gives an empty string.
     */
    static String getWordString(List<String> wordList)
    {
        if(wordList == null)
            return(null);
        StringBuilder sb=new StringBuilder();
        for(String w:wordList) sb.append(w).append(' ');
        if(sb.length()>0) sb.setLength(sb.length()-1);
        return(sb.toString());
    }
    /**
     * Splits on runs of spaces after trimming; null or empty input gives an empty list.
     */
    static List<String> getWordList(String value)
    {
        List<String> list=new ArrayList<String>();
        if(value == null || value.length() == 0)
            return(list);
        String[] words=value.trim().split(" +");
        for(String w:words) list.add(w);
        return(list);    
    }
    /**
     * Cuts the list to size or pads it with "1"; size 3 and ["0.5"] give ["0.5", "1", "1"].
     */
    static List<String> adjustOpacityList(int size,List<String> opacityList)
    {
        if(opacityList.size()>size)
            opacityList=opacityList.subList(0, size);
        else
            while(opacityList.size()<size)
                opacityList.add("1");  //Intentionally String
        return(opacityList);
    }
    /**
     * Renders each layer alone with createMapRenderer, draws the images over one another with
     * per-layer opacities, writes the composite as a PNG into the image path and returns the last
     * render's output with img pointing at it.
     */
    private PCollection getWysiWygMapFile(SessionState sessionState,SimpleRequest req) throws Exception,RowstorageSQLException
    {
        Row ir=req.getInput().toRow();
        CBInfoParam params=GlobalRessources.getInstance().getCBInfoParam();
        CBInfoServerSession ses=CBInfoSessionManager.getCBInfoSession(ir);
        boolean additionalLayers=true;
        // Layers and opacities are both split on runs of spaces, so opacity i belongs to layer i;
        // opacities are padded with "1" or cut to the layer count.
        List<String> layerList= getWordList(ir.columnExists(LAYERS) ? ir.column(LAYERS).toString() : null);
        List<String> opacityList=getWordList(ir.columnExists(OPACITIES) ? ir.column(OPACITIES).toString() : null);

        opacityList=adjustOpacityList(layerList.size(),opacityList);
        layerList=getWordList(ir.columnExists(LAYERS) ? ir.column(LAYERS).toString() : null);
        opacityList=adjustOpacityList(layerList.size(),opacityList);
    	String profileName=ir.column(PROFILE).toString();
        ProfileManager pm=GlobalRessources.getInstance().getProfileManager();
        Profile profile=pm.getProfile(profileName);        
        if(!columnExistsAndIsNotEmpty(ir,MAP_SIZE))
            ir=setParam(MAP_SIZE,profile.getMapSize().getWidthAndHeight(ir),ir);
        layerList=getWordList(ir.columnExists(LAYERS) ? ir.column(LAYERS).toString() : null);
        opacityList=adjustOpacityList(layerList.size(),opacityList);

      boolean nosave=false;
      BufferedImage resultImage=null;
      Graphics2D g=null;
      int w=0;
      int h=0;
      File imageFile=null;

      UserProfileManager upm = GlobalRessources.getInstance().getModuleManager().moduleExist("userthemes") ? GlobalRessources.getInstance().getUserProfileManager() : null;

      if(!columnExistsAndIsNotEmpty(ir,LAYERS))
        ir=getDefaultLayers(ir);
      Row orgInputRow=ir.copy().toRow();
      if(additionalLayers)
      {
        // The list is rebuilt with visible dynamic layers appended, which can make it longer than
        // the opacity list; layers past its end get opacity 1.
        layerList=buildLayerList(ses,ir,true);
        ir=prepareAdditionalLayers(ses,layerList,profileName,ir,true,true);
      }
      MapserverCGIRenderer mr=null;
      for(int i=0;i<layerList.size();i++)
      {
        String layer=layerList.get(i);
        // Each layer renders from a fresh row with the same columns and only that layer in layers.
        Row ir2=ir.getMetadata().createRow();
        ir2.column(LAYERS).set(layer);
        if(upm != null && UserProfileManager.isUserTheme(layer))
        {
          // User themes take values from the original input and the name of the user profile that
          // owns the theme, plus the built-layer keys from the prepared row.
          ir2.copyValuesByColumnNames(orgInputRow);
          //The shapefile prepareAdditionalLayers built for the user theme
          for(String key:new String[]{MAP_UNDERSCORE+layer+UNDERSCORE_DATA,MAP_UNDERSCORE+layer+UNDERSCORE_STATUS,MAP_DOT_LAYER+"["+layer+"]"})
            if(ir.columnExists(key)) ir2.column(key).copyValue(ir.column(key));
          String profileName2 = upm.getUserProfileByThemeName(layer).getProfileName();
          ir2.column(PROFILE).set(profileName2);
        }
        else
        {
            ir2.copyValuesByColumnNames(ir);
        }
        mr=createMapRenderer(ses,ir2);
        mr.addParm(LAYERS,layer);
        // The render result is not checked; a layer whose output has no img adds nothing to the
        // composite.
        mr.render(params);
        String imageFileName=mr.getOutputParms().getProperty(IMG);
        if(imageFileName != null && !imageFileName.equals(""))
        {
          imageFile=new File(imageFileName);
          // A relative image name is resolved against cbinfo.imagepath.dir.
          if(!imageFile.isAbsolute())
            imageFile=new File(params.getLocalStringValue("cbinfo.imagepath.dir"),imageFileName);
          BufferedImage img=null;
          try
          {
              img=ImageIO.read(imageFile);
          }
          catch(IOException e)
          {
              //Skip layers whose image can't be read
              continue;
          }
          // The first readable image fixes the canvas size, and the canvas is cleared to
          // transparent with Src so no background remains under the layers.
          if(resultImage == null)
          {
            w=img.getWidth();
            h=img.getHeight();
            resultImage=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
            g=resultImage.createGraphics();
            Color transparent=new Color(0,0,0,0);
            g.setColor(transparent);
            g.setComposite(AlphaComposite.Src);
            g.fillRect(0,0,w,h);
          }
          // Each image is drawn with SRC_OVER at its layer's opacity, so 0.5 blends that layer
          // half over the ones below.
          float opacity=(opacityList != null && i<opacityList.size()) ? Float.parseFloat(opacityList.get(i)):1.0f;
          g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
          g.drawImage(img,0,0,null);
        }
      }
      // The composite is always PNG, named wysiwyg plus the current time in milliseconds.
      String finalImageType="png";
      String resultName="wysiwyg"+System.currentTimeMillis()+"."+finalImageType;
      File resFile=new File(params.getLocalStringValue("cbinfo.imagepath.dir"),resultName);
      ImageIO.write(resultImage, finalImageType, resFile);
      // Only img is replaced; every other output parameter comes from the last layer's renderer.
      mr.getOutputParms().setProperty("img",resFile.getName());
      Param oParms=new Param(mr.getOutputParms());
      Row or=oParms.toRow();
      or.setName(RESULT);
      or=postProcessResult(sessionState,ses,ir,or,profileName);
      if (ses != null && MapHandler.columnExistsAndIsNotEmpty(or,MapHandler.MAPEXT))
      {
          ses.setLastExtent(or.column(MapHandler.MAPEXT).toString());
      }
      if (ses != null && !nosave)
      {
          boolean addToStack = isSaveModeAdd(req);
          ses.savePCollection("last_map_result_pcollection",or,addToStack);
      }
      return or;
    }  
    /**
     * Adjusts the extent as renderTemplate does, writing the changes into ir in place, and builds
     * a renderer that gets lowercased column names except internal prefixes, map, exe, template
     * and id.
     */
    private MapserverCGIRenderer createMapRenderer(CBInfoServerSession ses,Row ir) throws Exception,RowstorageSQLException
    {
      CBInfoParam params=GlobalRessources.getInstance().getCBInfoParam();
	    String newExtent=null;
      String lastWKT=null;
      if(columnExistsAndIsNotEmpty(ir,MAPEXT) && !ir.column(MAPEXT).toString().equalsIgnoreCase(LASTCREATEDLAYER))
      {
          String me=ir.column(MAPEXT).toString();
          me=StringUtil.replaceAllIgnoreCase(me,",", " ");
          ir.column(MAPEXT).set(me);
      }
      if(columnExistsAndIsNotEmpty(ir, MAPEXT) && ir.column(MAPEXT).toString().equalsIgnoreCase(LASTCREATEDLAYER))
      {
          String lastExt = ses.getLastCreatedLayerExtent();
          ir.column(MAPEXT).set(lastExt);
      }
      else
      {
          lastWKT = ses.getLastSpatialQuery();
      }
      newExtent=MapUtils.changeExtent(ir,lastWKT);
    	if(newExtent !=null )
    	{
    		newExtent=StringUtils.replace(newExtent,'+',' ');
            ir.column(MAPEXT).set(newExtent);
    	}	
      int ppi=0;
      if(columnExistsAndIsNotEmpty(ir,PPI))
      {
          ppi=ir.column(PPI).toInt();
      }
      String[] s=getMapserverParams(ir,ppi);
      MapserverCGIRenderer mr=new MapserverCGIRenderer(params,s[MapHandler.EXE],s[MapHandler.MAP],s[MapHandler.TPL]);
	    Properties replacers=new Properties();
	    replacers.setProperty("connection", "Mapserver rendering error. Please check the logfiles");
      replacers.setProperty("username", "Mapserver rendering error. Please check the logfiles");
      replacers.setProperty("password", "Mapserver rendering error. Please check the logfiles");
      mr.setErrorTextReplacers(replacers);
      for(int i=0;i<ir.size();i++)
      {
        String paramName=ir.column(i).getName().toLowerCase();
        if(!paramName.startsWith(JDAF_DOT) && !paramName.startsWith(CBINFO_DOT) && !paramName.startsWith(COOKIE_DOT) && !paramName.startsWith(FILE_DOT) && !paramName.startsWith(JAVA_DOT)
         	&& !paramName.equalsIgnoreCase("map") && !paramName.equalsIgnoreCase("exe") && !paramName.equalsIgnoreCase("template"))
        {
            String paramValue=ir.column(i).toString();
            if(!paramName.equals("id"))
                mr.addParm(paramName, paramValue);
        }
      }
      // By mime type MapServer takes the profile's own PNG format (transparent if the profile says so);
      // the name "png" takes MapServer's opaque built-in one when the profile's format is named otherwise
      mr.addParm(MAP_IMAGETYPE,"image/png");
      return mr;
    }
}
