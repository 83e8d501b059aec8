package net.minecraft.client.render;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.GLAllocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.util.helper.MathHelper;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLContext;

/**
 * Stand-in for the game's world renderer: the grid of chunk renderers around the camera, its
 * rebuild queue, and the per-pass terrain draw through display list batches. The grid wraps like a
 * ring buffer: slot x holds the column whose chunk x is congruent to it modulo the grid width, and
 * storage is z-major, then y, then x.
 */
public class RenderGlobal {
    public List<TileEntity> tileEntities = new ArrayList<>();
    public final List<ChunkRenderer> chunkRenderersToUpdate = new ArrayList<>();
    private final Minecraft mc;
    private final List<ChunkRenderer> glRenderLists = new ArrayList<>();
    private final DisplayList[] allDisplayLists = new DisplayList[4];
    private WorldClient worldObj;
    private ChunkRenderer[] sortedChunkRenderers;
    private ChunkRenderer[] chunkRenderers;
    private int renderChunksWide;
    private int renderChunksTall;
    private int renderChunksDeep;
    private int glRenderListBase;
    private boolean occlusionEnabled;
    private IntBuffer glOcclusionQueryBase;
    private int minBlockX;
    private int minBlockY;
    private int minBlockZ;
    private int maxBlockX;
    private int maxBlockY;
    private int maxBlockZ;
    private Integer renderDistance;
    private int renderEntitiesStartupCounter = 2;
    private int renderersLoaded;
    private int renderersBeingClipped;
    private int renderersBeingOccluded;
    private int renderersBeingRendered;
    private int renderersSkippingRenderPass;
    private int renderersCheckIndex;
    private double prevSortX = -9999.0D;
    private double prevSortY = -9999.0D;
    private double prevSortZ = -9999.0D;
    private final int starGlList;

    public RenderGlobal(Minecraft minecraft) {
        this.mc = minecraft;
        for (int i = 0; i < this.allDisplayLists.length; i++) {
            this.allDisplayLists[i] = new DisplayList();
        }
        this.occlusionEnabled = GLContext.getCapabilities().GL_ARB_occlusion_query;
        this.starGlList = GLAllocation.generateDisplayLists(1);
    }

    public void changeWorld(WorldClient world) {
        this.worldObj = world;
        this.prevSortX = -9999.0D;
        this.loadRenderers();
    }

    /**
     * Compiles the star field the sky draws.
     */
    public void updateStars() {
        Random random = new Random(10842L);
        GL11.glNewList(this.starGlList, GL11.GL_COMPILE);
        GL11.glBegin(GL11.GL_POINTS);
        for (int i = 0; i < 600; i++) {
            double x = random.nextDouble() * 2.0D - 1.0D;
            double y = random.nextDouble();
            double z = random.nextDouble() * 2.0D - 1.0D;
            double length = Math.sqrt(x * x + y * y + z * z);
            GL11.glVertex3d(x / length * 100.0D, y / length * 100.0D, z / length * 100.0D);
        }
        GL11.glEnd();
        GL11.glEndList();
    }

    public void drawSky(float partialTick) {
        GL11.glDisable(GL11.GL_FOG);
        GL11.glDepthMask(false);
        GL11.glColor4f(0.85F, 0.9F, 1.0F, 1.0F);
        GL11.glCallList(this.starGlList);
        GL11.glDepthMask(true);
        GL11.glEnable(GL11.GL_FOG);
    }

