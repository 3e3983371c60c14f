package unnamed;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

/** Builds worlds from world-file text, in pixels where the file wants 1/4096 px. */
final class Worlds {
  static final int PX = 4096;
  /** A circle of radius 10 px and a 20 px box, both of mass 1, as shapes 0 and 1. */
  static final String CIRCLE = "0 1 0 0 40960 4096 ";
  static final String BOX = "1 4 -40960 -40960 40960 -40960 40960 40960 -40960 40960 0 4096 ";
  static final String SHAPES = "1 2 " + CIRCLE + BOX + "0 ";
  /** A floor at y = 50 px from x = -200 to 200 px, solid from above. */
  static final String FLOOR = "6 1 -819200 204800 819200 204800 2 0 0 0 0 ";

  static ContactPool world(String sections) {
    return read("2560 " + sections + " -1");
  }

  static ContactPool read(String text) {
    return ContactPool.readFrom(new Reader(new ByteArrayInputStream(text.getBytes())));
  }

  /** A body line: shape, place in px, angle 0, fixed, gravity, collides, mask 0, ids 0. */
  static String body(int shape, int x, int y, boolean fixed) {
    return shape + " " + x * PX + " " + y * PX + " 0 " + (fixed ? "1 0" : "0 1") + " 1 0 0 0 ";
  }

  static void run(ContactPool pool, int steps) {
    for (int n = 0; n < steps; n++) {
      pool.solve();
    }
  }

  static Body bodyOf(ContactPool pool, int id) {
    return pool.findBodyById(id);
  }

  static Query query(ContactPool pool, int n) {
    return (Query) ((Vector) field(pool, "limitQueries")).elementAt(n);
  }

  static Object field(ContactPool pool, String name) {
    try {
      Field f = ContactPool.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(pool);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
