package net.minecraft.client.option;

/**
 * Stand-in for the game's on/off option.
 */
public class OptionBoolean extends Option<Boolean> {
    public OptionBoolean(GameSettings gameSettings, String id, boolean value) {
        super(gameSettings, id, value);
    }

    @Override
    public void parse(String text) {
        this.value = Boolean.parseBoolean(text);
    }
}
