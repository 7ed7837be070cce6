// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.client.multiplayer;

/** The world the player is in; the mod only checks that there is one. */
public final class ClientLevel {
}
