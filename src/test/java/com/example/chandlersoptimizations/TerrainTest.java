/*
 * Checks the terrain candidate cache against the per-frame path that ClientToggleState can switch
 * back to. Each test starts with the camera at (8.5, 90, 8.5), render distance 4 and every section
 * built. frame() draws and reads back one picture, then runs sortAndRender for both passes and
 * reads renderer counters by field name through GameHarness.get. Settings changed by a test
 * outlive it, so restore() resets them after each one.
 */
package com.example.chandlersoptimizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.example.chandlersoptimizations.client.ClientToggleState;
import com.example.chandlersoptimizations.client.terrain.LegacyTerrainBackend;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.camera.PlayerCamera;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

class TerrainTest {
    private Minecraft minecraft;
    private RenderGlobal renderGlobal;
    private PlayerCamera camera;

    /**
     * The distance is set before loadRenderers, and all sections are built before a test draws, so
     * every test begins from the same fully built set of sections.
     */
    @BeforeEach
    void buildTheWorldAroundTheCamera() throws Exception {
        this.minecraft = GameHarness.game();
        this.renderGlobal = this.minecraft.renderGlobal;
        this.camera = GameHarness.camera();
        this.camera.setPosition(8.5D, 90.0D, 8.5D);
        this.minecraft.gameSettings.renderDistance.value = 4;
        this.renderGlobal.loadRenderers();
        GameHarness.buildAll();
    }

    /**
     * Undoes each option the tests change and reloads the renderers at distance 12; the multi-draw
     * option is put back inside its own test instead.
     */
    @AfterEach
    void restore() {
        ClientToggleState.setTerrainCandidateCacheEnabled(true);
        this.minecraft.gameSettings.fog.value = true;
        this.minecraft.gameSettings.advancedOpenGL.value = false;
        this.camera.pitch = 20.0F;
        this.minecraft.gameSettings.renderDistance.value = 12;
        this.renderGlobal.loadRenderers();
    }

    /**
     * Draws one frame with the camera standing still and returns its pixels, the sections drawn in
     * both passes and the per-frame renderer counters.
     */
    private Frame frame() {
        Frame frame = new Frame();
        this.minecraft.worldRenderer.updateCameraAndRender(1.0F);
        // Pixels are read before Display.update swaps the buffers, so they come from the frame
        // just drawn.
        GL11.glReadPixels(0, 0, Display.getWidth(), Display.getHeight(), GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, frame.pixels);
        Display.update();
        // Both passes are then sorted and drawn once more outside the frame, pass 0 for solid and
        // 1 for translucent. The counters are read only after that, so they hold what the second
        // call left.
        frame.solid = this.renderGlobal.sortAndRender(this.camera, 0, 1.0D);
        frame.translucent = this.renderGlobal.sortAndRender(this.camera, 1, 1.0D);
        int loaded = GameHarness.get(this.renderGlobal, "renderersLoaded");
        int skipping = GameHarness.get(this.renderGlobal, "renderersSkippingRenderPass");
        // assertSameDrawing relies on this order: index 0 is loaded renderers minus those skipping
        // the pass, then clipped, occluded and rendered.
        frame.counters = new int[] {loaded - skipping, GameHarness.get(this.renderGlobal, "renderersBeingClipped"),
                GameHarness.get(this.renderGlobal, "renderersBeingOccluded"), GameHarness.get(this.renderGlobal, "renderersBeingRendered")};
        return frame;
    }

    private static final class Frame {
        /**
         * Four bytes per RGBA pixel, sized from the display when the frame is made; an 854 by 480
         * window gives 1,639,680 bytes.
         */
        final ByteBuffer pixels = BufferUtils.createByteBuffer(Display.getWidth() * Display.getHeight() * 4);
        int solid;
        int translucent;
        int[] counters;

        /**
         * Counts a pixel once when any of its first three bytes differs from the other frame's by
         * more than 2; the fourth, alpha, byte is never compared. Both buffers are expected to be
         * the same size.
         */
        int pixelsDifferingFrom(Frame other) {
            int differing = 0;
            for (int i = 0; i < this.pixels.capacity(); i += 4) {
                for (int channel = 0; channel < 3; channel++) {
                    if (Math.abs(this.pixels.get(i + channel) - other.pixels.get(i + channel)) > 2) {
                        differing++;
                        break;
                    }
                }
            }
            return differing;
        }
    }

    private Frame perFrame() {
        // Turns the cache off for a single frame; the finally block turns it back on even if
        // drawing throws.
        ClientToggleState.setTerrainCandidateCacheEnabled(false);
        try {
            return this.frame();
        } finally {
            ClientToggleState.setTerrainCandidateCacheEnabled(true);
        }
    }

    private void assertSameDrawing(Frame cached, Frame perFrame) {
        assertTrue(cached.solid > 0 && cached.translucent > 0, "land and water are in view");
        assertEquals(perFrame.solid, cached.solid);
        assertEquals(perFrame.translucent, cached.translucent);
        assertEquals(perFrame.counters[0], cached.counters[0], "renderers with solid terrain");
        assertEquals(perFrame.counters[1], cached.counters[1], "clipped");
        assertEquals(perFrame.counters[2], cached.counters[2], "occluded");
        assertEquals(perFrame.counters[3], cached.counters[3], "rendered");
        // capacity / 4 is the pixel count, so fewer than one pixel in a thousand may differ:
        // 409,920 pixels must give a count below 409.
        assertTrue(cached.pixelsDifferingFrom(perFrame) < cached.pixels.capacity() / 4 / 1000, "the two paths draw the same picture");
    }

