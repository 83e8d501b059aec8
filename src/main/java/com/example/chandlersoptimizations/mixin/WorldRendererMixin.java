/*
 * Times the client frame with System.nanoTime and reports each duration to ClientProfilerState.
 * HEAD and TAIL injections bracket the whole updateCameraAndRender and renderWorld calls.
 * Redirects wrap the HUD, GUI and each renderWorld phase call. The renderWorld phases share a
 * marker for the last phase's end, so the gaps between them are also reported. That gap is
 * reported as setup time before the first phase, as overhead between phases, and as tail time
 * after the last. The update hook also polls the profiler key and keeps the terrain renderer in
 * line with the settings.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Screen;
import net.minecraft.client.gui.hud.HudIngame;
import net.minecraft.client.render.ParticleEngine;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.WorldRenderer;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.terrain.TerrainRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Collects lightweight per-frame timing samples for the existing top-level renderer phases.
 */
@Mixin(WorldRenderer.class)
public abstract class WorldRendererMixin {

    @Shadow
    public Minecraft mc;

    /**
     * Set at the HEAD of updateCameraAndRender and read at its TAIL; only valid between the two.
     */
    @Unique
    private long chandlersoptimizations$updateCameraAndRenderStartNanos;

    @Unique
    private long chandlersoptimizations$renderWorldStartNanos;

    /**
     * End time of the most recent renderWorld phase. It is zero outside renderWorld, which turns
     * gap recording off.
     */
    @Unique
    private long chandlersoptimizations$lastWorldProfileSegmentNanos;

    /**
     * Counts phases started since the HEAD of renderWorld; zero means the next phase is the first.
     */
    @Unique
    private int chandlersoptimizations$worldProfileSegmentIndex;

    @Shadow
    protected abstract void renderRainSnow(float partialTick);

    /**
     * Runs on every updateRenderer call. The renderer check returns false without reloading when
     * the installed renderer already matches, so the work only happens after a settings change.
     */
    @Inject(method = "updateRenderer", at = @At("HEAD"))
    private void chandlersoptimizations$pollOptimizationToggle(CallbackInfo callbackInfo) {
        ClientToggleState.pollToggle(this.mc);
        ClientToggleState.ensureSelectedTerrainRenderer(this.mc);
    }

    @Inject(method = "updateCameraAndRender", at = @At("HEAD"))
    private void chandlersoptimizations$startRenderTimer(float partialTick, CallbackInfo callbackInfo) {
        chandlersoptimizations$updateCameraAndRenderStartNanos = System.nanoTime();
    }

    /**
     * The elapsed time includes everything the method did, including the HUD and GUI times also
     * sampled below.
     */
    @Inject(method = "updateCameraAndRender", at = @At("TAIL"))
    private void chandlersoptimizations$stopRenderTimer(float partialTick, CallbackInfo callbackInfo) {
        ClientProfilerState.recordRenderTime(System.nanoTime() - chandlersoptimizations$updateCameraAndRenderStartNanos);
    }

    /**
     * Resets the phase chain so the first phase's gap is measured from here. For example, HEAD at
     * 1000 and sky starting at 1200 gives a setup time of 200.
     */
    @Inject(method = "renderWorld", at = @At("HEAD"))
    private void chandlersoptimizations$startWorldTimer(float partialTicks, long updateRenderersUntil, CallbackInfo callbackInfo) {
        chandlersoptimizations$renderWorldStartNanos = System.nanoTime();
        chandlersoptimizations$lastWorldProfileSegmentNanos = chandlersoptimizations$renderWorldStartNanos;
        chandlersoptimizations$worldProfileSegmentIndex = 0;
    }

    /**
     * Continuing the example: sky 1200–1500, chunks 1600–2000, TAIL at 2300. That gives overhead
     * 100, tail 300 and world 1300. If no phase ran, the marker still equals the start, so the
     * tail equals the whole world time.
     */
    @Inject(method = "renderWorld", at = @At("TAIL"))
    private void chandlersoptimizations$stopWorldTimer(float partialTicks, long updateRenderersUntil, CallbackInfo callbackInfo) {
        long stopNanos = System.nanoTime();
        if (chandlersoptimizations$lastWorldProfileSegmentNanos > 0L) {
            ClientProfilerState.recordWorldTailTime(stopNanos - chandlersoptimizations$lastWorldProfileSegmentNanos);
        }
        ClientProfilerState.recordWorldTime(stopNanos - chandlersoptimizations$renderWorldStartNanos);
        // Zeroing the marker means a phase started before the next HEAD records no gap, because
        // startWorldProfileStep only measures while the marker is positive.
        chandlersoptimizations$lastWorldProfileSegmentNanos = 0L;
    }

