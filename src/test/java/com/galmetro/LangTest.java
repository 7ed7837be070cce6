/*
 * Keeps en_us.json in step with the code. The first test collects every quoted translation key
 * found in the main Java sources and adds the keys built at run time from HUD corners and
 * appearance presets. It then requires that set to equal the lang file's keys exactly. The second
 * test draws both settings screens while scrolling and fails if any drawn text still looks like an
 * untranslated key.
 */
package com.galmetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galmetro.client.hud.HudCorner;
import com.galmetro.client.screen.AppearanceConfigScreen;
import com.galmetro.client.screen.GalmeTroConfigScreen;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.Test;

class LangTest {
    /**
     * Paths resolve from the basedir property, or else from the parent of the working directory.
     */
    private static final Path ROOT = Path.of(System.getProperty("basedir", ".."));

    @Test
    void everyKeyInTheSourceHasATextAndNoOther() throws Exception {
        // This key is added by hand because its "key.category." prefix falls outside the pattern
        // below.
        Set<String> used = new TreeSet<>(List.of("key.category.galmetro.general"));
        Pattern key = Pattern.compile("\"((?:galmetro|message\\.galmetro|key\\.galmetro)\\.[a-z_.]+)\"");
        try (Stream<Path> files = Files.walk(ROOT.resolve("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                Matcher m = key.matcher(Files.readString(file));
                while (m.find()) used.add(m.group(1));
            }
        }
        // This literal matches the pattern, but it is the config file name and not a key.
        used.remove("galmetro.json");
        // Literals ending in '.' are prefixes joined to a suffix at run time; their full keys are
        // added by the two loops below.
        used.removeIf(k -> k.endsWith("."));
        for (HudCorner corner : HudCorner.values()) used.add("galmetro.config.hud_corner." + corner.name().toLowerCase(Locale.ROOT));
        for (String preset : List.of("default", "anki", "contrast", "dark", "light", "custom")) used.add("galmetro.appearance.preset." + preset);
        JsonObject lang = new Gson().fromJson(Files.readString(ROOT.resolve("src/main/resources/assets/galmetro/lang/en_us.json")), JsonObject.class);
        // Comparing the sets fails both on a key with no text and on a text that no code uses.
        assertEquals(used, new TreeSet<>(lang.keySet()));
    }

    @Test
    void settingsScreensDrawNoRawKey() {
        List<String> texts = new ArrayList<>();
        for (Screen screen : List.of(new GalmeTroConfigScreen(null), new AppearanceConfigScreen(null))) {
            Minecraft.getInstance().setScreen(screen);
            // There are 25 frames, each followed by one notch down, so rows below the first view
            // are drawn as well.
            for (int i = 0; i < 25; i++) {
                GuiGraphicsExtractor g = new GuiGraphicsExtractor(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
                screen.extractRenderState(g, 0, 0, 0f);
                g.texts().forEach(t -> texts.add(t.text()));
                screen.mouseScrolled(100, 150, 0, -1);
            }
        }
        // The screen is cleared so later tests do not start with a settings screen open.
        Minecraft.getInstance().setScreen(null);
        assertTrue(texts.contains("Deck name on HUD: ON") && texts.contains("Status"), texts.toString());
        assertEquals(List.of(), texts.stream().filter(t -> t.matches("(?s).*\\b(galmetro|key|message|gui|options)\\.[a-z_]+.*")).toList());
    }
}
