/*
 * A rotation by one of the Quantizer's steps. The index is the step, so a body's transform
 * tells its angle in steps; apply turns a vector by that angle, with y growing downwards, so a
 * positive angle turns clockwise on the screen.
 */
package unnamed;

public final class Transform {
  private static final int[] sines = new int[Quantizer.STEPS];

  private int index;
  private int cos = 4096;
  private int sin = 0;

  static {
    for (int i = 0; i < Quantizer.STEPS; i++) {
      sines[i] = (int) Math.floor(Math.sin(2.0 * Math.PI * i / Quantizer.STEPS) * 4096.0 + 0.5);
    }
  }

  public final void setIndex(int index) {
    this.index = index;
    this.sin = sines[index];
    this.cos = sines[(index + Quantizer.STEPS / 4) % Quantizer.STEPS];
  }

  public final int getIndex() {
    return this.index;
  }

  /**
   * Writes the turned vector to out, which may be the same object as v.
   */
  public final void apply(Vec2 v, Vec2 out) {
    int x = (int) (((long) v.x * this.cos - (long) v.y * this.sin) >> 12);
    int y = (int) (((long) v.x * this.sin + (long) v.y * this.cos) >> 12);
    out.x = x;
    out.y = y;
  }
}
