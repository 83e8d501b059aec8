package net.minecraft.client.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game's frame renderer: sets up the camera, draws the world's phases in the
 * game's order, then the HUD and any open screen.
 */
public class WorldRenderer {
    private static final float[] SKY = {0.55F, 0.7F, 1.0F};
    public Minecraft mc;
    private final FloatBuffer fogColour = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public WorldRenderer(Minecraft minecraft) {
        this.mc = minecraft;
        this.fogColour.put(SKY).put(1.0F).flip();
    }

    /**
     * Runs once a tick.
     */
    public void updateRenderer() {
    }

    public void updateCameraAndRender(float partialTick) {
        GL11.glViewport(0, 0, Display.getWidth(), Display.getHeight());
        GL11.glClearColor(SKY[0], SKY[1], SKY[2], 1.0F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        if (this.mc.currentWorld != null && this.mc.activeCamera != null) {
            this.renderWorld(partialTick, 0L);
        }
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(0.0D, Display.getWidth(), Display.getHeight(), 0.0D, -1.0D, 1.0D);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_FOG);
        this.mc.hudIngame.renderGameOverlay(partialTick, this.mc.currentScreen != null, 0, 0);
        if (this.mc.currentScreen != null) {
            this.mc.currentScreen.render(0, 0, partialTick);
        }
    }

    /**
     * Draws the world. The stand-in rebuilds chunks once a frame and ignores the deadline the game
     * passes for extra rebuilds.
     */
    public void renderWorld(float partialTicks, long updateRenderersUntil) {
        ICamera camera = this.mc.activeCamera;
        RenderGlobal renderGlobal = this.mc.renderGlobal;
        float farPlane = this.mc.gameSettings.renderDistance.value * 16.0F * 1.5F;
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        double top = 0.05D * Math.tan(Math.toRadians(35.0D));
        double right = top * Display.getWidth() / Math.max(1, Display.getHeight());
        GL11.glFrustum(-right, right, -top, top, 0.05D, farPlane);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glRotatef(camera.getPitch(partialTicks), 1.0F, 0.0F, 0.0F);
        GL11.glRotatef(camera.getYaw(partialTicks) + 180.0F, 0.0F, 1.0F, 0.0F);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glFogi(GL11.GL_FOG_MODE, GL11.GL_LINEAR);
        GL11.glFogf(GL11.GL_FOG_START, farPlane * 0.4F);
        GL11.glFogf(GL11.GL_FOG_END, farPlane * 0.8F);
        GL11.glFog(GL11.GL_FOG_COLOR, this.fogColour);
        GL11.glEnable(GL11.GL_FOG);

        renderGlobal.drawSky(partialTicks);
        renderGlobal.clipRenderersByFrustum(new CameraFrustum(camera), partialTicks);
        renderGlobal.updateRenderers(camera);
        this.mc.terrainRenderer.renderSolidTerrain(partialTicks);
        renderGlobal.renderEntities(camera, partialTicks);
        this.mc.particleEngine.renderLitParticles(camera, partialTicks);
        this.mc.particleEngine.renderParticles(camera, partialTicks);
        this.mc.terrainRenderer.renderTranslucentTerrain(partialTicks);
        this.renderRainSnow(partialTicks);
        renderGlobal.renderClouds(partialTicks);
        GL11.glDisable(GL11.GL_FOG);
    }

    /**
     * The generated world's weather is always clear, so no rain or snow falls.
     */
    protected void renderRainSnow(float partialTick) {
    }
}
