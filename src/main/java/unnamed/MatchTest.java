/*
 * Describes one condition over the simulation state and reports it to a Listener whenever it
 * holds. read builds a test from a stream, resolving body, shape and region references through the
 * pool, and remap copies the test onto a different body array. test picks the candidates (one
 * fixed body or every body, one fixed region or every region), and matchBody or matchRegion checks
 * them using the type code and the bounds minA, maxA, minB and maxB, whose meaning depends on the
 * type. With ordering on, a visited set keeps the listener from firing again for a target that is
 * already recorded.
 */
package unnamed;

import java.util.Vector;

public final class MatchTest {
  private int type;
  int index;
  private boolean ordered;
  private int minA;
  private int maxA;
  private int minB;
  private int maxB;
  private Object extra;
  private Body body;
  private Polygon shape;
  private Bounds region;
  private Vector visited;
  private Provider provider;
  /**
   * These scratch objects are shared by every MatchTest and reused by each type 6 check, so such
   * checks must not run concurrently.
   */
  private static Transform scratchMatrix;
  private static Vec2 scratchVecA;
  private static Vec2 scratchVecB;

  private MatchTest(Body body, Polygon shape, Bounds region, int kind, int vx1, int vx2, int vx3, int vx4, Object arg) {
    this.visited = null;
    this.provider = null;
    this.index = -1;
    this.ordered = false;
    this.type = kind;
    this.extra = arg;
    switch (kind) {
      case 1:
        this.minA = 0;
        this.maxA = 0;
        break;
      case 2:
      case 3:
        this.minA = 0;
        this.maxA = 0;
        break;
      case 6:
        this.minA = 0;
        this.maxA = 0;
        break;
      default:
        this.minA = 0;
        this.maxA = 0;
        this.minB = 0;
        this.maxB = 0;
        break;

    }
    this.body = body;
    this.shape = shape;
    this.region = region;
  }

  private MatchTest(MatchTest source, Body[] resolved) {
    // The body, and an extra that is a Body, are replaced by the entries at their index in
    // resolved; without resolved, or when the extra's index is negative, the originals are kept.
    this(
        ((resolved == null) || (source.body == null)) ? source.body : resolved[source.body.id],
        source.shape,
        source.region,
        source.type,
        0,
        0,
        0,
        0,
        ((source.extra == null) || !(source.extra instanceof Body) || (resolved == null) || (((Body) source.extra).id < 0)) ? source.extra : resolved[((Body) source.extra).id]);
    this.minA = source.minA;
    this.maxA = source.maxA;
    this.minB = source.minB;
    this.maxB = source.maxB;
    // The provider is copied, but setOrdered starts an empty visited set rather than copying the
    // old one.
    if (source.provider != null) {
      this.provider = source.provider.copy();
    }
    setOrdered(source.ordered);
  }

  private MatchTest(int kind) {
    this.visited = null;
    this.provider = null;
    this.index = -1;
    this.ordered = false;
    this.type = kind;
  }

  public final MatchTest remap(Body[] resolved) {
    return new MatchTest(this, resolved);
  }

  public static MatchTest read(Reader reader, ContactPool pool, Provider provider) {
    int kind = reader.readInt();
    int flags = reader.readFlags();
    // When the flag word's high byte is below 4, an int is read and discarded; otherwise the
    // stream carries an ordered flag here and a region reference further on.
    if ((flags & 0xff00) < (1 << 10)) {
      reader.readInt();
    }
    MatchTest t = new MatchTest(kind);
    if ((flags & 0xff00) >= (1 << 10)) {
      t.setOrdered((reader.readInt() > 0));
    }
    int bodyRef;
    // A negative reference or 255 means none, which leaves the field null.
    if (((bodyRef = reader.readInt()) >= 0) && (bodyRef != 255)) {
      t.body = pool.getBodies()[bodyRef];
    }
    int shapeRef;
    if (((shapeRef = reader.readInt()) >= 0) && (shapeRef != 255)) {
      t.shape = (Polygon) pool.getStateStore().getShapes().elementAt(shapeRef);
    }
    int regionRef;
    if (((flags & 0xff00) >= (1 << 10)) && ((regionRef = reader.readInt()) >= 0) && (regionRef != 255)) {
      t.region = pool.getJoints()[regionRef];
    }
    // All four bounds are always read; which of them a type uses is decided in matchBody.
    t.minA = reader.readOffset();
    t.maxA = reader.readOffset();
    t.minB = reader.readOffset();
    t.maxB = reader.readOffset();
    if (t.type == 5) {
      t.extra = Body.read(reader, pool.stateStore.getShapes(), provider);
    }
    // A second flag word above 1792 means extra data follows; that data is skipped and, if a
    // provider was given, a fresh provider instance is created.
    if (reader.readFlags() > 1792) {
      reader.skip();
      if (provider != null) {
        t.provider = provider.create();
      }
    }
    return t;
  }

  public final int getIndex() {
    return this.index;
  }

  public final int getType() {
    return this.type;
  }

  private void setOrdered(boolean on) {
    this.ordered = on;
    if (on) {
      this.visited = new Vector();
    } else {
      this.visited = null;
    }
  }

