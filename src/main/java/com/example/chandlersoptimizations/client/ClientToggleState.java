package com.example.chandlersoptimizations.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.InputDevice;
import net.minecraft.client.option.GameSettings;
import net.minecraft.client.option.KeyBinding;
import net.minecraft.client.render.OpenGLHelper;
import net.minecraft.client.render.terrain.TerrainRendererLegacy;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;

import org.lwjgl.input.Keyboard;

/**
 * Owns client-side toggles for the optimized renderer and profiler.
 */
public final class ClientToggleState {

    /**
     * The profiler key binding is registered once per class load and is shown on the controls page
     * by the options mixin, which reads it through the getter below.
     */
    private static final KeyBinding PROFILER_KEY = new KeyBinding("key.chandlersoptimizations.profiler").setDefault(
            InputDevice.keyboard,
            Keyboard.KEY_P
    );

    /**
     * Previous poll's key state, so that holding the key toggles the profiler once rather than
     * every frame.
     */
    private static boolean profilerToggleKeyWasDown;
    /**
     * Written both by the settings-screen callback and by the sync after options load, so the
     * saved option wins over this default.
     */
    private static boolean buildFrustumCullingEnabled = true;
    /**
     * The diagnostic toggles below all start enabled, and resetDiagnosticToggles restores exactly
     * this set; a new toggle must be added there too.
     */
    private static boolean terrainCandidateCacheEnabled = true;
    private static boolean catchupCursorEnabled = true;
    private static boolean catchupQueueGuardEnabled = true;
    private static boolean eagerNearQueueEnabled = true;
    private static boolean adaptiveRebuildBudgetEnabled = true;

    private ClientToggleState() {
    }

    /**
     * Returns whether renderer-side optimizations are enabled.
     *
     * @return always true
     */
    public static boolean areRendererOptimizationsEnabled() {
        return true;
    }

    /**
     * Returns whether queue-side optimizations are enabled.
     *
     * @return always true
     */
    public static boolean areQueueOptimizationsEnabled() {
        return true;
    }

    /**
     * Returns whether terrain-side optimizations are enabled.
     *
     * @return always true
     */
    public static boolean areTerrainOptimizationsEnabled() {
        return true;
    }

    /**
     * Returns whether multi-draw terrain rendering is enabled.
     *
     * @return always true
     */
    public static boolean areMultiDrawBackendEnabled() {
        return true;
    }

    /**
     * Returns whether frustum-side optimizations are enabled.
     *
     * @return always true
     */
    public static boolean areFrustumOptimizationsEnabled() {
        return true;
    }

    /**
     * Returns the profiler toggle key.
     *
     * @return the profiler key binding
     */
    public static KeyBinding getProfilerKeyBinding() {
        return PROFILER_KEY;
    }

    /**
     * Returns whether build-phase frustum culling is enabled.
     *
     * @return true when build-side frustum culling is enabled
     */
    public static boolean isBuildFrustumCullingEnabled() {
        return buildFrustumCullingEnabled;
    }

    /**
     * Enables or disables build-phase frustum culling.
     *
     * @param enabled whether build-side frustum culling should be applied
     */
    public static void setBuildFrustumCullingEnabled(boolean enabled) {
        buildFrustumCullingEnabled = enabled;
    }

    /**
     * Returns whether catch-up mode keeps inner-ring distance-dirty chunks on the normal refresh path.
     *
     * @return always true
     */
    public static boolean isInnerRingCatchupEnabled() {
        return true;
    }

    /**
     * Re-enables every catch-up and candidate-cache toggle.
     */
    public static void resetDiagnosticToggles() {
        // Build frustum culling is deliberately not reset here because it is owned by the saved
        // game option.
        terrainCandidateCacheEnabled = true;
        catchupCursorEnabled = true;
        catchupQueueGuardEnabled = true;
        eagerNearQueueEnabled = true;
        adaptiveRebuildBudgetEnabled = true;
    }

    /**
     * Returns whether solid-pass should reuse cached frustum-visible renderer candidates.
     *
     * @return true when candidate caching is enabled
     */
    public static boolean isTerrainCandidateCacheEnabled() {
        return terrainCandidateCacheEnabled;
    }

    /**
     * Enables or disables the frustum-candidate cache layer.
     *
     * @param enabled whether the cached candidate path should be used
     */
    public static void setTerrainCandidateCacheEnabled(boolean enabled) {
        terrainCandidateCacheEnabled = enabled;
    }

    /**
     * Returns whether catch-up mode uses the broad frustum-ring cursor.
     *
     * @return true when the cursor path is enabled
     */
    public static boolean isCatchupCursorEnabled() {
        return catchupCursorEnabled;
    }

    /**
     * Enables or disables the broad frustum-ring catch-up cursor.
     *
     * @param enabled whether the cursor path should be used
     */
    public static void setCatchupCursorEnabled(boolean enabled) {
        catchupCursorEnabled = enabled;
    }

    /**
     * Returns whether catch-up cursor and near-queue allowances require clear upload pressure.
     *
     * @return true when upload pressure is guarded
     */
    public static boolean isCatchupQueueGuardEnabled() {
        return catchupQueueGuardEnabled;
    }

    /**
     * Enables or disables the upload-pressure guard.
     *
     * @param enabled whether catch-up work should back off while uploads are tight
     */
    public static void setCatchupQueueGuardEnabled(boolean enabled) {
        catchupQueueGuardEnabled = enabled;
    }

