/*
 * Builds the answer-button labels shown under a flipped card. Only eases 1 to 4 whose answer key
 * is bound get a label. Each label holds the bracketed key and the ease name, plus the card's
 * next-review interval for that ease when it has one.
 */
package com.galmetro.client.hud;

import com.galmetro.anki.AnkiCard;
import com.galmetro.client.input.ForceCardKeybind;

import java.util.ArrayList;
import java.util.List;

final class AnswerRowFormatter {
    private static final String[] EASE_NAMES = {"Again", "Hard", "Good", "Easy"};

    private AnswerRowFormatter() {}

    static List<AnswerLabel> labels(final AnkiCard card) {
        final List<AnswerLabel> labels = new ArrayList<>();
        for (int ease = 1; ease <= 4; ease++) {
            if (!ForceCardKeybind.isAnswerKeyBound(ease)) continue;
            final String label = ForceCardKeybind.answerKeyBracket(ease) + " " + EASE_NAMES[ease - 1];
            final String interval = intervalForEase(card, ease);
            labels.add(new AnswerLabel(ease, interval == null || interval.isBlank() ? label : label + " " + interval));
        }
        return labels;
    }

    private static String intervalForEase(final AnkiCard card, final int ease) {
        if (card == null || card.answerButtons().isEmpty() || card.nextReviews().isEmpty()) return null;
        // answerButtons and nextReviews are parallel lists matched by index, and the loop stops at
        // the shorter one; with buttons [1,3] and reviews ["1m","4d"], ease 3 gets "4d" and ease 2
        // gets none.
        for (int i = 0; i < card.answerButtons().size() && i < card.nextReviews().size(); i++) {
            if (card.answerButtons().get(i) == ease) {
                return cleanIntervalLabel(card.nextReviews().get(i));
            }
        }
        return null;
    }

    private static String cleanIntervalLabel(final String value) {
        if (value == null) return "";
        // Removes Unicode format characters, turns no-break spaces into normal spaces and trims; a
        // blank result makes the label drop its interval.
        return value.replaceAll("\\p{Cf}", "").replace('\u00a0', ' ').trim();
    }

    record AnswerLabel(int ease, String text) {}
}
