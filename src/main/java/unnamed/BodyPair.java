/*
 * Holds a set of line segments sorted by left x and sweeps bodies against them to produce
 * contacts. addSegment, also used by read, stores each segment with its smaller-x endpoint first
 * and keeps the three parallel arrays sorted. After reset, collectHits is called once per body: it
 * advances a cursor through that order, keeps an active list of segments whose x span can still
 * reach later bodies, solves each active segment whose y span overlaps the body, and appends the
 * resulting contacts to the pool. A separate event list holds contacts that findEvent looks up and
 * compact prunes.
 */
package unnamed;

public final class BodyPair {
  private Body body;
  private Polygon polygon;
  protected int count;
  protected Vec2[] starts;
  protected Vec2[] ends;
  protected short[] dirs;
  /**
   * Next segment in sorted order not yet offered to the sweep; only reset moves it back to zero.
   */
  private int cursor;
  /**
   * Segment indices taking part in the sweep; -1 marks a hole, and liveCount counts the non-hole
   * entries among the first activeCount slots.
   */
  private int[] active;
  private int activeCount;
  private int liveCount;
  private int eventCount;
  private Contact[] events;

  public BodyPair() {
    this.count = 0;
    this.starts = new Vec2[128];
    this.ends = new Vec2[128];
    this.dirs = new short[128];
    this.cursor = 0;
    this.active = new int[32];
    this.activeCount = 0;
    this.liveCount = 0;
    this.eventCount = 0;
    this.events = new Contact[32];
    // Starts with an empty shape and a body built on it, so getBody and getPolygon return non-null
    // values before read replaces them.
    this.polygon = new Polygon(new Vec2[0]);
    this.body = new Body(0, 0, this.polygon, false);
  }

  public static BodyPair read(Reader reader) {
    BodyPair result = new BodyPair();
    int segmentCount = reader.readCount();
    for (int i = 0; i < segmentCount; i++) {
      // Each segment goes through addSegment, so the stored order is by left x whatever order the
      // stream uses.
      result.addSegment(reader.readVector(), reader.readVector(), (short) reader.readInt());
    }
    result.polygon = Polygon.read(reader, null);
    result.body = new Body(0, 0, result.polygon, false);
    return result;
  }

  public final void addSegment(Vec2 segA, Vec2 segB, short facing) {
    // On equal x, segB is taken as the left endpoint; the swap test below uses <= so that this
    // tie also counts as a swap.
    Vec2 left = (segA.x < segB.x) ? segA : segB;
    Vec2 right = (segA.x < segB.x) ? segB : segA;
    // Swapping the endpoints flips the facing side.
    boolean swapped = (segB.x <= segA.x) & (facing != 0);
    if (swapped) {
      // Facing 2 becomes 1 and any other nonzero value becomes 2; a facing of 0 is never changed.
      facing = (facing == 2) ? (short) 1 : (short) 2;
    }
    // Each grow call receives the current count, and the new segment is written at that index.
    this.starts = ContactPool.growVecArray(this.starts, this.count);
    this.ends = ContactPool.growVecArray(this.ends, this.count);
    this.dirs = ContactPool.growShortArray(this.dirs, this.count);
    this.starts[this.count] = left;
    this.ends[this.count] = right;
    this.dirs[this.count] = facing;
    this.count++;
    // Insertion sort keeps the segments ordered by their left x.
    for (int idx = 1; idx < this.count; idx++) {
      Vec2 tmpStart = this.starts[idx];
      Vec2 tmpEnd = this.ends[idx];
      short tmpFacing = this.dirs[idx];
      int j = idx - 1;
      // Only the new last element can be out of place, since the prefix was already sorted; the
      // strict > keeps equal left x in insertion order. For example, starts at x 0, 5, 9 plus a
      // new 3 end as 0, 3, 5, 9.
      while ((j >= 0) && (this.starts[j].x > tmpStart.x)) {
        this.starts[j + 1] = this.starts[j];
        this.ends[j + 1] = this.ends[j];
        this.dirs[j + 1] = this.dirs[j];
        j--;
      }
      this.starts[j + 1] = tmpStart;
      this.ends[j + 1] = tmpEnd;
      this.dirs[j + 1] = tmpFacing;
    }
  }

