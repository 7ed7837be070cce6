/*
 * Checks HudLayout.anchorPos for a 120×50 box on a 320×200 screen with offsets 4 and 6.
 */
package com.galmetro.client.hud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.galmetro.config.ModConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.Test;

class HudLayoutTest {

    @Test
    void cornersAndOffsets() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(320, 200);
        ModConfig cfg = ModConfig.get();
        cfg.hudOffsetX = 4;
        cfg.hudOffsetY = 6;
        // The right edge gives 320 − 120 − 4 = 196, and the bottom gives 200 − 50 − 6 = 144. A
        // lowercase name falls back to top-left.
        int[][] expected = {{4, 6}, {196, 6}, {4, 144}, {196, 144}, {4, 6}};
        String[] corners = {"TOP_LEFT", "TOP_RIGHT", "BOTTOM_LEFT", "BOTTOM_RIGHT", "top_right"};
        for (int i = 0; i < corners.length; i++) {
            cfg.hudCorner = corners[i];
            assertArrayEquals(expected[i], HudLayout.anchorPos(g, cfg, 120, 50), corners[i]);
        }
        cfg.hudCorner = "TOP_LEFT";
        cfg.hudOffsetX = 0;
        cfg.hudOffsetY = 0;
    }
}
