/*
 * Hooks the GameSettings constructor at two points. Just before loadOptions it points
 * renderDistance at a new range option, creates the build frustum-culling option, and attaches
 * callbacks that forward changes to ClientToggleState. Just before saveOptions it copies the
 * loaded frustum value into ClientToggleState and installs the terrain renderer that matches the
 * settings. The settings screen reaches the added option through the accessor interface.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ChandlersOptimizationsOptionsAccess;
import com.example.chandlersoptimizations.client.ClientToggleState;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.option.GameSettings;
import net.minecraft.client.option.OptionBoolean;
import net.minecraft.client.option.OptionRange;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Extends render distance, adds the build frustum-culling option and hooks the existing multi-draw setting.
 */
@Mixin(GameSettings.class)
public abstract class GameSettingsMixin implements ChandlersOptimizationsOptionsAccess {

    @Shadow
    public OptionRange renderDistance;

    @Shadow
    public OptionBoolean enableMultiDrawRendering;

    @Unique
    private OptionBoolean chandlersoptimizations$buildFrustumCulling;

    @Inject(method = "<init>", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/option/GameSettings;loadOptions()V"))
    private void chandlersoptimizations$configureOptions(Minecraft minecraft, File directory, CallbackInfo callbackInfo) {
        // The old option is taken out of the static GameSettings.options list before the field is
        // pointed at a new range option under the same key.
        GameSettings.options.remove(renderDistance);
        renderDistance = new OptionRange((GameSettings) (Object) this, "renderDistance", 12, 2, 64);

        // Built before loadOptions runs, so it exists when options are loaded. Its default comes
        // from ClientToggleState, whose field starts as true.
        chandlersoptimizations$buildFrustumCulling = new OptionBoolean(
                (GameSettings) (Object) this,
                "buildFrustumCulling",
                ClientToggleState.isBuildFrustumCullingEnabled()
        );
        // Each change is copied into ClientToggleState, because the renderer reads that state, not
        // the option.
        chandlersoptimizations$buildFrustumCulling.addCallback(option -> ClientToggleState.setBuildFrustumCullingEnabled((Boolean) option.value));
        // Toggling multi-draw re-runs renderer selection. That overload returns false, with no
        // effect, while minecraft.gameSettings is null.
        enableMultiDrawRendering.addCallback(option -> ClientToggleState.ensureSelectedTerrainRenderer(minecraft));
    }

    @Inject(method = "<init>", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/option/GameSettings;saveOptions()V"))
    private void chandlersoptimizations$syncTerrainBackendState(Minecraft minecraft, File directory, CallbackInfo callbackInfo) {
        ClientToggleState.setBuildFrustumCullingEnabled(chandlersoptimizations$buildFrustumCulling.value);
        // This object is passed because the one-argument overload reads minecraft.gameSettings and
        // would do nothing if it is not assigned yet. The result is multi-draw only when the
        // option is on and OpenGLHelper.gl20 is set; otherwise it is legacy.
        ClientToggleState.ensureSelectedTerrainRenderer(minecraft, (GameSettings) (Object) this);
    }

    @Override
    public OptionBoolean chandlersoptimizations$getBuildFrustumCullingOption() {
        return chandlersoptimizations$buildFrustumCulling;
    }
}
