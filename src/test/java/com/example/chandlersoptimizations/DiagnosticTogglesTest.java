/*
 * Checks that each diagnostic toggle in ClientToggleState changes what the renderer does. Each
 * test runs the shared game from GameHarness with a toggle on and then off, and compares the
 * rebuild queue, the render lists or the compiled count. Every test starts from a fixed camera
 * spot after one frame. Afterwards, restore turns the diagnostic toggles back on and sets build
 * frustum culling on by itself, because the reset leaves that one alone. The game is shared by
 * every test in the JVM, so tests that lower the render distance put it back to 12 in a finally
 * block.
 */
package com.example.chandlersoptimizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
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
        // Places the camera at a fixed spot and runs one frame, so each test starts from the same
        // grid position.
        GameHarness.camera().setPosition(8.5D, 90.0D, 8.5D);
        GameHarness.frames(1);
    }

    @AfterEach
    void restore() {
        ClientToggleState.resetDiagnosticToggles();
        // resetDiagnosticToggles does not touch build frustum culling, as the last test shows, so
        // it is restored here on its own.
        ClientToggleState.setBuildFrustumCullingEnabled(true);
    }

    /**
     * Rebuilds from a freshly loaded grid, whose renderers all count as visible, after slow frames.
     */
    private int rebuiltInOneUpdateAfterSlowFrames() {
        // A fresh grid means compiledCount afterwards counts only what the single updateRenderers
        // call built.
        this.renderGlobal.loadRenderers();
        // One hundred identical slow render times give the profiler a run of slow frames when the
        // rebuild budget is chosen.
        for (int i = 0; i < 100; i++) {
            ClientProfilerState.recordRenderTime(40_000_000L);
        }
        this.renderGlobal.updateRenderers(this.minecraft.activeCamera);
        return GameHarness.compiledCount();
    }

    @Test
    void adaptiveBudgetOffGivesTheFixedBudgetAndRebuildCount() {
        int adaptive = this.rebuiltInOneUpdateAfterSlowFrames();
        // With the adaptive budget on, the slow frames cut one update's rebuilds to between 1 and
        // 5. With it off, the fixed budget of 12 applies whatever the frame times.
        assertTrue(adaptive >= 1 && adaptive <= 5, "slow frames shrink the budget: " + adaptive);

        ClientToggleState.setAdaptiveRebuildBudgetEnabled(false);
        assertEquals(12, this.rebuiltInOneUpdateAfterSlowFrames());
    }

    @Test
    void candidateCacheOffTakesThePerFramePath() {
        // The reflective read returns the live list, so clearing it here and checking it after
        // sortAndRender shows what that pass added.
        List<ChunkRenderer> glRenderLists = GameHarness.get(this.renderGlobal, "glRenderLists");
        glRenderLists.clear();
        this.renderGlobal.sortAndRender(this.minecraft.activeCamera, 0, 1.0D);
        // With the candidate cache on, a render pass leaves glRenderLists empty. With it off, the
        // per-frame path fills it again.
        assertTrue(glRenderLists.isEmpty());

        ClientToggleState.setTerrainCandidateCacheEnabled(false);
        this.renderGlobal.sortAndRender(this.minecraft.activeCamera, 0, 1.0D);
        assertFalse(glRenderLists.isEmpty());
    }

    @Test
    void eagerNearQueueOffPrunesEveryHiddenSection() {
        this.renderGlobal.loadRenderers();
        GameHarness.frames(1);
        // After a fresh load and one frame, hidden sections near the camera stay queued while the
        // eager near queue is on.
        assertTrue(this.renderGlobal.chunkRenderersToUpdate.stream().anyMatch(renderer -> !renderer.visible), "hidden sections nearby stay queued");

        ClientToggleState.setEagerNearQueueEnabled(false);
        this.renderGlobal.loadRenderers();
        GameHarness.frames(1);
        assertFalse(this.renderGlobal.chunkRenderersToUpdate.isEmpty());
        // With the toggle off, the queue still has work, but it holds only visible sections.
        assertTrue(this.renderGlobal.chunkRenderersToUpdate.stream().allMatch(renderer -> renderer.visible));
    }

    /**
     * Builds the grid and leaves the lowest sections of the columns next to the camera's dirty
     * but unqueued, as a pruning frustum clip does; the queue then holds the given number of
     * other sections. The backlog of such sections is recounted at most once a second, so the
     * method waits that long.
     */
    private List<ChunkRenderer> backlogNextToTheCamera(int lowestRows, int queued) throws InterruptedException {
        // Render distance 4 keeps the grid small, and the callers set it back to 12 afterwards.
        this.minecraft.gameSettings.renderDistance.value = 4;
        this.renderGlobal.loadRenderers();
        // Draining the queue first leaves only the sections marked below as outstanding.
        GameHarness.buildAll();
        List<ChunkRenderer> queue = this.renderGlobal.chunkRenderersToUpdate;
        for (ChunkRenderer renderer : GameHarness.<ChunkRenderer[]>get(this.renderGlobal, "chunkRenderers")) {
            // ring is the larger of the X and Z column distances from column 0, where the camera
            // at 8.5, 8.5 sits. For example, posX 16 and posZ -32 give max(1, 2) = 2.
            int ring = Math.max(Math.abs(renderer.posX >> 4), Math.abs(renderer.posZ >> 4));
            // Ring 1 sections below lowestRows * 16 get the flag set directly, not through
            // setDirty, so they are dirty but not queued. With lowestRows 8, posY 0 to 112
            // qualify.
            if (ring == 1 && renderer.posY < lowestRows * 16) {
                renderer.dirty = true;
            } else if (ring == 3 && queue.size() < queued) {
                // Ring 3 sections go through setDirty, which the size check relies on to queue
                // them. Adding stops once the queue holds the requested count.
                renderer.setDirty();
            }
        }
        // The extra 100 over a full second makes sure the next pass falls after a backlog recount.
        Thread.sleep(1100L);
        return queue;
    }

    private List<ChunkRenderer> discoveryPass() {
        // Snapshots the queue and removes those entries afterwards, leaving only what the render
        // pass appended, in queue order.
        List<ChunkRenderer> before = new ArrayList<>(this.renderGlobal.chunkRenderersToUpdate);
        this.renderGlobal.sortAndRender(this.minecraft.activeCamera, 0, 1.0D);
        List<ChunkRenderer> added = new ArrayList<>(this.renderGlobal.chunkRenderersToUpdate);
        added.removeAll(before);
        return added;
    }

    @Test
    void catchupQueueGuardOffLetsCatchupQueuePastTheTarget() throws Exception {
        try {
            this.backlogNextToTheCamera(8, 24);
            // With 24 queued, above the target of 20, the guarded pass adds nothing.
            assertEquals(0, this.discoveryPass().size(), "the guard holds catch-up back while the queue is past its target of 20");
            ClientToggleState.setCatchupQueueGuardEnabled(false);
            // The backlog is set up again after the toggle, so the unguarded pass starts from the
            // same state with a fresh recount.
            this.backlogNextToTheCamera(8, 24);
            // With the guard off, the pass adds one batch of 16 even though the queue is already
            // past 20.
            assertEquals(16, this.discoveryPass().size(), "one catch-up batch");
        } finally {
            // Restores the default distance even when an assertion fails, since later tests share
            // this game.
            this.minecraft.gameSettings.renderDistance.value = 12;
        }
    }

    /**
     * Whether a second catch-up pass starts in the column where the first left sections behind.
     */
    private boolean secondPassResumesTheLastColumn() throws InterruptedException {
        // Six rows a column: the first pass of 16 takes two columns and part of a third.
        this.backlogNextToTheCamera(6, 0);
        List<ChunkRenderer> first = this.discoveryPass();
        List<ChunkRenderer> second = this.discoveryPass();
        assertEquals(16, first.size());
        // The queue starts empty, so the first pass adds 16 and the second adds the remaining 4 to
        // reach 20.
        assertEquals(4, second.size(), "the rest of the queue target of 20");
        ChunkRenderer last = first.get(first.size() - 1);
        // Only posX and posZ are compared: the second pass resumes the column when its first
        // section shares them with the first pass's last one.
        return second.get(0).posX == last.posX && second.get(0).posZ == last.posZ;
    }

    @Test
    void catchupCursorOffRescansFromTheCentreEveryPass() throws Exception {
        try {
            // With the cursor on, the second pass carries on past the column the first pass left
            // unfinished.
            assertFalse(this.secondPassResumesTheLastColumn(), "the cursor goes on past the column it left");
            ClientToggleState.setCatchupCursorEnabled(false);
            // With the cursor off, each pass rescans from the centre, so the second starts again
            // in the column the first left.
            assertTrue(this.secondPassResumesTheLastColumn());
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

        // Every toggle was turned off first, so the reset has something to undo for each.
        ClientToggleState.resetDiagnosticToggles();
        assertTrue(ClientToggleState.isTerrainCandidateCacheEnabled());
        assertTrue(ClientToggleState.isCatchupCursorEnabled());
        assertTrue(ClientToggleState.isCatchupQueueGuardEnabled());
        assertTrue(ClientToggleState.isEagerNearQueueEnabled());
        assertTrue(ClientToggleState.isAdaptiveRebuildBudgetEnabled());
        // Build frustum culling stays off because the reset does not cover it.
        assertFalse(ClientToggleState.isBuildFrustumCullingEnabled());
    }
}
