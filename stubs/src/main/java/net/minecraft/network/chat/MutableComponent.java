// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MutableComponent implements Component {
    /** %s, %N$s and %% as in the game's translations. */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting style;

    MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    /**
     * Replaces any earlier formatting, so withStyle(RED) then withStyle(BOLD) keeps only BOLD,
     * while the game merges the two into one style that has both.
     */
    public MutableComponent withStyle(ChatFormatting formatting) {
        this.style = formatting;
        return this;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public void visit(BiConsumer<String, ChatFormatting> sink, ChatFormatting inherited) {
        ChatFormatting own = style != null ? style : inherited;
        if (contents instanceof ComponentContents.Literal literal) {
            if (!literal.text().isEmpty()) sink.accept(literal.text(), own);
        } else if (contents instanceof ComponentContents.Translatable translatable) {
            visitTranslation(translatable, sink, own);
        }
        for (Component sibling : siblings) {
            sibling.visit(sink, own);
        }
    }

    private static void visitTranslation(ComponentContents.Translatable t, BiConsumer<String, ChatFormatting> sink,
            ChatFormatting own) {
        String pattern = Language.getInstance().getOrDefault(t.key());
        Matcher m = ARG.matcher(pattern);
        int last = 0;
        int next = 0;
        while (m.find()) {
            if (m.start() > last) sink.accept(pattern.substring(last, m.start()), own);
            last = m.end();
            if (m.group(2).equals("%")) {
                sink.accept("%", own);
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            Object arg = index >= 0 && index < t.args().length ? t.args()[index] : null;
            if (arg instanceof Component component) {
                component.visit(sink, own);
            } else if (arg != null) {
                sink.accept(String.valueOf(arg), own);
            }
        }
        if (last < pattern.length()) sink.accept(pattern.substring(last), own);
    }

    @Override
    public String toString() {
        return getString();
    }
}
