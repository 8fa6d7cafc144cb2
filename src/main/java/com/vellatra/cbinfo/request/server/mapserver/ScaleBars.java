/*
 * Parses every scalebar element of the scalebars XML, read through the shared document cache, into
 * a table keyed by the name attribute. Elements left out keep the defaults of the inner holder
 * class. Any invalid font, size, format, dimension or colour throws and stops the load. Clones
 * come from Object.clone, which is shallow, so every copy shares one table but keeps its own
 * current scalebar. findScaleBar sets that current entry, and each getter reads from it.
 */
package com.vellatra.cbinfo.request.server.mapserver;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.FontManager;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.xml.DocumentCache;

import java.awt.Color;
import java.util.Arrays;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Singleton holding the named scalebar definitions from the scalebars XML file. Callers select one
 * with findScaleBar on the copy that getInstance returns, then read its values through the getters.
 */
public class ScaleBars implements Cloneable
{
  /**
   * Element and attribute names looked up in the XML.
   */
  private static final String SCALEBAREXPRESSION ="scalebarexpression";
  private static final String TRANSPARENT        ="transparent";
  private static final String BACKGROUNDCOLOR    ="backgroundcolor";
  private static final String FOREGROUNDCOLOR    ="foregroundcolor";
  private static final String HEIGHT             ="height";
  private static final String MAXWIDTH           ="maxwidth";
  private static final String FORMAT             ="format";
  private static final String WEIGHT             ="weight";
  private static final String SIZE               ="size";
  private static final String FONT               ="font";
  private static final String STYLE              ="style";
  private static final String NAME               ="name";
  private static final String SCALEBAR           ="scalebar";
  private static final String SCALEBARS          ="scalebars";
  
  /**
   * Style codes; the style element is parsed as a plain integer and its range is not checked.
   */
  public static final int LABEL_AND_LINE = 0;
  public static final int LABEL_IN_LINE  = 1;
  public static final int LABEL_AND_BOX  = 2;
  public static final int LABEL_IN_BOX   = 3;
  
  /**
   * The weight is validated against this list, ignoring case, but kept as written in the file.
   */
  private static final String[] fontWeights = new String[]{"plain","bold","italic","bolditalic"};
  /**
   * getFormat returns an index into this array: jpeg 0, png 1, gif 2.
   */
  private static final String[]     formats = new String[]{"jpeg","png","gif"};
  
  /**
   * One parsed definition; the initial values are the defaults for elements missing from the file.
   */
  private class ScaleBar
  {
    String name = null;
    int style = LABEL_AND_LINE;
    StringExpression scalebarExpr = null;
    String fontName   = "Arial";
    int fontSize      = 10;
    String fontWeight = fontWeights[0];
    int format        = 1; // png
    int maxWidth      = 80;
    int height        = 20;
    Color foregroundColor = Color.BLACK;
    Color backgroundColor = Color.WHITE;
    boolean transparent   = true;
    ScaleBar(String name)
    {
      this.name = name;
    }
  }

  private static ScaleBars instance = null; // Singleton pattern
  /**
   * Maps each name to its ScaleBar; because clones are shallow, all copies handed out share this
   * table.
   */
  private Hashtable scaleBars = new Hashtable();
  private ScaleBar currentScaleBar = null;
  /**
   * Static so getInstance can ask the cache whether the file changed; it stays null until the
   * first instance is built.
   */
  private static String fileName = null;

  /**
   * The instance is rebuilt when the document cache reports the file changed, deleted or new. Each
   * call returns its own copy, with no current scalebar, so findScaleBar must be called on it
   * before the getters.
   */
  public static ScaleBars getInstance() throws Exception
  {
    DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();
    
    // A rebuild happens on first use or when the cache reports a change; the previous instance is
    // dropped before the constructor runs.
    if (instance == null || (fileName != null && docCache.isModifiedDeletedNew(fileName)) )
    {
      instance = null;
      instance = new ScaleBars();
    }
    return (ScaleBars)instance.clone();
  }

