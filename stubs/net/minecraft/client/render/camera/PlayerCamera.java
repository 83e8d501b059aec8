package net.minecraft.client.render.camera;

import net.minecraft.core.util.phys.Vec3;

import org.lwjgl.input.Keyboard;

/**
 * Stand-in for the player's camera: flies with W/A/S/D, Space and Shift, and turns with the arrow
 * keys, once a tick. Yaw 0 looks toward +Z; positive pitch looks down.
 */
public class PlayerCamera implements ICamera {
    private static final double SPEED = 1.5D;
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch = 20.0F;
    private double prevX;
    private double prevY;
    private double prevZ;
    private float prevYaw;
    private float prevPitch;

    public PlayerCamera(double x, double y, double z) {
        this.setPosition(x, y, z);
    }

    /**
     * Moves the camera at once, with no movement to interpolate.
     */
    public void setPosition(double x, double y, double z) {
        this.x = this.prevX = x;
        this.y = this.prevY = y;
        this.z = this.prevZ = z;
        this.prevYaw = this.yaw;
        this.prevPitch = this.pitch;
    }

    public void tick(boolean readKeys) {
        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;
        this.prevYaw = this.yaw;
        this.prevPitch = this.pitch;
        if (!readKeys) {
            return;
        }
        this.yaw += (Keyboard.isKeyDown(Keyboard.KEY_RIGHT) ? 5.0F : 0.0F) - (Keyboard.isKeyDown(Keyboard.KEY_LEFT) ? 5.0F : 0.0F);
        this.pitch += (Keyboard.isKeyDown(Keyboard.KEY_DOWN) ? 5.0F : 0.0F) - (Keyboard.isKeyDown(Keyboard.KEY_UP) ? 5.0F : 0.0F);
        this.pitch = Math.max(-90.0F, Math.min(90.0F, this.pitch));
        double forward = (Keyboard.isKeyDown(Keyboard.KEY_W) ? 1.0D : 0.0D) - (Keyboard.isKeyDown(Keyboard.KEY_S) ? 1.0D : 0.0D);
        double strafe = (Keyboard.isKeyDown(Keyboard.KEY_A) ? 1.0D : 0.0D) - (Keyboard.isKeyDown(Keyboard.KEY_D) ? 1.0D : 0.0D);
        double yawRadians = Math.toRadians(this.yaw);
        this.x += (-Math.sin(yawRadians) * forward + Math.cos(yawRadians) * strafe) * SPEED;
        this.z += (Math.cos(yawRadians) * forward + Math.sin(yawRadians) * strafe) * SPEED;
        this.y += ((Keyboard.isKeyDown(Keyboard.KEY_SPACE) ? 1.0D : 0.0D) - (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ? 1.0D : 0.0D)) * SPEED;
    }

    @Override
    public double getX() {
        return this.x;
    }

    @Override
    public double getY() {
        return this.y;
    }

    @Override
    public double getZ() {
        return this.z;
    }

    @Override
    public double getX(float partialTick) {
        return this.prevX + (this.x - this.prevX) * partialTick;
    }

    @Override
    public double getY(float partialTick) {
        return this.prevY + (this.y - this.prevY) * partialTick;
    }

    @Override
    public double getZ(float partialTick) {
        return this.prevZ + (this.z - this.prevZ) * partialTick;
    }

    @Override
    public float getYaw(float partialTick) {
        return this.prevYaw + (this.yaw - this.prevYaw) * partialTick;
    }

    @Override
    public float getPitch(float partialTick) {
        return this.prevPitch + (this.pitch - this.prevPitch) * partialTick;
    }

    @Override
    public Vec3 getViewVector(float partialTick) {
        double yawRadians = Math.toRadians(this.getYaw(partialTick));
        double pitchRadians = Math.toRadians(this.getPitch(partialTick));
        double horizontal = Math.cos(pitchRadians);
        return new Vec3(-Math.sin(yawRadians) * horizontal, -Math.sin(pitchRadians), Math.cos(yawRadians) * horizontal);
    }
}
