package net.minecraft.client.option;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Stand-in for the game's settings: the options the mod reads, kept in options.txt as "id:value"
 * lines in the game directory.
 */
public class GameSettings {
    /**
     * Every option registers itself here when it is created.
     */
    public static final List<Option<?>> options = new ArrayList<>();

    public OptionRange renderDistance;
    public OptionRange fancyGraphics;
    public OptionBoolean fog;
    public OptionBoolean advancedOpenGL;
    public OptionBoolean enableMultiDrawRendering;
    private final File optionsFile;

    public GameSettings(Minecraft minecraft, File directory) {
        this.optionsFile = new File(directory, "options.txt");
        this.renderDistance = new OptionRange(this, "renderDistance", 8, 2, 32);
        this.fancyGraphics = new OptionRange(this, "fancyGraphics", 1, 0, 1);
        this.fog = new OptionBoolean(this, "fog", true);
        this.advancedOpenGL = new OptionBoolean(this, "advancedOpenGL", false);
        this.enableMultiDrawRendering = new OptionBoolean(this, "enableMultiDrawRendering", false);
        this.loadOptions();
        this.saveOptions();
    }

    /**
     * Reads saved values into this instance's options; no callback fires.
     */
    public void loadOptions() {
        if (!this.optionsFile.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(this.optionsFile.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                Option<?> option = colon < 0 ? null : this.getOption(line.substring(0, colon));
                if (option != null) {
                    try {
                        option.parse(line.substring(colon + 1));
                    } catch (RuntimeException e) {
                        Minecraft.LOGGER.warning("Skipping bad option line: " + line);
                    }
                }
            }
        } catch (IOException e) {
            Minecraft.LOGGER.warning("Failed to load options: " + e);
        }
    }

    public void saveOptions() {
        File directory = this.optionsFile.getParentFile();
        if (directory != null) {
            directory.mkdirs();
        }
        try (PrintWriter writer = new PrintWriter(this.optionsFile, "UTF-8")) {
            for (Option<?> option : options) {
                if (option.gameSettings == this) {
                    writer.println(option.id + ":" + option.value);
                }
            }
        } catch (IOException e) {
            Minecraft.LOGGER.warning("Failed to save options: " + e);
        }
    }

    public Option<?> getOption(String id) {
        for (Option<?> option : options) {
            if (option.gameSettings == this && option.id.equals(id)) {
                return option;
            }
        }
        return null;
    }
}
