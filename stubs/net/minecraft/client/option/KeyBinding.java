package net.minecraft.client.option;

import net.minecraft.client.input.InputDevice;

import org.lwjgl.input.Keyboard;

/**
 * Stand-in for the game's key binding: a named key, pressed while the key is held down.
 */
public class KeyBinding {
    public final String name;
    public InputDevice device;
    public int keyCode;

    public KeyBinding(String name) {
        this.name = name;
    }

    public KeyBinding setDefault(InputDevice device, int keyCode) {
        this.device = device;
        this.keyCode = keyCode;
        return this;
    }

    /**
     * True for as long as the key is held; callers keep their own edge latch.
     */
    public boolean isPressed() {
        return this.device == InputDevice.keyboard && Keyboard.isCreated() && Keyboard.isKeyDown(this.keyCode);
    }
}
