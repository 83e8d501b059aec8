/*
 * Tests the profiler key end to end. Real key presses are sent to the game window with the xdotool
 * command, and the test reads back chat lines and the report logged to the ChandlersOptimizations
 * logger. It needs a display and xdotool on the path. key waits until LWJGL sees each press or
 * release, and the chat counts show the press is acted on in the updateRenderer calls between
 * them. The test checks that a press under a screen is ignored, that a held key toggles once, and
 * that the report's figures match the 40 frames run and the rebuilds counted from compiled
 * renderers.
 */
package com.example.chandlersoptimizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Screen;

import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

class ProfilerTest {

    private static void xdotool(String... arguments) throws Exception {
        List<String> command = new ArrayList<>();
        command.add("xdotool");
        for (String argument : arguments) {
            command.add(argument);
        }
        // A non-zero exit fails with the full command line as the message; inheritIO sends
        // xdotool's output to the test log.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", command));
    }

    private static void key(String action) throws Exception {
        xdotool(action, "p");
        boolean down = action.equals("keydown");
        // Only window events are processed while waiting, so no frame or tick runs as the key
        // state changes.
        GameHarness.eventsUntil(() -> Keyboard.isKeyDown(Keyboard.KEY_P) == down);
    }

    private static double figure(String report, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(report);
        assertTrue(matcher.find(), pattern + " in " + report);
        // Parses the first capture group of the first match, so each pattern must capture exactly
        // one number.
        return Double.parseDouble(matcher.group(1));
    }

    @Test
    void profilerKeyTogglesOncePerPressInGameAndReportsTheFramesBetween() throws Exception {
        Minecraft minecraft = GameHarness.game();
        GameHarness.frames(5);
        // Five frames give a smoothed frame time above zero before the profiler is ever turned on.
        assertTrue(ClientProfilerState.getSmoothedFrameTimeMillis() > 0.0D, "frame time is kept with the profiler off");
        List<String> log = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Collects log messages so the single report can be read back.
        Logger.getLogger("ChandlersOptimizations").addHandler(handler);
        List<String> chat = minecraft.hudIngame.chatMessages;
        // Focuses the window titled Minecraft so the key events reach it; --sync waits until focus
        // has moved.
        xdotool("search", "--name", "Minecraft", "windowfocus", "--sync");
        // A fresh grid gives the profiler rebuilds to count.
        minecraft.renderGlobal.loadRenderers();

        // A press under a screen does nothing, and releasing it there still ends the press.
        minecraft.currentScreen = new Screen();
        int chatLines = chat.size();
        key("keydown");
        minecraft.worldRenderer.updateRenderer();
        key("keyup");
        minecraft.worldRenderer.updateRenderer();
        minecraft.currentScreen = null;
        // No chat line appeared, and because the release under the screen ended that press, the
        // next press below toggles.
        assertEquals(chatLines, chat.size());

        key("keydown");
        // Baseline compiled count taken just as the profiler turns on.
        int compiledAtStart = GameHarness.compiledCount();
        minecraft.worldRenderer.updateRenderer();
        minecraft.worldRenderer.updateRenderer();
        // The key stays held across two updates but only one line is added.
        assertEquals(chatLines + 1, chat.size(), "a held key toggles once");
        assertEquals("Profiler on", chat.get(chatLines));
        key("keyup");

        GameHarness.frames(40);
        key("keydown");
        // Renderers compiled while the profiler was on; this must equal the report's rebuild
        // figure.
        int rebuilt = GameHarness.compiledCount() - compiledAtStart;
        minecraft.worldRenderer.updateRenderer();
        key("keyup");
        Logger.getLogger("ChandlersOptimizations").removeHandler(handler);

        assertEquals(chatLines + 2, chat.size());
        assertTrue(chat.get(chatLines + 1).startsWith("Profiler off after 40 frames"), chat.get(chatLines + 1));
        assertEquals(1, log.size());
        String report = log.get(0);
        assertEquals(40.0D, figure(report, "report: (\\d+) frames"));
        assertTrue(rebuilt > 0);
        assertEquals(rebuilt, figure(report, "rebuilds: (\\d+)"));
        // Render time per frame must be at least the world time.
        assertTrue(figure(report, "render: ([\\d.]+) ms/frame") >= figure(report, "world: ([\\d.]+) ms/frame"));
        assertTrue(figure(report, "world: ([\\d.]+) ms/frame") > 0.0D);
        assertTrue(figure(report, "terrain: ([\\d.]+) ms/frame") > 0.0D);
        assertTrue(figure(report, "terrain-active renderers: (\\d+)") > 0.0D);
        assertTrue(figure(report, "rebuild time: [\\d.]+ ms average, ([\\d.]+) ms peak") > 0.0D);
    }
}
