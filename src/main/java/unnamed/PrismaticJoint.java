/*
 * A slider: a point of body B stays on the line through a point of body A along an axis fixed in
 * A, and the two bodies keep the angle between them that they had when the joint was read.
 * getValue is how far B's point has travelled along the axis, in 1/4096 px.
 */
package unnamed;

import java.util.Vector;

public final class PrismaticJoint extends Bounds {
  private Body bodyA;
  private Body bodyB;
  private Vec2 localA;
  private Vec2 localB;
  private Vec2 localAxis;
  private int angle;
  private Vec2 armA = new Vec2();
  private Vec2 armB = new Vec2();
  private Vec2 across = new Vec2();
  private long mass;
  private long bias;
  private long turnBias;

  PrismaticJoint(Body a, Vec2 localA, Body b, Vec2 localB, Vec2 axis, int angle) {
    this.bodyA = a;
    this.bodyB = b;
    this.localA = localA;
    this.localB = localB;
    this.localAxis = axis;
    this.angle = angle;
  }

  /**
   * Reads the indices of the two bodies, the slider's point in each body's coordinates and the
   * axis in A's coordinates.
   */
  public static PrismaticJoint read(Reader reader, Vector bodies, Provider provider) {
    Body a = bodyAt(reader, bodies);
    Body b = bodyAt(reader, bodies);
    Vec2 localA = reader.readVector();
    Vec2 localB = reader.readVector();
    Vec2 axis = reader.readVector();
    axis.normalize();
    return new PrismaticJoint(a, localA, b, localB, axis, b.rotation - a.rotation);
  }

  final void prepare(long inverseStep) {
    place(this.bodyA, this.localA, this.armA);
    place(this.bodyB, this.localB, this.armB);
    this.bodyA.transform.apply(this.localAxis, this.across);
    this.across.perpendicular();
    long off = (long) (this.armB.x - this.armA.x) * this.across.x + (long) (this.armB.y - this.armA.y) * this.across.y >> 12;
    this.bias = pull(off, inverseStep);
    this.turnBias = pull(turn(), inverseStep);
    this.armA.subtract(this.bodyA.position);
    this.armB.subtract(this.bodyB.position);
    this.mass = massAlong(this.bodyA, this.armA, this.bodyB, this.armB, this.across.x, this.across.y);
  }

  /**
   * How far B has turned against A beyond the kept angle, within half a turn either way.
   */
  private int turn() {
    int d = (this.bodyB.rotation - this.bodyA.rotation - this.angle) % Quantizer.TURN;
    if (d > Quantizer.TURN / 2) {
      d -= Quantizer.TURN;
    } else if (d < -Quantizer.TURN / 2) {
      d += Quantizer.TURN;
    }
    return d;
  }

  final void solve(long inverseStep) {
    hold(this.bodyA, this.armA, this.bodyB, this.armB, this.across.x, this.across.y, this.mass, this.bias);
    long inertia = this.bodyA.inverseInertia() + this.bodyB.inverseInertia();
    if (inertia != 0L) {
      long twist = -(this.bodyB.spin - this.bodyA.spin + this.turnBias << 12) / inertia;
      this.bodyB.spin += (int) (twist * this.bodyB.inverseInertia() >> 12);
      this.bodyA.spin -= (int) (twist * this.bodyA.inverseInertia() >> 12);
    }
  }

  public final Bounds copy(Body[] bodies) {
    return new PrismaticJoint(bodies[this.bodyA.id], this.localA, bodies[this.bodyB.id], this.localB, this.localAxis, this.angle);
  }

  public final boolean involves(Body body) {
    return this.bodyA == body || this.bodyB == body;
  }

  public final int getValue() {
    Vec2 d = new Vec2(this.bodyB.toWorld(this.localB));
    d.subtract(this.bodyA.toWorld(this.localA));
    Vec2 axis = new Vec2();
    this.bodyA.transform.apply(this.localAxis, axis);
    return (int) ((long) d.x * axis.x + (long) d.y * axis.y >> 12);
  }
}
