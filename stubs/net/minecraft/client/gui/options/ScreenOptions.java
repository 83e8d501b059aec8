/*
 * Lists a page's options, descending into categories and numbering only leaf rows. Only keys 1 to
 * 9 click a row, and the page is then listed again. Closing reloads the renderers when queueReload
 * is set. translate loads every mod's en_US.lang into one shared map on its first call, where a
 * later file's key overwrites an earlier one.
 */
package net.minecraft.client.gui.options;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Screen;
import net.minecraft.client.gui.options.components.OptionsCategory;
import net.minecraft.client.gui.options.components.OptionsComponent;
import net.minecraft.client.gui.options.data.OptionsPage;
import net.minecraft.client.gui.options.data.OptionsPages;

import org.lwjgl.input.Keyboard;

/**
 * Stand-in for the game's options screen. It draws no text, so it prints the page to standard
 * output, labelled from every mod's lang/&lt;modid&gt;/en_US.lang; the number keys click the
 * numbered rows, Tab switches between the Video and Controls pages, Escape closes it.
 */
public class ScreenOptions extends Screen {
    /**
     * Set when a changed option needs the renderers reloaded once the screen closes.
     */
    public static boolean queueReload;
    private static Map<String, String> translations;
    private final Minecraft mc;
    private OptionsPage page;
    private final List<OptionsComponent> rows = new ArrayList<>();

    public ScreenOptions(Minecraft minecraft, OptionsPage page) {
        this.mc = minecraft;
        this.show(page);
    }

    private void show(OptionsPage page) {
        this.page = page;
        this.rows.clear();
        System.out.println("[SCREEN] " + translate(page.title));
        for (OptionsComponent component : page.components) {
            this.list(component, "  ");
        }
    }

    private void list(OptionsComponent component, String indent) {
        if (component instanceof OptionsCategory) {
            System.out.println("[SCREEN] " + indent + component.getText());
            for (OptionsComponent child : ((OptionsCategory) component).components) {
                this.list(child, indent + "  ");
            }
            return;
        }
        this.rows.add(component);
        System.out.println("[SCREEN] " + indent + this.rows.size() + ". " + component.getText());
    }

    @Override
    public void keyTyped(int key) {
        if (key == Keyboard.KEY_TAB) {
            this.show(this.page == OptionsPages.VIDEO ? OptionsPages.CONTROLS : OptionsPages.VIDEO);
            return;
        }
        String name = Keyboard.getKeyName(key);
        int row = name != null && name.matches("[1-9]") ? Integer.parseInt(name) : 0;
        if (row > 0 && row <= this.rows.size()) {
            this.rows.get(row - 1).click();
            this.show(this.page);
        }
    }

    @Override
    public void onClose() {
        if (queueReload) {
            this.mc.renderGlobal.loadRenderers();
        }
    }

    /**
     * Looks a key up in the language files of the mods on the class path; an unknown key reads as
     * itself.
     */
    public static String translate(String key) {
        if (translations == null) {
            translations = new HashMap<>();
            Pattern idPattern = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
            try {
                Enumeration<URL> mods = ScreenOptions.class.getClassLoader().getResources("fabric.mod.json");
                while (mods.hasMoreElements()) {
                    Matcher id = idPattern.matcher(read(mods.nextElement().openStream()));
                    InputStream lang = id.find() ? ScreenOptions.class.getClassLoader().getResourceAsStream("lang/" + id.group(1) + "/en_US.lang") : null;
                    if (lang != null) {
                        Properties properties = new Properties();
                        properties.load(new InputStreamReader(lang, StandardCharsets.UTF_8));
                        properties.forEach((name, value) -> translations.put((String) name, (String) value));
                    }
                }
            } catch (IOException e) {
                Minecraft.LOGGER.warning("Failed to read language files: " + e);
            }
        }
        return translations.getOrDefault(key, key);
    }

    private static String read(InputStream stream) throws IOException {
        try (Scanner scanner = new Scanner(stream, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
