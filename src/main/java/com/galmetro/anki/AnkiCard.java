package com.galmetro.anki;

import java.util.List;
import java.util.Map;

/**
 * Immutable value object representing an Anki card, as returned by AnkiConnect.
 *
 * @param cardId Anki's internal card id (used for AnkiConnect calls)
 * @param front  front side content
 * @param back   back side content
 * @param deckName origin deck
 * @param fields  AnkiConnect note {@code fields} by field name
 * @param answerButtons AnkiConnect {@code buttons}; Anki ease ids
 * @param nextReviews AnkiConnect {@code nextReviews}; rendered interval labels in button order
 */
public record AnkiCard(
        long cardId,
        String front,
        String back,
        String deckName,
        Map<String, String> fields,
        List<Integer> answerButtons,
        List<String> nextReviews
) {
    /** Convenience constructor — no field map. */
    public AnkiCard(long cardId, String front, String back, String deckName) {
        this(cardId, front, back, deckName, Map.of(), List.of(), List.of());
    }

    /** Convenience constructor — no answer buttons or interval labels. */
    public AnkiCard(long cardId, String front, String back, String deckName, Map<String, String> fields) {
        // The given map is stored as passed, with no copy or unmodifiable wrapper, so later
        // changes by the caller show through.
        this(cardId, front, back, deckName, fields, List.of(), List.of());
    }
}
