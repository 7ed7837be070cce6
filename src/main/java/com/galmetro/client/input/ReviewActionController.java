/*
 * Turns hotkey presses into AnkiConnect calls for manual card sessions, answers, card management
 * and undo, then updates the HUD and scheduler from the results. Each entry point first checks the
 * config and HUD state. It then claims its own pending flag with compareAndSet, so a repeated
 * press is dropped while its request runs. Results are handled back on the client thread through
 * client.execute before the HUD, scheduler or chat is touched. Answers in manual mode and suspend
 * or bury actions chain into a fetch of the next card, and a flag stays set until that fetch
 * finishes.
 */
package com.galmetro.client.input;

import com.galmetro.GalmeTro;
import com.galmetro.anki.AnkiCard;
import com.galmetro.client.GalmeTroClient;
import com.galmetro.client.scheduler.CardScheduler;
import com.galmetro.client.scheduler.DamageSuppressionTracker;
import com.galmetro.config.ModConfig;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Applies hotkey commands to AnkiConnect and keeps HUD/scheduler state in sync. */
final class ReviewActionController {

    /**
     * Each flag is set when its kind of request starts and cleared on the client thread once that
     * request and any follow-up fetch finish, so overlapping presses of the same kind are ignored.
     */
    private final AtomicBoolean fetchPending = new AtomicBoolean(false);
    private final AtomicBoolean answerPending = new AtomicBoolean(false);
    private final AtomicBoolean undoPending = new AtomicBoolean(false);
    private final AtomicBoolean managementPending = new AtomicBoolean(false);
    /**
     * Pushed only after a successful answer or management action, and read when undo starts. A
     * successful undo removes its card, so the next undo brings back the card before it.
     */
    private final ConcurrentLinkedDeque<AnkiCard> undoableCards = new ConcurrentLinkedDeque<>();

