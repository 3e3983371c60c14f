package unnamed;

import static org.junit.Assert.*;
import static unnamed.Worlds.*;

import org.junit.Test;

public class SolveTest {
  /** A fixed circle at the origin that collides with nothing, to hang joints on. */
  static final String ANCHOR = "0 0 0 0 1 0 0 0 0 0 ";

  @Test
  public void bodiesFallUnderGravity() {
    ContactPool pool = world(SHAPES + "2 1 " + body(0, 0, 0, false));
    run(pool, 20);
    Body ball = bodyOf(pool, 0);
    // 100 px/s^2 for 20 steps of 204/4096 s each.
    assertEquals(20 * 20400, ball.velocity.y);
    assertEquals(52.09 * PX, ball.position.y, 0.05 * PX);
    assertEquals(0, ball.position.x);
  }

  @Test
  public void polygonsAndCirclesCollideWithEachOther() {
    for (int falling = 0; falling < 2; falling++) {
      for (int below = 0; below < 2; below++) {
        ContactPool pool = world(SHAPES + "2 2 " + body(falling, 0, 0, false) + body(below, 0, 50, true));
        run(pool, 60);
        Body top = bodyOf(pool, 0);
        assertEquals(falling + " on " + below, 30 * PX, top.position.y, 0.2 * PX);
        assertEquals(0, top.velocity.y, PX);
      }
    }
  }

  @Test
  public void bodiesComeToRestOnTheTrack() {
    // Dropped from 400 px above, or set 5 px into the floor, a ball and a box end at rest on it.
    for (int shape = 0; shape < 2; shape++) {
      for (int start = -400; start < 50; start += 445) {
        ContactPool pool = world(SHAPES + "2 1 " + body(shape, 0, start, false) + FLOOR);
        Body body = bodyOf(pool, 0);
        for (int n = 0; n < 150; n++) {
          pool.solve();
          assertTrue(shape + " from " + start + " at " + body.position.y, n < 10 || body.position.y < 40 * PX + PX / 4);
        }
        assertEquals(40 * PX, body.position.y, PX / 4);
        assertEquals(0, body.velocity.y, PX);
      }
    }
  }

  @Test
  public void aFastBodyDoesNotPassThroughAThinWall() {
    String wall = "1 4 -4096 -81920 4096 -81920 4096 81920 -4096 81920 0 4096 ";
    for (int shape = 0; shape < 2; shape++) {
      ContactPool pool = world("1 3 " + CIRCLE + BOX + wall + "0 2 2 " + shape + " 0 0 0 0 0 1 0 0 0 " + body(2, 50, 0, true));
      bodyOf(pool, 0).velocity.x = 1200 * PX;
      run(pool, 20);
      assertEquals(39 * PX, bodyOf(pool, 0).position.x, PX);
    }
  }

  @Test
  public void aCompoundShapeCollidesChildByChild() {
    // Two boxes 20 px apart fall around a thin post onto the floor; their hull would land on the post.
    String post = "1 4 -4096 -20480 4096 -20480 4096 20480 -4096 20480 0 4096 ";
    ContactPool pool = world("1 3 " + post + WorldFileTest.PARTS + "1 2 1 2 0 2 2 "
        + body(3, 0, 0, false) + body(0, 0, 45, true) + FLOOR);
    run(pool, 80);
    Body pair = bodyOf(pool, 0);
    assertEquals(40 * PX, pair.position.y, PX / 4);
    Contact[] contacts = ContactPool.collectContacts(pair);
    assertEquals(1, contacts[0].indexA + contacts[1].indexA);
    assertNull(contacts[2]);
  }

