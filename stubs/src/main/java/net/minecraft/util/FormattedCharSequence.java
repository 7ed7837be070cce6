// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.util;

import net.minecraft.ChatFormatting;

import java.util.List;

/** One wrapped line: runs of text, each with its colour (null for the caller's colour). */
public record FormattedCharSequence(List<Run> runs) {

    public record Run(String text, ChatFormatting style) {}

    public String text() {
        StringBuilder out = new StringBuilder();
        runs.forEach(run -> out.append(run.text()));
        return out.toString();
    }
}
