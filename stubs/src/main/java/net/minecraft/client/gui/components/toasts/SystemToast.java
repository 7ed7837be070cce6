// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/** A title and a subtitle in the corner of the screen, in the slot its id names. */
public record SystemToast(SystemToastId id, Component title, Component subtitle) {

    public static void forceHide(ToastManager manager, SystemToastId id) {
        manager.remove(id);
    }

    public record SystemToastId(long displayTime) {}
}