  @Test
  public void aDistanceJointKeepsItsLength() {
    ContactPool pool = world(SHAPES + "2 2 " + ANCHOR + body(0, 100, 0, false) + "3 1 0 0 1 0 0 0 0 409600");
    Body ball = bodyOf(pool, 1);
    int leftmost = Integer.MAX_VALUE;
    for (int n = 0; n < 80; n++) {
      pool.solve();
      assertEquals(100 * PX, ball.position.length(), 2 * PX);
      leftmost = Math.min(leftmost, ball.position.x);
    }
    assertTrue("swings through", leftmost < -90 * PX);
  }

  @Test
  public void aRevoluteJointPinsTwoPoints() {
    ContactPool pool = world(SHAPES + "2 2 " + ANCHOR + body(1, 10, 10, false) + "3 1 1 0 1 0 0 -40960 -40960");
    Body box = bodyOf(pool, 1);
    int turned = 0, spin = 0;
    for (int n = 0; n < 30; n++) {
      pool.solve();
      assertEquals(0, box.toWorld(new Vec2(-40960, -40960)).length(), PX / 2);
      turned = Math.max(turned, box.transform.getIndex());
      spin = Math.max(spin, box.spin);
    }
    assertTrue("swings about the pin", turned > 200);
    // Lowest, it turns at sqrt(2 g h / (k^2 + d^2)), with h = 14.14 - 10 px, k^2 = 66.7 and d^2 = 200 px^2.
    assertEquals(1.762, spin / 16777216.0, 0.03);
  }

  @Test
  public void aPrismaticJointKeepsThePointOnItsAxisAndTheAngle() {
    // The slider runs down the line y = 2x from the anchor; the box hangs on it by its top right corner.
    ContactPool pool = world(SHAPES + "2 2 " + ANCHOR + body(1, 0, 30, false) + "3 1 3 0 1 0 0 40960 -40960 4096 8192");
    Body box = bodyOf(pool, 1);
    Vec2 corner = null;
    for (int n = 0; n < 60; n++) {
      pool.solve();
      corner = new Vec2(box.toWorld(new Vec2(40960, -40960)));
      assertEquals(2 * corner.x, corner.y, PX / 2);
      assertEquals(0, box.transform.getIndex());
    }
    assertTrue(corner.length() > 100 * PX);
    assertEquals(corner.length(), pool.joints[0].getValue(), PX / 8);
  }

  @Test
  public void anAttachedSiteDrivesItsBody() {
    // Out to 100 px at 50 px/s, and back; the first step reaches the first point, where it stands.
    ContactPool pool = world(SHAPES + "2 1 " + body(1, 0, 0, true) + "4 1 2 0 0 409600 0 204800 1 0 0");
    Body box = bodyOf(pool, 0);
    run(pool, 20);
    assertEquals(204800, box.velocity.x);
    assertEquals(19 * 204800 * 204 / 4096, box.position.x);
    run(pool, 30);
    // It has landed on 100 px in step 42 and come back for 8 steps.
    assertEquals(-204800, box.velocity.x);
    assertEquals(100 * PX - 8 * 10200, box.position.x, 4);
  }

  @Test
  public void queryPointsFallAndAreStoppedByBodiesAndTheTrack() {
    // Points at x = -300 px (free), 0 (over the floor), 100 (over a box) and 300 (for 3 steps).
    ContactPool pool = world(SHAPES + "2 1 " + body(1, 100, 30, true) + FLOOR
        + "8 1 -1 4 -1228800 0 0 0 100 0 0 0 0 100 409600 0 0 0 100 1228800 0 0 0 3");
    Query points = query(pool, 0);
    run(pool, 50);
    int[] stopped = { points.ys[1], points.ys[2] };
    assertEquals(50 * 51 / 2 * 1016, points.ys[0], 50 * PX / 100);
    assertTrue(stopped[0] > 45 * PX && stopped[0] < 50 * PX);
    assertTrue(stopped[1] >= 20 * PX && stopped[1] < 30 * PX);
    run(pool, 10);
    assertEquals(stopped[0], points.ys[1]);
    assertEquals(stopped[1], points.ys[2]);
    assertEquals(0, points.xs[1]);
    // The last point lasts three steps.
    assertEquals(6 * 1016, points.ys[3], 4);
  }

