package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.util.MapUtils;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.DateUtil;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.pcollection.action.Sort;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;
import com.vellatra.jdaf.xml.XSLProcessor;
import com.vellatra.jdaf.xml.XmlBuilder;
import com.vellatra.jdaf.xml.XmlWriter;

import ibex4.FODocument;
import ibex4.licensing.Generator;
import ibex4.logging.FileHandler;
import ibex4.logging.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the request handler interface with no instance fields: all per-request data lives in
 * locals, and the only mutable shared state is the static doSaveTempFoOutput flag.
 */
public class PrintFormatterHandler implements RequestHandlerInterface {
    private static final String UTF_8 = "UTF-8";
    private static final String SVG = "svg";
    private static final String TXT = "txt";
    private static final String PS = "ps";
    private static final String PCL = "pcl";
    private static final String PRINT = "print";
    private static final String MIF = "mif";
    private static final String AWT = "awt";
    private static final String USER_DIR = "user.dir";
    /**
     * Runtime key handed to the Ibex Generator just before rendering and cleared to null once the
     * document has been generated.
     */
    private static final String IBEXKEY = 
        "YOUR_IBEX_RUNTIME_KEY";
    private static final String PRINTFORMATTER_GENERATE_REPORT = "printformatter.generate-report";
    private static final String FO_OUT_FO = "fo-out.fo";
    private static final String IBEX_FOP = "ibexFop";
    private static final String FOP_FOP = "fopFop";
    private static final String FOPFORMATTER = "fopformatter";
    private static final String PCOL = "pcol";
    private static final String ENCODING = "encoding";
    private static final String MAP = "map";
    private static final String PAGE = "page";
    private static final String FORMAT_MAP = "format-map";
    private static final String SCALEBARHEIGHT = "scalebarheight";
    private static final String SCALEBARWIDTH = "scalebarwidth";
    private static final String SCALEBAR = "scalebar";
    private static final String FILENAME = "filename";
    private static final String PDF = "pdf";
    private static final String TYPE = "type";
    private static final String PRINTSCALE = "printscale";
    private static final String ORIENTATION = "orientation";
    private static final String PAGEFORMAT = "pageformat";
    private static final String MAPXY = "mapxy";
    private static final String PPI = "ppi";
    private static final String NOSAVE = "nosave";
    private static final String MAP_SIZE = "map_size";
    private static final String MAPEXT = "mapext";
    /**
     * Positions in the three-slot url array used by createMapConfig: map image, legend image and
     * scalebar image, in that order.
     */
    private static final int IMAGE_IDX = 0;
    private static final int LEGEND_IDX = 1;
    private static final int SCALEBAR_IDX = 2;
    private static final String PAGEFORMATS = "pageformats";
    private static final String ORIENTATIONS = "orientations";
    private static final String DESCRIPTION = "description";
    private static final String DESCRIPTIONS = "descriptions";
    /**
     * The page and map widths share the attribute name "width" (as do the heights), because they
     * are read from different child nodes and written to different rows, so they never collide.
     */
    private static final String PAGEWIDTH = "width";
    private static final String PAGEHEIGHT = "height";
    private static final String MARGINTOP = "margintop";
    private static final String MARGINBOTTOM = "marginbottom";
    private static final String MARGINLEFT = "marginleft";
    private static final String MARGINRIGHT = "marginright";
    private static final String STYLESHEET = "stylesheet";
    private static final String MAPWIDTH = "width";
    private static final String MAPHEIGHT = "height";
    private static final String MAPWIDTH_IN_PIX = "width_in_pix";
    private static final String MAPHEIGHT_IN_PIX = "height_in_pix";
    private static final String URL = "url";
    private static final String LEGEND = "legend";
    private static final String INFO = "info";
    private static final String DATE = "date";
    
    /**
     * Static, so it is shared by every handler instance; when true, generateReport also writes the
     * intermediate XSL-FO text to fo-out.fo in the temp data directory.
     */
    private static boolean doSaveTempFoOutput = false;
    
    public PrintFormatterHandler() {
        super();
    }

    public PCollection execute(SessionState sessionState, 
                               SimpleRequest req,
                               PCollection lastResult) throws Exception {
        // Operation names are compared case-insensitively, and any name not listed below ends in
        // an exception that carries the name.
        String operationName = req.getOperationName();
        Row r = req.getInput().toRow();
        // The flag is switched on before any column of the request row is read, so every later
        // lookup in this handler runs with the row's ignore-missing-column mode.
        r.getMetadata().setIgnoreColumnNotExist(true);
        
        // Both format operations go to format, which checks the operation name again at its end to
        // decide whether to render a report or return the composite as is.
        if (operationName.equalsIgnoreCase("format-map")) {
            return format(operationName, sessionState, r, lastResult);
        } else if (operationName.equalsIgnoreCase("create-report")) {
            return format(operationName, sessionState, r, lastResult);
        } else if (operationName.equalsIgnoreCase("get-pageformats")) {
            return getPageformats(sessionState, r.column(TYPE).toString());
        } else if (operationName.equalsIgnoreCase("get-orientations")) {
            return getOrientations(sessionState, r.column(TYPE).toString());
        } else if (operationName.equalsIgnoreCase("get-pagedescriptions")) {
            return getPagedescriptions(sessionState, r.column(TYPE).toString());
        } else {
            throw new Exception("Unknown operation: " + req.getOperationName());
        }
    }
    
