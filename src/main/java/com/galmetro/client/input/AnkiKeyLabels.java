package com.galmetro.client.input;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

/** Formats the bound key as {@code [KEY]}, or {@code ?} when unbound. */
public final class AnkiKeyLabels {

    private AnkiKeyLabels() {}

    /** {@code [KEY]} for the given mapping, or {@code ?} when unbound/null. */
    public static String bracket(KeyMapping mapping) {
        // Same format as the labels built in ForceCardKeybind and AnswerKeybinds, so hints read
        // alike everywhere.
        return (mapping == null || mapping.isUnbound())
                ? "?"
                : "[" + mapping.getTranslatedKeyMessage().getString() + "]";
    }

    /** Hint translation with the key's bracket label inserted at {@code %s}. */
    public static Component hint(String translationKey, KeyMapping mapping) {
        // The bracket label is the only format argument, so the translation should contain a
        // single %s.
        return Component.translatable(translationKey, bracket(mapping));
    }

    /** The live force-card keybind label ({@code ?} when unbound). */
    public static String forceCardBracket() {
        // These delegate so labels follow rebinding; before ForceCardKeybind.register() runs, the
        // mappings are null and each returns "?".
        return ForceCardKeybind.forceCardBracket();
    }

    /** The live flip-card keybind label ({@code ?} when unbound). */
    public static String flipBracket() {
        return ForceCardKeybind.flipBracket();
    }

    /** The live replay-audio keybind label ({@code ?} when unbound). */
    public static String replayBracket() {
        return ForceCardKeybind.replayBracket();
    }

    /** The live full-card keybind label ({@code ?} when unbound). */
    public static String fullCardBracket() {
        return ForceCardKeybind.fullCardBracket();
    }

    /** The live previous-card/undo keybind label ({@code ?} when unbound). */
    public static String previousCardBracket() {
        return ForceCardKeybind.previousCardBracket();
    }

    /** The live {@code [KEY]} label for the given ease button. */
    public static String answerBracket(int ease) {
        // Before registration this gives "[1]".."[4]" rather than "?".
        return ForceCardKeybind.answerKeyBracket(ease);
    }
}