  @Test
  public void segmentsHoldOnlyFromTheirSolidSide() {
    // Gravity down from above the floor line, or up from below it: a left-to-right segment with
    // facing 2 is solid from above, the same given right to left from below, facing 0 from both.
    String[] segments = { "-819200 204800 819200 204800 2", "819200 204800 -819200 204800 2", "-819200 204800 819200 204800 0" };
    String holds = "h-h -hh";
    for (int n = 0; n < 3; n++) {
      for (int side = 0; side < 2; side++) {
        ContactPool pool = world(SHAPES + "2 1 " + body(0, 0, 100 * side, false) + "6 1 " + segments[n]
            + " 0 0 0 0 7 0 " + (409600 - 819200 * side) + " 0 0 0");
        run(pool, 60);
        int y = bodyOf(pool, 0).position.y;
        boolean held = Math.abs(y - (40 + 20 * side) * PX) < PX / 2;
        assertEquals("segment " + n + " side " + side + " at " + y, holds.charAt(4 * side + n) != '-', held);
      }
    }
  }

  @Test
  public void noContactForFixedPairsSharedMaskBitsOrBodiesThatDoNotCollide() {
    String[] below = { "1 0 204800 0 1 0 1 1 0 0 ", "1 0 204800 0 1 0 1 2 0 0 ", "1 0 204800 0 1 0 0 0 0 0 " };
    for (int n = 0; n < 3; n++) {
      ContactPool pool = world(SHAPES + "2 2 0 0 0 0 0 1 1 1 0 0 " + below[n]);
      run(pool, 60);
      assertEquals("case " + n, n != 1, bodyOf(pool, 0).position.y > 100 * PX);
    }
    ContactPool fixedPair = world(SHAPES + "2 2 " + body(1, 0, 0, true) + body(1, 5, 0, true));
    fixedPair.solve();
    assertEquals(0, fixedPair.contactCount);
  }

  @Test
  public void frictionSlowsABoxOnASteepSlopeWhileACircleRollsDownIt() {
    // On a 45 degree slope a box slides with g (sin - 0.9 cos), and a disc rolls with 2/3 g sin and
    // turns as fast as it rolls.
    double[] rates = { 409600 * Math.sqrt(0.5) * 2 / 3, 409600 * 0.1 * Math.sqrt(0.5) };
    Body body = null;
    for (int shape = 1; shape >= 0; shape--) {
      ContactPool pool = world(SHAPES + "2 1 " + shape + " 28991 -28991 " + (13176794 * shape) + " 0 1 1 0 0 0 6 1 -819200 -819200 819200 819200 2 0 0 0 0");
      body = bodyOf(pool, 0);
      run(pool, 20);
      int speed = body.velocity.length();
      run(pool, 40);
      assertEquals(rates[shape], (body.velocity.length() - speed) / (40 * 204 / 4096.0), 0.05 * rates[shape]);
    }
    assertEquals(body.velocity.length(), (long) body.spin * 40960 >> 24, PX);
  }