  /**
   * Prepares a new sweep: segment order is kept, the cursor rewinds and the active list is
   * replaced, so every segment can be offered again.
   */
  protected final void reset() {
    this.cursor = 0;
    this.active = new int[32];
    this.activeCount = 0;
    this.liveCount = 0;
  }

  /**
   * Bodies whose flags share any bit with the pair's own body are skipped. Because the cursor only
   * moves forward until reset, a segment passed over for one body is never offered to a later body
   * in the same sweep.
   */
  protected final void collectHits(ContactPool pool, Body body) {
    if (!body.active) {
      return;
    }
    if ((body.collisionMask & this.body.collisionMask) != 0) {
      return;
    }
    // Drop active segments that end left of the body.
    for (int k = 0; k < this.activeCount; k++) {
      if ((this.active[k] != -1) && (this.ends[this.active[k]].x < body.minX)) {
        this.liveCount--;
        this.active[k] = -1;
      }
    }
    // freeIdx is not reset between segments: the holes before it have already been filled, so the
    // search for a free slot resumes where it stopped.
    int freeIdx = 0;
    // Add segments that start before the body's right edge.
    while (this.cursor < this.count && (this.starts[this.cursor].x < body.maxX)) {
      // A segment that ends left of this body is skipped for good without taking an active slot.
      if (this.ends[this.cursor].x < body.minX) {
        this.cursor++;
        continue;
      }
      boolean needNew = true;
      for (; freeIdx < this.activeCount; freeIdx++) {
        if (this.active[freeIdx] == -1) {
          this.active[freeIdx] = this.cursor;
          this.liveCount++;
          needNew = false;
          break;
        }
      }
      if (needNew) {
        this.active = ContactPool.growIntArray(this.active, this.activeCount);
        this.active[this.activeCount++] = this.cursor;
        this.liveCount++;
      }
      // Compacts once more than half of the slots are holes, for example nine slots holding four
      // live indices.
      if (this.activeCount > (this.liveCount << 1)) {
        this.activeCount = ContactPool.compactIntArray(this.active, this.activeCount);
      }
      this.cursor++;
    }
    for (int a = 0; a < this.activeCount; a++) {
      // Skips holes and segments whose y range, taken from either endpoint, misses the body's minY
      // to maxY.
      if ((this.active[a] < 0) || (body.minY > Math.max(this.ends[this.active[a]].y, this.starts[this.active[a]].y))
          || (Math.min(this.starts[this.active[a]].y, this.ends[this.active[a]].y) > body.maxY)) {
        continue;
      }
      int segment = this.active[a];
      // Compound shapes are solved child by child, so each child can yield its own contact; a null
      // result adds nothing.
      if (body.shape instanceof CompoundShape) {
        int children = ((CompoundShape) body.shape).childCount();
        for (int c = 0; c < children; c++) {
          Contact contact = ContactSolver.solvePairAt(body, c, this, segment);
          if (contact != null) {
            pool.contacts =
                ContactPool.growContactArray(pool.contacts, pool.contactCount);
            pool.contacts[pool.contactCount] = contact;
            pool.contactCount++;
          }
        }
      } else {
        Contact contact = ContactSolver.solvePair(body, this, segment);
        if (contact != null) {
          pool.contacts =
              ContactPool.growContactArray(pool.contacts, pool.contactCount);
          pool.contacts[pool.contactCount] = contact;
          pool.contactCount++;
        }
      }
    }
  }

