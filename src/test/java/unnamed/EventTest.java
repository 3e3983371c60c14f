package unnamed;

import static org.junit.Assert.*;
import static unnamed.Worlds.*;

import org.junit.Test;

public class EventTest {
  static final class Counter implements Listener {
    int[] fired = new int[16];

    public void onMatch(MatchTest test) {
      fired[test.getIndex()]++;
    }
  }

  @Test
  public void everyEventTypeFiresOnlyWhenItsConditionHolds() {
    // A box (ids 3 and 4) rests on the floor; two anchors 100 px apart hold a distance joint. Each
    // type comes twice, first with a condition that holds and then with one that does not; the
    // body tests look only at box shapes. Type 5 goes last: its check takes a contact from the
    // shared pool, which still holds the box's live track contact (see BodyPair.compact).
    String box = " 1024 0 255 1 255 ";
    ContactPool pool = world(SHAPES + "2 3 1 0 163840 0 0 1 1 0 3 4 0 1228800 0 0 1 0 0 0 0 0 0 1638400 0 0 1 0 0 0 0 0 "
        + "3 1 0 1 2 0 0 0 0 409600 5 16 "
        + "0" + box + "-40960 122880 40960 204800 0 0" + box + "-40960 204800 40960 245760 0 "
        + "1" + box + "0 0 0 0 0 1" + box + "1 1023 0 0 0 "
        + "2" + box + "3 3 0 0 0 2" + box + "4 4 0 0 0 "
        + "3" + box + "4 4 0 0 0 3" + box + "3 3 0 0 0 "
        + "4" + box + "0 0 1 0 0 4" + box + "1 0 0 0 0 "
        + "6" + box + "26353589 2048 0 0 0 6" + box + "-131767945 2048 0 0 0 "
        + "10 1024 0 255 255 0 405504 413696 0 0 0 10 1024 0 255 255 0 0 4096 0 0 0 "
        + "5" + box + "0 0 0 0 1 0 102400 0 1 0 1 0 0 0 0 5" + box + "0 0 0 0 1 0 -409600 0 1 0 1 0 0 0 0 " + FLOOR);
    Counter counter = new Counter();
    pool.setListener(counter);
    run(pool, 5);
    for (int n = 0; n < 16; n++) {
      assertEquals("test " + n, n % 2 == 0 ? 5 : 0, counter.fired[n]);
    }
  }

  @Test
  public void anOrderedTestFiresOncePerEntry() {
    // One box stays in the region; the other is driven out along x at 200 px/s and back in. A rod
    // between them is within 10 px exactly while the moving box is in the region.
    ContactPool pool = world(SHAPES + "2 2 " + body(1, 0, 0, true) + body(1, 0, 0, true)
        + "3 1 0 0 1 0 0 0 0 0 4 1 2 0 0 409600 0 819200 1 0 0 5 3 "
        + "0 1024 1 255 255 255 -40960 -40960 40960 40960 0 0 1024 0 255 255 255 -40960 -40960 40960 40960 0 "
        + "10 1024 1 255 255 0 0 40960 0 0 0");
    Counter counter = new Counter();
    pool.setListener(counter);
    boolean[] inside = new boolean[2];
    int entries = 0, stays = 0;
    for (int n = 0; n < 25; n++) {
      pool.solve();
      for (int id = 0; id < 2; id++) {
        boolean now = Math.abs(bodyOf(pool, id).position.x) <= 40960;
        entries += now && !inside[id] ? 1 : 0;
        stays += now ? 1 : 0;
        inside[id] = now;
      }
    }
    assertEquals(3, entries);
    assertEquals(entries, counter.fired[0]);
    assertEquals(stays, counter.fired[1]);
    assertEquals(entries - 1, counter.fired[2]);
  }
}
