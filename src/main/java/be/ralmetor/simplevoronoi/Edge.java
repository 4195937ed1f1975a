/*
 * Plain data holder: three doubles, two two-Site arrays and a number.
 */
package be.ralmetor.simplevoronoi;

class Edge {
   
  public double a = 0.0, b = 0.0, c = 0.0;
  Site[] ep = new Site[2];
  Site[] reg = new Site[2];
  int edgenbr;
  
}
