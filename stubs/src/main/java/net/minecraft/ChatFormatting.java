// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft;

/** Text colours; the mod styles furigana readings with GRAY. */
public enum ChatFormatting {
    GRAY(0xAAAAAA);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
