/*
 * Replaces the client terrain renderer's chunk rebuild scheduling and legacy terrain submission
 * with a queue that is filled gradually outward from the camera. Each frame a discovery walk steps
 * over square rings of chunk columns around the camera's chunk, starting at the column the view
 * points toward, and queues dirty sections. A catch-up walk requeues dirty sections that a frustum
 * prune dropped, and it finds them through per-column and per-ring backlog counts. The rebuild
 * step sorts the queue by visibility and distance and spends a time budget derived from the
 * smoothed frame time. Render passes reuse a cached candidate list of terrain-active renderers
 * from LegacyTerrainBackend until a rebuild, a visibility change or a camera move invalidates it,
 * and loadRenderers resets all of this shared state.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;
import com.example.chandlersoptimizations.client.terrain.LegacyTerrainBackend;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.GLAllocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.options.ScreenOptions;
import net.minecraft.client.render.CameraSorter;
import net.minecraft.client.render.DisplayList;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.block.model.BlockModelLeaves;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.render.terrain.TerrainRendererLegacy;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.util.helper.MathHelper;
import net.minecraft.core.util.phys.Vec3;

import org.lwjgl.opengl.ARBOcclusionQuery;
import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fields marked Unique are added to RenderGlobal, while Shadow fields and methods are the target's
 * own members, so writes to them such as chunkRenderersToUpdate or renderersLoaded change the
 * renderer's own state directly.
 */
@Mixin(RenderGlobal.class)
public abstract class RenderGlobalMixin {
    /**
     * Serves two roles: it caps how many queued renderers that are neither visible nor near are
     * rebuilt per frame, and it is the minimum rebuild count before the adaptive budget may stop a
     * frame, unless getMinimumChunkRebuilds lowers that minimum to 1.
     */
    @Unique
    private static final int MIN_REBUILDS_PER_FRAME = 2;
    /**
     * Hard cap on rebuilds per frame; used directly when the adaptive budget is off and as the
     * upper bound of every getChunkRebuildLimit tier.
     */
    @Unique
    private static final int MAX_REBUILDS_PER_FRAME = 12;
    /**
     * Queue size that seedInitialQueue fills to after loadRenderers, and also the column scan
     * limit for that seeding; with a grid of 17 by 16 by 17 sections (4624) the seeded queue stops
     * short of the full grid.
     */
    @Unique
    private static final int INITIAL_QUEUE_LIMIT = 4096;
    /**
     * Squared distance used by shouldEagerlyQueueRenderer; 16384 is 128 squared, so sections
     * within 128 units of the camera stay queued even when culled.
     */
    @Unique
    private static final float EAGER_QUEUE_DISTANCE_SQ = 16384.0F;
    /**
     * Queue length that per-frame discovery tops up to; discovery adds nothing once
     * chunkRenderersToUpdate holds this many entries.
     */
    @Unique
    private static final int DISCOVERY_QUEUE_TARGET = 20;
    /**
     * Most sections a single discovery pass may add to the queue.
     */
    @Unique
    private static final int DISCOVERY_BATCH_LIMIT = 16;
    /**
     * Most in-grid columns a single discovery pass examines; positions that fall outside the grid
     * do not count toward it.
     */
    @Unique
    private static final int DISCOVERY_SCAN_LIMIT = 768;
    /**
     * Catch-up batch size when build frustum priority is on.
     */
    @Unique
    private static final int DISCOVERY_CATCHUP_BATCH_LIMIT = 16;
    /**
     * Floor of getCatchupScanLimit for steep views; the limit ramps from here up to the full
     * column count as the view turns horizontal.
     */
    @Unique
    private static final int MIN_CATCHUP_SCAN_LIMIT = 256;
    /**
     * Squared horizontal length of the view vector at or above which catch-up may scan every
     * column; 0.64 is 0.8 squared.
     */
    @Unique
    private static final double FULL_CATCHUP_HORIZONTAL_VIEW_SQ = 0.64;
    /**
     * Once this long (one second) has passed since the backlog arrays were last rebuilt,
     * refreshColumnBacklogStateIfNeeded rebuilds them from the renderer grid.
     */
    @Unique
    private static final long COLUMN_BACKLOG_RESYNC_INTERVAL_NANOS = 1_000_000_000L;
    /**
     * With build frustum priority off, catch-up runs only during this one-second window after the
     * discovery origin or the priority view changes.
     */
    @Unique
    private static final long CURRENT_PRIORITY_OFF_CATCHUP_SETTLE_NANOS = 1_000_000_000L;
    /**
     * Catch-up batch size during that window, smaller than the frustum-priority batch.
     */
    @Unique
    private static final int CURRENT_PRIORITY_OFF_CATCHUP_BATCH_LIMIT = 4;
    /**
     * Chebyshev chunk distance between grid maintenance positions that clears and reseeds the
     * queue; at 1, any change of camera chunk column does so.
     */
    @Unique
    private static final int REPOSITION_QUEUE_RESEED_DISTANCE_CHUNKS = 1;

    @Shadow
    public List<TileEntity> tileEntities;
    @Shadow
    private WorldClient worldObj;
    /**
     * Ordered by CameraSorter in loadRenderers only; the per-frame sort in sortAndRender is
     * redirected to a no-op, so this order is kept until the next load.
     */
    @Shadow
    private ChunkRenderer[] sortedChunkRenderers;
    /**
     * Grid storage indexed as (z * renderChunksTall + y) * renderChunksWide + x; lookups map world
     * section coordinates onto slots modulo the grid size and then check the renderer's posX, posY
     * and posZ to confirm the slot shows that position.
     */
    @Shadow
    private ChunkRenderer[] chunkRenderers;
    @Shadow
    private int renderChunksWide;
    @Shadow
    private int renderChunksTall;
    @Shadow
    private int renderChunksDeep;
    @Shadow
    private int glRenderListBase;
    @Shadow
    @Final
    private Minecraft mc;
    @Shadow
    private boolean occlusionEnabled;
    @Shadow
    private IntBuffer glOcclusionQueryBase;
    @Shadow
    private int minBlockX;
    @Shadow
    private int minBlockY;
    @Shadow
    private int minBlockZ;
    @Shadow
    private int maxBlockX;
    @Shadow
    private int maxBlockY;
    @Shadow
    private int maxBlockZ;
    @Shadow
    public abstract void updateStars();
    @Shadow
    private Integer renderDistance;
    @Shadow
    private int renderEntitiesStartupCounter;
    @Shadow
    private int renderersLoaded;
    @Shadow
    private int renderersBeingClipped;
    @Shadow
    private int renderersBeingOccluded;
    @Shadow
    private int renderersBeingRendered;
    @Shadow
    private int renderersSkippingRenderPass;
    @Shadow
    @Final
    private List<ChunkRenderer> glRenderLists;
    @Shadow
    @Final
    private DisplayList[] allDisplayLists;
    /**
     * The rebuild queue itself; every add made in this class goes through queueRenderer so the
     * identity set queuedChunkRenderers stays in step with it.
     */
    @Shadow
    @Final
    public List<ChunkRenderer> chunkRenderersToUpdate;
    @Shadow
    public abstract void deleteRenderListBase();
    @Shadow
    public abstract void markRenderersForNewPosition(int x, int y, int z);

    /**
     * Identity-keyed mirror of chunkRenderersToUpdate giving constant-time membership checks; a
     * failed add to it is how queueRenderer rejects duplicates.
     */
    @Unique
    private final Set<ChunkRenderer> chandlersoptimizations$queuedChunkRenderers = Collections.newSetFromMap(new IdentityHashMap<ChunkRenderer, Boolean>());
    /**
     * Renderers that are compiled and not empty, kept in insertion order; the set declared next
     * holds the same renderers for membership tests, and the two are always changed together.
     */
    @Unique
    private final List<ChunkRenderer> chandlersoptimizations$terrainActiveChunkRenderers = new ArrayList<ChunkRenderer>();
    @Unique
    private final Set<ChunkRenderer> chandlersoptimizations$terrainActiveChunkRendererSet = Collections.newSetFromMap(new IdentityHashMap<ChunkRenderer, Boolean>());
    /**
     * Dirty, unqueued renderers currently counted in the column backlog arrays, so
     * trackColumnBacklog counts a renderer only once and consumeColumnBacklog only undoes a
     * counted one.
     */
    @Unique
    private final Set<ChunkRenderer> chandlersoptimizations$columnBacklogTrackedRenderers = Collections.newSetFromMap(new IdentityHashMap<ChunkRenderer, Boolean>());
    /**
     * Snapshot array of the terrain-active list handed to the backend; only the first
     * sortedTerrainActiveChunkRendererCount slots are current, and the array is only ever grown,
     * never shrunk.
     */
    @Unique
    private ChunkRenderer[] chandlersoptimizations$sortedTerrainActiveChunkRenderers = new ChunkRenderer[0];
    @Unique
    private int chandlersoptimizations$sortedTerrainActiveChunkRendererCount = 0;
    /**
     * Set when terrain-active membership changes or the grid is repositioned, forcing both the
     * snapshot and the candidate cache to be rebuilt before the next cached render.
     */
    @Unique
    private boolean chandlersoptimizations$terrainActiveOrderDirty = false;
    /**
     * Solid candidates come from the cached opaque plan and translucent candidates from the same
     * build; the counts bound the live prefix of each array.
     */
    @Unique
    private ChunkRenderer[] chandlersoptimizations$solidCandidates = new ChunkRenderer[0];
    @Unique
    private ChunkRenderer[] chandlersoptimizations$translucentCandidates = new ChunkRenderer[0];
    @Unique
    private int chandlersoptimizations$solidCandidateCount = 0;
    @Unique
    private int chandlersoptimizations$translucentCandidateCount = 0;
    /**
     * Frame counters from the last candidate build, added again each pass-0 frame because the
     * cached path skips the per-renderer scan that would otherwise bump them.
     */
    @Unique
    private int chandlersoptimizations$cachedRenderersLoaded = 0;
    @Unique
    private int chandlersoptimizations$cachedRenderersSkippingRenderPass = 0;
    @Unique
    private int chandlersoptimizations$cachedRenderersBeingClipped = 0;
    @Unique
    private int chandlersoptimizations$cachedRenderersBeingOccluded = 0;
    @Unique
    private int chandlersoptimizations$cachedRenderersBeingRendered = 0;
    @Unique
    private int chandlersoptimizations$cachedSectionsOnscreen = 0;
    @Unique
    private int chandlersoptimizations$cachedSectionsOnscreenBelowY128 = 0;
    @Unique
    private double chandlersoptimizations$cachedFarthestRenderedDistanceChunks = 0.0D;
    /**
     * False whenever a rebuild, visibility change or grid move could have changed the candidates;
     * renderSortedRenderers rebuilds the cache before use while it is false.
     */
    @Unique
    private boolean chandlersoptimizations$candidateCacheValid = false;
    @Unique
    private LegacyTerrainBackend.OpaqueDrawPlan chandlersoptimizations$opaqueDrawPlan = null;
    @Unique
    private final LegacyTerrainBackend chandlersoptimizations$legacyTerrainBackend = new LegacyTerrainBackend();
    /**
     * Frustum and partial tick saved by clipRenderersByFrustum so that queue decisions in
     * sortAndRender and discovery can cull a renderer without a frustum argument; null until the
     * first clip.
     */
    @Unique
    private CameraFrustum chandlersoptimizations$lastFrustum = null;
    @Unique
    private float chandlersoptimizations$lastFrustumPartialTick = 0.0F;
    /**
     * Chunk column that the discovery and catch-up rings are centred on; Integer.MIN_VALUE means
     * unset, which makes getRendererRingRadius return Integer.MAX_VALUE for every renderer.
     */
    @Unique
    private int chandlersoptimizations$discoveryOriginChunkX = Integer.MIN_VALUE;
    @Unique
    private int chandlersoptimizations$discoveryOriginChunkZ = Integer.MIN_VALUE;
    /**
     * Camera position and view vector from the previous discovery pass; NaN before the first pass,
     * which hasDiscoveryCameraMoved treats as not moved.
     */
    @Unique
    private double chandlersoptimizations$lastDiscoveryCameraX = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastDiscoveryCameraY = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastDiscoveryCameraZ = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastDiscoveryViewX = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastDiscoveryViewY = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastDiscoveryViewZ = Double.NaN;
    /**
     * Horizontal view direction used to pick each ring's starting column; refreshed only when the
     * camera moved or the origin changed, so ring walks keep one orientation between refreshes.
     */
    @Unique
    private double chandlersoptimizations$priorityViewX = Double.NaN;
    @Unique
    private double chandlersoptimizations$priorityViewZ = Double.NaN;
    @Unique
    private long chandlersoptimizations$lastChunkPriorityRefreshNanos = Long.MIN_VALUE;
    /**
     * When true, updateRenderersPrioritized resorts the queue before rebuilding, provided build
     * frustum priority is on; set by priority view changes and by queue clears.
     */
    @Unique
    private boolean chandlersoptimizations$chunkQueuePriorityOrderDirty = true;
    /**
     * Discovery cursor: current ring radius, index within the ring in centred order, cached start
     * step, and the radius that start step was computed for, where -1 forces recomputation.
     */
    @Unique
    private int chandlersoptimizations$discoveryRadius = 0;
    @Unique
    private int chandlersoptimizations$discoveryPhaseStep = 0;
    @Unique
    private int chandlersoptimizations$discoveryRingStartStep = 0;
    @Unique
    private int chandlersoptimizations$discoveryRingStartRadius = -1;
    /**
     * Catch-up cursor with the same layout as the discovery cursor, advanced separately so the two
     * walks each keep their own place.
     */
    @Unique
    private int chandlersoptimizations$catchupRadius = 0;
    @Unique
    private int chandlersoptimizations$catchupPhaseStep = 0;
    @Unique
    private int chandlersoptimizations$catchupRingStartStep = 0;
    @Unique
    private int chandlersoptimizations$catchupRingStartRadius = -1;
    /**
     * Nanoseconds spent inside queueCatchupColumn during the current catch-up call, so the
     * profiler breakdown can separate queueing time from scanning time; saved and restored around
     * each call.
     */
    @Unique
    private long chandlersoptimizations$catchupProfileQueueNanos = 0L;
    /**
     * Per column, indexed realZ * renderChunksWide + realX: number of dirty sections not currently
     * queued.
     */
    @Unique
    private int[] chandlersoptimizations$columnBacklogCounts = new int[0];
    /**
     * Per column bitmask with bit chunkY set for each vertical section that is in the backlog.
     */
    @Unique
    private int[] chandlersoptimizations$columnBacklogMasks = new int[0];
    /**
     * Per ring radius around the discovery origin: backlog count, letting catch-up skip rings with
     * nothing to requeue; empty until a resync sizes it.
     */
    @Unique
    private int[] chandlersoptimizations$columnBacklogRingCounts = new int[0];
    /**
     * Requests a full rebuild of the backlog arrays at the next refresh; set on grid load and on
     * every discovery reset.
     */
    @Unique
    private boolean chandlersoptimizations$columnBacklogStateDirty = true;
    @Unique
    private long chandlersoptimizations$lastColumnBacklogResyncNanos = 0L;
    /**
     * Result of shouldRunGridMaintenance for the current sortAndRender call.
     */
    @Unique
    private boolean chandlersoptimizations$runGridMaintenanceThisSort = true;
    /**
     * Computed at the head of markRenderersForNewPosition and read at its tail; the tail's finally
     * block always clears it.
     */
    @Unique
    private boolean chandlersoptimizations$reseedQueueDuringGridMaintenance = false;
    /**
     * Camera chunk column at the last grid maintenance; Integer.MIN_VALUE forces maintenance and
     * disables reseeding on the next call.
     */
    @Unique
    private int chandlersoptimizations$lastGridMaintenanceChunkX = Integer.MIN_VALUE;
    @Unique
    private int chandlersoptimizations$lastGridMaintenanceChunkZ = Integer.MIN_VALUE;
    /**
     * Camera position when the terrain-active snapshot was last taken; NaN forces a refresh.
     */
    @Unique
    private double chandlersoptimizations$lastTerrainOrderX = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastTerrainOrderY = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastTerrainOrderZ = Double.NaN;
    /**
     * Running estimates of one rebuild's cost, seeded at 1.5 ms and 2.5 ms and reset to those
     * values by loadRenderers; combined in getConservativeChunkRebuildEstimateNanos.
     */
    @Unique
    private double chandlersoptimizations$smoothedChunkRebuildTimeNanos = 1_500_000.0D;
    @Unique
    private double chandlersoptimizations$peakChunkRebuildTimeNanos = 2_500_000.0D;
    /**
     * True while seedInitialQueue runs, which suppresses catch-up so that seeding is pure
     * discovery.
     */
    @Unique
    private boolean chandlersoptimizations$initialQueueSeedingInProgress = false;
    /**
     * End of the catch-up window used when build frustum priority is off.
     */
    @Unique
    private long chandlersoptimizations$currentPriorityOffCatchupUntilNanos = 0L;
    /**
     * True while loadRenderers creates renderers; trackDirtyQueueAdd drops queue adds during that
     * time.
     */
    @Unique
    private boolean chandlersoptimizations$loadingRenderers = false;