    /**
     * Gathers parameters, resolves the page format, computes the extent and image size, and calls
     * the map handler twice; each call's output is added to the composite after the config rows
     * and before lastResult. Returns either that composite or a report row.
     */
    private PCollection format(String operationName, 
                               SessionState sessionState, 
                               Row r,
                               PCollection lastResult) throws Exception {
        CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(r);
        
        // mapext and mapxy are optional, while pageformat, orientation and printscale use the
        // required-value form and throw when they are absent or empty.
        String mapext = getValue(r, MAPEXT, null);
        String mapxy = getValue(r, MAPXY, null);
        String pageformat = getValue(r, PAGEFORMAT);
        String orientation = getValue(r, ORIENTATION);
        String printScale = getValue(r, PRINTSCALE);
        // The ppi defaults to "96" and the output type to "pdf"; both ppi and printscale must
        // parse as integers, or parseInt throws NumberFormatException.
        String printFactor = getValue(r, PPI, "96");
        String type = getValue(r, TYPE, PDF);
        String renderType = getValue(r, "rendertype", PDF);
        String stylesheet = getValue(r, STYLESHEET, "");
        String filename = getValue(r, FILENAME, "");
        int ppi = Integer.parseInt(printFactor);
        int scale = Integer.parseInt(printScale);
     
        // The coordinate list is read as x1, y1, x2, y2, since the centre is taken from d[0]/d[2]
        // for x and d[1]/d[3] for y. For example, mapext "0 0 1000 500" gives a centre of (500,
        // 250).
        double[] d = MapUtils.getCoordList(mapext);
        double centerX = 0.0D;
        double centerY = 0.0D;

        // An explicit mapxy centre wins over the centre of mapext; an empty mapxy counts as
        // absent.
        if (mapxy == null || mapxy.equals("")) {
            centerX = (d[0] + d[2]) / 2.0D;
            centerY = (d[1] + d[3]) / 2.0D;
        } else {
            double[] xy = MapUtils.getCoordList(mapxy);
            centerX = xy[0];
            centerY = xy[1];
        }   
                
        checkAbort(ses);
        PrintFormat format = getPrintFormat(sessionState,
                                            type, 
                                            pageformat, 
                                            orientation);
 
        // A stylesheet named by the page format overrides any stylesheet sent with the request.
        if (format.stylesheet != null && !format.stylesheet.equals("")) {
            stylesheet = format.stylesheet;  
        }
        double[] extent = calculateExtent(centerX,
                                          centerY,
                                          scale,
                                          format);
        long[] imagesize = calculateImageSize(format,
                                              ppi);
        PCollection mapHandlerOutput = null;
        PComposite pcom = null;
        checkAbort(ses);
        mapHandlerOutput = doMapHandlerOperation(sessionState,
                                                             extent,
                                                             imagesize,
                                                             ppi,
                                                             r,
                                                             "get-map-data");
       
        
        checkAbort(ses);
        pcom = createMapConfig(sessionState,
                               mapHandlerOutput,
                               scale, 
                               ppi,
                               format,
                               extent,
                               imagesize); 
        pcom.add(mapHandlerOutput);
        mapHandlerOutput = doMapHandlerOperation(sessionState,
                                                             extent,
                                                             imagesize,
                                                             ppi,
                                                             r,
                                                             "get-copyright-text");
        pcom.add(mapHandlerOutput);
        pcom.add(lastResult);
        
        checkAbort(ses);
        // A report returns a single row with the file name and URL; "format-map" returns the raw
        // composite for the client to lay out.
        if (operationName.equalsIgnoreCase("create-report")) {
            return generateReport(sessionState,
                                  pcom,
                                  r,
                                  filename,
                                  stylesheet,
                                  renderType);
        } else {   
            return pcom;
        } 
            
    }
    
    /**
     * With no session there is nothing to check, so formatting goes on without abort checks.
     */
    private void checkAbort(CBInfoServerSession ses) throws Exception {
        if (ses != null) {
            ses.checkUserAbort("Print formatting cancelled by user");
        }
    }
    
    /**
     * Lists the distinct pageformat attributes of the printformat elements, optionally limited to
     * one type, as one sorted column. Empty or missing attributes are skipped, and the first
     * occurrence of each value is kept.
     */
    private PCollection getPageformats(SessionState sessionState,
                                       String type) throws Exception {
        // Each lookup goes through the global document cache, so these listings and getPrintFormat
        // all read the same parsed file.
        String fileName = getFilename(sessionState);
        Document doc = (GlobalRessources.getInstance().getDocumentCache()).getDocument(fileName);          
        
        if (doc == null) {
            throw new Exception("File '" + fileName + "' not found"); 
        }
        
        RowMetadata meta = new RowMetadata(PAGEFORMAT, 1);
        meta.set(0, new ColumnMetadata(PAGEFORMAT, 
                                       5));
        RowList rl = meta.createRowList(PAGEFORMATS);
        NodeList nl = null;
        
        // An empty or null type matches every printformat element; otherwise the type is quoted
        // with xpathLiteral so that quote characters cannot break the expression.
        if (type == null || type.equals("")) {
            nl = XMLTools2.getNodeList(doc, "//printformat");
        } else {
            nl = XMLTools2.getNodeList(doc, "//printformat[@type=" + xpathLiteral(type) + "]");
        }
    
        HashMap map = new HashMap();
        
        // A null node list simply gives an empty, sorted result rather than an error.
        for (int i = 0; nl != null && i < nl.getLength(); i++) {
            Node n = nl.item(i); 
            String pageformat = XMLTools2.getAttribute(n, PAGEFORMAT);
            if (pageformat != null && !pageformat.equals("") && !map.containsKey(pageformat)) {
                map.put(pageformat, pageformat);
                Row ro = rl.createRow();
                ro.column(PAGEFORMAT).set(pageformat);    
            }
        }
    
    
        // Sorts ascending on column 0, the only column in this list.
        Sort sort = new Sort();
        sort.addColumnAsc(0);
        sort.execute(rl);
        
        return rl;
    }
    

