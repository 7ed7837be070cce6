// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.client.input;

/** A mouse button pressed or released at a GUI position. */
public record MouseButtonEvent(double x, double y, int button) {}
