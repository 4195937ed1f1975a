/*
 * Public record of two coordinate pairs and two int site numbers.
 */
package be.ralmetor.simplevoronoi;

public class GraphEdge {
         
  public double x1, y1, x2, y2;
  public int site1, site2;
  
}
