/*
 * Stores the UI color scheme as public fields that Gson reads and writes, nested in ModConfig.
 * Colors are six-digit hex strings and alphas are separate 0 to 255 ints. clamp repairs values
 * read from JSON, applyPreset overwrites every color and alpha from a named built-in scheme, and
 * copyFrom duplicates another instance field by field. Each field's initializer here is also the
 * fallback clamp uses, so a bad hex value returns to the stock color, not to the active preset's.
 */
package com.galmetro.config;

/** Colors and transparency for all GalmeTro UI; hex strings are RGB (no alpha), alpha values are separate int fields. */
public final class UiAppearanceConfig {

    /**
     * Holds the lowercased name set by applyPreset. clamp does not check it, so any string read
     * from JSON is kept.
     */
    public String preset = "default";
    public String panelFill = "1A1A2E";
    /**
     * This and the divider and chip alphas lie in 0 to 255 after clamp.
     */
    public int panelFillAlpha = 217;
    public String screenFill = "181828";
    public int screenFillAlpha = 230;
    public String panelBorder = "4A6FA5";
    public String accent = "4A6FA5";
    public String panelInner = "12121C";
    public String textHeader = "E8E8E8";
    public String textBody = "FFFFFF";
    public String textMuted = "9AA3B2";
    public String textHint = "888888";
    public String textSection = "FFCC66";
    public String easeAgain = "FF5555";
    public String easeHard = "FFAA00";
    public String easeGood = "55FF55";
    public String easeEasy = "5599FF";
    public String statusOk = "55FF55";
    public String statusWarn = "FFFF55";
    public String statusErr = "FF5555";
    public String statusDisabled = "555555";
    public int dividerAlpha = 128;
    public int chipBackgroundAlpha = 115;

    public static UiAppearanceConfig createDefault() {
        // Returns a new instance on each call, so callers can change it without touching shared
        // defaults.
        return new UiAppearanceConfig();
    }

    public void clamp() {
        // Alphas are clamped, not reset: 300 becomes 255 and -5 becomes 0. Each hex field's
        // fallback is its own initializer value.
        panelFillAlpha = clampAlpha(panelFillAlpha);
        screenFillAlpha = clampAlpha(screenFillAlpha);
        dividerAlpha = clampAlpha(dividerAlpha);
        chipBackgroundAlpha = clampAlpha(chipBackgroundAlpha);
        panelFill = normalizeHex(panelFill, "1A1A2E");
        screenFill = normalizeHex(screenFill, "181828");
        panelBorder = normalizeHex(panelBorder, "4A6FA5");
        accent = normalizeHex(accent, "4A6FA5");
        panelInner = normalizeHex(panelInner, "12121C");
        textHeader = normalizeHex(textHeader, "E8E8E8");
        textBody = normalizeHex(textBody, "FFFFFF");
        textMuted = normalizeHex(textMuted, "9AA3B2");
        textHint = normalizeHex(textHint, "888888");
        textSection = normalizeHex(textSection, "FFCC66");
        easeAgain = normalizeHex(easeAgain, "FF5555");
        easeHard = normalizeHex(easeHard, "FFAA00");
        easeGood = normalizeHex(easeGood, "55FF55");
        easeEasy = normalizeHex(easeEasy, "5599FF");
        statusOk = normalizeHex(statusOk, "55FF55");
        statusWarn = normalizeHex(statusWarn, "FFFF55");
        statusErr = normalizeHex(statusErr, "FF5555");
        statusDisabled = normalizeHex(statusDisabled, "555555");
    }

    public void applyPreset(String name) {
        // Matching ignores case because the name is lowercased first. A null or unknown name
        // stores "default" and copies a new default instance, which also sets preset to "default".
        preset = name == null ? "default" : name.toLowerCase();
        switch (preset) {
            // Each named preset assigns all 22 color and alpha fields, so nothing from the
            // previous scheme survives. The preset values are already six-digit hex and in-range
            // alphas.
            case "anki" -> applyAnki();
            case "dark" -> applyDark();
            case "light" -> applyLight();
            case "contrast" -> applyHighContrast();
            default -> {
                preset = "default";
                copyFrom(createDefault());
            }
        }
    }

