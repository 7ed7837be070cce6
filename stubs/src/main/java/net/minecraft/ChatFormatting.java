// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft;

/** Text colours; the mod styles furigana readings with GRAY. */
public enum ChatFormatting {
    BLACK(0x000000),
    DARK_GRAY(0x555555),
    GRAY(0xAAAAAA),
    WHITE(0xFFFFFF);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
