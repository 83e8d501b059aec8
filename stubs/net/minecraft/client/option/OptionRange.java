package net.minecraft.client.option;

/**
 * Stand-in for the game's whole-number option limited to a range.
 */
public class OptionRange extends Option<Integer> {
    public final int min;
    public final int max;

    public OptionRange(GameSettings gameSettings, String id, int value, int min, int max) {
        super(gameSettings, id, value);
        this.min = min;
        this.max = max;
    }

    @Override
    public void parse(String text) {
        this.value = Math.max(this.min, Math.min(this.max, Integer.parseInt(text.trim())));
    }
}
