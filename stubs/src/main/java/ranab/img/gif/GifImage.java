/*
 * Stand-in for the GIF encoder library's GifImage (outside code that no registry serves): an
 * image to draw on, encoded as GIF through javax.imageio. An image of at most 256 colours is
 * written with its own exact palette, in which the transparency colour (if set) is the
 * transparent entry; with more colours javax.imageio builds the palette and there is no
 * transparency.
 */
package ranab.img.gif;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class GifImage
{
  private final BufferedImage image;
  private Color transparency = null;

  public GifImage(int width, int height)
  {
    image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
  }

  public Graphics2D getGraphics()
  {
    return image.createGraphics();
  }

  /** Pixels of exactly this colour become transparent in the GIF. */
  public void setTransparency(Color color)
  {
    transparency = color;
  }

  public void encode(OutputStream out) throws IOException
  {
    int w = image.getWidth();
    int h = image.getHeight();
    int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
    Map<Integer, Integer> palette = new LinkedHashMap<Integer, Integer>();
    for (int i = 0; i < rgb.length && palette.size() <= 256; i++)
      if (!palette.containsKey(rgb[i] & 0xffffff))
        palette.put(rgb[i] & 0xffffff, palette.size());
    if (palette.size() > 256) {
      if (!ImageIO.write(image, "gif", out))
        throw new IOException("No GIF writer in javax.imageio");
      return;
    }
    int n = Math.max(palette.size(), 2);
    byte[] r = new byte[n], g = new byte[n], b = new byte[n];
    for (Map.Entry<Integer, Integer> e : palette.entrySet()) {
      int c = e.getKey(), i = e.getValue();
      r[i] = (byte) (c >> 16);
      g[i] = (byte) (c >> 8);
      b[i] = (byte) c;
    }
    Integer trans = (transparency == null) ? null : palette.get(transparency.getRGB() & 0xffffff);
    IndexColorModel cm = (trans == null) ? new IndexColorModel(8, n, r, g, b) : new IndexColorModel(8, n, r, g, b, trans.intValue());
    BufferedImage indexed = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
    byte[] pixels = new byte[rgb.length];
    for (int i = 0; i < rgb.length; i++)
      pixels[i] = palette.get(rgb[i] & 0xffffff).byteValue();
    indexed.getRaster().setDataElements(0, 0, w, h, pixels);
    if (!ImageIO.write(indexed, "gif", out))
      throw new IOException("No GIF writer in javax.imageio");
  }
}