    /**
     * Same procedure as getPageformats, applied to the orientation attribute: distinct, non-empty
     * values, first occurrence kept, sorted ascending.
     */
    private PCollection getOrientations(SessionState sessionState,
                                        String type) throws Exception {
        String fileName = getFilename(sessionState);
        Document doc = (GlobalRessources.getInstance().getDocumentCache()).getDocument(fileName);   
        
        if (doc == null) {
            throw new Exception("File '" + fileName + "' not found");
        }
        
            
        RowMetadata meta = new RowMetadata(ORIENTATION, 1);
        meta.set(0, new ColumnMetadata(ORIENTATION, 
                                    5));
        RowList rl = meta.createRowList(ORIENTATIONS);
    
        NodeList nl = null;
        
        if (type == null || type.equals("")) {
            nl = XMLTools2.getNodeList(doc, "//printformat");
        } else {
            nl = XMLTools2.getNodeList(doc, "//printformat[@type=" + xpathLiteral(type) + "]");
        }
    
        HashMap map = new HashMap();
        
        for (int i = 0; nl != null && i < nl.getLength(); i++) {
            Node n = nl.item(i); 
            String orientation = XMLTools2.getAttribute(n, ORIENTATION);
            if (orientation != null && !orientation.equals("") && !map.containsKey(orientation)) {
                map.put(orientation, orientation);
                Row ro = rl.createRow();
                ro.column(ORIENTATION).set(orientation);    
            }
        }
       
        Sort sort = new Sort();
        sort.addColumnAsc(0);
        sort.execute(rl);
        
        return rl;
    }

    /**
     * The path depends only on global parameters, not on the session, so every caller resolves the
     * same print-formats file.
     */
    private String getFilename(SessionState sessionState) throws Exception { 
        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
        String fileName = FileNames.getAbsPrintformatsFilename(param);
                                                                  
        return fileName;
    }

    /**
     * Produces one row per matching printformat, with no de-duplication, sorted by description.
     * The type column holds the requested type, not the element's own attribute, so an unfiltered
     * request fills it with the empty or null value it was given.
     */
    private PCollection getPagedescriptions(SessionState sessionState,
                                           String type) throws Exception {
        String fileName = getFilename(sessionState);    
        Document doc = (GlobalRessources.getInstance().getDocumentCache()).getDocument(fileName);
    
        if (doc == null) {
            throw new Exception("File '" + fileName + "' not found");  
        }
        
        RowMetadata meta = new RowMetadata(DESCRIPTION, 4);
        meta.set(0, new ColumnMetadata(TYPE, 5));
        meta.set(1, new ColumnMetadata(PAGEFORMAT, 5));
        meta.set(2, new ColumnMetadata(ORIENTATION, 5));
        meta.set(3, new ColumnMetadata(DESCRIPTION, 5));
        RowList rl = meta.createRowList(DESCRIPTIONS);   
        NodeList nl = null;
         
        if (type == null || type.equals("")) {
            nl = XMLTools2.getNodeList(doc, "//printformat");
        } else {
            nl = XMLTools2.getNodeList(doc, "//printformat[@type=" + xpathLiteral(type) + "]");
        }
        
        for (int i = 0; nl != null && i < nl.getLength(); i++) {
            Node n = nl.item(i); 
            String pageformat = XMLTools2.getAttribute(n, PAGEFORMAT);
            String orientation = XMLTools2.getAttribute(n, ORIENTATION);
            String description = XMLTools2.getAttribute(n, DESCRIPTION);
            Row r = rl.createRow();
            r.column(TYPE).set(type);
            r.column(PAGEFORMAT).set(pageformat);
            r.column(ORIENTATION).set(orientation);
            r.column(DESCRIPTION).set(description);  
        }
      
        Sort sort = new Sort();
        sort.addColumnAsc(DESCRIPTION);
        sort.execute(rl);
          
        return rl;
    }
    
    // Quotes a value as an XPath string literal, also when it contains quote characters
    private String xpathLiteral(String value) {
        // String.valueOf turns null into the text "null", so a null value is matched as that
        // literal word.
        String s = String.valueOf(value);
        // With no single quote inside, plain single quotes are enough: A4 gives 'A4'.
        if (s.indexOf('\'') < 0) {
            return "'" + s + "'";
        }
        // A value holding a single quote but no double quote is wrapped in double quotes instead:
        // it's gives "it's".
        if (s.indexOf('"') < 0) {
            return "\"" + s + "\"";
        }
        // When both quote kinds occur, the value is split at each single quote and rejoined with
        // concat. For example, a'b"c becomes concat('a',"'",'b"c').
        return "concat('" + s.replace("'", "',\"'\",'") + "')";
    }
    
