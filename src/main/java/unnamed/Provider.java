/*
 * Extra data that a caller may hand to the readers along with a world file. This program hands
 * none.
 */
package unnamed;

public interface Provider {
  Provider copy();

  Provider create();
}