    /**
     * Runs discovery at the start of sortAndRender for pass 0 only, so the translucent pass does
     * not repeat the queue top-up.
     */
    @Inject(method = "sortAndRender", at = @At("HEAD"))
    private void chandlersoptimizations$discoverFrontFacingChunks(ICamera camera,
                                                                   int renderPass,
                                                                   double partialTick,
                                                                   CallbackInfoReturnable<Integer> cir) {
        if (renderPass != 0) {
            return;
        }

        chandlersoptimizations$runDiscoveryPass(camera, partialTick);
    }

    @Unique
    private void chandlersoptimizations$runDiscoveryPass(ICamera camera, double partialTick) {
        // A null camera is possible when clipRenderersByFrustum passes mc.activeCamera; discovery
        // then does nothing.
        if (camera == null) {
            return;
        }

        // Timing sits in a finally block so the profiler receives the elapsed time even if
        // discovery throws.
        long startNanos = System.nanoTime();
        try {
            // The limit getters return fixed constants and ignore their argument; with the current
            // values one pass tops the queue up to 20 entries, adds at most 16 sections and scans
            // at most 768 columns.
            int discoveryQueueTarget = chandlersoptimizations$getDiscoveryQueueTarget();
            chandlersoptimizations$queueSpiralCandidates(
                    camera,
                    partialTick,
                    discoveryQueueTarget,
                    chandlersoptimizations$getDiscoveryBatchLimit(discoveryQueueTarget),
                    chandlersoptimizations$getDiscoveryScanLimit(discoveryQueueTarget)
            );
        } finally {
            ClientProfilerState.recordLegacyDiscoveryTime(System.nanoTime() - startNanos);
        }
    }

    /**
     * @reason Queue initial chunk rebuilds around the player instead of by raw storage order
     */
    @Overwrite
    public void loadRenderers() {
        // Rebuilds the section grid from the render distance, resets every cache and cursor kept
        // here, and then seeds the rebuild queue outward from the camera instead of in storage
        // order. A null world returns after updating the render distance, leaving the old grid in
        // place.
        ScreenOptions.queueReload = false;

        this.updateStars();
        BlockModelLeaves.setGraphicsLevel(this.mc.gameSettings.fancyGraphics.value == 1);

        this.renderDistance = this.mc.gameSettings.renderDistance.value;
        if (this.worldObj == null) {
            return;
        }

        // Old renderers are deleted before their display list base is released below.
        if (this.chunkRenderers != null) {
            for (ChunkRenderer chunkRenderer : this.chunkRenderers) {
                chunkRenderer.delete();
            }
        }

        // Example: render distance 8 gives 256 blocks across, so 17 sections wide and deep; a
        // world 256 blocks high gives 16 tall, for 17 * 16 * 17 = 4624 renderers.
        int renderDiameterBlocks = this.renderDistance * 16 * 2;
        this.renderChunksWide = renderDiameterBlocks / 16 + 1;
        this.renderChunksTall = this.worldObj.getHeightBlocks() / 16;
        this.renderChunksDeep = renderDiameterBlocks / 16 + 1;

        int chunkRendererCount = this.renderChunksWide * this.renderChunksTall * this.renderChunksDeep;

        this.deleteRenderListBase();
        // Three consecutive display lists per renderer; renderListOffset advances by 3 per
        // renderer in the loop to match.
        this.glRenderListBase = GLAllocation.generateDisplayLists(chunkRendererCount * 3);
        // Must precede the loop, which reads one query id per renderer from the buffer.
        this.chandlersoptimizations$ensureOcclusionQueryCapacity(chunkRendererCount);

        this.chunkRenderers = new ChunkRenderer[chunkRendererCount];
        this.sortedChunkRenderers = new ChunkRenderer[chunkRendererCount];
        // All queue, terrain-active, candidate and backlog state refers to the old renderer
        // objects, so it is cleared here; the fresh renderers all start dirty and are queued again
        // below.
        this.chandlersoptimizations$queuedChunkRenderers.clear();
        this.chandlersoptimizations$terrainActiveChunkRenderers.clear();
        this.chandlersoptimizations$terrainActiveChunkRendererSet.clear();
        this.chandlersoptimizations$columnBacklogTrackedRenderers.clear();
        this.chandlersoptimizations$columnBacklogRingCounts = new int[0];
        this.chandlersoptimizations$sortedTerrainActiveChunkRendererCount = 0;
        this.chandlersoptimizations$terrainActiveOrderDirty = false;
        this.chandlersoptimizations$candidateCacheValid = false;
        this.chandlersoptimizations$solidCandidateCount = 0;
        this.chandlersoptimizations$translucentCandidateCount = 0;
        this.chandlersoptimizations$opaqueDrawPlan = null;
        this.chandlersoptimizations$cachedRenderersLoaded = 0;
        this.chandlersoptimizations$cachedRenderersSkippingRenderPass = 0;
        this.chandlersoptimizations$cachedRenderersBeingClipped = 0;
        this.chandlersoptimizations$cachedRenderersBeingOccluded = 0;
        this.chandlersoptimizations$cachedRenderersBeingRendered = 0;
        this.chandlersoptimizations$cachedSectionsOnscreen = 0;
        this.chandlersoptimizations$cachedSectionsOnscreenBelowY128 = 0;
        this.chandlersoptimizations$cachedFarthestRenderedDistanceChunks = 0.0D;
        this.chandlersoptimizations$legacyTerrainBackend.reset();
        // Clears the discovery origin, so the next discovery pass counts as an origin change and
        // restarts its rings at the camera's chunk.
        this.chandlersoptimizations$resetDiscoveryState();
        // MIN_VALUE forces grid maintenance on the next sortAndRender and keeps
        // markRenderersForNewPosition from reseeding.
        this.chandlersoptimizations$lastGridMaintenanceChunkX = Integer.MIN_VALUE;
        this.chandlersoptimizations$lastGridMaintenanceChunkZ = Integer.MIN_VALUE;
        this.chandlersoptimizations$lastTerrainOrderX = Double.NaN;
        this.chandlersoptimizations$lastTerrainOrderY = Double.NaN;
        this.chandlersoptimizations$lastTerrainOrderZ = Double.NaN;
        this.chandlersoptimizations$runGridMaintenanceThisSort = true;
        this.chandlersoptimizations$smoothedChunkRebuildTimeNanos = 1_500_000.0D;
        this.chandlersoptimizations$peakChunkRebuildTimeNanos = 2_500_000.0D;
        // The backlog arrays are rebuilt right after the creation loop by
        // resyncColumnBacklogState.
        this.chandlersoptimizations$columnBacklogStateDirty = true;
        this.chandlersoptimizations$lastColumnBacklogResyncNanos = 0L;

        int renderListOffset = 0;
        int chunkIndex = 0;

        this.minBlockX = 0;
        this.minBlockY = 0;
        this.minBlockZ = 0;
        // These bounds hold section counts, not block coordinates.
        this.maxBlockX = this.renderChunksWide;
        this.maxBlockY = this.renderChunksTall;
        this.maxBlockZ = this.renderChunksDeep;

        // Clears the dirty flag on renderers still queued from the old grid before that queue is
        // dropped.
        for (ChunkRenderer chunkRenderer : this.chunkRenderersToUpdate) {
            chunkRenderer.dirty = false;
        }

        this.chunkRenderersToUpdate.clear();
        this.tileEntities.clear();

        // Set around the loop so any queue adds routed through the markDirty redirect are dropped;
        // the finally keeps a failed load from leaving adds disabled.
        this.chandlersoptimizations$loadingRenderers = true;
        try {
            for (int x = 0; x < this.renderChunksWide; ++x) {
                for (int y = 0; y < this.renderChunksTall; ++y) {
                    for (int z = 0; z < this.renderChunksDeep; ++z) {
                        // Storage index with x varying fastest, then y, then z. Example with 17
                        // wide and 16 tall: x 3, y 2, z 1 gives (1 * 16 + 2) * 17 + 3 = 309.
                        int index = (z * this.renderChunksTall + y) * this.renderChunksWide + x;
                        this.chunkRenderers[index] = this.mc.terrainRenderer.createChunkRenderer(
                                this.worldObj,
                                this.tileEntities,
                                x * 16,
                                y * 16,
                                z * 16,
                                16,
                                this.glRenderListBase + renderListOffset
                        );
                        // Occlusion ids are taken in creation order, so a renderer's id and its
                        // occlusion slot share chunkIndex.
                        if (this.occlusionEnabled) {
                            this.chunkRenderers[index].occlusionId = this.glOcclusionQueryBase.get(chunkIndex);
                        }
                        this.chunkRenderers[index].occlusionQuerying = false;
                        this.chunkRenderers[index].occlusionVisible = true;
                        this.chunkRenderers[index].visible = true;
                        this.chunkRenderers[index].id = chunkIndex++;
                        // Every new renderer starts dirty and visible, so discovery and seeding
                        // treat all of them as needing a build.
                        this.chunkRenderers[index].setDirty();
                        this.sortedChunkRenderers[index] = this.chunkRenderers[index];
                        renderListOffset += 3;
                    }
                }
            }
        } finally {
            this.chandlersoptimizations$loadingRenderers = false;
        }
        // With the discovery origin unset every ring radius is Integer.MAX_VALUE, so this fills
        // column counts and masks but no ring counts; ring counts appear on the first resync after
        // an origin is set.
        this.chandlersoptimizations$resyncColumnBacklogState();

        // Both branches set the seeding flag so catch-up stays off until seedInitialQueue's
        // finally clears it. With a camera, markRenderersForNewPosition first places the grid
        // around it, and its tail hook also runs one small discovery pass; the sorted array is
        // then ordered once, since the per-frame sort is redirected away.
        if (this.mc.activeCamera != null) {
            this.chandlersoptimizations$initialQueueSeedingInProgress = true;
            this.markRenderersForNewPosition(
                    MathHelper.floor(this.mc.activeCamera.getX()),
                    MathHelper.floor(this.mc.activeCamera.getY()),
                    MathHelper.floor(this.mc.activeCamera.getZ())
            );
            Arrays.sort(this.sortedChunkRenderers, new CameraSorter(this.mc.activeCamera));
            this.chandlersoptimizations$seedInitialQueue();
        } else {
            this.chandlersoptimizations$initialQueueSeedingInProgress = true;
            this.chandlersoptimizations$seedInitialQueue();
        }

        this.renderEntitiesStartupCounter = 2;
    }

    /**
     * @reason Budget per-frame chunk rebuilds so queue trickling does not monopolize the frame
     */
    @Overwrite
    public boolean updateRenderers(ICamera camera) {
        // Returns true only when the queue is empty after this frame's rebuilds.
        return this.chandlersoptimizations$updateRenderersPrioritized(camera);
    }

    /**
     * @reason Reuse stable terrain-active candidate/order data when the batch and camera basis have not changed
     */
    @Overwrite
    private int renderSortedRenderers(int min, int max, int renderPass, double partialTick) {
        // The cached path needs the legacy terrain renderer, the toggle, a call covering the whole
        // sorted array, and not both occlusionEnabled and the advancedOpenGL setting; any other
        // call uses the uncached scan.
        boolean optimized = ClientToggleState.isTerrainCandidateCacheEnabled()
                && this.mc.terrainRenderer instanceof TerrainRendererLegacy
                && min == 0
                && max == this.sortedChunkRenderers.length
                && !(this.occlusionEnabled && this.mc.gameSettings.advancedOpenGL.value);
        if (!optimized) {
            return this.chandlersoptimizations$renderSortedRenderersVanilla(min, max, renderPass, partialTick);
        }

        // Rebuilt when invalidated, when the terrain-active set changed, or when the camera moved
        // more than 4 units since the last snapshot.
        if (!this.chandlersoptimizations$candidateCacheValid
                || this.chandlersoptimizations$terrainActiveOrderDirty
                || this.chandlersoptimizations$shouldRefreshTerrainOrder()) {
            this.chandlersoptimizations$buildLegacyCandidateCache();
        }

        // Pass 0 also adds the cached frame counters, since this path skips the scan that
        // increments them; pass 1 reuses the same cache without adding them again.
        if (renderPass == 0) {
            this.chandlersoptimizations$recordCachedLegacyCandidateMetrics();
            return this.chandlersoptimizations$submitLegacyCandidates(this.chandlersoptimizations$solidCandidates, this.chandlersoptimizations$solidCandidateCount, 0, partialTick);
        }

        return this.chandlersoptimizations$submitLegacyCandidates(this.chandlersoptimizations$translucentCandidates, this.chandlersoptimizations$translucentCandidateCount, 1, partialTick);
    }

