package net.minecraft.client.gui.options.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.options.components.OptionsComponent;

/**
 * Stand-in for one page of the game's options screen.
 */
public class OptionsPage {
    public final String title;
    public final List<OptionsComponent> components = new ArrayList<>();

    public OptionsPage(String title) {
        this.title = title;
    }

    public OptionsPage withComponent(OptionsComponent component) {
        this.components.add(component);
        return this;
    }
}
