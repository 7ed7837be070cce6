// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package com.mojang.blaze3d.pipeline;

/** Names how something is drawn; the stand-in draws every blit the same way. */
public record RenderPipeline(String name) {}
