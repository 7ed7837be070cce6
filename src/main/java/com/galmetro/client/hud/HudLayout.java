package com.galmetro.client.hud;

import com.galmetro.config.ModConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Pure layout math for the in-world HUD. */
final class HudLayout {

    static final int PAD = 6;
    static final int BODY_LINE_GAP = 4;

    private HudLayout() {}

    static int panelWidth(ModConfig cfg) {
        return cfg.hudPanelWidth;
    }

    static int wrapWidth(ModConfig cfg) {
        // Text area inside the side padding, e.g. a 200-wide panel leaves 200 - 2*6 = 188 for
        // wrapping.
        return panelWidth(cfg) - 2 * PAD;
    }

    static int maxBodyLines(ModConfig cfg) {
        return cfg.hudMaxBodyLines;
    }

    /**
     * Top-left position for a panel of {@code w}x{@code h} in the configured corner, offset by
     * {@code cfg.hudOffsetX/Y}. An unknown corner name falls back to the top-left corner.
     */
    static int[] anchorPos(GuiGraphicsExtractor g, ModConfig cfg, int w, int h) {
        HudCorner corner;
        try {
            // valueOf needs the exact enum constant name, so any other spelling or case falls back
            // to TOP_LEFT.
            corner = HudCorner.valueOf(cfg.hudCorner);
        } catch (IllegalArgumentException e) {
            corner = HudCorner.TOP_LEFT;
        }
        final int sw = g.guiWidth();
        final int sh = g.guiHeight();
        final int ox = cfg.hudOffsetX;
        final int oy = cfg.hudOffsetY;
        return switch (corner) {
            case TOP_LEFT -> new int[] {ox, oy};
            // On right-hand corners the offset pushes inward from the right edge, e.g. sw=320,
            // w=120, ox=4 gives x=196.
            case TOP_RIGHT -> new int[] {sw - w - ox, oy};
            case BOTTOM_LEFT -> new int[] {ox, sh - h - oy};
            case BOTTOM_RIGHT -> new int[] {sw - w - ox, sh - h - oy};
        };
    }
}
