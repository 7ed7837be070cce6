// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.client;

/** Frame timing handed to HUD elements; the stand-in host draws whole frames only. */
public interface DeltaTracker {
    DeltaTracker ZERO = () -> 0f;

    float getGameTimeDeltaPartialTick();
}
