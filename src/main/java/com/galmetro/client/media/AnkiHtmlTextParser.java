/*
 * Turns card HTML into trimmed plain text and a matching chat component. First, regex passes
 * delete blocks that are never shown: head, script, style, noscript, comments and images. They
 * also replace sound and play markers with SPEAKER. A scan then walks the rest tag by tag. Text
 * between tags goes to TextBuilder, each rt reading is added as gray bracketed furigana, and
 * line-break and block-closing tags become newlines. TextBuilder keeps the plain string and a list
 * of styled runs side by side, and stops with an ellipsis once the character cap is reached.
 * combine joins a front and back result with a blank line under the same kind of cap.
 */
package com.galmetro.client.media;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Converts card HTML into compact plain text plus a matching styled component.
 *
 * <p>Readable line breaks are preserved and ruby/furigana readings are rendered in gray.</p>
 */
final class AnkiHtmlTextParser {
    /**
     * Replaces every sound reference and play marker, so the text still shows that audio was
     * present.
     */
    private static final String SPEAKER = "🔊";

    /**
     * The (?is) flags make matching case-insensitive and let the lazy body span lines, so a
     * multi-line block is cut out up to its first closing tag.
     */
    private static final Pattern RE_HEAD = Pattern.compile("(?is)<head\\b[^>]*>.*?</head>");
    private static final Pattern RE_STYLE = Pattern.compile("(?is)<style\\b[^>]*>.*?</style>");
    private static final Pattern RE_SCRIPT = Pattern.compile("(?is)<script\\b[^>]*>.*?</script>");
    private static final Pattern RE_NOSCRIPT = Pattern.compile("(?is)<noscript\\b[^>]*>.*?</noscript>");
    private static final Pattern RE_COMMENT = Pattern.compile("(?s)<!--.*?-->");
    private static final Pattern RE_IMG = Pattern.compile("(?is)<img\\b[^>]*>");
    private static final Pattern RE_SOUND = Pattern.compile("(?i)\\[sound:([^\\]]+)]");
    private static final Pattern RE_ANKI_PLAY = Pattern.compile("(?i)\\[anki:play:[^\\]]+]");
    private static final Pattern TAG_FRAGMENT = Pattern.compile("<[^>]+>");
    /**
     * Hex is limited to 8 digits and decimal to 10, so a longer number never matches and stays in
     * the text as written.
     */
    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(?:x([0-9a-fA-F]{1,8})|([0-9]{1,10}));");
    /**
     * Newlines are left out on purpose so that normalizeNewlines still sees them.
     */
    private static final Pattern WHITESPACE_RUN = Pattern.compile("[\\t\\x0B\\f\\r ]+");
    /**
     * Used by build to cut any run of three or more newlines down to one blank line.
     */
    private static final Pattern NEWLINE_RUN = Pattern.compile("\\n{3,}");

    private AnkiHtmlTextParser() {
    }

    /**
     * Null html is treated as empty; a cap below 1 becomes 1 inside TextBuilder.
     */
    static ParsedText parse(String html, int maxPlainChars) {
        String cleaned = html == null ? "" : html;
        // Blocks are removed before the tag scan, otherwise their inner script or CSS text would
        // be emitted as visible text.
        cleaned = RE_HEAD.matcher(cleaned).replaceAll("");
        cleaned = RE_SCRIPT.matcher(cleaned).replaceAll("");
        cleaned = RE_STYLE.matcher(cleaned).replaceAll("");
        cleaned = RE_NOSCRIPT.matcher(cleaned).replaceAll("");
        cleaned = RE_COMMENT.matcher(cleaned).replaceAll("");
        cleaned = RE_IMG.matcher(cleaned).replaceAll("");
        cleaned = RE_SOUND.matcher(cleaned).replaceAll(SPEAKER);
        cleaned = RE_ANKI_PLAY.matcher(cleaned).replaceAll(SPEAKER);

        TextBuilder builder = new TextBuilder(maxPlainChars);
        int index = 0;
        // Once the cap is hit, later input is never scanned.
        while (index < cleaned.length() && !builder.isCapped()) {
            int tagStart = cleaned.indexOf('<', index);
            if (tagStart < 0) {
                builder.appendText(cleaned.substring(index));
                break;
            }
            if (tagStart > index) {
                builder.appendText(cleaned.substring(index, tagStart));
            }

            int tagEnd = cleaned.indexOf('>', tagStart + 1);
            // A '<' with no closing '>' is kept as literal text up to the end.
            if (tagEnd < 0) {
                builder.appendText(cleaned.substring(tagStart));
                break;
            }

            String rawTag = cleaned.substring(tagStart + 1, tagEnd).trim();
            String lowerTag = rawTag.toLowerCase();
            // For a reading such as "漢<rt>かん</rt>", the tag is skipped up to "</rt>" and the
            // output becomes "漢[かん]" with the bracketed part gray. When "</rt>" is missing, the
            // tag is dropped like any other and the reading becomes ordinary text.
            if (lowerTag.startsWith("rt")) {
                int readingEnd = indexOfIgnoreCase(cleaned, "</rt>", tagEnd + 1);
                if (readingEnd >= 0) {
                    // Inner markup is removed and entities are decoded, so only the bare reading
                    // is shown.
                    String reading = plainTagStrip(cleaned.substring(tagEnd + 1, readingEnd));
                    if (!reading.isBlank()) {
                        builder.appendFurigana(reading);
                    }
                    index = readingEnd + "</rt>".length();
                    continue;
                }
            }

            // Only br/hr and the closing tags of div, p and li produce a newline; every other tag
            // disappears without output.
            if (isBreakTag(lowerTag)) {
                builder.appendText("\n");
            } else if (lowerTag.startsWith("/")) {
                String tagName = tagName(lowerTag.substring(1));
                if (tagName.equals("div") || tagName.equals("p") || tagName.equals("li")) {
                    builder.appendText("\n");
                }
            }
            index = tagEnd + 1;
        }

        return builder.build();
    }

