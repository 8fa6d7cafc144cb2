/*
 * Reads one map's size settings from an XML node and picks a width and height for a request,
 * either the fixed default or one chosen by a value taken from a cookie. The constructor reads a
 * required `default` element and an optional `agentspecific` element whose `interval` children are
 * stored in two parallel arrays. `getWidth` and `getHeight` pull one setting out of the
 * URL-encoded cookie text and return the size of the first interval containing it. The `Row`
 * overloads read that cookie from a column named `cookie.` plus the cookie name. Any parse or
 * validation failure in the constructor surfaces as a `ProfileException`.
 */
package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.request.pub.ProfileException;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.Row;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapSize {
    public static final int MAXINTERVALS=25;
    public static final int MININDEX=0;
    public static final int MAXINDEX=1;
    public static final int WIDTHINDEX=0;
    public static final int HEIGHTINDEX=1;
    private int defaultWidth;
    private int defaultHeight;
    /**
     * Count of interval rows filled so far; it is both the next free row and the limit for every
     * lookup loop.
     */
    private int nIntervals=0;
    /**
     * Each row holds the `min` and `max` bounds of one interval, with -1 meaning that side is
     * open; at most `MAXINTERVALS` rows exist.
     */
    private int intervals[][]=new int[MAXINTERVALS][2];
    /**
     * Parallel to `intervals`: row i holds the width and height used when interval i matches.
     */
    private int sizes[][]=new int[MAXINTERVALS][2];
    private String cookieName;
    private String variable;
    
    public MapSize(Node mapNode) throws ProfileException{
        try{
            Node defaultNode=XMLTools2.getNode(mapNode, "default");
            if(defaultNode==null)throw new Exception("Element default is required");
            defaultWidth=Integer.parseInt(XMLTools2.getAttribute(defaultNode, "width"));
            defaultHeight=Integer.parseInt(XMLTools2.getAttribute(defaultNode, "height"));
            Node agentNode=XMLTools2.getNode(mapNode, "agentspecific");
            if(agentNode!=null){
                cookieName=XMLTools2.getAttribute(agentNode, "cookiename");
                variable=XMLTools2.getAttribute(agentNode, "variable");
                NodeList nodes=XMLTools2.getNodeList(agentNode, "interval");
                for(int n=0;n<nodes.getLength();n++){
                    Node thisNode=nodes.item(n);
                    Node sizeNode=XMLTools2.getNode(thisNode,"size");
                    // A missing or non-numeric `min` or `max` becomes -1 and so makes that bound
                    // open, while a bad `width` or `height` fails the whole constructor.
                    intervals[nIntervals][MININDEX]=attributeToInteger(thisNode,"min",-1);
                    intervals[nIntervals][MAXINDEX]=attributeToInteger(thisNode,"max",-1);
                    sizes[nIntervals][WIDTHINDEX]=attributeToInteger(sizeNode,"width");
                    sizes[nIntervals][HEIGHTINDEX]=attributeToInteger(sizeNode,"height");
                    // Consecutive intervals must touch exactly: a previous max of 799 needs a next
                    // min of 800, while 799 is reported as overlapping and 801 as a hole.
                    if(nIntervals>0){
                        int test1=intervals[nIntervals][MININDEX];
                        int test2=intervals[nIntervals-1][MAXINDEX];
                        if((test1-1)<test2)throw new Exception("Overlapping map size intervals "+intervalsToString(nIntervals+1));
                        if((test1-1)>test2)throw new Exception("\"Hole\" in map size intervals "+intervalsToString(nIntervals+1));
                    }
                    nIntervals++;
                }
            }
        }
        catch(Exception e){
            // Every failure is wrapped here, including the array index error raised by a 26th
            // interval element.
            throw new ProfileException(e,1);            
        }
    }
    /**
     * Formats the first `maxIntervals` bounds for error messages, for example "[-1,799],
     * [800,1199]".
     */
    private String intervalsToString(int maxIntervals){
        if(maxIntervals==0)return "";
        StringBuffer result=new StringBuffer("["+intervals[0][MININDEX]+","+intervals[0][MAXINDEX]+"]");
        for(int i=1;i<maxIntervals;i++){
            result.append(", ["+intervals[i][MININDEX]+","+intervals[i][MAXINDEX]+"]");
        }
        return result.toString();    
    }
    
    
    
    private int attributeToInteger(Node n,String attrName,int defaultValue){
        try{
            return Integer.parseInt(XMLTools2.getAttribute(n, attrName));
        }
        catch(Exception e){
            return defaultValue;    
        }
    }
    private int attributeToInteger(Node n,String attrName) throws ProfileException{
        try{
            return Integer.parseInt(XMLTools2.getAttribute(n, attrName));
        }
        catch(Exception e){
            throw new ProfileException(e,
                    "Illegal width or height ",
                    1);
        }    
    }
    public int getDefaultHeight(){
        return this.defaultHeight;
    }
    public int getDefaultWidth(){
        return this.defaultWidth;
    }
    /**
     * An `agentspecific` element with no interval children still sets the cookie name, yet leaves
     * the map on its default size.
     */
    public boolean isAgentSpecific(){
        return nIntervals>0;
    }
    public String getCookieName(){
        return this.cookieName;
    }
    /**
     * The cookie text is split on the URL encodings of ';' and ':', so "res%3A1024%3Bx%3A5" with
     * setting "res" gives "1024". Pairs without a value are skipped, and null means the setting is
     * absent.
     */
    private String getSetting(String cookie,String settingName){
        String[] settings=cookie.split("%3B");
        for(int i=0;i<settings.length;i++){
            String[] setting=(String[]) settings[i].split("%3A");
            if(setting.length>1 && settingName.equals(setting[0])){
                return setting[1];
            }
        }
        return null;
    }
    /**
     * Intervals are tested in stored order and the first match wins; no match, no setting or no
     * intervals all fall back to the default width.
     */
    public int getWidth(String cookie){
        if(isAgentSpecific()){
            String sValue=getSetting(cookie,variable);
            if(sValue!=null){
                // A setting value that is not an integer throws `NumberFormatException` to the
                // caller.
                int value=Integer.parseInt(sValue);
                int index=MAXINDEX-1; // = 0 = width
                for(int i=0;i<nIntervals;i++){
                    int min=MININDEX;
                    int max=MAXINDEX;
                    // A -1 `min` matches every value up to `max`, and a -1 `max` matches every
                    // value from `min` upward.
                    if(intervals[i][min]==-1 && value<= intervals[i][max])return sizes[i][index];
                    if(intervals[i][max]==-1 && value>= intervals[i][min])return sizes[i][index];
                    if( (value>= intervals[i][min]) && (value<= intervals[i][max]))return sizes[i][index];
                }
            }
        }
        return this.getDefaultWidth();
    }
    public int getHeight(String cookie){
        if(isAgentSpecific()){
            String sValue=getSetting(cookie,variable);
            if(sValue!=null){
                int value=Integer.parseInt(sValue);
                int index=MAXINDEX-0;// = 1;
                for(int i=0;i<nIntervals;i++){
                    int min=MININDEX;
                    int max=MAXINDEX;
                    if(intervals[i][min]==-1 && value<= intervals[i][max])return sizes[i][index];
                    if(intervals[i][max]==-1 && value>= intervals[i][min])return sizes[i][index];
                    if( (value>= intervals[i][min]) && (value<= intervals[i][max]))return sizes[i][index];
                }
            }
        }
        return this.getDefaultHeight();
    }
    /**
     * When the row lacks the cookie column, the empty string finds no setting, so the default
     * height is returned.
     */
    public int getHeight(Row ir){
        String cookieValue="";
        if(isAgentSpecific()){
            String colName="cookie."+this.getCookieName();
            if(ir.getMetadata().columnExist(colName)){
                cookieValue=ir.column(colName).toString();
            }            
        }
        
        return getHeight(cookieValue);
    }
    public int getWidth(Row ir){
        String cookieValue="";
        if(isAgentSpecific()){
            String colName="cookie."+this.getCookieName();
            if(ir.getMetadata().columnExist(colName)){
                cookieValue=ir.column(colName).toString();
            }
        }
        return getWidth(cookieValue);
    }

    /**
     * With the default separator a 800 by 600 result reads "800+600".
     */
    public String getWidthAndHeight(Row ir){
        return getWidthAndHeight(ir,'+');    
    }
    public String getWidthAndHeight(Row ir,char separator){
        return Integer.toString(getWidth(ir))+separator
                        +Integer.toString(getHeight(ir));            
    }

}
