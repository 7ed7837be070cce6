// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.client.multiplayer;

/** The connection to the server, handed to join listeners. */
public final class ClientPacketListener {
}
