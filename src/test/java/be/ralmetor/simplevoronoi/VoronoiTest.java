/*
 * Checks generateVoronoi on a hand-solved case and on random points. The first test matches each
 * edge to expected end points by its unordered site pair, in either direction. The second test
 * checks four things: every end point lies inside the box and on its sites' bisector, no site is
 * nearer an edge's midpoint than that edge's own sites, and every site borders some edge. near and
 * dist compare within EPS.
 */
package be.ralmetor.simplevoronoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class VoronoiTest {

  private static final double EPS = 1e-6;

  @Test
  public void squareCornersGiveTheSplitAxes() {
    // Sites 0 and 1 on top, 2 and 3 below, around the centre (50, 50) of the box.
    double[] x = {25, 75, 25, 75}, y = {25, 25, 75, 75};
    // Site pair -> the two end points of its edge.
    Map<String, double[]> expected = new HashMap<>();
    // Sites 0 (25, 25) and 1 (75, 25) are split by x = 50, which runs from the box top y = 0 down
    // to (50, 50), where all four cells meet.
    expected.put("0-1", new double[] {50, 0, 50, 50});
    expected.put("2-3", new double[] {50, 50, 50, 100});
    expected.put("0-2", new double[] {0, 50, 50, 50});
    expected.put("1-3", new double[] {50, 50, 100, 50});
    // The diagonal pairs 0-3 and 1-2 touch only at (50, 50). Clipping drops an edge that is no
    // more than a point, so exactly four edges remain.
    List<GraphEdge> edges = new Voronoi(1e-9).generateVoronoi(x, y, 0, 100, 0, 100);
    assertEquals(4, edges.size());
    for (GraphEdge e : edges) {
      // site1 and site2 follow sweep order, so the key uses min and max. remove lets each pair
      // match only once, so a repeated or unexpected pair yields null.
      double[] p = expected.remove(
          Math.min(e.site1, e.site2) + "-" + Math.max(e.site1, e.site2));
      assertNotNull(p);
      assertTrue(near(e.x1, e.y1, p[0], p[1]) && near(e.x2, e.y2, p[2], p[3])
          || near(e.x1, e.y1, p[2], p[3]) && near(e.x2, e.y2, p[0], p[1]));
    }
  }

  @Test
  public void randomEdgesSeparateTheirSites() {
    Random rnd = new Random(1234);
    // Two runs on one instance, as it must be reusable.
    Voronoi v = new Voronoi(1e-9);
    // n is 300, then 400.
    for (int n = 300; n <= 400; n += 100) {
      double[] x = new double[n], y = new double[n];
      for (int i = 0; i < n; ++i) {
        x[i] = rnd.nextDouble() * 1000;
        y[i] = rnd.nextDouble() * 600;
      }
      // The sites that appear on any edge, compared with n at the end.
      Set<Integer> bordered = new HashSet<>();
      // The box reaches 10 beyond the point range on every side.
      for (GraphEdge e : v.generateVoronoi(x, y, -10, 1010, -10, 610)) {
        bordered.add(e.site1);
        bordered.add(e.site2);
        for (double[] p : new double[][] {{e.x1, e.y1}, {e.x2, e.y2}}) {
          assertTrue(p[0] >= -10 - EPS && p[0] <= 1010 + EPS);
          assertTrue(p[1] >= -10 - EPS && p[1] <= 610 + EPS);
          assertEquals(dist(p[0], p[1], x[e.site1], y[e.site1]),
              dist(p[0], p[1], x[e.site2], y[e.site2]), EPS);
        }
        // The midpoint has no site nearer than the edge's own sites, so the segment lies on the
        // diagram and not only on the bisector.
        double mx = (e.x1 + e.x2) / 2, my = (e.y1 + e.y2) / 2;
        double d = dist(mx, my, x[e.site1], y[e.site1]);
        for (int k = 0; k < n; ++k) {
          assertTrue(dist(mx, my, x[k], y[k]) > d - EPS);
        }
      }
      // Every cell has some border inside the box.
      assertEquals(n, bordered.size());
    }
  }

  private static boolean near(double x1, double y1, double x2, double y2) {
    return dist(x1, y1, x2, y2) < EPS;
  }

  private static double dist(double x1, double y1, double x2, double y2) {
    return Math.hypot(x1 - x2, y1 - y2);
  }
}
