/*
 * A set of points that fall under the pool's gravity, are stopped where they would enter a body
 * or cross a track segment, and age away. For each point, xs and ys hold where it is, nextXs
 * and nextYs where it will be after the coming step, and weights the steps it has left;
 * a point whose weight reaches zero is passed over. The pool's sweeps find every hit only when
 * the points are ordered by x. A query may belong to a body, and is dropped with it.
 */
package unnamed;

public final class Query {
  boolean enabled = true;
  int count;
  int[] weights;
  int[] xs;
  int[] ys;
  int[] nextXs;
  int[] nextYs;
  private int[] speedX;
  private int[] speedY;
  private Body body;

  private Query(int count, Body body) {
    this.count = count;
    this.body = body;
    this.weights = new int[count];
    this.xs = new int[count];
    this.ys = new int[count];
    this.nextXs = new int[count];
    this.nextYs = new int[count];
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
      q.xs[i] = reader.readFixed();
      q.ys[i] = reader.readFixed();
      q.speedX[i] = reader.readFixed();
      q.speedY[i] = reader.readFixed();
      q.weights[i] = reader.readInt();
      q.nextXs[i] = q.xs[i];
      q.nextYs[i] = q.ys[i];
    }
    return q;
  }

  public final Query copy(Body[] bodies) {
    Query q = new Query(this.count, this.body == null ? null : bodies[this.body.id]);
    q.enabled = this.enabled;
    System.arraycopy(this.weights, 0, q.weights, 0, this.count);
    System.arraycopy(this.xs, 0, q.xs, 0, this.count);
    System.arraycopy(this.ys, 0, q.ys, 0, this.count);
    System.arraycopy(this.nextXs, 0, q.nextXs, 0, this.count);
    System.arraycopy(this.nextYs, 0, q.nextYs, 0, this.count);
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
        this.nextXs[i] = this.xs[i] + (int) ((long) this.speedX[i] * scale >> 12);
        this.nextYs[i] = this.ys[i] + (int) ((long) this.speedY[i] * scale >> 12);
      }
    }
  }

  /**
   * A point that hits a body or the track stops where it is.
   */
  final void addHit(Vec2 hit, int i) {
    this.speedX[i] = 0;
    this.speedY[i] = 0;
    this.nextXs[i] = this.xs[i];
    this.nextYs[i] = this.ys[i];
  }

  /**
   * Moves each live point to where the step takes it, and ages it by one step.
   */
  final void update(int scale) {
    for (int i = 0; i < this.count; i++) {
      if (this.weights[i] > 0) {
        this.xs[i] = this.nextXs[i];
        this.ys[i] = this.nextYs[i];
        this.weights[i]--;
      }
    }
  }
}
