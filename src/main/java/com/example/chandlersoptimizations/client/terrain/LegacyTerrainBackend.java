package com.example.chandlersoptimizations.client.terrain;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.GLAllocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;

import org.lwjgl.opengl.GL11;

/**
 * Builds and draws the legacy terrain renderer's cached candidate lists: the solid pass from a
 * plan grouped by render origin, the translucent pass as a replay recorded once per frame and
 * drawn by every translucent display list call that follows.
 */
public final class LegacyTerrainBackend {

    /**
     * Candidates and counters of one cache build, counted as the per-frame path counts pass 0.
     */
    public static final class BuildResult {
        public final OpaqueDrawPlan opaquePlan;
        public final int solidCandidateCount;
        public final ChunkRenderer[] translucentCandidates;
        public final int translucentCandidateCount;
        public final int renderersLoaded;
        public final int renderersSkippingRenderPass;
        public final int renderersBeingClipped;
        public final int renderersBeingOccluded;
        public final int renderersBeingRendered;
        public final int sectionsOnscreen;
        public final int sectionsOnscreenBelowY128;
        public final double farthestRenderedDistanceChunks;
        public final long orderTimeNanos;

        private BuildResult(OpaqueDrawPlan opaquePlan, ChunkRenderer[] translucentCandidates, int translucentCandidateCount,
                            int[] rendererCounts, int sectionsOnscreen, int sectionsOnscreenBelowY128,
                            double farthestRenderedDistanceChunks, long orderTimeNanos) {
            this.opaquePlan = opaquePlan;
            // Taken from the plan after grouping. Every non-null solid candidate is planned, so
            // this equals the number of solid candidates.
            this.solidCandidateCount = opaquePlan.count;
            this.translucentCandidates = translucentCandidates;
            this.translucentCandidateCount = translucentCandidateCount;
            this.renderersLoaded = rendererCounts[0];
            this.renderersSkippingRenderPass = rendererCounts[1];
            this.renderersBeingClipped = rendererCounts[2];
            this.renderersBeingOccluded = rendererCounts[3];
            this.renderersBeingRendered = rendererCounts[4];
            this.sectionsOnscreen = sectionsOnscreen;
            this.sectionsOnscreenBelowY128 = sectionsOnscreenBelowY128;
            this.farthestRenderedDistanceChunks = farthestRenderedDistanceChunks;
            this.orderTimeNanos = orderTimeNanos;
        }
    }

    /**
     * Display lists of one pass in draw order, split into runs that share a render origin, so
     * each run is drawn under one translation.
     */
    public static final class OpaqueDrawPlan {
        private final ChunkRenderer[] renderers;
        private final int count;
        private final DrawRuns runs;

        private OpaqueDrawPlan(ChunkRenderer[] renderers, int count, DrawRuns runs) {
            this.renderers = renderers;
            this.count = count;
            this.runs = runs;
        }

        /**
         * Returns the solid candidates in draw order; the build's solid count bounds the valid
         * prefix.
         *
         * @return the plan's renderers
         */
        public ChunkRenderer[] getRenderers() {
            return this.renderers;
        }
    }

    /**
     * Time and renderer count of a solid submit.
     */
    public static final class SubmitResult {
        public final long submitTimeNanos;
        public final int addedWorldRenderers;

        private SubmitResult(long submitTimeNanos, int addedWorldRenderers) {
            this.submitTimeNanos = submitTimeNanos;
            this.addedWorldRenderers = addedWorldRenderers;
        }
    }

    /**
     * Time and renderer count of a recorded translucent replay, and whether the caller should draw
     * it now.
     */
    public static final class TranslucentReplayResult {
        public final long submitTimeNanos;
        public final int addedWorldRenderers;
        public final boolean drawImmediately;

        private TranslucentReplayResult(long submitTimeNanos, int addedWorldRenderers) {
            this.submitTimeNanos = submitTimeNanos;
            this.addedWorldRenderers = addedWorldRenderers;
            // True only when at least one list was recorded.
            this.drawImmediately = addedWorldRenderers > 0;
        }
    }