    /**
     * Required form: a missing column and an empty value both raise the same "missing in input"
     * exception naming the parameter.
     */
    private String getValue(Row r, 
                            String name) throws Exception {
        if (r.getMetadata().columnExist(name)) {
            String s = r.column(name).toString();       
            if (s == null || s.equals("")) {
                throw new Exception("Parameter '" + name + "' missing in input");
            }
            return s;
        } else {
            throw new Exception("Parameter '" + name + "' missing in input");
        }
    }
      
    /**
     * Optional form: a missing column and an empty string both yield defaultValue, so a caller
     * cannot tell them apart.
     */
    private String getValue(Row r, 
                            String name,
                            String defaultValue) {
        if (r.getMetadata().columnExist(name)) {
            String s = r.column(name).toString();       
            if (s == null || s.equals("")) {
                return defaultValue;
            } else {
                return s;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Builds a day/month-year string. The month is the value DateUtil returns plus one.
     */
    private String getDateString() {
        return DateUtil.getCurrentDayOfMonth() + "/" +
                (DateUtil.getCurrentMonth() +1) + "-" +
                (DateUtil.getCurrentYear());
    }
     
    /**
     * Copies every column of the request row, then overrides mapext as x1+y1+x2+y2, map_size as
     * width+height, nosave and ppi. For example, extent {400, 175, 600, 325} is sent as
     * "400.0+175.0+600.0+325.0". Returns the handler's output row, or null when there is no output
     * or it is not a row.
     */
    private Row doMapHandlerOperation(SessionState sessionState,
                                              double[] extent,
                                              long[] imgsize,
                                              int ppi,
                                              Row inputRow,
                                              String operation) throws Exception {
        URLParam p = new URLParam();  
        p.setFrom(inputRow);
        p.set(MAPEXT, extent[0] + "+" + extent[1] + "+" + extent[2] + "+" + extent[3]);    
        p.set(MAP_SIZE, imgsize[0] + "+" + imgsize[1]);
        p.set(NOSAVE, true);             
        p.set(PPI, ppi);  
        SimpleRequest req = null;
        Row r = p.toRow();
       
        if (operation.equalsIgnoreCase("get-map-data")) {
            req = new SimpleRequest(MAP, "get-map-data");
        } 
        
        if (operation.equalsIgnoreCase("get-copyright-text")) {
            req = new SimpleRequest(MAP, "get-copyright-text");
        } 
   
        
        req.setInput(r);
        // Runs through the session's request manager with no previous result, so the map handler
        // sees only this synthetic input.
        SimpleRequest out = (sessionState.getRequestManager().execute(req, null)).toSimpleRequest();
    
        if (out != null && out.getOutput() != null && out.getOutput().isRow()) {
            return out.getOutput().toRow(); 
        } else {
            return null;
        }
    }   
    
    
    /**
     * Builds the "format-map" composite with page, map and info rows always present and legend and
     * scalebar rows only when their image files exist. Image names from the map handler output are
     * turned into absolute temp-image paths and dropped to null if no file is there.
     */
    private PComposite createMapConfig(SessionState sessionState,
                                       PCollection mapHandlerOutput, 
                                       int printScale,
                                       int ppi,
                                       PrintFormat format, 
                                       double[] extent,
                                       long[] imageSize) throws Exception {
        RowMetadata pageMeta = new RowMetadata(PAGE, 6);
        pageMeta.set(0, new ColumnMetadata(PAGEWIDTH, 2));
        pageMeta.set(1, new ColumnMetadata(PAGEHEIGHT, 2));
        pageMeta.set(2, new ColumnMetadata(MARGINTOP, 2));
        pageMeta.set(3, new ColumnMetadata(MARGINBOTTOM, 2));
        pageMeta.set(4, new ColumnMetadata(MARGINRIGHT, 2));
        pageMeta.set(5, new ColumnMetadata(MARGINLEFT, 2));
    
        Row pageRow = pageMeta.createRow(PAGE);
        RowMetadata mapMeta = new RowMetadata(MAP, 8);
        mapMeta.set(0, new ColumnMetadata(MAPWIDTH, 2));
        mapMeta.set(1, new ColumnMetadata(MAPHEIGHT, 2));
        mapMeta.set(2, new ColumnMetadata(MAPEXT, 5));
        mapMeta.set(3, new ColumnMetadata(MAPWIDTH_IN_PIX, 3));
        mapMeta.set(4, new ColumnMetadata(MAPHEIGHT_IN_PIX, 3));
        mapMeta.set(5, new ColumnMetadata(FILENAME, 5));
        mapMeta.set(6, new ColumnMetadata(PRINTSCALE, 3));
        mapMeta.set(7, new ColumnMetadata(PPI, 3));
        Row mapRow = mapMeta.createRow(MAP); 
        RowMetadata legendMeta = new RowMetadata(LEGEND, 1);
        legendMeta.set(0, new ColumnMetadata(FILENAME, 5));
        Row legendRow = null;
        RowMetadata scalebarMeta = new RowMetadata(SCALEBAR, 3);
        scalebarMeta.set(0, new ColumnMetadata(FILENAME, 5));
        scalebarMeta.set(1, new ColumnMetadata(SCALEBARWIDTH, 5));
        scalebarMeta.set(2, new ColumnMetadata(SCALEBARHEIGHT, 5));
        Row scalebarRow = null;
        RowMetadata infoMeta = new RowMetadata(INFO, 1);
        infoMeta.set(0, new ColumnMetadata(DATE, 5));
        Row infoRow = infoMeta.createRow(INFO);
    
        CBInfoParam p = (GlobalRessources.getInstance().getCBInfoParam());
        
        String[] url = new String[3];
        // A null map handler output leaves all three urls null. The map row then carries a null
        // filename, and neither a legend row nor a scalebar row is created.
        Row ro = (mapHandlerOutput != null) ? mapHandlerOutput.toRow() : null;
        
        if (ro != null && ro.getMetadata().columnExist("img")) {
            url[IMAGE_IDX] = ro.column("img").toString();
            url[IMAGE_IDX] = FileNames.getAbsTempImageFilename(p,
                                                              url[IMAGE_IDX]);
            // A name is kept only if a file actually exists at the resolved path, so the
            // stylesheet never gets a path to a missing image.
            if (!(new File(url[IMAGE_IDX])).exists()) {
                url[IMAGE_IDX] = null;
            }
        }
            
        if (ro != null && ro.getMetadata().columnExist(LEGEND)) {
            url[LEGEND_IDX] = ro.column(LEGEND).toString();
            url[LEGEND_IDX] = FileNames.getAbsTempImageFilename(p, 
                                                               url[LEGEND_IDX]);
            
            if (!(new File(url[LEGEND_IDX])).exists()) {
                url[LEGEND_IDX] = null;
            }
        }
            
        // Scalebar pixel sizes stay 0 unless the map handler reports them alongside a scalebar
        // column.
        int scalebarWidth = 0;
        int scalebarHeight = 0;
        
        if (ro != null && ro.getMetadata().columnExist(SCALEBAR)) {
            url[SCALEBAR_IDX] = ro.column(SCALEBAR).toString();
            url[SCALEBAR_IDX] = FileNames.getAbsTempImageFilename(p, 
                                                                  url[SCALEBAR_IDX]);
            
            if (!(new File(url[SCALEBAR_IDX])).exists()) {
                url[SCALEBAR_IDX] = null;
            }
            
            if (ro.getMetadata().columnExist(SCALEBARWIDTH)) {
                scalebarWidth = ro.column(SCALEBARWIDTH).toInt();
            }
            
            if (ro.getMetadata().columnExist(SCALEBARHEIGHT)) {
                scalebarHeight = ro.column(SCALEBARHEIGHT).toInt();
            }  
        }
       
        pageRow.column(PAGEWIDTH).set(format.pageWidth);
        pageRow.column(PAGEHEIGHT).set(format.pageHeight);
        pageRow.column(MARGINTOP).set(format.marginTop);
        pageRow.column(MARGINBOTTOM).set(format.marginBottom);
        pageRow.column(MARGINRIGHT).set(format.marginRight);
        pageRow.column(MARGINLEFT).set(format.marginLeft);
    
        mapRow.column(MAPWIDTH).set(format.mapWidth);
        mapRow.column(MAPHEIGHT).set(format.mapHeight);
          
    
        // Unlike the request to the map handler, which joins with '+', the map row separates the
        // extent values with spaces.
        mapRow.column(MAPEXT).set(extent[0] + " " + 
                                  extent[1] + " " + 
                                  extent[2] + " " + 
                                  extent[3]);  
           
        mapRow.column(MAPWIDTH_IN_PIX).set(imageSize[0]); 
        mapRow.column(MAPHEIGHT_IN_PIX).set(imageSize[1]);
    
        mapRow.column(FILENAME).set(url[IMAGE_IDX]);
        mapRow.column(PRINTSCALE).set(printScale);
        mapRow.column(PPI).set(ppi);
          
        // The legend row exists only when the legend image file exists, so its presence in the XML
        // signals that a legend is available.
        if (url[LEGEND_IDX] != null) {
            legendRow = legendMeta.createRow(LEGEND);
            legendRow.column(FILENAME).set(url[LEGEND_IDX]);
           
        }
    
        if (url[SCALEBAR_IDX] != null) {
            scalebarRow = scalebarMeta.createRow(SCALEBAR);
        
            scalebarRow.column(FILENAME).set(url[SCALEBAR_IDX]);
            // Scalebar pixels become centimetres as px × 2.54 / ppi: 96 px at 96 ppi gives 2.54
            // cm. A ppi of 0 would divide by zero and give an infinite double.
            scalebarRow.column(SCALEBARWIDTH).set(scalebarWidth * 
                                                  2.54 / 
                                                  ppi);
            scalebarRow.column(SCALEBARHEIGHT).set(scalebarHeight * 
                                                   2.54 / 
                                                   ppi);
        }
        
    
        // The info row carries the day the print was made, so a stylesheet can print it on the
        // page.
        infoRow.column(DATE).set(getDateString());
        // Rows are added in a fixed order (page, map, info, legend, scalebar), and that order is
        // what the stylesheet sees in the XML.
        PComposite pcomp = new PComposite(FORMAT_MAP);
     
  
        if (pageRow != null) {
            pcomp.add(pageRow);  
        }
        
        if (mapRow != null) {
            pcomp.add(mapRow);        
        }
        
        if (infoRow != null) {
            pcomp.add(infoRow);        
        }
        
        if (legendRow != null) {
            pcomp.add(legendRow);        
        }
        
        if (scalebarRow != null) {
            pcomp.add(scalebarRow);        
        }
       
        return pcomp;
    }

    /**
     * The map size on paper is treated as centimetres and scaled to metres as cm × scale / 100,
     * then centred. For example, 20 × 15 cm at scale 1000 gives 200 × 150 m; around (500, 250)
     * that is 400, 175, 600, 325. Results are ordered x1, y1, x2, y2 to match mapext.
     */
    private double[] calculateExtent(double centerX, 
                                     double centerY, 
                                     int printScale,
                                     PrintFormat format) {
        
        double[] d = new double[4];
        double widthOnPageInCm = format.mapWidth;
        double widthInWorldInMeter = widthOnPageInCm * printScale / 100.0D;
        double heightOnPageInCm = format.mapHeight;
        double heightInWorldInMeter = heightOnPageInCm * printScale / 100.0D;
        d[0] = centerX - widthInWorldInMeter / 2.0D;
        d[1] = centerY - heightInWorldInMeter / 2.0D;
        d[2] = centerX + widthInWorldInMeter / 2.0D;
        d[3] = centerY + heightInWorldInMeter / 2.0D;

        return d;
    }

    /**
     * Converts centimetres to pixels as cm / 2.54 × ppi, truncating toward zero. For example, 20 ×
     * 15 cm at 96 ppi gives 755 × 566 pixels.
     */
    private long[] calculateImageSize(PrintFormat format, 
                                      int ppi) {

        long widthInPix = (long)(format.mapWidth / 
                                 2.54 * ppi);
        long heightInPix = (long)(format.mapHeight / 
                                  2.54 * ppi);
    
        long[] size = new long[] { widthInPix, heightInPix };

        return size;
    }

  
    /**
     * Picks the printformat element whose type, pageformat and orientation attributes all match
     * the request, with each value quoted by xpathLiteral, and throws if none matches. A missing
     * page or map child leaves those fields at 0.0 and the stylesheet null.
     */
    private PrintFormat getPrintFormat(SessionState sessionState,
                                       String type, 
                                       String pageformat,
                                       String orientation) throws Exception {
        String fileName = getFilename(sessionState);
        Document doc = (GlobalRessources.getInstance().getDocumentCache()).getDocument(fileName);
    
        if (doc == null) {
            throw new Exception("File '" + fileName + "' not found");
        }
        
            
    
        String xpathExpr = "//printformat[" +
        "@" + TYPE + "=" + xpathLiteral(type) + " and " + 
        "@" + PAGEFORMAT + "=" + xpathLiteral(pageformat) + " and " +
        "@" + ORIENTATION + "=" + xpathLiteral(orientation) + "]";
        Node formatNode = XMLTools2.getNode(doc, xpathExpr);
       
        if (formatNode == null) {
            throw new Exception("Printformat " + xpathExpr + " not found in '" + fileName + "'");
        }
        
        Node pageNode = XMLTools2.getNode(formatNode, 
                                                    PAGE);
    
        Node mapNode = XMLTools2.getNode(formatNode, 
                                                    MAP);
        PrintFormat format = new PrintFormat();
    
        if (pageNode != null) {
            // Missing size attributes default to "0.0"; a present but non-numeric value throws,
            // and the message names the attribute.
            format.pageHeight = getDoubleValue(pageNode, 
                                               PAGEHEIGHT, "0.0");
            format.pageWidth = getDoubleValue(pageNode, 
                                              PAGEWIDTH, "0.0");
            format.marginTop = getDoubleValue(pageNode, 
                                              MARGINTOP, "0.0");
            format.marginBottom = getDoubleValue(pageNode, 
                                                 MARGINBOTTOM, "0.0");
            format.marginLeft = getDoubleValue(pageNode, 
                                               MARGINLEFT, "0.0");
            format.marginRight = getDoubleValue(pageNode, 
                                                MARGINRIGHT, "0.0");
            format.stylesheet = getStringValue(pageNode, 
                                               STYLESHEET, "");
        }
    
        if (mapNode != null) {
            format.mapHeight = getDoubleValue(mapNode, 
                                              MAPHEIGHT, "0.0");
            format.mapWidth = getDoubleValue(mapNode, 
                                             MAPWIDTH, "0.0");
        }

        return format;
    }

    /**
     * Serializes the composite to XML and transforms it with the cached stylesheet templates into
     * XSL-FO, passing the request columns as parameters. The FO is then rendered into a file in
     * the temp image area. Returns the canonical file name and, for auto-named files only, a URL.
     */
    private PCollection generateReport(SessionState sessionState,
                                       PCollection input,
                                       Row inputRow, 
                                       String filename,
                                       String stylesheet,
                                       String renderType) throws Exception {
        FileOutputStream outputStream = null;
        
        try {
            CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
            String xmlString = getXmlString(sessionState, input);   
           
            // The stylesheet name is resolved to an absolute XSL path, and its compiled Templates
            // come from the shared document cache.
            stylesheet = FileNames.getAbsXslFilename(param, stylesheet);   
        
            Templates templates = GlobalRessources.getInstance().getDocumentCache().getTemplates(stylesheet);
        
            // Every column of the request row becomes an XSL parameter; "encoding" falls back to
            // UTF-8 and is written back, so the stylesheet always receives it.
            Properties p = inputRow.toProperties();
            
            String encoding = p.getProperty("encoding");
            
            if (encoding == null || encoding.equals("")) {
                encoding = UTF_8;
                p.setProperty("encoding", encoding);
            }
            
            boolean useResolution = (GlobalRessources.getInstance().getCBInfoParam()).getLocalBooleanValue("cbinfo.mapserver.useresolution");
            
            // With the mapserver's useresolution setting on, the "ppi" parameter is blanked to an
            // empty string before the transform.
            if (useResolution) {
                p.setProperty("ppi", "");
            }
            
            // The full XML text is also passed as the "pcol" parameter, in addition to being the
            // transform's source document.
            p.setProperty(PCOL, xmlString); 
        
            String xmlFoString = XSLProcessor.transform(xmlString, 
                                                        templates, 
                                                        p);  
            
      
            String url = null;
            String tempDir = (param.getLocalStringValue("cbinfo.imagepath.dir"));
        
            File file = null;
            
            // Without a filename, a uniquely named report*.<rendertype> file is created in the
            // image directory, and the URL joins the temp URL with its bare name. A given filename
            // is canonicalized and must lie inside the temp image directory, and its url stays
            // null.
            if (filename == null || filename.equals("")) {
                file = File.createTempFile("report", "." + renderType, new File(tempDir));  
                filename = file.getCanonicalPath();
                url = param.getLocalStringValue("cbinfo.tmp.url") + "/" + FileNames.getName(filename);
            } else {
                file = new File(FileNames.getAbsTempImageFilename(param, filename)); 
                filename = file.getCanonicalPath();
                checkInsideTempImageDir(param, filename);
            }
            
            // The stream is opened only after the path check, so a rejected filename creates or
            // truncates no file.
            outputStream = new FileOutputStream(file);
         
            // The "fopformatter" request parameter selects the renderer: "ibexFop" (in any case)
            // uses Ibex, and any other value or no value uses Apache FOP.
            String foFormatter = p.getProperty(FOPFORMATTER, FOP_FOP);   
       
            if (foFormatter.equalsIgnoreCase(IBEX_FOP)) {
                ibexFop(param, xmlFoString, renderType, outputStream, encoding);
            } else {
                fopFop(xmlFoString, renderType, outputStream);
            }
            
            if (doSaveTempFoOutput) {
                String foFileName = FileNames.getAbsTempDataFilename(param, FO_OUT_FO);
                File foFile = new File(foFileName);
                FileWriter writer = new FileWriter(foFile);
                writer.write(xmlFoString);
                writer.flush();
                writer.close();
                writer = null;
                foFile = null;
            }
            
            // Returnering af url til den oprettede fil.
            RowMetadata rm = new RowMetadata(PRINTFORMATTER_GENERATE_REPORT, 2);
            rm.set(0, new ColumnMetadata(FILENAME, 5));
            rm.set(1, new ColumnMetadata(URL, 5));
            Row r = rm.createRow(); 
            r.column(FILENAME).set(filename);
            r.column(URL).set(url); 
            return r;      
        } finally {
            // Closes the output even when rendering throws, so the report file handle is not held
            // open; a failed render can leave a partial file behind.
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close(); 
                outputStream = null;    
            }
        }
    }
    
    
    /**
     * Compares canonical paths against the canonical temp image directory plus a trailing
     * separator. That way a sibling directory whose name merely starts the same, such as img2 next
     * to img, is not treated as inside.
     */
    private void checkInsideTempImageDir(CBInfoParam param,
                                         String canonicalPath) throws Exception {
        String base = new File(FileNames.getAbsTempImageFilename(param, "")).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!canonicalPath.startsWith(prefix)) {
            throw new Exception("Invalid filename: '" + canonicalPath + "'");
        }
    }
    
    private void fopFop(String foString, 
                        String renderType, 
                        OutputStream os) throws Exception {
        // The FOP factory resolves relative resources against the current working directory.
        FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI()); 
        TransformerFactory tFactory = TransformerFactory.newInstance(); 
        // The MIME type comes from getRenderType; an unrecognized render type yields null here.
        Fop fop = fopFactory.newFop(getRenderType(renderType), os);
        
        // An identity transformer streams the FO text into FOP's SAX handler, which writes the
        // rendered output straight to os.
        Transformer transformer = tFactory.newTransformer();
        Source src = new StreamSource(new StringReader(foString));
        Result res = new SAXResult(fop.getDefaultHandler());
        transformer.transform(src, res);
    }
    
