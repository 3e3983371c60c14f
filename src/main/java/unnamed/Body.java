/*
 * A rigid body: a shape placed at a position and turned by a rotation, with a velocity and a spin.
 * Positions and velocities are in 1/4096 px and px/s, the rotation in 1/2^24 rad (kept within one
 * turn) and the spin in 1/2^24 rad/s; the body turns about its position. A fixed body is not
 * moved by the pool, takes no gravity and has no inverse mass. Before each detection pass prepare
 * places the shape in the world: its vertices and normals, the motion of each vertex over the
 * coming step (so that contacts can be found before bodies meet) and the bounds that take in
 * that motion. The contacts found for the body in the last pass are kept in a short list that
 * ends with null.
 */
package unnamed;

import java.util.Vector;

public final class Body {
  int id = -1;
  Polygon shape;
  Vec2 position = new Vec2();
  Vec2 velocity = new Vec2();
  int rotation;
  int spin;
  boolean movable;
  boolean affectedByGravity;
  boolean collidable = true;
  boolean active = true;
  int collisionMask;
  int idA;
  int idB;
  int minX;
  int maxX;
  int minY;
  int maxY;
  Transform transform = new Transform();
  Vec2[] vertexVelocities;
  private Vec2[] worldVertices;
  private Vec2[] worldNormals;
  private Vec2 scratch = new Vec2();
  private Contact[] contacts = new Contact[8];
  private int contactCount;

  public Body(int x, int y, Polygon shape, boolean fixed) {
    this.position.setCoords(x, y);
    this.shape = shape;
    this.movable = !fixed;
    this.affectedByGravity = !fixed;
    int n = shape.vertices.length;
    this.worldVertices = new Vec2[n];
    this.vertexVelocities = new Vec2[n];
    for (int i = 0; i < n; i++) {
      this.worldVertices[i] = new Vec2();
      this.vertexVelocities[i] = new Vec2();
    }
    this.worldNormals = new Vec2[shape.normals.length];
    for (int i = 0; i < this.worldNormals.length; i++) {
      this.worldNormals[i] = new Vec2();
    }
    prepare(0);
  }

  /**
   * Reads the index of the body's shape in shapes, its position, its rotation, whether it is
   * fixed, whether gravity acts on it, whether it collides, its collision mask and its two
   * values.
   */
  public static Body read(Reader reader, Vector shapes, Provider provider) {
    Polygon shape = (Polygon) shapes.elementAt(reader.readInt());
    int x = reader.readFixed();
    int y = reader.readFixed();
    int angle = reader.readFixed();
    Body body = new Body(x, y, shape, reader.readInt() != 0);
    body.affectedByGravity = reader.readInt() != 0;
    body.collidable = reader.readInt() != 0;
    body.collisionMask = reader.readInt();
    body.idA = reader.readInt();
    body.idB = reader.readInt();
    body.setRotation(angle);
    body.prepare(0);
    return body;
  }

  public final Body copy() {
    Body body = new Body(this.position.x, this.position.y, this.shape, !this.movable);
    body.velocity.set(this.velocity);
    body.rotation = this.rotation;
    body.spin = this.spin;
    body.affectedByGravity = this.affectedByGravity;
    body.collidable = this.collidable;
    body.active = this.active;
    body.collisionMask = this.collisionMask;
    body.idA = this.idA;
    body.idB = this.idB;
    return body;
  }

  public final Polygon getShape() {
    return this.shape;
  }

  public final Vec2 getPosition() {
    return this.position;
  }

  public final void setPosition(Vec2 p) {
    this.position.set(p);
    prepare(0);
  }

  public final int getRotation() {
    return this.rotation;
  }

  private void setRotation(int angle) {
    angle %= Quantizer.TURN;
    this.rotation = angle < 0 ? angle + Quantizer.TURN : angle;
  }

  /**
   * A fixed body never moves; the track's body, built as not fixed, is held still by the contacts
   * instead (see Contact.applyGraph).
   */
  public final boolean isFixed() {
    return !this.movable;
  }

  final long inverseMass() {
    return this.movable ? this.shape.invMass : 0L;
  }

  final long inverseInertia() {
    return this.movable && this.shape.momentSum > 0 ? 68719476736L / this.shape.momentSum : 0L;
  }

  public final void applyImpulse(Vec2 impulse) {
    pushAt(this.scratch, impulse.x, impulse.y, inverseMass(), 0L);
  }

