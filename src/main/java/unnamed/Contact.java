/*
 * A contact between body A and body B found by one detection pass: a normal that points from B
 * towards A, and one or two points, each with its depth (how far the bodies overlap there; a
 * negative depth is a gap that the coming step's motion may close) and the side it was taken on.
 * indexA and indexB are the child shapes, or the track segment on the side of the track's body.
 * The solver keeps the normal speed at each point from closing more than the gap, with friction
 * along the surface, and then pushes overlapping bodies apart in the position passes.
 * Cache flags: pooled while the contact sits among ContactPool.sharedContacts, active while it
 * pushes its bodies in the current step, locked while a pair is kept from making a new contact
 * until it separates.
 */
package unnamed;

public final class Contact {
  /** Friction coefficient, 12 fraction bits. */
  private static final int FRICTION = 3686;
  /** Overlap left to the position passes, 1/8 px. */
  private static final int SLOP = 512;

  Body bodyA;
  Body bodyB;
  int indexA;
  int indexB;
  Vec2 pointA = new Vec2();
  Vec2 pointB = new Vec2();
  boolean locked;
  boolean pooled;
  boolean active;
  private Vec2 normal = new Vec2();
  private int pointCount;
  private int[] depth = new int[2];
  private Vec2[] armA = { new Vec2(), new Vec2() };
  private Vec2[] armB = { new Vec2(), new Vec2() };
  private long[] normalMass = new long[2];
  private long[] tangentMass = new long[2];
  private long[] normalImpulse = new long[2];
  private long[] tangentImpulse = new long[2];
  private int[] minSpeed = new int[2];
  private long invMassA;
  private long invMassB;
  private long invInertiaA;
  private long invInertiaB;
  private Vec2 startA = new Vec2();
  private Vec2 startB = new Vec2();

  public Contact(Vec2 normal, Body a, int childA, Body b, int childB) {
    init(normal, a, childA, b, childB);
  }

  /**
   * A corner of A meeting a corner of B: the bodies are told that they touch, but no point is
   * solved.
   */
  public Contact(Vec2 cornerA, Vec2 cornerB, Body a, Body b) {
    this.bodyA = a;
    this.bodyB = b;
    this.pointA.set(cornerA);
    this.pointB.set(cornerB);
  }

  final void init(Vec2 n, Body a, int childA, Body b, int childB) {
    this.normal.set(n);
    this.bodyA = a;
    this.bodyB = b;
    this.indexA = childA;
    this.indexB = childB;
  }

  final void reset() {
    this.pointCount = 0;
    this.locked = false;
    this.pooled = false;
    this.active = false;
  }

  final void clearPoints() {
    this.pointCount = 0;
  }

  final void setPoint(Vec2 p, int d, boolean onA) {
    setPointAt(0, p, d, onA);
    this.pointCount = 1;
  }

  final void setSecondPoint(Vec2 p, int d, boolean onA) {
    setPointAt(1, p, d, onA);
    this.pointCount = 2;
  }

  /**
   * The point is kept in the middle between the two surfaces, so one lever arm serves both
   * bodies: a point on A lies half the depth further along the normal, a point on B half the
   * depth back.
   */
  private void setPointAt(int k, Vec2 p, int d, boolean onA) {
    Vec2 at = k == 0 ? this.pointA : this.pointB;
    at.set(p);
    at.addScaled(this.normal, onA ? d / 2 : -d / 2);
    this.depth[k] = d;
  }

  public final Body getBodyA() {
    return this.bodyA;
  }

  public final Body getBodyB() {
    return this.bodyB;
  }

  public final Vec2 getPoint() {
    return this.pointA;
  }

  public final boolean isOneSided() {
    return this.pointCount < 2;
  }

  public final boolean involves(Body body) {
    return this.bodyA == body || this.bodyB == body;
  }

  /**
   * Takes each contact's masses from its bodies and clears the impulses of the last step.
   */
  static void prepareAll(Contact[] contacts, int count) {
    for (int n = 0; n < count; n++) {
      Contact c = contacts[n];
      c.invMassA = c.bodyA.inverseMass();
      c.invMassB = c.bodyB.inverseMass();
      c.invInertiaA = c.bodyA.inverseInertia();
      c.invInertiaB = c.bodyB.inverseInertia();
      c.active = c.pointCount > 0;
      c.normalImpulse[0] = c.normalImpulse[1] = 0L;
      c.tangentImpulse[0] = c.tangentImpulse[1] = 0L;
    }
  }

  /**
   * The track's segments never move: in every contact with the body of the graph, that side
   * takes no impulse.
   */
  static void applyGraph(Contact[] contacts, int count, BodyPair graph) {
    Body node = graph.getBody();
    for (int n = 0; n < count; n++) {
      Contact c = contacts[n];
      if (c.bodyA == node) {
        c.invMassA = 0L;
        c.invInertiaA = 0L;
      }
      if (c.bodyB == node) {
        c.invMassB = 0L;
        c.invInertiaB = 0L;
      }
    }
  }