  private ScaleBars() throws Exception
  {
    // Resolved from the global parameters on every rebuild, so a changed setting takes effect at
    // the next reload.
    fileName = FileNames.getAbsScalebarsFilename( GlobalRessources.getInstance().getCBInfoParam() );

    Document scaleBarFile = null;
    currentScaleBar = null;

    try
    {
      DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();
      // Any read failure is rethrown with the file name, and no new instance is stored.
      scaleBarFile = docCache.getDocument(fileName);
    }
    catch (Exception e)
    {
      throw new Exception("Could not read scalebars from file '" + fileName + "'. "+e.getMessage());
    }

    // A missing document or a missing scalebars element leaves the table empty rather than
    // failing.
    if (scaleBarFile != null)
    {
      Node scalebarsNode = XMLTools2.getNode(scaleBarFile, SCALEBARS);
      if (scalebarsNode != null)
      {
        NodeList scaleBarNodes = XMLTools2.getNodeList(scalebarsNode,SCALEBAR);
        for (int n = 0; n < scaleBarNodes.getLength(); n++)
        {
          Node node = scaleBarNodes.item(n);
          String name = "";
          name = XMLTools2.getAttribute(node, NAME);
          // A name is required; if two entries share a name, the later put replaces the earlier
          // one.
          if (name == null)
          {
            throw new Exception("Attribute name is missing");
          }
          ScaleBar sb = new ScaleBar(name);
          scaleBars.put(name, sb);
                    
          Node styleNode = XMLTools2.getNode(node, STYLE);
          if (styleNode != null)
          {
            // A non-numeric style throws NumberFormatException directly, without the wrapped
            // message used for the other fields.
            sb.style = Integer.parseInt(XMLTools2.getNodeValue(styleNode));
          }
          
          Node scalebarExpressionNode = XMLTools2.getNode(node, SCALEBAREXPRESSION);
          if (scalebarExpressionNode != null)
          {
            String s = XMLTools2.getNodeValue(scalebarExpressionNode);
            // Kept as a StringExpression so callers can evaluate it later.
            if (s != null) sb.scalebarExpr = new StringExpression(s);
          }
          
          Node fontNode = XMLTools2.getNode(node, FONT);
          if (fontNode != null)
          {
            String fontName = XMLTools2.getNodeValue(fontNode,NAME);
            if (fontName != null)
            {
              // The name must exist in the font set configured by cbinfo.fontset.
              if (!isFontName(fontName))
                throw new Exception(fontName + " is not a valid font name on this system");
              sb.fontName = fontName;
            }
            String fontSize = XMLTools2.getNodeValue(fontNode,SIZE);
            if (fontSize != null)
            {
              try{sb.fontSize = Integer.parseInt(fontSize);}
               catch (Exception e) {throw new Exception(fontSize + " is not a valid font size. Must be an integer");}
            }
            String fontWeight = XMLTools2.getNodeValue(fontNode,WEIGHT);
            if (fontWeight != null)
            {
              if (!isFontWeight(fontWeight))
                throw new Exception(fontWeight + " is not a valid font weight. Must be one of "+Arrays.toString(fontWeights));
              sb.fontWeight = fontWeight;
            }
          }
          String format = XMLTools2.getNodeValue(node, FORMAT);
          if (format != null)
          {
            if (!isFormat(format))
              throw new Exception(format + " is not a valid graphics format. Must be one of "+Arrays.toString(formats));
            for (int x=0;x<formats.length; x++)
            {
              if (formats[x].equalsIgnoreCase(format))
                sb.format = x;
            }
          }
          String maxWidth = XMLTools2.getNodeValue(node, MAXWIDTH);
          if (maxWidth != null)
          {
            try{sb.maxWidth = Integer.parseInt(maxWidth);}
            catch (Exception e) {throw new Exception( maxWidth + " is not a valid max width. Must be an integer");}
          }
          String height = XMLTools2.getNodeValue(node, HEIGHT);
          if (height != null)
          {
            try{sb.height = Integer.parseInt(height);}
            catch (Exception e) {throw new Exception( height + " is not a valid height. Must be an integer");}
          }
          String fgColor = XMLTools2.getNodeValue(node, FOREGROUNDCOLOR);
          if (fgColor != null)
          {
            try
            {
              if (fgColor.indexOf("#") > -1) sb.foregroundColor = Color.decode(fgColor);
              else if (fgColor.indexOf(" ") > -1)
              {
                String[] triplet = fgColor.trim().split(" ");
                if (triplet.length != 3) throw new Exception();
                sb.foregroundColor = new Color(Integer.parseInt(triplet[0]), Integer.parseInt(triplet[1]),Integer.parseInt(triplet[2]));
              }
            }
            catch (Exception e) {throw new Exception( "Invalid color "+fgColor+". Must be either #RRGGBB in hex or RRR GGG BBB in decimal");}
          }
          String bgColor = XMLTools2.getNodeValue(node, BACKGROUNDCOLOR);
          if (bgColor != null)
          {
            try
            {
              // Same parsing rules as the foreground colour.
              if (bgColor.indexOf("#") > -1) sb.backgroundColor = Color.decode(bgColor);
              else if (bgColor.indexOf(" ") > -1)
              {
                String[] triplet = bgColor.trim().split(" ");
                if (triplet.length != 3) throw new Exception();
                sb.backgroundColor = new Color(Integer.parseInt(triplet[0]), Integer.parseInt(triplet[1]),Integer.parseInt(triplet[2]));
              }
            }
            catch (Exception e) {throw new Exception( "Invalid color "+bgColor+". Must be either #RRGGBB in hex or RRR GGG BBB in decimal");}
          }
          String transparent    = XMLTools2.getNodeValue(node, TRANSPARENT   );
          // If the element is absent, the default stays transparent.
          if (transparent != null) 
            sb.transparent = StringUtil.isTrue(transparent);
        }
      }
    }
  }
  
