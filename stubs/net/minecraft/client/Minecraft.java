/*
 * Holds the single client, which getMinecraft returns once it is constructed. startGame must run
 * before changeWorld, which uses renderGlobal. runFrame catches up on 50 ms ticks, at most ten per
 * call, and drops any backlog beyond that. It then passes the elapsed fraction of a tick, capped
 * at 1, to the world renderer: 130 ms behind runs two ticks and leaves 30 ms, a partial tick of
 * 0.6.
 */
package net.minecraft.client;

import java.io.File;
import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import net.minecraft.client.gui.Screen;
import net.minecraft.client.gui.hud.HudIngame;
import net.minecraft.client.gui.options.ScreenOptions;
import net.minecraft.client.gui.options.data.OptionsPages;
import net.minecraft.client.option.GameSettings;
import net.minecraft.client.render.OpenGLHelper;
import net.minecraft.client.render.ParticleEngine;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.WorldRenderer;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.camera.PlayerCamera;
import net.minecraft.client.render.terrain.TerrainRenderer;
import net.minecraft.client.render.terrain.TerrainRendererLegacy;
import net.minecraft.client.world.WorldClient;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLContext;

/**
 * Stand-in for the game's client: opens the window, loads the generated world around the player,
 * and runs the tick and frame loop. Escape opens the options screen; W/A/S/D, Space and Shift move
 * the camera and the arrow keys turn it.
 */
public class Minecraft {
    public static final Logger LOGGER = Logger.getLogger("Minecraft");
    private static final long TICK_NANOS = 50_000_000L;
    private static Minecraft theMinecraft;

    public final File gameDir;
    public GameSettings gameSettings;
    public RenderGlobal renderGlobal;
    public WorldRenderer worldRenderer;
    public ParticleEngine particleEngine;
    public TerrainRenderer terrainRenderer;
    public HudIngame hudIngame;
    public WorldClient currentWorld;
    public ICamera activeCamera;
    public Screen currentScreen;
    private long lastTickNanos;

    public Minecraft(File gameDir) {
        this.gameDir = gameDir;
        theMinecraft = this;
    }

    public static Minecraft getMinecraft() {
        return theMinecraft;
    }

    /**
     * Starts the game with the game directory named by the first argument.
     */
    public static void main(String[] args) throws LWJGLException {
        logTo(System.out);
        Minecraft minecraft = new Minecraft(new File(args.length > 0 ? args[0] : "run"));
        minecraft.startGame();
        minecraft.changeWorld(new WorldClient(20260101L));
        while (!Display.isCloseRequested()) {
            minecraft.runFrame();
        }
        Display.destroy();
        LOGGER.info("Stopping!");
    }

    /**
     * Sends the game log to the given stream, one line a record.
     */
    public static void logTo(PrintStream stream) {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new StreamHandler(stream, new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                this.flush();
            }
        });
    }

    public void startGame() throws LWJGLException {
        Display.setDisplayMode(new DisplayMode(854, 480));
        Display.setTitle("Minecraft");
        Display.create();
        OpenGLHelper.gl20 = GLContext.getCapabilities().OpenGL20;
        LOGGER.info("OpenGL " + GL11.glGetString(GL11.GL_VERSION) + ", GL 2.0: " + OpenGLHelper.gl20);
        this.terrainRenderer = new TerrainRendererLegacy(this);
        this.gameSettings = new GameSettings(this, this.gameDir);
        this.hudIngame = new HudIngame(this);
        this.particleEngine = new ParticleEngine();
        this.renderGlobal = new RenderGlobal(this);
        this.worldRenderer = new WorldRenderer(this);
        OptionsPages.init();
        this.lastTickNanos = System.nanoTime();
    }

    /**
     * Places the player above the world's centre and builds the renderers around it.
     */
    public void changeWorld(WorldClient world) {
        this.currentWorld = world;
        this.activeCamera = world == null ? null : new PlayerCamera(8.5D, Math.max(world.getHeightValue(8, 8), WorldClient.SEA_LEVEL) + 12.0D, 8.5D);
        this.renderGlobal.changeWorld(world);
        LOGGER.info(world == null ? "Left the world" : "Loaded world, " + this.renderGlobal.chunkRenderersToUpdate.size() + " sections queued");
    }

    public void displayScreen(Screen screen) {
        if (this.currentScreen != null) {
            this.currentScreen.onClose();
        }
        this.currentScreen = screen;
    }

    /**
     * Runs the ticks that are due, handles key presses, and draws one frame.
     */
    public void runFrame() {
        long now = System.nanoTime();
        for (int ticks = 0; now - this.lastTickNanos >= TICK_NANOS && ticks < 10; ticks++) {
            this.runTick();
            this.lastTickNanos += TICK_NANOS;
        }
        if (now - this.lastTickNanos >= TICK_NANOS) {
            this.lastTickNanos = now;
        }
        while (Keyboard.next()) {
            if (!Keyboard.getEventKeyState()) {
                continue;
            }
            if (Keyboard.getEventKey() == Keyboard.KEY_ESCAPE) {
                this.displayScreen(this.currentScreen == null ? new ScreenOptions(this, OptionsPages.VIDEO) : null);
            } else if (this.currentScreen != null) {
                this.currentScreen.keyTyped(Keyboard.getEventKey());
            }
        }
        float partialTick = Math.min(1.0F, (now - this.lastTickNanos) / (float) TICK_NANOS);
        this.worldRenderer.updateCameraAndRender(partialTick);
        Display.update();
    }

    public void runTick() {
        this.worldRenderer.updateRenderer();
        if (this.activeCamera instanceof PlayerCamera) {
            ((PlayerCamera) this.activeCamera).tick(this.currentScreen == null && Keyboard.isCreated());
        }
    }
}
