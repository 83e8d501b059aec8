package net.minecraft.client.render;

import java.nio.IntBuffer;

import net.minecraft.client.GLAllocation;

import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game's batch of chunk display lists that share one render origin, drawn
 * translated from that origin to the camera.
 */
public class DisplayList {
    private final IntBuffer lists = GLAllocation.createDirectIntBuffer(65536);
    private boolean set;
    private int x;
    private int y;
    private int z;
    private double cameraX;
    private double cameraY;
    private double cameraZ;

    public void setToPos(int x, int y, int z, double cameraX, double cameraY, double cameraZ) {
        this.set = true;
        this.lists.clear();
        this.x = x;
        this.y = y;
        this.z = z;
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.cameraZ = cameraZ;
    }

    public boolean isSetToPos(int x, int y, int z) {
        return this.set && x == this.x && y == this.y && z == this.z;
    }

    public void addCallToList(int list) {
        this.lists.put(list);
    }

    public void call() {
        if (!this.set || this.lists.position() == 0) {
            return;
        }
        IntBuffer calls = this.lists.duplicate();
        calls.flip();
        GL11.glPushMatrix();
        GL11.glTranslatef((float) (this.x - this.cameraX), (float) (this.y - this.cameraY), (float) (this.z - this.cameraZ));
        GL11.glCallLists(calls);
        GL11.glPopMatrix();
    }

    public void clear() {
        this.set = false;
        this.lists.clear();
    }
}
