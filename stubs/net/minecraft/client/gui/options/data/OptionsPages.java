package net.minecraft.client.gui.options.data;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.options.components.BooleanOptionComponent;
import net.minecraft.client.gui.options.components.OptionsCategory;

/**
 * Stand-in for the game's options pages, built once the client has its settings.
 */
public final class OptionsPages {
    private static final Minecraft mc = Minecraft.getMinecraft();
    public static OptionsPage VIDEO;
    public static OptionsPage CONTROLS;

    private OptionsPages() {
    }

    public static void init() {
        VIDEO = new OptionsPage("options.page.video").withComponent(new OptionsCategory("options.category.graphics")
                .withComponent(new BooleanOptionComponent(mc.gameSettings.fog))
                .withComponent(new BooleanOptionComponent(mc.gameSettings.advancedOpenGL))
                .withComponent(new BooleanOptionComponent(mc.gameSettings.enableMultiDrawRendering)));
        // Empty here; the game's controls page lists the key bindings.
        CONTROLS = new OptionsPage("options.page.controls");
    }
}
