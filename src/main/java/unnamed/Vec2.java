/*
 * A 2D vector in fixed point with 12 fraction bits: 4096 is one pixel, or a unit length for
 * directions. y grows downwards, as on the screen. The methods change this vector in place so that
 * the solver can reuse its scratch vectors.
 */
package unnamed;

public final class Vec2 {
  /**
   * The unit direction of angle zero, from which a Transform turns its directions.
   */
  public static final Vec2 unitX = new Vec2(4096, 0);

  public int x;
  public int y;

  public Vec2() {
  }

  public Vec2(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public Vec2(Vec2 v) {
    this.x = v.x;
    this.y = v.y;
  }

  public final void set(Vec2 v) {
    this.x = v.x;
    this.y = v.y;
  }

  public final void setCoords(int x, int y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Sets this vector to a - b.
   */
  public final void setDifference(Vec2 a, Vec2 b) {
    this.x = a.x - b.x;
    this.y = a.y - b.y;
  }

  public final void subtract(Vec2 v) {
    this.x -= v.x;
    this.y -= v.y;
  }

  public final void multiply(int k) {
    this.x *= k;
    this.y *= k;
  }

  public final void divide(int k) {
    this.x /= k;
    this.y /= k;
  }

  /**
   * Adds v times the fixed-point factor s.
   */
  public final void addScaled(Vec2 v, int s) {
    this.x += (int) ((long) v.x * s >> 12);
    this.y += (int) ((long) v.y * s >> 12);
  }

  /**
   * Multiplies by the fixed-point factor s.
   */
  public final void scaleFixed(long s) {
    this.x = (int) (this.x * s >> 12);
    this.y = (int) (this.y * s >> 12);
  }

  /**
   * Turns the vector a quarter turn: (x, y) becomes (-y, x).
   */
  public final void perpendicular() {
    int t = this.x;
    this.x = -this.y;
    this.y = t;
  }

  public final int length() {
    return (int) sqrt((long) this.x * this.x + (long) this.y * this.y);
  }

  /**
   * Scales the vector to unit length (4096); a zero vector stays zero.
   */
  public final void normalize() {
    int len = length();
    if (len != 0) {
      normalizeBy(len);
    }
  }

  /**
   * Divides by a length already known to the caller, giving a unit vector.
   */
  public final void normalizeBy(int len) {
    this.x = (int) (((long) this.x << 12) / len);
    this.y = (int) (((long) this.y << 12) / len);
  }

  /**
   * True when this point lies on the left of the line from a to b as seen on the screen, where y
   * grows downwards: for a line running to the right, the points above it.
   */
  public final boolean isLeftOf(Vec2 a, Vec2 b) {
    return (long) (b.x - a.x) * (this.y - a.y) - (long) (b.y - a.y) * (this.x - a.x) < 0L;
  }

  public final int xAsInt() {
    return this.x >> 12;
  }

  public final int yAsInt() {
    return this.y >> 12;
  }

  /**
   * Intersects segment a-b with segment c-d. On a hit the crossing point is written to out and
   * true is returned; parallel or disjoint segments give false.
   */
  public static boolean intersectSegments(Vec2 a, Vec2 b, Vec2 c, Vec2 d, Vec2 out) {
    long rx = b.x - a.x;
    long ry = b.y - a.y;
    long sx = d.x - c.x;
    long sy = d.y - c.y;
    long denom = rx * sy - ry * sx;
    if (denom == 0L) {
      return false;
    }
    long qx = c.x - a.x;
    long qy = c.y - a.y;
    long t = qx * sy - qy * sx;
    long u = qx * ry - qy * rx;
    if (denom < 0L) {
      denom = -denom;
      t = -t;
      u = -u;
    }
    if (t < 0L || t > denom || u < 0L || u > denom) {
      return false;
    }
    // t / denom is the fraction along a-b, kept in 12 fraction bits.
    long f = (long) (t * 4096.0 / denom);
    out.x = (int) (a.x + (rx * f >> 12));
    out.y = (int) (a.y + (ry * f >> 12));
    return true;
  }

  static long sqrt(long n) {
    if (n <= 0L) {
      return 0L;
    }
    long r = (long) Math.sqrt(n);
    while (r * r > n) {
      r--;
    }
    while ((r + 1) * (r + 1) <= n) {
      r++;
    }
    return r;
  }
}
