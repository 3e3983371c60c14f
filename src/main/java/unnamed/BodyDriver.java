/*
 * Acts on one body once per step, as the pool prepares its joints: update is called with the
 * step's length (12 fraction bits of a second). While active, the driver holds the body's
 * velocity and spin at the values it was built with; subclasses add their own work to update.
 * A driver goes with its body when the body is removed.
 */
package unnamed;

public class BodyDriver extends Bounds {
  protected Body body;
  private int speedX;
  private int speedY;
  private int spin;
  private boolean active = true;

  public BodyDriver(Body body, int speedX, int speedY, int spin) {
    this.body = body;
    this.speedX = speedX;
    this.speedY = speedY;
    this.spin = spin;
  }

  public final void setActive(boolean on) {
    this.active = on;
  }

  public void update(long time) {
    if (this.active) {
      this.body.velocity.setCoords(this.speedX, this.speedY);
      this.body.spin = this.spin;
    }
  }

  final void prepare(long inverseStep) {
    update(16777216L / inverseStep);
  }

  final void solve(long inverseStep) {
  }

  public Bounds copy(Body[] bodies) {
    BodyDriver driver = new BodyDriver(bodies[this.body.id], this.speedX, this.speedY, this.spin);
    driver.active = this.active;
    return driver;
  }

  public final boolean involves(Body b) {
    return this.body == b;
  }
}
