/*
 * A pin: a point of body A (given in A's coordinates) and a point of body B stay together, while
 * the bodies turn freely about it. getValue is B's rotation less A's.
 */
package unnamed;

import java.util.Vector;

public final class RevoluteJoint extends Bounds {
  private Body bodyA;
  private Body bodyB;
  private Vec2 localA;
  private Vec2 localB;
  private Vec2 armA = new Vec2();
  private Vec2 armB = new Vec2();
  private long massX;
  private long massY;
  private long biasX;
  private long biasY;

  RevoluteJoint(Body a, Vec2 localA, Body b, Vec2 localB) {
    this.bodyA = a;
    this.bodyB = b;
    this.localA = localA;
    this.localB = localB;
  }

  /**
   * Reads the indices of the two bodies and the pin's point in each body's coordinates.
   */
  public static RevoluteJoint read(Reader reader, Vector bodies, Provider provider) {
    Body a = bodyAt(reader, bodies);
    Body b = bodyAt(reader, bodies);
    Vec2 localA = reader.readVector();
    return new RevoluteJoint(a, localA, b, reader.readVector());
  }

  final void prepare(long inverseStep) {
    place(this.bodyA, this.localA, this.armA);
    place(this.bodyB, this.localB, this.armB);
    this.biasX = pull(this.armB.x - this.armA.x, inverseStep);
    this.biasY = pull(this.armB.y - this.armA.y, inverseStep);
    this.armA.subtract(this.bodyA.position);
    this.armB.subtract(this.bodyB.position);
    this.massX = massAlong(this.bodyA, this.armA, this.bodyB, this.armB, 4096, 0);
    this.massY = massAlong(this.bodyA, this.armA, this.bodyB, this.armB, 0, 4096);
  }

  final void solve(long inverseStep) {
    hold(this.bodyA, this.armA, this.bodyB, this.armB, 4096, 0, this.massX, this.biasX);
    hold(this.bodyA, this.armA, this.bodyB, this.armB, 0, 4096, this.massY, this.biasY);
  }

  public final Bounds copy(Body[] bodies) {
    return new RevoluteJoint(bodies[this.bodyA.id], this.localA, bodies[this.bodyB.id], this.localB);
  }

  public final boolean involves(Body body) {
    return this.bodyA == body || this.bodyB == body;
  }

  public final int getValue() {
    return this.bodyB.rotation - this.bodyA.rotation;
  }
}
