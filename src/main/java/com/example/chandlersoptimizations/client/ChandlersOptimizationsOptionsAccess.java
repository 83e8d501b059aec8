package com.example.chandlersoptimizations.client;

import net.minecraft.client.option.OptionBoolean;

/**
 * Internal accessor for the Chandler's Optimizations client options bound to the vanilla settings screen.
 */
public interface ChandlersOptimizationsOptionsAccess {

    /**
     * Returns the build-phase frustum-culling option.
     *
     * @return the frustum-culling option
     */
    OptionBoolean chandlersoptimizations$getBuildFrustumCullingOption();
}
