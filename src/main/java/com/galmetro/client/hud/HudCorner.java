package com.galmetro.client.hud;

/** Screen corner used to anchor the flashcard HUD panel. */
public enum HudCorner {
    /**
     * Declaration order fixes each constant's ordinal.
     */
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}
