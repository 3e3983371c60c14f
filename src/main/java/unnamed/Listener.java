/*
 * Told by the pool, after each step, about every event test that matched.
 */
package unnamed;

public interface Listener {
  void onMatch(MatchTest test);
}
