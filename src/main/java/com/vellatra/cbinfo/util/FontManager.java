/*
 * Loads a named set of TrueType fonts described by a font set file and measures text with them.
 * The constructor reads name and file pairs and resolves each file against the set file's
 * directory; each font itself is read from disk only on first use. One shared instance is created
 * by whichever getInstance overload runs first, and later calls return it whatever set file they
 * name.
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

public class FontManager
{
   /**
    * Keeps a font's name and file location and caches the loaded font; the directory comes from
    * the enclosing manager's path.
    */
   private class FontSpec
   {
      private String name = null;
      private String placement = null;
      private Font font = null;
      
      public Font getFont()
      {
         // If loading fails, the stack trace is printed, font stays null, and the next call tries
         // again.
         if (font == null)
         {
            try (FileInputStream in = new FileInputStream(new File(path + placement)))
            {
               font = Font.createFont(Font.TRUETYPE_FONT, in);
               
            }
            catch (FileNotFoundException e)
            {
               e.printStackTrace();
            }
            catch (FontFormatException e)
            {
               e.printStackTrace();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
         return font;
      }
      
      public void setFont(Font font)
      {
         this.font = font;
      }
      
      public String getName()
      {
         return name;
      }

      
      public void setName(String name)
      {
         this.name = name;
      }

      
      public String getPlacement()
      {
         return placement;
      }

      
      public void setPlacement(String placement)
      {
         this.placement = placement;
      }
   }
   
   private String path = null;
   
   private static FontManager instance = null;
   
   private Hashtable fonts = null;
   
   private FontRenderContext rc = null;
            
   private BufferedImage measureImage = null;
   
   private Graphics2D g2d = null;
   
   public FontManager(String fontSet)
   {
      File f = new File(fontSet);
      
      // Example: for a set file at fonts/fontset.txt, path becomes the absolute fonts directory
      // with a trailing separator, and an entry 'arial arial.ttf' resolves to that directory plus
      // 'arial.ttf'.
      path = (f.getAbsoluteFile().getParent());
      if (!path.endsWith(File.separator))
      {
         path = path + File.separator; 
      }
      
      fonts = new Hashtable();
      
      BufferedImage measureImage = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
      // This graphics context only supplies the FontRenderContext used for measuring.
      g2d = measureImage.createGraphics();
      
      // Each line of the font set file: <font name> <font file relative to the font set file>
      try (BufferedReader br = new BufferedReader(new FileReader(fontSet)))
      {
         String line = null;
         while ((line = br.readLine()) != null)
         {
            StringTokenizer st = new StringTokenizer(line);
            // Blank lines and lines without a font file are skipped, tokens after the second are
            // ignored, and a repeated name replaces the earlier entry.
            if (st.countTokens() > 1)
            {
               String name = st.nextToken();
               String placement = st.nextToken();
               FontSpec fs = new FontSpec();
               fs.setName(name);
               fs.setPlacement(placement);
               fonts.put(name,fs);
            }
         }
      }
      catch (Exception e1)
      {
         // A read error is printed, and the fonts parsed before it stay available.
         e1.printStackTrace();
      }
   }
   
   public static FontManager getInstance(CBInfoParam param)
   {
      // Lazy singleton: the parameter is read only on the first call.
      if (instance == null)
      {
         String fontSet = param.getLocalStringValue("cbinfo.fontset");
         instance = new FontManager(fontSet);
      }
      return instance;
   }
   
   public static FontManager getInstance(String fontSet)
   {
      if (instance == null)
      {
         instance = new FontManager(fontSet);
      }
      return instance;
   }

   public Font getFont(String name, float size) throws Exception
   {
      // Unknown names throw here; the font file itself is loaded lazily by FontSpec.
      if (!fonts.containsKey(name))
      {
         throw new Exception("Font '" + name + "' not found");
      }
      else
      {
         FontSpec fs = (FontSpec)fonts.get(name);
         // deriveFont with a float changes only the size of the cached base font.
         return fs.getFont().deriveFont(size);
      }
   }

   /**
    * Returns the x offset, the ascent above the baseline, the width and the height of the string's
    * bounds, each truncated to int; for example, a minY of -14.7 gives 14. A null or empty string
    * returns four zeros without looking up the font, so even an unknown font name doesn't throw in
    * that case.
    */
   public int[] getStringBounds(String fontname, float fontSize, String s) throws Exception
   {
      int[] result = new int[4];
      if (s != null && !"".equals(s))
      {
         Font f = getFont(fontname, fontSize);
         
         Rectangle2D r = f.getStringBounds(s, g2d.getFontRenderContext());
         
         result[0] = (int)r.getMinX();
         result[1] = (int)Math.abs(r.getMinY());
         result[2] = (int)r.getWidth();
         result[3] = (int)r.getHeight();
      }
      else
      {
         for (int i=0; i<4; i++)
         {
            result[i] = 0;
         }
      }
      return result;
   }
   
   public boolean isFontName(String fontName)
   {
      return fonts.containsKey(fontName);
   }
   
   public static void main(String[] args)
   {
      // Renders a sample string into an image sized to its measured bounds, drawing at y = r[1] so
      // the baseline sits at the ascent, then writes the image as PNG.
      String path = "C:\\cbkort\\sites\\webkort\\wwwroot\\WEB-INF\\data\\fonts\\fontset.txt";
      FontManager x = FontManager.getInstance(path);
      try
      {
         Font f = x.getFont("ariali", 18f);
         int[] r = x.getStringBounds("ariali", 18f, "Ola Testmann");
         BufferedImage bi = new BufferedImage(r[2],r[3],BufferedImage.TYPE_INT_ARGB);
         Graphics2D g = bi.createGraphics();
         g.setFont(f);
         g.setColor(Color.BLACK);
         g.drawString("Ola Testmann",0,r[1]);
         ImageIO.write(bi,"png",new File("c:\\temp\\sample.png"));
         System.out.println("x:" + r[0] + " y:" + r[1] + " w:" + r[2] + " h:" + r[3]);
         
         System.out.println("DONE!");
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
}
