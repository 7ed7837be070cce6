/*
 * Drives timed automatic card popups from the end-of-client-tick event, which register must hook.
 * nextDueMillis holds the deadline, and 0 means unset and is filled in on the next check. While a
 * screen or an active card is showing, each tick's elapsed time is added to the deadline, so the
 * countdown pauses. When the deadline passes and nothing suppresses a popup, FETCH_PENDING allows
 * only one asynchronous fetch from the selected deck at a time. Its completion runs on the client
 * thread, shows the card, and restarts the timer. Manual mode blocks automatic popups, and leaving
 * it starts a fresh interval.
 */
package com.galmetro.client.scheduler;

import com.galmetro.GalmeTro;
import com.galmetro.anki.AnkiCard;
import com.galmetro.client.GalmeTroClient;
import com.galmetro.config.ModConfig;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

public final class CardScheduler {
    /**
     * Set while a fetch is in flight, so later due ticks do not start a second one.
     */
    private static final AtomicBoolean FETCH_PENDING = new AtomicBoolean(false);
    private static volatile long nextDueMillis = 0L;
    /**
     * Time of the previous tick, used to measure paused time; 0 while popups are disabled.
     */
    private static volatile long lastTickMillis = 0L;
    private static volatile boolean manualMode = false;

    private CardScheduler() {
    }

    public static void register() {
        resetTimer();
        ClientTickEvents.END_CLIENT_TICK.register(CardScheduler::onEndClientTick);
    }

    public static void resetTimer() {
        nextDueMillis = System.currentTimeMillis() + intervalMillis();
    }

    public static void enterManualMode() {
        manualMode = true;
    }

    public static void exitManualMode() {
        manualMode = false;
        resetTimer();
    }

    public static boolean isManualMode() {
        return manualMode;
    }

    /**
     * Call this when the popup interval setting changes.
     *
     * <p>In manual mode the timer is left alone; it restarts when manual mode is exited.</p>
     */
    public static void onIntervalConfigChanged() {
        if (!manualMode) {
            resetTimer();
        }
    }

    /**
     * Returns -1 when automatic popups cannot fire, otherwise the remaining time clamped at 0. It
     * may also initialize an unset deadline.
     */
    public static long millisUntilNextCard() {
        ModConfig cfg = ModConfig.get();
        if (manualMode || !cfg.enabled || cfg.autoPopupIntervalSeconds <= 0) {
            return -1L;
        }
        if (nextDueMillis <= 0L) {
            resetTimer();
        }
        return Math.max(0L, nextDueMillis - System.currentTimeMillis());
    }

    private static void onEndClientTick(Minecraft client) {
        // Runs before the enabled check, so the tick timestamp is always recorded before any early
        // return.
        pauseTimerWhileScreenOpen(client);

        ModConfig cfg = ModConfig.get();
        if (!cfg.enabled || cfg.autoPopupIntervalSeconds <= 0) {
            // Clearing both values makes re-enabling start a full new interval instead of firing
            // at once.
            nextDueMillis = 0L;
            lastTickMillis = 0L;
            return;
        }

        if (manualMode) {
            return;
        }

        if (nextDueMillis <= 0L) {
            resetTimer();
        }

        if (System.currentTimeMillis() < nextDueMillis) {
            return;
        }

        // The deadline stays in the past, so the popup appears on the first tick where no
        // condition blocks it.
        if (shouldSuppressAutoPopup(client)) {
            return;
        }

        String deck = cfg.selectedDeck == null ? "" : cfg.selectedDeck.trim();
        if (deck.isEmpty()) {
            return;
        }

        if (!FETCH_PENDING.compareAndSet(false, true)) {
            return;
        }

        GalmeTroClient.ANKI_CLIENT.currentOrNextCardWithSource(deck)
                .whenComplete((result, throwable) -> client.execute(() -> {
                    try {
                        if (throwable != null) {
                            GalmeTro.LOGGER.warn("GalmeTro: automatic card fetch failed", throwable);
                            return;
                        }
                        Optional<AnkiCard> opt = result == null ? Optional.empty() : result.card();
                        if (opt == null || opt.isEmpty()) {
                            GalmeTro.LOGGER.info("GalmeTro: automatic card fetch found no due cards in '{}'", deck);
                            return;
                        }
                        GalmeTroClient.HUD.showCard(opt.get());
                    } finally {
                        resetTimer();
                        FETCH_PENDING.set(false);
                    }
                }));
    }

    private static boolean shouldSuppressAutoPopup(Minecraft client) {
        return client.player == null ||
                client.level == null ||
                !client.player.isAlive() ||
                client.screen != null ||
                GalmeTroClient.HUD.hasActiveCard() ||
                manualMode ||
                DamageSuppressionTracker.isSuppressed();
    }

    /**
     * Example: the previous tick at 1000 ms and this one at 1050 ms with a screen open push the
     * deadline 50 ms later. Gaps of 10 s or more, or non-positive gaps, are ignored.
     */
    private static void pauseTimerWhileScreenOpen(Minecraft client) {
        long now = System.currentTimeMillis();
        long previous = lastTickMillis;
        lastTickMillis = now;

        // The first tick after a reset only records the time.
        if (previous <= 0L || nextDueMillis <= 0L || client == null) {
            return;
        }
        if (client.screen == null && !GalmeTroClient.HUD.hasActiveCard()) {
            return;
        }

        long elapsed = now - previous;
        if (elapsed > 0L && elapsed < 10_000L) {
            nextDueMillis += elapsed;
        }
    }

    /**
     * Negative settings count as 0; seconds are converted to milliseconds.
     */
    private static long intervalMillis() {
        return Math.max(0, ModConfig.get().autoPopupIntervalSeconds) * 1000L;
    }
}
