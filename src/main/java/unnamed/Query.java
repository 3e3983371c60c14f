/*
 * A set of points that fall under the pool's gravity, are stopped where they would enter a body
 * or cross a track segment, and age away. For each point, lows and maskA hold where it is (x and
 * y), highs and maskB where it will be after the coming step, and weights the steps it has left;
 * a point whose weight reaches zero is passed over. The pool's sweeps find every hit only when
 * the points are ordered by x. A query may belong to a body, and is dropped with it.
 */
package unnamed;

public final class Query {
  boolean enabled = true;
  int count;
  int[] weights;
  int[] lows;
  int[] maskA;
  int[] highs;
  int[] maskB;
  private int[] speedX;
  private int[] speedY;
  private Body body;

  private Query(int count, Body body) {
    this.count = count;
    this.body = body;
    this.weights = new int[count];
    this.lows = new int[count];
    this.maskA = new int[count];
    this.highs = new int[count];
    this.maskB = new int[count];
    this.speedX = new int[count];
    this.speedY = new int[count];
  }

  /**
   * Reads the index of the body the query belongs to (-1 for none), the number of points and,
   * for each point, its place, its velocity and the steps it lasts.
   */
  public static Query read(Reader reader, ContactPool pool, Provider provider) {
    int owner = reader.readInt();
    Query q = new Query(reader.readCount(), owner < 0 ? null : pool.findBodyById(owner));
    for (int i = 0; i < q.count; i++) {
      q.lows[i] = reader.readFixed();
      q.maskA[i] = reader.readFixed();
      q.speedX[i] = reader.readFixed();
      q.speedY[i] = reader.readFixed();
      q.weights[i] = reader.readInt();
      q.highs[i] = q.lows[i];
      q.maskB[i] = q.maskA[i];
    }
    return q;
  }

  public final Query copy(Body[] bodies) {
    Query q = new Query(this.count, this.body == null ? null : bodies[this.body.id]);
    q.enabled = this.enabled;
    System.arraycopy(this.weights, 0, q.weights, 0, this.count);
    System.arraycopy(this.lows, 0, q.lows, 0, this.count);
    System.arraycopy(this.maskA, 0, q.maskA, 0, this.count);
    System.arraycopy(this.highs, 0, q.highs, 0, this.count);
    System.arraycopy(this.maskB, 0, q.maskB, 0, this.count);
    System.arraycopy(this.speedX, 0, q.speedX, 0, this.count);
    System.arraycopy(this.speedY, 0, q.speedY, 0, this.count);
    return q;
  }

  public final Body getBody() {
    return this.body;
  }

  /**
   * Speeds up each live point by gravity over the step and sets where it will be after it.
   */
  final void applyGravity(Vec2 gravity, int scale) {
    for (int i = 0; i < this.count; i++) {
      if (this.weights[i] > 0) {
        this.speedX[i] += (int) ((long) gravity.x * scale >> 12);
        this.speedY[i] += (int) ((long) gravity.y * scale >> 12);
        this.highs[i] = this.lows[i] + (int) ((long) this.speedX[i] * scale >> 12);
        this.maskB[i] = this.maskA[i] + (int) ((long) this.speedY[i] * scale >> 12);
      }
    }
  }

  /**
   * A point that hits a body or the track stops where it is.
   */
  final void addHit(Vec2 hit, int i) {
    this.speedX[i] = 0;
    this.speedY[i] = 0;
    this.highs[i] = this.lows[i];
    this.maskB[i] = this.maskA[i];
  }

  /**
   * Moves each live point to where the step takes it, and ages it by one step.
   */
  final void update(int scale) {
    for (int i = 0; i < this.count; i++) {
      if (this.weights[i] > 0) {
        this.lows[i] = this.highs[i];
        this.maskA[i] = this.maskB[i];
        this.weights[i]--;
      }
    }
  }
}
