package com.example.chandlersoptimizations.client;

import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;

/**
 * Collects per-frame render timings and chunk figures while the profiler is on, and keeps the
 * smoothed frame time that the rebuild budget reads at all times.
 */
public final class ClientProfilerState {

    /**
     * Report and toggle messages go through java.util.logging under this fixed name.
     */
    private static final Logger LOGGER = Logger.getLogger("ChandlersOptimizations");

    /**
     * Timed buckets, each summed over the profiled frames and reported as milliseconds per frame.
     */
    private enum Timing {
        RENDER("render"),
        WORLD("world"),
        WORLD_SETUP("world setup"),
        WORLD_OVERHEAD("world phase overhead"),
        WORLD_TAIL("world tail"),
        SKY("sky"),
        CHUNKS("chunks"),
        FRUSTUM("frustum"),
        TERRAIN("terrain"),
        ENTITIES("entities"),
        PARTICLES("particles"),
        WATER("water"),
        WEATHER("weather"),
        CLOUDS("clouds"),
        HUD("hud"),
        GUI("gui"),
        CHUNK_SORT("chunk queue sort"),
        CHUNK_WORK("chunk rebuild work"),
        REPOSITION("renderer reposition"),
        DISCOVERY("discovery"),
        CATCHUP("catch-up"),
        CATCHUP_REFRESH("catch-up backlog refresh"),
        CATCHUP_SCAN("catch-up scan"),
        CATCHUP_QUEUE("catch-up queue"),
        CATCHUP_CULL("catch-up cull"),
        FRUSTUM_ACTIVE("frustum active renderers"),
        FRUSTUM_QUEUE("frustum queue prune"),
        TERRAIN_SCAN("terrain scan"),
        TERRAIN_ORDER("terrain candidate order"),
        TERRAIN_SUBMIT("terrain submit"),
        SOLID_SUBMIT("solid submit");

        private final String label;

        Timing(String label) {
            this.label = label;
        }
    }

    /**
     * Counts summed over the profiled frames and reported per frame.
     */
    private enum Count {
        FRUSTUM_ACTIVE_CHECKS("frustum checks (terrain-active)"),
        FRUSTUM_QUEUE_CHECKS("frustum checks (queue)"),
        FRUSTUM_QUEUE_PRUNED("queue entries pruned"),
        FRUSTUM_QUEUE_SWEPT("queue entries swept"),
        BACKGROUND_CHECKS("background frustum checks"),
        BACKGROUND_QUEUED("background frustum checks queued"),
        CATCHUP_COLUMNS("catch-up columns scanned"),
        CATCHUP_ADDED("catch-up sections queued");

        private final String label;

        Count(String label) {
            this.label = label;
        }
    }

    /**
     * Gates every sum below except the smoothed frame time and the values set by the setters.
     */
    private static boolean profilerEnabled;
    /**
     * Both arrays are indexed by enum ordinal. A new constant gets its own slot and a report line,
     * in declaration order.
     */
    private static final long[] timingNanos = new long[Timing.values().length];
    private static final long[] counts = new long[Count.values().length];
    /**
     * Counted only in recordRenderTime, so every per-frame average assumes that call happens once
     * per frame.
     */
    private static long frames;
    private static long rebuilds;
    private static long rebuildTimeNanos;
    private static long peakRebuildTimeNanos;
    /**
     * The fields from here to chunkBudgetNanos are last-value snapshots. Toggling never clears
     * them, so a report can show values set before the profiler was turned on.
     */
    private static int terrainActiveRendererCount;
    private static int sectionsOnscreen;
    private static int sectionsOnscreenBelowY128;
    private static double farthestRenderedDistanceChunks;
    private static int solidCandidateCount;
    private static int translucentCandidateCount;
    private static long chunkBudgetNanos;
    /**
     * Kept whether or not the profiler is on; zero until the first frame is measured.
     */
    private static double smoothedFrameTimeMillis;

    private ClientProfilerState() {
    }

    /**
     * Turns the profiler on, clearing what was collected, or off, writing the session's report to
     * the game log. The player is told in chat either way.
     *
     * @param minecraft minecraft instance
     */
    public static void toggleProfiler(Minecraft minecraft) {
        // Turning on clears the sums. Turning off keeps them, so the report is built from what
        // this session gathered.
        if (!profilerEnabled) {
            Arrays.fill(timingNanos, 0L);
            Arrays.fill(counts, 0L);
            frames = 0L;
            rebuilds = 0L;
            rebuildTimeNanos = 0L;
            peakRebuildTimeNanos = 0L;
            profilerEnabled = true;
            chat(minecraft, "Profiler on");
            return;
        }

        // Once the flag is false, no further sums are added before or after the report is built.
        profilerEnabled = false;
        LOGGER.info(buildReport());
        chat(minecraft, "Profiler off after " + frames + " frames; report written to the log");
    }

