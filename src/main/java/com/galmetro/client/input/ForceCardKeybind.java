package com.galmetro.client.input;

import com.galmetro.anki.AnkiCard;
import com.galmetro.client.GalmeTroClient;
import com.galmetro.client.screen.FullCardScreen;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/**
 * Manual review entry points for the integrated HUD/GUI.
 *
 * <p>All of this runs on the physical client only, so the Minecraft key/screen imports
 * are safe here.
 */
public final class ForceCardKeybind {

    /**
     * Registered during class initialisation, so the category exists before any mapping below uses
     * it.
     */
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("galmetro", "general"));

    /**
     * All null until register(). Label methods then return "?" and answer lookups fall back to the
     * ease number.
     */
    private static KeyMapping forceCardKey;
    private static KeyMapping flipKey;
    private static KeyMapping replayAudioKey;
    private static KeyMapping fullCardKey;
    private static KeyMapping previousCardKey;
    private static KeyMapping suspendKey;
    private static KeyMapping buryKey;
    private static KeyMapping flagKey;
    private static AnswerKeybinds answerKeys;

    private static final ReviewActionController REVIEW_ACTIONS = new ReviewActionController();

    private ForceCardKeybind() {}

    /**
     * Call once during client init. Each call registers another set of mappings and another tick
     * listener.
     */
    public static void register() {
        // Manual-session toggle, bound to H by default.
        forceCardKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.galmetro.force_card",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_H,
                CATEGORY));

        // Flip the active card.
        flipKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.galmetro.flip_card",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_F,
                CATEGORY));

        // Replay the currently visible card's audio without answering the card.
        replayAudioKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.galmetro.replay_audio",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_R,
                CATEGORY));

        // Open the current card in the full review screen.
        fullCardKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.galmetro.full_card",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_V,
                CATEGORY));

        // Undo the previous Anki answer/card mutation via guiUndo.
        previousCardKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.galmetro.previous_card",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_U,
                CATEGORY));

        // GalmeTro-only management shortcuts. Left unbound by default.
        suspendKey = registerUnboundKey("key.galmetro.suspend_card");
        // GLFW_KEY_UNKNOWN leaves these unbound until the player assigns a key, and their labels
        // show "?".
        buryKey = registerUnboundKey("key.galmetro.bury_card");
        flagKey = registerUnboundKey("key.galmetro.flag_card");

        answerKeys = AnswerKeybinds.register(CATEGORY);

        // Runs at the end of every client tick. Queues are drained in this fixed order, so a
        // toggle or undo pressed in the same tick as an answer is handled before it.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // consumeClick() fires once per queued press.
            while (forceCardKey.consumeClick()) {
                REVIEW_ACTIONS.toggleManualCard(client);
            }
            while (flipKey.consumeClick()) {
                GalmeTroClient.HUD.flip();
            }
            while (replayAudioKey.consumeClick()) {
                GalmeTroClient.HUD.replayVisibleAudio();
            }
            while (fullCardKey.consumeClick()) {
                onFullCardPressed(client);
            }
            while (previousCardKey.consumeClick()) {
                REVIEW_ACTIONS.undo(client);
            }
            while (suspendKey.consumeClick()) {
                REVIEW_ACTIONS.manage(client, ManagementAction.SUSPEND);
            }
            while (buryKey.consumeClick()) {
                REVIEW_ACTIONS.manage(client, ManagementAction.BURY);
            }
            while (flagKey.consumeClick()) {
                REVIEW_ACTIONS.manage(client, ManagementAction.FLAG);
            }

            // Bound answer-number shortcuts (1/2/3/4 by default) apply once the answer side is visible.
            answerKeys.consumeClicks(ease -> REVIEW_ACTIONS.answer(client, ease));
        });
    }

    public static String answerKeyDisplay(int ease) {
        return (answerKeys == null) ? Integer.toString(ease) : answerKeys.displayName(ease);
    }

    public static String answerKeyBracket(int ease) {
        // Unlike the other labels, the pre-registration fallback is "[n]" rather than "?".
        return (answerKeys == null) ? "[" + ease + "]" : answerKeys.bracketLabel(ease);
    }

    public static boolean isAnswerKeyBound(int ease) {
        return answerKeys != null && answerKeys.isBound(ease);
    }

    /**
     * Live {@code [KEY]} label for the force-card binding, e.g. {@code [H]} by default or {@code [R]}
     * after rebinding. Hint strings embed this instead of a hardcoded key.
     */
    public static String forceCardBracket() {
        return bracketLabel(forceCardKey);
    }

    /** Live {@code [KEY]} label for the flip-card binding, e.g. {@code [F]}. */
    public static String flipBracket() {
        return bracketLabel(flipKey);
    }

    /** Live {@code [KEY]} label for the replay-audio binding, e.g. {@code [R]}. */
    public static String replayBracket() {
        return bracketLabel(replayAudioKey);
    }

    /** Live {@code [KEY]} label for the full-card screen binding, e.g. {@code [V]}. */
    public static String fullCardBracket() {
        return bracketLabel(fullCardKey);
    }

    /** Live {@code [KEY]} label for the previous-card/undo binding, e.g. {@code [U]}. */
    public static String previousCardBracket() {
        return bracketLabel(previousCardKey);
    }

    /** {@code [KEY]} for an arbitrary mapping, or {@code ?} when unbound/null. */
    private static String bracketLabel(KeyMapping mapping) {
        return (mapping == null || mapping.isUnbound())
                ? "?"
                : "[" + mapping.getTranslatedKeyMessage().getString() + "]";
    }

    /**
     * Opens only when no other screen is up, so an open GUI or chat is never replaced. The HUD's
     * flip state is passed so the full view shows the same side.
     */
    private static void onFullCardPressed(Minecraft client) {
        AnkiCard card = GalmeTroClient.HUD.currentCard();
        if (card != null && client.screen == null) {
            client.setScreen(new FullCardScreen(card, GalmeTroClient.HUD.isFlipped()));
        }
    }

    /**
     * Same category and key type as the bound keys, just without a default key.
     */
    private static KeyMapping registerUnboundKey(String translationKey) {
        return KeyMappingHelper.registerKeyMapping(
                new KeyMapping(translationKey, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN, CATEGORY));
    }
}
