/*
 * Fills a 100 by 100 grid with randomly scaled sine and cosine values, traces the level-20 curves
 * with IsoCurve, and prints each curve of more than three coordinate pairs as a WKT polygon.
 */
package com.vellatra.cbinfo.util.CBCalc;

public class IsoCurveTest {
  public IsoCurveTest () {
  }

  public static void main(String[] args) {
    int nx = 100;
    int ny = 100;
    double[] grid = new double[nx*ny];
    for (int x = 0; x < nx; x++) {
      for (int y = 0; y < ny; y++) {
        // Math.random scales every cell, so the curves differ on each run.
        grid[x+ny*y] = 100*(Math.sin(new Double(x)/10)*Math.cos(new Double(y)/13)*Math.random());
      }
    }

    IsoCurve ic = new IsoCurve (grid, 100, 100);
    ic.setValue(20);
    double[] c;
    while ((c=ic.getCurve ()) != null) {
      // c holds x,y pairs, so more than 6 values means at least four points.
      if(c.length>6) {
        System.out.print("POLYGON((");
      for (int i=0;i<c.length;i++) {
        System.out.print(c[i]+" ");
        // A comma follows every odd index, which is each y value; with 8 values the output is "x0
        // y0 ,x1 y1 ,..." and then the first pair is repeated before "))" to close the ring.
        if (i>0 && i%2==1) {
          System.out.print(",");
        }
      }
      System.out.println(c[0]+" "+c[1]+"))");
      }
    }
  }

}
