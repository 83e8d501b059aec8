package net.minecraft.core.util.phys;

/**
 * Stand-in for the game's three-component vector.
 */
public class Vec3 {
    public double x;
    public double y;
    public double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