    /**
     * A null side contributes empty text. The plain result is trimmed, but the component is not.
     */
    static ParsedText combine(ParsedText front, ParsedText back, int maxPlainChars) {
        String frontText = front == null ? "" : front.plainText();
        String backText = back == null ? "" : back.plainText();
        String plain = (frontText + "\n\n" + backText).trim();

        int maxChars = Math.max(1, maxPlainChars);
        // When over the cap, the gray styling is given up and a plain literal is returned. For
        // example, with a cap of 5 and "abc\n\ndef", the cut gives "abc\n\n", which strips to
        // "abc" and ends as "abc…".
        if (plain.length() > maxChars) {
            plain = plain.substring(0, maxChars).stripTrailing() + "…";
            return new ParsedText(plain, Component.literal(plain));
        }

        MutableComponent component = Component.empty();
        if (front != null) {
            component.append(front.component());
        }
        component.append(Component.literal("\n\n"));
        if (back != null) {
            component.append(back.component());
        }
        return new ParsedText(plain, component);
    }

    private static boolean isBreakTag(String loweredRawTag) {
        return loweredRawTag.startsWith("br") || loweredRawTag.startsWith("hr");
    }

    /**
     * Takes the leading letters and digits, so "div class=x" gives "div". When the first character
     * is not alphanumeric, the whole string is returned.
     */
    private static String tagName(String loweredRawTag) {
        int end = 0;
        while (end < loweredRawTag.length() && Character.isLetterOrDigit(loweredRawTag.charAt(end))) {
            end++;
        }
        return end == 0 ? loweredRawTag : loweredRawTag.substring(0, end);
    }

    private static String plainTagStrip(String value) {
        return decodeEntities(TAG_FRAGMENT.matcher(value).replaceAll("")).trim();
    }

    private static int indexOfIgnoreCase(String haystack, String needle, int fromIndex) {
        return haystack.toLowerCase().indexOf(needle.toLowerCase(), fromIndex);
    }

    /**
     * Numeric entities such as "&#x41;" to "A" are decoded first, then named ones, "&amp;" last,
     * so an escaped entity stays as text. Values that overflow int or are not valid code points
     * stay as written.
     */
    private static String decodeEntities(String input) {
        Matcher matcher = NUMERIC_ENTITY.matcher(input);
        StringBuilder out = new StringBuilder(input.length());
        int lastEnd = 0;
        while (matcher.find()) {
            out.append(input, lastEnd, matcher.start());
            lastEnd = matcher.end();
            try {
                int codePoint = matcher.group(1) != null
                        ? Integer.parseInt(matcher.group(1), 16)
                        : Integer.parseInt(matcher.group(2));
                // A decoded "&" is written as "&amp;", which the named pass turns back into "&".
                out.append(Character.isValidCodePoint(codePoint)
                        ? new String(Character.toChars(codePoint)).replace("&", "&amp;")
                        : matcher.group());
            } catch (NumberFormatException invalid) {
                out.append(matcher.group());
            }
        }
        out.append(input, lastEnd, input.length());
        return decodeBasicEntities(out.toString());
    }

