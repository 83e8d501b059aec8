/*
 * Checks how the rebuild queue is seeded and drained on a grid of render distance 4 around a
 * camera at 8.5, 90, 8.5. Sections go in nearest column first, the compiled count grows by at most
 * 12 a frame, and every section within 128 blocks gets built. When the camera crosses into another
 * column, the grid moves and is reseeded around it. ringFromCamera gives the distance in columns
 * as the larger of the X and Z differences, and both tests use it to check order. restore sets the
 * distance back to 12 and reloads the grid, because the game is shared.
 */
package com.example.chandlersoptimizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.camera.PlayerCamera;
import net.minecraft.client.render.terrain.ChunkRenderer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RebuildQueueTest {
    private Minecraft minecraft;
    private RenderGlobal renderGlobal;
    private PlayerCamera camera;

    @BeforeEach
    void start() throws Exception {
        this.minecraft = GameHarness.game();
        this.renderGlobal = this.minecraft.renderGlobal;
        this.camera = GameHarness.camera();
        this.camera.setPosition(8.5D, 90.0D, 8.5D);
        this.minecraft.gameSettings.renderDistance.value = 4;
        GameHarness.frames(1);
    }

    @AfterEach
    void restore() {
        this.minecraft.gameSettings.renderDistance.value = 12;
        this.renderGlobal.loadRenderers();
    }

    private int ringFromCamera(ChunkRenderer renderer) {
        // Flooring before shifting by 4 gives the column for negative coordinates too. For
        // example, camera x 24.5 gives column 1, and a renderer at posX -16 is column -1, which is
        // ring 2.
        int cameraChunkX = (int) Math.floor(this.camera.x) >> 4;
        int cameraChunkZ = (int) Math.floor(this.camera.z) >> 4;
        return Math.max(Math.abs((renderer.posX >> 4) - cameraChunkX), Math.abs((renderer.posZ >> 4) - cameraChunkZ));
    }

    @Test
    void queueIsSeededNearestFirstAndDrainsWithinTheFrameLimit() {
        this.renderGlobal.loadRenderers();
        List<ChunkRenderer> queue = this.renderGlobal.chunkRenderersToUpdate;
        ChunkRenderer[] renderers = GameHarness.get(this.renderGlobal, "chunkRenderers");
        assertEquals(renderers.length, queue.size(), "every section within 128 blocks is seeded");
        this.assertSeededRingByRing(queue);

        int frames = 0;
        int compiled = 0;
        // Drains one frame at a time for at most 3000 frames. It checks that the number of
        // compiled renderers rises by no more than 12 per frame.
        while (!queue.isEmpty() && frames++ < 3000) {
            GameHarness.frames(1);
            int nowCompiled = GameHarness.compiledCount();
            assertTrue(nowCompiled - compiled <= 12, "at most 12 rebuilds a frame, saw " + (nowCompiled - compiled));
            compiled = nowCompiled;
        }
        assertTrue(queue.isEmpty(), "the queue drains");
        int near = 0;
        for (ChunkRenderer renderer : renderers) {
            // Within 128 blocks, sections are rebuilt whether or not they are on screen.
            if (renderer.distanceToCameraSquared(this.camera) <= 128.0F * 128.0F) {
                assertTrue(GameHarness.compiled(renderer) && !renderer.dirty, "every section near the camera is built");
                near++;
            }
        }
        // More than half the grid lies within 128 blocks, so the check above covered most
        // renderers.
        assertTrue(near > renderers.length / 2);
    }

    /**
     * The queue starts in the camera's column, and columns first appear in it ring by ring.
     */
    private void assertSeededRingByRing(List<ChunkRenderer> queue) {
        // The first queued section lies in the camera's own column.
        assertEquals(0, this.ringFromCamera(queue.get(0)));
        int ring = 0;
        Set<Integer> columns = new HashSet<>();
        for (ChunkRenderer renderer : queue) {
            // posX * 31 + posZ keys a column. Later sections of a column already seen are skipped,
            // so only each column's first appearance must have a ring no lower than the one
            // before.
            if (columns.add(renderer.posX * 31 + renderer.posZ)) {
                assertTrue(this.ringFromCamera(renderer) >= ring, "columns are seeded ring by ring");
                ring = this.ringFromCamera(renderer);
            }
        }
    }

    @Test
    void walkingIntoAnotherColumnRepositionsTheGridAndReseedsAroundIt() {
        this.renderGlobal.loadRenderers();
        GameHarness.frames(1);
        int minBlockX = GameHarness.get(this.renderGlobal, "minBlockX");
        // More than 1000 entries are still queued after one frame, so there is a backlog to drop
        // when the camera moves.
        assertTrue(this.renderGlobal.chunkRenderersToUpdate.size() > 1000);

        this.camera.setPosition(this.camera.x + 16.0D, this.camera.y, this.camera.z);
        GameHarness.frames(1);
        // Moving one column east shifts the grid's minBlockX by exactly 16.
        assertEquals(minBlockX + 16, (int) GameHarness.get(this.renderGlobal, "minBlockX"));
        for (ChunkRenderer renderer : GameHarness.<ChunkRenderer[]>get(this.renderGlobal, "chunkRenderers")) {
            assertTrue(this.ringFromCamera(renderer) <= 4, "the grid follows the camera");
        }
        List<ChunkRenderer> queue = this.renderGlobal.chunkRenderersToUpdate;
        // After the move, the old backlog is gone and at most 20 entries, one discovery batch, are
        // queued.
        assertTrue(queue.size() <= 20, "the old queue was dropped for a discovery batch: " + queue.size());
        this.assertSeededRingByRing(queue);
    }
}
