/*
 * Maps an angle in 1/2^24 rad onto one of the STEPS entries of the turn table that Transform
 * holds. Angles outside one turn are wrapped first, so any sum of angles may be passed.
 */
package unnamed;

public final class Quantizer {
  /**
   * One full turn, 2 pi in 24 fraction bits.
   */
  public static final int TURN = 105414356;
  public static final int STEPS = 1024;

  private Quantizer() {
  }

  public static int quantize(int angle) {
    angle %= TURN;
    if (angle < 0) {
      angle += TURN;
    }
    // Rounds to the nearest step; the last half step wraps to index 0.
    return (int) ((((long) angle * STEPS << 1) / TURN + 1 >> 1) % STEPS);
  }
}