    /**
     * "&amp;" is replaced last so that "&amp;lt;" ends as the text "&lt;" and not as "<".
     */
    private static String decodeBasicEntities(String input) {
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
     * plainText is the trimmed text; component holds the same characters, styled when build can
     * map them.
     */
    record ParsedText(String plainText, Component component) {
    }

    /**
     * Invariant: plain always equals the concatenation of runs' texts in order, and
     * styledComponentForTrimmedText depends on this to locate styles. lastWasNewline starts true,
     * so leading newlines and spaces are dropped.
     */
    private static final class TextBuilder {
        private final int maxChars;
        private final StringBuilder plain = new StringBuilder();
        private final List<TextRun> runs = new ArrayList<>();
        private boolean capped;
        private boolean lastWasNewline = true;

        private TextBuilder(int maxChars) {
            this.maxChars = Math.max(1, maxChars);
        }

        /**
         * Pipeline: decode entities, collapse horizontal whitespace to one space, drop Unicode
         * format characters, then normalize newlines. A chunk that ends up empty adds no run.
         */
        void appendText(String raw) {
            if (raw == null || raw.isEmpty() || capped) {
                return;
            }
            String decoded = decodeEntities(raw);
            decoded = WHITESPACE_RUN.matcher(decoded).replaceAll(" ");
            decoded = decoded.replaceAll("\\p{Cf}", "");
            decoded = normalizeNewlines(decoded);
            if (decoded.isEmpty()) {
                return;
            }
            appendDecoded(decoded, false);
        }

        /**
         * Readings bypass whitespace and newline normalization and are stored as gray runs.
         */
        void appendFurigana(String reading) {
            if (reading == null || reading.isBlank() || capped) {
                return;
            }
            appendDecoded("[" + reading + "]", true);
        }

        /**
         * Example: with maxChars 10 and 8 characters already stored, "hello" is cut to "he" and
         * then "…" is added. The ellipsis may therefore take plain one character past the cap.
         */
        private void appendDecoded(String decoded, boolean gray) {
            int remaining = maxChars - plain.length();
            if (remaining <= 0) {
                appendCappedSuffix();
                return;
            }

            String value = decoded.length() > remaining ? decoded.substring(0, remaining).stripTrailing() : decoded;
            plain.append(value);
            runs.add(new TextRun(value, gray));
            // Kept across calls so that the next chunk's normalizeNewlines knows whether output
            // already ends a line.
            lastWasNewline = value.endsWith("\n");
            if (decoded.length() > remaining) {
                appendCappedSuffix();
            }
        }

        /**
         * Removes '\r'. A '\n' is kept only when the previous chunk did not end in a newline and
         * this chunk's output does not already end in one, and trailing spaces are cut before it.
         * A space is dropped right after a newline.
         */
        private String normalizeNewlines(String decoded) {
            StringBuilder normalized = new StringBuilder(decoded.length());
            for (int i = 0; i < decoded.length(); i++) {
                char ch = decoded.charAt(i);
                if (ch == '\r') {
                    continue;
                }
                if (ch == '\n') {
                    if (!lastWasNewline && !endsWithNewline(normalized)) {
                        trimTrailingSpace(normalized);
                        normalized.append('\n');
                    }
                    continue;
                }
                if (ch == ' ' && ((lastWasNewline && normalized.isEmpty()) || endsWithNewline(normalized))) {
                    continue;
                }
                normalized.append(ch);
            }
            return normalized.toString();
        }

        private static boolean endsWithNewline(StringBuilder value) {
            return !value.isEmpty() && value.charAt(value.length() - 1) == '\n';
        }

        private static void trimTrailingSpace(StringBuilder value) {
            while (!value.isEmpty() && value.charAt(value.length() - 1) == ' ') {
                value.setLength(value.length() - 1);
            }
        }

        /**
         * Idempotent; setting capped stops both further appends and the parse loop.
         */
        private void appendCappedSuffix() {
            if (capped) {
                return;
            }
            plain.append("…");
            runs.add(new TextRun("…", false));
            capped = true;
        }

        boolean isCapped() {
            return capped;
        }

        /**
         * When the newline collapse changed nothing, the trimmed text can be mapped back onto the
         * runs and keeps its gray styling. Otherwise the offsets no longer line up and a plain
         * literal is returned.
         */
        ParsedText build() {
            String raw = plain.toString();
            String normalized = NEWLINE_RUN.matcher(raw).replaceAll("\n\n");
            String text = normalized.trim();
            Component styledText = normalized.equals(raw)
                    ? styledComponentForTrimmedText(raw, text)
                    : Component.literal(text);
            return new ParsedText(text, styledText);
        }

        private Component styledComponentForTrimmedText(String raw, String trimmed) {
            if (trimmed.isEmpty()) {
                return Component.empty();
            }
            // trimmed starts with a non-whitespace character of raw, so the first match is its
            // position after leading whitespace.
            int trimStart = raw.indexOf(trimmed);
            if (trimStart < 0) {
                return Component.literal(trimmed);
            }
            int trimEnd = trimStart + trimmed.length();

            MutableComponent out = Component.empty();
            int cursor = 0;
            // Each run covers [runStart, runEnd) in raw. Only its overlap with [trimStart,
            // trimEnd) is emitted, so a leading "\n" run is skipped entirely.
            for (TextRun run : runs) {
                int runStart = cursor;
                int runEnd = cursor + run.text().length();
                cursor = runEnd;
                int sliceStart = Math.max(runStart, trimStart);
                int sliceEnd = Math.min(runEnd, trimEnd);
                if (sliceStart >= sliceEnd) {
                    continue;
                }
                String value = run.text().substring(sliceStart - runStart, sliceEnd - runStart);
                out.append(run.gray() ? Component.literal(value).withStyle(ChatFormatting.GRAY) : Component.literal(value));
            }
            return out;
        }
    }

    /**
     * One appended piece of text and whether it is a gray furigana reading.
     */
    private record TextRun(String text, boolean gray) {
    }
}
