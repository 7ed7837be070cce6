/*
 * Checks how the card panel lays out a long card: body lines stop at the configured limit and the
 * rest is summarised in one count line, long lines wrap at the panel width, and an over-long deck
 * name is cut with an ellipsis.
 */
package com.galmetro.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galmetro.anki.AnkiCard;
import com.galmetro.config.ModConfig;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.Test;

class FlashcardHudRendererTest {

    @Test
    void bodyLinesStopAtTheLimitAndWrapAtThePanelWidth() {
        // The config is a shared singleton, so the values set here are restored at the end.
        ModConfig cfg = ModConfig.get();
        cfg.hudMaxBodyLines = 6;
        cfg.hudPanelWidth = 180;
        cfg.autoplayCardAudio = false;
        FlashcardHudRenderer hud = new FlashcardHudRenderer();
        hud.showCard(new AnkiCard(1, "1<br>2<br>3<br>4<br>5<br>6<br>7<br>8<br>"
                + "a very long deck line that wraps at the panel width", "back", "A deck name far too long for the panel"));
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
        hud.extractRenderState(g, DeltaTracker.ZERO);
        // Only the first eight drawn texts are compared.
        List<String> texts = g.texts().stream().map(GuiGraphicsExtractor.DrawnText::text).toList().subList(0, 8);
        // 168 px of text: 28 characters a line; the deck name is cut with an ellipsis.
        assertEquals(List.of("A deck name far too long f…", "1", "2", "3", "4", "5", "6", "… (+4 lines)"), texts);
        cfg.hudMaxBodyLines = 14;
        cfg.hudPanelWidth = 220;
        cfg.autoplayCardAudio = true;
    }
}
