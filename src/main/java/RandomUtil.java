import java.util.Random;

public final class RandomUtil {
    private static final Random random = new Random();

    /** Returns a value from min to max, both ends included. */
    public static int range(int min, int max) {
        // Example: range(3, 5) calls next(3) and gives 3, 4 or 5. max below min makes n 0 or less,
        // which nextInt rejects.
        return min + next(max - min + 1);
    }

    /** Returns a value from 0 to n-1. */
    public static int next(int n) {
        return random.nextInt(n);
    }
}