    @Test
    void cachedCandidatesDrawWhatThePerFramePathDrawsWithOrWithoutFog() {
        Frame cached = this.frame();
        assertSameDrawing(cached, this.perFrame());

        // With fog off, the cached frame must still match the per-frame one and must differ from
        // the fogged frame in over 1000 pixels, which shows the setting reaches the cached path.
        this.minecraft.gameSettings.fog.value = false;
        Frame cachedWithoutFog = this.frame();
        assertSameDrawing(cachedWithoutFog, this.perFrame());
        assertTrue(cachedWithoutFog.pixelsDifferingFrom(cached) > 1000, "distant terrain is no longer fogged");
    }

    @Test
    void occlusionQueriesFallBackToThePerFramePath() {
        List<ChunkRenderer> glRenderLists = GameHarness.get(this.renderGlobal, "glRenderLists");
        // With advanced OpenGL off, the cached path leaves the cleared list empty; turning it on
        // makes sortAndRender fill the list.
        assertTrue(GameHarness.<Boolean>get(this.renderGlobal, "occlusionEnabled"), "Mesa offers occlusion queries");
        glRenderLists.clear();
        this.renderGlobal.sortAndRender(this.camera, 0, 1.0D);
        assertTrue(glRenderLists.isEmpty(), "the cached path does not collect per-frame lists");

        this.minecraft.gameSettings.advancedOpenGL.value = true;
        this.renderGlobal.sortAndRender(this.camera, 0, 1.0D);
        assertFalse(glRenderLists.isEmpty());
    }

    @Test
    void nothingTranslucentInViewLeavesNoReplayPending() {
        LegacyTerrainBackend backend = GameHarness.get(this.renderGlobal, "chandlersoptimizations$legacyTerrainBackend");
        this.frame();
        // A first frame with water in view leaves a translucent replay pending for pass 1. After
        // the camera turns to pitch -90, the next frame must draw no translucent section and leave
        // no replay pending.
        assertTrue(backend.hasPendingTranslucentReplay(1));

        this.camera.pitch = -90.0F;
        this.camera.setPosition(this.camera.x, this.camera.y, this.camera.z);
        Frame sky = this.frame();
        assertEquals(0, sky.translucent);
        assertFalse(backend.hasPendingTranslucentReplay(1));
    }

    @Test
    void multiDrawRendererDrawsItsOwnWayWithDiscoveryFromTheFrustumClip() {
        this.minecraft.gameSettings.enableMultiDrawRendering.value = true;
        ClientToggleState.ensureSelectedTerrainRenderer(this.minecraft);
        try {
            // Sections are built under the multi-draw renderer before the camera's column (x and z
            // 0, below y 128) is marked dirty.
            GameHarness.buildAll();
            List<ChunkRenderer> column = new ArrayList<>();
            for (ChunkRenderer renderer : GameHarness.<ChunkRenderer[]>get(this.renderGlobal, "chunkRenderers")) {
                if (renderer.posX == 0 && renderer.posZ == 0 && renderer.posY < 128) {
                    renderer.dirty = true;
                    column.add(renderer);
                }
            }
            // After one frame, at least one column section must be rebuilt (no longer dirty) or
            // queued for update, although sortAndRender is never called here.
            GameHarness.frames(1);
            assertTrue(this.minecraft.terrainRenderer instanceof TerrainRendererMultiDraw);
            assertTrue(column.stream().anyMatch(renderer -> !renderer.dirty || this.renderGlobal.chunkRenderersToUpdate.contains(renderer)),
                    "the camera's column was found again without sortAndRender");
        } finally {
            // Turning the option off and reselecting the renderer puts later tests back on the
            // renderer chosen for the off state.
            this.minecraft.gameSettings.enableMultiDrawRendering.value = false;
            ClientToggleState.ensureSelectedTerrainRenderer(this.minecraft);
        }
    }

    @Test
    void candidateCacheIsRebuiltAfterARebuildOrAMoveOfMoreThanFourBlocks() {
        this.renderGlobal.sortAndRender(this.camera, 0, 1.0D);
        ChunkRenderer[] candidates = GameHarness.get(this.renderGlobal, "chandlersoptimizations$solidCandidates");
        this.renderGlobal.sortAndRender(this.camera, 0, 1.0D);
        assertSame(candidates, GameHarness.get(this.renderGlobal, "chandlersoptimizations$solidCandidates"));

        // Distance is not measured from the last frame. 11.5 is 3 blocks from 8.5 and keeps the
        // array, while 13.5 is only 2 blocks past 11.5 but 5 from 8.5, and it rebuilds the array.
        this.camera.setPosition(11.5D, 90.0D, 8.5D);
        this.renderGlobal.sortAndRender(this.camera, 0, 1.0D);
        assertSame(candidates, GameHarness.get(this.renderGlobal, "chandlersoptimizations$solidCandidates"), "3 blocks keep the cache");
        this.camera.setPosition(13.5D, 90.0D, 8.5D);
        this.renderGlobal.sortAndRender(this.camera, 0, 1.0D);
        assertNotSame(candidates, GameHarness.get(this.renderGlobal, "chandlersoptimizations$solidCandidates"), "5 blocks rebuild it");
        candidates = GameHarness.get(this.renderGlobal, "chandlersoptimizations$solidCandidates");

        // Marking a candidate dirty and running updateRenderers must replace the array even though
        // the camera stays put.
        candidates[0].setDirty();
        this.renderGlobal.updateRenderers(this.camera);
        this.renderGlobal.sortAndRender(this.camera, 0, 1.0D);
        assertNotSame(candidates, GameHarness.get(this.renderGlobal, "chandlersoptimizations$solidCandidates"));
    }
}
