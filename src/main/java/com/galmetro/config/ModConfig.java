/*
 * Keeps one lazily created settings object, read from and written to galmetro.json in the Fabric
 * config directory through Gson. get loads on first use. load replaces the instance from disk, or
 * creates defaults and writes them when the file is absent. save clamps the current values and
 * writes them back, so numeric settings and the nested UiAppearanceConfig are in range after each
 * successful load and before each write.
 */
package com.galmetro.config;

import com.galmetro.GalmeTro;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Client JSON config at {@code config/galmetro.json}. */
public final class ModConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "galmetro.json";

    /**
     * Null until the first get or load; every path through load assigns a new object rather than
     * updating the old one.
     */
    private static ModConfig instance;

    public boolean enabled = true;
    public String ankiConnectUrl = "http://127.0.0.1:8765";
    public String selectedDeck = "Default";
    public int autoPopupIntervalSeconds = 300;
    public int audioVolumePercent = 100;
    public int combatRadiusBlocks = 16;
    public int combatCooldownSeconds = 5;

    // HUD (client-only preferences)
    public String hudCorner = "TOP_LEFT";
    public int hudOffsetX = 0;
    public int hudOffsetY = 0;
    public boolean showIdleStatusPill = true;
    public boolean autoplayCardAudio = true;
    public int hudPanelWidth = 220;
    public int hudMaxBodyLines = 14;
    public boolean showDeckNameInHud = true;

    /** Colors, panel alpha and status tints. */
    public UiAppearanceConfig uiAppearance = UiAppearanceConfig.createDefault();

    private ModConfig() {
    }

    public static ModConfig get() {
        if (instance == null) {
            load();
        }
        return instance;
    }

    public static void load() {
        Path path = configPath();
        if (Files.exists(path)) {
            try (Reader r = Files.newBufferedReader(path)) {
                // Gson fills an instance made by the no-argument constructor, so keys missing from
                // the JSON keep the field initializers. An empty file parses to null and falls
                // back to defaults.
                instance = GSON.fromJson(r, ModConfig.class);
                if (instance == null) {
                    instance = new ModConfig();
                }
                instance.clampValues();
            } catch (IOException | JsonSyntaxException e) {
                // The unreadable file stays on disk; defaults apply to this session, and the next
                // save overwrites the file.
                GalmeTro.LOGGER.error("Failed to read {}, using defaults", FILE_NAME, e);
                instance = new ModConfig();
            }
        } else {
            instance = new ModConfig();
            instance.clampValues();
            // Writes the defaults so a config file exists. instance is already set here, so the
            // get inside save does not load again.
            save();
        }
    }

    public static void save() {
        get().clampValues();
        Path path = configPath();
        try (Writer w = Files.newBufferedWriter(path)) {
            GSON.toJson(instance, w);
        } catch (IOException e) {
            GalmeTro.LOGGER.error("Failed to write {}", FILE_NAME, e);
        }
    }

    private static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    private void clampValues() {
        if (autoPopupIntervalSeconds < 0) autoPopupIntervalSeconds = 0;
        if (autoPopupIntervalSeconds > 86400) autoPopupIntervalSeconds = 86400;
        if (audioVolumePercent < 0) audioVolumePercent = 0;
        if (audioVolumePercent > 100) audioVolumePercent = 100;
        if (combatCooldownSeconds < 0) combatCooldownSeconds = 0;
        if (combatCooldownSeconds > 60) combatCooldownSeconds = 60;
        if (hudPanelWidth < 180) hudPanelWidth = 180;
        if (hudPanelWidth > 280) hudPanelWidth = 280;
        if (hudMaxBodyLines < 6) hudMaxBodyLines = 6;
        if (hudMaxBodyLines > 20) hudMaxBodyLines = 20;
        if (uiAppearance == null) uiAppearance = UiAppearanceConfig.createDefault();
        uiAppearance.clamp();
    }
}
