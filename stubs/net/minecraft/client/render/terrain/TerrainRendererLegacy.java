package net.minecraft.client.render.terrain;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game's display-list terrain renderer, which draws through
 * RenderGlobal.sortAndRender. With fancy graphics the translucent pass is drawn twice: depth only,
 * then colour from the same lists.
 */
public class TerrainRendererLegacy extends TerrainRenderer {
    public TerrainRendererLegacy(Minecraft minecraft) {
        super(minecraft);
    }

    @Override
    public void renderSolidTerrain(float partialTick) {
        this.mc.renderGlobal.sortAndRender(this.mc.activeCamera, 0, partialTick);
    }

    @Override
    public void renderTranslucentTerrain(float partialTick) {
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        if (this.mc.gameSettings.fancyGraphics.value == 1) {
            GL11.glColorMask(false, false, false, false);
            int drawn = this.mc.renderGlobal.sortAndRender(this.mc.activeCamera, 1, partialTick);
            GL11.glColorMask(true, true, true, true);
            if (drawn > 0) {
                this.mc.renderGlobal.callAllDisplayLists(1, partialTick);
            }
        } else {
            this.mc.renderGlobal.sortAndRender(this.mc.activeCamera, 1, partialTick);
        }
        GL11.glDisable(GL11.GL_BLEND);
    }
}
