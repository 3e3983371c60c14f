/*
 * The base of the joints that hold two bodies together, and of the drivers that act on one body.
 * The pool calls prepare once per step and solve in each velocity pass. A joint holds its error
 * with a velocity: each step it takes back STIFFNESS of what the bodies have drifted apart.
 * getValue reports the joint's own measure (a length, an angle or a travel) to the event tests.
 */
package unnamed;

public abstract class Bounds {
  /** Share of a joint's error taken back in one step, 12 fraction bits. */
  protected static final int STIFFNESS = 1638;

  abstract void prepare(long inverseStep);

  abstract void solve(long inverseStep);

  public abstract Bounds copy(Body[] bodies);

  public abstract boolean involves(Body body);

  public int getValue() {
    return 0;
  }

  /**
   * The speed at which a joint takes back an error, given the inverse of the step length.
   */
  static long pull(long error, long inverseStep) {
    return (error * inverseStep >> 12) * STIFFNESS >> 12;
  }

  /**
   * One velocity pass along the unit direction (dx, dy): brings the speed of B's arm point away
   * from A's to -bias, with mass from Contact.massAlong for the same direction.
   */
  static void hold(Body a, Vec2 armA, Body b, Vec2 armB, int dx, int dy, long mass, long bias) {
    if (mass == 0L) {
      return;
    }
    long speed = (b.speedX(armB) - a.speedX(armA)) * dx + (b.speedY(armB) - a.speedY(armA)) * dy >> 12;
    long impulse = -((speed + bias) << 24) / mass;
    long px = impulse * dx >> 12;
    long py = impulse * dy >> 12;
    b.pushAt(armB, px, py, b.inverseMass(), b.inverseInertia());
    a.pushAt(armA, -px, -py, a.inverseMass(), a.inverseInertia());
  }

  static long massAlong(Body a, Vec2 armA, Body b, Vec2 armB, int dx, int dy) {
    return Contact.massAlong(a.inverseMass(), a.inverseInertia(), armA, b.inverseMass(), b.inverseInertia(), armB, dx, dy);
  }

  /**
   * The world place of a point given in the body's own coordinates, written to out.
   */
  static void place(Body body, Vec2 local, Vec2 out) {
    out.set(body.toWorld(local));
  }

  static Body bodyAt(Reader reader, java.util.Vector bodies) {
    return (Body) bodies.elementAt(reader.readInt());
  }
}
