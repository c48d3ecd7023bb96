/*
 * Polygon stored as parallel x and y short arrays, with a winding-number point test on which the
 * containment and overlap methods build. Vertices are set by index after allocate, which never
 * makes fewer than three. translate shifts the vertices in place, copyInto resizes the target when
 * the lengths differ, and sameShape compares vertex by vertex in order.
 */
package unnamed;

public class Polygon
    extends GameObject {
  
  public short[] ys = null;
  public short[] xs = null;


  public Polygon() {
  }


  public Polygon(int points) {
    allocate(points);
  }


  public Node createBehavior() {
    super.behavior = new LayerReader((byte) 10, super.createBehavior(), this);
    return super.behavior;
  }


  public void setVertex(int curPoint, short x, short y) {
    ys[curPoint] = y;
    xs[curPoint] = x;
  }


  public boolean containsPoint(short x, short y) {
    return windingContains(xs, ys, x, y);
  }
  
  
  // Winding-number point-in-polygon test.
  public static boolean windingContains(short[] xs, short[] ys, short x, short y) {
    boolean contains = false;
  
    int windingNumber = 0;
    // Each edge i to j, wrapping back to vertex 0, is a candidate when its x span holds x; the
    // sign of the cross product then adds or subtracts one. For the square
    // (0,0),(10,0),(10,10),(0,10) and the point (5,5), only edge (10,10) to (0,10) changes the
    // count, giving -1, so the point is inside. For (15,5), no edge spans 15, the count stays 0,
    // and the point is outside.
    for (int i = 0; i < ys.length; i++) {
      int j = i + 1;
      if (j == ys.length) {
        j = 0;
      }
      
      if (xs[i] <= x) {
        if (xs[j] > x) {
          if (crossProduct(
                  ys[i], xs[i],
                  ys[j], xs[j],
                  y, x) > 0) {
            windingNumber += 1;
          }
        }
      } else {
        if (xs[j] <= x) {
          if (crossProduct(
                  ys[i], xs[i],
                  ys[j], xs[j],
                  y, x) < 0) {
            windingNumber -= 1;
          }
        }
      }
    }
    
    if (windingNumber != 0) {
      contains = true;
    }
    return contains;
  }


  public boolean containsAllPoints(short[] xs, short[] ys) {
    boolean contains = false;
    // Arrays of different lengths return false, while empty arrays return true because no point
    // fails.
    if (ys.length == xs.length) {
      contains = true;
      int cPointX = 0, cPointY = 0;
      for (int i = 0; i < ys.length; i++) {
        cPointX = xs[i];
        cPointY = ys[i];
        contains = containsPoint((short) cPointX, (short) cPointY);
        if (!contains) {
          break;
        }
      }
    }
    return contains;
  }


  public boolean containsPolygon(Polygon poly) {
    boolean contains = false;
    // A null polygon gives false. Otherwise the check stops at the first vertex found outside.
    if (poly != null) {
      contains = true;
      int cPointY = 0, cPointX = 0;
      for (int i = 0; i < poly.ys.length; i++) {
        cPointY = poly.ys[i];
        cPointX = poly.xs[i];
        contains = containsPoint((short) cPointX, (short) cPointY);
        if (!contains) {
          break;
        }
      }
    }
    return contains;
  }


  public boolean overlaps(Polygon poly) {
    return intersects(this, poly);
  }


  public void translate(int x, int y) {
    int curPoint = 0;
    for (int i = 0; i < this.ys.length; i++) {
      curPoint = this.ys[i];
      curPoint = curPoint + y;
      // The short cast wraps on overflow; for example, 32767 + 1 becomes -32768.
      this.ys[i] = (short) curPoint;
    }
    for (int i = 0; i < this.xs.length; i++) {
      curPoint = this.xs[i];
      curPoint = curPoint + x;
      this.xs[i] = (short) curPoint;
    }
  }


  public static void copyInto(Polygon source, Polygon target) {
    int srcLength = source.ys.length;
    if (target.ys == null || srcLength != target.ys.length) {
      target.allocate(srcLength);
    }
    System.arraycopy(source.xs, 0, target.xs, 0, srcLength);
    System.arraycopy(source.ys, 0, target.ys, 0, srcLength);
  }


  public static boolean intersects(Polygon p1, Polygon p2) {
    boolean intersects = false;
    
    if (p1 != null && p2 != null) {
      // Only vertices are tested, in both directions, so the result is true when either polygon
      // holds a vertex of the other.
      for (int i = 0; i < p2.ys.length; i++) {
        if (p1.containsPoint(p2.xs[i], p2.ys[i])) {
          intersects = true;
          break;
        }
      }
      
      if (!intersects) {
        for (int i = 0; i < p1.ys.length; i++) {
          if (p2.containsPoint(p1.xs[i], p1.ys[i])) {
            intersects = true;
            break;
          }
        }
      }
    }
    return intersects;
  }


  public void allocate(int points) {
    // A count below three is raised to three, so allocate(0) gives three zero vertices.
    if (points < 3) {
      points = 3;
    }

    this.ys = new short[points];
    this.xs = new short[points];
  }


  public static boolean sameShape(Polygon p1, Polygon p2) {
    boolean sameShape = false;
    int p1Length = p1.ys.length;
    // Vertices must match at the same index, so the same points in a rotated order compare
    // unequal.
    if (sameShape = p1Length == p2.ys.length) {
      for (int i = 0; i < p1Length; i++) {
        if ((p1.ys[i] != p2.ys[i]) ||
            (p1.xs[i] != p2.xs[i])) {
          sameShape = false;
        }
      }
    }
    return sameShape;
  }


  private static int crossProduct(int x1, int y1, int x2, int y2, int x3, int y3) {
    return ((x2-x1)*(y3-y1)-(x3-x1)*(y2-y1));
  }


  public void dispose() {
    this.ys = null;
    this.xs = null;
  }
}
