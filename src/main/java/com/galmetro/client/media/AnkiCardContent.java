/*
 * Turns one side of an Anki card into plain text, a styled Component and the audio files to play.
 * The four factories differ only in side and in the plain-text limit: 2500 characters for normal
 * views and 50,000 for full views. parse takes audio from AnkiAudioExtractor and text from
 * AnkiHtmlTextParser. On the front, when the fields hold both a word-like and a sentence-like
 * value that are non-blank, those two values are parsed separately and combined in place of the
 * front HTML.
 */
package com.galmetro.client.media;

import com.galmetro.anki.AnkiCard;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;

public record AnkiCardContent(String text, Component styledText, List<String> audioFiles) {

    private static final int MAX_PLAIN_CHARS = 2500;
    private static final int MAX_FULL_PLAIN_CHARS = 50_000;

    public static AnkiCardContent front(AnkiCard card) {
        return parse(card.front(), card.fields(), Side.FRONT, MAX_PLAIN_CHARS);
    }

    public static AnkiCardContent back(AnkiCard card) {
        return parse(card.back(), card.fields(), Side.BACK, MAX_PLAIN_CHARS);
    }

    public static AnkiCardContent fullFront(AnkiCard card) {
        return parse(card.front(), card.fields(), Side.FRONT, MAX_FULL_PLAIN_CHARS);
    }

    public static AnkiCardContent fullBack(AnkiCard card) {
        return parse(card.back(), card.fields(), Side.BACK, MAX_FULL_PLAIN_CHARS);
    }

    private enum Side { FRONT, BACK }

    private static AnkiCardContent parse(String html, Map<String, String> fields, Side side, int maxPlainChars) {
        String s = html == null ? "" : html;
        // The front flag makes the extractor's field fallback prefer word-like audio.
        List<String> audio = AnkiAudioExtractor.audioFiles(s, fields, side == Side.FRONT);
        Optional<AnkiHtmlTextParser.ParsedText> fieldSeparated = fieldSeparatedFront(fields, side, maxPlainChars);
        // orElseGet parses the side HTML only when the field-based front is not used.
        AnkiHtmlTextParser.ParsedText parsed = fieldSeparated.orElseGet(() -> AnkiHtmlTextParser.parse(s, maxPlainChars));
        return new AnkiCardContent(parsed.plainText(), parsed.component(), audio);
    }

    // On the front, shows the word field and the sentence field together when both are present.
    private static Optional<AnkiHtmlTextParser.ParsedText> fieldSeparatedFront(
        Map<String, String> fields,
        Side side,
        int maxPlainChars
    ) {
        if (side != Side.FRONT || fields == null || fields.isEmpty()) return Optional.empty();
        String primary = firstFieldValue(fields, "word", "vocab", "term", "expression");
        String sentence = firstFieldValue(fields, "sentence", "example", "context");
        if (primary.isBlank() || sentence.isBlank()) return Optional.empty();
        return Optional.of(AnkiHtmlTextParser.combine(
            AnkiHtmlTextParser.parse(primary, maxPlainChars),
            AnkiHtmlTextParser.parse(sentence, maxPlainChars),
            maxPlainChars));
    }

    /**
     * Compares lowercase keys by substring. The first entry in map order whose key contains any
     * needle wins, so field order matters more than needle order. A key such as "Word Context"
     * matches both lookups, so one field can fill both parts. A null value gives "".
     */
    private static String firstFieldValue(Map<String, String> fields, String... needles) {
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            String key = entry.getKey() == null ? "" : entry.getKey().toLowerCase();
            for (String needle : needles) {
                if (key.contains(needle)) return entry.getValue() == null ? "" : entry.getValue();
            }
        }
        return "";
    }
}
