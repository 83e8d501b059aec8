/*
 * Adds the mod's controls to the vanilla options pages once those pages are built. The Video page
 * gets a category holding the multi-draw toggle and the build frustum-culling toggle. The Controls
 * page gets a category with the profiler key binding.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ChandlersOptimizationsOptionsAccess;
import com.example.chandlersoptimizations.client.ClientToggleState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.options.components.BooleanOptionComponent;
import net.minecraft.client.gui.options.components.KeyBindingComponent;
import net.minecraft.client.gui.options.components.OptionsCategory;
import net.minecraft.client.gui.options.data.OptionsPage;
import net.minecraft.client.gui.options.data.OptionsPages;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(OptionsPages.class)
public abstract class OptionsPagesMixin {

    @Shadow
    @Final
    private static Minecraft mc;

    @Shadow
    public static OptionsPage VIDEO;

    @Shadow
    public static OptionsPage CONTROLS;

    @Inject(method = "init", at = @At("TAIL"))
    private static void chandlersoptimizations$addOptions(CallbackInfo callbackInfo) {
        // The cast succeeds because GameSettingsMixin makes GameSettings implement the accessor
        // interface. mc.gameSettings must already exist when init runs.
        ChandlersOptimizationsOptionsAccess options = (ChandlersOptimizationsOptionsAccess) mc.gameSettings;

        // The multi-draw component edits the vanilla option itself, so flipping it fires the
        // renderer-swap callback added in GameSettingsMixin.
        VIDEO.withComponent(new OptionsCategory("mod.chandlersoptimizations.name")
                .withComponent(new BooleanOptionComponent(mc.gameSettings.enableMultiDrawRendering))
                .withComponent(new BooleanOptionComponent(options.chandlersoptimizations$getBuildFrustumCullingOption())));

        // The key binding shown is the same instance that ClientToggleState.pollToggle reads, so a
        // rebinding here takes effect there.
        CONTROLS.withComponent(new OptionsCategory("mod.chandlersoptimizations.name")
                .withComponent(new KeyBindingComponent(ClientToggleState.getProfilerKeyBinding())));
    }
}
