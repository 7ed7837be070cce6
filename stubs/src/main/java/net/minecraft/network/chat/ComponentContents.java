// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.network.chat;

import java.util.Arrays;

/** What a component holds before styling: a literal text or a translation key with its arguments. */
public interface ComponentContents {

    record Literal(String text) implements ComponentContents {
        @Override
        public String toString() {
            return "literal{" + text + "}";
        }
    }

    record Translatable(String key, Object[] args) implements ComponentContents {
        @Override
        public String toString() {
            return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
        }
    }
}
