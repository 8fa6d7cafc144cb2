/*
 * Sends a map request for every cell of a rectangular tile grid and discards the responses. A
 * WMSTiler opens a server session when it is built. Then tile walks the extent of its TilingScheme
 * in steps of tile pixels times resolution, builds a bbox for each cell and sends it with the
 * session id through getMap and the shared HTTP helper call. TilingScheme holds the extent, tile
 * size, resolution and level settings, and can derive a sub-scheme snapped to its own
 * coarsest-level tile grid. Each tiler is Runnable, so main runs two on separate threads, each
 * with its own session and scheme.
 */
package com.vellatra.cbinfo.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.w3c.dom.Document;

/**
 * Each instance holds one session, fetched in the constructor; the scheme can be swapped with
 * setTilingScheme before run, and tile reads it when it starts.
 */
public class WMSTiler implements Runnable {


    private String hostUrl=null;
    private String getSessionIdCall=null;
    private String getMapCall=null;
    /**
     * Set once by the constructor and appended to every map request as the sessionid parameter.
     */
    private String sessionId=null;
    /**
     * Default scheme, used when setTilingScheme is never called.
     */
    private TilingScheme tilingScheme = new TilingScheme();

    /**
     * Makes a network call: the constructor throws if the session request or its XML parsing
     * fails, so no tiler is built when that step fails.
     */
    public WMSTiler(String hostUrl, String getSessionIdCall, String getMapCall) throws Exception {
        super();
        this.hostUrl=hostUrl;
        this.getSessionIdCall=getSessionIdCall;
        this.getMapCall=getMapCall;
        this.sessionId=getSessionId();
    }
    public TilingScheme getTilingScheme() {
        return tilingScheme;
    }
    public void setTilingScheme(TilingScheme tilingScheme) {
        this.tilingScheme = tilingScheme;
    }
    /**
     * Performs a GET on urlString and returns the whole response body, sized exactly to the bytes
     * read. It reads 10 KB chunks into a 100 KB array, which at least doubles whenever a chunk
     * would overflow it; e.g. a full 100 KB array plus a 10 KB chunk grows to 200 KB.
     */
    public byte[] call(String urlString) throws Exception {
        byte[] buf3=null;
        URL url = new URL(urlString);
        HttpURLConnection connection =
            (HttpURLConnection)url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        int size=0;
        int n=0;
        byte[] buffer=new byte[1024*10];
        byte[] buf2=new byte[1024*100];
        InputStream in=null;
        try {
            // For HTTP error statuses getInputStream throws, so the caller gets an exception
            // rather than an error body.
            in=connection.getInputStream();
            do {
                // read returns -1 at end of stream, which ends the loop; a zero-length read is
                // skipped and reading continues.
                n=in.read(buffer);
                if(n>0) {
                    if(size+n>buf2.length) {
                        buf2=Arrays.copyOf(buf2, Math.max(buf2.length*2, size+n));
                    }
                    System.arraycopy(buffer, 0, buf2, size, n);
                    size+=n;
                }
            } while(n>-1);
        } finally {
            // The stream is closed and the connection released even when reading throws.
            if(in!=null) {
                in.close();
            }
            connection.disconnect();
        }
        // Trims the working array so callers see no trailing zero padding.
        buf3=new byte[size];
        System.arraycopy(buf2, 0, buf3, 0, size);
        return buf3;
    }
    /**
     * Parses the session response as XML, decoded with the platform default charset, and returns
     * the value of the col element whose name attribute is sessionid.
     */
    public String getSessionId() throws Exception {
        Document doc=XMLTools2.createDomDocument(new String(call(hostUrl+getSessionIdCall)));
        return XMLTools2.getNodeValue(doc, "//col[@name='sessionid']");
    }
    /**
     * parm is appended verbatim, so it must begin with its own ampersand, and getMapCall must
     * already hold the query separator. The response body is read and dropped.
     */
    public void getMap(String parm) throws Exception {
        call(hostUrl+getMapCall+"&sessionid="+sessionId+parm);
    }
    /**
     * Each step is tile pixels times resolution in world units; e.g. 256 pixels at 3.2 units per
     * pixel gives 819.2. Both loops use <=, so a row or column starting exactly on the max edge is
     * still requested. The step must be positive for the loops to advance.
     */
    public void tile() throws Exception {
        double deltaWidth=tilingScheme.getTileWidthInPix()*tilingScheme.getMinResInWcUnitsPrPix();
        double deltaHeight=tilingScheme.getTileHeightInPix()*tilingScheme.getMinResInWcUnitsPrPix();
        for(double x=tilingScheme.getXminWc();x<=tilingScheme.getXmaxWc();x+=deltaWidth) {
            for(double y=tilingScheme.getYminWc();y<=tilingScheme.getYmaxWc();y+=deltaHeight) {
                // Rounding to one decimal keeps the bbox text short and hides error built up by
                // repeated double addition; e.g. x 696716.8 with step 819.2 yields x_2 697536.0.
                double x_1=Math.round(x*10.0)/10.0;
                double y_1=Math.round(y*10.0)/10.0;
                double x_2=Math.round((x+deltaWidth)*10.0)/10.0;
                double y_2=Math.round((y+deltaHeight)*10.0)/10.0;
                String bbox="&bbox="+x_1+","+y_1+","+x_2+","+y_2;
                getMap(bbox);
            }
        }
    }
    @Override
    public void run() {
        // Exceptions are printed and end this thread's tiling; the caller is not told.
        try{
            tile();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }   //...run

    /**
     * Describes a tile grid: world-coordinate extent, tile size in pixels, finest resolution in
     * world units per pixel, level count and the resolution factor between levels. The defaults
     * give a fixed extent with 256-pixel tiles at 0.8.
     */
    public static class TilingScheme {
        private double x1_wc=120000d;
        private double y1_wc=5661139.2d;
        private double x2_wc=958860.8d;
        private double y2_wc=6500000d;
        private int tileWidth_pix=256;
        private int tileHeight_pix=256;
        private double minRes_wcUnitsPrPix=0.8d;
        private int tilingLevels=12;
        private double tilingFactor=2.0d;
        public TilingScheme(){
        }
        /**
         * Argument order is x1, x2, y1, y2, unlike createTilingScheme; width and height both take
         * tileSizeInPix.
         */
        public TilingScheme(double x1, double x2,
                            double y1, double y2,
                            int tileSizeInPix,
                            double minRes,
                            int levels,
                            double tilingFactor){
            this.x1_wc=x1;
            this.y1_wc=y1;
            this.x2_wc=x2;
            this.y2_wc=y2;
            this.tileWidth_pix=tileSizeInPix;
            this.tileHeight_pix=tileSizeInPix;
            this.minRes_wcUnitsPrPix=minRes;
            this.tilingLevels=levels;
            this.tilingFactor=tilingFactor;
        }
        public double getTilingFactor() {
            return this.tilingFactor;
        }
        public void setTilingFactor(double tilingFactor) {
            this.tilingFactor = tilingFactor;
        }
        public double getMinResInWcUnitsPrPix() {
            return this.minRes_wcUnitsPrPix;
        }
        public void setMinResInWcUnitsPrPix(double minRes) {
            this.minRes_wcUnitsPrPix = minRes;
        }
        public int getTilingLevels() {
            return this.tilingLevels;
        }
        public void setTilingLevels(int tilingLevels) {
            this.tilingLevels = tilingLevels;
        }
        public double getXminWc() {
            return this.x1_wc;
        }
        public void setXminWc(double x1_wc) {
            this.x1_wc = x1_wc;
        }
        public double getYminWc() {
            return this.y1_wc;
        }
        public void setYminWc(double y1_wc) {
            this.y1_wc = y1_wc;
        }
        public double getXmaxWc() {
            return this.x2_wc;
        }
        public void setXmaxWc(double x2_wc) {
            this.x2_wc = x2_wc;
        }
        public double getYmaxWc() {
            return this.y2_wc;
        }
        public void setYmaxWc(double y2_wc) {
            this.y2_wc = y2_wc;
        }
        public int getTileWidthInPix() {
            return this.tileWidth_pix;
        }
        public void setTileWidthInPix(int tileWidth_pix) {
            this.tileWidth_pix=tileWidth_pix;
        }
        public int getTileHeightInPix() {
            return this.tileHeight_pix;
        }
        public void setTileHeightInPix(int tileHeight_pix) {
            this.tileHeight_pix = tileHeight_pix;
        }
        public double getWidthInWc() {
            return this.x2_wc-this.x1_wc;
        }
        public double getHeightInWc() {
            return this.y2_wc-this.y1_wc;
        }

        /**
         * Returns a new scheme covering the requested box, snapped to this scheme's grid of
         * coarsest-level tiles, whose size comes from the requested box through
         * getTopResolutionTileSizeInWc. Each axis start moves to a whole number of such tiles from
         * this scheme's min corner. The end then spans one tile, or two when the request reaches
         * past the first.
         */
        public TilingScheme createTilingScheme(double x1, double y1,
                                               double x2, double y2){
            TilingScheme tilingScheme=new TilingScheme(x1, x2, y1, y2,
                                                       this.tileWidth_pix,
                                                       this.minRes_wcUnitsPrPix,
                                                       this.tilingLevels,
                                                       this.tilingFactor);
            double topResTileSize_wcUnit=tilingScheme.getTopResolutionTileSizeInWc();
            //  Adjust to fit tiling levels
            double xOffset_wcUnit=tilingScheme.getXminWc()-this.getXminWc();
            // The cast truncates toward zero; e.g. offset 589824 over tile size 26214.4 is 22.5,
            // giving 22 tiles and minX 696716.8 from origin 120000. A negative offset truncates
            // toward the origin instead.
            int numberofOffsetTilesX=(int)(xOffset_wcUnit/topResTileSize_wcUnit);
            double minX=this.getXminWc()+numberofOffsetTilesX*topResTileSize_wcUnit;
            // The span is never more than two top tiles, so a wider request is cut at minX plus
            // twice the tile size.
            double maxX=(tilingScheme.getXmaxWc()>(minX+topResTileSize_wcUnit))?(minX+2d*topResTileSize_wcUnit):(minX+topResTileSize_wcUnit);
            double yOffset_wcUnit=tilingScheme.getYminWc()-this.getYminWc();
            int numberofOffsetTilesY=(int)(yOffset_wcUnit/topResTileSize_wcUnit);
            double minY=this.getYminWc()+numberofOffsetTilesY*topResTileSize_wcUnit;
            double maxY=(tilingScheme.getYmaxWc()>(minY+topResTileSize_wcUnit))?(minY+2d*topResTileSize_wcUnit):(minY+topResTileSize_wcUnit);
            tilingScheme.setXminWc(minX);
            tilingScheme.setYminWc(minY);
            tilingScheme.setXmaxWc(maxX);
            tilingScheme.setYmaxWc(maxY);
            return tilingScheme;
        }
        /**
         * The coarsest resolution is the finest one multiplied by tilingFactor once per level;
         * e.g. 0.8 with factor 2 over 7 levels gives 102.4, and 256-pixel tiles make 26214.4 world
         * units. Only the tile width is used.
         */
        private double getTopResolutionTileSizeInWc(){
            double topRes_wcUnitPrPix=this.minRes_wcUnitsPrPix*Math.pow(this.tilingFactor,this.calculateMaxTilingLevels());
            double topResTileSize_wcUnit=this.tileWidth_pix*topRes_wcUnitPrPix;
            return topResTileSize_wcUnit;
        }
        /**
         * Counts the factor steps that shrink the box to about one tile: log base tilingFactor of
         * the pixel span over tile pixels, taking the larger axis and truncating. E.g. the box in
         * main at 0.8 is 16384 by 32768 pixels, or 64 by 128 tiles, giving 6 and 7, so 7.
         */
        private int calculateMaxTilingLevels(){
        double wPix=this.getWidthInWc()/this.minRes_wcUnitsPrPix;
        double levelsX=Math.log(wPix/(double)this.tileWidth_pix)/Math.log(this.tilingFactor);
        double hPix=this.getHeightInWc()/this.minRes_wcUnitsPrPix;
        double levelsY=Math.log(hPix/(double)this.tileHeight_pix)/Math.log(this.tilingFactor);
        double levels=Math.max(levelsX, levelsY);
        return (int)levels;
        }
    }   //...class TilingScheme

    /**
     * Builds two tilers, each opening its own session, and tiles the same snapped box from one
     * master scheme at two resolutions on separate threads; main returns without waiting for them.
     */
    public static void main(String[] args) throws Exception {
        WMSTiler[] tiler=new WMSTiler[2];
        tiler[0]=new WMSTiler("http://maphost.example:8080",
                              "/cbkort?page=mapajax1.1-create-session",
                              "/wms?SERVICENAME=demo01_infobox&LAYERS=theme-matrikel-skel&TRANSPARENT=TRUE&FORMAT=image%2Fpng&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&STYLES=&EXCEPTIONS=application%2Fvnd.ogc.se_inimage&SRS=EPSG%3A25832&WIDTH=256&HEIGHT=256");
        tiler[1]=new WMSTiler("http://maphost.example:8080",
                              "/cbkort?page=mapajax1.1-create-session",
                              "/wms?SERVICENAME=demo01_infobox&LAYERS=theme-matrikel-skel&TRANSPARENT=TRUE&FORMAT=image%2Fpng&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&STYLES=&EXCEPTIONS=application%2Fvnd.ogc.se_inimage&SRS=EPSG%3A25832&WIDTH=256&HEIGHT=256");
        TilingScheme masterScheme=new TilingScheme();
        TilingScheme scheme1=masterScheme.createTilingScheme(709824d, 6159212.8d, 722931.2d, 6185427.2d);
        // Changing the resolution after snapping keeps the box but sets the tile step; 3.2 gives
        // 819.2 world units per 256-pixel tile, and 6.4 gives 1638.4.
        scheme1.setMinResInWcUnitsPrPix(3.2d);
        tiler[0].setTilingScheme(scheme1);
        Thread t1=new Thread(tiler[0]);
        t1.start();
        TilingScheme scheme2=masterScheme.createTilingScheme(709824d, 6159212.8d, 722931.2d, 6185427.2d);
        scheme2.setMinResInWcUnitsPrPix(6.4d);
        tiler[1].setTilingScheme(scheme2);
        Thread t2=new Thread(tiler[1]);
        t2.start();
    }   //...main


}   //...class WMSTiler
