package com.vellatra.cbinfo.util;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;

/**
 * A ViewTransformation is used to transform input coordinates for display in a
 * view window and from a view window.
 * Use it to convert from screen operations and points to world coordinates and the opposite. The ViewTransformation
 * is converts between world coordinates and the coord system of the view window into which it displays. The coordinate
 * system of the viewport has 0,0 at the left-top and viewportWidth,viewportHeight at the right-bot.
 *
 * Screen coordinates produced by toScreen are rounded to whole numbers.
 */
public class ViewTransformation {
    protected LinearTransformation xt; /* The transforms for x and y */
    protected LinearTransformation yt;

    /**
    * Create with the world coordiantes used in the two screen extreem corners.
    */
    public ViewTransformation(Coordinate leftBot, Coordinate rightTop,    // World coord system
                              int width, int height)                     // Screen coord system
  {
      //Map the world x extent directly onto the screen width
      xt = new LinearTransformation(leftBot.x, rightTop.x, 0d, width);

      //View coord system does not have the same bot-left-origo orientation as world.
      //It instead has the view orientated left-top-origo.
      //This means y must be inverted:
      yt = new LinearTransformation(rightTop.y, leftBot.y,  //Invert rightTop and leftBot for y
                                     0d,         height);
  }


    /** Convert the world (input) position into screen coords and return them in 
     * the input object. The y axis is flipped, since screen y grows downwards.
     **/ 
  public void toScreen(Coordinate inout)
  {
    // in and out may be the same object, since each field is read before it is written.
    toScreen(inout, inout);
  }

    /** Convert the input world position into rounded screen coords.
     * The y axis is flipped, since screen y grows downwards.
     **/ 
  public void toScreen(Coordinate in, Coordinate out)
  {
    // Math.round returns a long, stored back as a double. Halves round up, e.g. 2.5 gives 3 and
    // -2.5 gives -2.
    out.x = Math.round(xt.forward(in.x));
    out.y = Math.round(yt.forward(in.y));
    // z passes through unchanged in both directions.
    out.z = in.z;
  }

  /** Convert the screen/view coords into world coords and return them in the object.
   The y axis is flipped back to world orientation. **/ 
  public void fromScreen(Coordinate inout)
  {
    fromScreen(inout, inout);
  }

    /**
     * Convert the screen/view coords into world coords.
     * The result is not necessarily exact due to the rounding done by toScreen.
     **/ 
  public void fromScreen(Coordinate in, Coordinate out)
  {
    out.x = xt.reverse(in.x);
    out.y = yt.reverse(in.y);
    out.z = in.z;
  }

  /**
   * Unlike toScreen, these single-axis variants do not round.
   */
  public double toScreenX(double x)
  {
    return xt.forward(x);
  }

  public double toScreenY(double y)
  {
    return yt.forward(y);
  }

  public double fromScreenX(double x)
  {
    return xt.reverse(x);
  }

  public double fromScreenY(double y)
  {
    return yt.reverse(y);
  }


    /**
     * A new filter is returned on each call. It rewrites coordinates in place, e.g. for
     * Geometry.apply.
     */
    public CoordinateFilter getToScreenFilter() {
    return new ToScreenFilter();
    }

    public CoordinateFilter getFromScreenFilter() {
    return new FromScreenFilter();
    }

    public class ToScreenFilter implements CoordinateFilter {
    ToScreenFilter()
    {
    }

    public void filter(Coordinate c) {
        ViewTransformation.this.toScreen(c, c);
    }
    }

    public class FromScreenFilter implements CoordinateFilter {
    FromScreenFilter()
    {
    }

    public void filter(Coordinate c) {
        ViewTransformation.this.fromScreen(c, c);
    }
    }


  /**
   * Here rightTop has smaller x and y than leftBot, so both axes run reversed. The printout shows
   * how rounding in toScreen loses detail on the way back.
   */
  public static void main(String[] argv)
  {
    Coordinate lb = new Coordinate(-100d,-1000d);
    Coordinate rt = new Coordinate(-200d,-2000d);
    ViewTransformation vt = new ViewTransformation(lb, rt, 50, 200);

    Coordinate[] p = {
                       new Coordinate(-100.5, -1000.4),
                       new Coordinate(-150.4, -1500.5),
                       new Coordinate(-200.5, -2000.4),
                     };

    for(int i=0; i<p.length; i++)
    {
        System.out.println("World "+i+" = "+p[i]);
        vt.toScreen(p[i]);
        System.out.println("Screen "+i+" = "+p[i]);
        vt.fromScreen(p[i]);
        System.out.println("World "+i+" = "+p[i]);
        System.out.println("");
    }
  }

}
