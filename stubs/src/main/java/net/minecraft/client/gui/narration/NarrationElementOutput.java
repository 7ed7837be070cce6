// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Where a widget tells the screen reader what it is. */
public interface NarrationElementOutput {
    void add(Component title);
}
