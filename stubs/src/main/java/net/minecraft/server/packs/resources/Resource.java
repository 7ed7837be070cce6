// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.server.packs.resources;

import java.net.URL;

/** A file of a loaded resource pack; here, one found on the classpath. */
public record Resource(URL url) {}