    private static void chat(Minecraft minecraft, String message) {
        // With no instance or no in-game HUD yet, the message is dropped and the toggle still
        // takes effect.
        if (minecraft != null && minecraft.hudIngame != null) {
            minecraft.hudIngame.addChatMessage(message);
        }
    }

    private static String buildReport() {
        // Averages divide by at least one frame so an empty session reports zeros.
        double perFrame = 1.0D / Math.max(1L, frames);
        StringBuilder report = new StringBuilder("Profiler report: ").append(frames).append(" frames");
        for (Timing timing : Timing.values()) {
            // Locale.ROOT keeps the decimal point fixed across locales. For example, 50,000,000 ns
            // summed over 10 frames prints 5.000 ms/frame.
            report.append(String.format(Locale.ROOT, "%n  %s: %.3f ms/frame", timing.label, timingNanos[timing.ordinal()] * perFrame / 1_000_000.0D));
        }
        report.append(String.format(Locale.ROOT, "%n  rebuilds: %d (%.2f per frame)", rebuilds, rebuilds * perFrame));
        // The average divides by the rebuild count, not the frame count. With zero rebuilds it
        // prints 0.000 rather than dividing by zero.
        report.append(String.format(Locale.ROOT, "%n  rebuild time: %.3f ms average, %.3f ms peak",
                rebuildTimeNanos / (double) Math.max(1L, rebuilds) / 1_000_000.0D, peakRebuildTimeNanos / 1_000_000.0D));
        for (Count count : Count.values()) {
            report.append(String.format(Locale.ROOT, "%n  %s: %.2f per frame", count.label, counts[count.ordinal()] * perFrame));
        }
        report.append(String.format(Locale.ROOT, "%n  terrain-active renderers: %d", terrainActiveRendererCount));
        report.append(String.format(Locale.ROOT, "%n  sections on screen: %d (%d below y 128)", sectionsOnscreen, sectionsOnscreenBelowY128));
        report.append(String.format(Locale.ROOT, "%n  farthest rendered distance: %.1f chunks", farthestRenderedDistanceChunks));
        report.append(String.format(Locale.ROOT, "%n  candidates: %d solid, %d translucent", solidCandidateCount, translucentCandidateCount));
        report.append(String.format(Locale.ROOT, "%n  chunk budget: %.3f ms", chunkBudgetNanos / 1_000_000.0D));
        return report.toString();
    }

    private static void addTime(Timing timing, long nanos) {
        // Time passed in while the profiler is off is discarded, not saved for later.
        if (profilerEnabled) {
            timingNanos[timing.ordinal()] += nanos;
        }
    }

    private static void addCount(Count count, long amount) {
        if (profilerEnabled) {
            counts[count.ordinal()] += amount;
        }
    }

    /**
     * Returns the exponential average of the frame time.
     *
     * @return milliseconds per frame, or 0 before the first frame
     */
    public static double getSmoothedFrameTimeMillis() {
        return smoothedFrameTimeMillis;
    }

    /**
     * Records one frame's full render time; this also counts the frame and smooths the frame time.
     *
     * @param nanos time spent in updateCameraAndRender
     */
    public static void recordRenderTime(long nanos) {
        // For example, 16,500,000 ns becomes 16.5 ms.
        double millis = nanos / 1_000_000.0D;
        // The first frame seeds the average; later frames move it by a tenth of the difference.
        smoothedFrameTimeMillis = smoothedFrameTimeMillis <= 0.0D ? millis : smoothedFrameTimeMillis * 0.9D + millis * 0.1D;
        if (profilerEnabled) {
            frames++;
        }
        addTime(Timing.RENDER, nanos);
    }

    /**
     * Records the whole world pass.
     *
     * @param nanos elapsed time
     */
    public static void recordWorldTime(long nanos) {
        addTime(Timing.WORLD, nanos);
    }

    /**
     * Records the time from the world start to its first profiled step.
     *
     * @param nanos elapsed time
     */
    public static void recordWorldSetupTime(long nanos) {
        addTime(Timing.WORLD_SETUP, nanos);
    }

    /**
     * Records the time between two profiled world steps.
     *
     * @param nanos elapsed time
     */
    public static void recordWorldPhaseOverheadTime(long nanos) {
        addTime(Timing.WORLD_OVERHEAD, nanos);
    }

    /**
     * Records the time after the last profiled world step.
     *
     * @param nanos elapsed time
     */
    public static void recordWorldTailTime(long nanos) {
        addTime(Timing.WORLD_TAIL, nanos);
    }

