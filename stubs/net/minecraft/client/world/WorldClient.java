package net.minecraft.client.world;

import java.util.Random;

/**
 * Stand-in for the game's client world: a generated height map 256 blocks tall, rolling hills from
 * a few seeded waves, with water up to the sea level.
 */
public class WorldClient {
    public static final int SEA_LEVEL = 64;
    private final double[] phases = new double[6];

    public WorldClient(long seed) {
        Random random = new Random(seed);
        for (int i = 0; i < this.phases.length; i++) {
            this.phases[i] = random.nextDouble() * Math.PI * 2.0D;
        }
    }

    public int getHeightBlocks() {
        return 256;
    }

    /**
     * Returns the height just above the topmost solid block of the column.
     */
    public int getHeightValue(int x, int z) {
        // Computed from the seed for any column, where the game reads the height map of a loaded
        // chunk.
        double height = 66.0D
                + 18.0D * Math.sin(x * 0.021D + this.phases[0]) * Math.cos(z * 0.017D + this.phases[1])
                + 7.0D * Math.sin(x * 0.063D + z * 0.041D + this.phases[2])
                + 3.0D * Math.sin(z * 0.13D + this.phases[3]) * Math.sin(x * 0.11D + this.phases[4]);
        return (int) Math.floor(height);
    }
}
