// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }
}
