package net.minecraft.client.gui;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game's screen: dims the world behind it and takes the keys typed while open.
 */
public class Screen {
    public void render(int mouseX, int mouseY, float partialTick) {
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glColor4f(0.0F, 0.0F, 0.0F, 0.6F);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(0.0F, 0.0F);
        GL11.glVertex2f(0.0F, Display.getHeight());
        GL11.glVertex2f(Display.getWidth(), Display.getHeight());
        GL11.glVertex2f(Display.getWidth(), 0.0F);
        GL11.glEnd();
        GL11.glDisable(GL11.GL_BLEND);
    }

    public void keyTyped(int key) {
    }

    public void onClose() {
    }
}
