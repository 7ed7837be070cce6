package com.galmetro;

import com.galmetro.config.ModConfig;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GalmeTro — Core bootstrap for the Fabric mod.
 *
 * <p>Loads the mod config on initialization and logs the configured AnkiConnect URL.</p>
 */
public final class GalmeTro implements ModInitializer {
    public static final String MOD_ID = "galmetro";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Load must run first: connectUri in AnkiConnectClient reads ModConfig.get() on every
        // request.
        ModConfig.load();
        // Logs the persisted URL only; a draft URL typed in settings is not reflected here.
        LOGGER.info("GalmeTro initialized. AnkiConnect URL: {}", ModConfig.get().ankiConnectUrl);
    }
}