  public final boolean isFontWeight(String fontWeight) throws Exception {
    return StringUtil.isInStringArrayIgnoreCase(fontWeight,fontWeights);
  }
  
  public final boolean isFontName(String fontName) throws Exception {
    // The font set is read from the static global parameters, not from the request.
    String fontSet = CBInfoParam.getStringValue("cbinfo.fontset");
    return FontManager.getInstance(fontSet).isFontName(fontName);
  }
  
  public final boolean isFormat(String format) throws Exception {
    return StringUtil.isInStringArrayIgnoreCase(format,formats);
  }
  
  /**
   * An unknown name sets the current entry to null, so the next getter throws "Current scalebar
   * not set."; a null name makes Hashtable throw, which is reported as a missing scalebar.
   */
  public void findScaleBar(String name) throws Exception
  {
    try{currentScaleBar = (ScaleBar)scaleBars.get(name);}
    catch(Exception e)
    {
      throw new Exception("Scalebar " + name + " does not exist");
    }
  }

  public String getName() throws Exception
  {
    if (currentScaleBar == null) throw new Exception("Current scalebar not set.");
    return currentScaleBar.name;
  }
  public int getStyle() throws Exception
  {
    if (currentScaleBar == null) throw new Exception("Current scalebar not set.");
    return currentScaleBar.style;
  }
  public StringExpression getScalebarExpression() throws Exception
  {
    if (currentScaleBar == null) throw new Exception("Current scalebar not set.");
    return currentScaleBar.scalebarExpr;
  }
  public String getFontName() throws Exception
  {
    if (currentScaleBar == null) throw new Exception("Current scalebar not set.");
    return currentScaleBar.fontName;
  }
  public String getFontWeight() throws Exception
  {
    if (currentScaleBar == null) throw new Exception("Current scalebar not set.");
      return currentScaleBar.fontWeight;
  }
  public int getFontSize() throws Exception
  {
    if (currentScaleBar == null) throw new Exception("Current scalebar not set.");
      return currentScaleBar.fontSize;
  }
  public int getFormat() throws Exception
  {
    if (currentScaleBar == null) throw new Exception("Current scalebar not set.");
      return currentScaleBar.format;
  }
  public int getMaxWidth() throws Exception
  {
    if (currentScaleBar == null) throw new Exception("Current scalebar not set.");
      return currentScaleBar.maxWidth;
  }
  public int getHeight() throws Exception
  {
    if (currentScaleBar == null) throw new Exception("Current scalebar not set.");
      return currentScaleBar.height;
  }
  /**
   * Joins name, weight and size with spaces; with the defaults this gives "Arial plain 10".
   */
  public String getFontString() throws Exception
  {
    if (currentScaleBar == null) throw new Exception("Current scalebar not set.");
    return currentScaleBar.fontName+" "+currentScaleBar.fontWeight+" "+currentScaleBar.fontSize;
  }
  public Color getForegroundColor() throws Exception
  {
    if (currentScaleBar == null) throw new Exception("Current scalebar not set.");
      return currentScaleBar.foregroundColor;
  }
  public Color getBackgroundColor() throws Exception
  {
    if (currentScaleBar == null) throw new Exception("Current scalebar not set.");
      return currentScaleBar.backgroundColor;
  }
  public boolean isTransparent() throws Exception
  {
    if (currentScaleBar == null) throw new Exception("Current scalebar not set.");
      return currentScaleBar.transparent;
  }
  
}
