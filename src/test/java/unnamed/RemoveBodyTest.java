package unnamed;

import static org.junit.Assert.*;
import static unnamed.Worlds.*;

import java.util.Vector;
import org.junit.Test;

public class RemoveBodyTest {
  @Test
  public void removeBodyDropsItsJointsContactsAttachmentsAndQueries() {
    // Body 0 rests on the floor, hangs on body 1 and stands on its own site, attached first and
    // last; body 2 keeps a joint to body 1 and a site of its own.
    ContactPool pool = world(SHAPES + "2 3 " + body(1, 0, 40, false) + SolveTest.ANCHOR + body(1, 100, 40, true)
        + "3 2 0 0 1 0 0 0 0 163840 0 1 2 0 0 0 0 409600 4 2 1 0 163840 0 1 409600 163840 0 3 0 0 1 2 0 0 "
        + FLOOR + "8 1 0 1 0 0 0 0 5");
    Body gone = bodyOf(pool, 0), kept = bodyOf(pool, 2);
    pool.addJoint(new BodyDriver(gone, 0, 0, 0));
    run(pool, 2);
    assertTrue(pool.contactCount > 0 && pool.contacts[0].involves(gone));

    pool.removeBody(gone);
    assertEquals(2, pool.getBodyCount());
    assertNull(bodyOf(pool, 0));
    assertEquals(1, pool.jointCount);
    assertTrue(pool.joints[0].involves(kept));
    assertEquals(1, pool.attachmentCount);
    assertSame(kept, pool.attachedBodies[0]);
    assertEquals(1, pool.attachedSiteIndex[0]);
    for (int n = 0; n < pool.contactCount; n++) {
      assertFalse(pool.contacts[n].involves(gone));
    }
    assertEquals(0, ((Vector) field(pool, "limitQueries")).size());
    run(pool, 2);
    assertEquals(100 * PX, kept.position.x);
  }
}
