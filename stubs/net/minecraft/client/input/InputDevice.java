package net.minecraft.client.input;

/**
 * Stand-in for the game's input devices that a key binding can be bound on.
 */
public enum InputDevice {
    keyboard
}
