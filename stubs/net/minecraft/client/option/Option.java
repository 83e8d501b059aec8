package net.minecraft.client.option;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the game's option: an id, a value saved as "id:value" in options.txt, and the
 * callbacks fired when the player changes it on the settings screen.
 */
public abstract class Option<T> {
    public final GameSettings gameSettings;
    public final String id;
    public T value;
    private final List<Consumer<Option<T>>> callbacks = new ArrayList<>();

    protected Option(GameSettings gameSettings, String id, T value) {
        this.gameSettings = gameSettings;
        this.id = id;
        this.value = value;
        GameSettings.options.add(this);
    }

    public Option<T> addCallback(Consumer<Option<T>> callback) {
        this.callbacks.add(callback);
        return this;
    }

    /**
     * Sets the value as the settings screen does: callbacks fire and the options are saved.
     */
    public void set(T value) {
        this.value = value;
        for (Consumer<Option<T>> callback : this.callbacks) {
            callback.accept(this);
        }
        this.gameSettings.saveOptions();
    }

    public abstract void parse(String text);
}
