package com.galmetro.client.screen;

import com.galmetro.client.ui.UiDraw;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shared base for GalmeTro screens that draw the themed menu backdrop.
 */
public abstract class GalmeTroThemedScreen extends Screen {

    protected GalmeTroThemedScreen(Component title) {
        super(title);
    }

    /**
     * Fills the whole screen with the menu scrim, so call it before drawing any panel that should
     * sit on top of it.
     */
    protected void drawThemedBackdrop(GuiGraphicsExtractor graphics) {
        UiDraw.drawMenuScrim(graphics, width, height);
    }
}
