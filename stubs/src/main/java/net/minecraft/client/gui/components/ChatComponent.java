// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The chat: each message is printed as "[chat] text". */
public final class ChatComponent {
    public void addClientSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }
}
