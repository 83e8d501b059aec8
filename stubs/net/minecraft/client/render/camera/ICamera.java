package net.minecraft.client.render.camera;

import net.minecraft.core.util.phys.Vec3;

/**
 * Stand-in for the game's camera: its position now and between ticks, and where it looks.
 */
public interface ICamera {
    double getX();

    double getY();

    double getZ();

    double getX(float partialTick);

    double getY(float partialTick);

    double getZ(float partialTick);

    float getYaw(float partialTick);

    float getPitch(float partialTick);

    Vec3 getViewVector(float partialTick);
}
