/*
 * Keeps a table of 256 non-negative random ints that next hands out in turn, going back to the
 * start after the last entry.
 */
package bomber;

import java.util.Random;

public class RandomNumbers {
    private RandomNumbers() {
    }

    public static Random rand = new Random();
    public static int numbers[] = new int[256];
    public final static int RANDOM_TAB_SIZE = 256;
    public static int counter = 0;

    static {
        randomize();
    }

    public static int next() {
        if (counter == RANDOM_TAB_SIZE) {
            counter = 0;
        }
        return numbers[counter++];
    }

    public static void randomize() {
        for (int i = 0; i < RANDOM_TAB_SIZE; i++) {
            // The unsigned shift clears the sign bit, so every entry is zero or positive.
            numbers[i] = rand.nextInt() >>> 1;
        }
    }
}
