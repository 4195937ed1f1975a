package be.ralmetor.simplevoronoi;

/**
 * A position in the plane; used both for input points and for the vertices of the diagram.
 */
class Point {

  double x, y;

}
