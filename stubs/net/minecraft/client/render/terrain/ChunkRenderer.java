package net.minecraft.client.render.terrain;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.block.entity.TileEntity;

import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game's renderer of one 16-block section. It owns three display lists: the solid
 * pass, the translucent pass and a spare the game keeps for occlusion boxes. Geometry is compiled
 * relative to the render origin, which groups nearby sections into one translation.
 */
public class ChunkRenderer {
    public WorldClient world;
    public List<TileEntity> tileEntities;
    public int posX;
    public int posY;
    public int posZ;
    public int xRender;
    public int yRender;
    public int zRender;
    public final int size;
    public final boolean[] empty = {true, true};
    public boolean visible = true;
    public boolean occlusionVisible = true;
    public boolean occlusionQuerying;
    public int occlusionId;
    public boolean dirty;
    public int id;
    private final int listBase;
    private boolean compiled;

    public ChunkRenderer(WorldClient world, List<TileEntity> tileEntities, int x, int y, int z, int size, int listBase) {
        this.world = world;
        this.tileEntities = tileEntities;
        this.size = size;
        this.listBase = listBase;
        this.setPosition(x, y, z);
        // A new renderer is clean until the game marks it dirty.
        this.dirty = false;
    }

    /**
     * Moves the section; a moved section draws nothing until it is rebuilt.
     */
    public void setPosition(int x, int y, int z) {
        if (x == this.posX && y == this.posY && z == this.posZ) {
            return;
        }
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.xRender = x & ~127;
        this.yRender = 0;
        this.zRender = z & ~127;
        this.empty[0] = true;
        this.empty[1] = true;
        this.dirty = true;
    }

    public void setDirty() {
        if (!this.dirty) {
            this.dirty = true;
            Minecraft.getMinecraft().renderGlobal.markDirty(this);
        }
    }

    /**
     * Compiles a coloured top face for every column whose surface lies in this section (pass 0) and
     * a water face where the sea level does (pass 1).
     */
    public void rebuild() {
        // This stub compiles only flat column tops and water from the height map, where the game
        // tessellates every block of the section.
        for (int pass = 0; pass < 2; pass++) {
            boolean drew = false;
            GL11.glNewList(this.listBase + pass, GL11.GL_COMPILE);
            for (int dx = 0; dx < this.size; dx++) {
                for (int dz = 0; dz < this.size; dz++) {
                    int height = this.world.getHeightValue(this.posX + dx, this.posZ + dz);
                    int faceY = pass == 0 ? height : WorldClient.SEA_LEVEL;
                    if (faceY - 1 < this.posY || faceY - 1 >= this.posY + this.size || (pass == 1 && height >= WorldClient.SEA_LEVEL)) {
                        continue;
                    }
                    if (!drew) {
                        GL11.glBegin(GL11.GL_QUADS);
                        drew = true;
                    }
                    this.colour(pass, height, dx + dz);
                    float x = this.posX + dx - this.xRender;
                    float y = faceY - this.yRender;
                    float z = this.posZ + dz - this.zRender;
                    GL11.glVertex3f(x, y, z);
                    GL11.glVertex3f(x, y, z + 1.0F);
                    GL11.glVertex3f(x + 1.0F, y, z + 1.0F);
                    GL11.glVertex3f(x + 1.0F, y, z);
                }
            }
            if (drew) {
                GL11.glEnd();
            }
            GL11.glEndList();
            this.empty[pass] = !drew;
        }
        this.compiled = true;
    }

    private void colour(int pass, int height, int checker) {
        float shade = (checker & 1) == 0 ? 1.0F : 0.93F;
        if (pass == 1) {
            GL11.glColor4f(0.15F, 0.3F, 0.85F, 0.6F);
        } else if (height <= WorldClient.SEA_LEVEL + 1) {
            GL11.glColor4f(0.85F * shade, 0.8F * shade, 0.55F * shade, 1.0F);
        } else if (height < 84) {
            float light = 0.6F + (height - WorldClient.SEA_LEVEL) * 0.01F;
            GL11.glColor4f(0.25F * shade, light * shade, 0.2F * shade, 1.0F);
        } else {
            GL11.glColor4f(0.55F * shade, 0.55F * shade, 0.55F * shade, 1.0F);
        }
    }

    public int getList(int pass) {
        return this.empty[pass] ? -1 : this.listBase + pass;
    }

    public boolean isEmpty() {
        return this.empty[0] && this.empty[1];
    }

    public void cull(CameraFrustum frustum, float partialTick) {
        this.visible = frustum.isBoxInFrustum(this.posX, this.posY, this.posZ, this.posX + this.size, this.posY + this.size, this.posZ + this.size, partialTick);
    }

    public float distanceToCameraSquared(ICamera camera) {
        double dx = this.posX + this.size / 2.0D - camera.getX();
        double dy = this.posY + this.size / 2.0D - camera.getY();
        double dz = this.posZ + this.size / 2.0D - camera.getZ();
        return (float) (dx * dx + dy * dy + dz * dz);
    }

    /**
     * Drops the compiled geometry; the renderer draws nothing after this.
     */
    public void delete() {
        this.empty[0] = true;
        this.empty[1] = true;
        this.world = null;
    }
}
