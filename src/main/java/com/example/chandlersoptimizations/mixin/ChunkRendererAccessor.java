package com.example.chandlersoptimizations.mixin;

import net.minecraft.client.render.terrain.ChunkRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads whether a chunk renderer has finished its first build, which the game keeps private.
 */
@Mixin(ChunkRenderer.class)
public interface ChunkRendererAccessor {

    /**
     * Returns whether the renderer has been compiled at least once.
     *
     * @return the renderer's compiled flag
     */
    @Accessor("compiled")
    boolean chandlersoptimizations$isCompiled();
}
