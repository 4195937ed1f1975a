/*
 * Pairs a Point coordinate with an integer site number, nothing else.
 */
package be.ralmetor.simplevoronoi;

public class Site {
  
  Point coord = new Point();
  int sitenbr;
  
}
