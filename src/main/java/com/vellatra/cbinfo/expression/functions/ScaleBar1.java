/*
 * Renders a scale bar image into a temporary file and returns the file name. evaluateString reads
 * a named scale bar definition from an XML document, taking defaults for missing settings, and
 * passes it to createScaleBar. createScaleBar turns half the usable width into world units, and
 * ScaleBarCalculator snaps that to a round length from normalDefs with four to six divisions. It
 * then sizes the bitmap from the snapped length and the font metrics, and ScaleBarPainter draws
 * the bar and its labels. VDScaleBar1 reuses all of this under another name.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.FontManager;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The constructor sets name before any evaluation, because every error message is built from it.
 */
public class ScaleBar1 extends AbstractCreateMap {

    // normaliserede længder (1 <= længde < 10) og antal opdelinger
    private ScaleBarDef[] normalDefs = new ScaleBarDef[]{
            new ScaleBarDef(1.0, 1), new ScaleBarDef(1.0, 2), new ScaleBarDef(1.0, 4), new ScaleBarDef(1.0, 5), new ScaleBarDef(1.0, 10),
            new ScaleBarDef(1.2, 6), new ScaleBarDef(1.25, 5), new ScaleBarDef(1.5, 3), new ScaleBarDef(1.5, 6), new ScaleBarDef(1.6, 8),
            new ScaleBarDef(2.0, 1), new ScaleBarDef(2.0, 2), new ScaleBarDef(2.0, 4), new ScaleBarDef(2.0, 8), new ScaleBarDef(2.0, 10),
            new ScaleBarDef(2.5, 1), new ScaleBarDef(2.5, 5), new ScaleBarDef(2.5, 10), new ScaleBarDef(3.0, 3), new ScaleBarDef(3.0, 6),
            new ScaleBarDef(4.0, 2), new ScaleBarDef(4.0, 4), new ScaleBarDef(4.0, 8), new ScaleBarDef(5.0, 1), new ScaleBarDef(5.0, 2),
            new ScaleBarDef(5.0, 5), new ScaleBarDef(5.0, 10), new ScaleBarDef(6.0, 3), new ScaleBarDef(6.0, 6), new ScaleBarDef(7.5, 3),
            new ScaleBarDef(8.0, 4), new ScaleBarDef(8.0, 8),};

    public enum DivCount {

        ONE(1), TWO(2), THREE(3), FOUR(4), FIVE(5), SIX(6), EIGHT(9), TEN(10);
        public final int value;

        private DivCount(int d) {
            this.value = d;
        }
    }
    static DecimalFormat format = new DecimalFormat("#.###"); // afrunding på 3 decimaler for skalabjælkens længde

    public ScaleBar1() {
        super();
        name = "ScaleBar1";
    }