  public final boolean test(ContactPool pool, Listener listener) {
    // Without a listener nothing is evaluated and false is returned.
    if (listener == null) {
      return false;
    }
    boolean any = false;
    switch (this.type) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:

        if (this.body != null) {
          any = matchBody(pool, this.body, listener);
        } else {
          for (int i = 0; i < pool.bodyCount; i++) {
            // The |= keeps testing after a hit, so every matching body reaches the listener, not
            // just the first.
            any |= matchBody(pool, pool.bodies[i], listener);
          }
        }
        break;
      case 5: {
        if (this.body != null) {
          any = matchBody(pool, this.body, listener);
        } else {
          Body[] bodies = pool.bodies;
          Body other = (Body) this.extra;
          // Only bodies whose bounds overlap the reference body are tested.
          for (int i = 0; i < pool.bodyCount; i++) {
            if (bodies[i].active && (bodies[i].minY <= other.maxY)
                && (other.minY <= bodies[i].maxY)
                && (bodies[i].minX <= other.maxX)
                && (other.minX <= bodies[i].maxX)) {
              any |= matchBody(pool, bodies[i], listener);
            }
          }
        }
      }
        break;
      case 10: {
        if (this.region != null) {
          any = matchRegion(this.region, listener);
        } else {
          for (int i = 0; i < pool.jointCount; i++) {
            any |= matchRegion(pool.joints[i], listener);
          }
        }
      }
        break;
      default:
        break;
    }
    return any;
  }

  private final boolean matchBody(ContactPool pool, Body body, Listener listener) {
    if ((this.shape != null) && (body.shape != this.shape)) {
      return false;
    }
    Object target = null;
    boolean match = false;
    switch (this.type) {
      case 0:
        // Type 0 uses the fields as two inclusive ranges: minA to minB for x and maxA to maxB for
        // y.
        if ((this.minA <= body.position.x) && (body.position.x <= this.minB)) {
          if ((this.maxA <= body.position.y) && (body.position.y <= this.maxB)) {
            match = true;
            target = body;
          }
        }
        break;
      case 1: {
        int step = body.transform.getIndex();
        if ((this.minA <= step) && (step <= this.maxA)) {
          match = true;
          target = body;
        }
      }
        break;
      case 2:
        if ((this.minA <= body.idA) && (body.idA <= this.maxA)) {
          match = true;
          target = body;
        }
        break;
      case 3:
        if ((this.minA <= body.idB) && (body.idB <= this.maxA)) {
          match = true;
          target = body;
        }
        break;
      case 4: {
        // The contact list ends at the first null. Each positive bound enables one side test on
        // pointA relative to the body position: minA for smaller y, maxA for larger x, minB for
        // larger y and maxB for smaller x. The first contact that passes any enabled test becomes
        // the target.
        Contact[] list = body.getContacts();
        for (int i = 0; i < list.length; i++) {
          if (list[i] == null) {
            break;
          }
          if (((this.minA > 0) && (list[i].pointA.y < body.position.y))
              || ((this.maxA > 0) && (list[i].pointA.x > body.position.x))
              || ((this.minB > 0) && (list[i].pointA.y > body.position.y))
              || ((this.maxB > 0) && (list[i].pointA.x < body.position.x))) {
            match = true;
            target = list[i];
            break;
          }
        }
      }
        break;
      case 5:
        if (ContactSolver.solve(body, (Body) this.extra) != null) {
          match = true;
          target = body;
        }
        break;
      case 6: {
        // A direction vector is built by setting the transform to the quantized sum of minA and
        // the body's rotation and applying it to the unit x vector. Each contact point's offset
        // from the body is compared with that vector by a dot product computed in long and shifted
        // right by 12, and it matches when the result is at least maxA. pointB is also tried unless
        // the contact is one-sided.
        int step =
            Quantizer.quantize(this.minA + body.getRotation());
        scratchMatrix.setIndex(step);
        scratchMatrix.apply(Vec2.unitX, scratchVecA);
        Contact[] list = body.getContacts();
        for (int i = 0; i < list.length; i++) {
          if (list[i] == null) {
            break;
          }
          scratchVecB.setDifference(list[i].pointA, body.position);
          scratchVecB.normalize();
          if ((((long) scratchVecA.x * scratchVecB.x)
                  + ((long) scratchVecA.y
                      * scratchVecB.y)) >> 12 >= this.maxA) {
            match = true;
            target = list[i];
            break;
          }
          if (!list[i].isOneSided()) {
            scratchVecB.setDifference(list[i].pointB, body.position);
            scratchVecB.normalize();
            if ((((long) scratchVecA.x * scratchVecB.x)
                    + ((long) scratchVecA.y
                        * scratchVecB.y)) >> 12 >= this.maxA) {
              match = true;
              target = list[i];
              break;
            }
          }
        }
      }
        break;
      default:
        break;
    }
    // With ordering on, the listener fires only when the target is newly added to the visited set,
    // but a repeat match still returns true.
    if (match) {
      if (!this.ordered || markVisited(target)) {
        listener.onMatch(this);
      }
    } else if (this.ordered) {
      unmarkVisited(body);
    }
    return match;
  }

  private final boolean matchRegion(Bounds bounds, Listener listener) {
    switch (this.type) {
      case 10: {
        int val = bounds.getValue();
        // Region values match inclusively between minA and maxA; a region that fails is removed
        // from the visited set, so a later match notifies again.
        if ((this.minA <= val) && (val <= this.maxA)) {
          if (!this.ordered || markVisited(bounds)) {
            listener.onMatch(this);
          }
          return true;
        }
        if (this.ordered) {
          unmarkVisited(bounds);
        }
      }
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Returns true only the first time a key is recorded.
   */
  private boolean markVisited(Object key) {
    if (this.visited.contains(key)) {
      return false;
    }
    this.visited.addElement(key);
    return true;
  }

  private void unmarkVisited(Object key) {
    this.visited.removeElement(key);
  }

  static {
    scratchMatrix = new Transform();
    scratchVecA = new Vec2();
    scratchVecB = new Vec2();
  }
}
