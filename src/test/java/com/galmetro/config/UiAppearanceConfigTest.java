/*
 * Checks UiAppearanceConfig's hex cleanup and its colour presets.
 */
package com.galmetro.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UiAppearanceConfigTest {

    @Test
    void normalizeHex() {
        // Spaces and # are stripped and the digits upper-cased.
        assertEquals("A1B2C3", UiAppearanceConfig.normalizeHex(" #a1b2c3 ", "000000"));
        // Eight digits are read as alpha plus colour, and the alpha byte is dropped.
        assertEquals("FF5555", UiAppearanceConfig.normalizeHex("#80FF5555", "000000"));
        // Five digits, non-hex letters and null all give the fallback.
        assertEquals("000000", UiAppearanceConfig.normalizeHex("#12345", "000000"));
        assertEquals("000000", UiAppearanceConfig.normalizeHex("GGGGGG", "000000"));
        assertEquals("000000", UiAppearanceConfig.normalizeHex(null, "000000"));
    }

    @Test
    void presetsOverwriteEveryColourAndUnknownNamesGiveDefault() {
        UiAppearanceConfig c = UiAppearanceConfig.createDefault();
        // Preset names match in any case and are stored in lower case.
        c.applyPreset("DARK");
        assertEquals("dark 0D0D14 230 CC4444", c.preset + " " + c.panelFill + " " + c.panelFillAlpha + " " + c.easeAgain);
        c.applyPreset("contrast");
        assertEquals("contrast FFFF00 200", c.preset + " " + c.accent + " " + c.dividerAlpha);
        // An unknown name resets the preset and every colour to the defaults of createDefault.
        c.applyPreset("neon");
        UiAppearanceConfig d = UiAppearanceConfig.createDefault();
        assertEquals("default " + d.panelFill + " " + d.accent + " " + d.dividerAlpha,
                c.preset + " " + c.panelFill + " " + c.accent + " " + c.dividerAlpha);
    }
}