    /**
     * The function's arguments are therefore scale, scalebar name, an optional definition file and
     * an optional image directory.
     */
    public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
        return evaluateString_2(parm, v);
    }

    private String evaluateString_1(Object[] parm, ValueInterface v) throws ExprException {
        if (parm.length < 3)
            throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " + "Usage: scale, bitmapwidth_in_px, imagetype [, margin_in_px [, font [, imagedir]]]");
        try {
            double scale = ((Double)parm[0]).doubleValue(); // Målestok
            int maxBitmapWidthDC = ((Double)parm[1]).intValue(); //  max bitmap size
            String imageType = (String)parm[2]; // gif, png etc

            int marginDC = 2; // pixels
            if (parm.length > 3 && parm[3] != null)
                marginDC = ((Double)parm[3]).intValue();

            int fontSize = 20; // skriftstørrelse
            if (parm.length > 4 && parm[4] != null)
                fontSize = ((Double)parm[4]).intValue();

            String imageDir = null;
            if (parm.length > 5 && parm[5] != null)
                imageDir = (String)parm[5]; // hvis ikke givet tages den globale værdi for billedebiblioteket
            else
                imageDir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.imagepath.dir");

            int scaleBarHeightDC = 20; // skalabjælkens højde
            return createScaleBar(scale, maxBitmapWidthDC, imageType, marginDC, Color.black, Color.white, true, "SansSerif", fontSize, imageDir, scaleBarHeightDC);
        } catch (Exception e) {
            throw new ExprException(3, "Error in function '" + name + "'. " + e);
        }
    }

    private String evaluateString_2(Object[] parm, ValueInterface v) throws ExprException {
        if (parm.length < 2)
            throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " + "Usage: scale, scalebar_name [, scalebar_filename [, imagedir]");
        try {
            double scale = ((Double)parm[0]).doubleValue(); // Målestok
            String scalebarName = (String)parm[1]; // hvilken skalabjælke indenfor filen
            String scalebarFilename = null;
            if (parm.length > 2 && parm[2] != null)
                scalebarFilename = (String)parm[2];

            String imageDir = null;
            if (parm.length > 3 && parm[3] != null)
                imageDir = (String)parm[3]; // hvis ikke givet tages den globale værdi for billedebiblioteket
            else
                imageDir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.imagepath.dir");

            // find skalabjælkedokumentet
            if (scalebarFilename == null)
                scalebarFilename = FileNames.getAbsScalebarsFilename(GlobalRessources.getInstance().getCBInfoParam());

            // The definition file comes from the shared document cache; if the cache returns null,
            // the call fails with a message naming the file.
            Document doc = GlobalRessources.getInstance().getDocumentCache().getDocument(scalebarFilename);
            if (doc == null)
                throw new Exception("Scalebar file '" + scalebarFilename + "' does not exist");

            // The scalebar element is matched by its name attribute, and the first match is used.
            Node n = XMLTools2.getNode(doc, "/scalebars/scalebar[@name='" + scalebarName + "']");
            if (n == null)
                throw new Exception("Scalebar '" + scalebarName + "' does not exist in '" + scalebarFilename + "'");

            // find skalabjælkedefinition
            String fontName = getNodeStringValue(n, "font/name", "SansSerif");
            // Each setting falls back to the default shown when its element is absent. Numeric
            // values are truncated to int, so a size of 10.9 becomes 10.
            int fontSize = (int)getNodeDoubleValue(n, "font/size", 10);
            String format = getNodeStringValue(n, "format", "gif");
            int maxWidhtDC = (int)getNodeDoubleValue(n, "maxwidth", 400);
            int heightDC = (int)getNodeDoubleValue(n, "height", 50);
            // Transparency only takes effect for png output, as createScaleBar checks the image
            // type.
            boolean transperent = StringUtil.isTrue(getNodeStringValue(n, "transparent", "false"));
            Color foregroundColor = getColor(getNodeStringValue(n, "foregroundColor", "0 0 0"));
            Color backgroundColor = getColor(getNodeStringValue(n, "backgroundColor", "255 255 255"));

            // The margin is fixed at one pixel here; the definition file cannot change it.
            return createScaleBar(scale, maxWidhtDC, format, 1, foregroundColor, backgroundColor, transperent, fontName, fontSize, imageDir, heightDC);
        } catch (Exception e) {
            // Any failure, including a wrong argument type or a bad colour or number in the file,
            // is reported as an ExprException.
            throw new ExprException("Error in function '" + name + "'. " + e);
        }
    }

    /**
     * Returns the default only when the node is missing; an element present but empty is returned
     * as whatever text XMLTools2 gives.
     */
    private String getNodeStringValue(Node n, String xpathExpr, String defaultValue) throws Exception {
        String s = XMLTools2.getNodeValue(n, xpathExpr);
        if (s == null)
            return defaultValue;
        return s;
    }

    private double getNodeDoubleValue(Node n, String xpathExpr, double defaultValue) throws Exception {
        String s = XMLTools2.getNodeValue(n, xpathExpr);
        if (s == null)
            return defaultValue;
        // Text that is not a number throws NumberFormatException, which the caller wraps.
        return Double.parseDouble(s);
    }

    // farve angives enten som "#rrggbb" eller som "r g b"
    private Color getColor(String s) throws Exception {
        Color color = null;
        // Any string containing '#' goes to Color.decode. A string with neither '#' nor a space
        // returns null.
        if (s.indexOf("#") > -1) {
            color = Color.decode(s);
        } else if (s.indexOf(" ") > -1) {
            // Splitting on a single space means "0  0 0" (two spaces) gives four parts and is
            // rejected, while "255 255 255" gives white.
            String[] triplet = s.trim().split(" ");
            if (triplet.length != 3)
                throw new Exception("Invalid color string '" + s + "'");
            // Components outside 0 to 255 make the Color constructor throw
            // IllegalArgumentException.
            color = new Color(Integer.parseInt(triplet[0]), Integer.parseInt(triplet[1]), Integer.parseInt(triplet[2]));
        }

        return color;
    }

    private int getFontHeight(FontMetrics metrics) {
        // getHeight is ascent plus descent plus leading, so this leaves ascent plus descent, the
        // space one text line actually takes.
        int fontHeight = metrics.getHeight() - metrics.getLeading(); // ,dvs uden linieafstand
        return fontHeight;
    }

    private String createScaleBar(double scale, int maxBitmapWidthDC, String imageType, int marginDC, Color foregroundColor, Color backgroundColor, boolean transperent, String fontName, int fontSize, String imageDir, int scaleBarHeightDC) throws Exception {
        // beregn effektiv skalabjælkebredde
        double scaleBarWidthDC = (maxBitmapWidthDC - marginDC * 2) / 2;
        // The half width is computed in integer arithmetic before widening: a maximum width of 400
        // and a margin of 1 give (400 - 2) / 2 = 199 pixels. At scale 10 that is 1990 world units.
        double scaleBarWidthWC = scaleBarWidthDC * scale;

        // vælg den bedste skalabjælke udfra bredden
        ScaleBarCalculator sbc = new ScaleBarCalculator(false, false, DivCount.FOUR, DivCount.SIX);
        // For 1990 the factor is 0.001, giving 1.99. The largest length from 1.0 to 6.0 not above
        // that is 1.5, so the result is 1500 with 6 divisions.
        ScaleBarDef def = sbc.getScaleBarDef(scaleBarWidthWC);

        // opret dummy graphics for korrekt beregning af fontsize
        BufferedImage imgDummy = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        // Metrics are needed before the final image exists, so a small throwaway image supplies a
        // Graphics2D to measure with.
        Graphics2D gDummy = imgDummy.createGraphics();

        // beregn billedstørrelsen
        Font font = getFont(fontName, fontSize); // anvendes til beregning af fontsize
        FontMetrics metrics = gDummy.getFontMetrics(font);
        // The pixel width is recomputed from the snapped length, so it does not exceed the half
        // width available: 1500 / 10 gives 150 pixels.
        scaleBarWidthDC = (int)(def.getLength() / scale);

        // Two halves, both margins and one extra pixel, because drawRect covers x up to x + width
        // inclusive: 150 * 2 + 2 + 1 = 303.
        int bitmapWidthDC = (int)(scaleBarWidthDC * 2 + 2 * marginDC + 1);
        // Text row, bar, top and bottom margins, and one pixel for the bottom border line.
        int bitmapHeightDC = getFontHeight(metrics) + 2 * marginDC + scaleBarHeightDC + 1;
        gDummy.dispose();

        // opret skalabjælkens fysiske udseende.
        Rectangle rect = new Rectangle(0, 0, (int)scaleBarWidthDC, scaleBarHeightDC/2);
        // The rectangle is one half of the bar and half its height. The bar has two rows, so a
        // height of 50 gives rows of 25 pixels.
        ScaleBarPainter painter = new ScaleBarPainter(rect, def, foregroundColor, backgroundColor, fontName, fontSize, marginDC);

        BufferedImage img = null;
        Graphics2D g2 = null;

        // Only png gets an alpha channel; for gif and other types the transparent flag is ignored
        // and the background colour is painted.
        if (transperent && imageType.equalsIgnoreCase("png")) {
            img = new BufferedImage(bitmapWidthDC, bitmapHeightDC, BufferedImage.TYPE_INT_ARGB);
            g2 = img.createGraphics();
            // Alpha is 0, so the fill below leaves every pixel fully transparent.
            Color trans = new Color(12, 12, 12, 0);
            g2.setBackground(trans);
            g2.setColor(trans);
        } else {
            img = new BufferedImage(bitmapWidthDC, bitmapHeightDC, BufferedImage.TYPE_INT_RGB);
            g2 = img.createGraphics();
            g2.setBackground(backgroundColor);
            g2.setColor(backgroundColor);
        }

        // Turn text anti-alias on to make the text sharper in the bitmap.
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.fill(new Rectangle2D.Double(0, 0, bitmapWidthDC, bitmapHeightDC));
        // createTempFile gives each call a unique name starting with scalebar in imageDir, and it
        // throws if the directory does not exist.
        File outputFile = File.createTempFile("scalebar", "." + imageType, new File(imageDir));

        painter.paintRuler(g2);
        ImageIO.write(img, imageType, outputFile);
        g2.dispose();

        // Only the bare name is returned, so callers must know imageDir to locate the image.
        return outputFile.getName();
    }

    /**
     * The font is looked up in the font set named by configuration; if that lookup returns null, a
     * plain AWT font of the same name and size is used.
     */
    public Font getFont(String fontName, int fontSize) throws Exception {
        String fontSet = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.fontset");
        Font font = FontManager.getInstance(fontSet).getFont(fontName, fontSize);
        if (font == null)
            font = new Font(fontName, Font.PLAIN, fontSize);
        return font;
    }

    /**
     * Holds everything needed to draw one bar. rect gives the pixel size of one half, and mdef
     * gives the half length in world units.
     */
    private class ScaleBarPainter {

        final Rectangle rect;
        final ScaleBarDef mdef;
        final int marginDC;
        final String fontName;
        final int fontSize;
        final Color foregroundColor;
        final Color backgroundColor;

        public ScaleBarPainter(Rectangle rect, ScaleBarDef mdef, Color foregroundColor, Color backgroundColor, String fontName, int fontSize, int marginDC) {
            this.rect = rect;
            this.mdef = mdef;
            this.fontName = fontName;
            this.fontSize = fontSize;
            this.marginDC = marginDC;
            this.foregroundColor = foregroundColor;
            this.backgroundColor = backgroundColor;
        }

        // tegn skalabjælken med tekster
        public void paintRuler(Graphics2D g) throws Exception {
            // fremstil tekster
            mdef.getUnitText(mdef.getDivisorLength());
            // With a half length of 1500 the labels are 1.5km at the middle and 3km at the right
            // end.
            String halfLenText = mdef.getUnitText(mdef.getLength());
            String lenText = mdef.getUnitText(mdef.getLength() * 2);

            Font font = getFont(fontName, fontSize); // font til beregning af afstande og tekster
            if (font == null)
                font = new Font(fontName, Font.PLAIN, fontSize);
            FontMetrics metrics = g.getFontMetrics(font);
            int fontHeight = getFontHeight(metrics);
            int stringWidth = metrics.stringWidth(lenText);

            // Division edges are accumulated as doubles and only rounded when filled, so rounding
            // does not drift: 150 pixels in 6 divisions gives steps of 25.
            double px = marginDC; // x
            double dx = rect.width; // division-bredde
            dx = dx / mdef.getDivisorCount();

            // fremstil udfyldte divider og fyld de indre med farve afhængigt af deres index
            int topY = fontHeight + marginDC;
            // Only the lower row of the left half is filled, alternating between background at
            // even indexes and foreground at odd ones, so 6 divisions give bg, fg, bg, fg, bg, fg.
            for (int i = 0; i < mdef.getDivisorCount(); i++) {
                Color c = ((i & 1) == 0 ? backgroundColor : foregroundColor);
                g.setColor(c);
                g.fillRect((int)Math.round(px), topY + rect.height, (int)Math.round(dx), rect.height);
                px += dx;
            }

            // fremstil ydre og indre kant af ruler og opdelinger
            g.setColor(foregroundColor);
            // The outer box covers both halves at full height; the next two boxes outline the left
            // half and its lower row, leaving the right half as one undivided box.
            g.drawRect(marginDC, topY, rect.width * 2, rect.height * 2);
            g.drawRect(marginDC, topY, rect.width, rect.height * 2);
            g.drawRect(marginDC, topY + rect.height, rect.width, rect.height);

            // tegn tekster
            g.setFont(font);
            // Subtracting the descent puts the baseline so that descenders end just above the top
            // edge of the bar.
            int y = topY - metrics.getDescent();
            g.drawString("0", marginDC, y);
            // The middle label is centred on the boundary between the halves, and the end label is
            // right-aligned to the outer edge.
            g.drawString(halfLenText, rect.width + marginDC - metrics.stringWidth(halfLenText) / 2, y);
            g.drawString(lenText, rect.width * 2 + marginDC - stringWidth, y);
        }

    }

    // en afstand (halv skalabjælke) med antal opdelinger og tekst for afstanden
    private class ScaleBarDef implements Comparable<ScaleBarDef> {

        double length; // <= den halve skalabjælkes afstand (i m)
        int divisions; // <= antal opdelinger

        public ScaleBarDef(double l, int d) {
            length = l;
            divisions = d;
        }

        public double getLength() {
            return length;
        }

        public double getDivisorLength() {
            return length / divisions;
        }

        public int getDivisorCount() {
            return divisions;
        }

        /**
         * The unit is chosen by size, and #.### drops trailing zeros: 3000 gives "3km", 0.25 gives
         * "25cm", and 0.005 gives "5mm".
         */
        public String getUnitText(double dist) {
            // dist: distance (i m)
            // returns a string with proper unit (km, m, cm or mm)
            if (dist >= 1000)
                return format.format(dist / 1000) + "km";

            if (dist >= 1)
                return format.format(dist) + "m";

            if (dist >= 0.01)
                return format.format(dist * 100) + "cm";

            return format.format(dist * 1000) + "mm";
        }

        /**
         * Orders by length, then by number of divisions, returning only -1, 0 or 1.
         */
        public int compareTo(ScaleBarDef o) {
            double d = length - o.length;
            if (d != 0)
                return (d > 0 ? 1 : -1);
            d = divisions - o.divisions;
            if (d != 0)
                return (d > 0 ? 1 : -1);
            return 0;
        }

    }

    /**
     * Maps each normal length to its allowed definitions and picks one for a wanted half-bar
     * length.
     */
    private class ScaleBarCalculator {

        /**
         * TreeMap keeps lengths in ascending order, which getScaleBarDef relies on when it stops
         * at the first length that is too long.
         */
        private Map<Double, List<ScaleBarDef>> defMap = new TreeMap<Double, List<ScaleBarDef>>();
        private boolean allowLongerLen;
        private boolean chooseFewestDiv; // vælg den med færrest delinger
        private DivCount min;
        private DivCount max;

        public ScaleBarCalculator() {
            this(true, false, null, null);
        }

        /**
         * A null min or max widens the range to the lowest or highest DivCount.
         */
        public ScaleBarCalculator(boolean allowLongerLen, boolean chooseFewestDiv, DivCount min, DivCount max) {
            this.allowLongerLen = allowLongerLen;
            this.chooseFewestDiv = chooseFewestDiv;
            this.min = min == null ? DivCount.ONE : min;
            this.max = max == null ? DivCount.TEN : max;
            // normalDefs lists each length's divisions in ascending order, so each list keeps
            // fewest first and most last.
            for (ScaleBarDef mrd : normalDefs) {
                if (mrd.divisions >= this.min.value && mrd.divisions <= this.max.value) {
                    List<ScaleBarDef> mrdList = defMap.get(mrd.length);
                    if (mrdList == null) {
                        mrdList = new ArrayList<ScaleBarDef>();
                        defMap.put(mrd.length, mrdList);
                    }
                    mrdList.add(mrd);
                }
            }
        }

        // Finder den nærmeste normale skalabjælke der passer bedst til den plads der er til rådighed på kortet
        // (desiredLength er den halve bjælkes længde i meter).
        public ScaleBarDef getScaleBarDef(double desiredLength) {
            // The factor scales the length into [1, 10). Because 1.0 is always present for four to
            // six divisions, nearest cannot stay null with the ranges used here.
            double normalFactor = getNormalizeFactor(desiredLength);
            double normalizedLength = desiredLength * normalFactor;
            double minDif = 1E30;
            List<ScaleBarDef> nearest = null;
            for (Map.Entry<Double, List<ScaleBarDef>> e : defMap.entrySet()) {
                double dif = normalizedLength - (e.getKey());
                // When longer lengths are allowed, the nearest length on either side wins.
                // Otherwise only lengths not above the target count, and the last of those wins.
                // On a tie, strict less-than keeps the smaller length.
                if (allowLongerLen)
                    dif = Math.abs(dif);
                else if (dif < 0)
                    break;

                if (dif < minDif) {
                    minDif = dif;
                    nearest = e.getValue();
                }
            }

            // alle med samme længde - vælg den med flest/færrest divisioner
            ScaleBarDef mrd = (this.chooseFewestDiv ? nearest.get(0) : nearest.get(nearest.size() - 1));
            // Dividing by the factor scales the normal length back, so 1.5 with factor 0.001
            // becomes 1500.
            return new ScaleBarDef(mrd.length / normalFactor, mrd.divisions);
        }

    }

    // faktor der skalerer længden ned til intervallet [1, 10)
    public static double getNormalizeFactor(double length) {
        // floor(log10) is the power of ten of the leading digit: 1990 gives 3 and a factor of
        // 0.001, and 0.5 gives -1 and a factor of 10.
        double log = Math.log10(length);
        int digits = (int)Math.floor(log);
        double normalFactor = Math.pow(10, -digits);
        return normalFactor;
    }

    public static void main(String args[]) throws Exception {
        GlobalRessources.getInstance().setRootDir("c:\\cbkort\\sites\\webkort\\wwwroot");
        Object[] parm = {new Double(10), "test", null, "c:\\temp"};
        ScaleBar1 vd = new ScaleBar1();
        String n = vd.evaluateString_2(parm, null);
        System.out.println(n);
    }

}