    /**
     * Renders FO with Ibex by first writing the FO text to a temp .xml file, then feeding that
     * file to FODocument.generate. The finally block closes the input stream and deletes the temp
     * file whether or not generation succeeds.
     */
    private void ibexFop(CBInfoParam param,
                         String foString, 
                         String renderType, 
                         OutputStream os,
                         String encoding) throws Exception {
        File tempFile = null;
        BufferedWriter writer = null;
        FileInputStream foStream = null;
        
        try {
            String debug = (param.getLocalStringValue("jdaf.debug"));
            
            // When jdaf.debug is "true", Ibex logging goes to xmlpdf.log in the log directory, and
            // the full FO input is written there between fo:input markers.
            if (debug.equals("true")) {
                String logDir = (param.getLocalStringValue("cbinfo.log.dir"));            
                Logger.getLogger().setLevel(2)
                .clearHandlers()
                .addHandler(new FileHandler(logDir + "/xmlpdf.log"))
                .info("<fo:input>")
                .info(foString)
                .info("</fo:input>");
            }     
          
            Generator.setRuntimeKey(IBEXKEY); 
          
            String cfgDir = (param.getLocalStringValue("cbinfo.config.dir"));  
            // Sets the JVM-wide user.dir property to the config directory before rendering. Every
            // thread in the process sees this change.
            System.setProperty(USER_DIR, cfgDir); 
           
            tempFile = File.createTempFile("fop_", ".xml", new File(param.getLocalStringValue("cbinfo.temp.dir")));
            
            
            XmlWriter xmlWriter = new XmlWriter(tempFile);
            xmlWriter.writeXml(foString); 
            FODocument doc = new FODocument();   
            foStream = new FileInputStream(tempFile);
            doc.generate(foStream, os);
            doc = null;    
            Generator.setRuntimeKey(null);
        } finally {
            if (writer != null) {
                writer.close();
            }
            
            if (foStream != null) {
                foStream.close();
                foStream = null;
            } 
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }
    
    /**
     * Maps render-type names case-insensitively to MIME types for FOP; any other name returns
     * null.
     */
    private String getRenderType(String type) {
        if (type.equalsIgnoreCase(PDF)) {
            return "application/pdf";  
        } else if (type.equalsIgnoreCase(AWT)) {
            return "application/X-fop-awt-preview";
        } else if (type.equalsIgnoreCase(MIF)) {
            return "application/mif";
        } else if (type.equalsIgnoreCase(PRINT)) {
            return "application/X-fop-print";
        } else if (type.equalsIgnoreCase(PCL)) {
            return "application/x-pcl";
        } else if (type.equalsIgnoreCase(PS)) {
            return "application/postscript";
        } else if (type.equalsIgnoreCase(TXT)) {
            return "text/plain";
        } else if (type.equalsIgnoreCase(SVG)) {
            return "image/svg+xml";
        }

        return null;
    }
    
    
    
  
    /**
     * Serializes the collection as UTF-8 XML with a header. Null columns, row metadata and data
     * types are left out, and null values are written as the configured cbinfo.output.nullvalue
     * text.
     */
    private String getXmlString(SessionState sessionState, 
                                PCollection pCol) throws Exception {
        CBInfoParam p = GlobalRessources.getInstance().getCBInfoParam();
        String encoding = UTF_8;
        
        XmlBuilder xmlBuilder = new XmlBuilder();  
        xmlBuilder.setEncoding(encoding);
        
        xmlBuilder.setHeader(true, false, "");
        xmlBuilder.setSuppressNullColumns(true);
        xmlBuilder.setSuppressRowMetadata(true);
        xmlBuilder.setSuppressDatatypes(true);
       
        xmlBuilder.setNullValue(p.getLocalStringValue("cbinfo.output.nullvalue"));
        String xmlString = xmlBuilder.buildPCollection(pCol); 
        return xmlString;
    }  
    
    /**
     * A missing attribute takes defaultValue. A parse failure is rethrown with the attribute name
     * and the original stack trace, so the error points at the bad entry in the printformats file.
     */
    private double getDoubleValue(Node node, 
                                  String attr,
                                  String defaultValue) throws Exception {
        String s = XMLTools2.getAttribute(node, attr);
        
        if (s == null) {
            s = defaultValue;
        }
        
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            Exception newE = new Exception ("Error reading attribute '" + attr + "' in the printformats XML file : " + e.toString());
            newE.setStackTrace(e.getStackTrace());
            throw newE;
        }
    }  
    
