/*
 * Computes map display extents as four-number strings of the form minx+miny+maxx+maxy. A Row's
 * "mapext" column supplies either literal coordinates, which getCoordList parses, or the keyword
 * founditem/foundfeature, in which case the envelope of a caller-supplied WKT geometry is used.
 * The keyword "shape" is passed through untouched. The extent is then widened by
 * changeExtent(double[], String) according to an optional "displaybuffer" spec, which may hold a
 * fixed or percent buffer and a minimum width separated by "!". Extent arrays are always indexed
 * minx, miny, maxx, maxy and are changed in place.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.StringTokenizer;

public class MapUtils
{
    public static final double EPSILON = 0.000001D;

    public MapUtils() {}

    /**
     * Returns null when the row has no such column; otherwise it parses the column's string form.
     */
    public static double[] getCoordList(Row r, String columnName)
    {
        if (r.getMetadata().columnExist(columnName) == false) return null;
        return getCoordList(r.column(columnName).toString());
    }

    /**
     * Accepts '+', ';', ',' and whitespace as separators, so "1,2;3+4" yields {1,2,3,4}. Null or
     * blank input returns null, and a non-numeric token throws NumberFormatException. However many
     * values are present are returned.
     */
    public static double[] getCoordList(String s)
    {
        if (s == null) return null;
        s = StringUtil.replaceAll(s, "+", " ");
        s = StringUtil.replaceAll(s, ";", " ");
        s = StringUtil.replaceAll(s, ",", " ");
        s = s.trim();
        StringTokenizer st = new StringTokenizer(s);
        if (st.countTokens() == 0) return null;
        double[] d = new double[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            d[i] = Double.parseDouble(st.nextToken().trim());
            i++;
        }
        return d;
    }

    /**
     * Same as changeExtent(ir, null), so a founditem/foundfeature row yields null here.
     */
    public static String changeExtent(Row ir)
        throws Exception
    {
        return changeExtent(ir, null);
    }

    public static String changeExtent(String mapExt, String displayBuffer)
        throws Exception
    {
        double[] ext = getCoordList(mapExt);
        return changeExtent(ext, displayBuffer);
    }

    /**
     * Splits displayBuffer at '!' into a buffer part and a minimum part, where the side containing
     * "minimum" is the minimum part; without '!', the whole string is one or the other. It applies
     * the buffer first, then the minimum width, then a guard against zero size, and returns the
     * mutated ext joined by '+'.
     */
    public static String changeExtent(double[] ext, String displayBuffer)
        throws Exception
    {
        double buffer = 0.00001D;
        String bufferPart = null;
        String minimumPart = null;
        int pos;
        if ((displayBuffer != null) && (displayBuffer.indexOf("!") != -1)) {
            pos = displayBuffer.indexOf("!");
            String s1 = displayBuffer.substring(0, pos);
            String s2 = displayBuffer.substring(pos + 1);
            if (s1.indexOf("minimum") != -1) {
                bufferPart = s2;
                minimumPart = s1;
            }
            else {
                bufferPart = s1;
                minimumPart = s2;
            }
        } else {
            if ((displayBuffer != null) && (displayBuffer.indexOf("minimum") != -1)) {
                minimumPart = displayBuffer;
            }
            else
                bufferPart = displayBuffer;
        }
        // A percent buffer such as "20+pct" scales width and height by (100+20)/100 about the
        // centre, so a 100-wide, 50-high extent grows by 10 per side in x and 5 in y. The number
        // must be an integer followed by a space or '+'.
        if ((bufferPart != null) && (bufferPart.indexOf("pct") != -1)) {
            bufferPart = bufferPart.replace('+', ' ').trim();
            pos = bufferPart.indexOf(" ");
            double value = Integer.parseInt(bufferPart.substring(0, pos));
            double width = ext[2] - ext[0];
            if (width - 0.000001D > 0.0D) {
                double height = ext[3] - ext[1];
                double factor = (100.0D + value) / 100.0D;
                double newWidth = width * factor;
                double newHeight = height * factor;
                double deltaX = (newWidth - width) / 2.0D;
                ext[0] -= deltaX;
                ext[2] += deltaX;
                double deltaY = (newHeight - height) / 2.0D;
                ext[1] -= deltaY;
                ext[3] += deltaY;
            }
            else
            {
                // With zero width a percentage cannot scale anything, so the value is used as an
                // absolute total growth, half on each side.
                ext[0] -= value / 2.0D;
                ext[2] += value / 2.0D;
                ext[1] -= value / 2.0D;
                ext[3] += value / 2.0D;
            }
        }
        else if (bufferPart != null) {
            // Any other buffer is a plain number added to every side; "5" turns 0+0+10+10 into
            // -5+-5+15+15.
            double delta = Double.parseDouble(bufferPart);
            ext[0] -= delta;
            ext[2] += delta;
            ext[1] -= delta;
            ext[3] += delta;
        }
        // A minimum part like "500+minimum" grows x to exactly 500 when the width is smaller. y
        // grows in proportion to keep the aspect ratio, so a 100x50 box becomes 500x250. With zero
        // width, y grows by the same amount as x.
        if (minimumPart != null) {
            minimumPart = minimumPart.replace('+', ' ').trim();
            pos = minimumPart.indexOf(" ");
            double value = Double.parseDouble(minimumPart.substring(0, pos));
            double width = ext[2] - ext[0];
            double height = ext[3] - ext[1];
            double ratio = height / width;
            if (width < value) {
                double deltaX = (value - width) / 2.0D;
                ext[0] -= deltaX;
                ext[2] += deltaX;
                double deltaY = (width - 0.000001D > 0.0D) ? (value - width) * ratio / 2.0D : deltaX;
                ext[1] -= deltaY;
                ext[3] += deltaY;
            }
        }
        // A point or line extent, with zero width or height, is padded by 0.00001 on every side so
        // it still spans a nonzero box.
        if ((ext[0] == ext[2]) || (ext[1] == ext[3])) {
            ext[0] -= 0.00001D;
            ext[2] += 0.00001D;
            ext[1] -= 0.00001D;
            ext[3] += 0.00001D;
        }
        return ext[0] + "+" + ext[1] + "+" + ext[2] + "+" + ext[3];
    }

    /**
     * Returns null when the row lacks a non-null mapext. For founditem/foundfeature the extent is
     * the envelope of last, read as WKT. A null or empty last gives null, and an unparsable one
     * raises a plain Exception quoting it.
     */
    public static String changeExtent(Row ir, String last)
        throws Exception
    {
        if ((!ir.getMetadata().columnExist("mapext")) || (ir.column("mapext").isNull())) return null;
        String mapExt = ir.column("mapext").toString();

        // "shape" is returned as-is, without any buffering.
        if (mapExt.equalsIgnoreCase("shape")) { return mapExt;
        }
        double[] ext = { 0.0D, 0.0D, 0.0D, 0.0D };
        if ((mapExt.equalsIgnoreCase("founditem")) || (mapExt.equalsIgnoreCase("foundfeature"))) {
            if ((last == null) || ("".equals(last))) return null;
            try {
                WKTReader wkt = new WKTReader();
                Geometry g = wkt.read(last);
                Envelope env = g.getEnvelopeInternal();
                ext[0] = env.getMinX();
                ext[1] = env.getMinY();
                ext[2] = env.getMaxX();
                ext[3] = env.getMaxY();
            } catch (ParseException pe) {
                throw new Exception("This is not a WKT-string: " + last);
            }
        } else {
            ext = getCoordList(ir, "mapext");
        }
        String displayBuffer = null;
        // displaybuffer is optional; without it, only the zero-size guard applies.
        if (ir.getMetadata().columnExist("displaybuffer")) {
            displayBuffer = ir.column("displaybuffer").toString();
        }
        return changeExtent(ext, displayBuffer);
    }
}