    /**
     * Records the sky step.
     *
     * @param nanos elapsed time
     */
    public static void recordSkyTime(long nanos) {
        addTime(Timing.SKY, nanos);
    }

    /**
     * Records the chunk update step.
     *
     * @param nanos elapsed time
     */
    public static void recordChunksTime(long nanos) {
        addTime(Timing.CHUNKS, nanos);
    }

    /**
     * Records the frustum clip step.
     *
     * @param nanos elapsed time
     */
    public static void recordFrustumTime(long nanos) {
        addTime(Timing.FRUSTUM, nanos);
    }

    /**
     * Records the solid terrain step.
     *
     * @param nanos elapsed time
     */
    public static void recordTerrainTime(long nanos) {
        addTime(Timing.TERRAIN, nanos);
    }

    /**
     * Records the entity step.
     *
     * @param nanos elapsed time
     */
    public static void recordEntitiesTime(long nanos) {
        addTime(Timing.ENTITIES, nanos);
    }

    /**
     * Records a particle step; lit and plain particles share this bucket.
     *
     * @param nanos elapsed time
     */
    public static void recordParticlesTime(long nanos) {
        addTime(Timing.PARTICLES, nanos);
    }

    /**
     * Records the translucent terrain step.
     *
     * @param nanos elapsed time
     */
    public static void recordWaterTime(long nanos) {
        addTime(Timing.WATER, nanos);
    }

    /**
     * Records the rain and snow step.
     *
     * @param nanos elapsed time
     */
    public static void recordWeatherTime(long nanos) {
        addTime(Timing.WEATHER, nanos);
    }

    /**
     * Records the cloud step.
     *
     * @param nanos elapsed time
     */
    public static void recordCloudsTime(long nanos) {
        addTime(Timing.CLOUDS, nanos);
    }

    /**
     * Records the HUD overlay.
     *
     * @param nanos elapsed time
     */
    public static void recordHudTime(long nanos) {
        addTime(Timing.HUD, nanos);
    }

    /**
     * Records the open screen's render.
     *
     * @param nanos elapsed time
     */
    public static void recordGuiTime(long nanos) {
        addTime(Timing.GUI, nanos);
    }

    /**
     * Records the rebuild queue sort.
     *
     * @param nanos elapsed time
     */
    public static void recordChunkSortTime(long nanos) {
        addTime(Timing.CHUNK_SORT, nanos);
    }

    /**
     * Records the rebuild loop.
     *
     * @param nanos elapsed time
     */
    public static void recordChunkWorkTime(long nanos) {
        addTime(Timing.CHUNK_WORK, nanos);
    }

    /**
     * Records a grid reposition.
     *
     * @param nanos elapsed time
     */
    public static void recordRendererRepositionTime(long nanos) {
        addTime(Timing.REPOSITION, nanos);
    }

    /**
     * Records a spiral discovery pass.
     *
     * @param nanos elapsed time
     */
    public static void recordLegacyDiscoveryTime(long nanos) {
        addTime(Timing.DISCOVERY, nanos);
    }

    /**
     * Records a catch-up pass.
     *
     * @param nanos elapsed time
     */
    public static void recordLegacyDiscoveryCatchupTime(long nanos) {
        addTime(Timing.CATCHUP, nanos);
    }

    /**
     * Records where a catch-up pass spent its time and what it found.
     *
     * @param refreshNanos backlog refresh time
     * @param scanNanos ring scan time, queueing excluded
     * @param queueNanos column queueing time
     * @param scannedColumns columns visited
     * @param added sections queued
     */
    public static void recordLegacyDiscoveryCatchupBreakdown(long refreshNanos, long scanNanos, long queueNanos, int scannedColumns, int added) {
        addTime(Timing.CATCHUP_REFRESH, refreshNanos);
        addTime(Timing.CATCHUP_SCAN, scanNanos);
        addTime(Timing.CATCHUP_QUEUE, queueNanos);
        addCount(Count.CATCHUP_COLUMNS, scannedColumns);
        addCount(Count.CATCHUP_ADDED, added);
    }

    /**
     * Records a frustum test made by catch-up.
     *
     * @param nanos elapsed time
     */
    public static void recordLegacyDiscoveryCatchupCullTime(long nanos) {
        addTime(Timing.CATCHUP_CULL, nanos);
    }

    /**
     * Records the two halves of the frustum clip.
     *
     * @param activeNanos terrain-active culling time
     * @param queueNanos rebuild queue pruning time
     * @param queueSwept queue entries visited
     */
    public static void recordFrustumPhaseTimes(long activeNanos, long queueNanos, int queueSwept) {
        addTime(Timing.FRUSTUM_ACTIVE, activeNanos);
        addTime(Timing.FRUSTUM_QUEUE, queueNanos);
        addCount(Count.FRUSTUM_QUEUE_SWEPT, queueSwept);
    }