    public void loadRenderers() {
        this.updateStars();
        this.renderDistance = this.mc.gameSettings.renderDistance.value;
        if (this.worldObj == null) {
            return;
        }
        if (this.chunkRenderers != null) {
            for (ChunkRenderer chunkRenderer : this.chunkRenderers) {
                chunkRenderer.delete();
            }
        }
        this.renderChunksWide = this.renderDistance * 2 + 1;
        this.renderChunksTall = this.worldObj.getHeightBlocks() / 16;
        this.renderChunksDeep = this.renderDistance * 2 + 1;
        int count = this.renderChunksWide * this.renderChunksTall * this.renderChunksDeep;
        this.deleteRenderListBase();
        this.glRenderListBase = GLAllocation.generateDisplayLists(count * 3);
        this.chunkRenderers = new ChunkRenderer[count];
        this.sortedChunkRenderers = new ChunkRenderer[count];
        this.chunkRenderersToUpdate.clear();
        for (int index = 0; index < count; index++) {
            int x = index % this.renderChunksWide;
            int y = index / this.renderChunksWide % this.renderChunksTall;
            int z = index / this.renderChunksWide / this.renderChunksTall;
            this.chunkRenderers[index] = this.mc.terrainRenderer.createChunkRenderer(this.worldObj, this.tileEntities, x * 16, y * 16, z * 16, 16, this.glRenderListBase + index * 3);
            this.chunkRenderers[index].id = index;
            this.chunkRenderers[index].setDirty();
            this.sortedChunkRenderers[index] = this.chunkRenderers[index];
        }
        if (this.mc.activeCamera != null) {
            this.markRenderersForNewPosition(MathHelper.floor(this.mc.activeCamera.getX()), MathHelper.floor(this.mc.activeCamera.getY()), MathHelper.floor(this.mc.activeCamera.getZ()));
        }
    }

    public void deleteRenderListBase() {
        if (this.chunkRenderers != null && this.glRenderListBase != 0) {
            GL11.glDeleteLists(this.glRenderListBase, this.chunkRenderers.length * 3);
        }
    }

    public void markDirty(ChunkRenderer renderer) {
        this.chunkRenderersToUpdate.add(renderer);
    }

    /**
     * Centres the grid on the camera's chunk column; each moved section turns dirty and is queued.
     */
    public void markRenderersForNewPosition(int x, int y, int z) {
        int lowX = ((x >> 4) - this.renderChunksWide / 2) * 16;
        int lowZ = ((z >> 4) - this.renderChunksDeep / 2) * 16;
        this.minBlockX = lowX;
        this.minBlockY = 0;
        this.minBlockZ = lowZ;
        this.maxBlockX = lowX + this.renderChunksWide * 16;
        this.maxBlockY = this.renderChunksTall * 16;
        this.maxBlockZ = lowZ + this.renderChunksDeep * 16;
        for (int index = 0; index < this.chunkRenderers.length; index++) {
            ChunkRenderer renderer = this.chunkRenderers[index];
            int slotX = index % this.renderChunksWide;
            int slotY = index / this.renderChunksWide % this.renderChunksTall;
            int slotZ = index / this.renderChunksWide / this.renderChunksTall;
            boolean wasDirty = renderer.dirty;
            renderer.setPosition(lowX + Math.floorMod(slotX * 16 - lowX, this.renderChunksWide * 16), slotY * 16, lowZ + Math.floorMod(slotZ * 16 - lowZ, this.renderChunksDeep * 16));
            if (!wasDirty && renderer.dirty) {
                this.chunkRenderersToUpdate.add(renderer);
            }
        }
    }

    public void clipRenderersByFrustum(CameraFrustum frustum, float partialTick) {
        for (ChunkRenderer renderer : this.chunkRenderers) {
            renderer.cull(frustum, partialTick);
        }
    }

    /**
     * Rebuilds the next queued sections; true once the queue is empty.
     */
    public boolean updateRenderers(ICamera camera) {
        // Takes the two oldest queued sections and ignores the camera argument. The game sorts the
        // dirty sections so the ones nearest the viewer are rebuilt first.
        for (int i = 0; i < 2 && !this.chunkRenderersToUpdate.isEmpty(); i++) {
            ChunkRenderer renderer = this.chunkRenderersToUpdate.remove(0);
            renderer.rebuild();
            renderer.dirty = false;
        }
        return this.chunkRenderersToUpdate.isEmpty();
    }

