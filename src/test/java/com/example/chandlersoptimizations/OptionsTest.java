/*
 * Checks the options added to GameSettings and the options pages: the wider render distance, build
 * frustum culling, multi-draw rendering, and the profiler key on the controls page. Settings are
 * loaded from fresh temporary directories holding chosen options.txt lines, so each test reads a
 * known file without touching the game's own. As the tests show, loading also syncs values into
 * ClientToggleState and can switch the terrain renderer. restore puts back the original settings,
 * GL 2.0, the toggle, the selected terrain renderer, the pages and a fresh renderer grid, because
 * every test shares one game.
 */
package com.example.chandlersoptimizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.example.chandlersoptimizations.client.ClientToggleState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.options.components.BooleanOptionComponent;
import net.minecraft.client.gui.options.components.KeyBindingComponent;
import net.minecraft.client.gui.options.components.OptionsCategory;
import net.minecraft.client.gui.options.components.OptionsComponent;
import net.minecraft.client.gui.options.data.OptionsPage;
import net.minecraft.client.gui.options.data.OptionsPages;
import net.minecraft.client.option.GameSettings;
import net.minecraft.client.render.OpenGLHelper;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.render.terrain.TerrainRendererLegacy;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

class OptionsTest {
    private Minecraft minecraft;
    /**
     * The game's own settings, kept so tests can install loaded ones and restore can put these
     * back.
     */
    private GameSettings original;

    @BeforeEach
    void start() throws Exception {
        this.minecraft = GameHarness.game();
        this.original = this.minecraft.gameSettings;
    }

    @AfterEach
    void restore() {
        OpenGLHelper.gl20 = true;
        // Settings go back first, so the renderer choice, the rebuilt pages and the reloaded grid
        // that follow see the original values.
        this.minecraft.gameSettings = this.original;
        ClientToggleState.setBuildFrustumCullingEnabled(true);
        ClientToggleState.ensureSelectedTerrainRenderer(this.minecraft);
        OptionsPages.init();
        this.minecraft.renderGlobal.loadRenderers();
    }

