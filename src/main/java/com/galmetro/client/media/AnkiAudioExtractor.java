/*
 * Finds the audio filenames an Anki card side should play by reading `[sound:...]` tags.
 * audioFiles scans the rendered card HTML first and scans the card's fields only when the HTML has
 * no tags. Fields with audio are ranked by name (word-like, then generic, then sentence-like), and
 * ties keep the map's iteration order. Each tag's text is reduced to a bare filename by decoding a
 * few HTML entities, cutting query and fragment parts, dropping any directory path and decoding
 * percent escapes. Filenames are deduplicated and keep the order they were first seen.
 */
package com.galmetro.client.media;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AnkiAudioExtractor {

    /**
     * Case-insensitive; group 1 runs to the first closing bracket, so a captured name can never
     * contain `]`.
     */
    private static final Pattern RE_SOUND = Pattern.compile("(?i)\\[sound:([^\\]]+)]");

    private AnkiAudioExtractor() {}

    static List<String> audioFiles(String html, Map<String, String> fields, boolean frontSide) {
        LinkedHashSet<String> audio = new LinkedHashSet<>();
        collectAudio(html, audio);
        // A single tag in the HTML is enough to skip field audio entirely; fields are a fallback,
        // not an addition.
        if (audio.isEmpty()) collectAudioFromFields(fields, audio, frontSide);
        return List.copyOf(audio);
    }

    private static void collectAudio(String text, LinkedHashSet<String> out) {
        if (text == null) return;
        Matcher m = RE_SOUND.matcher(text);
        while (m.find()) out.add(cleanMediaName(m.group(1)));
    }

    private static void collectAudioFromFields(Map<String, String> fields, LinkedHashSet<String> out, boolean frontSide) {
        if (fields == null || fields.isEmpty()) return;
        List<AudioField> audioFields = new ArrayList<>();
        int order = 0;
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            // A set per field collapses repeats inside one field; repeats across fields collapse
            // later in the shared output set.
            LinkedHashSet<String> filenames = new LinkedHashSet<>();
            collectAudio(entry.getValue(), filenames);
            if (!filenames.isEmpty()) {
                audioFields.add(new AudioField(
                    entry.getKey(),
                    List.copyOf(filenames),
                    audioPriority(entry.getKey()),
                    order));
            }
            // The counter advances for every field, including fields without audio, so it records
            // map position and breaks ties between equal priorities.
            order++;
        }
        audioFields.sort(Comparator
            .comparingInt(AudioField::priority)
            .thenComparingInt(AudioField::order));
        // The front plays only fields ranked below 10. If every audio field is sentence-like, it
        // plays just the first one after sorting. For example, with Sentence and Example fields
        // only, Sentence is chosen if it comes first in the map. The back plays every audio field
        // in sorted order.
        if (frontSide) {
            List<AudioField> primary = audioFields.stream()
                .filter(audioField -> audioField.priority() < 10)
                .toList();
            List<AudioField> source = primary.isEmpty()
                ? audioFields.stream().limit(1).toList()
                : primary;
            for (AudioField field : source) out.addAll(field.filenames());
        } else {
            for (AudioField field : audioFields) out.addAll(field.filenames());
        }
    }

    // Lower values play first: word-like fields 0, other fields 5, sentence-like fields 10.
    private static int audioPriority(String fieldName) {
        String name = fieldName == null ? "" : fieldName.toLowerCase();
        // The sentence check runs first, so a name like "Sentence Word" ranks 10, not 0.
        if (name.contains("sentence") || name.contains("example") || name.contains("context")) return 10;
        if (name.contains("word") || name.contains("vocab") || name.contains("term")
            || name.contains("expression") || name.contains("reading")
            || name.contains("pronunciation") || name.contains("front")) return 0;
        return 5;
    }

    /**
     * Worked example: "sub/a%20b.mp3?v=2" loses "?v=2" and "sub/", then decodes to "a b.mp3";
     * "a+b%zz.mp3" keeps both "+" and "%zz" as written.
     */
    private static String cleanMediaName(String raw) {
        String value = raw == null ? "" : decodeBasicEntities(raw).trim();
        int query = value.indexOf('?');
        if (query >= 0) value = value.substring(0, query);
        int hash = value.indexOf('#');
        if (hash >= 0) value = value.substring(0, hash);
        // Either separator counts, so "dir\a.mp3" and "dir/a.mp3" both become "a.mp3".
        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        if (slash >= 0) value = value.substring(slash + 1);
        // Only %XX escapes are decoded: a plus sign and a bare percent sign stay as written.
        return URLDecoder.decode(value.replace("+", "%2B").replaceAll("%(?![0-9a-fA-F]{2})", "%25"),
            StandardCharsets.UTF_8);
    }

    private static String decodeBasicEntities(String input) {
        // "&amp;" is replaced last so "&amp;lt;" ends as "&lt;" rather than being decoded twice
        // into "<".
        return input
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&#39;", "'")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&");
    }

    /**
     * priority comes from audioPriority; order is the field's index in the map's iteration.
     */
    private record AudioField(String name, List<String> filenames, int priority, int order) {}
}
