/*
 * A java.util.Random built through Random's no-argument constructor.
 */
package mivevan;

import java.util.Random;

final class GameRandom extends Random
{
    public GameRandom(final GameCanvas gameCanvas) {
    }
}