    /**
     * Returns the attribute value, or defaultValue when the attribute is missing; an empty
     * attribute is returned as an empty string.
     */
    private String getStringValue(Node node, 
                                  String attr,
                                  String defaultValue) throws Exception {
        String s = XMLTools2.getAttribute(node, attr);
        
        if (s == null) {
            s = defaultValue;
        }
        
        return s;
    }
    
    /**
     * Holds one printformat entry: the page size and margins, copied unchanged into the page row,
     * and the map size, which calculateExtent and calculateImageSize treat as centimetres. All
     * sizes default to 0.0 and the stylesheet to null when the XML leaves them out.
     */
    private class PrintFormat {
        public PrintFormat() {
            super();
        }
        public double pageWidth = 0.0D;
        public double pageHeight = 0.0D;

        public double marginTop = 0.0D;
        public double marginBottom = 0.0D;
        public double marginLeft = 0.0D;
        public double marginRight = 0.0D;

        public double mapWidth = 0.0D;
        public double mapHeight = 0.0D;
        
        public String stylesheet = null; 
    }
    
    /**
     * Runs the garbage collector twice, then returns heap bytes in use as total memory minus free
     * memory.
     */
    private static long memUsage() {
        System.gc();
        System.gc();
        long totalMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        long memUsage = totalMem - freeMem;
    
        return memUsage;
    }
    
    
    /**
     * Escapes &, < and > as named entities, and Å, å, Æ, æ, Ø, ø, É and é as numeric character
     * references; every other character, including quotes, passes through unchanged. For example,
     * "Ø<1" becomes "&#216;&lt;1". The input must not be null, because toCharArray is called on
     * it.
     */
    protected String encode(String input) {
        char[] chars = input.toCharArray();
        
        StringBuffer sb = new StringBuffer();
        
        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            default:
                switch (chars[i]) {
                case '\u00c5':
                    sb.append("&#197;");
                    break;
                case '\u00e5':
                    sb.append("&#229;");
                    break;
                case '\u00c6':
                    sb.append("&#198;");
                    break;
                case '\u00e6':
                    sb.append("&#230;");
                    break;
                case '\u00d8':
                    sb.append("&#216;");
                    break;
                case '\u00f8':
                    sb.append("&#248;");
                    break;
                case '\u00c9':
                    sb.append("&#201;");
                    break;
                case '\u00e9':
                    sb.append("&#233;");
                    break;
                default:
                    sb.append(chars[i]);
                }
            } 
        }
        return sb.toString();
    }
}
