package com.example.chandlersoptimizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.terrain.ChunkRenderer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DiagnosticTogglesTest {
    private Minecraft minecraft;
    private RenderGlobal renderGlobal;

    @BeforeEach
    void start() throws Exception {
        this.minecraft = GameHarness.game();
        this.renderGlobal = this.minecraft.renderGlobal;
        GameHarness.camera().setPosition(8.5D, 90.0D, 8.5D);
        GameHarness.frames(1);
    }

    @AfterEach
    void restore() {
        ClientToggleState.resetDiagnosticToggles();
        ClientToggleState.setBuildFrustumCullingEnabled(true);
    }

    /**
     * Rebuilds from a freshly loaded grid, whose renderers all count as visible, after slow frames.
     */
    private int rebuiltInOneUpdateAfterSlowFrames() {
        this.renderGlobal.loadRenderers();
        for (int i = 0; i < 100; i++) {
            ClientProfilerState.recordRenderTime(40_000_000L);
        }
        this.renderGlobal.updateRenderers(this.minecraft.activeCamera);
        return GameHarness.compiledCount();
    }

    @Test
    void adaptiveBudgetOffGivesTheFixedBudgetAndRebuildCount() {
        int adaptive = this.rebuiltInOneUpdateAfterSlowFrames();
        assertTrue(adaptive >= 1 && adaptive <= 5, "slow frames shrink the budget: " + adaptive);

        ClientToggleState.setAdaptiveRebuildBudgetEnabled(false);
        assertEquals(12, this.rebuiltInOneUpdateAfterSlowFrames());
    }

    @Test
    void candidateCacheOffTakesThePerFramePath() {
        List<ChunkRenderer> glRenderLists = GameHarness.get(this.renderGlobal, "glRenderLists");
        glRenderLists.clear();
        this.renderGlobal.sortAndRender(this.minecraft.activeCamera, 0, 1.0D);
        assertTrue(glRenderLists.isEmpty());

        ClientToggleState.setTerrainCandidateCacheEnabled(false);
        this.renderGlobal.sortAndRender(this.minecraft.activeCamera, 0, 1.0D);
        assertFalse(glRenderLists.isEmpty());
    }

    @Test
    void eagerNearQueueOffPrunesEveryHiddenSection() {
        this.renderGlobal.loadRenderers();
        GameHarness.frames(1);
        assertTrue(this.renderGlobal.chunkRenderersToUpdate.stream().anyMatch(renderer -> !renderer.visible), "hidden sections nearby stay queued");

        ClientToggleState.setEagerNearQueueEnabled(false);
        this.renderGlobal.loadRenderers();
        GameHarness.frames(1);
        assertFalse(this.renderGlobal.chunkRenderersToUpdate.isEmpty());
        assertTrue(this.renderGlobal.chunkRenderersToUpdate.stream().allMatch(renderer -> renderer.visible));
    }

    /**
     * Builds the grid, leaves the sections of the columns next to the camera's dirty but
     * unqueued, as a pruning frustum clip does, fills the queue past its target of 20, then runs
     * one discovery pass and returns how many sections it queued.
     */
    private int queuedByDiscoveryWithAFullQueue() throws InterruptedException {
        this.minecraft.gameSettings.renderDistance.value = 4;
        this.renderGlobal.loadRenderers();
        GameHarness.buildAll();
        List<ChunkRenderer> queue = this.renderGlobal.chunkRenderersToUpdate;
        for (ChunkRenderer renderer : GameHarness.<ChunkRenderer[]>get(this.renderGlobal, "chunkRenderers")) {
            int ring = Math.max(Math.abs(renderer.posX >> 4), Math.abs(renderer.posZ >> 4));
            if (ring == 1 && renderer.posY < 128) {
                renderer.dirty = true;
            } else if (ring == 3 && queue.size() < 24) {
                renderer.setDirty();
            }
        }
        // The backlog of dirty, unqueued sections is recounted at most once a second.
        Thread.sleep(1100L);
        this.renderGlobal.sortAndRender(this.minecraft.activeCamera, 0, 1.0D);
        return queue.size() - 24;
    }

    @Test
    void catchupQueueGuardOffLetsCatchupQueuePastTheTarget() throws Exception {
        try {
            assertEquals(0, this.queuedByDiscoveryWithAFullQueue(), "the guard holds catch-up back while the queue is full");
            ClientToggleState.setCatchupQueueGuardEnabled(false);
            assertEquals(16, this.queuedByDiscoveryWithAFullQueue(), "one catch-up batch");
        } finally {
            this.minecraft.gameSettings.renderDistance.value = 12;
        }
    }

    @Test
    void resetTurnsEveryDiagnosticToggleBackOnButLeavesBuildFrustumCulling() {
        ClientToggleState.setTerrainCandidateCacheEnabled(false);
        ClientToggleState.setCatchupCursorEnabled(false);
        ClientToggleState.setCatchupQueueGuardEnabled(false);
        ClientToggleState.setEagerNearQueueEnabled(false);
        ClientToggleState.setAdaptiveRebuildBudgetEnabled(false);
        ClientToggleState.setBuildFrustumCullingEnabled(false);

        ClientToggleState.resetDiagnosticToggles();
        assertTrue(ClientToggleState.isTerrainCandidateCacheEnabled());
        assertTrue(ClientToggleState.isCatchupCursorEnabled());
        assertTrue(ClientToggleState.isCatchupQueueGuardEnabled());
        assertTrue(ClientToggleState.isEagerNearQueueEnabled());
        assertTrue(ClientToggleState.isAdaptiveRebuildBudgetEnabled());
        assertFalse(ClientToggleState.isBuildFrustumCullingEnabled());
    }
}
