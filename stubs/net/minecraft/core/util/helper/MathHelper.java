package net.minecraft.core.util.helper;

/**
 * Stand-in for the game's math helpers.
 */
public final class MathHelper {
    private MathHelper() {
    }

    public static int floor(double value) {
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }
}
