/*
 * A rod: a point of body A and a point of body B (each in its body's coordinates) stay at a set
 * length apart. getValue is the length now, in 1/4096 px.
 */
package unnamed;

import java.util.Vector;

public final class DistanceJoint extends Bounds {
  private Body bodyA;
  private Body bodyB;
  private Vec2 localA;
  private Vec2 localB;
  private int length;
  private Vec2 armA = new Vec2();
  private Vec2 armB = new Vec2();
  private Vec2 along = new Vec2();
  private long mass;
  private long bias;

  DistanceJoint(Body a, Vec2 localA, Body b, Vec2 localB, int length) {
    this.bodyA = a;
    this.bodyB = b;
    this.localA = localA;
    this.localB = localB;
    this.length = length;
  }

  /**
   * Reads the indices of the two bodies, the rod's end in each body's coordinates and its length.
   */
  public static DistanceJoint read(Reader reader, Vector bodies, Provider provider) {
    Body a = bodyAt(reader, bodies);
    Body b = bodyAt(reader, bodies);
    Vec2 localA = reader.readVector();
    Vec2 localB = reader.readVector();
    return new DistanceJoint(a, localA, b, localB, reader.readFixed());
  }

  final void prepare(long inverseStep) {
    place(this.bodyA, this.localA, this.armA);
    place(this.bodyB, this.localB, this.armB);
    this.along.setDifference(this.armB, this.armA);
    int now = this.along.length();
    if (now == 0) {
      this.along.setCoords(4096, 0);
    } else {
      this.along.normalizeBy(now);
    }
    this.bias = pull(now - this.length, inverseStep);
    this.armA.subtract(this.bodyA.position);
    this.armB.subtract(this.bodyB.position);
    this.mass = massAlong(this.bodyA, this.armA, this.bodyB, this.armB, this.along.x, this.along.y);
  }

  final void solve(long inverseStep) {
    hold(this.bodyA, this.armA, this.bodyB, this.armB, this.along.x, this.along.y, this.mass, this.bias);
  }

  public final Bounds copy(Body[] bodies) {
    return new DistanceJoint(bodies[this.bodyA.id], this.localA, bodies[this.bodyB.id], this.localB, this.length);
  }

  public final boolean involves(Body body) {
    return this.bodyA == body || this.bodyB == body;
  }

  public final int getValue() {
    Vec2 d = new Vec2(this.bodyB.toWorld(this.localB));
    d.subtract(this.bodyA.toWorld(this.localA));
    return d.length();
  }
}
