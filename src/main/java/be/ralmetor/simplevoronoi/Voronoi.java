package be.ralmetor.simplevoronoi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Voronoi diagrams by Fortune's sweep-line algorithm. The sweep line moves towards increasing y.
 * The beach line is the list of Halfedges between leftEnd and rightEnd: each one is the breakpoint
 * between the arcs of two sites and traces the Edge bisecting them. Circle events are Halfedges
 * with a vertex, kept in a list sorted by ystar. Both lists are searched linearly, which is fast
 * enough for some thousands of points.
 * <p>
 * An instance can be reused, but not by two threads at once.
 */
public class Voronoi {

  // ELpm values: with LE the arc left of the breakpoint is that of ELedge.reg[0], with RE that of
  // ELedge.reg[1]. A halfedge moves towards the end point ep[ELpm] of its edge.
  private static final int LE = 0, RE = 1;

  // By y, then by x.
  private static final Comparator<Site> SWEEP_ORDER = new Comparator<Site>() {
    @Override
    public int compare(Site p, Site q) {
      return before(p.coord.y, p.coord.x, q.coord.y, q.coord.x) ? -1
          : before(q.coord.y, q.coord.x, p.coord.y, p.coord.x) ? 1 : 0;
    }
  };

  private final double minDistanceBetweenSites;

  // State of the current run
  private Site firstSite;
  private Halfedge leftEnd, rightEnd;
  private final Halfedge pqHead = new Halfedge(); // PQnext is the earliest event
  private List<Edge> edges;

  /**
   * Points closer together than minDistanceBetweenSites count as one.
   */
  public Voronoi(double minDistanceBetweenSites) {
    this.minDistanceBetweenSites = minDistanceBetweenSites;
  }

  /**
   * Returns the edges of the Voronoi diagram of the points (xValuesIn[i], yValuesIn[i]) clipped to
   * the box [minX, maxX] x [minY, maxY]; edges wholly outside the box are left out. site1 and
   * site2 of an edge are the indices of the two points it separates. Of points that count as one
   * (see the constructor), or coincide, only the first by y and then x is used.
   */
  public List<GraphEdge> generateVoronoi(double[] xValuesIn, double[] yValuesIn,
                                         double minX, double maxX, double minY, double maxY) {
    List<GraphEdge> result = new ArrayList<>();
    Site[] sites = sortSites(xValuesIn, yValuesIn);
    if (sites.length == 0) {
      return result;
    }
    // The first site's arc is the whole beach line until the second site comes.
    firstSite = sites[0];
    leftEnd = new Halfedge();
    rightEnd = new Halfedge();
    leftEnd.ELright = rightEnd;
    rightEnd.ELleft = leftEnd;
    pqHead.PQnext = null;
    edges = new ArrayList<>();

    int next = 1;
    for (Halfedge ev = pqHead.PQnext; next < sites.length || ev != null; ev = pqHead.PQnext) {
      Site s = next < sites.length ? sites[next] : null;
      if (ev == null || s != null && before(s.coord.y, s.coord.x, ev.ystar, ev.vertex.coord.x)) {
        siteEvent(s);
        ++next;
      } else {
        circleEvent(ev);
      }
    }

    for (Edge e : edges) {
      GraphEdge ge = clip(e, minX, maxX, minY, maxY);
      if (ge != null) {
        result.add(ge);
      }
    }
    return result;
  }

  private static boolean before(double y1, double x1, double y2, double x2) {
    return y1 < y2 || y1 == y2 && x1 < x2;
  }

  // Sites in sweep order, leaving out each one that counts as one with an earlier site.
  private Site[] sortSites(double[] x, double[] y) {
    Site[] all = new Site[x.length];
    for (int i = 0; i < all.length; ++i) {
      all[i] = new Site();
      all[i].coord.x = x[i];
      all[i].coord.y = y[i];
      all[i].sitenbr = i;
    }
    Arrays.sort(all, SWEEP_ORDER);
    int kept = 0;
    for (Site s : all) {
      boolean duplicate = false;
      // Only sites at most minDistanceBetweenSites above s can be that close to it.
      for (int k = kept - 1;
           k >= 0 && s.coord.y - all[k].coord.y <= minDistanceBetweenSites && !duplicate; --k) {
        double d = Math.hypot(s.coord.x - all[k].coord.x, s.coord.y - all[k].coord.y);
        duplicate = d < minDistanceBetweenSites || d == 0;
      }
      if (!duplicate) {
        all[kept++] = s;
      }
    }
    return Arrays.copyOf(all, kept);
  }