  @Test
  public void aCopiedWorldRunsOnExactlyAsItsSource() {
    // A box swings on a pin; a ball (idA 5) falls through a box of its mask onto the floor; a box
    // that takes no gravity is driven to and fro; a point falls; the pinned box has an idle driver.
    ContactPool source = world(SHAPES + "2 5 " + body(1, 10, 10, false) + ANCHOR + "0 409600 0 0 0 1 1 1 5 0 "
        + "1 409600 204800 0 1 0 1 1 0 0 1 -409600 0 0 0 0 1 0 0 0 3 2 1 1 0 0 0 -40960 -40960 0 1 0 0 0 0 0 57926 "
        + "4 1 2 -409600 0 -327680 0 819200 1 0 4 5 1 2 1024 0 255 255 255 5 5 0 0 0 " + FLOOR
        + "8 1 -1 1 -819200 -1638400 0 0 100");
    BodyDriver idle = new BodyDriver(bodyOf(source, 0), 0, 0, 0);
    idle.setActive(false);
    source.addJoint(idle);
    run(source, 15);
    ContactPool copy = new ContactPool();
    Body[] copies = copy.copyFrom(source);
    EventTest.Counter events = new EventTest.Counter(), copyEvents = new EventTest.Counter();
    source.setListener(events);
    copy.setListener(copyEvents);
    run(source, 40);
    run(copy, 40);
    for (int id = 0; id < 5; id++) {
      Body original = bodyOf(source, id);
      assertEquals(original.position.x, copies[id].position.x);
      assertEquals(original.position.y, copies[id].position.y);
      assertEquals(original.rotation, copies[id].rotation);
    }
    assertEquals(query(source, 0).ys[0], query(copy, 0).ys[0]);
    assertEquals(40, copyEvents.fired[0]);
    assertEquals(40, events.fired[0]);
  }

  @Test
  public void aBodyDriverHoldsItsBodysMotionWhileActive() {
    ContactPool pool = world(SHAPES + "2 1 " + body(0, 0, 0, false));
    Body ball = bodyOf(pool, 0);
    BodyDriver driver = new BodyDriver(ball, 40960, -40960, 1 << 24);
    pool.addJoint(driver);
    run(pool, 20);
    assertEquals(-ball.position.x, ball.position.y);
    assertEquals(1 << 24, ball.spin);
    driver.setActive(false);
    run(pool, 20);
    assertEquals(-40960 + 20 * 20400, ball.velocity.y);
  }

  @Test
  public void aPinnedBikeStandsStillOnFlatTrack() {
    // The bike of bikebody.phy: two wheels pinned to a frame of mass 6, all movable.
    ContactPool pool = world("1 3 " + CIRCLE + "1 4 -65536 -40960 65536 -40960 65536 24576 -65536 24576 0 24576 2 1 0 0 40960 4096 0 "
        + "2 3 0 73728 81920 0 0 1 1 1 0 0 1 0 0 0 0 1 1 1 0 0 2 -73728 81920 0 0 1 1 1 0 0 "
        + "3 2 1 1 0 73728 81920 0 0 1 1 2 -73728 81920 0 0 6 1 -8192000 204800 8192000 204800 2 0 0 0 0");
    Body frame = bodyOf(pool, 1);
    for (int n = 0; n < 400; n++) {
      pool.solve();
      for (int wheel = 0; wheel < 3; wheel += 2) {
        Vec2 pin = new Vec2(frame.toWorld(new Vec2(wheel == 0 ? 73728 : -73728, 81920)));
        pin.subtract(bodyOf(pool, wheel).position);
        assertEquals(0, pin.length(), PX / 2);
      }
    }
    assertEquals(40 * PX, bodyOf(pool, 0).position.y, PX / 4);
    assertEquals(0, frame.position.x, PX);
  }

  @Test
  public void aBodyKeepsAtMostSevenContacts() {
    // A 60 px bar lies across twelve 5 px segments; its list of contacts still ends with null.
    StringBuilder track = new StringBuilder("6 12 ");
    for (int x = -30; x < 30; x += 5) {
      track.append(x * PX + " 204800 " + (x + 5) * PX + " 204800 2 ");
    }
    ContactPool pool = world("1 1 1 4 -122880 -40960 122880 -40960 122880 40960 -122880 40960 0 4096 0 2 1 "
        + body(0, 0, 40, false) + track + "0 0 0 0");
    run(pool, 5);
    assertEquals(12, pool.contactCount);
    Contact[] listed = ContactPool.collectContacts(bodyOf(pool, 0));
    assertNotNull(listed[6]);
    assertNull(listed[7]);
  }
}
