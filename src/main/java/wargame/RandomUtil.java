/*
 * Static helpers over java.util.Random. setSeed reseeds the shared generator, which both nextInt
 * and nextIntInRange draw from.
 */
package wargame;

import java.util.Random;

/** Random numbers from one shared generator; nextIntWith draws from the caller's (seeded) one. */
public class RandomUtil {
    private static final Random random = new Random();

    public static void setSeed(long seed) {
        random.setSeed(seed);
    }

    /** Returns 0..n-1. */
    public static int nextInt(int n) {
        return random.nextInt(n);
    }

    /** Returns lo..hi inclusive. */
    public static int nextIntInRange(int lo, int hi) {
        return nextIntWith(random, lo, hi);
    }

    /** Returns lo..hi inclusive with one draw from r, so a seeded battle replays the same. */
    public static int nextIntWith(Random r, int lo, int hi) {
        // Example: lo 2, hi 5 gives nextInt(4), that is 0..3, plus 2, so 2..5. When lo equals hi
        // it always returns lo; hi below lo gives a bound of zero or less, which Random rejects
        // with IllegalArgumentException.
        return r.nextInt(hi - lo + 1) + lo;
    }
}