  // The site of the arc left (right) of a breakpoint. The ends of the beach line border the
  // first site's arc.
  private Site leftSite(Halfedge he) {
    return he.ELedge == null ? firstSite : he.ELedge.reg[he.ELpm];
  }

  private Site rightSite(Halfedge he) {
    return he.ELedge == null ? firstSite : he.ELedge.reg[1 - he.ELpm];
  }

  private void siteEvent(Site s) {
    // The arc above s is left of the first breakpoint that is right of s.
    Halfedge lbnd = leftEnd;
    while (lbnd.ELright != rightEnd && breakpointX(lbnd.ELright, s.coord.y) < s.coord.x) {
      lbnd = lbnd.ELright;
    }
    Halfedge rbnd = lbnd.ELright;
    // s splits that arc in two, so it can no longer vanish between lbnd and rbnd.
    pqDelete(lbnd);
    Edge e = bisect(rightSite(lbnd), s);
    Halfedge left = insertAfter(lbnd, e, LE);
    Halfedge right = insertAfter(left, e, RE);
    checkCircle(lbnd, left);
    checkCircle(right, rbnd);
  }

  // The arc between lbnd and its right neighbour vanishes at lbnd.vertex, where both breakpoints
  // end and a new one starts between the arcs beside.
  private void circleEvent(Halfedge lbnd) {
    Site v = lbnd.vertex;
    Halfedge rbnd = lbnd.ELright, llbnd = lbnd.ELleft, rrbnd = rbnd.ELright;
    Site l = leftSite(lbnd), r = rightSite(rbnd);
    pqDelete(lbnd);
    pqDelete(rbnd);
    pqDelete(llbnd);
    lbnd.ELedge.ep[lbnd.ELpm] = v;
    rbnd.ELedge.ep[rbnd.ELpm] = v;
    llbnd.ELright = rrbnd;
    rrbnd.ELleft = llbnd;
    Edge e = SWEEP_ORDER.compare(l, r) < 0 ? bisect(l, r) : bisect(r, l);
    Halfedge he = insertAfter(llbnd, e, e.reg[0] == l ? LE : RE);
    e.ep[1 - he.ELpm] = v;
    checkCircle(llbnd, he);
    checkCircle(he, rrbnd);
  }

  // The edge between s1 and s2, s1 being first in sweep order: the line a*x + b*y = c with
  // (a, b) = s2 - s1 through their midpoint.
  private Edge bisect(Site s1, Site s2) {
    Edge e = new Edge();
    e.reg[0] = s1;
    e.reg[1] = s2;
    Point p = s1.coord, q = s2.coord;
    e.a = q.x - p.x;
    e.b = q.y - p.y;
    e.c = (e.a * (p.x + q.x) + e.b * (p.y + q.y)) / 2;
    e.edgenbr = edges.size();
    edges.add(e);
    return e;
  }

  private static Halfedge insertAfter(Halfedge left, Edge e, int pm) {
    Halfedge he = new Halfedge();
    he.ELedge = e;
    he.ELpm = pm;
    he.ELleft = left;
    he.ELright = left.ELright;
    left.ELright.ELleft = he;
    left.ELright = he;
    return he;
  }

