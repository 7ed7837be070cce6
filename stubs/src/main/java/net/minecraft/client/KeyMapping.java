// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/** A named action bound to a key; each press the host passes on is one click to consume. */
public class KeyMapping {
    private final String name;
    private int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = keyCode;
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    /** What the Controls screen does when the player binds another key. */
    public void setKey(int keyCode) {
        this.key = keyCode;
    }

    /** One press of the bound key. */
    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isUnbound() {
        return key == GLFW.GLFW_KEY_UNKNOWN;
    }

    public Component getTranslatedKeyMessage() {
        return Component.literal(keyName(key));
    }

    /** The name printed on a key: letters and digits as themselves, a few others by name. */
    public static String keyName(int keyCode) {
        return switch (keyCode) {
            case GLFW.GLFW_KEY_UNKNOWN -> "Not Bound";
            case GLFW.GLFW_KEY_SPACE -> "Space";
            case GLFW.GLFW_KEY_ESCAPE -> "Escape";
            case GLFW.GLFW_KEY_ENTER -> "Enter";
            case GLFW.GLFW_KEY_TAB -> "Tab";
            default -> keyCode >= GLFW.GLFW_KEY_F1 && keyCode <= GLFW.GLFW_KEY_F12
                    ? "F" + (keyCode - GLFW.GLFW_KEY_F1 + 1)
                    : String.valueOf((char) keyCode);
        };
    }

    /** The key code for a printed name, the inverse of keyName. */
    public static int keyCode(String name) {
        for (int code : new int[] {GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_TAB}) {
            if (keyName(code).equalsIgnoreCase(name)) return code;
        }
        if (name.matches("(?i)F([1-9]|1[0-2])")) return GLFW.GLFW_KEY_F1 + Integer.parseInt(name.substring(1)) - 1;
        if (name.length() == 1) return Character.toUpperCase(name.charAt(0));
        throw new IllegalArgumentException("unknown key: " + name);
    }

    /** The Controls screen's group for the mod's keys. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
