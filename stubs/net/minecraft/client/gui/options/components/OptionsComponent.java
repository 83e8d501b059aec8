package net.minecraft.client.gui.options.components;

/**
 * Stand-in for a row of the game's options pages.
 */
public interface OptionsComponent {
    /**
     * The row as the screen shows it.
     */
    String getText();

    /**
     * What a click on the row does; most rows do nothing.
     */
    default void click() {
    }
}