  // x of the breakpoint when the sweep line is at sweepY: where the parabolas of its two sites
  // (the points as far from the site as from the sweep line) meet, the left site's parabola being
  // the nearer to the sweep line just left of it.
  private double breakpointX(Halfedge he, double sweepY) {
    Point l = leftSite(he).coord, r = rightSite(he).coord;
    if (l.y == r.y) {
      // Alike parabolas meet once, and never with the later site on the left.
      return l.x < r.x ? (l.x + r.x) / 2 : Double.POSITIVE_INFINITY;
    }
    double dl = sweepY - l.y, dr = sweepY - r.y, dx = r.x - l.x, dy = l.y - r.y;
    // A site on the sweep line has a vertical ray for a parabola.
    if (dl == 0) {
      return l.x;
    }
    if (dr == 0) {
      return r.x;
    }
    // Two forms of the same root of a quadratic, each free of cancellation for its sign of dx.
    double s = Math.sqrt(dl * dr) * Math.hypot(dx, dy);
    return dx > 0 ? l.x + dl * (dy * dr + dx * dx) / (dl * dx + s) : l.x + (s - dl * dx) / dy;
  }

  // If the breakpoints left and right converge, the arc between them vanishes where they meet,
  // at the centre of the circle through the three sites, when the sweep line reaches its bottom.
  private void checkCircle(Halfedge left, Halfedge right) {
    if (left.ELedge == null || right.ELedge == null) {
      return;
    }
    Point a = leftSite(left).coord, b = rightSite(left).coord, c = rightSite(right).coord;
    double bx = b.x - a.x, by = b.y - a.y, cx = c.x - a.x, cy = c.y - a.y;
    double d = 2 * (bx * cy - by * cx);
    // They converge only if a, b, c turn this way; a == c gives 0.
    if (d <= 0) {
      return;
    }
    double b2 = bx * bx + by * by, c2 = cx * cx + cy * cy;
    double ux = (cy * b2 - by * c2) / d, uy = (bx * c2 - cx * b2) / d;
    left.vertex = new Site();
    left.vertex.coord.x = a.x + ux;
    left.vertex.coord.y = a.y + uy;
    left.ystar = left.vertex.coord.y + Math.hypot(ux, uy);
    pqInsert(left);
  }

  private void pqInsert(Halfedge he) {
    Halfedge p = pqHead;
    while (p.PQnext != null && !before(he.ystar, he.vertex.coord.x,
        p.PQnext.ystar, p.PQnext.vertex.coord.x)) {
      p = p.PQnext;
    }
    he.PQnext = p.PQnext;
    p.PQnext = he;
  }

  // Cancels the event of he, if any.
  private void pqDelete(Halfedge he) {
    if (he.vertex != null) {
      Halfedge p = pqHead;
      while (p.PQnext != he) {
        p = p.PQnext;
      }
      p.PQnext = he.PQnext;
      he.vertex = null;
    }
  }

  // Along the line of e, t = b*x - a*y grows from ep[0] to ep[1] (a missing end point is at
  // infinity), and the point at t is ((a*c + b*t) / n, (b*c - a*t) / n) with n = a*a + b*b.
  private static GraphEdge clip(Edge e, double minX, double maxX, double minY, double maxY) {
    double a = e.a, b = e.b, c = e.c, n = a * a + b * b;
    double[] t = {
        e.ep[0] == null ? Double.NEGATIVE_INFINITY : b * e.ep[0].coord.x - a * e.ep[0].coord.y,
        e.ep[1] == null ? Double.POSITIVE_INFINITY : b * e.ep[1].coord.x - a * e.ep[1].coord.y};
    if (!narrow(t, b, a * c, minX * n, maxX * n) || !narrow(t, -a, b * c, minY * n, maxY * n)) {
      return null;
    }
    GraphEdge ge = new GraphEdge();
    ge.x1 = (a * c + b * t[0]) / n;
    ge.y1 = (b * c - a * t[0]) / n;
    ge.x2 = (a * c + b * t[1]) / n;
    ge.y2 = (b * c - a * t[1]) / n;
    ge.site1 = e.reg[0].sitenbr;
    ge.site2 = e.reg[1].sitenbr;
    return ge;
  }

  // Narrows the range t to where lo <= m + k*t <= hi; false if no more than a point is left.
  private static boolean narrow(double[] t, double k, double m, double lo, double hi) {
    if (k == 0) {
      return lo <= m && m <= hi && t[0] < t[1];
    }
    double t1 = (lo - m) / k, t2 = (hi - m) / k;
    t[0] = Math.max(t[0], Math.min(t1, t2));
    t[1] = Math.min(t[1], Math.max(t1, t2));
    return t[0] < t[1];
  }
}
