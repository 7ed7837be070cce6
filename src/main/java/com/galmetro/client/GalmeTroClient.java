/*
 * Client entry point and shared hub. At startup it hides any leftover refresh toast on each world
 * join, asks AnkiConnect for deck names in the background and caches them, puts the flashcard HUD
 * before chat, then registers the damage tracker, the card scheduler and the keybinds. Other code
 * reaches the single Anki client and HUD renderer through its static fields and reads the
 * deck-name cache here. Refresh toasts share one slot: each new one replaces the last and is
 * hidden after a clamped delay by a daemon scheduler thread.
 */
package com.galmetro.client;

import com.galmetro.GalmeTro;
import com.galmetro.anki.AnkiConnectClient;
import com.galmetro.client.hud.FlashcardHudRenderer;
import com.galmetro.client.input.ForceCardKeybind;
import com.galmetro.client.scheduler.CardScheduler;
import com.galmetro.client.scheduler.DamageSuppressionTracker;
import com.galmetro.config.ModConfig;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class GalmeTroClient implements ClientModInitializer {

    public static final AnkiConnectClient ANKI_CLIENT = new AnkiConnectClient();

    public static final FlashcardHudRenderer HUD = new FlashcardHudRenderer();

    /**
     * Fixed toast id so every deck refresh toast lands in the same slot; forceHide followed by
     * addToast with this id replaces the old toast instead of stacking another.
     */
    public static final SystemToast.SystemToastId DECK_REFRESH_TOAST_SLOT =
            new SystemToast.SystemToastId(3_919_414_298_666_257L);

    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("galmetro", "flashcard_hud");
    private static final long DECK_REFRESH_TOAST_MS = 4400L;

    /**
     * Guards pendingDeckToastHide so that only the most recently scheduled hide stays live.
     */
    private static final Object DECK_TOAST_HIDE_LOCK = new Object();
    /**
     * One daemon thread runs the delayed hide tasks, so this thread does not keep the JVM alive at
     * exit.
     */
    private static final ScheduledExecutorService DECK_TOAST_HIDE_SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                final Thread th = new Thread(r, "galmetro-deck-toast-hide");
                th.setDaemon(true);
                return th;
            });
    /**
     * Hide task of the latest toast; replaced on each call and only touched under
     * DECK_TOAST_HIDE_LOCK.
     */
    private static ScheduledFuture<?> pendingDeckToastHide;

    /**
     * Immutable list replaced as a whole; volatile lets reads on any thread see the newest
     * complete list.
     */
    private static volatile List<String> cachedDeckNames = List.of();

    public static List<String> cachedDeckNames() {
        return cachedDeckNames;
    }

    public static void cacheDeckNames(final List<String> decks) {
        // A null list becomes empty, and List.copyOf takes a snapshot that later changes to the
        // caller's list do not affect; it throws if any element is null.
        cachedDeckNames = decks == null ? List.of() : List.copyOf(decks);
    }

    public static void showDeckRefreshToast(final Component title, final Component subtitle) {
        showDeckRefreshToast(title, subtitle, DECK_REFRESH_TOAST_MS);
    }

    public static void showDeckRefreshToast(final Component title, final Component subtitle, final long visibleMs) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        // Clamps the visible time to 250 to 60000 ms; for example 100 becomes 250 and 90000
        // becomes 60000.
        final long ms = visibleMs <= 250L ? 250L : visibleMs > 60_000L ? 60_000L : visibleMs;
        synchronized (DECK_TOAST_HIDE_LOCK) {
            // Cancels the earlier hide so it cannot remove this new toast early; false means a
            // hide that is already running is not interrupted.
            if (pendingDeckToastHide != null && !pendingDeckToastHide.isDone()) {
                pendingDeckToastHide.cancel(false);
            }
            // The toast manager is only touched on the client thread, so the swap is queued
            // through execute.
            mc.execute(() -> {
                final var tm = mc.getToastManager();
                SystemToast.forceHide(tm, DECK_REFRESH_TOAST_SLOT);
                tm.addToast(new SystemToast(DECK_REFRESH_TOAST_SLOT, title, subtitle));
            });
            // Runs on the scheduler thread and hands the hide back to the client thread.
            pendingDeckToastHide = DECK_TOAST_HIDE_SCHEDULER.schedule(() -> {
                final Minecraft later = Minecraft.getInstance();
                if (later != null) {
                    later.execute(() -> SystemToast.forceHide(later.getToastManager(), DECK_REFRESH_TOAST_SLOT));
                }
            }, ms, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onInitializeClient() {
        // Hide any leftover deck refresh toast when joining a world.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(
                () -> SystemToast.forceHide(client.getToastManager(), DECK_REFRESH_TOAST_SLOT)));

        // Fetch deck names on startup to verify the AnkiConnect connection
        ANKI_CLIENT.deckNames().thenAccept(decks -> {
            // An empty result is read as no connection, and the cache keeps its earlier contents.
            if (decks.isEmpty()) {
                GalmeTro.LOGGER.warn("GalmeTro: no decks found (Anki not running or no decks?)");
            } else {
                cacheDeckNames(decks);
                GalmeTro.LOGGER.info("GalmeTro: connected. Decks: {}", decks);
                GalmeTro.LOGGER.info("GalmeTro: selected deck = '{}'", ModConfig.get().selectedDeck);
            }
        });

        // Register the HUD element, attached before the chat layer
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, HUD_ID, HUD);

        DamageSuppressionTracker.register();
        CardScheduler.register();
        ForceCardKeybind.register();
    }
}
