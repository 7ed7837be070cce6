// Stand-in for Fabric API: a plain replacement of the members the mod calls, not the real class.
package net.fabricmc.fabric.api.networking.v1;

/** Sends packets to the server; handed to join listeners, unused by the mod. */
public interface PacketSender {
}
