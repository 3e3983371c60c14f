/*
 * A path of points that an attached body travels at a set speed, there and back again. The pool
 * runs apply once per step for each attachment n; the attachment keeps the body's place on the
 * path: attachedFlagsA[n] is the point it is heading for and attachedFlagsB[n] is 1 while it
 * travels back towards the first point.
 */
package unnamed;

public final class Site {
  private Vec2[] points;
  private int speed;

  public Site(Site other) {
    this.points = other.points;
    this.speed = other.speed;
  }

  private Site(Vec2[] points, int speed) {
    this.points = points;
    this.speed = speed;
  }

  /**
   * Reads the number of points, the points and the speed in 1/4096 px/s.
   */
  public static Site read(Reader reader) {
    Vec2[] points = new Vec2[reader.readCount()];
    for (int i = 0; i < points.length; i++) {
      points[i] = reader.readVector();
    }
    return new Site(points, reader.readFixed());
  }

  /**
   * Sets the velocity of attached body n towards the point it is heading for; a body that would
   * reach that point within the step is given the speed that lands it there, and heads on for
   * the next point.
   */
  final void apply(int n, ContactPool pool) {
    if (this.points.length == 0) {
      return;
    }
    Body body = pool.attachedBodies[n];
    int scale = pool.getScale();
    int target = Math.max(0, Math.min(this.points.length - 1, pool.attachedFlagsA[n]));
    Vec2 way = new Vec2();
    way.setDifference(this.points[target], body.position);
    int distance = way.length();
    long reach = (long) this.speed * scale >> 12;
    if (distance <= reach) {
      way.x = (int) (((long) way.x << 12) / scale);
      way.y = (int) (((long) way.y << 12) / scale);
      body.velocity.set(way);
      if (this.points.length > 1) {
        if (target == this.points.length - 1) {
          pool.attachedFlagsB[n] = 1;
        } else if (target == 0) {
          pool.attachedFlagsB[n] = 0;
        }
        pool.attachedFlagsA[n] = pool.attachedFlagsB[n] == 1 ? target - 1 : target + 1;
      }
    } else {
      way.normalizeBy(distance);
      way.scaleFixed(this.speed);
      body.velocity.set(way);
    }
  }
}
