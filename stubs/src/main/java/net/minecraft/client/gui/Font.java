// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.client.gui;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;

/** A monospaced font: 9 px lines, 6 px a character. */
public final class Font {
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /**
     * Wraps at line breaks and, where a line is wider than maxWidth, at the last space that fits
     * (or mid-word when none does). Each run keeps its colour.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<int[]> chars = new ArrayList<>();
        List<ChatFormatting> styles = new ArrayList<>();
        text.visit((run, style) -> run.codePoints().forEach(cp -> {
            chars.add(new int[] {cp});
            styles.add(style);
        }), null);

        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start <= chars.size()) {
            int end = start;
            while (end < chars.size() && chars.get(end)[0] != '\n' && end - start < perLine) end++;
            int next = end;
            if (end < chars.size() && chars.get(end)[0] == '\n') {
                next = end + 1;
            } else if (end < chars.size()) {
                int space = end;
                while (space > start && chars.get(space)[0] != ' ') space--;
                if (space > start) {
                    end = space;
                    next = space + 1;
                }
            } else {
                next = chars.size() + 1;
            }
            lines.add(line(chars, styles, start, end));
            start = next;
        }
        return lines;
    }

    private static FormattedCharSequence line(List<int[]> chars, List<ChatFormatting> styles, int from, int to) {
        List<FormattedCharSequence.Run> runs = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (i > from && styles.get(i) != styles.get(i - 1)) {
                runs.add(new FormattedCharSequence.Run(run.toString(), styles.get(i - 1)));
                run.setLength(0);
            }
            run.appendCodePoint(chars.get(i)[0]);
        }
        if (!run.isEmpty()) runs.add(new FormattedCharSequence.Run(run.toString(), styles.get(to - 1)));
        return new FormattedCharSequence(runs);
    }
}