    void toggleManualCard(Minecraft client) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.enabled) {
            notify(client, Component.translatable("message.galmetro.disabled"));
            return;
        }

        // When the tracker reports that it resumed an interrupted manual card, the press is used
        // up and no toggle happens.
        if (DamageSuppressionTracker.resumeInterruptedManualCard()) {
            return;
        }

        // A press while a card is shown or manual mode is on ends the session instead of fetching
        // a card.
        if (GalmeTroClient.HUD.hasActiveCard() || CardScheduler.isManualMode()) {
            GalmeTroClient.HUD.hideCard();
            CardScheduler.exitManualMode();
            return;
        }

        if (!fetchPending.compareAndSet(false, true)) {
            return;
        }

        // Manual mode is entered before the deck check, so the empty-deck branch must exit it
        // again and clear fetchPending itself.
        CardScheduler.enterManualMode();
        String deck = selectedDeck(cfg);
        if (deck.isEmpty()) {
            fetchPending.set(false);
            CardScheduler.exitManualMode();
            notify(client, Component.translatable("message.galmetro.no_study_deck"));
            return;
        }

        GalmeTroClient.ANKI_CLIENT
                .currentOrNextCardWithSource(deck)
                .whenComplete((result, throwable) -> client.execute(() -> {
                    try {
                        if (throwable != null) {
                            handleFetchFailure(client, "GalmeTro: failed to fetch card", throwable);
                            return;
                        }
                        // A null result counts as no card, so showFetchedCardOrExit ends manual
                        // mode and reports that no cards are due.
                        Optional<AnkiCard> opt = (result == null) ? Optional.empty() : result.card();
                        showFetchedCardOrExit(client, opt, deck, false);
                    } finally {
                        fetchPending.set(false);
                    }
                }));
    }

    void answer(Minecraft client, int ease) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.enabled) {
            notify(client, Component.translatable("message.galmetro.disabled"));
            return;
        }

        AnkiCard card = GalmeTroClient.HUD.currentCard();
        // Answers apply only once the card's back is shown; on the question side the key does
        // nothing.
        if (card == null || !GalmeTroClient.HUD.isFlipped()) {
            return;
        }

        if (!answerPending.compareAndSet(false, true)) {
            return;
        }

        // Each early return clears answerPending itself instead of using a finally block. This is
        // because the manual-mode branch hands the flag to fetchNextAfterAnswer, which clears it
        // only after the next card arrives.
        GalmeTroClient.ANKI_CLIENT.answerVisibleCard(card.cardId(), ease).whenComplete((answered, throwable) -> client.execute(() -> {
            if (throwable != null) {
                GalmeTro.LOGGER.warn("GalmeTro: failed to answer card", throwable);
                notify(client, Component.translatable("message.galmetro.answer_failed"));
                answerPending.set(false);
                return;
            }
            // A false or null reply is reported as a failure, the same way an exception is.
            if (!Boolean.TRUE.equals(answered)) {
                notify(client, Component.translatable("message.galmetro.answer_failed"));
                answerPending.set(false);
                return;
            }

            undoableCards.push(card);
            GalmeTroClient.HUD.hideCard();
            // In manual mode the next card is fetched at once. Otherwise the HUD stays empty and
            // the scheduler timer restarts for the next automatic card.
            if (CardScheduler.isManualMode()) {
                fetchNextAfterAnswer(client, cfg);
            } else {
                CardScheduler.resetTimer();
                answerPending.set(false);
            }
        }));
    }

    void manage(Minecraft client, ManagementAction action) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.enabled) {
            notify(client, Component.translatable("message.galmetro.disabled"));
            return;
        }

        AnkiCard card = GalmeTroClient.HUD.currentCard();
        if (card == null) {
            return;
        }
        // Suspend and bury need the back side to be shown, while flag works on either side.
        if ((action == ManagementAction.SUSPEND || action == ManagementAction.BURY) && !GalmeTroClient.HUD.isFlipped()) {
            notify(client, Component.translatable("message.galmetro.management_requires_flip"));
            return;
        }

        if (!managementPending.compareAndSet(false, true)) {
            return;
        }

        // Flag always sets flag value 1 on the card.
        CompletableFuture<Boolean> actionFuture = switch (action) {
            case SUSPEND -> GalmeTroClient.ANKI_CLIENT.suspendCard(card.cardId());
            case BURY -> GalmeTroClient.ANKI_CLIENT.buryCard(card.cardId());
            case FLAG -> GalmeTroClient.ANKI_CLIENT.setCardFlag(card.cardId(), 1);
        };

        actionFuture.whenComplete((succeeded, throwable) -> client.execute(() -> {
            try {
                if (throwable != null) {
                    GalmeTro.LOGGER.warn("GalmeTro: failed card management action {}", action, throwable);
                    notify(client, managementFailureMessage(action));
                    return;
                }
                if (!Boolean.TRUE.equals(succeeded)) {
                    notify(client, managementFailureMessage(action));
                    return;
                }

                notify(client, managementSuccessMessage(action));
                undoableCards.push(card);

                // A flagged card stays in the HUD, so no next card is fetched, but it is still
                // pushed for undo.
                if (action == ManagementAction.FLAG) {
                    return;
                }

                GalmeTroClient.HUD.hideCard();
                // Setting fetchPending makes a toggle press during the follow-up fetch get
                // dropped; fetchNextAfterManagement clears it on every outcome.
                fetchPending.set(true);
                fetchNextAfterManagement(client, cfg);
            } finally {
                // managementPending is cleared as soon as the result is handled, even while the
                // follow-up fetch is still running.
                managementPending.set(false);
            }
        }));
    }

    /** Undoes the last Anki action and shows the last answered or managed card in the HUD again. */
    void undo(Minecraft client) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.enabled) {
            notify(client, Component.translatable("message.galmetro.disabled"));
            return;
        }
        if (!undoPending.compareAndSet(false, true)) {
            return;
        }

        // The card is peeked rather than removed when undo starts, so a failed guiUndo leaves it
        // on the stack for a later attempt.
        AnkiCard undoCard = undoableCards.peek();
        GalmeTroClient.ANKI_CLIENT.guiUndo().whenComplete((undone, throwable) -> client.execute(() -> {
            try {
                if (throwable != null) {
                    GalmeTro.LOGGER.warn("GalmeTro: failed to undo previous answer", throwable);
                    notify(client, Component.translatable("message.galmetro.undo_failed"));
                    return;
                }
                // With an empty stack undoCard is null, and the press is reported as failed even
                // if Anki's own undo succeeded.
                if (!Boolean.TRUE.equals(undone) || undoCard == null) {
                    notify(client, Component.translatable("message.galmetro.undo_failed"));
                    return;
                }
                undoableCards.remove(undoCard);
                // Showing the restored card forces manual mode, so answering it goes on to fetch a
                // following card.
                if (!CardScheduler.isManualMode()) {
                    CardScheduler.enterManualMode();
                }
                GalmeTroClient.HUD.showCard(undoCard);
                // This check only logs a mismatch; the HUD keeps showing undoCard either way.
                GalmeTroClient.ANKI_CLIENT.currentReviewerCard().thenAccept(current -> client.execute(() -> {
                    if (current.isEmpty() || current.get().cardId() != undoCard.cardId()) {
                        GalmeTro.LOGGER.info("GalmeTro: undo restored last answered card in HUD; Anki reviewer current card is not yet matching.");
                    }
                }));
            } finally {
                undoPending.set(false);
            }
        }));
    }

    /**
     * The session ends if the deck setting is blank. Otherwise it uses the same current-or-next
     * lookup as the manual toggle.
     */
    private void fetchNextAfterAnswer(Minecraft client, ModConfig cfg) {
        String deck = selectedDeck(cfg);
        if (deck.isEmpty()) {
            notify(client, Component.translatable("message.galmetro.no_study_deck"));
            CardScheduler.exitManualMode();
            answerPending.set(false);
            return;
        }

        GalmeTroClient.ANKI_CLIENT
                .currentOrNextCardWithSource(deck)
                .whenComplete((result, throwable) -> client.execute(() -> {
                    try {
                        if (throwable != null) {
                            handleFetchFailure(client, "GalmeTro: failed to fetch next card", throwable);
                            return;
                        }
                        Optional<AnkiCard> opt = (result == null) ? Optional.empty() : result.card();
                        showFetchedCardOrExit(client, opt, deck, false);
                    } finally {
                        answerPending.set(false);
                    }
                }));
    }

    /**
     * Uses nextDueCard instead of the current-or-next lookup. It passes true so that an empty
     * result also restarts the scheduler timer.
     */
    private void fetchNextAfterManagement(Minecraft client, ModConfig cfg) {
        String deck = selectedDeck(cfg);
        if (deck.isEmpty()) {
            notify(client, Component.translatable("message.galmetro.no_study_deck"));
            CardScheduler.exitManualMode();
            fetchPending.set(false);
            return;
        }

        GalmeTroClient.ANKI_CLIENT.nextDueCard(deck).whenComplete((optionalCard, throwable) -> client.execute(() -> {
            try {
                if (throwable != null) {
                    handleFetchFailure(client, "GalmeTro: failed to fetch next card after management action", throwable);
                    return;
                }
                Optional<AnkiCard> opt = (optionalCard == null) ? Optional.empty() : optionalCard;
                showFetchedCardOrExit(client, opt, deck, true);
            } finally {
                fetchPending.set(false);
            }
        }));
    }

    /**
     * A null deck name and a name of only spaces both come back as the empty string, which every
     * caller treats as no deck chosen.
     */
    private static String selectedDeck(ModConfig cfg) {
        return (cfg.selectedDeck == null) ? "" : cfg.selectedDeck.trim();
    }

    /**
     * Any fetch failure ends manual mode, so the session does not stay open without a card.
     */
    private static void handleFetchFailure(Minecraft client, String logMessage, Throwable throwable) {
        GalmeTro.LOGGER.warn(logMessage, throwable);
        CardScheduler.exitManualMode();
        notify(client, Component.translatable("message.galmetro.fetch_failed"));
    }

    /**
     * A present card is shown without changing the scheduler. An empty one ends manual mode and
     * reports the deck name in the chat message.
     */
    private static void showFetchedCardOrExit(Minecraft client, Optional<AnkiCard> card, String deck, boolean resetTimerWhenEmpty) {
        if (card.isPresent()) {
            GalmeTroClient.HUD.showCard(card.get());
            return;
        }

        CardScheduler.exitManualMode();
        if (resetTimerWhenEmpty) {
            CardScheduler.resetTimer();
        }
        notify(client, Component.translatable("message.galmetro.no_due_cards", deck));
    }

    private static Component managementSuccessMessage(ManagementAction action) {
        return switch (action) {
            case SUSPEND -> Component.translatable("message.galmetro.suspend_done");
            case BURY -> Component.translatable("message.galmetro.bury_done");
            case FLAG -> Component.translatable("message.galmetro.flag_done");
        };
    }

    private static Component managementFailureMessage(ManagementAction action) {
        return switch (action) {
            case SUSPEND -> Component.translatable("message.galmetro.suspend_failed");
            case BURY -> Component.translatable("message.galmetro.bury_failed");
            case FLAG -> Component.translatable("message.galmetro.flag_failed");
        };
    }

    /**
     * Without a player the chat cannot be used, so the message text goes to the log instead.
     */
    private static void notify(Minecraft client, Component msg) {
        if (client.player != null) {
            client.gui.getChat().addClientSystemMessage(msg);
        } else {
            GalmeTro.LOGGER.info("(no player context) {}", msg.getContents());
        }
    }
}
