/*
 * Builds worlds from the numeric text that Worlds.world and read parse, and checks what reaches
 * the ContactPool: shapes, bodies, joints, sites with their attachments, track segments, queries,
 * and match tests with their listener. copyFrom is checked to add a source world to a target that
 * already holds its own objects, placing bodies, sites and attachments after the target's. Older
 * version numbers are read with their own layouts. Entries that name missing parts are dropped or
 * left with null bodies.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Worlds.*;

import java.util.Vector;
import org.junit.Test;

public class WorldFileTest {
  /** Two 20 px boxes, from x = -30 to -10 px and from 10 to 30 px. */
  static final String PARTS = "1 4 -122880 -40960 -40960 -40960 -40960 40960 -122880 40960 0 4096 "
      + "1 4 40960 -40960 122880 -40960 122880 40960 40960 40960 0 4096 ";

  @Test
  public void readFromBuildsEveryPartOfTheWorld() {
    // The fifth shape is a compound of the two PARTS boxes, and each of the three joint entries
    // links body 1 to body 2.
    ContactPool pool = world("1 4 " + CIRCLE + BOX + PARTS + "1 2 2 3 0 "
        + "2 3 " + body(0, 0, 0, false) + "1 409600 0 26353589 1 0 1 2 7 9 " + body(4, 200, 0, true)
        + "3 3 0 1 2 0 0 0 0 409600 1 1 2 0 0 -409600 0 3 1 2 0 0 0 0 4096 0 "
        + "4 1 2 0 0 409600 0 204800 1 0 2 "
        + "5 2 2 1024 0 255 255 255 7 7 0 0 0 10 1024 0 255 255 1 -26400000 -26300000 0 0 0 "
        + "6 2 409600 204800 -409600 204800 2 -819200 409600 0 409600 0 0 0 0 0 "
        + "7 409600 409600 0 2048 0 "
        + "8 1 0 2 -40960 -409600 0 0 5 40960 -409600 0 0 5");
    Vector shapes = pool.getStateStore().getShapes();
    assertEquals(5, shapes.size());
    assertEquals(2, ((CompoundShape) shapes.elementAt(4)).childCount());

    assertEquals(3, pool.getBodyCount());
    Body ball = bodyOf(pool, 0), box = bodyOf(pool, 1), pair = bodyOf(pool, 2);
    assertSame(shapes.elementAt(0), ball.getShape());
    assertTrue(box.isFixed());
    assertEquals(256, box.transform.getIndex());
    assertEquals(2, box.collisionMask);
    assertEquals(9, box.idB);
    assertSame(shapes.elementAt(4), pair.getShape());

    assertEquals(3, pool.jointCount);
    assertTrue(pool.joints[0] instanceof DistanceJoint);
    assertTrue(pool.joints[1] instanceof RevoluteJoint);
    assertTrue(pool.joints[2] instanceof PrismaticJoint);
    for (int n = 0; n < 3; n++) {
      assertTrue(pool.joints[n].involves(box) && pool.joints[n].involves(pair));
    }
    assertEquals(1, pool.siteCount);
    assertEquals(1, pool.attachmentCount);
    assertSame(pair, pool.attachedBodies[0]);

    BodyPair track = pool.getContactGraph();
    assertEquals(2, track.getCount());
    assertEquals(-819200, track.getStart(0).x);
    assertEquals(-409600, track.getStart(1).x);
    assertEquals(1, track.dirs[1]);

    assertSame(ball, query(pool, 0).getBody());
    assertEquals(40960, query(pool, 0).xs[1]);

    // The listener logs type@index; one solve fires test 0 of type 2 and test 1 of type 10, and
    // nothing else.
    final Vector fired = new Vector();
    pool.setListener(new Listener() {
      public void onMatch(MatchTest test) {
        fired.addElement(test.getType() + "@" + test.getIndex());
      }
    });
    pool.solve();
    assertEquals("[2@0, 10@1]", fired.toString());
    // Gravity (100, 100) px/s^2 for one step of 204/4096 s, then damped by 0 in x and by half in y.
    assertEquals(20400, ball.velocity.x);
    assertEquals(10200, ball.velocity.y);
  }

  @Test
  public void copyFromCopiesAWorldIntoAnother() {
    ContactPool source = world(SHAPES + "2 2 " + body(0, 0, 0, false) + body(1, 0, 100, true)
        + "3 1 0 0 1 0 0 0 0 409600 4 1 2 0 0 409600 0 204800 1 0 1 "
        + "5 1 2 1024 0 255 255 255 0 0 0 0 0 " + FLOOR + "8 1 0 1 0 -409600 0 0 5");
    // The target starts with one body and one site with an attachment, so everything copied lands
    // after them.
    ContactPool target = world(SHAPES + "2 1 " + body(1, -100, 0, true) + "4 1 1 0 0 4096 1 0 0");
    source.attachedFlagsA[0] = 1;
    source.attachedFlagsB[0] = 1;
    // copies is indexed by source body id; the copies become target bodies 1 and 2.
    Body[] copies = target.copyFrom(source);

    assertEquals(3, target.getBodyCount());
    for (int id = 0; id < 2; id++) {
      Body original = bodyOf(source, id);
      assertNotSame(original, copies[id]);
      assertSame(copies[id], bodyOf(target, id + 1));
      assertEquals(original.position.y, copies[id].position.y);
    }
    assertEquals(1, target.jointCount);
    assertTrue(target.joints[0].involves(copies[0]) && target.joints[0].involves(copies[1]));
    assertFalse(target.joints[0].involves(bodyOf(source, 0)));

    // Source site 0 becomes target site 1, so the copied attachment's site index is 1 and the
    // flags set above go with it, while the target's own attachment 0 keeps flags 0.
    assertEquals(2, target.siteCount);
    assertEquals(2, target.attachmentCount);
    assertSame(copies[1], target.attachedBodies[1]);
    assertEquals(1, target.attachedSiteIndex[1]);
    assertEquals(0, target.attachedSiteIndex[0]);
    assertEquals(0, target.attachedFlagsA[0]);
    assertEquals(1, target.attachedFlagsA[1]);
    assertEquals(1, target.attachedFlagsB[1]);

    assertSame(copies[0], query(target, 0).getBody());
    // The source's one match test is copied into the target's callbacks.
    assertEquals(1, ((Matrix2) field(target, "callbacks")).getAll().size());

    assertEquals(1, target.getContactGraph().getCount());
    assertNotSame(source.getContactGraph().getStart(0), target.getContactGraph().getStart(0));
    assertEquals(-819200, target.getContactGraph().getStart(0).x);

    // More attachments than a new pool's arrays hold.
    StringBuffer many = new StringBuffer(SHAPES + "2 1 " + body(0, 0, 0, false) + "4 1 1 0 0 4096 33 ");
    for (int n = 0; n < 33; n++) {
      many.append("0 0 ");
    }
    // The target now holds 2 attachments and 2 sites, so the 33 copied attachments fill indexes 2
    // to 34 and point at site 2.
    copies = target.copyFrom(world(many.toString()));
    assertEquals(35, target.attachmentCount);
    assertSame(copies[0], target.attachedBodies[34]);
    assertEquals(2, target.attachedSiteIndex[34]);
  }

  @Test
  public void olderVersionsKeepTheirOwnLayout() {
    // A first number of 2816, or of 255, makes read return null.
    assertNull(read("2816 -1"));
    assertNull(read("255 -1"));
    // Version 1: sections 1, 2, 3 and 5 in that order without ids, and no compound shapes.
    ContactPool v1 = read("256 2 " + CIRCLE + BOX + "2 " + body(1, 0, 0, true) + body(0, 0, -30, false)
        + "1 0 0 1 0 0 0 0 122880 1 2 1024 0 255 255 255 0 0 0 0 0");
    // Version 256 reads shapes, bodies, one joint and one match test in fixed order, giving two
    // bodies, one joint and one callback.
    assertEquals(2, v1.getBodyCount());
    assertEquals(1, v1.jointCount);
    assertEquals(1, ((Matrix2) field(v1, "callbacks")).getAll().size());
    // Up to 2304 one damping value v stands for both, as 4096 - v; up to 1792 no value follows it.
    // Numbers may be parted by tabs and line ends of either kind.
    ContactPool v2304 = read("2304 1 2 " + CIRCLE + BOX + "0 7 0 409600 2048 0 2 1 " + body(1, 0, 0, false) + "-1");
    ContactPool v1792 = read("1792 \r\n1 2 \t" + CIRCLE + BOX + "7 0 409600 4096 \r\n2 1 " + body(1, 0, 0, false) + "-1");
    v2304.solve();
    v1792.solve();
    // In v2304 the value 2048 gives 4096 − 2048 as damping, which halves the one-step 20400 to
    // 10200; v1792 has no damping value and keeps 20400.
    assertEquals(10200, bodyOf(v2304, 0).velocity.y);
    assertEquals(20400, bodyOf(v1792, 0).velocity.y);
    // In the older layout, body(1, ...) still picks the second shape, BOX.
    assertSame(v1792.getStateStore().getShapes().elementAt(1), bodyOf(v1792, 0).getShape());
  }

  @Test
  public void entriesThatCannotBeUsedAreSkipped() {
    // Joint types 2 and 9 are dropped and take no data; two attachments name a site or a body that
    // is not there; a test with flags below 1024 has one spare number and no region, and one with
    // a second flag word above 1792 has a block to pass over.
    ContactPool pool = world(SHAPES + "2 2 " + body(0, 0, 0, false) + "1 0 409600 0 1 0 1 0 3 0 "
        + "3 3 2 9 0 0 1 0 0 0 0 409600 4 1 1 0 0 0 3 0 0 5 0 0 7 "
        + "5 2 2 0 99 255 255 3 3 0 0 0 2 1024 0 255 255 255 3 3 0 0 1800 2 1 1 "
        + "8 1 -1 1 0 0 0 0 5 " + FLOOR);
    assertEquals(1, pool.jointCount);
    assertTrue(pool.joints[0] instanceof DistanceJoint);
    // Attachments naming a missing site or body still count, with a null body, so only index 0
    // points at a body.
    assertEquals(3, pool.attachmentCount);
    assertNotNull(pool.attachedBodies[0]);
    assertNull(pool.attachedBodies[1]);
    assertNull(pool.attachedBodies[2]);
    // The query names body -1, so it has no body.
    assertNull(query(pool, 0).getBody());
    assertEquals(1, pool.getContactGraph().getCount());
    EventTest.Counter counter = new EventTest.Counter();
    pool.setListener(counter);
    // One solve fires each kept test once, including test 0, whose flags are below 1024.
    pool.solve();
    assertEquals(1, counter.fired[0]);
    assertEquals(1, counter.fired[1]);
  }
}
