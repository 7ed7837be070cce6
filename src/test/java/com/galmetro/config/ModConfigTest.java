/*
 * Checks ModConfig.load against a missing, hand-edited or broken config/galmetro.json: defaults
 * are written on first run, out-of-range values are clamped in memory while the file stays as it
 * was, and unreadable content falls back to defaults. After each test the file is deleted and
 * reloaded, so every test starts from defaults.
 */
package com.galmetro.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ModConfigTest {
    private static final Path FILE = Path.of("config/galmetro.json");

    @AfterEach
    void backToDefaults() throws Exception {
        Files.deleteIfExists(FILE);
        ModConfig.load();
    }

    @Test
    void firstRunWritesDefaults() throws Exception {
        Files.deleteIfExists(FILE);
        ModConfig.load();
        String written = Files.readString(FILE);
        // With no file present, load writes the defaults out, with the key, a colon and a space
        // before each value.
        assertTrue(written.contains("\"ankiConnectUrl\": \"http://127.0.0.1:8765\"") && written.contains("\"selectedDeck\": \"Default\""), written);
    }

    @Test
    void handEditedValuesAreClampedInMemoryOnly() throws Exception {
        String edited = "{\"audioVolumePercent\": 250, \"hudPanelWidth\": 100, \"hudMaxBodyLines\": 99,"
                + " \"autoPopupIntervalSeconds\": -5, \"combatCooldownSeconds\": 61,"
                + " \"uiAppearance\": {\"panelFill\": \"zz\", \"accent\": \"#80ff5555\", \"panelFillAlpha\": 300}}";
        Files.writeString(FILE, edited);
        ModConfig.load();
        ModConfig cfg = ModConfig.get();
        assertEquals("100 180 20 0 60", cfg.audioVolumePercent + " " + cfg.hudPanelWidth + " " + cfg.hudMaxBodyLines
                + " " + cfg.autoPopupIntervalSeconds + " " + cfg.combatCooldownSeconds);
        // The bad panelFill falls back to 1A1A2E, #80ff5555 loses its alpha byte and becomes upper
        // case, and alpha 300 is cut to 255.
        assertEquals("1A1A2E FF5555 255", cfg.uiAppearance.panelFill + " " + cfg.uiAppearance.accent + " " + cfg.uiAppearance.panelFillAlpha);
        // Clamped values are not written back, so the file keeps the hand-edited text.
        assertEquals(edited, Files.readString(FILE));
    }

    @Test
    void malformedOrEmptyFileFallsBackToDefaults() throws Exception {
        // Cut-off JSON, an empty file and a null uiAppearance object.
        for (String content : new String[] {"{\"enabled\": ", "", "{\"uiAppearance\": null}"}) {
            Files.writeString(FILE, content);
            // Set to false first, so a true after load shows the in-memory config was replaced by
            // defaults.
            ModConfig.get().enabled = false;
            ModConfig.load();
            assertTrue(ModConfig.get().enabled, content);
            assertEquals("1A1A2E", ModConfig.get().uiAppearance.panelFill, content);
            // The unreadable file is left untouched.
            assertEquals(content, Files.readString(FILE));
        }
    }
}
