package com.vellatra.cbinfo.util.CBCalc;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Iso curves of a grid of values (such as the isocron costs of CBCalcClient.calcIsocron): the
 * closed curves around the areas whose values are below a level, found by marching squares.
 * Outside the grid counts as above the level, so every curve is closed. The grid is nx*ny values,
 * the value of cell (x,y) at x+nx*y.
 */
public class IsoCurve {
  private final double[] grid;
  private final int nx;
  private final int ny;
  private ArrayList<double[]> curves = new ArrayList<double[]>();
  private int next = 0;

  public IsoCurve(double[] grid, int nx, int ny) {
    this.grid = grid;
    this.nx = nx;
    this.ny = ny;
  }

  /**
   * Traces the curves for this level; getCurve then returns them one at a time.
   */
  public void setValue(double level) {
    curves = new ArrayList<double[]>();
    next = 0;
    // The grid is padded by one cell of "above" on every side; w x h corner points.
    int w = nx + 2;
    int h = ny + 2;
    HashMap<Integer, double[]> points = new HashMap<Integer, double[]>();
    HashMap<Integer, ArrayList<Integer>> links = new HashMap<Integer, ArrayList<Integer>>();
    for (int j = 0; j < h - 1; j++) {
      for (int i = 0; i < w - 1; i++) {
        double v0 = value(i, j, level), v1 = value(i + 1, j, level);
        double v2 = value(i + 1, j + 1, level), v3 = value(i, j + 1, level);
        // Edges of the cell: 0 bottom, 1 right, 2 top, 3 left
        int[] edge = { 2 * (j * w + i), 2 * (j * w + i + 1) + 1, 2 * ((j + 1) * w + i), 2 * (j * w + i) + 1 };
        double[][] ends = { { i, j, v0, i + 1, j, v1 }, { i + 1, j, v1, i + 1, j + 1, v2 },
                            { i, j + 1, v3, i + 1, j + 1, v2 }, { i, j, v0, i, j + 1, v3 } };
        ArrayList<Integer> crossed = new ArrayList<Integer>();
        for (int e = 0; e < 4; e++) {
          double[] d = ends[e];
          if ((d[2] < level) != (d[5] < level)) {
            crossed.add(e);
            if (!points.containsKey(edge[e])) {
              double t = (level - d[2]) / (d[5] - d[2]);
              points.put(edge[e], new double[] { d[0] + t * (d[3] - d[0]) - 1, d[1] + t * (d[4] - d[1]) - 1 });
            }
          }
        }
        if (crossed.size() == 2) {
          link(links, edge[crossed.get(0)], edge[crossed.get(1)]);
        } else if (crossed.size() == 4) {
          // Saddle: the centre value decides which corners are joined
          boolean centreBelow = (v0 + v1 + v2 + v3) / 4 < level;
          if (centreBelow == (v0 < level)) {
            link(links, edge[0], edge[1]);
            link(links, edge[2], edge[3]);
          } else {
            link(links, edge[0], edge[3]);
            link(links, edge[1], edge[2]);
          }
        }
      }
    }
    // Every crossing point has two links, so following them from any point closes a curve
    while (!links.isEmpty()) {
      Integer start = links.keySet().iterator().next();
      ArrayList<Double> xy = new ArrayList<Double>();
      Integer prev = null;
      Integer cur = start;
      do {
        double[] p = points.get(cur);
        xy.add(p[0]);
        xy.add(p[1]);
        ArrayList<Integer> l = links.remove(cur);
        Integer nxt = (l.get(0).equals(prev) && l.size() > 1) ? l.get(1) : l.get(0);
        prev = cur;
        cur = nxt;
      } while (!cur.equals(start) && links.containsKey(cur));
      double[] c = new double[xy.size()];
      for (int k = 0; k < c.length; k++) c[k] = xy.get(k);
      curves.add(c);
    }
  }

  /**
   * @return the next curve as x,y pairs in grid units (the first point is not repeated), or null
   *         when there are no more
   */
  public double[] getCurve() {
    return next < curves.size() ? curves.get(next++) : null;
  }

  private double value(int i, int j, double level) {
    if (i == 0 || j == 0 || i > nx || j > ny) return level + 1;
    return grid[(i - 1) + nx * (j - 1)];
  }

  private static void link(HashMap<Integer, ArrayList<Integer>> links, int a, int b) {
    if (!links.containsKey(a)) links.put(a, new ArrayList<Integer>());
    if (!links.containsKey(b)) links.put(b, new ArrayList<Integer>());
    links.get(a).add(b);
    links.get(b).add(a);
  }
}
