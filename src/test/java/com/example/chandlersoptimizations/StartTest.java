/*
 * Starts the shared game, runs 30 frames and checks two things: that the mixins were applied, and
 * that the rendered frame shows terrain. For the mixins, it compares the mixins listed under
 * client in chandlersoptimizations.mixins.json with the MixinMerged marks on methods of five
 * target classes. The listed names are the config's package plus each entry, and the two sets must
 * match exactly. For the terrain, it reads back the lower half of the frame buffer and counts
 * pixels that differ from the sky colour.
 */
package com.example.chandlersoptimizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.options.data.OptionsPages;
import net.minecraft.client.option.GameSettings;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.WorldRenderer;
import net.minecraft.client.render.terrain.ChunkRenderer;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

class StartTest {

    @Test
    void gameStartsWithEveryMixinAppliedAndRendersTheWorld() throws Exception {
        Minecraft minecraft = GameHarness.game();
        GameHarness.frames(30);

        JsonObject config = new JsonParser().parse(new InputStreamReader(
                ClassLoader.getSystemResourceAsStream("chandlersoptimizations.mixins.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        Set<String> declared = new TreeSet<>();
        for (JsonElement mixin : config.getAsJsonArray("client")) {
            declared.add(config.get("package").getAsString() + "." + mixin.getAsString());
        }
        // Mixin marks every member it merges into a target with the mixin it came from.
        Set<String> applied = new TreeSet<>();
        for (Class<?> target : new Class<?>[] {GameSettings.class, OptionsPages.class, RenderGlobal.class, WorldRenderer.class, ChunkRenderer.class}) {
            for (Method method : target.getDeclaredMethods()) {
                MixinMerged merged = method.getAnnotation(MixinMerged.class);
                if (merged != null) {
                    applied.add(merged.mixin());
                }
            }
        }
        assertEquals(declared, applied);
        // A defaultRequire of 1 requires every injector to find at least one target, so an
        // injector that matches nothing fails at startup.
        assertEquals(1, config.getAsJsonObject("injectors").get("defaultRequire").getAsInt());

        assertTrue(GameHarness.compiledCount() > 0, "sections around the player were built");
        // The lower half of the window shows terrain rather than the sky colour it was cleared to.
        int width = Display.getWidth();
        int height = Display.getHeight();
        // GL_RGB with unsigned bytes takes three bytes per pixel. The read covers rows from 0 up
        // to half the height, which in OpenGL is the bottom half of the window.
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 3);
        GL11.glReadPixels(0, 0, width, height / 2, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, pixels);
        int terrainPixels = 0;
        for (int i = 0; i < width * (height / 2); i++) {
            int red = pixels.get(i * 3) & 0xFF;
            int blue = pixels.get(i * 3 + 2) & 0xFF;
            terrainPixels += red < 120 || blue < 200 ? 1 : 0;
        }
        // The threshold is an eighth of the whole window's pixels, which is a quarter of the lower
        // half that was read.
        assertTrue(terrainPixels > width * height / 8, "terrain fills the lower half: " + terrainPixels);
        // The queue holds no null entries after these frames.
        assertFalse(minecraft.renderGlobal.chunkRenderersToUpdate.contains(null));
    }
}