    /**
     * List ids with, for every run, its render origin and end index in the id buffer.
     */
    private static final class DrawRuns {
        /**
         * Direct buffer because it is handed to glCallLists. It starts at 1024 ids and doubles
         * when full.
         */
        private IntBuffer lists = GLAllocation.createDirectIntBuffer(1024);
        /**
         * origins holds three ints (x, y, z) per run and ends holds one per run. They grow
         * together, to twice the run count and six times it.
         */
        private int[] origins = new int[0];
        private int[] ends = new int[0];
        private int runCount;

        private void add(ChunkRenderer renderer, int list) {
            int run = this.runCount - 1;
            // A new run opens only when the origin differs from the last run's. Non-adjacent
            // renderers sharing an origin therefore get separate runs and separate translations.
            if (run < 0 || origins[run * 3] != renderer.xRender || origins[run * 3 + 1] != renderer.yRender || origins[run * 3 + 2] != renderer.zRender) {
                run = this.runCount++;
                if (this.ends.length < this.runCount) {
                    this.ends = Arrays.copyOf(this.ends, this.runCount * 2);
                    this.origins = Arrays.copyOf(this.origins, this.runCount * 6);
                }
                this.origins[run * 3] = renderer.xRender;
                this.origins[run * 3 + 1] = renderer.yRender;
                this.origins[run * 3 + 2] = renderer.zRender;
            }
            // flip then put copies the ids written so far. The new buffer's position ends at the
            // old count, so appending continues.
            if (!this.lists.hasRemaining()) {
                IntBuffer grown = GLAllocation.createDirectIntBuffer(this.lists.capacity() * 2);
                this.lists.flip();
                grown.put(this.lists);
                this.lists = grown;
            }
            this.lists.put(list);
            // Exclusive end. A run covers ids from the previous run's end up to this one.
            this.ends[run] = this.lists.position();
        }

        /**
         * Draws the runs up to the given number of lists, each translated from its origin to the
         * camera's interpolated position.
         */
        private void draw(int listLimit, double partialTick, Minecraft minecraft) {
            ICamera camera = minecraft.activeCamera;
            double cameraX = camera.getX((float) partialTick);
            double cameraY = camera.getY((float) partialTick);
            double cameraZ = camera.getZ((float) partialTick);
            // A duplicate, so the windows set below leave the position of lists, which add relies
            // on, untouched.
            IntBuffer calls = this.lists.duplicate();
            int start = 0;
            // The limit can cut a run short. With ends {3, 7} and a limit of 5, run 0 draws ids 0
            // to 2 and run 1 draws ids 3 and 4.
            for (int run = 0; run < this.runCount && start < listLimit; run++) {
                int end = Math.min(this.ends[run], listLimit);
                calls.limit(end).position(start);
                GL11.glPushMatrix();
                // Subtracting in double before the float cast keeps precision when origin and
                // camera are both far from zero.
                GL11.glTranslatef((float) (this.origins[run * 3] - cameraX), (float) (this.origins[run * 3 + 1] - cameraY), (float) (this.origins[run * 3 + 2] - cameraZ));
                GL11.glCallLists(calls);
                GL11.glPopMatrix();
                // Reopens the full buffer before the next run sets its window.
                calls.limit(calls.capacity());
                start = end;
            }
        }

        private void clear() {
            // Resets the position to zero and keeps the capacity. The origins and ends arrays are
            // kept and overwritten.
            this.lists.clear();
            this.runCount = 0;
        }
    }

    /**
     * Every plan this backend returns shares this object, so a new build replaces the runs of any
     * earlier plan.
     */
    private final DrawRuns opaqueRuns = new DrawRuns();
    private final DrawRuns pendingTranslucent = new DrawRuns();
    private int pendingTranslucentCount;
    private ChunkRenderer[] solidBuffer = new ChunkRenderer[0];
    private ChunkRenderer[] translucentBuffer = new ChunkRenderer[0];

    /**
     * Drops any pending translucent replay; the caller drops its plan with it.
     */
    public void reset() {
        this.pendingTranslucent.clear();
        this.pendingTranslucentCount = 0;
    }

