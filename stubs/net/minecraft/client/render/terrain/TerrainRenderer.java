package net.minecraft.client.render.terrain;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.block.entity.TileEntity;

/**
 * Stand-in for the game's terrain renderer: creates the chunk renderers and draws both passes.
 */
public abstract class TerrainRenderer {
    protected final Minecraft mc;

    protected TerrainRenderer(Minecraft minecraft) {
        this.mc = minecraft;
    }

    public ChunkRenderer createChunkRenderer(WorldClient world, List<TileEntity> tileEntities, int x, int y, int z, int size, int listBase) {
        return new ChunkRenderer(world, tileEntities, x, y, z, size, listBase);
    }

    public abstract void renderSolidTerrain(float partialTick);

    public abstract void renderTranslucentTerrain(float partialTick);
}
