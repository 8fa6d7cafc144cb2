/*
 * Decides the map image size from configuration and from a setting carried in a cookie. The
 * constructor reads a required default width and height and an optional agentspecific block of
 * integer intervals, each paired with a size. Intervals must join end to end, with no overlap or
 * gap. At request time getWidth and getHeight pull the named variable out of the cookie string, or
 * out of a Row's cookie column, and return the size of the first interval that contains it. When
 * there are no intervals, no setting or no match, they return the default.
 */
package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.request.pub.ProfileException;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.Row;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapSize
{
    
    public static final int MAXINTERVALS=25;
    public static final int MININDEX=0;
    public static final int MAXINDEX=1;
    public static final int WIDTHINDEX=0;
    public static final int HEIGHTINDEX=1;
    
    /**
     * Row i of intervals holds min and max, indexed by MININDEX and MAXINDEX. The same row of
     * sizes holds width and height, and only the first nIntervals rows are filled.
     */
    private int defaultWidth,defaultHeight;
    private int nIntervals=0;
    private int[][] intervals;
    private int[][] sizes;
    
    /**
     * cookieName names the Row column "cookie.<name>" read by the Row overloads, and variable is
     * the key looked up inside that cookie value.
     */
    private String cookieName,variable;
    
    /** Creates a new instance of mapsize */
    public MapSize(Node mapNode) throws ProfileException
    {
        intervals=new int[MAXINTERVALS][2];
        sizes=new int[MAXINTERVALS][2];
        try
        {
            Node defaultNode=XMLTools2.getNode(mapNode, "default");
            // A missing or non-integer default width or height makes construction fail with a
            // ProfileException.
            if (defaultNode==null) throw new Exception("Element default is required");
            defaultWidth=Integer.parseInt(XMLTools2.getAttribute(defaultNode, "width"));
            defaultHeight=Integer.parseInt(XMLTools2.getAttribute(defaultNode, "height"));
            
            Node agentNode=XMLTools2.getNode(mapNode, "agentspecific");
            if (agentNode!=null)
            {
                cookieName=XMLTools2.getAttribute(agentNode, "cookiename");
                variable=XMLTools2.getAttribute(agentNode, "variable");
                NodeList nodes=XMLTools2.getNodeList(agentNode, "interval");
                for (int n=0;n<nodes.getLength();n++)
                {
                    Node thisNode=nodes.item(n);
                    
                    Node sizeNode=XMLTools2.getNode(thisNode, "size");
                    
                    // A missing or invalid min or max becomes -1, which the lookup treats as an
                    // open lower or upper end.
                    intervals[nIntervals][MININDEX] = attributeToInteger(thisNode, "min", -1);
                    intervals[nIntervals][MAXINDEX]= attributeToInteger(thisNode, "max", -1);

                    // Unlike the bounds, a missing or invalid size throws, which aborts
                    // construction.
                    sizes[nIntervals][WIDTHINDEX] = attributeToInteger(sizeNode, "width");
                    sizes[nIntervals][HEIGHTINDEX] = attributeToInteger(sizeNode, "height");       
                 
                    if (nIntervals>0)
                    {
                        int thisMin=intervals[nIntervals][MININDEX];
                        int previousMax=intervals[nIntervals-1][MAXINDEX];
                        // Each interval's min must be exactly the previous max plus one. For
                        // example, after [0,799] the next min must be 800: 700 is reported as
                        // overlapping and 900 as a hole.
                        if (thisMin-1 < previousMax) throw new Exception("Overlapping map size intervals "+intervalsToString(nIntervals+1));
                        if (thisMin-1 > previousMax) throw new Exception("\"Hole\" in map size intervals "+intervalsToString(nIntervals+1));
                    }
                    
                    // Counting only after validation means a rejected interval is never counted.
                    // More than MAXINTERVALS intervals runs past the arrays, and the outer catch
                    // wraps that too.
                    nIntervals++; // Here we are sure it succeeded
                }
            }
        }
        catch (Exception e)
        {
            throw new ProfileException(e,1);
        }
    }
    
    /**
     * Formats the first maxIntervals rows, for example "[0,799], [800,1199]", for error messages.
     */
    private String intervalsToString(int maxIntervals)
    {
        if (maxIntervals==0) return "";
        StringBuilder result=new StringBuilder("["+intervals[0][0] + "," + intervals[0][1]+"]");
        for (int i=1;i<maxIntervals;i++)
        {
            result.append(", [" +intervals[i][0] + "," + intervals[i][1]+"]");
        }
        return result.toString();
    }
    
    private int attributeToInteger(Node n, String attrName, int defaultValue)
    {
        try
        {
            return Integer.parseInt(XMLTools2.getAttribute(n, attrName));
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }
    
    
    private int attributeToInteger(Node n, String attrName) throws ProfileException
    {
        try
        {
            return Integer.parseInt(XMLTools2.getAttribute(n, attrName));
        }
        catch (Exception e)
        {
            throw new ProfileException(e, "Invalid width or height ",1);
        }
    }
    
    
    
    public int getDefaultHeight()
    {
        return defaultHeight;
    }

    public int getDefaultWidth()
    {
        return defaultWidth;
    }
    
    public boolean isAgentSpecific()
    {
        return (nIntervals>0);
    }
    
    public String getCookieName()
    {
        return cookieName;
    }
    
    /**
     * Splits on the URL-encoded ";" and ":" forms. For example, "w%3A1024%3Bh%3A768" with
     * settingName "w" gives "1024". A missing key gives null, and so does an empty cookie, since
     * it splits into one empty entry.
     */
    private String getSetting(String cookie, String settingName)
    {
        String[] settings=cookie.split("%3B");
        for (int i=0;i<settings.length;i++)
        {
            String[] setting=settings[i].split("%3A");
            if (setting.length > 1 && settingName.equals(setting[0])) return setting[1];
        }
        return null;
    }
    
    public int getWidth(String cookie)
    {
        
        if (isAgentSpecific())
        {
            // A null cookie throws here. A value that is not an integer makes parseInt throw, and
            // neither is caught.
            String sValue=getSetting(cookie, variable);
            if (sValue!=null)
            {
                int value=Integer.parseInt(sValue);
                int index=WIDTHINDEX;
                for (int i=0;i<nIntervals;i++)
                {
                    int min=intervals[i][MININDEX];
                    int max=intervals[i][MAXINDEX];
                    // The first matching interval wins. For example, with [-1,799]→640 and
                    // [800,-1]→1024, a value of 500 gives 640 and 900 gives 1024.
                    if (min==-1 && value <= max) return sizes[i][index];
                    if (max==-1 && value >= min) return sizes[i][index];
                    if (value >= min && value <= max) return sizes[i][index];
                }
            }
        }
        return getDefaultWidth();
        
    }
    
    
    
    public int getHeight(String cookie)
    {
        
        if (isAgentSpecific())
        {
            String sValue=getSetting(cookie, variable);
            if (sValue!=null)
            {
                int value=Integer.parseInt(sValue);
                int index=HEIGHTINDEX;
                for (int i=0;i<nIntervals;i++)
                {
                    int min=intervals[i][MININDEX];
                    int max=intervals[i][MAXINDEX];
                    // Same interval walk as getWidth, but reading the height column of sizes.
                    if (min==-1 && value <= max) return sizes[i][index];
                    if (max==-1 && value >= min) return sizes[i][index];
                    if (value >= min && value <= max) return sizes[i][index];
                }
            }
        }
        return getDefaultHeight();
        
    }

    public int getHeight(Row ir)
    {
        // Starts as "" so that a missing cookie column falls through getSetting to the default
        // height.
        String cookieValue="";
        if (isAgentSpecific())
        {
            String colName="cookie."+getCookieName();
            if (ir.getMetadata().columnExist(colName))
            {
                cookieValue=ir.column(colName).toString();
            }
        }
        return getHeight(cookieValue);
    }
    
    public int getWidth(Row ir)
    {
        // As in getHeight(Row), the column is only read when intervals exist, and a missing one
        // leaves "" so the default width is used.
        String cookieValue="";
        if (isAgentSpecific())
        {
            String colName="cookie."+getCookieName();
            if (ir.getMetadata().columnExist(colName))
            {
                cookieValue=ir.column(colName).toString();
            }
        }
        return getWidth(cookieValue);
    }
    
    
    public String getWidthAndHeight(Row ir)
    {
        return getWidthAndHeight(ir, ' ');
    }
    
    /**
     * Width and height come from separate lookups of the same row, for example "1024 768" with the
     * default space separator.
     */
    public String getWidthAndHeight(Row ir, char separator)
    {
        return Integer.toString(getWidth(ir)) + separator + Integer.toString(getHeight(ir));
    }
    
    
}
