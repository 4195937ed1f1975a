/*
 * Linked node carrying neighbours, an Edge, a vertex Site and queue link.
 */
package be.ralmetor.simplevoronoi;

public class Halfedge {
    
  Halfedge ELleft, ELright;
  Edge ELedge;
  boolean deleted;
  int ELpm;
  Site vertex;
  double ystar; 
  Halfedge PQnext = null;
  
}