    /**
     * Returns whether inner-ring candidates always enter the medium or far lane.
     *
     * @return true when the eager near queue is enabled
     */
    public static boolean isEagerNearQueueEnabled() {
        return eagerNearQueueEnabled;
    }

    /**
     * Enables or disables inner-ring candidates always entering the medium or far lane.
     *
     * @param enabled whether inner-ring candidates should feed the arbiter
     */
    public static void setEagerNearQueueEnabled(boolean enabled) {
        eagerNearQueueEnabled = enabled;
    }

    /**
     * Returns whether catch-up remesh work adapts to build-to-apply latency.
     *
     * @return true when adaptive catch-up budgets are enabled
     */
    public static boolean isAdaptiveRebuildBudgetEnabled() {
        return adaptiveRebuildBudgetEnabled;
    }

    /**
     * Enables or disables adaptive catch-up remesh budgeting.
     *
     * @param enabled whether stale-pending latency should influence catch-up budgets
     */
    public static void setAdaptiveRebuildBudgetEnabled(boolean enabled) {
        adaptiveRebuildBudgetEnabled = enabled;
    }

    /**
     * Returns whether any optimized client-side path is currently enabled.
     *
     * @return always true
     */
    public static boolean areAnyOptimizationsEnabled() {
        return true;
    }

    /**
     * Reports whether any optimized path is enabled.
     *
     * @return always true
     */
    public static boolean areOptimizationsEnabled() {
        return areAnyOptimizationsEnabled();
    }

    /**
     * Polls the profiler key once for the current minecraft instance.
     *
     * @param minecraft minecraft instance
     */
    public static void pollToggle(Minecraft minecraft) {
        // Polling before the keyboard exists or without a client instance would do nothing useful,
        // so the method returns with the edge state unchanged.
        if (minecraft == null || !Keyboard.isCreated()) {
            return;
        }

        boolean profilerToggleKeyDown = PROFILER_KEY.isPressed();
        // Only a rising edge with no screen open toggles the profiler, so typing the key into a
        // text field or holding it down never flips it.
        if (profilerToggleKeyDown && !profilerToggleKeyWasDown && minecraft.currentScreen == null) {
            ClientProfilerState.toggleProfiler(minecraft);
        }
        // Stored even while a screen is open, so releasing the key under a screen and pressing it
        // again afterwards still counts as a fresh press.
        profilerToggleKeyWasDown = profilerToggleKeyDown;
    }

    /**
     * Chunk renderers are only rebuilt when a world and global renderer exist; on the title screen
     * the swap takes effect when a world later loads.
     */
    private static void reloadRenderersIfNeeded(Minecraft minecraft) {
        if (minecraft == null || minecraft.currentWorld == null || minecraft.renderGlobal == null) {
            return;
        }

        minecraft.renderGlobal.loadRenderers();
    }

    /**
     * Installs the terrain renderer matching the multi-draw setting and GL 2.0 support.
     *
     * @param minecraft minecraft instance
     * @return true when the terrain renderer was replaced
     */
    public static boolean ensureSelectedTerrainRenderer(Minecraft minecraft) {
        if (minecraft == null || minecraft.gameSettings == null) {
            return false;
        }

        return ensureSelectedTerrainRenderer(minecraft, minecraft.gameSettings);
    }

    /**
     * Installs the terrain renderer matching the given settings, which the client does not hold
     * yet while they are being loaded.
     *
     * @param minecraft minecraft instance
     * @param settings settings whose multi-draw option is read
     * @return true when the terrain renderer was replaced
     */
    public static boolean ensureSelectedTerrainRenderer(Minecraft minecraft, GameSettings settings) {
        // Multi-draw needs both the user setting and GL 2.0 support; without GL 2.0 the legacy
        // renderer is chosen even when the setting is on.
        boolean multiDrawEnabled = settings.enableMultiDrawRendering.value && OpenGLHelper.gl20;
        if (multiDrawEnabled) {
            return ensureMultiDrawTerrainRenderer(minecraft);
        }

        return ensureLegacyTerrainRenderer(minecraft);
    }

    /**
     * Idempotent: returns false and does no reload when the multi-draw renderer is already
     * installed, so it is cheap to call every frame.
     */
    public static boolean ensureMultiDrawTerrainRenderer(Minecraft minecraft) {
        if (minecraft == null) {
            return false;
        }

        if (minecraft.terrainRenderer instanceof TerrainRendererMultiDraw) {
            return false;
        }

        // A new terrain renderer invalidates existing chunk geometry, so the renderers are
        // reloaded right after the swap.
        minecraft.terrainRenderer = new TerrainRendererMultiDraw(minecraft);
        reloadRenderersIfNeeded(minecraft);
        return true;
    }

    /**
     * Same idempotence as the multi-draw variant, keyed on the legacy renderer type.
     */
    public static boolean ensureLegacyTerrainRenderer(Minecraft minecraft) {
        if (minecraft == null) {
            return false;
        }

        if (minecraft.terrainRenderer instanceof TerrainRendererLegacy) {
            return false;
        }

        minecraft.terrainRenderer = new TerrainRendererLegacy(minecraft);
        reloadRenderersIfNeeded(minecraft);
        return true;
    }
}
