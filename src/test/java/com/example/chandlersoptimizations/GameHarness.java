package com.example.chandlersoptimizations;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.camera.PlayerCamera;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.world.WorldClient;

import org.lwjgl.opengl.Display;

/**
 * Starts the stand-in game with the mod applied once for every test in this JVM, as its main
 * method does, and drives its frames.
 */
final class GameHarness {
    /**
     * The game is created once and shared, so a test that changes its settings must put them back.
     */
    private static Minecraft minecraft;

    private GameHarness() {
    }

    /**
     * The lock keeps concurrent first calls from starting two games.
     */
    static synchronized Minecraft game() throws Exception {
        if (minecraft == null) {
            File gameDir = Files.createTempDirectory("game").toFile();
            minecraft = new Minecraft(gameDir);
            minecraft.startGame();
            // A fixed seed gives the same world on every run.
            minecraft.changeWorld(new WorldClient(20260101L));
        }
        return minecraft;
    }

    static PlayerCamera camera() {
        return (PlayerCamera) minecraft.activeCamera;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            minecraft.runFrame();
        }
    }

    /**
     * Runs frames until the condition holds, failing after the given number of frames.
     */
    static void framesUntil(BooleanSupplier condition, int maxFrames) {
        // The condition is checked before each frame, so no frame runs if it already holds.
        for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) {
            minecraft.runFrame();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached in " + maxFrames + " frames");
        }
    }

    /**
     * Processes window events until the condition holds, without running a tick or a frame.
     */
    static void eventsUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 tries of 10 ms each give up after about 5 seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Display.processMessages();
            Thread.sleep(10L);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("window event not seen");
        }
    }

    /**
     * Runs frames until the rebuild queue has drained, with extra rebuild rounds between them.
     */
    static void buildAll() {
        for (int i = 0; i < 2000 && !minecraft.renderGlobal.chunkRenderersToUpdate.isEmpty(); i++) {
            // Twenty extra update rounds a frame drain the queue faster than the per-frame budget
            // alone would.
            for (int round = 0; round < 20; round++) {
                minecraft.renderGlobal.updateRenderers(minecraft.activeCamera);
            }
            minecraft.runFrame();
        }
        if (!minecraft.renderGlobal.chunkRenderersToUpdate.isEmpty()) {
            throw new AssertionError("the rebuild queue did not drain");
        }
        frames(2);
    }

    static boolean compiled(ChunkRenderer renderer) {
        return get(renderer, "compiled");
    }

    static int compiledCount() {
        int count = 0;
        for (ChunkRenderer renderer : GameHarness.<ChunkRenderer[]>get(minecraft.renderGlobal, "chunkRenderers")) {
            count += compiled(renderer) ? 1 : 0;
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        try {
            return (T) field(owner.getClass(), name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        // getDeclaredField sees only a class's own fields, so superclasses are searched in turn. A
        // subclass field therefore hides one with the same name further up.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // Looked up in the superclass next.
            }
        }
        // This fails loudly rather than returning null, so a renamed field is reported by name.
        throw new AssertionError("no field " + name + " in " + type);
    }
}
