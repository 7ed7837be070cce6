/*
 * Checks that GalmeTroConfigScreen's sliders move between fixed stops under the wheel and a click,
 * show the interval in seconds or minutes, and that the chosen values land in ModConfig. The file
 * this writes is deleted and reloaded at the end so later tests start from defaults.
 */
package com.galmetro.client.screen;

import static com.galmetro.client.screen.DeckSelectionScreenTest.click;
import static com.galmetro.client.screen.DeckSelectionScreenTest.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galmetro.config.ModConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class GalmeTroConfigScreenTest {

    @Test
    void slidersSnapToTheirStops() throws Exception {
        ModConfig cfg = ModConfig.get();
        cfg.autoPopupIntervalSeconds = 100;
        cfg.hudMaxBodyLines = 7;
        GalmeTroConfigScreen screen = new GalmeTroConfigScreen(null);
        Minecraft.getInstance().setScreen(screen);
        // Eight wheel steps down over the interval slider take it from 100 s to the 90 s stop.
        for (int i = 0; i < 8; i++) screen.mouseScrolled(200, 100, 0, -1);
        assertTrue(texts(screen).contains("Popup interval: 90 s"), texts(screen).toString());
        // The middle of the 19 timer stops is 300 s.
        click(screen, 113 + 4 + 96, 100);
        // A whole number of minutes is shown as minutes, so 300 s reads 5 min.
        assertTrue(texts(screen).contains("Popup interval: 5 min"), texts(screen).toString());
        // Six steps down take body lines from 7 to 6.
        for (int i = 0; i < 6; i++) screen.mouseScrolled(200, 100, 0, -1);
        assertTrue(texts(screen).contains("Body lines: 6"), texts(screen).toString());
        // The values are checked after this click.
        click(screen, 140, 195);
        assertEquals(300, cfg.autoPopupIntervalSeconds);
        assertEquals(6, cfg.hudMaxBodyLines);
        // Removes the file this screen wrote and reloads the defaults.
        Files.deleteIfExists(Path.of("config/galmetro.json"));
        ModConfig.load();
    }
}