    /**
     * Replaces the call with a timed pass-through; the arguments are forwarded unchanged.
     */
    @Redirect(method = "updateCameraAndRender", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/hud/HudIngame;renderGameOverlay(FZII)V"))
    private void chandlersoptimizations$timeHud(HudIngame hudIngame, float partialTicks, boolean screenOpen, int mouseX, int mouseY) {
        long startNanos = System.nanoTime();
        hudIngame.renderGameOverlay(partialTicks, screenOpen, mouseX, mouseY);
        ClientProfilerState.recordHudTime(System.nanoTime() - startNanos);
    }

    @Redirect(method = "updateCameraAndRender", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Screen;render(IIF)V"))
    private void chandlersoptimizations$timeGui(Screen screen, int mouseX, int mouseY, float partialTick) {
        long startNanos = System.nanoTime();
        screen.render(mouseX, mouseY, partialTick);
        ClientProfilerState.recordGuiTime(System.nanoTime() - startNanos);
    }

    /**
     * Each renderWorld phase follows this pattern: start the step, run the original call, then
     * record and mark the end in finally. The timing and the chain marker are updated even if the
     * call throws.
     */
    @Redirect(method = "renderWorld", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/RenderGlobal;drawSky(F)V"))
    private void chandlersoptimizations$timeSky(RenderGlobal renderGlobal, float partialTicks) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        try {
            renderGlobal.drawSky(partialTicks);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordSkyTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * The original boolean is returned through the try, and finally still records the time before
     * the method exits.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/RenderGlobal;updateRenderers(Lnet/minecraft/client/render/camera/ICamera;)Z")
    )
    private boolean chandlersoptimizations$timeChunkUpdates(RenderGlobal renderGlobal, ICamera camera) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        try {
            return renderGlobal.updateRenderers(camera);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordChunksTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    @Redirect(method = "renderWorld", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/RenderGlobal;clipRenderersByFrustum(Lnet/minecraft/client/render/culling/CameraFrustum;F)V"))
    private void chandlersoptimizations$timeFrustumCull(RenderGlobal renderGlobal, CameraFrustum frustum, float partialTicks) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        try {
            renderGlobal.clipRenderersByFrustum(frustum, partialTicks);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordFrustumTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * The call goes through renderTerrainPass with solidPass true, which calls renderSolidTerrain
     * on the same renderer.
     */
    @Redirect(method = "renderWorld", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/terrain/TerrainRenderer;renderSolidTerrain(F)V"))
    private void chandlersoptimizations$timeSolidTerrain(TerrainRenderer terrainRenderer, float partialTicks) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        try {
            chandlersoptimizations$renderTerrainPass(terrainRenderer, partialTicks, true);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordTerrainTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    @Redirect(method = "renderWorld", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/RenderGlobal;renderEntities(Lnet/minecraft/client/render/camera/ICamera;F)V"))
    private void chandlersoptimizations$timeEntities(RenderGlobal renderGlobal, ICamera camera, float partialTicks) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        try {
            renderGlobal.renderEntities(camera, partialTicks);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordEntitiesTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * Lit particles and the normal particle pass below both report to recordParticlesTime, so two
     * samples can arrive per frame.
     */
    @Redirect(method = "renderWorld", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/ParticleEngine;renderLitParticles(Lnet/minecraft/client/render/camera/ICamera;F)V"))
    private void chandlersoptimizations$timeLitParticles(ParticleEngine particleEngine, ICamera camera, float partialTicks) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        try {
            particleEngine.renderLitParticles(camera, partialTicks);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordParticlesTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    @Redirect(method = "renderWorld", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/ParticleEngine;renderParticles(Lnet/minecraft/client/render/camera/ICamera;F)V"))
    private void chandlersoptimizations$timeParticles(ParticleEngine particleEngine, ICamera camera, float partialTicks) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        try {
            particleEngine.renderParticles(camera, partialTicks);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordParticlesTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * Translucent terrain goes through renderTerrainPass with solidPass false and is reported as
     * water time.
     */
    @Redirect(method = "renderWorld", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/terrain/TerrainRenderer;renderTranslucentTerrain(F)V"))
    private void chandlersoptimizations$timeWater(TerrainRenderer terrainRenderer, float partialTicks) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        try {
            chandlersoptimizations$renderTerrainPass(terrainRenderer, partialTicks, false);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordWaterTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * The redirected receiver is ignored; the call goes through the shadowed renderRainSnow on
     * this instance.
     */
    @Redirect(method = "renderWorld", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/WorldRenderer;renderRainSnow(F)V"))
    private void chandlersoptimizations$timeWeather(WorldRenderer worldRenderer, float partialTick) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        try {
            this.renderRainSnow(partialTick);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordWeatherTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    @Redirect(method = "renderWorld", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/RenderGlobal;renderClouds(F)V"))
    private void chandlersoptimizations$timeClouds(RenderGlobal renderGlobal, float partialTicks) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        try {
            renderGlobal.renderClouds(partialTicks);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordCloudsTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * Records the gap since the previous step as setup time (first step) or phase overhead, then starts a new step.
     */
    @Unique
    private long chandlersoptimizations$startWorldProfileStep() {
        // The gap is measured only while a chain is open, meaning the marker is positive. Only the
        // first phase after HEAD, at index 0, counts as setup; every later phase counts as
        // overhead.
        long startNanos = System.nanoTime();
        if (chandlersoptimizations$lastWorldProfileSegmentNanos > 0L) {
            long gapNanos = startNanos - chandlersoptimizations$lastWorldProfileSegmentNanos;
            if (chandlersoptimizations$worldProfileSegmentIndex == 0) {
                ClientProfilerState.recordWorldSetupTime(gapNanos);
            } else {
                ClientProfilerState.recordWorldPhaseOverheadTime(gapNanos);
            }
        }
        chandlersoptimizations$worldProfileSegmentIndex++;
        return startNanos;
    }

    @Unique
    private void chandlersoptimizations$finishWorldProfileStep(long stopNanos) {
        // Becomes the reference point for the next phase's gap and for the tail measured at the
        // TAIL of renderWorld.
        chandlersoptimizations$lastWorldProfileSegmentNanos = stopNanos;
    }

    @Unique
    private void chandlersoptimizations$renderTerrainPass(
            TerrainRenderer terrainRenderer,
            float partialTicks,
            boolean solidPass
    ) {
        // Lets both terrain redirects share one dispatch: true draws solid terrain and false draws
        // translucent terrain.
        if (solidPass) {
            terrainRenderer.renderSolidTerrain(partialTicks);
            return;
        }

        terrainRenderer.renderTranslucentTerrain(partialTicks);
    }
}