    /**
     * Records the frustum tests of one clip.
     *
     * @param activeChecks terrain-active renderers tested
     * @param queueChecks queued renderers tested
     * @param queuePruned queued renderers dropped
     */
    public static void recordFrustumChecks(int activeChecks, int queueChecks, int queuePruned) {
        addCount(Count.FRUSTUM_ACTIVE_CHECKS, activeChecks);
        addCount(Count.FRUSTUM_QUEUE_CHECKS, queueChecks);
        addCount(Count.FRUSTUM_QUEUE_PRUNED, queuePruned);
    }

    /**
     * Records one check of a dirty renderer found by the game's sort pass.
     *
     * @param queued whether it entered the rebuild queue
     */
    public static void recordBackgroundFrustumCheck(boolean queued) {
        addCount(Count.BACKGROUND_CHECKS, 1L);
        // Both counters advance on every call, so the queued count never exceeds the checks.
        addCount(Count.BACKGROUND_QUEUED, queued ? 1L : 0L);
    }

    /**
     * Records a terrain candidate scan.
     *
     * @param nanos elapsed time
     */
    public static void recordTerrainScanTime(long nanos) {
        addTime(Timing.TERRAIN_SCAN, nanos);
    }

    /**
     * Records the distance ordering of the terrain candidates.
     *
     * @param nanos elapsed time
     */
    public static void recordTerrainActiveSortTime(long nanos) {
        addTime(Timing.TERRAIN_ORDER, nanos);
    }

    /**
     * Records a terrain submit of either pass.
     *
     * @param nanos elapsed time
     */
    public static void recordTerrainSubmitTime(long nanos) {
        addTime(Timing.TERRAIN_SUBMIT, nanos);
    }

    /**
     * Records the solid pass submit.
     *
     * @param nanos elapsed time
     */
    public static void recordLegacySolidSubmitTime(long nanos) {
        addTime(Timing.SOLID_SUBMIT, nanos);
    }

    /**
     * Counts one chunk rebuild.
     */
    public static void onChunkRendererRebuild() {
        if (profilerEnabled) {
            // The report's average rebuild time divides the summed time by this count, so each
            // rebuild should be counted here and timed once.
            rebuilds++;
        }
    }

    /**
     * Records one chunk rebuild's time toward the average and the peak.
     *
     * @param nanos elapsed time
     */
    public static void recordChunkRebuildTime(long nanos) {
        if (profilerEnabled) {
            rebuildTimeNanos += nanos;
            // The peak is one rebuild's time, not a sum. It is cleared only when the profiler is
            // turned on.
            peakRebuildTimeNanos = Math.max(peakRebuildTimeNanos, nanos);
        }
    }

    /**
     * Sets the frame's rebuild budget.
     *
     * @param nanos budget in nanoseconds
     */
    public static void setChunkBudgetTime(long nanos) {
        // Stored even while the profiler is off, so the report shows the budget of the last frame
        // that set it.
        chunkBudgetNanos = nanos;
    }

    /**
     * Sets the number of renderers with terrain to draw.
     *
     * @param count terrain-active renderers
     */
    public static void setTerrainActiveRendererCount(int count) {
        terrainActiveRendererCount = count;
    }

    /**
     * Sets the number of sections on screen.
     *
     * @param onscreen visible sections
     * @param belowY128 those starting below y 128
     */
    public static void setSectionsOnscreenCounts(int onscreen, int belowY128) {
        sectionsOnscreen = onscreen;
        sectionsOnscreenBelowY128 = belowY128;
    }

    /**
     * Sets the distance of the farthest visible section.
     *
     * @param chunks distance in chunks
     */
    public static void setFarthestRenderedDistanceChunks(double chunks) {
        farthestRenderedDistanceChunks = chunks;
    }

    /**
     * Sets both candidate counts of the cached terrain path.
     *
     * @param solid solid candidates
     * @param translucent translucent candidates
     */
    public static void setLegacyTerrainCandidateCounts(int solid, int translucent) {
        solidCandidateCount = solid;
        translucentCandidateCount = translucent;
    }

    /**
     * Sets one pass's candidate count of the per-frame terrain path.
     *
     * @param renderPass 0 for solid, 1 for translucent
     * @param count renderers drawn in that pass
     */
    public static void setLegacyTerrainCandidateCount(int renderPass, int count) {
        // Any pass other than 0 is treated as translucent.
        if (renderPass == 0) {
            solidCandidateCount = count;
        } else {
            translucentCandidateCount = count;
        }
    }
}
