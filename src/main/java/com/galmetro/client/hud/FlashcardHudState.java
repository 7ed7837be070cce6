/*
 * Holds the displayed card, its parsed front and back content, and whether the back is showing.
 * The fields are volatile, so each read on any thread sees the latest write. showCard replaces
 * everything and hideCard clears it all; both stop any audio still playing, and showCard, flip and
 * replayVisibleAudio can start audio through AnkiAudioPlayer.
 */
package com.galmetro.client.hud;

import com.galmetro.anki.AnkiCard;
import com.galmetro.client.media.AnkiAudioPlayer;
import com.galmetro.client.media.AnkiCardContent;
import com.galmetro.config.ModConfig;

final class FlashcardHudState {
    private volatile AnkiCard currentCard = null;
    private volatile AnkiCardContent frontContent = null;
    private volatile AnkiCardContent backContent = null;
    private volatile boolean flipped = false;

    void showCard(final AnkiCard card, final boolean autoplayAudio, final boolean flipped) {
        // Stops the previous card's audio before the fields change, so it does not play over the
        // new card.
        AnkiAudioPlayer.stopActivePlayback();
        currentCard = card;
        frontContent = AnkiCardContent.front(card);
        backContent = AnkiCardContent.back(card);
        this.flipped = flipped;
        // Plays the side chosen by flipped: true plays the back audio, false plays the front
        // audio, and only when the config allows autoplay.
        if (autoplayAudio && ModConfig.get().autoplayCardAudio) AnkiAudioPlayer.playAll(visibleContent().audioFiles());
    }

    void flip() {
        // Flipping goes one way only; a second flip does nothing, so autoplay of the back runs at
        // most once per shown card.
        if (currentCard == null || flipped) return;
        flipped = true;
        final AnkiCardContent content = backContent;
        if (content != null && ModConfig.get().autoplayCardAudio) AnkiAudioPlayer.playAll(content.audioFiles());
    }

    void replayVisibleAudio() {
        final AnkiCardContent content = visibleContent();
        // Does nothing when no card is shown.
        if (currentCard == null || content == null) return;
        AnkiAudioPlayer.playAll(content.audioFiles());
    }

    void hideCard() {
        AnkiAudioPlayer.stopActivePlayback();
        currentCard = null;
        frontContent = null;
        backContent = null;
        flipped = false;
    }

    boolean hasActiveCard() { return currentCard != null; }
    AnkiCard currentCard() { return currentCard; }
    AnkiCardContent frontContent() { return frontContent; }
    AnkiCardContent backContent() { return backContent; }
    boolean isFlipped() { return flipped; }

    private AnkiCardContent visibleContent() { return flipped ? backContent : frontContent; }
}
