package net.minecraft.client.gui.options.components;

import net.minecraft.client.gui.options.ScreenOptions;
import net.minecraft.client.option.OptionBoolean;

/**
 * Stand-in for the game's on/off button; a click flips the option as the settings screen does.
 */
public class BooleanOptionComponent implements OptionsComponent {
    public final OptionBoolean option;

    public BooleanOptionComponent(OptionBoolean option) {
        this.option = option;
    }

    @Override
    public String getText() {
        return ScreenOptions.translate("options." + this.option.id) + ": " + (this.option.value ? "ON" : "OFF");
    }

    @Override
    public void click() {
        this.option.set(!this.option.value);
    }
}
