/*
 * Serves the 'legend' namespace: execute sends 'get-legend-data' to build legend rows for each
 * requested theme and 'get-icon' to return one class icon as image bytes. getLegendData walks each
 * theme's layers and classes and makes a row for every named class, with its scale limits and an
 * icon URL filled from a configured template. It caches the whole composite on the Profile under a
 * key built from the layer list, the icon flag and the resolved template. Icons come from
 * getIconContent, which looks in the shared legend BinaryCache and otherwise runs a Mapserver CGI
 * render in legend-icon mode and stores the image there; getIcon and getIconFilename both go
 * through it.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.mapserver.MapserverCGIRenderer;
import com.vellatra.cbinfo.request.server.profile.Layer;
import com.vellatra.cbinfo.request.server.profile.LayerClass;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.request.server.profile.ProfileTheme;
import com.vellatra.cbinfo.servlet.adminservlet.URLParamEncoder;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.user.UserProfileManager;
import com.vellatra.cbinfo.util.BinaryCache;
import com.vellatra.jdaf.expression.ArrayAdapter;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.DefaultStringValueAdapter;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.rowstorage.pub.RowstorageSQLException;
import com.vellatra.jdaf.session.server.SessionState;

import java.io.IOException;
import java.util.Vector;

/**
 * The namespace 'legend' can run the operations 'get-legend-data' or 'get-icon'
 * The returned data can be used to build a legend in a client. It has the following data: displayname, minscale, maxscale,
 * url, file, themedisplayname.
 */
public class LegendHandler implements RequestHandlerInterface {
	 /**
	  * These names are used both to read input parameters and to name the legend row columns;
	  * MISSING is the fallback value for cache-key fields that neither the input row nor the icon
	  * arguments supply.
	  */
	 private final static String THEMEGROUPDISPLAYNAME = "themegroupdisplayname";
	 private final static String THEMEDISPLAYNAME = "themedisplayname";
	 private final static String FORMAT = "format";
	 private final static String GENERATEICONS = "generateicons";
	 private final static String FORCEREBUILD = "forcerebuild";
	 private final static String FILE = "file";
	 private final static String MAP = "map";
	 private final static String MISSING = "missing";
	 private final static String ICON = "icon";
	 private final static String LEGENDICON = "legendicon";
	 private final static String MODE = "mode";
	 private final static String CLASSINDEX = "classindex";
	 private final static String LAYER = "layer";
	 private final static String LEGENDINFO = "legendinfo";
	 private final static String URL = "url";
	 private final static String MAXSCALE = "maxscale";
	 private final static String MINSCALE = "minscale";
	 private final static String DISPLAYNAME = "displayname";

	 private final static String LAYERS = "layers";
	 private final static String PROFILE = "profile";

	 private final static String LEGEND = "legend";
   private static final JdafLogger logger = new JdafLogger(LegendHandler.class);

   /**
    * Operation names are compared case-sensitively, and an unknown operation returns null rather
    * than throwing.
    */
   public PCollection execute(SessionState sesState, SimpleRequest req, PCollection lastResult) throws Exception {
      String operationName = req.getOperationName();
      if (operationName.equals("get-legend-data")) {
         return getLegendData(req);
      } else if (operationName.equals("get-icon")) {
         return getIcon(req);
      }
      return null;
   }


   /**
    * 'profile' and 'layers' must be present and the profile must exist, or this throws;
    * 'generateicons' and 'forcerebuild' are false when absent.
    */
   private PCollection getLegendData(SimpleRequest req) throws Exception {
      Row inputRow = req.getInput().toRow();
      CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);

      String profileName = inputRow.columnExists(PROFILE) ? inputRow.column(PROFILE).toString() : null;
      if (profileName == null) throw new Exception("Parameter 'profile' is not specified");
      String layers = inputRow.columnExists(LAYERS) ? inputRow.column(LAYERS).toString() : null;
      if (layers == null) throw new Exception("Parameter 'layers' is not specified");

      Profile profile = GlobalRessources.getInstance().getProfileManager().getProfile(profileName);
      if (profile == null) {
         throw new Exception("Profile " + profileName + " could not be found");
      }
      boolean generateIcons = inputRow.columnExists(GENERATEICONS) ? StringUtil.isTrue(inputRow.column(GENERATEICONS).toString()) : false;
      boolean forceRebuild = inputRow.columnExists(FORCEREBUILD) ? StringUtil.isTrue(inputRow.column(FORCEREBUILD).toString()) : false;

