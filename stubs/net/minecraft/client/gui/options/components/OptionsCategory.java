package net.minecraft.client.gui.options.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.options.ScreenOptions;

/**
 * Stand-in for the game's titled group of option rows.
 */
public class OptionsCategory implements OptionsComponent {
    public final String title;
    public final List<OptionsComponent> components = new ArrayList<>();

    public OptionsCategory(String title) {
        this.title = title;
    }

    public OptionsCategory withComponent(OptionsComponent component) {
        this.components.add(component);
        return this;
    }

    @Override
    public String getText() {
        return ScreenOptions.translate(this.title);
    }
}
