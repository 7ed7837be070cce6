// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.function.BiConsumer;

/** A piece of chat/GUI text: contents, an optional colour and appended siblings. */
public interface Component {

    static MutableComponent literal(String text) {
        return new MutableComponent(new ComponentContents.Literal(text == null ? "" : text));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new ComponentContents.Translatable(key, args));
    }

    static MutableComponent translatable(String key) {
        return translatable(key, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    ComponentContents getContents();

    /** Passes each run of text with its colour (null for none), in reading order. */
    void visit(BiConsumer<String, ChatFormatting> sink, ChatFormatting inherited);

    default String getString() {
        StringBuilder out = new StringBuilder();
        visit((text, style) -> out.append(text), null);
        return out.toString();
    }
}
