// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The toasts shown now; each one added is printed as "[toast] title / subtitle". */
public final class ToastManager {
    private final List<SystemToast> shown = new CopyOnWriteArrayList<>();

    public void addToast(SystemToast toast) {
        shown.add(toast);
        System.out.println("[toast] " + toast.title().getString() + " / " + toast.subtitle().getString());
    }

    void remove(SystemToast.SystemToastId id) {
        shown.removeIf(toast -> toast.id() == id);
    }

    public List<SystemToast> shown() {
        return shown;
    }
}
