package net.minecraft.client.gui.options.components;

import net.minecraft.client.gui.options.ScreenOptions;
import net.minecraft.client.option.KeyBinding;

import org.lwjgl.input.Keyboard;

/**
 * Stand-in for the game's key binding row.
 */
public class KeyBindingComponent implements OptionsComponent {
    public final KeyBinding keyBinding;

    public KeyBindingComponent(KeyBinding keyBinding) {
        this.keyBinding = keyBinding;
    }

    @Override
    public String getText() {
        return ScreenOptions.translate(this.keyBinding.name) + ": " + Keyboard.getKeyName(this.keyBinding.keyCode);
    }
}