    /**
     * Routes markDirty's queue add through queueRenderer so duplicates are rejected and the
     * identity set and column backlog stay in step; returns false without queueing while
     * loadRenderers creates renderers.
     */
    @Redirect(method = "markDirty", at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z"))
    private boolean chandlersoptimizations$trackDirtyQueueAdd(List<ChunkRenderer> queuedRenderers, Object rendererObject) {
        if (this.chandlersoptimizations$loadingRenderers) {
            return false;
        }

        return this.chandlersoptimizations$queueRenderer((ChunkRenderer) rendererObject);
    }

    /**
     * Repositioned renderers are not queued here; the tail hook and later discovery passes queue
     * them by distance from the camera instead.
     */
    @Redirect(method = "markRenderersForNewPosition", at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z"))
    private boolean chandlersoptimizations$skipMovedQueueAdd(List<ChunkRenderer> queuedRenderers, Object rendererObject) {
        return false;
    }

    /**
     * Membership check against the identity set instead of a linear scan of the list.
     */
    @Redirect(method = "sortAndRender", at = @At(value = "INVOKE", target = "Ljava/util/List;contains(Ljava/lang/Object;)Z"))
    private boolean chandlersoptimizations$useQueuedRendererSet(List<ChunkRenderer> queuedRenderers, Object renderer) {
        return this.chandlersoptimizations$queuedChunkRenderers.contains(renderer);
    }

    /**
     * Replaces sortAndRender's queue add. Nothing is added while the queue is non-empty, leaving
     * top-ups to discovery. With build frustum priority on, the renderer is culled against the
     * last saved frustum and queued only if visible or near enough for eager queueing; before any
     * frustum was saved its current visible flag is used as it stands.
     */
    @Redirect(method = "sortAndRender", at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z"))
    private boolean chandlersoptimizations$trackSortQueueAdd(List<ChunkRenderer> queuedRenderers, Object rendererObject) {
        if (!this.chunkRenderersToUpdate.isEmpty()) {
            ClientProfilerState.recordBackgroundFrustumCheck(false);
            return false;
        }

        ChunkRenderer renderer = (ChunkRenderer) rendererObject;
        if (!this.chandlersoptimizations$shouldApplyBuildFrustumPriority()) {
            boolean queued = this.chandlersoptimizations$queueRenderer(renderer);
            ClientProfilerState.recordBackgroundFrustumCheck(queued);
            return queued;
        }

        if (this.chandlersoptimizations$lastFrustum != null) {
            renderer.cull(this.chandlersoptimizations$lastFrustum, this.chandlersoptimizations$lastFrustumPartialTick);
            boolean queued = (renderer.visible || this.chandlersoptimizations$shouldEagerlyQueueRenderer(renderer))
                    && this.chandlersoptimizations$queueRenderer(renderer);
            ClientProfilerState.recordBackgroundFrustumCheck(queued);
            return queued;
        }

        if (!renderer.visible && !this.chandlersoptimizations$shouldEagerlyQueueRenderer(renderer)) {
            return false;
        }

        return this.chandlersoptimizations$queueRenderer(renderer);
    }

    /**
     * Grid maintenance runs only when the camera entered a different chunk column than at the last
     * maintenance; otherwise the reposition call is skipped entirely for this frame.
     */
    @Redirect(
            method = "sortAndRender",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/RenderGlobal;markRenderersForNewPosition(III)V"
            )
    )
    private void chandlersoptimizations$timeRendererReposition(RenderGlobal renderGlobal, int x, int y, int z) {
        this.chandlersoptimizations$runGridMaintenanceThisSort = this.chandlersoptimizations$shouldRunGridMaintenance();
        if (!this.chandlersoptimizations$runGridMaintenanceThisSort) {
            return;
        }

        long startNanos = System.nanoTime();
        try {
            this.markRenderersForNewPosition(x, y, z);
        } finally {
            ClientProfilerState.recordRendererRepositionTime(System.nanoTime() - startNanos);
        }
    }

    /**
     * The per-frame sort of sortedChunkRenderers is dropped; that array keeps the CameraSorter
     * order from loadRenderers, and rebuild order comes from the prioritized queue instead.
     */
    @Redirect(
            method = "sortAndRender",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/Arrays;sort([Ljava/lang/Object;Ljava/util/Comparator;)V"
            )
    )
    private void chandlersoptimizations$skipFullRendererSort(Object[] renderers, Comparator comparator) {
    }

    /**
     * Decides at the head of markRenderersForNewPosition, before the tail hook records the new
     * maintenance chunk, whether this move clears and reseeds the queue; x >> 4 floors for
     * negative coordinates too, e.g. -1 >> 4 is -1.
     */
    @Inject(method = "markRenderersForNewPosition", at = @At("HEAD"))
    private void chandlersoptimizations$beginRendererReposition(int x, int y, int z, CallbackInfo ci) {
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        this.chandlersoptimizations$reseedQueueDuringGridMaintenance =
                this.chandlersoptimizations$shouldReseedQueueAfterGridMove(chunkX, chunkZ);
    }

    @Unique
    private boolean chandlersoptimizations$shouldRunGridMaintenance() {
        // A missing camera yields NaN and forces maintenance, as does an unset last maintenance
        // position.
        double cameraX = this.mc.activeCamera != null ? this.mc.activeCamera.getX() : Double.NaN;
        double cameraZ = this.mc.activeCamera != null ? this.mc.activeCamera.getZ() : Double.NaN;
        if (Double.isNaN(cameraX) || Double.isNaN(cameraZ)) {
            return true;
        }

        int cameraChunkX = MathHelper.floor(cameraX) >> 4;
        int cameraChunkZ = MathHelper.floor(cameraZ) >> 4;
        if (this.chandlersoptimizations$lastGridMaintenanceChunkX == Integer.MIN_VALUE || this.chandlersoptimizations$lastGridMaintenanceChunkZ == Integer.MIN_VALUE) {
            return true;
        }

        return cameraChunkX != this.chandlersoptimizations$lastGridMaintenanceChunkX
                || cameraChunkZ != this.chandlersoptimizations$lastGridMaintenanceChunkZ;
    }

    @Unique
    private boolean chandlersoptimizations$shouldReseedQueueAfterGridMove(int chunkX, int chunkZ) {
        // No reseed on the first maintenance after a load, when there is no previous chunk to
        // compare against.
        if (this.chandlersoptimizations$lastGridMaintenanceChunkX == Integer.MIN_VALUE
                || this.chandlersoptimizations$lastGridMaintenanceChunkZ == Integer.MIN_VALUE) {
            return false;
        }

        // Chebyshev distance in chunks: a move from (4, 7) to (5, 9) gives max(1, 2) = 2, which
        // meets the threshold of 1.
        int deltaX = Math.abs(chunkX - this.chandlersoptimizations$lastGridMaintenanceChunkX);
        int deltaZ = Math.abs(chunkZ - this.chandlersoptimizations$lastGridMaintenanceChunkZ);
        return Math.max(deltaX, deltaZ) >= REPOSITION_QUEUE_RESEED_DISTANCE_CHUNKS;
    }

    @Unique
    private boolean chandlersoptimizations$shouldApplyBuildFrustumPriority() {
        return ClientToggleState.isBuildFrustumCullingEnabled();
    }

    /**
     * @reason Cull only terrain-active renderers and prune off-screen entries from the rebuild queue
     */
    @Overwrite
    public void clipRenderersByFrustum(CameraFrustum frustum, float partialTick) {
        // Culls only terrain-active renderers instead of the whole grid while collecting on-screen
        // counts; then, with build frustum priority on, culls queued renderers and drops those
        // neither visible nor near, recording each as column backlog for catch-up. A change in any
        // active renderer's visible or occlusion flag invalidates the candidate cache.
        this.chandlersoptimizations$lastFrustum = frustum;
        this.chandlersoptimizations$lastFrustumPartialTick = partialTick;

        int activeChecks = 0;
        int queueChecks = 0;
        int queuePruned = 0;
        int queueSwept = 0;
        int activeRenderableSections = 0;
        int activeVisibleSections = 0;
        int activeVisibleBelowY128 = 0;
        double farthestVisibleDistanceChunks = 0.0D;
        boolean terrainVisibilityChanged = false;
        // Without a camera, distances are measured from the origin.
        double cameraX = this.mc.activeCamera != null ? this.mc.activeCamera.getX(partialTick) : 0.0D;
        double cameraY = this.mc.activeCamera != null ? this.mc.activeCamera.getY(partialTick) : 0.0D;
        double cameraZ = this.mc.activeCamera != null ? this.mc.activeCamera.getZ(partialTick) : 0.0D;

        long activeStartNanos = System.nanoTime();
        for (int i = 0; i < this.chandlersoptimizations$terrainActiveChunkRenderers.size(); i++) {
            ChunkRenderer renderer = this.chandlersoptimizations$terrainActiveChunkRenderers.get(i);
            if (renderer == null) {
                continue;
            }

            activeRenderableSections++;
            // Flags are captured before cull so a change can be detected; only an actual change
            // invalidates the cache.
            boolean wasVisible = renderer.visible;
            boolean wasOcclusionVisible = renderer.occlusionVisible;
            renderer.cull(frustum, partialTick);
            activeChecks++;
            if (renderer.visible && renderer.occlusionVisible) {
                activeVisibleSections++;
                if (renderer.posY < 128) {
                    activeVisibleBelowY128++;
                }

                // Distance from the camera to the section centre in chunk units. Example: section
                // at (32, 64, 0), camera at (8, 72, 8): centre (40, 72, 8), offset (32, 0, 0),
                // distance 32 / 16 = 2 chunks.
                double chunkCenterX = renderer.posX + 8.0D;
                double chunkCenterY = renderer.posY + 8.0D;
                double chunkCenterZ = renderer.posZ + 8.0D;
                double deltaX = chunkCenterX - cameraX;
                double deltaY = chunkCenterY - cameraY;
                double deltaZ = chunkCenterZ - cameraZ;
                double distanceChunks = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / 16.0D;
                if (distanceChunks > farthestVisibleDistanceChunks) {
                    farthestVisibleDistanceChunks = distanceChunks;
                }
            }
            if (wasVisible != renderer.visible || wasOcclusionVisible != renderer.occlusionVisible) {
                terrainVisibilityChanged = true;
            }
        }
        long activeElapsedNanos = System.nanoTime() - activeStartNanos;

        long queueStartNanos = System.nanoTime();
        if (this.chandlersoptimizations$shouldApplyBuildFrustumPriority()) {
            // In-place compaction: kept renderers shift down to writeIndex and the tail is trimmed
            // afterwards, avoiding repeated mid-list removals; null entries are skipped and so
            // also removed.
            int queueSize = this.chunkRenderersToUpdate.size();
            int writeIndex = 0;
            for (int i = 0; i < queueSize; i++) {
                ChunkRenderer renderer = this.chunkRenderersToUpdate.get(i);
                if (renderer == null) {
                    continue;
                }

                queueSwept++;
                // Terrain-active renderers were already culled in the loop above this frame, so
                // their flags are reused rather than culled twice.
                boolean terrainActive = this.chandlersoptimizations$terrainActiveChunkRendererSet.contains(renderer);
                if (!terrainActive) {
                    renderer.cull(frustum, partialTick);
                    queueChecks++;
                }

                boolean keepQueued = renderer.visible || this.chandlersoptimizations$shouldEagerlyQueueRenderer(renderer);
                // A dropped renderer leaves the identity set before trackColumnBacklog runs, since
                // that method ignores renderers still in the set.
                if (!keepQueued) {
                    this.chandlersoptimizations$queuedChunkRenderers.remove(renderer);
                    this.chandlersoptimizations$trackColumnBacklog(renderer);
                    queuePruned++;
                    continue;
                }

                if (writeIndex != i) {
                    this.chunkRenderersToUpdate.set(writeIndex, renderer);
                }
                writeIndex++;
            }

            // Removing from the end keeps each removal from shifting the remaining entries.
            for (int i = this.chunkRenderersToUpdate.size() - 1; i >= writeIndex; i--) {
                this.chunkRenderersToUpdate.remove(i);
            }
        }
        if (terrainVisibilityChanged) {
            this.chandlersoptimizations$candidateCacheValid = false;
        }
        ClientProfilerState.recordFrustumPhaseTimes(
                activeElapsedNanos,
                System.nanoTime() - queueStartNanos,
                queueSwept
        );
        ClientProfilerState.recordFrustumChecks(activeChecks, queueChecks, queuePruned);
        ClientProfilerState.setTerrainActiveRendererCount(activeRenderableSections);
        ClientProfilerState.setSectionsOnscreenCounts(activeVisibleSections, activeVisibleBelowY128);
        ClientProfilerState.setFarthestRenderedDistanceChunks(farthestVisibleDistanceChunks);

        // With the multi-draw terrain renderer, discovery runs here after culling, using this
        // call's partial tick.
        if (this.mc.terrainRenderer instanceof TerrainRendererMultiDraw) {
            this.chandlersoptimizations$runDiscoveryPass(this.mc.activeCamera, partialTick);
        }
    }

    /**
     * Single entry point for queue adds: the identity set add rejects null and duplicates, and the
     * backlog entry is consumed before appending, so a requeued section stops counting as backlog.
     * Returns whether the renderer was added.
     */
    @Unique
    private boolean chandlersoptimizations$queueRenderer(ChunkRenderer renderer) {
        if (renderer == null || !this.chandlersoptimizations$queuedChunkRenderers.add(renderer)) {
            return false;
        }

        this.chandlersoptimizations$consumeColumnBacklog(renderer);
        this.chunkRenderersToUpdate.add(renderer);
        return true;
    }

    /**
     * Removes only from the identity set; callers remove the list entry themselves.
     */
    @Unique
    private void chandlersoptimizations$dequeueRenderer(ChunkRenderer renderer) {
        if (renderer == null) {
            return;
        }

        this.chandlersoptimizations$queuedChunkRenderers.remove(renderer);
    }

    /**
     * Clears the list and the set together and marks the order for resorting. Dirty flags stay
     * set, so cleared renderers remain candidates for discovery.
     */
    @Unique
    private void chandlersoptimizations$clearRendererUpdateQueue() {
        this.chunkRenderersToUpdate.clear();
        this.chandlersoptimizations$queuedChunkRenderers.clear();
        this.chandlersoptimizations$chunkQueuePriorityOrderDirty = true;
    }

    /**
     * Tops the queue up toward targetQueueSize around the camera. Catch-up runs first, and if it
     * adds anything the pass ends there. Otherwise the discovery cursor walks outward ring by ring
     * from where it last stopped, until enough sections are added, the scan limit is reached, or
     * the walk runs past the outermost ring a second time in this call.
     */
    @Unique
    private void chandlersoptimizations$queueSpiralCandidates(ICamera camera, double partialTick, int targetQueueSize, int maxNewEntries, int maxColumnsToScan) {
        if (camera == null || this.chunkRenderers == null) {
            return;
        }

        // Section coordinates of the camera; Y is clamped into the grid so column walks start at a
        // valid height, e.g. a camera below the world gives section 0.
        int centerChunkX = MathHelper.floor(camera.getX((float) partialTick)) >> 4;
        int centerChunkY = MathHelper.floor(camera.getY((float) partialTick)) >> 4;
        int centerChunkZ = MathHelper.floor(camera.getZ((float) partialTick)) >> 4;
        if (centerChunkY < 0) {
            centerChunkY = 0;
        } else if (centerChunkY >= this.renderChunksTall) {
            centerChunkY = this.renderChunksTall - 1;
        }
        Vec3 viewVector = camera.getViewVector((float) partialTick);
        // Half extents in columns: 17 wide gives 8, so ring radii run from 0 to 8.
        int maxChunkDx = this.renderChunksWide / 2;
        int maxChunkDz = this.renderChunksDeep / 2;
        int maxRadius = Math.max(maxChunkDx, maxChunkDz);
        int scannedColumns = 0;
        boolean cameraMoved = this.chandlersoptimizations$hasDiscoveryCameraMoved(camera, partialTick, viewVector);
        long nowNanos = System.nanoTime();
        boolean frustumPriorityEnabled = this.chandlersoptimizations$shouldApplyBuildFrustumPriority();
        // The origin is compared before it is updated so an origin change is seen once; the
        // priority refresh is then forced so the new rings start from the current view.
        boolean originChanged = this.chandlersoptimizations$discoveryOriginChunkX != centerChunkX
                || this.chandlersoptimizations$discoveryOriginChunkZ != centerChunkZ;
        boolean priorityRefreshed = this.chandlersoptimizations$updateChunkPriorityRefresh(cameraMoved, nowNanos, viewVector, originChanged);
        double priorityViewX = this.chandlersoptimizations$getPriorityViewX(viewVector);
        double priorityViewZ = this.chandlersoptimizations$getPriorityViewZ(viewVector);
        if (originChanged) {
            this.chandlersoptimizations$resetDiscoveryState(centerChunkX, centerChunkZ);
            // With frustum priority off, catch-up is otherwise disabled; moving into a new chunk
            // or turning the view opens a one-second window for it.
            if (!frustumPriorityEnabled) {
                this.chandlersoptimizations$currentPriorityOffCatchupUntilNanos = nowNanos + CURRENT_PRIORITY_OFF_CATCHUP_SETTLE_NANOS;
            }
            priorityRefreshed = this.chandlersoptimizations$updateChunkPriorityRefresh(true, nowNanos, viewVector, true);
            priorityViewX = this.chandlersoptimizations$getPriorityViewX(viewVector);
            priorityViewZ = this.chandlersoptimizations$getPriorityViewZ(viewVector);
        } else if (!frustumPriorityEnabled && priorityRefreshed) {
            this.chandlersoptimizations$currentPriorityOffCatchupUntilNanos = nowNanos + CURRENT_PRIORITY_OFF_CATCHUP_SETTLE_NANOS;
        }
        // A new priority view invalidates the catch-up walk's position within its rings, so that
        // walk restarts from the centre.
        if (priorityRefreshed) {
            this.chandlersoptimizations$resetCatchupCursor();
        }
        // Stored after the movement check so the next pass compares against this one.
        this.chandlersoptimizations$updateDiscoveryCameraState(camera, partialTick, viewVector);

        boolean allowCatchup = (frustumPriorityEnabled && ClientToggleState.isInnerRingCatchupEnabled())
                || (!frustumPriorityEnabled && nowNanos < this.chandlersoptimizations$currentPriorityOffCatchupUntilNanos);
        int catchupBatchLimit = frustumPriorityEnabled ? DISCOVERY_CATCHUP_BATCH_LIMIT : CURRENT_PRIORITY_OFF_CATCHUP_BATCH_LIMIT;
        int queueSpace = targetQueueSize - this.chunkRenderersToUpdate.size();
        boolean catchupCanAdd = queueSpace > 0;
        // With the queue guard on, catch-up adds only into free space below the target: target 20,
        // 15 queued and batch 16 give min(16, 5) = 5, and a full queue gives 0. With the guard off
        // it asks for min(batch, target) whatever the queue length.
        int catchupWanted = ClientToggleState.isCatchupQueueGuardEnabled()
                ? (catchupCanAdd ? Math.min(catchupBatchLimit, queueSpace) : 0)
                : Math.min(catchupBatchLimit, targetQueueSize);
        int catchupAdded = 0;
        // Skipped during initial seeding. The radius passed limits catch-up to rings discovery has
        // already reached.
        if (allowCatchup
                && !this.chandlersoptimizations$initialQueueSeedingInProgress
                && catchupWanted > 0) {
            long catchupStartNanos = System.nanoTime();
            try {
                catchupAdded = this.chandlersoptimizations$queueVisibleCatchupCandidates(
                        centerChunkY,
                        maxChunkDx,
                        maxChunkDz,
                        Math.min(this.chandlersoptimizations$discoveryRadius, maxRadius),
                        catchupWanted,
                        this.chandlersoptimizations$getCatchupScanLimit(viewVector, this.renderChunksWide * this.renderChunksDeep),
                        // Room for exactly the wanted sections: below the target with the guard
                        // on, past it with the guard off.
                        this.chunkRenderersToUpdate.size() + catchupWanted,
                        camera,
                        priorityViewX,
                        priorityViewZ
                );
            } finally {
                ClientProfilerState.recordLegacyDiscoveryCatchupTime(System.nanoTime() - catchupStartNanos);
            }
        }

        // A catch-up success ends this pass, so discovery resumes next call from the same cursor.
        if (catchupAdded > 0) {
            return;
        }

        if (this.chunkRenderersToUpdate.size() >= targetQueueSize) {
            return;
        }

        int wanted = Math.min(targetQueueSize - this.chunkRenderersToUpdate.size(), maxNewEntries);
        if (wanted <= 0) {
            return;
        }

        // The loop restarts the ring walk once when it runs past the outermost ring; a second
        // overrun returns, so one call never walks the grid more than twice.
        boolean wrapped = false;
        while (wanted > 0 && scannedColumns < maxColumnsToScan) {
            if (this.chandlersoptimizations$discoveryRadius > maxRadius) {
                if (wrapped) {
                    return;
                }

                wrapped = true;
                this.chandlersoptimizations$resetDiscoveryCursor();
            }

            // The start step is cached per radius and recomputed when the radius changes or
            // setChunkPriorityView clears the cached radius.
            this.chandlersoptimizations$ensureDiscoveryRingStartStep(priorityViewX, priorityViewZ);
            int added = this.chandlersoptimizations$queueCurrentSpiralColumn(
                    maxChunkDx,
                    maxChunkDz,
                    centerChunkY,
                    wanted
            );
            // The cursor advances before the result is checked, so an out-of-grid position is
            // passed over and does not count toward the scan limit.
            this.chandlersoptimizations$advanceDiscoveryCursor();
            if (added < 0) {
                continue;
            }

            scannedColumns++;
            wanted -= added;
        }
    }

    /**
     * Maps the discovery cursor to a column offset by turning the phase step into a centred offset
     * around the ring's start step, wrapped into the ring. Returns -1 for offsets beyond the
     * grid's half extents, otherwise the number queued in that column, with no capacity limit and
     * no camera, so the backlog-only branch of queueSpiralColumn is never taken from here.
     */
    @Unique
    private int chandlersoptimizations$queueCurrentSpiralColumn(int maxChunkDx, int maxChunkDz, int fallbackChunkY, int wanted) {
        int dx;
        int dz;
        if (this.chandlersoptimizations$discoveryRadius == 0) {
            dx = 0;
            dz = 0;
        } else {
            int ringSize = this.chandlersoptimizations$getDiscoveryRingSize(this.chandlersoptimizations$discoveryRadius);
            int centeredOffset = this.chandlersoptimizations$getCenteredPerimeterOffset(this.chandlersoptimizations$discoveryPhaseStep);
            int perimeterStep = Math.floorMod(this.chandlersoptimizations$discoveryRingStartStep + centeredOffset, ringSize);
            dx = this.chandlersoptimizations$getSquareRingDx(this.chandlersoptimizations$discoveryRadius, perimeterStep);
            dz = this.chandlersoptimizations$getSquareRingDz(this.chandlersoptimizations$discoveryRadius, perimeterStep);
        }
        if (Math.abs(dx) > maxChunkDx || Math.abs(dz) > maxChunkDz) {
            return -1;
        }

        return this.chandlersoptimizations$queueSpiralColumn(
                this.chandlersoptimizations$discoveryOriginChunkX + dx,
                fallbackChunkY,
                this.chandlersoptimizations$discoveryOriginChunkZ + dz,
                wanted,
                Integer.MAX_VALUE,
                null
        );
    }

    /**
     * Queues dirty sections of one column, preferred height first. Without a camera, as in
     * discovery, it then alternates below and above the preferred section at growing offsets until
     * wanted is met. With a camera and inner-ring catch-up on, it tries only the other sections
     * set in the column's backlog mask. Example: preferred 4 in an 8-tall grid gives the order 4,
     * 3, 5, 2, 6, 1, 7, 0.
     */
    @Unique
    private int chandlersoptimizations$queueSpiralColumn(int chunkX, int fallbackChunkY, int chunkZ, int wanted, int queueCapacity, ICamera camera) {
        if (wanted <= 0) {
            return 0;
        }

        int preferredChunkY = this.chandlersoptimizations$getPreferredChunkY(chunkX, chunkZ, fallbackChunkY);
        int attemptedMask = 0;
        int added = this.chandlersoptimizations$queueSpiralSection(chunkX, preferredChunkY, chunkZ, queueCapacity, camera);
        if (added > 0) {
            attemptedMask |= 1 << preferredChunkY;
            if (added >= wanted) {
                return added;
            }
        }

        boolean catchupColumn = camera != null && ClientToggleState.isInnerRingCatchupEnabled();
        if (catchupColumn) {
            // The preferred bit is masked out because that section was just tried.
            int backlogMask = this.chandlersoptimizations$getColumnBacklogMaskAtChunkCoords(chunkX, chunkZ) & ~(1 << preferredChunkY);
            if (backlogMask != 0) {
                added += this.chandlersoptimizations$queueBacklogMaskSections(
                        chunkX,
                        preferredChunkY,
                        chunkZ,
                        wanted - added,
                        queueCapacity,
                        camera,
                        backlogMask
                );
                attemptedMask |= backlogMask;
                if (added >= wanted) {
                    return added;
                }
            }

            return added;
        }

        // Largest distance from the preferred section to either end of the grid, so the
        // alternating walk reaches both the bottom and the top.
        int maxYOffset = Math.max(preferredChunkY, this.renderChunksTall - 1 - preferredChunkY);
        for (int yOffset = 1; yOffset <= maxYOffset && added < wanted; yOffset++) {
            int downChunkY = preferredChunkY - yOffset;
            if (downChunkY >= 0) {
                if ((attemptedMask & (1 << downChunkY)) == 0) {
                    added += this.chandlersoptimizations$queueSpiralSection(chunkX, downChunkY, chunkZ, queueCapacity, camera);
                }
                if (added >= wanted) {
                    return added;
                }
            }

            int upChunkY = preferredChunkY + yOffset;
            if (upChunkY < this.renderChunksTall && (attemptedMask & (1 << upChunkY)) == 0) {
                added += this.chandlersoptimizations$queueSpiralSection(chunkX, upChunkY, chunkZ, queueCapacity, camera);
            }
        }

        return added;
    }

    /**
     * Same alternating walk as queueSpiralColumn, but only sections whose bit is set in
     * backlogMask are tried; each attempt still passes through queueSpiralSection's dirty, queued,
     * frustum and capacity checks.
     */
    @Unique
    private int chandlersoptimizations$queueBacklogMaskSections(int chunkX, int preferredChunkY, int chunkZ, int wanted, int queueCapacity, ICamera camera, int backlogMask) {
        if (wanted <= 0 || backlogMask == 0) {
            return 0;
        }

        int added = 0;
        int maxYOffset = Math.max(preferredChunkY, this.renderChunksTall - 1 - preferredChunkY);
        for (int yOffset = 1; yOffset <= maxYOffset && added < wanted; yOffset++) {
            int downChunkY = preferredChunkY - yOffset;
            if (downChunkY >= 0 && (backlogMask & (1 << downChunkY)) != 0) {
                added += this.chandlersoptimizations$queueSpiralSection(chunkX, downChunkY, chunkZ, queueCapacity, camera);
                if (added >= wanted) {
                    return added;
                }
            }

            int upChunkY = preferredChunkY + yOffset;
            if (upChunkY < this.renderChunksTall && (backlogMask & (1 << upChunkY)) != 0) {
                added += this.chandlersoptimizations$queueSpiralSection(chunkX, upChunkY, chunkZ, queueCapacity, camera);
            }
        }

        return added;
    }

    /**
     * Wraps queueSpiralColumn to add its elapsed time to catchupProfileQueueNanos, even when it
     * throws.
     */
    @Unique
    private int chandlersoptimizations$queueCatchupColumn(int chunkX, int fallbackChunkY, int chunkZ, int wanted, int queueCapacity, ICamera camera) {
        long queueStartNanos = System.nanoTime();
        try {
            return this.chandlersoptimizations$queueSpiralColumn(chunkX, fallbackChunkY, chunkZ, wanted, queueCapacity, camera);
        } finally {
            this.chandlersoptimizations$catchupProfileQueueNanos += System.nanoTime() - queueStartNanos;
        }
    }

    /**
     * Requeues backlog sections ring by ring around the discovery origin, skipping rings whose
     * backlog count is zero and columns whose count is zero. The profiling accumulator is saved
     * and zeroed on entry and restored on every return path, so the caller's value is left as it
     * was.
     */
    @Unique
    private int chandlersoptimizations$queueVisibleCatchupCandidates(int fallbackChunkY, int maxChunkDx, int maxChunkDz, int maxRadius, int wanted, int maxColumnsToScan, int queueCapacity, ICamera camera, double viewX, double viewZ) {
        long profileStartNanos = System.nanoTime();
        long previousQueueNanos = this.chandlersoptimizations$catchupProfileQueueNanos;
        this.chandlersoptimizations$catchupProfileQueueNanos = 0L;
        int added = 0;
        int scannedColumns = 0;
        if (wanted <= 0 || maxRadius <= 0) {
            this.chandlersoptimizations$catchupProfileQueueNanos = previousQueueNanos;
            return 0;
        }

        long refreshStartNanos = System.nanoTime();
        // May rebuild the backlog arrays first, on request or once a second; with catch-up toggled
        // off they become empty and this call returns 0.
        this.chandlersoptimizations$refreshColumnBacklogStateIfNeeded();
        long refreshNanos = System.nanoTime() - refreshStartNanos;
        if (this.chandlersoptimizations$columnBacklogCounts.length == 0) {
            ClientProfilerState.recordLegacyDiscoveryCatchupBreakdown(refreshNanos, System.nanoTime() - profileStartNanos - refreshNanos, 0L, 0, 0);
            this.chandlersoptimizations$catchupProfileQueueNanos = previousQueueNanos;
            return 0;
        }

        // Ring counts may be shorter than the requested radius, or empty after a discovery reset
        // until the next resync, in which case nothing is scanned.
        int clampedMaxRadius = Math.min(maxRadius, this.chandlersoptimizations$columnBacklogRingCounts.length - 1);
        if (clampedMaxRadius < 0) {
            ClientProfilerState.recordLegacyDiscoveryCatchupBreakdown(refreshNanos, System.nanoTime() - profileStartNanos - refreshNanos, 0L, 0, 0);
            this.chandlersoptimizations$catchupProfileQueueNanos = previousQueueNanos;
            return 0;
        }

        // With the cursor toggle off every call restarts from ring 0; otherwise the catch-up
        // cursor persists across calls and wraps at most once per call.
        if (!ClientToggleState.isCatchupCursorEnabled()) {
            long fromStartNanos = System.nanoTime();
            added = this.chandlersoptimizations$queueVisibleCatchupCandidatesFromStart(
                    fallbackChunkY,
                    maxChunkDx,
                    maxChunkDz,
                    clampedMaxRadius,
                    wanted,
                    maxColumnsToScan,
                    queueCapacity,
                    camera,
                    viewX,
                    viewZ
            );
            long queueNanos = this.chandlersoptimizations$catchupProfileQueueNanos;
            ClientProfilerState.recordLegacyDiscoveryCatchupBreakdown(
                    refreshNanos,
                    System.nanoTime() - fromStartNanos - queueNanos,
                    queueNanos,
                    0,
                    added
            );
            this.chandlersoptimizations$catchupProfileQueueNanos = previousQueueNanos;
            return added;
        }

        boolean wrapped = false;
        while (added < wanted && scannedColumns < maxColumnsToScan) {
            if (this.chandlersoptimizations$catchupRadius > clampedMaxRadius) {
                if (wrapped) {
                    break;
                }

                wrapped = true;
                this.chandlersoptimizations$resetCatchupCursor();
            }

            // Whole rings with no backlog are skipped without counting toward the scan limit.
            if (!this.chandlersoptimizations$hasColumnBacklogAtRadius(this.chandlersoptimizations$catchupRadius)) {
                this.chandlersoptimizations$advanceCatchupCursorToNextRing();
                continue;
            }

            // Ring 0 is the single origin column; it counts as one scanned column whether or not
            // it has backlog.
            if (this.chandlersoptimizations$catchupRadius == 0) {
                scannedColumns++;
                int columnIndex = this.chandlersoptimizations$getColumnIndexAtChunkCoords(
                        this.chandlersoptimizations$discoveryOriginChunkX,
                        this.chandlersoptimizations$discoveryOriginChunkZ
                );
                if (columnIndex >= 0 && this.chandlersoptimizations$columnBacklogCounts[columnIndex] > 0) {
                    added += this.chandlersoptimizations$queueCatchupColumn(
                            this.chandlersoptimizations$discoveryOriginChunkX,
                            fallbackChunkY,
                            this.chandlersoptimizations$discoveryOriginChunkZ,
                            wanted - added,
                            queueCapacity,
                            camera
                    );
                }
                this.chandlersoptimizations$advanceCatchupCursor();
                continue;
            }

            this.chandlersoptimizations$ensureCatchupRingStartStep(viewX, viewZ);
            int ringSize = this.chandlersoptimizations$getDiscoveryRingSize(this.chandlersoptimizations$catchupRadius);
            int centeredOffset = this.chandlersoptimizations$getCenteredPerimeterOffset(this.chandlersoptimizations$catchupPhaseStep);
            int perimeterStep = Math.floorMod(this.chandlersoptimizations$catchupRingStartStep + centeredOffset, ringSize);
            int dx = this.chandlersoptimizations$getSquareRingDx(this.chandlersoptimizations$catchupRadius, perimeterStep);
            int dz = this.chandlersoptimizations$getSquareRingDz(this.chandlersoptimizations$catchupRadius, perimeterStep);
            // The cursor advances before the bounds check, so an out-of-grid position is passed
            // over for the rest of this lap.
            this.chandlersoptimizations$advanceCatchupCursor();
            if (Math.abs(dx) > maxChunkDx || Math.abs(dz) > maxChunkDz) {
                continue;
            }

            scannedColumns++;
            int chunkX = this.chandlersoptimizations$discoveryOriginChunkX + dx;
            int chunkZ = this.chandlersoptimizations$discoveryOriginChunkZ + dz;
            int columnIndex = this.chandlersoptimizations$getColumnIndexAtChunkCoords(chunkX, chunkZ);
            if (columnIndex < 0 || this.chandlersoptimizations$columnBacklogCounts[columnIndex] <= 0) {
                continue;
            }

            added += this.chandlersoptimizations$queueCatchupColumn(
                    chunkX,
                    fallbackChunkY,
                    chunkZ,
                    wanted - added,
                    queueCapacity,
                    camera
            );
        }

        long queueNanos = this.chandlersoptimizations$catchupProfileQueueNanos;
        ClientProfilerState.recordLegacyDiscoveryCatchupBreakdown(
                refreshNanos,
                System.nanoTime() - profileStartNanos - refreshNanos - queueNanos,
                queueNanos,
                scannedColumns,
                added
        );
        this.chandlersoptimizations$catchupProfileQueueNanos = previousQueueNanos;
        return added;
    }

    /**
     * Stateless variant: walks rings 0 to maxRadius, computing each ring's view-facing start step
     * afresh, and stops at wanted or at the scan limit; only in-grid positions count as scanned.
     */
    @Unique
    private int chandlersoptimizations$queueVisibleCatchupCandidatesFromStart(int fallbackChunkY, int maxChunkDx, int maxChunkDz, int maxRadius, int wanted, int maxColumnsToScan, int queueCapacity, ICamera camera, double viewX, double viewZ) {
        int added = 0;
        int scannedColumns = 0;
        for (int radius = 0; radius <= maxRadius && added < wanted && scannedColumns < maxColumnsToScan; radius++) {
            if (!this.chandlersoptimizations$hasColumnBacklogAtRadius(radius)) {
                continue;
            }

            if (radius == 0) {
                scannedColumns++;
                int columnIndex = this.chandlersoptimizations$getColumnIndexAtChunkCoords(
                        this.chandlersoptimizations$discoveryOriginChunkX,
                        this.chandlersoptimizations$discoveryOriginChunkZ
                );
                if (columnIndex >= 0 && this.chandlersoptimizations$columnBacklogCounts[columnIndex] > 0) {
                    added += this.chandlersoptimizations$queueCatchupColumn(
                            this.chandlersoptimizations$discoveryOriginChunkX,
                            fallbackChunkY,
                            this.chandlersoptimizations$discoveryOriginChunkZ,
                            wanted - added,
                            queueCapacity,
                            camera
                    );
                }
                continue;
            }

            int ringSize = this.chandlersoptimizations$getDiscoveryRingSize(radius);
            int ringStartStep = this.chandlersoptimizations$getSquareRingStartStep(radius, viewX, viewZ);
            for (int ringIndex = 0; ringIndex < ringSize && added < wanted && scannedColumns < maxColumnsToScan; ringIndex++) {
                int centeredOffset = this.chandlersoptimizations$getCenteredPerimeterOffset(ringIndex);
                int perimeterStep = Math.floorMod(ringStartStep + centeredOffset, ringSize);
                int dx = this.chandlersoptimizations$getSquareRingDx(radius, perimeterStep);
                int dz = this.chandlersoptimizations$getSquareRingDz(radius, perimeterStep);
                if (Math.abs(dx) > maxChunkDx || Math.abs(dz) > maxChunkDz) {
                    continue;
                }

                scannedColumns++;
                int chunkX = this.chandlersoptimizations$discoveryOriginChunkX + dx;
                int chunkZ = this.chandlersoptimizations$discoveryOriginChunkZ + dz;
                int columnIndex = this.chandlersoptimizations$getColumnIndexAtChunkCoords(chunkX, chunkZ);
                if (columnIndex < 0 || this.chandlersoptimizations$columnBacklogCounts[columnIndex] <= 0) {
                    continue;
                }

                added += this.chandlersoptimizations$queueCatchupColumn(
                        chunkX,
                        fallbackChunkY,
                        chunkZ,
                        wanted - added,
                        queueCapacity,
                        camera
                );
            }
        }

        return added;
    }

    /**
     * Section holding the top block at the column centre, so the column walk starts at the
     * surface. Example: height value 70 gives (70 - 1) >> 4 = 4. No world, or a height of 0 or
     * below, falls back to the camera's section.
     */
    @Unique
    private int chandlersoptimizations$getPreferredChunkY(int chunkX, int chunkZ, int fallbackChunkY) {
        if (this.worldObj == null) {
            return fallbackChunkY;
        }

        int blockX = (chunkX << 4) + 8;
        int blockZ = (chunkZ << 4) + 8;
        int heightValue = this.worldObj.getHeightValue(blockX, blockZ);
        if (heightValue <= 0) {
            return fallbackChunkY;
        }

        return MathHelper.clamp((heightValue - 1) >> 4, 0, this.renderChunksTall - 1);
    }

    /**
     * Queues one section if a renderer sits at these coordinates, is dirty and is not already
     * queued. With build frustum priority on and a saved frustum it is culled first and kept only
     * if visible or eagerly near. Capacity is checked last, against the live queue length. Returns
     * 1 if queued, else 0.
     */
    @Unique
    private int chandlersoptimizations$queueSpiralSection(int chunkX, int chunkY, int chunkZ, int queueCapacity, ICamera camera) {
        ChunkRenderer renderer = this.chandlersoptimizations$getChunkRendererAtChunkCoords(chunkX, chunkY, chunkZ);
        if (renderer == null || !renderer.dirty || this.chandlersoptimizations$queuedChunkRenderers.contains(renderer)) {
            return 0;
        }

        if (this.chandlersoptimizations$shouldApplyBuildFrustumPriority() && this.chandlersoptimizations$lastFrustum != null) {
            long cullStartNanos = System.nanoTime();
            renderer.cull(this.chandlersoptimizations$lastFrustum, this.chandlersoptimizations$lastFrustumPartialTick);
            // Cull time is recorded only for catch-up calls, which are the ones that pass a
            // camera.
            if (camera != null) {
                ClientProfilerState.recordLegacyDiscoveryCatchupCullTime(System.nanoTime() - cullStartNanos);
            }
            if (!renderer.visible && !this.chandlersoptimizations$shouldEagerlyQueueRenderer(renderer)) {
                return 0;
            }
        }

        if (this.chunkRenderersToUpdate.size() >= queueCapacity) {
            return 0;
        }

        return this.chandlersoptimizations$queueRenderer(renderer) ? 1 : 0;
    }

    /**
     * Maps world section coordinates to a slot modulo grid width and depth, then checks that the
     * renderer there sits at exactly those coordinates; a slot showing another position gives
     * null. Example with 17 wide: chunkX -3 gives -3 % 17 = -3, corrected to 14.
     */
    @Unique
    private ChunkRenderer chandlersoptimizations$getChunkRendererAtChunkCoords(int chunkX, int chunkY, int chunkZ) {
        if (this.chunkRenderers == null || chunkY < 0 || chunkY >= this.renderChunksTall) {
            return null;
        }

        int realChunkX = chunkX % this.renderChunksWide;
        if (realChunkX < 0) {
            realChunkX += this.renderChunksWide;
        }

        int realChunkZ = chunkZ % this.renderChunksDeep;
        if (realChunkZ < 0) {
            realChunkZ += this.renderChunksDeep;
        }

        int index = (realChunkZ * this.renderChunksTall + chunkY) * this.renderChunksWide + realChunkX;
        if (index < 0 || index >= this.chunkRenderers.length) {
            return null;
        }

        ChunkRenderer renderer = this.chunkRenderers[index];
        if (renderer == null) {
            return null;
        }

        if (renderer.posX != (chunkX << 4) || renderer.posY != (chunkY << 4) || renderer.posZ != (chunkZ << 4)) {
            return null;
        }

        return renderer;
    }

    /**
     * Returns the column index realZ * wide + realX after checking that the slot's section at y =
     * 0 sits at the given chunk X and Z; -1 for a missing grid or a slot showing another position.
     */
    @Unique
    private int chandlersoptimizations$getColumnIndexAtChunkCoords(int chunkX, int chunkZ) {
        if (this.chunkRenderers == null || this.renderChunksWide <= 0 || this.renderChunksDeep <= 0 || this.renderChunksTall <= 0) {
            return -1;
        }

        int realChunkX = chunkX % this.renderChunksWide;
        if (realChunkX < 0) {
            realChunkX += this.renderChunksWide;
        }

        int realChunkZ = chunkZ % this.renderChunksDeep;
        if (realChunkZ < 0) {
            realChunkZ += this.renderChunksDeep;
        }

        // Storage index of the section at y = 0 in this column, used only for the position check.
        int rendererIndex = realChunkZ * this.renderChunksTall * this.renderChunksWide + realChunkX;
        if (rendererIndex < 0 || rendererIndex >= this.chunkRenderers.length) {
            return -1;
        }

        ChunkRenderer renderer = this.chunkRenderers[rendererIndex];
        if (renderer == null || renderer.posX != (chunkX << 4) || renderer.posZ != (chunkZ << 4)) {
            return -1;
        }

        return realChunkZ * this.renderChunksWide + realChunkX;
    }

    @Unique
    private int chandlersoptimizations$getColumnIndexForRenderer(ChunkRenderer renderer) {
        if (renderer == null) {
            return -1;
        }

        return this.chandlersoptimizations$getColumnIndexAtChunkCoords(renderer.posX >> 4, renderer.posZ >> 4);
    }

    /**
     * Section Y of the renderer, or -1 outside the grid height, so callers never set a mask bit
     * beyond the grid.
     */
    @Unique
    private int chandlersoptimizations$getChunkYForRenderer(ChunkRenderer renderer) {
        if (renderer == null) {
            return -1;
        }

        int chunkY = renderer.posY >> 4;
        return chunkY >= 0 && chunkY < this.renderChunksTall ? chunkY : -1;
    }

    @Unique
    private int chandlersoptimizations$getColumnBacklogMaskAtChunkCoords(int chunkX, int chunkZ) {
        int columnIndex = this.chandlersoptimizations$getColumnIndexAtChunkCoords(chunkX, chunkZ);
        if (columnIndex < 0 || columnIndex >= this.chandlersoptimizations$columnBacklogMasks.length) {
            return 0;
        }

        return this.chandlersoptimizations$columnBacklogMasks[columnIndex];
    }

    /**
     * Counts a dirty, unqueued renderer once into its column's count, its ring's count and its
     * column mask; does nothing with inner-ring catch-up off. A renderer whose column cannot be
     * resolved is removed from the tracked set again so a later call can retry it.
     */
    @Unique
    private void chandlersoptimizations$trackColumnBacklog(ChunkRenderer renderer) {
        if (!ClientToggleState.isInnerRingCatchupEnabled()) {
            return;
        }

        if (renderer == null || !renderer.dirty || this.chandlersoptimizations$queuedChunkRenderers.contains(renderer)) {
            return;
        }

        if (!this.chandlersoptimizations$columnBacklogTrackedRenderers.add(renderer)) {
            return;
        }

        int columnIndex = this.chandlersoptimizations$getColumnIndexForRenderer(renderer);
        if (columnIndex < 0 || columnIndex >= this.chandlersoptimizations$columnBacklogCounts.length) {
            this.chandlersoptimizations$columnBacklogTrackedRenderers.remove(renderer);
            return;
        }

        this.chandlersoptimizations$columnBacklogCounts[columnIndex]++;
        this.chandlersoptimizations$incrementColumnBacklogRingCount(renderer);
        int chunkY = this.chandlersoptimizations$getChunkYForRenderer(renderer);
        if (chunkY >= 0) {
            this.chandlersoptimizations$columnBacklogMasks[columnIndex] |= 1 << chunkY;
        }
    }

    /**
     * Reverses trackColumnBacklog for a tracked renderer, flooring counts at 0. The mask bit is
     * cleared unless the section at that Y is still dirty and unqueued; queueRenderer calls this
     * after adding the renderer to the queued set, so on that path the bit is cleared.
     */
    @Unique
    private void chandlersoptimizations$consumeColumnBacklog(ChunkRenderer renderer) {
        if (!ClientToggleState.isInnerRingCatchupEnabled()) {
            return;
        }

        if (renderer == null || !this.chandlersoptimizations$columnBacklogTrackedRenderers.remove(renderer)) {
            return;
        }

        int columnIndex = this.chandlersoptimizations$getColumnIndexForRenderer(renderer);
        if (columnIndex < 0 || columnIndex >= this.chandlersoptimizations$columnBacklogCounts.length) {
            return;
        }

        if (this.chandlersoptimizations$columnBacklogCounts[columnIndex] > 0) {
            this.chandlersoptimizations$columnBacklogCounts[columnIndex]--;
        }

        this.chandlersoptimizations$decrementColumnBacklogRingCount(renderer);

        int chunkY = this.chandlersoptimizations$getChunkYForRenderer(renderer);
        if (chunkY >= 0 && this.chunkRenderers != null) {
            boolean stillDirtyAtY = false;
            int chunkX = renderer.posX >> 4;
            int chunkZ = renderer.posZ >> 4;
            ChunkRenderer sameSection = this.chandlersoptimizations$getChunkRendererAtChunkCoords(chunkX, chunkY, chunkZ);
            if (sameSection != null && sameSection.dirty && !this.chandlersoptimizations$queuedChunkRenderers.contains(sameSection)) {
                stillDirtyAtY = true;
            }

            if (!stillDirtyAtY) {
                this.chandlersoptimizations$columnBacklogMasks[columnIndex] &= ~(1 << chunkY);
            }
        }
    }

    /**
     * With catch-up off the arrays and the tracked set are emptied, which makes catch-up return
     * early. Otherwise a requested resync runs at once, and without a request the arrays are
     * rebuilt from the grid at most once per COLUMN_BACKLOG_RESYNC_INTERVAL_NANOS, replacing the
     * incrementally kept counts.
     */
    @Unique
    private void chandlersoptimizations$refreshColumnBacklogStateIfNeeded() {
        if (!ClientToggleState.isInnerRingCatchupEnabled()) {
            this.chandlersoptimizations$columnBacklogTrackedRenderers.clear();
            if (this.chandlersoptimizations$columnBacklogCounts.length != 0) {
                this.chandlersoptimizations$columnBacklogCounts = new int[0];
            }
            if (this.chandlersoptimizations$columnBacklogMasks.length != 0) {
                this.chandlersoptimizations$columnBacklogMasks = new int[0];
            }
            if (this.chandlersoptimizations$columnBacklogRingCounts.length != 0) {
                this.chandlersoptimizations$columnBacklogRingCounts = new int[0];
            }
            this.chandlersoptimizations$columnBacklogStateDirty = false;
            return;
        }

        if (this.chandlersoptimizations$columnBacklogStateDirty) {
            this.chandlersoptimizations$resyncColumnBacklogState();
            return;
        }

        long now = System.nanoTime();
        if (now - this.chandlersoptimizations$lastColumnBacklogResyncNanos >= COLUMN_BACKLOG_RESYNC_INTERVAL_NANOS) {
            this.chandlersoptimizations$resyncColumnBacklogState();
        }
    }

    /**
     * Rebuilds counts, masks, ring counts and the tracked set from scratch by scanning every
     * renderer for dirty, unqueued sections. Arrays of the right length are zeroed and reused.
     * Example: a 17 by 17 grid gives 289 columns and max(8, 8) + 1 = 9 rings.
     */
    @Unique
    private void chandlersoptimizations$resyncColumnBacklogState() {
        if (!ClientToggleState.isInnerRingCatchupEnabled()) {
            this.chandlersoptimizations$columnBacklogCounts = new int[0];
            this.chandlersoptimizations$columnBacklogMasks = new int[0];
            this.chandlersoptimizations$columnBacklogRingCounts = new int[0];
            this.chandlersoptimizations$columnBacklogTrackedRenderers.clear();
            this.chandlersoptimizations$columnBacklogStateDirty = false;
            this.chandlersoptimizations$lastColumnBacklogResyncNanos = System.nanoTime();
            return;
        }

        int columnCount = this.renderChunksWide * this.renderChunksDeep;
        if (columnCount <= 0) {
            this.chandlersoptimizations$columnBacklogCounts = new int[0];
            this.chandlersoptimizations$columnBacklogMasks = new int[0];
            this.chandlersoptimizations$columnBacklogRingCounts = new int[0];
            this.chandlersoptimizations$columnBacklogTrackedRenderers.clear();
            this.chandlersoptimizations$columnBacklogStateDirty = false;
            this.chandlersoptimizations$lastColumnBacklogResyncNanos = System.nanoTime();
            return;
        }

        int ringCount = Math.max(this.renderChunksWide / 2, this.renderChunksDeep / 2) + 1;
        if (this.chandlersoptimizations$columnBacklogCounts.length != columnCount) {
            this.chandlersoptimizations$columnBacklogCounts = new int[columnCount];
        } else {
            Arrays.fill(this.chandlersoptimizations$columnBacklogCounts, 0);
        }

        if (this.chandlersoptimizations$columnBacklogMasks.length != columnCount) {
            this.chandlersoptimizations$columnBacklogMasks = new int[columnCount];
        } else {
            Arrays.fill(this.chandlersoptimizations$columnBacklogMasks, 0);
        }

        if (this.chandlersoptimizations$columnBacklogRingCounts.length != ringCount) {
            this.chandlersoptimizations$columnBacklogRingCounts = new int[ringCount];
        } else {
            Arrays.fill(this.chandlersoptimizations$columnBacklogRingCounts, 0);
        }

        this.chandlersoptimizations$columnBacklogTrackedRenderers.clear();
        if (this.chunkRenderers != null) {
            for (ChunkRenderer renderer : this.chunkRenderers) {
                if (renderer == null || !renderer.dirty || this.chandlersoptimizations$queuedChunkRenderers.contains(renderer)) {
                    continue;
                }

                int columnIndex = this.chandlersoptimizations$getColumnIndexForRenderer(renderer);
                if (columnIndex < 0 || columnIndex >= this.chandlersoptimizations$columnBacklogCounts.length) {
                    continue;
                }

                this.chandlersoptimizations$columnBacklogCounts[columnIndex]++;
                this.chandlersoptimizations$incrementColumnBacklogRingCount(renderer);
                int chunkY = this.chandlersoptimizations$getChunkYForRenderer(renderer);
                if (chunkY >= 0) {
                    this.chandlersoptimizations$columnBacklogMasks[columnIndex] |= 1 << chunkY;
                }
                this.chandlersoptimizations$columnBacklogTrackedRenderers.add(renderer);
            }
        }

        this.chandlersoptimizations$columnBacklogStateDirty = false;
        this.chandlersoptimizations$lastColumnBacklogResyncNanos = System.nanoTime();
    }

    /**
     * False for radii beyond the ring array, including every radius while the array is empty after
     * a reset.
     */
    @Unique
    private boolean chandlersoptimizations$hasColumnBacklogAtRadius(int radius) {
        return radius >= 0
                && radius < this.chandlersoptimizations$columnBacklogRingCounts.length
                && this.chandlersoptimizations$columnBacklogRingCounts[radius] > 0;
    }

    /**
     * Renderers with no ring radius (an unset origin gives Integer.MAX_VALUE) or outside the sized
     * rings are not counted.
     */
    @Unique
    private void chandlersoptimizations$incrementColumnBacklogRingCount(ChunkRenderer renderer) {
        int ringRadius = this.chandlersoptimizations$getRendererRingRadius(renderer);
        if (ringRadius >= 0 && ringRadius < this.chandlersoptimizations$columnBacklogRingCounts.length) {
            this.chandlersoptimizations$columnBacklogRingCounts[ringRadius]++;
        }
    }

    /**
     * Never takes a ring count below 0.
     */
    @Unique
    private void chandlersoptimizations$decrementColumnBacklogRingCount(ChunkRenderer renderer) {
        int ringRadius = this.chandlersoptimizations$getRendererRingRadius(renderer);
        if (ringRadius >= 0
                && ringRadius < this.chandlersoptimizations$columnBacklogRingCounts.length
                && this.chandlersoptimizations$columnBacklogRingCounts[ringRadius] > 0) {
            this.chandlersoptimizations$columnBacklogRingCounts[ringRadius]--;
        }
    }

    /**
     * Unsets the origin, drops camera and view history and both cursors, and empties the ring
     * counts because they are relative to the origin; the dirty flag makes the next refresh
     * rebuild them.
     */
    @Unique
    private void chandlersoptimizations$resetDiscoveryState() {
        this.chandlersoptimizations$discoveryOriginChunkX = Integer.MIN_VALUE;
        this.chandlersoptimizations$discoveryOriginChunkZ = Integer.MIN_VALUE;
        this.chandlersoptimizations$clearDiscoveryCameraState();
        this.chandlersoptimizations$columnBacklogStateDirty = true;
        this.chandlersoptimizations$columnBacklogRingCounts = new int[0];
        this.chandlersoptimizations$resetDiscoveryCursor();
    }

    /**
     * Same reset but centred on the given chunk, used when the camera's chunk column changes or
     * the grid is reseeded.
     */
    @Unique
    private void chandlersoptimizations$resetDiscoveryState(int centerChunkX, int centerChunkZ) {
        this.chandlersoptimizations$discoveryOriginChunkX = centerChunkX;
        this.chandlersoptimizations$discoveryOriginChunkZ = centerChunkZ;
        this.chandlersoptimizations$clearDiscoveryCameraState();
        this.chandlersoptimizations$columnBacklogStateDirty = true;
        this.chandlersoptimizations$columnBacklogRingCounts = new int[0];
        this.chandlersoptimizations$resetDiscoveryCursor();
    }

    /**
     * Moves discovery back to the origin column and resets catch-up with it.
     */
    @Unique
    private void chandlersoptimizations$resetDiscoveryCursor() {
        this.chandlersoptimizations$discoveryRadius = 0;
        this.chandlersoptimizations$discoveryPhaseStep = 0;
        this.chandlersoptimizations$discoveryRingStartStep = 0;
        this.chandlersoptimizations$discoveryRingStartRadius = -1;
        this.chandlersoptimizations$resetCatchupCursor();
    }

    /**
     * Keeps discoveryRadius but restarts the current ring from its start step, which is recomputed
     * on next use, and resets catch-up.
     */
    @Unique
    private void chandlersoptimizations$restartDiscoveryAtCurrentFrontier() {
        this.chandlersoptimizations$discoveryPhaseStep = 0;
        this.chandlersoptimizations$discoveryRingStartStep = 0;
        this.chandlersoptimizations$discoveryRingStartRadius = -1;
        this.chandlersoptimizations$resetCatchupCursor();
    }

    @Unique
    private void chandlersoptimizations$resetCatchupCursor() {
        this.chandlersoptimizations$catchupRadius = 0;
        this.chandlersoptimizations$catchupPhaseStep = 0;
        this.chandlersoptimizations$catchupRingStartStep = 0;
        this.chandlersoptimizations$catchupRingStartRadius = -1;
    }

    /**
     * Jumps to the start of the next ring; the start step is recomputed there because the cached
     * radius is cleared.
     */
    @Unique
    private void chandlersoptimizations$advanceCatchupCursorToNextRing() {
        this.chandlersoptimizations$catchupRadius++;
        this.chandlersoptimizations$catchupPhaseStep = 0;
        this.chandlersoptimizations$catchupRingStartRadius = -1;
    }

    /**
     * Ring 0 holds one column, so the cursor goes straight to ring 1; otherwise it steps along the
     * ring and moves outward after radius * 8 steps. The radius keeps growing past the grid, and
     * callers detect that and wrap.
     */
    @Unique
    private void chandlersoptimizations$advanceCatchupCursor() {
        if (this.chandlersoptimizations$catchupRadius == 0) {
            this.chandlersoptimizations$catchupRadius = 1;
            this.chandlersoptimizations$catchupPhaseStep = 0;
            this.chandlersoptimizations$catchupRingStartRadius = -1;
            return;
        }

        this.chandlersoptimizations$catchupPhaseStep++;
        int ringSize = this.chandlersoptimizations$getDiscoveryRingSize(this.chandlersoptimizations$catchupRadius);
        while (this.chandlersoptimizations$catchupPhaseStep >= ringSize) {
            this.chandlersoptimizations$catchupRadius++;
            this.chandlersoptimizations$catchupPhaseStep = 0;
            this.chandlersoptimizations$catchupRingStartRadius = -1;
            ringSize = this.chandlersoptimizations$getDiscoveryRingSize(this.chandlersoptimizations$catchupRadius);
        }
    }

    /**
     * Computes the start step once per ring; radius 0 has a single column at step 0.
     */
    @Unique
    private void chandlersoptimizations$ensureCatchupRingStartStep(double viewX, double viewZ) {
        if (this.chandlersoptimizations$catchupRadius <= 0) {
            this.chandlersoptimizations$catchupRingStartStep = 0;
            this.chandlersoptimizations$catchupRingStartRadius = 0;
            return;
        }

        if (this.chandlersoptimizations$catchupRingStartRadius == this.chandlersoptimizations$catchupRadius) {
            return;
        }

        this.chandlersoptimizations$catchupRingStartStep = this.chandlersoptimizations$getSquareRingStartStep(
                this.chandlersoptimizations$catchupRadius,
                viewX,
                viewZ
        );
        this.chandlersoptimizations$catchupRingStartRadius = this.chandlersoptimizations$catchupRadius;
    }

    /**
     * Same stepping as the catch-up cursor, applied to the discovery cursor.
     */
    @Unique
    private void chandlersoptimizations$advanceDiscoveryCursor() {
        if (this.chandlersoptimizations$discoveryRadius == 0) {
            this.chandlersoptimizations$discoveryRadius = 1;
            this.chandlersoptimizations$discoveryPhaseStep = 0;
            this.chandlersoptimizations$discoveryRingStartRadius = -1;
            return;
        }

        this.chandlersoptimizations$discoveryPhaseStep++;
        int ringSize = this.chandlersoptimizations$getDiscoveryRingSize(this.chandlersoptimizations$discoveryRadius);
        while (this.chandlersoptimizations$discoveryPhaseStep >= ringSize) {
            this.chandlersoptimizations$discoveryRadius++;
            this.chandlersoptimizations$discoveryPhaseStep = 0;
            this.chandlersoptimizations$discoveryRingStartRadius = -1;
            ringSize = this.chandlersoptimizations$getDiscoveryRingSize(this.chandlersoptimizations$discoveryRadius);
        }
    }

    /**
     * Columns on a square ring at Chebyshev radius r: (2r + 1)^2 - (2r - 1)^2 = 8r, e.g. 16 at
     * radius 2; radius 0 is the single centre column.
     */
    @Unique
    private int chandlersoptimizations$getDiscoveryRingSize(int radius) {
        if (radius <= 0) {
            return 1;
        }

        return radius * 8;
    }

    /**
     * Cached per radius like its catch-up counterpart, with its own cached radius field.
     */
    @Unique
    private void chandlersoptimizations$ensureDiscoveryRingStartStep(double viewX, double viewZ) {
        if (this.chandlersoptimizations$discoveryRadius <= 0) {
            this.chandlersoptimizations$discoveryRingStartStep = 0;
            this.chandlersoptimizations$discoveryRingStartRadius = 0;
            return;
        }

        if (this.chandlersoptimizations$discoveryRingStartRadius == this.chandlersoptimizations$discoveryRadius) {
            return;
        }

        this.chandlersoptimizations$discoveryRingStartStep = this.chandlersoptimizations$getSquareRingStartStep(
                this.chandlersoptimizations$discoveryRadius,
                viewX,
                viewZ
        );
        this.chandlersoptimizations$discoveryRingStartRadius = this.chandlersoptimizations$discoveryRadius;
    }

    /**
     * Finds the ring step where the horizontal view direction, scaled to touch the square ring,
     * meets it. The walk goes up the +X edge from dz = -r, back along +Z, down -X, then along -Z,
     * each edge 2r steps. Example radius 2, view (1, 0): scale 2, perimeter (2, 0), step round(0 +
     * 2) = 2, which maps to column (2, 0).
     */
    @Unique
    private int chandlersoptimizations$getSquareRingStartStep(int radius, double viewX, double viewZ) {
        if (radius <= 0) {
            return 0;
        }

        double absViewX = Math.abs(viewX);
        double absViewZ = Math.abs(viewZ);
        // No horizontal direction, as when looking straight up or down, starts at step radius, the
        // middle of the +X edge.
        if (absViewX <= 1.0E-6D && absViewZ <= 1.0E-6D) {
            return radius;
        }

        double scale = radius / Math.max(absViewX, absViewZ);
        double perimeterX = viewX * scale;
        double perimeterZ = viewZ * scale;
        double edgeDelta = Math.abs(absViewX - absViewZ);
        // Exact diagonals go to the corner that begins an edge: (+, +) gives step 2r, which is the
        // column (r, r).
        if (edgeDelta <= 1.0E-6D) {
            if (perimeterX >= 0.0D) {
                return perimeterZ >= 0.0D ? radius * 2 : 0;
            }

            return perimeterZ >= 0.0D ? radius * 4 : radius * 6;
        }

        int edgeLength = radius * 2;
        if (absViewX > absViewZ) {
            int edgeStep = MathHelper.clamp((int) Math.round(perimeterZ + radius), 0, edgeLength - 1);
            if (perimeterX >= 0.0D) {
                return edgeStep;
            }

            // The -X edge runs from dz = r downward, so the in-edge position counts from +Z; view
            // (-1, 0) at radius 2 gives 8 + round(2 - 0) = 10, column (-2, 0).
            return radius * 4 + MathHelper.clamp((int) Math.round(radius - perimeterZ), 0, edgeLength - 1);
        }

        // The +Z and -Z edges run in opposite X directions in the ring walk, which is why the
        // in-edge position on the +Z edge is counted from +X.
        int edgeStep = MathHelper.clamp((int) Math.round(radius - perimeterX), 0, edgeLength - 1);
        // View (0, 1) at radius 2 gives 4 + round(2 - 0) = 6, which maps to column (0, 2).
        if (perimeterZ >= 0.0D) {
            return radius * 2 + edgeStep;
        }

        // The -Z edge runs from dx = -r upward; view (0, -1) at radius 2 gives 12 + round(0 + 2) =
        // 14, column (0, -2).
        return radius * 6 + MathHelper.clamp((int) Math.round(perimeterX + radius), 0, edgeLength - 1);
    }

    /**
     * Ring step to X offset along the walk; radius 1 gives, for steps 0 to 7, dx 1, 1, 1, 0, -1,
     * -1, -1, 0. Steps wrap modulo 8r, negative steps included.
     */
    @Unique
    private int chandlersoptimizations$getSquareRingDx(int radius, int perimeterStep) {
        if (radius <= 0) {
            return 0;
        }

        int edgeLength = radius * 2;
        int step = Math.floorMod(perimeterStep, edgeLength * 4);
        if (step < edgeLength) {
            return radius;
        }

        step -= edgeLength;
        if (step < edgeLength) {
            return radius - step;
        }

        step -= edgeLength;
        if (step < edgeLength) {
            return -radius;
        }

        step -= edgeLength;
        return -radius + step;
    }

    /**
     * Matching Z offsets; radius 1 gives dz -1, 0, 1, 1, 1, 0, -1, -1 for steps 0 to 7, so
     * together the eight columns around the centre are each visited once.
     */
    @Unique
    private int chandlersoptimizations$getSquareRingDz(int radius, int perimeterStep) {
        if (radius <= 0) {
            return 0;
        }

        int edgeLength = radius * 2;
        int step = Math.floorMod(perimeterStep, edgeLength * 4);
        if (step < edgeLength) {
            return -radius + step;
        }

        step -= edgeLength;
        if (step < edgeLength) {
            return radius;
        }

        step -= edgeLength;
        if (step < edgeLength) {
            return radius - step;
        }

        return -radius;
    }

    /**
     * Turns a sequential index into offsets alternating around the start, 0, 1, -1, 2, -2 and so
     * on, so each ring is walked outward from the view-facing column in both directions.
     */
    @Unique
    private int chandlersoptimizations$getCenteredPerimeterOffset(int perimeterIndex) {
        if (perimeterIndex <= 0) {
            return 0;
        }

        int offset = (perimeterIndex + 1) / 2;
        return (perimeterIndex & 1) == 1 ? offset : -offset;
    }

    @Unique
    private int chandlersoptimizations$getDiscoveryQueueTarget() {
        return DISCOVERY_QUEUE_TARGET;
    }

    @Unique
    private int chandlersoptimizations$getDiscoveryBatchLimit(int discoveryQueueTarget) {
        return DISCOVERY_BATCH_LIMIT;
    }

    @Unique
    private int chandlersoptimizations$getDiscoveryScanLimit(int discoveryQueueTarget) {
        return DISCOVERY_SCAN_LIMIT;
    }

    /**
     * Steep views scan fewer catch-up columns. A squared horizontal view of 0.64 or more, or no
     * view, gives the full default. Below that, ramp = h / 0.64 passes through smoothstep r * r *
     * (3 - 2r). Example with default 289 and h 0.32: ramp 0.5, smooth 0.5, 256 + round(33 * 0.5) =
     * 273; looking straight down gives 256.
     */
    @Unique
    private int chandlersoptimizations$getCatchupScanLimit(Vec3 viewVector, int defaultLimit) {
        if (viewVector == null) {
            return defaultLimit;
        }

        double horizontalViewSq = viewVector.x * viewVector.x + viewVector.z * viewVector.z;
        if (horizontalViewSq >= FULL_CATCHUP_HORIZONTAL_VIEW_SQ) {
            return defaultLimit;
        }

        double ramp = horizontalViewSq / FULL_CATCHUP_HORIZONTAL_VIEW_SQ;
        if (ramp < 0.0D) {
            ramp = 0.0D;
        } else if (ramp > 1.0D) {
            ramp = 1.0D;
        }

        double smoothRamp = ramp * ramp * (3.0D - 2.0D * ramp);
        int minimumLimit = Math.min(defaultLimit, MIN_CATCHUP_SCAN_LIMIT);
        return minimumLimit + (int) Math.round((defaultLimit - minimumLimit) * smoothRamp);
    }

    /**
     * Any component change above 1.0E-6 in position or view counts as movement; the first pass
     * after a reset reports no movement.
     */
    @Unique
    private boolean chandlersoptimizations$hasDiscoveryCameraMoved(ICamera camera, double partialTick, Vec3 viewVector) {
        if (Double.isNaN(this.chandlersoptimizations$lastDiscoveryCameraX) || Double.isNaN(this.chandlersoptimizations$lastDiscoveryViewX)) {
            return false;
        }

        float partialTickFloat = (float) partialTick;
        return Math.abs(camera.getX(partialTickFloat) - this.chandlersoptimizations$lastDiscoveryCameraX) > 1.0E-6D
                || Math.abs(camera.getY(partialTickFloat) - this.chandlersoptimizations$lastDiscoveryCameraY) > 1.0E-6D
                || Math.abs(camera.getZ(partialTickFloat) - this.chandlersoptimizations$lastDiscoveryCameraZ) > 1.0E-6D
                || Math.abs(viewVector.x - this.chandlersoptimizations$lastDiscoveryViewX) > 1.0E-6D
                || Math.abs(viewVector.y - this.chandlersoptimizations$lastDiscoveryViewY) > 1.0E-6D
                || Math.abs(viewVector.z - this.chandlersoptimizations$lastDiscoveryViewZ) > 1.0E-6D;
    }

    @Unique
    private void chandlersoptimizations$updateDiscoveryCameraState(ICamera camera, double partialTick, Vec3 viewVector) {
        float partialTickFloat = (float) partialTick;
        this.chandlersoptimizations$lastDiscoveryCameraX = camera.getX(partialTickFloat);
        this.chandlersoptimizations$lastDiscoveryCameraY = camera.getY(partialTickFloat);
        this.chandlersoptimizations$lastDiscoveryCameraZ = camera.getZ(partialTickFloat);
        this.chandlersoptimizations$lastDiscoveryViewX = viewVector.x;
        this.chandlersoptimizations$lastDiscoveryViewY = viewVector.y;
        this.chandlersoptimizations$lastDiscoveryViewZ = viewVector.z;
    }

    /**
     * Refreshes the priority view when forced, when no priority view exists yet, or when the
     * camera moved, and reports whether it did; a null view vector never refreshes.
     */
    @Unique
    private boolean chandlersoptimizations$updateChunkPriorityRefresh(boolean cameraMoved, long nowNanos, Vec3 viewVector, boolean force) {
        if (viewVector == null) {
            return false;
        }

        if (force
                || Double.isNaN(this.chandlersoptimizations$priorityViewX)
                || Double.isNaN(this.chandlersoptimizations$priorityViewZ)
                || this.chandlersoptimizations$lastChunkPriorityRefreshNanos == Long.MIN_VALUE) {
            this.chandlersoptimizations$setChunkPriorityView(nowNanos, viewVector);
            return true;
        }

        if (cameraMoved) {
            this.chandlersoptimizations$setChunkPriorityView(nowNanos, viewVector);
            return true;
        }

        return false;
    }

    /**
     * Marks the queue for resorting and clears the cached discovery ring start radius so the
     * current ring's start step follows the new view; the catch-up start is handled by the caller
     * resetting that cursor.
     */
    @Unique
    private void chandlersoptimizations$setChunkPriorityView(long nowNanos, Vec3 viewVector) {
        this.chandlersoptimizations$priorityViewX = viewVector.x;
        this.chandlersoptimizations$priorityViewZ = viewVector.z;
        this.chandlersoptimizations$lastChunkPriorityRefreshNanos = nowNanos;
        this.chandlersoptimizations$chunkQueuePriorityOrderDirty = true;
        this.chandlersoptimizations$discoveryRingStartRadius = -1;
    }

    /**
     * Falls back to the live view component until a priority view has been recorded.
     */
    @Unique
    private double chandlersoptimizations$getPriorityViewX(Vec3 fallbackViewVector) {
        return Double.isNaN(this.chandlersoptimizations$priorityViewX) && fallbackViewVector != null
                ? fallbackViewVector.x
                : this.chandlersoptimizations$priorityViewX;
    }

    @Unique
    private double chandlersoptimizations$getPriorityViewZ(Vec3 fallbackViewVector) {
        return Double.isNaN(this.chandlersoptimizations$priorityViewZ) && fallbackViewVector != null
                ? fallbackViewVector.z
                : this.chandlersoptimizations$priorityViewZ;
    }

    /**
     * Returns movement tracking and the priority view to unset, so the next discovery pass forces
     * a priority refresh and a queue resort.
     */
    @Unique
    private void chandlersoptimizations$clearDiscoveryCameraState() {
        this.chandlersoptimizations$lastDiscoveryCameraX = Double.NaN;
        this.chandlersoptimizations$lastDiscoveryCameraY = Double.NaN;
        this.chandlersoptimizations$lastDiscoveryCameraZ = Double.NaN;
        this.chandlersoptimizations$lastDiscoveryViewX = Double.NaN;
        this.chandlersoptimizations$lastDiscoveryViewY = Double.NaN;
        this.chandlersoptimizations$lastDiscoveryViewZ = Double.NaN;
        this.chandlersoptimizations$priorityViewX = Double.NaN;
        this.chandlersoptimizations$priorityViewZ = Double.NaN;
        this.chandlersoptimizations$lastChunkPriorityRefreshNanos = Long.MIN_VALUE;
        this.chandlersoptimizations$chunkQueuePriorityOrderDirty = true;
    }

    /**
     * Rebuilds queued renderers in priority order under a count cap and, with the adaptive budget
     * on, a time budget.
     */
    @Unique
    private boolean chandlersoptimizations$updateRenderersPrioritized(ICamera camera) {
        int queueSize = this.chunkRenderersToUpdate.size();
        // An empty queue zeroes this frame's profiler entries and reports done.
        if (queueSize <= 0) {
            ClientProfilerState.setChunkBudgetTime(0L);
            ClientProfilerState.recordChunkSortTime(0L);
            ClientProfilerState.recordChunkWorkTime(0L);
            return true;
        }

        boolean shouldSortQueue = this.chandlersoptimizations$shouldApplyBuildFrustumPriority();
        // Sorting happens only when the order was invalidated, so a stable queue is not resorted
        // every frame; entries appended since the last sort are reached in append order after the
        // sorted ones.
        if (queueSize > 1 && shouldSortQueue && this.chandlersoptimizations$chunkQueuePriorityOrderDirty) {
            long sortStartNanos = System.nanoTime();
            this.chunkRenderersToUpdate.sort((left, right) -> this.chandlersoptimizations$compareQueuedRenderers(left, right, camera));
            ClientProfilerState.recordChunkSortTime(System.nanoTime() - sortStartNanos);
            this.chandlersoptimizations$chunkQueuePriorityOrderDirty = false;
        } else {
            ClientProfilerState.recordChunkSortTime(0L);
        }

        boolean adaptiveBudgetEnabled = ClientToggleState.isAdaptiveRebuildBudgetEnabled();
        long budgetNanos = this.chandlersoptimizations$getChunkRebuildBudgetNanos(queueSize);
        // With the adaptive budget off this is simply up to 12 rebuilds with no time check, since
        // the break below also requires the adaptive budget.
        int rebuildLimit = adaptiveBudgetEnabled
                ? this.chandlersoptimizations$getChunkRebuildLimit(queueSize, budgetNanos)
                : MAX_REBUILDS_PER_FRAME;
        int minRebuilds = adaptiveBudgetEnabled
                ? this.chandlersoptimizations$getMinimumChunkRebuilds(queueSize)
                : MAX_REBUILDS_PER_FRAME;
        ClientProfilerState.setChunkBudgetTime(budgetNanos);

        long rebuildStartNanos = System.nanoTime();
        int rebuilt = 0;
        int deferredRebuilt = 0;
        int index = 0;

        while (index < this.chunkRenderersToUpdate.size() && rebuilt < rebuildLimit) {
            ChunkRenderer renderer = this.chunkRenderersToUpdate.get(index);
            if (renderer == null) {
                this.chunkRenderersToUpdate.remove(index);
                continue;
            }

            // Renderers neither visible nor within 16 units (256 is 16 squared) are deferred: at
            // most MIN_REBUILDS_PER_FRAME of them rebuild per frame and the rest are stepped over
            // and stay queued.
            boolean prioritized = renderer.visible || renderer.distanceToCameraSquared(camera) <= 256.0F;
            if (!prioritized && deferredRebuilt >= MIN_REBUILDS_PER_FRAME) {
                index++;
                continue;
            }

            // Stops before a rebuild that would likely overrun: with an estimate of 1.875 ms,
            // margin max(0.25, 1.875 / 4) = 0.469 ms and a 6.5 ms budget, no new rebuild starts
            // once 4.156 ms have elapsed, provided minRebuilds are done.
            long elapsedNanos = System.nanoTime() - rebuildStartNanos;
            long estimatedNextRebuildNanos = this.chandlersoptimizations$getConservativeChunkRebuildEstimateNanos();
            long safetyMarginNanos = Math.max(250_000L, estimatedNextRebuildNanos / 4L);
            if (adaptiveBudgetEnabled
                    && rebuilt >= minRebuilds
                    && elapsedNanos + estimatedNextRebuildNanos + safetyMarginNanos >= budgetNanos) {
                break;
            }

            long singleRebuildStartNanos = System.nanoTime();
            this.chandlersoptimizations$rebuildRenderer(renderer);
            long singleRebuildTimeNanos = System.nanoTime() - singleRebuildStartNanos;
            // Exponential average with weight 0.2 per sample; the peak jumps up to a slower sample
            // and otherwise decays by 10% per rebuild.
            this.chandlersoptimizations$smoothedChunkRebuildTimeNanos =
                    (this.chandlersoptimizations$smoothedChunkRebuildTimeNanos * 0.8D) + (singleRebuildTimeNanos * 0.2D);
            this.chandlersoptimizations$peakChunkRebuildTimeNanos =
                    Math.max(singleRebuildTimeNanos, this.chandlersoptimizations$peakChunkRebuildTimeNanos * 0.9D);
            ClientProfilerState.recordChunkRebuildTime(singleRebuildTimeNanos);
            // Removal at index with no increment, since the next entry shifts into this slot.
            this.chunkRenderersToUpdate.remove(index);
            rebuilt++;
            if (!prioritized) {
                deferredRebuilt++;
            }
        }

        ClientProfilerState.recordChunkWorkTime(System.nanoTime() - rebuildStartNanos);
        return this.chunkRenderersToUpdate.isEmpty();
    }

    /**
     * Drops the floor to 1 when frames average 16 ms or more or the queue has 8 or fewer entries,
     * else MIN_REBUILDS_PER_FRAME.
     */
    @Unique
    private int chandlersoptimizations$getMinimumChunkRebuilds(int queueSize) {
        double smoothedFrameTimeMillis = ClientProfilerState.getSmoothedFrameTimeMillis();
        if (smoothedFrameTimeMillis >= 16.0D || queueSize <= 8) {
            return 1;
        }

        return MIN_REBUILDS_PER_FRAME;
    }

    /**
     * The budget shrinks as the smoothed frame time grows; a non-positive frame time gives 4 ms. A
     * queue of 28 or more at 14 ms or faster gets 1 ms extra, e.g. 12 ms and 30 queued give 5 + 1
     * = 6 ms.
     */
    @Unique
    private long chandlersoptimizations$getChunkRebuildBudgetNanos(int queueSize) {
        if (!ClientToggleState.isAdaptiveRebuildBudgetEnabled()) {
            return 6_500_000L;
        }

        double smoothedFrameTimeMillis = ClientProfilerState.getSmoothedFrameTimeMillis();
        long budgetNanos;
        if (smoothedFrameTimeMillis <= 0.0D) {
            budgetNanos = 4_000_000L;
        } else if (smoothedFrameTimeMillis <= 10.0D) {
            budgetNanos = 6_500_000L;
        } else if (smoothedFrameTimeMillis <= 14.0D) {
            budgetNanos = 5_000_000L;
        } else if (smoothedFrameTimeMillis <= 18.0D) {
            budgetNanos = 3_750_000L;
        } else if (smoothedFrameTimeMillis <= 24.0D) {
            budgetNanos = 2_750_000L;
        } else {
            budgetNanos = 2_000_000L;
        }

        if (queueSize >= 28 && smoothedFrameTimeMillis > 0.0D && smoothedFrameTimeMillis <= 14.0D) {
            budgetNanos += 1_000_000L;
        }

        return budgetNanos;
    }

    /**
     * Count cap by budget tier: 6 ms or more allows 12, 4.5 ms allows 10, 3 ms allows 8, and lower
     * budgets allow 6 for queues of 8 or fewer and 5 otherwise, each bounded by
     * MAX_REBUILDS_PER_FRAME.
     */
    @Unique
    private int chandlersoptimizations$getChunkRebuildLimit(int queueSize, long budgetNanos) {
        if (budgetNanos >= 6_000_000L) {
            return MAX_REBUILDS_PER_FRAME;
        } else if (budgetNanos >= 4_500_000L) {
            return Math.min(MAX_REBUILDS_PER_FRAME, 10);
        } else if (budgetNanos >= 3_000_000L) {
            return Math.min(MAX_REBUILDS_PER_FRAME, 8);
        } else if (queueSize <= 8) {
            return Math.min(MAX_REBUILDS_PER_FRAME, 6);
        }

        return Math.min(MAX_REBUILDS_PER_FRAME, 5);
    }

    /**
     * Larger of 1.25 times the average and 0.75 times the peak, with a floor of 0.35 ms; the seed
     * values give 1.875 ms from both terms.
     */
    @Unique
    private long chandlersoptimizations$getConservativeChunkRebuildEstimateNanos() {
        double estimateNanos = Math.max(
                this.chandlersoptimizations$smoothedChunkRebuildTimeNanos * 1.25D,
                this.chandlersoptimizations$peakChunkRebuildTimeNanos * 0.75D
        );
        return Math.max(350_000L, Math.round(estimateNanos));
    }

    /**
     * Orders by priority class, then squared camera distance, then renderer id; nulls sort last.
     */
    @Unique
    private int chandlersoptimizations$compareQueuedRenderers(ChunkRenderer left, ChunkRenderer right, ICamera camera) {
        if (left == right) {
            return 0;
        }

        if (left == null) {
            return 1;
        }

        if (right == null) {
            return -1;
        }

        int leftPriority = this.chandlersoptimizations$getQueuePriority(left, camera);
        int rightPriority = this.chandlersoptimizations$getQueuePriority(right, camera);
        if (leftPriority != rightPriority) {
            return leftPriority - rightPriority;
        }

        float leftDistance = left.distanceToCameraSquared(camera);
        float rightDistance = right.distanceToCameraSquared(camera);
        if (leftDistance < rightDistance) {
            return -1;
        } else if (leftDistance > rightDistance) {
            return 1;
        }

        if (left.id < right.id) {
            return -1;
        }

        return 1;
    }

    /**
     * 0 for visible, 1 for within 16 units (256 is 16 squared), 2 for the rest.
     */
    @Unique
    private int chandlersoptimizations$getQueuePriority(ChunkRenderer renderer, ICamera camera) {
        if (renderer.visible) {
            return 0;
        }

        if (renderer.distanceToCameraSquared(camera) <= 256.0F) {
            return 1;
        }

        return 2;
    }

    /**
     * Chebyshev column distance from the discovery origin; e.g. chunk (5, -2) with origin (2, 0)
     * gives max(3, 2) = 3.
     */
    @Unique
    private int chandlersoptimizations$getRendererRingRadius(ChunkRenderer renderer) {
        if (renderer == null
                || this.chandlersoptimizations$discoveryOriginChunkX == Integer.MIN_VALUE
                || this.chandlersoptimizations$discoveryOriginChunkZ == Integer.MIN_VALUE) {
            return Integer.MAX_VALUE;
        }

        int chunkX = renderer.posX >> 4;
        int chunkZ = renderer.posZ >> 4;
        return Math.max(
                Math.abs(chunkX - this.chandlersoptimizations$discoveryOriginChunkX),
                Math.abs(chunkZ - this.chandlersoptimizations$discoveryOriginChunkZ)
        );
    }

    @Unique
    private void chandlersoptimizations$rebuildRenderer(ChunkRenderer renderer) {
        // Captured before the rebuild so onTerrainRendererRebuilt can detect a change of active
        // state.
        boolean wasTerrainActive = this.chandlersoptimizations$isTerrainActiveRenderer(renderer);
        ClientProfilerState.onChunkRendererRebuild();
        // Backlog is consumed while the renderer is still dirty and queued, before dirty is
        // cleared, and the identity set entry is dropped last; the caller removes the list entry.
        this.chandlersoptimizations$consumeColumnBacklog(renderer);
        renderer.rebuild();
        renderer.dirty = false;
        // A rebuild may change the renderer's draw lists, so the candidate cache is invalidated.
        this.chandlersoptimizations$candidateCacheValid = false;
        this.chandlersoptimizations$onTerrainRendererRebuilt(renderer, wasTerrainActive);
        this.chandlersoptimizations$dequeueRenderer(renderer);
    }

    /**
     * Fills the queue outward from the camera up to INITIAL_QUEUE_LIMIT, then adds further
     * renderers in storage order if room is left, with queueRenderer skipping those already
     * queued. The finally always ends seeding so catch-up can resume.
     */
    @Unique
    private void chandlersoptimizations$seedInitialQueue() {
        try {
            if (this.mc.activeCamera != null) {
                this.chandlersoptimizations$queueSpiralCandidates(
                        this.mc.activeCamera,
                        1.0D,
                        INITIAL_QUEUE_LIMIT,
                        INITIAL_QUEUE_LIMIT,
                        Math.min(this.renderChunksWide * this.renderChunksDeep, INITIAL_QUEUE_LIMIT)
                );
            }

            if (this.chunkRenderersToUpdate.size() < INITIAL_QUEUE_LIMIT) {
                for (ChunkRenderer chunkRenderer : this.chunkRenderers) {
                    if (this.chunkRenderersToUpdate.size() >= INITIAL_QUEUE_LIMIT) {
                        break;
                    }

                    this.chandlersoptimizations$queueRenderer(chunkRenderer);
                }
            }
        } finally {
            this.chandlersoptimizations$initialQueueSeedingInProgress = false;
        }
    }

    /**
     * A null renderer or a missing camera keeps the renderer queued; with the eager toggle off
     * only visibility counts.
     */
    @Unique
    private boolean chandlersoptimizations$shouldEagerlyQueueRenderer(ChunkRenderer renderer) {
        if (renderer == null || this.mc.activeCamera == null) {
            return true;
        }

        if (!ClientToggleState.isEagerNearQueueEnabled()) {
            return false;
        }

        return renderer.distanceToCameraSquared(this.mc.activeCamera) <= EAGER_QUEUE_DISTANCE_SQ;
    }

    /**
     * Runs after every grid reposition and first marks the terrain-active order and candidate
     * cache stale.
     */
    @Inject(method = "markRenderersForNewPosition", at = @At("TAIL"))
    private void chandlersoptimizations$pruneTerrainActiveRenderers(int x, int y, int z, CallbackInfo ci) {
        this.chandlersoptimizations$terrainActiveOrderDirty = true;
        this.chandlersoptimizations$candidateCacheValid = false;
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        try {
            // A move of at least one chunk clears the queue and recentres discovery on the new
            // chunk, so rebuilding restarts around the new position; discarded entries stay dirty
            // for discovery to find.
            if (this.chandlersoptimizations$reseedQueueDuringGridMaintenance) {
                this.chandlersoptimizations$clearRendererUpdateQueue();
                this.chandlersoptimizations$resetDiscoveryState(chunkX, chunkZ);
            }
            // Then inactive renderers are pruned, the backlog is rebuilt against the new layout,
            // and one discovery pass queues up to 20 sections near the camera.
            this.chandlersoptimizations$pruneTerrainActiveRendererList();
            this.chandlersoptimizations$resyncColumnBacklogState();
            if (this.mc.activeCamera != null) {
                int discoveryQueueTarget = this.chandlersoptimizations$getDiscoveryQueueTarget();
                this.chandlersoptimizations$queueSpiralCandidates(
                        this.mc.activeCamera,
                        1.0D,
                        discoveryQueueTarget,
                        this.chandlersoptimizations$getDiscoveryBatchLimit(discoveryQueueTarget),
                        this.chandlersoptimizations$getDiscoveryScanLimit(discoveryQueueTarget)
                );
            }
        } finally {
            // Recorded in finally so a failure still updates the maintenance position and clears
            // the reseed flag.
            this.chandlersoptimizations$lastGridMaintenanceChunkX = chunkX;
            this.chandlersoptimizations$lastGridMaintenanceChunkZ = chunkZ;
            this.chandlersoptimizations$reseedQueueDuringGridMaintenance = false;
        }
    }

    /**
     * Hands the terrain-active snapshot to LegacyTerrainBackend and stores what it returns: the
     * opaque draw plan, whose renderer array doubles as the solid candidates, the translucent
     * candidates, and the counters replayed by recordCachedLegacyCandidateMetrics. The recorded
     * scan time covers the whole build including the snapshot refresh.
     */
    @Unique
    private void chandlersoptimizations$buildLegacyCandidateCache() {
        long startNanos = System.nanoTime();
        this.chandlersoptimizations$refreshSortedTerrainActiveChunkRenderers();
        ChunkRenderer[] candidateSource = this.chandlersoptimizations$sortedTerrainActiveChunkRenderers;
        int candidateSourceCount = this.chandlersoptimizations$sortedTerrainActiveChunkRendererCount;
        LegacyTerrainBackend.BuildResult buildResult = this.chandlersoptimizations$legacyTerrainBackend.buildCandidateCache(
                candidateSource,
                candidateSourceCount,
                this.mc,
                this.occlusionEnabled
        );
        this.chandlersoptimizations$opaqueDrawPlan = buildResult.opaquePlan;
        this.chandlersoptimizations$solidCandidates = buildResult.opaquePlan.getRenderers();
        this.chandlersoptimizations$solidCandidateCount = buildResult.solidCandidateCount;
        this.chandlersoptimizations$translucentCandidates = buildResult.translucentCandidates;
        this.chandlersoptimizations$translucentCandidateCount = buildResult.translucentCandidateCount;
        this.chandlersoptimizations$cachedRenderersLoaded = buildResult.renderersLoaded;
        this.chandlersoptimizations$cachedRenderersSkippingRenderPass = buildResult.renderersSkippingRenderPass;
        this.chandlersoptimizations$cachedRenderersBeingClipped = buildResult.renderersBeingClipped;
        this.chandlersoptimizations$cachedRenderersBeingOccluded = buildResult.renderersBeingOccluded;
        this.chandlersoptimizations$cachedRenderersBeingRendered = buildResult.renderersBeingRendered;
        this.chandlersoptimizations$cachedSectionsOnscreen = buildResult.sectionsOnscreen;
        this.chandlersoptimizations$cachedSectionsOnscreenBelowY128 = buildResult.sectionsOnscreenBelowY128;
        this.chandlersoptimizations$cachedFarthestRenderedDistanceChunks = buildResult.farthestRenderedDistanceChunks;
        ClientProfilerState.recordTerrainScanTime(System.nanoTime() - startNanos);
        ClientProfilerState.recordTerrainActiveSortTime(buildResult.orderTimeNanos);
        this.chandlersoptimizations$candidateCacheValid = true;
    }

    /**
     * Adds rather than assigns because the renderer counters are running totals that the uncached
     * path also increments.
     */
    @Unique
    private void chandlersoptimizations$recordCachedLegacyCandidateMetrics() {
        this.renderersLoaded += this.chandlersoptimizations$cachedRenderersLoaded;
        this.renderersSkippingRenderPass += this.chandlersoptimizations$cachedRenderersSkippingRenderPass;
        this.renderersBeingClipped += this.chandlersoptimizations$cachedRenderersBeingClipped;
        this.renderersBeingOccluded += this.chandlersoptimizations$cachedRenderersBeingOccluded;
        this.renderersBeingRendered += this.chandlersoptimizations$cachedRenderersBeingRendered;
        ClientProfilerState.setTerrainActiveRendererCount(this.chandlersoptimizations$terrainActiveChunkRenderers.size());
        ClientProfilerState.setSectionsOnscreenCounts(
                this.chandlersoptimizations$cachedSectionsOnscreen,
                this.chandlersoptimizations$cachedSectionsOnscreenBelowY128
        );
        ClientProfilerState.setFarthestRenderedDistanceChunks(this.chandlersoptimizations$cachedFarthestRenderedDistanceChunks);
        ClientProfilerState.setLegacyTerrainCandidateCounts(
                this.chandlersoptimizations$solidCandidateCount,
                this.chandlersoptimizations$translucentCandidateCount
        );
    }

    /**
     * Active means compiled and not empty; the compiled state is read through
     * ChunkRendererAccessor.
     */
    @Unique
    private boolean chandlersoptimizations$isTerrainActiveRenderer(ChunkRenderer renderer) {
        return renderer != null
                && ((ChunkRendererAccessor) renderer).chandlersoptimizations$isCompiled()
                && !renderer.isEmpty();
    }

    /**
     * Adds or removes the renderer in both the list and the set when a rebuild changes its active
     * state; an unchanged state leaves the order and cache alone.
     */
    @Unique
    private void chandlersoptimizations$onTerrainRendererRebuilt(ChunkRenderer renderer, boolean wasTerrainActive) {
        boolean isTerrainActive = this.chandlersoptimizations$isTerrainActiveRenderer(renderer);
        if (!wasTerrainActive && isTerrainActive) {
            if (this.chandlersoptimizations$terrainActiveChunkRendererSet.add(renderer)) {
                this.chandlersoptimizations$terrainActiveChunkRenderers.add(renderer);
            }
            this.chandlersoptimizations$terrainActiveOrderDirty = true;
            this.chandlersoptimizations$candidateCacheValid = false;
            return;
        }

        if (wasTerrainActive && !isTerrainActive) {
            if (this.chandlersoptimizations$terrainActiveChunkRendererSet.remove(renderer)) {
                this.chandlersoptimizations$terrainActiveChunkRenderers.remove(renderer);
            }
            this.chandlersoptimizations$terrainActiveOrderDirty = true;
            this.chandlersoptimizations$candidateCacheValid = false;
        }
    }

    /**
     * Backward iteration so removals do not shift entries not yet visited.
     */
    @Unique
    private void chandlersoptimizations$pruneTerrainActiveRendererList() {
        for (int i = this.chandlersoptimizations$terrainActiveChunkRenderers.size() - 1; i >= 0; i--) {
            ChunkRenderer renderer = this.chandlersoptimizations$terrainActiveChunkRenderers.get(i);
            if (this.chandlersoptimizations$isTerrainActiveRenderer(renderer)) {
                continue;
            }

            this.chandlersoptimizations$terrainActiveChunkRenderers.remove(i);
            this.chandlersoptimizations$terrainActiveChunkRendererSet.remove(renderer);
        }
    }

    /**
     * Reports the active count every call, but copies the list into the array only when membership
     * changed or the camera moved more than 4 units, and then records the camera position for that
     * distance test.
     */
    @Unique
    private void chandlersoptimizations$refreshSortedTerrainActiveChunkRenderers() {
        int terrainActiveRendererCount = this.chandlersoptimizations$terrainActiveChunkRenderers.size();
        ClientProfilerState.setTerrainActiveRendererCount(terrainActiveRendererCount);
        if (!this.chandlersoptimizations$terrainActiveOrderDirty && !this.chandlersoptimizations$shouldRefreshTerrainOrder()) {
            return;
        }

        if (this.chandlersoptimizations$sortedTerrainActiveChunkRenderers.length < terrainActiveRendererCount) {
            this.chandlersoptimizations$sortedTerrainActiveChunkRenderers = new ChunkRenderer[terrainActiveRendererCount];
        }

        this.chandlersoptimizations$sortedTerrainActiveChunkRendererCount = terrainActiveRendererCount;
        for (int i = 0; i < terrainActiveRendererCount; i++) {
            this.chandlersoptimizations$sortedTerrainActiveChunkRenderers[i] = this.chandlersoptimizations$terrainActiveChunkRenderers.get(i);
        }

        if (this.mc.activeCamera != null) {
            this.chandlersoptimizations$lastTerrainOrderX = this.mc.activeCamera.getX();
            this.chandlersoptimizations$lastTerrainOrderY = this.mc.activeCamera.getY();
            this.chandlersoptimizations$lastTerrainOrderZ = this.mc.activeCamera.getZ();
        } else {
            this.chandlersoptimizations$lastTerrainOrderX = Double.NaN;
            this.chandlersoptimizations$lastTerrainOrderY = Double.NaN;
            this.chandlersoptimizations$lastTerrainOrderZ = Double.NaN;
        }
        this.chandlersoptimizations$terrainActiveOrderDirty = false;
    }

    /**
     * No camera: never. No recorded position: always. Otherwise true past a squared distance of
     * 16, e.g. a move of (3, 0, 3) gives 18 and refreshes.
     */
    @Unique
    private boolean chandlersoptimizations$shouldRefreshTerrainOrder() {
        if (this.mc.activeCamera == null) {
            return false;
        }

        if (Double.isNaN(this.chandlersoptimizations$lastTerrainOrderX)
                || Double.isNaN(this.chandlersoptimizations$lastTerrainOrderY)
                || Double.isNaN(this.chandlersoptimizations$lastTerrainOrderZ)) {
            return true;
        }

        double deltaX = this.mc.activeCamera.getX() - this.chandlersoptimizations$lastTerrainOrderX;
        double deltaY = this.mc.activeCamera.getY() - this.chandlersoptimizations$lastTerrainOrderY;
        double deltaZ = this.mc.activeCamera.getZ() - this.chandlersoptimizations$lastTerrainOrderZ;
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ > 16.0D;
    }

    /**
     * Pass 1 prepares the translucent replay in the backend and draws at once only if it says so,
     * with callAllDisplayLists then replaying the pending draws. Fog is turned off around the
     * submission when the fog setting is off and turned back on afterwards.
     */
    @Unique
    private int chandlersoptimizations$submitLegacyCandidates(ChunkRenderer[] candidates, int count, int renderPass, double partialTick) {
        if (renderPass == 1) {
            boolean fogEnabled = this.mc.gameSettings.fog.value;
            if (!fogEnabled) {
                GL11.glDisable(GL11.GL_FOG);
            }
            LegacyTerrainBackend.TranslucentReplayResult replayResult =
                    this.chandlersoptimizations$legacyTerrainBackend.prepareTranslucentReplay(
                            candidates,
                            count,
                            renderPass,
                            this.mc
                    );
            if (replayResult.drawImmediately) {
                this.callAllDisplayLists(renderPass, partialTick);
            }

            if (!fogEnabled) {
                GL11.glEnable(GL11.GL_FOG);
            }
            ClientProfilerState.recordTerrainSubmitTime(replayResult.submitTimeNanos);
            return replayResult.addedWorldRenderers;
        }

        // Pass 0 submits the cached opaque plan, limited to solidCandidateCount.
        LegacyTerrainBackend.SubmitResult submitResult =
                this.chandlersoptimizations$legacyTerrainBackend.submitOpaquePlan(
                        this.chandlersoptimizations$opaqueDrawPlan,
                        this.chandlersoptimizations$solidCandidateCount,
                        partialTick,
                        this.mc
                );
        ClientProfilerState.recordLegacySolidSubmitTime(submitResult.submitTimeNanos);
        ClientProfilerState.recordTerrainSubmitTime(submitResult.submitTimeNanos);
        return submitResult.addedWorldRenderers;
    }

    /**
     * Uncached scan of the sorted array between min and max: pass 0 updates the frame counters for
     * each renderer, and each pass collects renderers that are non-empty for the pass, visible,
     * not occluded and holding a display list.
     */
    @Unique
    private int chandlersoptimizations$renderSortedRenderersVanilla(int min, int max, int renderPass, double partialTick) {
        this.glRenderLists.clear();
        int addedWorldRenderers = 0;
        long scanStartNanos = System.nanoTime();

        for (int i = min; i < max; i++) {
            if (renderPass == 0) {
                this.renderersLoaded++;
                if (this.sortedChunkRenderers[i].empty[renderPass]) {
                    this.renderersSkippingRenderPass++;
                    continue;
                } else if (!this.sortedChunkRenderers[i].visible) {
                    this.renderersBeingClipped++;
                    continue;
                } else if (this.occlusionEnabled && !this.sortedChunkRenderers[i].occlusionVisible) {
                    this.renderersBeingOccluded++;
                    continue;
                } else {
                    this.renderersBeingRendered++;
                }
            }
            if (this.sortedChunkRenderers[i].empty[renderPass] || !this.sortedChunkRenderers[i].visible) {
                continue;
            } else if (this.occlusionEnabled && !this.sortedChunkRenderers[i].occlusionVisible) {
                continue;
            } else if (this.sortedChunkRenderers[i].getList(renderPass) >= 0) {
                this.glRenderLists.add(this.sortedChunkRenderers[i]);
                addedWorldRenderers++;
            }
        }
        ClientProfilerState.recordTerrainScanTime(System.nanoTime() - scanStartNanos);
        ClientProfilerState.setLegacyTerrainCandidateCount(renderPass, addedWorldRenderers);
        // Renderers loaded minus those empty for pass 0, floored at 0.
        if (renderPass == 0) {
            ClientProfilerState.setTerrainActiveRendererCount(
                    Math.max(0, this.renderersLoaded - this.renderersSkippingRenderPass)
            );
        }

        if (renderPass == 1) {
            boolean fogEnabled = this.mc.gameSettings.fog.value;
            if (!fogEnabled) {
                GL11.glDisable(GL11.GL_FOG);
            }
            LegacyTerrainBackend.TranslucentReplayResult replayResult =
                    this.chandlersoptimizations$legacyTerrainBackend.prepareTranslucentReplay(
                            this.glRenderLists,
                            renderPass,
                            this.mc
                    );
            if (replayResult.drawImmediately) {
                this.callAllDisplayLists(renderPass, partialTick);
            }

            if (!fogEnabled) {
                GL11.glEnable(GL11.GL_FOG);
            }
            ClientProfilerState.recordTerrainSubmitTime(replayResult.submitTimeNanos);
            return replayResult.addedWorldRenderers;
        }

        long submitStartNanos = System.nanoTime();
        double posX = this.mc.activeCamera.getX((float) partialTick);
        double posY = this.mc.activeCamera.getY((float) partialTick);
        double posZ = this.mc.activeCamera.getZ((float) partialTick);
        int activeDisplayLists = 0;
        boolean fogEnabled = this.mc.gameSettings.fog.value;

        // Pass 0 groups calls by render origin: each DisplayList slot is set to one renderer's
        // xRender, yRender and zRender relative to the camera and collects the lists of every
        // renderer sharing that origin. When all slots are in use they are called, cleared and
        // reused.
        this.chandlersoptimizations$clearDisplayLists();
        if (!fogEnabled) {
            GL11.glDisable(GL11.GL_FOG);
        }

        for (ChunkRenderer chunkRenderer : this.glRenderLists) {
            int displayListIndex = this.chandlersoptimizations$findDisplayListIndex(activeDisplayLists, chunkRenderer);
            if (displayListIndex < 0) {
                if (activeDisplayLists >= this.allDisplayLists.length) {
                    this.callAllDisplayLists(renderPass, partialTick);
                    this.chandlersoptimizations$clearDisplayLists();
                    activeDisplayLists = 0;
                }
                displayListIndex = activeDisplayLists++;
                this.allDisplayLists[displayListIndex].setToPos(
                        chunkRenderer.xRender,
                        chunkRenderer.yRender,
                        chunkRenderer.zRender,
                        posX,
                        posY,
                        posZ
                );
            }

            this.allDisplayLists[displayListIndex].addCallToList(chunkRenderer.getList(renderPass));
        }

        // Final flush of whatever slots were filled.
        this.callAllDisplayLists(renderPass, partialTick);
        if (!fogEnabled) {
            GL11.glEnable(GL11.GL_FOG);
        }
        long submitTimeNanos = System.nanoTime() - submitStartNanos;
        ClientProfilerState.recordLegacySolidSubmitTime(submitTimeNanos);
        ClientProfilerState.recordTerrainSubmitTime(submitTimeNanos);
        return addedWorldRenderers;
    }

    /**
     * @reason Replay pending translucent draws from the legacy terrain backend
     */
    @Overwrite
    public void callAllDisplayLists(int renderPass, double partialTick) {
        // Pass 1 with a pending translucent replay draws through the backend instead of the
        // display list slots; every other call invokes each slot in order.
        if (renderPass == 1 && this.chandlersoptimizations$legacyTerrainBackend.hasPendingTranslucentReplay(renderPass)) {
            this.chandlersoptimizations$legacyTerrainBackend.replayPendingTranslucent(renderPass, partialTick, this.mc);
            return;
        }

        for (DisplayList displayList : this.allDisplayLists) {
            displayList.call();
        }
    }

    @Unique
    private void chandlersoptimizations$clearDisplayLists() {
        this.chandlersoptimizations$clearDisplayLists(this.allDisplayLists);
    }

    @Unique
    private int chandlersoptimizations$findDisplayListIndex(int activeDisplayLists, ChunkRenderer chunkRenderer) {
        return this.chandlersoptimizations$findDisplayListIndex(this.allDisplayLists, activeDisplayLists, chunkRenderer);
    }

    @Unique
    private void chandlersoptimizations$clearDisplayLists(DisplayList[] displayLists) {
        for (DisplayList displayList : displayLists) {
            displayList.clear();
        }
    }

    /**
     * Linear search of the first activeDisplayLists slots for one set to this renderer's origin;
     * -1 means a new slot is needed.
     */
    @Unique
    private int chandlersoptimizations$findDisplayListIndex(DisplayList[] displayLists, int activeDisplayLists, ChunkRenderer chunkRenderer) {
        for (int i = 0; i < activeDisplayLists; i++) {
            if (displayLists[i].isSetToPos(chunkRenderer.xRender, chunkRenderer.yRender, chunkRenderer.zRender)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Without occlusion queries nothing is allocated, and loadRenderers does not assign query ids
     * either.
     */
    @Unique
    private void chandlersoptimizations$ensureOcclusionQueryCapacity(int requiredChunkRendererCount) {
        if (!this.occlusionEnabled) {
            return;
        }

        // Reuses an existing query buffer when it is big enough, limited to the needed count.
        // Otherwise the old buffer's query ids are deleted, and a new buffer is allocated and
        // query ids are generated into it.
        if (this.glOcclusionQueryBase != null && this.glOcclusionQueryBase.capacity() >= requiredChunkRendererCount) {
            this.glOcclusionQueryBase.clear();
            this.glOcclusionQueryBase.limit(requiredChunkRendererCount);
            return;
        }

        if (this.glOcclusionQueryBase != null) {
            this.glOcclusionQueryBase.clear();
            ARBOcclusionQuery.glDeleteQueriesARB(this.glOcclusionQueryBase);
        }

        this.glOcclusionQueryBase = GLAllocation.createDirectIntBuffer(requiredChunkRendererCount);
        this.glOcclusionQueryBase.clear();
        this.glOcclusionQueryBase.limit(requiredChunkRendererCount);
        ARBOcclusionQuery.glGenQueriesARB(this.glOcclusionQueryBase);
    }
}
