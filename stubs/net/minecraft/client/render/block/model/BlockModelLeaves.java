package net.minecraft.client.render.block.model;

/**
 * Stand-in for the game's leaves model, which draws opaque or see-through leaves by graphics level.
 */
public final class BlockModelLeaves {
    public static boolean fancyGraphics = true;

    private BlockModelLeaves() {
    }

    public static void setGraphicsLevel(boolean fancy) {
        fancyGraphics = fancy;
    }
}
