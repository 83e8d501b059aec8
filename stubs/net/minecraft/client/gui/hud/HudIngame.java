package net.minecraft.client.gui.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game's in-game HUD: a crosshair, and chat lines, which the stand-in prints to
 * standard output since it draws no text.
 */
public class HudIngame {
    public final List<String> chatMessages = new ArrayList<>();

    public HudIngame(Minecraft minecraft) {
    }

    public void addChatMessage(String message) {
        this.chatMessages.add(message);
        System.out.println("[CHAT] " + message);
    }

    public void renderGameOverlay(float partialTick, boolean screenOpen, int mouseX, int mouseY) {
        if (screenOpen) {
            return;
        }
        float x = Display.getWidth() / 2.0F;
        float y = Display.getHeight() / 2.0F;
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        GL11.glBegin(GL11.GL_LINES);
        GL11.glVertex2f(x - 6.0F, y);
        GL11.glVertex2f(x + 6.0F, y);
        GL11.glVertex2f(x, y - 6.0F);
        GL11.glVertex2f(x, y + 6.0F);
        GL11.glEnd();
    }
}
