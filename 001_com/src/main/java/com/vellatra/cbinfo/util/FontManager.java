/*
 * Maps font names to TrueType files listed in a font set file, and measures string bounds at a
 * given size. The constructor reads the list; each font file is loaded on first use and cached.
 * getInstance keeps one shared instance, and only the first call's font set path is used.
 * Measuring uses the font render context of a small off-screen image.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.cbinfo.global.CBInfoParam;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

public class FontManager {
  
  /**
   * One font set entry: its name, its file path relative to the font set directory, and the font
   * once loaded.
   */
  private class FontSpec { 
    private String name = null;
    private String placement = null;
    private Font font = null;
    
    FontSpec() { }
    
    /**
     * Loads the file once and caches the font. On any load error the trace is printed and null is
     * returned, and since nothing is cached the next call tries again.
     */
    public Font getFont() {
      if (font == null) {
        try {
          FileInputStream in = new FileInputStream(new java.io.File(path + placement));
          try {
            font = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, in);
          } finally {
            in.close();
          }
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (FontFormatException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      return font;
    }
    
    public void setFont(Font font) {
      this.font = font;
    }
    
    public String getName() {
      return name;
    }
    
    public void setName(String name) {
      this.name = name;
    }
    
    public String getPlacement() {
      return placement;
    }
    
    public void setPlacement(String placement) {
      this.placement = placement;
    }
  }
  
  /**
   * Absolute directory of the font set file, always ending in a separator so placements can be
   * appended directly.
   */
  private String path = null;
  private static FontManager instance = null;
  /**
   * Font name to FontSpec, filled once by the constructor.
   */
  private Hashtable fonts = null;
  private FontRenderContext rc = null;
  private BufferedImage measureImage = null;
  private Graphics2D g2d = null;


  public FontManager(String fontSet) {
    File f = new File(fontSet);
    // Placements are resolved against the font set file's own directory, not the working
    // directory.
    path = f.getAbsoluteFile().getParent();
    if (!path.endsWith(File.separator)) {
      path += File.separator;
    }
    
    fonts = new Hashtable();
    BufferedImage measureImage = new BufferedImage(10,10,BufferedImage.TYPE_INT_ARGB); 
    // Only the graphics context is kept; getStringBounds needs its render context.
    g2d = measureImage.createGraphics();
    
    
    // each line of the font set file: <name> <font file relative to the font set file>
    BufferedReader br = null;
    try {
      String line = null;
      br = new BufferedReader(new FileReader(fontSet));
      // A line with fewer than two tokens, such as a blank one, throws; the catch ends reading
      // there and keeps the entries read so far. A repeated name replaces the earlier entry.
      while ((line = br.readLine()) != null) {
        StringTokenizer st = new StringTokenizer(line);   
        String name = st.nextToken();
        String placement = st.nextToken();
        FontSpec fs = new FontSpec();
        fs.setName(name);
        fs.setPlacement(placement);
        fonts.put(name, fs);   
      }
    } catch(Exception e1) {
      e1.printStackTrace();
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e2) {
          e2.printStackTrace();
        }
      }
    }
    
  }
  
  /**
   * Reads the font set path from the cbinfo.fontset parameter, but only when no instance exists
   * yet; afterwards the parameter is ignored.
   */
  public static FontManager getInstance(CBInfoParam param) {
    if (instance == null) {
      String fontSet = param.getLocalStringValue("cbinfo.fontset");
      instance = new FontManager(fontSet);
    }
    return instance;
  }
  
  
  public static FontManager getInstance(String fontSet) { 
    if (instance == null) {
      instance = new FontManager(fontSet);
    }
    return instance;    
  }
  
  
  /**
   * Throws for names not in the font set. Each call derives a new Font at the requested size from
   * the cached base font.
   */
  public Font getFont(String name, float size) throws Exception {
    if (!fonts.containsKey(name)) {
      throw new Exception("Font " + name + " not found");
    }
    
    String key = name;
    FontSpec fs = (FontSpec)fonts.get(key);
    
    return fs.getFont().deriveFont(size);
  }
  
  
  /**
   * Returns {x, ascent, width, height} as truncated ints. For a null or empty string it returns
   * all zeros without looking up the font, so an unknown name is not reported then.
   */
  public int[] getStringBounds(String fontname, float fontSize, String s) throws Exception {
    int[] result = new int[4]; 
    
    if (s == null || "".equals(s)) {
      for (int i=0; i<4; i++) {
        result[i] = 0;
      }
    } else {
      
      Font f = getFont(fontname,fontSize);
      Rectangle2D r = f.getStringBounds(s, g2d.getFontRenderContext());
      result[0] = (int)r.getMinX();
      // getMinY is negative above the baseline, so its absolute value is the distance from top to
      // baseline; -14.3 gives 14, which main uses as the drawing y.
      result[1] = (int)Math.abs(r.getMinY());
      result[2] = (int)r.getWidth();
      result[3] = (int)r.getHeight();
    }
    return result;    
  }
  
  public boolean isFontName(String fontName) {
    return fonts.containsKey(fontName);
  }
  
  /**
   * Sizes an image from the measured width and height, draws a sample string at baseline y =
   * result[1], and saves it as PNG.
   */
  public static void main(String[] args) {
    String path = "C:\\cbkort\\sites\\webkort\\wwwroot\\WEB-INF\\data\\fonts\\fontset.txt";

    
    FontManager x = FontManager.getInstance(path);
    try {
      Font f = x.getFont("ariali", 18);
  
      int i[] = x.getStringBounds("ariali",18,"Karen Vest Moller");
      
      BufferedImage bi = new BufferedImage(i[2],i[3],BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = (Graphics2D)bi.createGraphics();
      
      g.setFont(f);
      g.setColor(Color.BLACK);
      g.drawString("Karen Vest Moller", 0, i[1]);
      
      ImageIO.write(bi, "png", new File("c:\\temp\\karen.png"));
      
      System.out.println("x:" + i[0] + " y:" + i[1] + " w:" + i[2] + " h:" + i[3]);
    
      System.out.println("DONE!");
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
}
