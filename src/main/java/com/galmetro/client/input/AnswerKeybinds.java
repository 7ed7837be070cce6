/*
 * Registers four answer key mappings under a category supplied by the caller and ties each one to
 * an Anki ease number from 1 to 4. The owner calls consumeClicks each tick to drain queued presses
 * and pass each ease to a callback. displayName, bracketLabel and isBound use keyForEase to find
 * the same mapping for hint text. The mappings are created in the constructor, so register must
 * run before any other method is used.
 */
package com.galmetro.client.input;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.IntConsumer;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import org.lwjgl.glfw.GLFW;

/**
 * Registered Key Mappings for choosing Anki review answer buttons.
 *
 * <p>Defaults follow Anki's number-row shortcuts: {@code 1}/{@code 2}/{@code 3}/{@code 4}
 * map to Again/Hard/Good/Easy. Players can rebind them in Controls.
 */
final class AnswerKeybinds {

    private final KeyMapping againKey;
    private final KeyMapping hardKey;
    private final KeyMapping goodKey;
    private final KeyMapping easyKey;

    private AnswerKeybinds(KeyMapping.Category category) {
        this.againKey = registerAnswerKey(category, "key.galmetro.answer_again", GLFW.GLFW_KEY_1);
        this.hardKey = registerAnswerKey(category, "key.galmetro.answer_hard", GLFW.GLFW_KEY_2);
        this.goodKey = registerAnswerKey(category, "key.galmetro.answer_good", GLFW.GLFW_KEY_3);
        this.easyKey = registerAnswerKey(category, "key.galmetro.answer_easy", GLFW.GLFW_KEY_4);
    }

    static AnswerKeybinds register(KeyMapping.Category category) {
        return new AnswerKeybinds(category);
    }

    /**
     * Drains each key's queue fully, in the fixed order Again, Hard, Good, Easy, so presses are
     * never interleaved across keys. For example, two queued presses of the Good key call the
     * consumer with 3 twice, after any Again or Hard presses.
     */
    void consumeClicks(IntConsumer onAnswerPressed) {
        while (againKey.consumeClick()) {
            onAnswerPressed.accept(1);
        }
        while (hardKey.consumeClick()) {
            onAnswerPressed.accept(2);
        }
        while (goodKey.consumeClick()) {
            onAnswerPressed.accept(3);
        }
        while (easyKey.consumeClick()) {
            onAnswerPressed.accept(4);
        }
    }

    /**
     * An ease outside 1–4 gets its bare number instead of a key name, so 7 gives "7" and nothing
     * is thrown.
     */
    String displayName(int ease) {
        KeyMapping mapping = keyForEase(ease);
        return (mapping == null) ? Integer.toString(ease) : mapping.getTranslatedKeyMessage().getString();
    }

    /**
     * Unlike displayName, an unbound key shows "?" here rather than its translated name.
     */
    String bracketLabel(int ease) {
        KeyMapping mapping = keyForEase(ease);
        return (mapping == null || mapping.isUnbound())
                ? "?"
                : "[" + mapping.getTranslatedKeyMessage().getString() + "]";
    }

    boolean isBound(int ease) {
        KeyMapping mapping = keyForEase(ease);
        return mapping != null && !mapping.isUnbound();
    }

    /**
     * Returns null for any ease outside 1–4, and every caller checks for that null.
     */
    private KeyMapping keyForEase(int ease) {
        return switch (ease) {
            case 1 -> againKey;
            case 2 -> hardKey;
            case 3 -> goodKey;
            case 4 -> easyKey;
            default -> null;
        };
    }

    private static KeyMapping registerAnswerKey(KeyMapping.Category category, String translationKey, int keyCode) {
        return KeyMappingHelper.registerKeyMapping(
                new KeyMapping(translationKey, InputConstants.Type.KEYSYM, keyCode, category));
    }
}