  /**
   * Adds the impulse (px, py) given at the arm (from the position to the point pushed), with the
   * inverse mass and inertia that the caller holds for this body. The change of velocity is
   * rounded to the nearest unit: cut down, the many small pushes of a joint would not cancel.
   */
  final void pushAt(Vec2 arm, long px, long py, long invMass, long invInertia) {
    this.velocity.x += (int) (px * invMass + (1L << 23) >> 24);
    this.velocity.y += (int) (py * invMass + (1L << 23) >> 24);
    this.spin += (int) ((arm.x * py - arm.y * px >> 12) * invInertia >> 12);
  }

  /**
   * The velocity of the point at the arm from the position: the body's velocity plus its spin
   * across the arm.
   */
  final long speedX(Vec2 arm) {
    return this.velocity.x - ((long) this.spin * arm.y >> 24);
  }

  final long speedY(Vec2 arm) {
    return this.velocity.y + ((long) this.spin * arm.x >> 24);
  }

  /**
   * Pushes the body with force for time (12 fraction bits), at once.
   */
  public final void applyForce(Vec2 force, int time) {
    applyImpulse(new Vec2((int) ((long) force.x * time >> 12), (int) ((long) force.y * time >> 12)));
  }

  final void setScale(int scale) {
    prepare(scale);
  }

  final void applyGravity(Vec2 gravity, int scale) {
    this.velocity.addScaled(gravity, scale);
  }

  final void integrate(int scale) {
    this.position.addScaled(this.velocity, scale);
    setRotation(this.rotation + (int) ((long) this.spin * scale >> 12));
  }

  final void applyDamping(int dampingX, int dampingY) {
    this.velocity.x = (int) ((long) this.velocity.x * dampingX >> 12);
    this.velocity.y = (int) ((long) this.velocity.y * dampingY >> 12);
  }

  final void finishStep(int scale) {
    prepare(scale);
  }

  /**
   * Places the shape in the world for the current position and rotation, with each vertex's
   * motion over a step of length scale.
   */
  final void prepare(int scale) {
    this.transform.setIndex(Quantizer.quantize(this.rotation));
    Vec2[] local = this.shape.vertices;
    int grow = this.shape.radius;
    this.minX = this.minY = Integer.MAX_VALUE;
    this.maxX = this.maxY = Integer.MIN_VALUE;
    for (int i = 0; i < local.length; i++) {
      Vec2 w = this.worldVertices[i];
      this.transform.apply(local[i], w);
      Vec2 m = this.vertexVelocities[i];
      m.x = (int) (speedX(w) * scale >> 12);
      m.y = (int) (speedY(w) * scale >> 12);
      w.x += this.position.x;
      w.y += this.position.y;
      this.minX = Math.min(this.minX, Math.min(w.x, w.x + m.x) - grow);
      this.maxX = Math.max(this.maxX, Math.max(w.x, w.x + m.x) + grow);
      this.minY = Math.min(this.minY, Math.min(w.y, w.y + m.y) - grow);
      this.maxY = Math.max(this.maxY, Math.max(w.y, w.y + m.y) + grow);
    }
    if (local.length == 0) {
      this.minX = this.maxX = this.position.x;
      this.minY = this.maxY = this.position.y;
    }
    for (int k = 0; k < this.worldNormals.length; k++) {
      this.transform.apply(this.shape.normals[k], this.worldNormals[k]);
    }
  }

  public final Vec2[] getVertices() {
    return this.worldVertices;
  }

  public final Vec2[] getNormals() {
    return this.worldNormals;
  }

  /**
   * The world place of a point given in the body's own coordinates, in a vector that the next
   * call reuses.
   */
  public final Vec2 toWorld(Vec2 local) {
    this.transform.apply(local, this.scratch);
    this.scratch.x += this.position.x;
    this.scratch.y += this.position.y;
    return this.scratch;
  }

  final void finishDetection() {
    for (int n = 0; n < this.contactCount; n++) {
      this.contacts[n] = null;
    }
    this.contactCount = 0;
  }

  /**
   * The list keeps its last slot null, so at most seven contacts are kept.
   */
  final void addContact(Contact contact) {
    for (int n = 0; n < this.contactCount; n++) {
      if (this.contacts[n] == contact) {
        return;
      }
    }
    if (this.contactCount < this.contacts.length - 1) {
      this.contacts[this.contactCount++] = contact;
    }
  }

  public final Contact[] getContacts() {
    return this.contacts;
  }

  final Contact findContact(Body other) {
    return findChildContact(0, other, 0);
  }

  final Contact findChildContact(int child, Body other, int otherChild) {
    for (int n = 0; n < this.contactCount; n++) {
      Contact c = this.contacts[n];
      if ((c.bodyA == this && c.bodyB == other && c.indexA == child && c.indexB == otherChild)
          || (c.bodyB == this && c.bodyA == other && c.indexB == child && c.indexA == otherChild)) {
        return c;
      }
    }
    return null;
  }
}