  /**
   * Sets up each point for the velocity passes; inverseStep is the inverse of the step length (12
   * fraction bits), which turns a gap into the speed that closes it within the step.
   */
  final void prepare(long inverseStep) {
    if (this.invMassA + this.invMassB == 0L) {
      this.active = false;
    }
    for (int k = 0; k < this.pointCount; k++) {
      Vec2 p = k == 0 ? this.pointA : this.pointB;
      this.armA[k].setDifference(p, this.bodyA.position);
      this.armB[k].setDifference(p, this.bodyB.position);
      this.normalMass[k] = massAlong(this.invMassA, this.invInertiaA, this.armA[k], this.invMassB, this.invInertiaB, this.armB[k], this.normal.x, this.normal.y);
      this.tangentMass[k] = massAlong(this.invMassA, this.invInertiaA, this.armA[k], this.invMassB, this.invInertiaB, this.armB[k], -this.normal.y, this.normal.x);
      this.minSpeed[k] = this.depth[k] < 0 ? (int) (this.depth[k] * inverseStep >> 12) : 0;
    }
  }

  /**
   * The inverse of the mass that two bodies oppose to a push along the unit direction (dx, dy)
   * at the given arms, in 24 fraction bits. Joints use it too.
   */
  static long massAlong(long invMassA, long invInertiaA, Vec2 armA, long invMassB, long invInertiaB, Vec2 armB, int dx, int dy) {
    long crossA = (long) armA.x * dy - (long) armA.y * dx >> 12;
    long crossB = (long) armB.x * dy - (long) armB.y * dx >> 12;
    return invMassA + invMassB + ((crossA * crossA >> 12) * invInertiaA >> 12) + ((crossB * crossB >> 12) * invInertiaB >> 12);
  }

  /**
   * One velocity pass over the points: the normal impulse only pushes, and friction is held
   * within FRICTION times it.
   */
  final void solve() {
    if (!this.active) {
      return;
    }
    int tx = -this.normal.y;
    int ty = this.normal.x;
    for (int k = 0; k < this.pointCount; k++) {
      long vx = relativeVelocityX(k);
      long vy = relativeVelocityY(k);
      long speed = vx * this.normal.x + vy * this.normal.y >> 12;
      long total = Math.max(this.normalImpulse[k] + ((this.minSpeed[k] - speed) << 24) / this.normalMass[k], 0L);
      push(k, total - this.normalImpulse[k], this.normal.x, this.normal.y);
      this.normalImpulse[k] = total;

      vx = relativeVelocityX(k);
      vy = relativeVelocityY(k);
      speed = vx * tx + vy * ty >> 12;
      long limit = this.normalImpulse[k] * FRICTION >> 12;
      total = Math.max(-limit, Math.min(limit, this.tangentImpulse[k] - (speed << 24) / this.tangentMass[k]));
      push(k, total - this.tangentImpulse[k], tx, ty);
      this.tangentImpulse[k] = total;
    }
  }

  private long relativeVelocityX(int k) {
    return this.bodyA.speedX(this.armA[k]) - this.bodyB.speedX(this.armB[k]);
  }

  private long relativeVelocityY(int k) {
    return this.bodyA.speedY(this.armA[k]) - this.bodyB.speedY(this.armB[k]);
  }

  /**
   * Gives A the impulse along the unit direction (dx, dy) at point k, and B the opposite.
   */
  private void push(int k, long impulse, int dx, int dy) {
    long px = impulse * dx >> 12;
    long py = impulse * dy >> 12;
    this.bodyA.pushAt(this.armA[k], px, py, this.invMassA, this.invInertiaA);
    this.bodyB.pushAt(this.armB[k], -px, -py, this.invMassB, this.invInertiaB);
  }

  /**
   * After the bodies have moved by their velocities over a step of length scale, takes that
   * motion off each depth and notes where the bodies stand, for the position passes.
   */
  final void correct(int scale, long inverseStep) {
    if (!this.active) {
      return;
    }
    for (int k = 0; k < this.pointCount; k++) {
      long closing = relativeVelocityX(k) * this.normal.x + relativeVelocityY(k) * this.normal.y >> 12;
      this.depth[k] -= (int) (closing * scale >> 12);
    }
    this.startA.set(this.bodyA.position);
    this.startB.set(this.bodyB.position);
  }

  /**
   * Moves the bodies apart along the normal, by half of what each point still overlaps beyond
   * the slop, shared by their inverse masses. Returns the largest overlap found.
   */
  final long solvePosition() {
    long sum = this.invMassA + this.invMassB;
    if (!this.active || sum == 0L) {
      return 0L;
    }
    long worst = 0L;
    for (int k = 0; k < this.pointCount; k++) {
      long moved = (long) (this.bodyA.position.x - this.startA.x - this.bodyB.position.x + this.startB.x) * this.normal.x
          + (long) (this.bodyA.position.y - this.startA.y - this.bodyB.position.y + this.startB.y) * this.normal.y >> 12;
      long overlap = this.depth[k] - moved - SLOP;
      if (overlap > 0L) {
        worst = Math.max(worst, overlap);
        long shift = overlap / 2;
        this.bodyA.position.x += (int) ((shift * this.normal.x >> 12) * this.invMassA / sum);
        this.bodyA.position.y += (int) ((shift * this.normal.y >> 12) * this.invMassA / sum);
        this.bodyB.position.x -= (int) ((shift * this.normal.x >> 12) * this.invMassB / sum);
        this.bodyB.position.y -= (int) ((shift * this.normal.y >> 12) * this.invMassB / sum);
      }
    }
    return worst;
  }
}