    /**
     * Picks and orders the solid and translucent candidates among the terrain-active renderers,
     * counting them as the per-frame path does for pass 0.
     *
     * @param source terrain-active renderers
     * @param count valid prefix of source
     * @param minecraft minecraft instance
     * @param occlusionEnabled whether occlusion results hide renderers
     * @return the candidates, counters and solid draw plan
     */
    public BuildResult buildCandidateCache(ChunkRenderer[] source, int count, Minecraft minecraft, boolean occlusionEnabled) {
        // The buffers only grow and are reused across builds. Both are sized to count because
        // either pass may hold every renderer.
        if (this.solidBuffer.length < count) {
            this.solidBuffer = new ChunkRenderer[count];
            this.translucentBuffer = new ChunkRenderer[count];
        }
        ChunkRenderer[] solid = this.solidBuffer;
        ChunkRenderer[] translucent = this.translucentBuffer;
        int solidCount = 0;
        int translucentCount = 0;
        // Loaded, skipping the pass, clipped, occluded and rendered, in the per-frame path's order.
        int[] rendererCounts = new int[5];
        int onscreen = 0;
        int onscreenBelowY128 = 0;
        double farthestSquared = 0.0D;
        ICamera camera = minecraft.activeCamera;
        for (int i = 0; i < count; i++) {
            ChunkRenderer renderer = source[i];
            rendererCounts[0]++;
            boolean hidden = !renderer.visible || (occlusionEnabled && !renderer.occlusionVisible);
            // Each renderer lands in exactly one of slots 1 to 4. An empty pass 0 counts as
            // skipping even when the renderer is clipped or occluded.
            if (renderer.empty[0]) {
                rendererCounts[1]++;
            } else if (!renderer.visible) {
                rendererCounts[2]++;
            } else if (hidden) {
                rendererCounts[3]++;
            } else {
                rendererCounts[4]++;
            }
            // Candidates are chosen by list id alone, so a renderer flagged empty for pass 0 can
            // still be a solid candidate.
            if (!hidden && renderer.getList(0) >= 0) {
                solid[solidCount++] = renderer;
            }
            if (!hidden && renderer.getList(1) >= 0) {
                translucent[translucentCount++] = renderer;
            }
            // On screen as the frustum clip counts it: in the frustum and not occluded.
            if (renderer.visible && renderer.occlusionVisible) {
                onscreen++;
                // posY is compared against block height 128.
                if (renderer.posY < 128) {
                    onscreenBelowY128++;
                }
                if (camera != null) {
                    // Squared distances are compared here and rooted once at the end. For example,
                    // 102,400 gives 320, which divided by 16 is 20.0 chunks.
                    farthestSquared = Math.max(farthestSquared, renderer.distanceToCameraSquared(camera));
                }
            }
        }

        long orderStartNanos = System.nanoTime();
        // Without a camera, both lists stay in scan order and the order time measures no sort.
        if (camera != null) {
            Comparator<ChunkRenderer> nearFirst = Comparator.comparingDouble(renderer -> renderer.distanceToCameraSquared(camera));
            Arrays.sort(solid, 0, solidCount, nearFirst);
            // Translucent candidates are ordered far to near, the reverse of the solid order.
            Arrays.sort(translucent, 0, translucentCount, nearFirst.reversed());
        }
        long orderTimeNanos = System.nanoTime() - orderStartNanos;

        // The per-frame path batches renderers that share a render origin; the plan keeps that
        // grouping, groups in order of their nearest renderer.
        ChunkRenderer[] planned = new ChunkRenderer[solidCount];
        int plannedCount = 0;
        // Only the newest plan is ever submitted, so its runs reuse one buffer.
        DrawRuns runs = this.opaqueRuns;
        runs.clear();
        // Claimed entries are set to null. With sorted A(o1), B(o2), C(o1), the plan is A, C, B
        // and there are two runs, [o1: A, C] and [o2: B]. The grouping visits pairs, so its cost
        // grows with the square of the solid count.
        for (int i = 0; i < solidCount; i++) {
            ChunkRenderer first = solid[i];
            if (first == null) {
                continue;
            }
            for (int j = i; j < solidCount; j++) {
                ChunkRenderer renderer = solid[j];
                if (renderer != null && renderer.xRender == first.xRender && renderer.yRender == first.yRender && renderer.zRender == first.zRender) {
                    planned[plannedCount++] = renderer;
                    runs.add(renderer, renderer.getList(0));
                    // This overwrites solidBuffer, which the next build refills anyway.
                    solid[j] = null;
                }
            }
        }

        return new BuildResult(
                new OpaqueDrawPlan(planned, plannedCount, runs),
                Arrays.copyOf(translucent, translucentCount),
                translucentCount,
                rendererCounts,
                onscreen,
                onscreenBelowY128,
                Math.sqrt(farthestSquared) / 16.0D,
                orderTimeNanos
        );
    }