      String urlTemplate = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.legend.urltemplate");
      // The cache key joins the layers, the icon flag and the template with its [name]
      // placeholders filled from the input row; for example, layers 'roads parcels', icons on and
      // template 'x?map=[map]' with map=a give 'roads parcels|true|x?map=a'.
      String resultKey = layers + "|" + generateIcons + "|" + StringUtil.replaceParameters(urlTemplate, inputRow, "[", "]");
      PCollection result = profile.getLegendeDataResult(resultKey);
      // With forcerebuild, the cached result is ignored and the rebuilt one replaces it under the
      // same key below.
      if (result == null || forceRebuild) {
         result = new PComposite("legend");
         ColumnMetadata[] colMeta = new ColumnMetadata[]{
               new ColumnMetadata(DISPLAYNAME, 5),
               new ColumnMetadata(MINSCALE, 5),
               new ColumnMetadata(MAXSCALE, 5),
               new ColumnMetadata(URL, 5),
               new ColumnMetadata(FILE, 5),
               new ColumnMetadata(THEMEDISPLAYNAME, 5)
         };
         RowMetadata rowMeta = new RowMetadata(LEGENDINFO, colMeta);

         // 'layers' is a space-separated list of theme names, and each theme found adds one
         // RowList, named after the theme, to the composite.
         String[] themeArray = layers.split(" ");
         for (String themeName : themeArray) {
            // Both the profile name (used later for icon rendering) and the Profile object (used
            // for theme lookup) are passed through UserProfileManager for the session and this
            // theme, so they can differ from one theme to the next.
            String tempProfileName = UserProfileManager.changeProfileName(ses, profileName, themeName);
            Profile tempProfile = UserProfileManager.changeProfile(ses, profile, themeName);
            ProfileTheme pTheme = tempProfile.getThemeByName(themeName);
            // A theme missing from the resolved profile is skipped silently and adds no list.
            if (pTheme == null) continue;

            RowList legendRows = rowMeta.createRowList(pTheme.getName());
            // Now create the class rows
            Vector<Layer> layerVector = pTheme.getLayers();
            for (int i = 0, s = layerVector.size(); i < s; i++) {
               Layer layer = layerVector.get(i);
               String layerName = layer.getName();
               // Add the classes only if they exists for this layer
               Vector<LayerClass> classVec = layer.getClasses();
               // index counts every class of the layer, including unnamed ones, so it stays the
               // class's position in the layer; classes [A, '', B] give B index 2, and that
               // position is what the icon request sends.
               int index = 0;
               for (LayerClass lClass : classVec) {
                  String className = lClass.getName();
                  double minscale = lClass.getMinscale();
                  double maxscale = lClass.getMaxscale();

                  // The template is filled separately for each class: [layername] takes the
                  // URL-encoded layer name and [index] the class position (both case-insensitive),
                  // then any remaining [name] placeholders take values from the input row.
                  String url = urlTemplate;
                  url = StringUtil.replaceAllIgnoreCase(url, "[layername]", URLParamEncoder.encode(layerName));
                  url = StringUtil.replaceAllIgnoreCase(url, "[index]", "" + index);
                  url = StringUtil.replaceParameters(url, inputRow, "[", "]");

                  // An unnamed class gets no legend row but still advances index, so the classes
                  // after it keep their true positions.
                  if (className == null || className.equals("")) {
                     index++;
                     continue;
                  }
                  Row classRow = rowMeta.createRow();
                  classRow.column(DISPLAYNAME).set(className);
                  // A class scale of -1 or below falls back to the layer's scale; class minscale
                  // -1 with layer minscale 5000 gives 5000.
                  classRow.column(MINSCALE).set(minscale > -1 ? minscale : layer.getMinscale());
                  classRow.column(MAXSCALE).set(maxscale > -1 ? maxscale : layer.getMaxscale());
                  classRow.column(URL).set(url);
                  // With icons requested, each class icon is fetched or rendered here so that its
                  // cached file name can be stored; on a cache miss this means one Mapserver
                  // render per class.
                  if (generateIcons) {
                     classRow.column(FILE).set(getIconFilename(tempProfileName, layerName, "" + index, inputRow));
                  }
                  classRow.column(THEMEDISPLAYNAME).set(pTheme.getDisplayName());
                  legendRows.add(classRow);
                  index++;
               }
            }
            PComposite pComp = result.toPComposite();
            pComp.add(legendRows);
         }
         // A result whose layer list contains 'usertheme.' in any case is returned but not stored
         // on the profile, so every such request rebuilds it.
         if (layers != null && result != null && !layers.toLowerCase().contains("usertheme.")) {
            profile.addLegendeDataResult(resultKey, result);
         }
      }
      return result;
   }


   /**
    * Reads 'profile', 'layer' and 'classindex' from the input, passes the profile name through
    * UserProfileManager for the session and layer, and returns the icon bytes and content type in
    * a single row.
    */
   private PCollection getIcon(SimpleRequest req) throws Exception, RowstorageSQLException {
      Row ir = req.getInput().toRow();

      String profileName = ir.column(PROFILE).toString();
      String layer = ir.column(LAYER).toString();
      String classIndex = ir.column(CLASSINDEX).toString();
      CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(ir);
      profileName = UserProfileManager.changeProfileName(ses, profileName, layer);

      BinaryCache.Content cacheContent = getIconContent(profileName, layer, classIndex, ir);
      ColumnMetadata[] cm = new ColumnMetadata[]{
            new ColumnMetadata("image", 7),
            new ColumnMetadata("imagetype", 5)
      };
      // The reply row follows the raw map result's shape: 'image' holds the bytes and 'imagetype'
      // the content type.
      RowMetadata rm = new RowMetadata("map." + "get-map-raw", cm);
      Row or = rm.createRow();
      or.column("image").set(cacheContent.getByteArray());
      or.column("imagetype").set(cacheContent.getContentType());
      return or;
   }

   /**
    * Does the same lookup or render as getIcon, but keeps only the content's file name for the
    * legend 'file' column.
    */
   private String getIconFilename(String profileName, String layer, String classIndex, Row ir) throws Exception {
      BinaryCache.Content content = getIconContent(profileName, layer, classIndex, ir);
      if (content != null)
         return content.getFilename();
      return null;
   }

   /**
    * Returns cached icon content when the legend cache is enabled and has an entry; otherwise it
    * renders the icon with Mapserver and, if caching is on and a key was made, adds the new
    * content to the cache.
    */
   private BinaryCache.Content getIconContent(String profileName, String layer, String classIndex, Row ir) throws Exception, ExprException, IOException {
      CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
      boolean useCache = param.getLocalBooleanValue("cbinfo.legend.cache.enable");

      ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
      Profile p = pm.getProfile(profileName);
      BinaryCache.Content cacheContent = null;
      String cacheKey = null;
      // The profile's default image MIME type is the type used for the cache lookup; when caching
      // is on and this type is null, the request fails.
      String contentType = p.getDefaultImageMimeType();
      if (useCache) {
         String[] names = new String[]{LAYER, CLASSINDEX};
         String[] values = new String[]{layer, classIndex};
         ArrayAdapter array = new ArrayAdapter(names, values);
         if (contentType == null)
            throw new Exception("'imagetype' not defined or does not match a name of an outputformat in profile '" + profileName + "'");
         BinaryCache cache = GlobalRessources.getInstance().getLegendCache();
         if (cache != null) {
            // Each value the cache key needs is looked up in the input row first, then in layer
            // and classindex from the arguments, and otherwise becomes 'missing'.
            cacheKey = cache.createCacheKey(new CascadingAdapter(new RowAdapter(ir), new CascadingAdapter(array, new DefaultStringValueAdapter(MISSING))));
            if (cacheKey != null) {
               cacheContent = cache.get(cacheKey, contentType);
            } else {
               logger.warn("Cache key can not be generated for: " + profileName + ", " + layer + ", " + classIndex);
            }
         } else {
            logger.warn("Legend cache is null. The cache is not used.");
         }
      }
      if (cacheContent == null) {
         // On a miss, the render uses the temporary map file that FileNames derives for this
         // profile, with the configured Mapserver executable.
         String mapFile = FileNames.getAbsTempMapFilename(param, profileName, 0, MAP);
         String exe = FileNames.getAbsMapserverFilename(param);
         MapserverCGIRenderer mr = new MapserverCGIRenderer(param, exe, mapFile, null);
         // Adds all the parameters as passed
         for (int i = 0; i < ir.size(); i++) {
            String paramName = ir.column(i).getName();
            String paramValue = ir.column(i).toString();
            if (paramName.equalsIgnoreCase(MAP)
                  || paramName.equalsIgnoreCase("exe")
                  || paramName.equalsIgnoreCase("template")) {
               continue;
            }
            mr.addParm(paramName, paramValue);
         }
         // mode=legendicon together with icon=layer,classindex asks Mapserver for a single class
         // icon, for example icon=roads,2.
         mr.addParm(MODE, LEGENDICON);
         mr.addParm(ICON, layer + "," + classIndex);

         // A failed render throws with the renderer's error text before anything is cached.
         if (!mr.render(param))
            throw new Exception("Error received from 'MapserverCGIRenderer': " + mr.getErrorText());
         cacheContent = new BinaryCache.Content(mr.getMapimage(), mr.getImageType());
         if (useCache && cacheKey != null) {
            // The 'cbinfo.legend.cache.type' setting decides persistence: 'persistent' in any case
            // marks the entry persistent, and any other value leaves it non-persistent.
            cacheContent.setPersistent(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.legend.cache.type").equalsIgnoreCase("persistent"));
            GlobalRessources.getInstance().getLegendCache().add(cacheKey, cacheContent);
         }
      }
      return cacheContent;
   }

}