    /**
     * Settings loaded from a new game directory holding the given options.txt lines.
     */
    private GameSettings settings(String... lines) throws Exception {
        File directory = Files.createTempDirectory("options").toFile();
        // With no lines, no options.txt is written and defaults apply; the first render distance
        // check shows this gives 12.
        if (lines.length > 0) {
            Files.write(new File(directory, "options.txt").toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        }
        // Building GameSettings loads the file, and the tests show this alone updates the toggle
        // state and the terrain renderer.
        return new GameSettings(this.minecraft, directory);
    }

    private static String saved(GameSettings settings) throws Exception {
        // Reads back the file these settings write, through their private optionsFile field.
        return new String(Files.readAllBytes(GameHarness.<File>get(settings, "optionsFile").toPath()), StandardCharsets.UTF_8);
    }

    private static OptionsCategory modCategory(OptionsPage page) {
        OptionsCategory found = null;
        for (OptionsComponent component : page.components) {
            if (component instanceof OptionsCategory && ((OptionsCategory) component).title.equals("mod.chandlersoptimizations.name")) {
                // A second matching category fails the test here.
                assertEquals(null, found, "the mod's category is on the page once");
                found = (OptionsCategory) component;
            }
        }
        // The video page's category holds the two boolean options and the controls page's holds
        // one key binding. If nothing matched, found is null and this access throws.
        assertEquals(page == OptionsPages.VIDEO ? 2 : 1, found.components.size());
        return found;
    }

    private static BooleanOptionComponent videoOption(String id) {
        for (OptionsComponent component : modCategory(OptionsPages.VIDEO).components) {
            if (((BooleanOptionComponent) component).option.id.equals(id)) {
                return (BooleanOptionComponent) component;
            }
        }
        throw new AssertionError("no " + id + " in the mod's category");
    }

    @Test
    void renderDistanceIsReplacedByTheWiderRangeAndSizesTheGrid() throws Exception {
        assertEquals(12, settings().renderDistance.value);

        GameSettings settings = settings("renderDistance:20");
        assertEquals(20, settings.renderDistance.value);
        // The replacement option ranges from 2 to 64.
        assertEquals(2, settings.renderDistance.min);
        assertEquals(64, settings.renderDistance.max);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches. One saved line gives 1; a second copy of the line would give 2.
        assertEquals(1, saved(settings).split("renderDistance:20", -1).length - 1, "saved once, by the replacement");

        this.minecraft.gameSettings = settings;
        this.minecraft.renderGlobal.loadRenderers();
        // A distance of 20 gives 2 * 20 + 1 = 41 sections across X and Z and 16 tall, so the grid
        // holds 41 * 16 * 41 = 26896 renderers.
        assertEquals(41, (int) GameHarness.get(this.minecraft.renderGlobal, "renderChunksWide"));
        assertEquals(16, (int) GameHarness.get(this.minecraft.renderGlobal, "renderChunksTall"));
        assertEquals(41, (int) GameHarness.get(this.minecraft.renderGlobal, "renderChunksDeep"));
        assertEquals(41 * 16 * 41, GameHarness.<ChunkRenderer[]>get(this.minecraft.renderGlobal, "chunkRenderers").length);
    }

    @Test
    void buildFrustumCullingIsLoadedSavedAndSwitchesTheQueueOrder() throws Exception {
        GameSettings settings = settings("buildFrustumCulling:false");
        // The toggle is already off straight after loading, before these settings are installed on
        // the game.
        assertFalse(ClientToggleState.isBuildFrustumCullingEnabled(), "the saved value is synced after loading");
        this.minecraft.gameSettings = settings;
        // Rebuilds the pages so the component text reflects the loaded settings.
        OptionsPages.init();
        assertEquals("Chandler's Optimizations", modCategory(OptionsPages.VIDEO).getText());
        assertEquals("Build Frustum Culling: OFF", videoOption("buildFrustumCulling").getText());

        // Off: the queue keeps the order it was seeded in.
        this.minecraft.renderGlobal.loadRenderers();
        List<ChunkRenderer> seeded = new ArrayList<>(this.minecraft.renderGlobal.chunkRenderersToUpdate);
        GameHarness.frames(1);
        List<ChunkRenderer> remaining = new ArrayList<>(seeded);
        // retainAll keeps the seeded order. Equality therefore means the frame only removed
        // sections and did not reorder the rest.
        remaining.retainAll(this.minecraft.renderGlobal.chunkRenderersToUpdate);
        assertEquals(remaining, this.minecraft.renderGlobal.chunkRenderersToUpdate);

        // One click flips the option, updates the toggle and saves the file straight away.
        videoOption("buildFrustumCulling").click();
        assertTrue(ClientToggleState.isBuildFrustumCullingEnabled());
        assertTrue(saved(settings).contains("buildFrustumCulling:true"));

        // On: visible sections come first.
        this.minecraft.renderGlobal.loadRenderers();
        GameHarness.frames(1);
        boolean hiddenSeen = false;
        int visible = 0;
        for (ChunkRenderer renderer : this.minecraft.renderGlobal.chunkRenderersToUpdate) {
            // Once a hidden section has been seen, no visible one may follow it.
            assertFalse(hiddenSeen && renderer.visible, "a visible section queued behind a hidden one");
            hiddenSeen |= !renderer.visible;
            visible += renderer.visible ? 1 : 0;
        }
        // Both kinds must be present, so the ordering check above actually compared something.
        assertTrue(hiddenSeen && visible > 0);
    }

    @Test
    void multiDrawOptionSwapsTheTerrainRendererAtOnce() throws Exception {
        BooleanOptionComponent multiDraw = videoOption("enableMultiDrawRendering");
        ChunkRenderer[] before = GameHarness.get(this.minecraft.renderGlobal, "chunkRenderers");
        multiDraw.click();
        assertTrue(this.minecraft.terrainRenderer instanceof TerrainRendererMultiDraw);
        ChunkRenderer[] reloaded = GameHarness.get(this.minecraft.renderGlobal, "chunkRenderers");
        // Compares array identity only, so this shows the grid was reloaded as a new array.
        assertNotSame(before, reloaded, "the renderers are reloaded for the new terrain renderer");
        // Waits up to 50 frames for the multi-draw grid to compile something before switching
        // back.
        GameHarness.framesUntil(() -> GameHarness.compiledCount() > 0, 50);
        multiDraw.click();
        assertTrue(this.minecraft.terrainRenderer instanceof TerrainRendererLegacy);
        assertNotSame(reloaded, GameHarness.get(this.minecraft.renderGlobal, "chunkRenderers"));

        // Without GL 2.0 the option stays on but the legacy renderer stays, until GL 2.0 is there
        // at a renderer update.
        OpenGLHelper.gl20 = false;
        // Without GL 2.0 the click still turns the option on, but updateRenderer keeps the legacy
        // renderer.
        multiDraw.click();
        assertTrue(this.minecraft.gameSettings.enableMultiDrawRendering.value);
        this.minecraft.worldRenderer.updateRenderer();
        assertTrue(this.minecraft.terrainRenderer instanceof TerrainRendererLegacy);
        OpenGLHelper.gl20 = true;
        // Once gl20 is back, the next renderer update picks multi-draw.
        this.minecraft.worldRenderer.updateRenderer();
        assertTrue(this.minecraft.terrainRenderer instanceof TerrainRendererMultiDraw);
        // Turns the option off, so the load below is what switches to multi-draw.
        multiDraw.click();

        // The loaded settings are never installed; constructing them from a file with the option
        // on is enough to select the multi-draw renderer.
        settings("enableMultiDrawRendering:true");
        assertTrue(this.minecraft.terrainRenderer instanceof TerrainRendererMultiDraw, "the saved value picks the renderer");
    }

    @Test
    void profilerKeyIsListedOnTheControlsPage() {
        KeyBindingComponent component = (KeyBindingComponent) modCategory(OptionsPages.CONTROLS).components.get(0);
        // The component holds the very KeyBinding object from ClientToggleState, which defaults to
        // P.
        assertEquals(ClientToggleState.getProfilerKeyBinding(), component.keyBinding);
        assertEquals(Keyboard.KEY_P, component.keyBinding.keyCode);
        assertEquals("Toggle Profiler: P", component.getText());
    }
}
