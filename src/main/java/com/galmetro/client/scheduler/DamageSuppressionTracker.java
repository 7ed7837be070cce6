/*
 * Watches the local player's health each tick. Any drop hides the current card, remembers it with
 * its flip state and manual mode, and opens a cooldown of combatCooldownSeconds during which
 * isSuppressed returns true. A remembered automatic card is shown again once the cooldown ends
 * with no card active and no screen open. A manual one waits for resumeInterruptedManualCard.
 * Losing the player, the world or the player's life resets the baseline and forgets the card.
 */
package com.galmetro.client.scheduler;

import com.galmetro.anki.AnkiCard;
import com.galmetro.client.GalmeTroClient;
import com.galmetro.config.ModConfig;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Pauses automatic popups briefly after any damage taken by the local player.
 */
public final class DamageSuppressionTracker {
    /**
     * -1 means there is no baseline yet, so the next live tick only records health.
     */
    private static float previousHealth = -1.0f;
    private static int previousPlayerId = -1;
    private static long suppressUntilMillis = 0L;
    private static AnkiCard interruptedCard = null;
    private static boolean interruptedFlipped = false;
    private static boolean interruptedManual = false;

    private DamageSuppressionTracker() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(DamageSuppressionTracker::onEndClientTick);
    }

    public static boolean isSuppressed() {
        return System.currentTimeMillis() < suppressUntilMillis;
    }

    /**
     * Returns -1 unless an automatic interrupted card is waiting out its cooldown.
     */
    public static long millisUntilResume() {
        if (interruptedCard == null || interruptedManual || !isSuppressed()) {
            return -1L;
        }
        return Math.max(0L, suppressUntilMillis - System.currentTimeMillis());
    }

    public static boolean hasInterruptedManualCard() {
        return interruptedCard != null && interruptedManual;
    }

    /**
     * Also ends the cooldown at once, so automatic popups are no longer held back.
     */
    public static boolean resumeInterruptedManualCard() {
        if (!hasInterruptedManualCard()) {
            return false;
        }
        GalmeTroClient.HUD.showCard(interruptedCard, true, interruptedFlipped);
        clearInterruptedCard();
        suppressUntilMillis = 0L;
        return true;
    }

    private static void onEndClientTick(Minecraft client) {
        LocalPlayer player = client.player;
        if (player == null || client.level == null || !player.isAlive()) {
            resetBaseline();
            return;
        }

        int playerId = player.getId();
        float health = player.getHealth();
        // A different entity id or a missing baseline only records health; no damage is judged on
        // this tick.
        if (playerId != previousPlayerId || previousHealth < 0.0f) {
            previousPlayerId = playerId;
            previousHealth = health;
            return;
        }

        // Any decrease counts. Example: health going from 20 to 18 with a 5 s cooldown suppresses
        // popups until now + 5000 ms. The HUD is hidden even when no card is active.
        if (health < previousHealth) {
            AnkiCard activeCard = GalmeTroClient.HUD.currentCard();
            if (activeCard != null) {
                // Overwritten only when a card is showing, so an earlier interrupted card survives
                // damage taken while nothing is on screen.
                interruptedCard = activeCard;
                interruptedFlipped = GalmeTroClient.HUD.isFlipped();
                interruptedManual = CardScheduler.isManualMode();
            }
            GalmeTroClient.HUD.hideCard();

            int cooldownSeconds = Math.max(0, ModConfig.get().combatCooldownSeconds);
            suppressUntilMillis = System.currentTimeMillis() + cooldownSeconds * 1000L;
        } else if (interruptedCard != null
                && !interruptedManual
                && !isSuppressed()
                && !GalmeTroClient.HUD.hasActiveCard()
                && client.screen == null) {
            GalmeTroClient.HUD.showCard(interruptedCard, true, interruptedFlipped);
            clearInterruptedCard();
        }

        // The baseline follows health every tick, so damage after healing is measured from the
        // healed value.
        previousHealth = health;
    }

    private static void clearInterruptedCard() {
        interruptedCard = null;
        interruptedFlipped = false;
        interruptedManual = false;
    }

    private static void resetBaseline() {
        previousHealth = -1.0f;
        previousPlayerId = -1;
        suppressUntilMillis = 0L;
        clearInterruptedCard();
    }
}
