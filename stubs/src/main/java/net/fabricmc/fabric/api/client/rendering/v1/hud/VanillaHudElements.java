// Stand-in for Fabric API: a plain replacement of the members the mod calls, not the real class.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

/** The game's own HUD layers; the stand-in draws none of them. */
public final class VanillaHudElements {
    public static final Identifier CHAT = Identifier.fromNamespaceAndPath("minecraft", "chat");

    private VanillaHudElements() {
    }
}
