/*
 * Checks which [sound:...] file names AnkiAudioExtractor.audioFiles returns for a side text plus a
 * map of field name to content, in what order, and how each name is cleaned.
 */
package com.galmetro.client.media;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AnkiAudioExtractorTest {

    @Test
    void sideTagsFirstThenFieldsByPriority() {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("Sentence", "[sound:s.mp3]");
        fields.put("Meaning", "[sound:m.mp3]");
        fields.put("Word", "[sound:w.mp3]");
        // A sound tag in the side text wins, so none of the fields' audio is returned.
        assertEquals(List.of("side.mp3"), AnkiAudioExtractor.audioFiles("x [sound:side.mp3]", fields, true));
        // Word comes before Meaning although the map holds Meaning first, so order follows field
        // priority; with true, Sentence is left out here, yet the next case shows it is used when
        // it is the only field with audio.
        assertEquals(List.of("w.mp3", "m.mp3"), AnkiAudioExtractor.audioFiles("x", fields, true));
        assertEquals(List.of("w.mp3", "m.mp3", "s.mp3"), AnkiAudioExtractor.audioFiles("x", fields, false));
        assertEquals(List.of("s1.mp3"), AnkiAudioExtractor.audioFiles("x",
                Map.of("Sentence", "[sound:s1.mp3]", "Front", "no audio"), true));
    }

    @Test
    void namesAreCleaned() {
        // Tag case, spaces, the folder, %20, ?query, #fragment and &amp; are trimmed or decoded,
        // the second a b.mp3 is dropped as a repeat, and + and a lone % stay.
        assertEquals(List.of("a b.mp3", "R&B.wav", "a+b.mp3", "100%.mp3"), AnkiAudioExtractor.audioFiles(
                "[SOUND: dir/a%20b.mp3?v=2#t ][sound:R&amp;B.wav][sound:a b.mp3][sound:a+b.mp3][sound:100%.mp3]",
                Map.of(), true));
    }
}