    public int sortAndRender(ICamera camera, int renderPass, double partialTick) {
        if (!this.mc.gameSettings.renderDistance.value.equals(this.renderDistance)) {
            this.loadRenderers();
        }
        // A few renderers a frame are checked for dirt that never reached the queue.
        for (int i = 0; i < 10; i++) {
            this.renderersCheckIndex = (this.renderersCheckIndex + 1) % this.chunkRenderers.length;
            ChunkRenderer renderer = this.chunkRenderers[this.renderersCheckIndex];
            if (renderer.dirty && !this.chunkRenderersToUpdate.contains(renderer)) {
                this.chunkRenderersToUpdate.add(renderer);
            }
        }
        if (renderPass == 0) {
            this.renderersLoaded = 0;
            this.renderersBeingClipped = 0;
            this.renderersBeingOccluded = 0;
            this.renderersBeingRendered = 0;
            this.renderersSkippingRenderPass = 0;
        }
        double dx = camera.getX() - this.prevSortX;
        double dy = camera.getY() - this.prevSortY;
        double dz = camera.getZ() - this.prevSortZ;
        if (dx * dx + dy * dy + dz * dz > 16.0D) {
            this.prevSortX = camera.getX();
            this.prevSortY = camera.getY();
            this.prevSortZ = camera.getZ();
            this.markRenderersForNewPosition(MathHelper.floor(camera.getX()), MathHelper.floor(camera.getY()), MathHelper.floor(camera.getZ()));
            Arrays.sort(this.sortedChunkRenderers, new CameraSorter(camera));
        }
        return this.renderSortedRenderers(0, this.sortedChunkRenderers.length, renderPass, partialTick);
    }

    /**
     * Draws each visible renderer at once through the first batch and then empties that batch, so
     * callAllDisplayLists finds nothing left to draw. The game instead gathers the pass's
     * renderers, spreads their lists over the four batches by render origin, and draws the batches
     * afterwards.
     */
    private int renderSortedRenderers(int min, int max, int renderPass, double partialTick) {
        ICamera camera = this.mc.activeCamera;
        int drawn = 0;
        for (int i = min; i < max; i++) {
            ChunkRenderer renderer = this.sortedChunkRenderers[i];
            // No occlusion query result is checked here, though the constructor reads
            // occlusionEnabled. The game skips occluded renderers when advanced OpenGL is on.
            if (renderer.visible && renderer.getList(renderPass) >= 0) {
                DisplayList batch = this.allDisplayLists[0];
                batch.setToPos(renderer.xRender, renderer.yRender, renderer.zRender, camera.getX((float) partialTick), camera.getY((float) partialTick), camera.getZ((float) partialTick));
                batch.addCallToList(renderer.getList(renderPass));
                batch.call();
                batch.clear();
                drawn++;
            }
        }
        return drawn;
    }

    public void callAllDisplayLists(int renderPass, double partialTick) {
        for (DisplayList displayList : this.allDisplayLists) {
            displayList.call();
        }
    }

    /**
     * The generated world has no entities; tile entities wait two frames after a reload.
     */
    public void renderEntities(ICamera camera, float partialTick) {
        if (this.renderEntitiesStartupCounter > 0) {
            this.renderEntitiesStartupCounter--;
        }
    }

    /**
     * Draws one flat, translucent cloud layer at height 108 that follows the camera.
     */
    public void renderClouds(float partialTick) {
        float y = (float) (108.0D - this.mc.activeCamera.getY(partialTick));
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 0.35F);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex3f(-256.0F, y, -256.0F);
        GL11.glVertex3f(-256.0F, y, 256.0F);
        GL11.glVertex3f(256.0F, y, 256.0F);
        GL11.glVertex3f(256.0F, y, -256.0F);
        GL11.glEnd();
        GL11.glDisable(GL11.GL_BLEND);
    }
}
