package net.minecraft.client.render.terrain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.block.entity.TileEntity;

import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game's GL 2.0 multi-draw terrain renderer. It draws the chunk renderers it
 * created itself, without going through RenderGlobal.sortAndRender; the stand-in issues one list
 * call per visible section where the game batches them.
 */
public class TerrainRendererMultiDraw extends TerrainRenderer {
    private final List<ChunkRenderer> renderers = new ArrayList<>();

    public TerrainRendererMultiDraw(Minecraft minecraft) {
        super(minecraft);
    }

    @Override
    public ChunkRenderer createChunkRenderer(WorldClient world, List<TileEntity> tileEntities, int x, int y, int z, int size, int listBase) {
        ChunkRenderer renderer = super.createChunkRenderer(world, tileEntities, x, y, z, size, listBase);
        this.renderers.add(renderer);
        return renderer;
    }

    @Override
    public void renderSolidTerrain(float partialTick) {
        // Deleted renderers have dropped their world.
        this.renderers.removeIf(renderer -> renderer.world == null);
        this.draw(0, partialTick);
    }

    @Override
    public void renderTranslucentTerrain(float partialTick) {
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        this.draw(1, partialTick);
        GL11.glDisable(GL11.GL_BLEND);
    }

    private void draw(int pass, float partialTick) {
        double cameraX = this.mc.activeCamera.getX(partialTick);
        double cameraY = this.mc.activeCamera.getY(partialTick);
        double cameraZ = this.mc.activeCamera.getZ(partialTick);
        for (ChunkRenderer renderer : this.renderers) {
            if (renderer.visible && renderer.getList(pass) >= 0) {
                GL11.glPushMatrix();
                GL11.glTranslatef((float) (renderer.xRender - cameraX), (float) (renderer.yRender - cameraY), (float) (renderer.zRender - cameraZ));
                GL11.glCallList(renderer.getList(pass));
                GL11.glPopMatrix();
            }
        }
    }
}