    /**
     * Draws the pass 0 lists of the plan's first renderers, with fog off during the pass when the
     * fog setting is off.
     *
     * @param plan the cached solid plan
     * @param solidCandidateCount how many of the plan's renderers to draw
     * @param partialTick partial tick for the camera position
     * @param minecraft minecraft instance
     * @return the submit time and the number drawn
     */
    public SubmitResult submitOpaquePlan(OpaqueDrawPlan plan, int solidCandidateCount, double partialTick, Minecraft minecraft) {
        long startNanos = System.nanoTime();
        // A null plan or a count of zero or below draws nothing and still reports the elapsed
        // time.
        int drawn = plan == null ? 0 : Math.min(solidCandidateCount, plan.count);
        if (drawn <= 0) {
            return new SubmitResult(System.nanoTime() - startNanos, 0);
        }

        // Fog is turned off only for this pass and turned back on afterward.
        boolean fogEnabled = minecraft.gameSettings.fog.value;
        if (!fogEnabled) {
            GL11.glDisable(GL11.GL_FOG);
        }
        plan.runs.draw(drawn, partialTick, minecraft);
        if (!fogEnabled) {
            GL11.glEnable(GL11.GL_FOG);
        }
        return new SubmitResult(System.nanoTime() - startNanos, drawn);
    }

    /**
     * Records the translucent lists of the given candidates as the pending replay.
     *
     * @param candidates translucent candidates, in draw order
     * @param count valid prefix of candidates
     * @param renderPass the pass whose lists are recorded
     * @param minecraft minecraft instance
     * @return the time spent and the number recorded
     */
    public TranslucentReplayResult prepareTranslucentReplay(ChunkRenderer[] candidates, int count, int renderPass, Minecraft minecraft) {
        // Wraps the array without copying. A count larger than the array throws
        // IndexOutOfBoundsException from subList.
        return this.prepareTranslucentReplay(Arrays.asList(candidates).subList(0, count), renderPass, minecraft);
    }

    /**
     * Records the translucent lists of the per-frame path's renderers as the pending replay.
     *
     * @param renderers renderers collected for the pass, in draw order
     * @param renderPass the pass whose lists are recorded
     * @param minecraft minecraft instance
     * @return the time spent and the number recorded
     */
    public TranslucentReplayResult prepareTranslucentReplay(List<ChunkRenderer> renderers, int renderPass, Minecraft minecraft) {
        long startNanos = System.nanoTime();
        // Clears the earlier replay so the recording holds only this call's lists.
        this.reset();
        for (ChunkRenderer renderer : renderers) {
            int list = renderer.getList(renderPass);
            // Renderers without a list for the pass are skipped, so the recorded count can be
            // lower than the number of renderers.
            if (list >= 0) {
                this.pendingTranslucent.add(renderer, list);
                this.pendingTranslucentCount++;
            }
        }
        return new TranslucentReplayResult(System.nanoTime() - startNanos, this.pendingTranslucentCount);
    }

    /**
     * Returns whether a translucent replay is waiting to be drawn for the pass.
     *
     * @param renderPass the pass the game is drawing
     * @return true when the translucent pass has recorded lists
     */
    public boolean hasPendingTranslucentReplay(int renderPass) {
        // Only pass 1 replays, even if lists were recorded for another pass.
        return renderPass == 1 && this.pendingTranslucentCount > 0;
    }

    /**
     * Draws the pending translucent lists; they stay pending for the game's second translucent
     * call until the next prepare or reset.
     *
     * @param renderPass the pass the game is drawing
     * @param partialTick partial tick for the camera position
     * @param minecraft minecraft instance
     */
    public void replayPendingTranslucent(int renderPass, double partialTick, Minecraft minecraft) {
        if (this.hasPendingTranslucentReplay(renderPass)) {
            // Nothing is cleared after drawing, so the game's next translucent call draws the same
            // lists again.
            this.pendingTranslucent.draw(this.pendingTranslucentCount, partialTick, minecraft);
        }
    }
}