    public void copyFrom(UiAppearanceConfig other) {
        // A null source leaves this instance unchanged.
        if (other == null) {
            return;
        }
        // preset is copied too, so the copy reports the same scheme name.
        preset = other.preset;
        panelFill = other.panelFill;
        panelFillAlpha = other.panelFillAlpha;
        screenFill = other.screenFill;
        screenFillAlpha = other.screenFillAlpha;
        panelBorder = other.panelBorder;
        accent = other.accent;
        panelInner = other.panelInner;
        textHeader = other.textHeader;
        textBody = other.textBody;
        textMuted = other.textMuted;
        textHint = other.textHint;
        textSection = other.textSection;
        easeAgain = other.easeAgain;
        easeHard = other.easeHard;
        easeGood = other.easeGood;
        easeEasy = other.easeEasy;
        statusOk = other.statusOk;
        statusWarn = other.statusWarn;
        statusErr = other.statusErr;
        statusDisabled = other.statusDisabled;
        dividerAlpha = other.dividerAlpha;
        chipBackgroundAlpha = other.chipBackgroundAlpha;
    }

    private void applyAnki() {
        panelFill = "F5F7FA";
        panelFillAlpha = 242;
        screenFill = "ECEFF4";
        screenFillAlpha = 250;
        panelBorder = "4A6FA5";
        accent = "4A6FA5";
        panelInner = "D8DEE9";
        textHeader = "2E3440";
        textBody = "2E3440";
        textMuted = "5E81AC";
        textHint = "81A1C1";
        textSection = "4A6FA5";
        easeAgain = "BF616A";
        easeHard = "EBCB8B";
        easeGood = "A3BE8C";
        easeEasy = "5E81AC";
        statusOk = "A3BE8C";
        statusWarn = "EBCB8B";
        statusErr = "BF616A";
        statusDisabled = "4C566A";
        dividerAlpha = 90;
        chipBackgroundAlpha = 80;
    }

    private void applyDark() {
        panelFill = "0D0D14";
        panelFillAlpha = 230;
        screenFill = "080810";
        screenFillAlpha = 240;
        panelBorder = "3A5080";
        accent = "3A5080";
        panelInner = "050508";
        textHeader = "D0D0D0";
        textBody = "F0F0F0";
        textMuted = "707888";
        textHint = "606060";
        textSection = "C9A227";
        easeAgain = "CC4444";
        easeHard = "CC8800";
        easeGood = "44AA44";
        easeEasy = "4488CC";
        statusOk = "44AA44";
        statusWarn = "CCCC44";
        statusErr = "CC4444";
        statusDisabled = "444444";
        dividerAlpha = 100;
        chipBackgroundAlpha = 100;
    }

    private void applyLight() {
        panelFill = "FFFFFF";
        panelFillAlpha = 235;
        screenFill = "F8F8F8";
        screenFillAlpha = 245;
        panelBorder = "336699";
        accent = "336699";
        panelInner = "E8E8E8";
        textHeader = "222222";
        textBody = "111111";
        textMuted = "555555";
        textHint = "666666";
        textSection = "996600";
        easeAgain = "CC0000";
        easeHard = "CC7700";
        easeGood = "008800";
        easeEasy = "0055AA";
        statusOk = "008800";
        statusWarn = "AA8800";
        statusErr = "CC0000";
        statusDisabled = "999999";
        dividerAlpha = 70;
        chipBackgroundAlpha = 60;
    }

    private void applyHighContrast() {
        panelFill = "000000";
        panelFillAlpha = 220;
        screenFill = "000000";
        screenFillAlpha = 235;
        panelBorder = "FFFFFF";
        accent = "FFFF00";
        panelInner = "111111";
        textHeader = "FFFFFF";
        textBody = "FFFFFF";
        textMuted = "CCCCCC";
        textHint = "AAAAAA";
        textSection = "FFFF00";
        easeAgain = "FF4444";
        easeHard = "FFAA00";
        easeGood = "44FF44";
        easeEasy = "44AAFF";
        statusOk = "00FF00";
        statusWarn = "FFFF00";
        statusErr = "FF0000";
        statusDisabled = "888888";
        dividerAlpha = 200;
        chipBackgroundAlpha = 140;
    }

    private static int clampAlpha(int value) {
        // Keeps a value inside the one-byte alpha range 0 to 255.
        return Math.max(0, Math.min(255, value));
    }

    public static String normalizeHex(String input, String fallback) {
        // Null becomes an empty string, which fails the length check and returns the fallback.
        // Surrounding whitespace and every '#' are removed.
        String s = input == null ? "" : input.trim().replace("#", "");
        if (s.length() == 8) {
            // An eight-character value drops its first two characters and keeps the last six, so
            // "#80ff00aa" becomes "ff00aa" and is returned as "FF00AA".
            s = s.substring(2);
        }
        // Anything that is not exactly six hex digits at this point, such as "abc" or "12345G",
        // returns the fallback. Valid input is returned uppercased.
        if (s.length() != 6 || !s.matches("[0-9A-Fa-f]{6}")) {
            return fallback;
        }
        return s.toUpperCase();
    }
}