  protected final void compact() {
    // Hand finished contacts back to the shared pool.
    for (int k = 0; k < this.eventCount; k++) {
      // Every non-null entry not yet flagged pooled is removed and goes into the shared pool only
      // while that pool has room; entries already flagged pooled stay.
      if ((this.events[k] != null) && !this.events[k].pooled) {
        if (ContactPool.instanceCount < ContactPool.sharedContacts.length) {
          ContactPool.sharedContacts[ContactPool.instanceCount++] =
              this.events[k];
          this.events[k].pooled = true;
        }
        this.events[k] = null;
      }
    }
    // Move the remaining contacts to the front of the array.
    // Two pointers move entries from the back into holes at the front while result tracks the new
    // length. For example, A, null, B, null becomes A, B with eventCount 2.
    int result = this.eventCount;
    int low = 0;
    int high = this.eventCount - 1;
    while (low < high) {
      while ((this.events[low] != null) && (low < high)) {
        low++;
      }
      while ((this.events[high] == null) && (low < high)) {
        high--;
      }
      if (low < high) {
        this.events[low] = this.events[high];
        this.events[high] = null;
        low++;
        result = high;
        high--;
      }
    }
    // Trims trailing holes, which also covers the case where no entry was moved.
    while (result > 0 && (this.events[result - 1] == null)) {
      result--;
    }
    this.eventCount = result;
  }

  protected final void addEvent(Contact entry) {
    this.events = ContactPool.growContactArray(this.events, this.eventCount);
    this.events[this.eventCount] = entry;
    this.eventCount++;
  }

  public final void getEndpoints(Vec2[] out, Contact contact) {
    // A contact stores the segment index on the side where this pair's body sits, so the index is
    // read from indexA or indexB accordingly.
    int segment = (contact.bodyA == this.body) ? contact.indexA : contact.indexB;
    out[0] = this.starts[segment];
    out[1] = this.ends[segment];
  }

  protected final Contact findEvent(Body body, int child, int segment) {
    // Matches either orientation: body as bodyA with child in indexA and segment in indexB, or
    // body as bodyB with the two indices swapped. Returns the first match, or null if there is
    // none.
    for (int i = 0; i < this.eventCount; i++) {
      Contact c;
      if (((c = this.events[i]) != null)
          && (((c.bodyA == body) && (child == c.indexA) && (segment == c.indexB))
              || (c.bodyB == body) && (child == c.indexB) && (segment == c.indexA))) {
        return this.events[i];
      }
    }
    return null;
  }

  public final void filterBy(Query query) {
    // first is kept across segments. A query entry skipped because a segment's start x exceeds both
    // of its bounds is also exceeded by every later segment, since the starts are sorted.
    int first = 0;
    for (int i = 0; i < this.count; i++) {
      while ((first < query.count)
          && ((query.weights[first] <= 0)
              || ((this.starts[i].x > query.xs[first])
                  && (this.starts[i].x > query.nextXs[first])))) {
        first++;
      }
      int point = first;
      // From first onward, each entry with positive weight is clipped against segment i, and a
      // non-null result is added as a hit for that entry; the scan stops at the first
      // positive-weight entry whose bounds are both at or above the segment's end x.
      while ((point < query.count)
          && ((query.weights[point] <= 0)
              || ((this.ends[i].x > query.xs[point]) || (this.ends[i].x > query.nextXs[point])))) {
        Vec2 result;
        if ((query.weights[point] > 0)
            && ((result = ContactSolver.clipEdge(this, i, query.xs[point], query.ys[point], query.nextXs[point], query.nextYs[point])) != null)) {
          query.addHit(result, point);
        }
        point++;
      }
    }
  }

  public final Body getBody() {
    return this.body;
  }

  public final Polygon getPolygon() {
    return this.polygon;
  }

  public final int getCount() {
    return this.count;
  }

  public final Vec2 getStart(int i) {
    return this.starts[i];
  }

  public final Vec2 getEnd(int i) {
    return this.ends[i];
  }
}
