/*
 * Drives DeckSelectionScreen through the shared Minecraft instance, reading what it draws to check
 * paging by the mouse wheel, filtering by typed text and picking a deck by click. The static
 * helpers are also used by the config screen test.
 */
package com.galmetro.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import org.junit.jupiter.api.Test;

class DeckSelectionScreenTest {

    /**
     * Draws the screen once into a fresh 427x240 extractor and returns every string it drew, in
     * draw order.
     */
    static List<String> texts(Screen screen) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        screen.extractRenderState(g, 0, 0, 0f);
        return g.texts().stream().map(GuiGraphicsExtractor.DrawnText::text).toList();
    }

    static void click(Screen screen, int x, int y) {
        // Button 0 is the left button.
        screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
    }

    @Test
    void filterAndWheelScrolling() {
        List<String> picked = new ArrayList<>();
        List<String> decks = IntStream.rangeClosed(1, 10).mapToObj(i -> String.format("Deck %02d", i)).toList();
        Minecraft mc = Minecraft.getInstance();
        DeckSelectionScreen screen = new DeckSelectionScreen(null, decks, "Deck 03", picked::add);
        mc.setScreen(screen);
        // Seven of the ten decks fit on a page, and the selected deck, Deck 03, is marked with ▸.
        assertTrue(texts(screen).containsAll(List.of("1-7 / 10", "▸ Deck 03", "Deck 07")), texts(screen).toString());
        // Five steps down would pass the end, but scrolling stops at rows 4-10, an offset of 3 (10
        // decks minus 7 shown).
        for (int i = 0; i < 5; i++) screen.mouseScrolled(100, 100, 0, -1);
        assertTrue(texts(screen).containsAll(List.of("4-10 / 10", "Deck 10")) && !texts(screen).contains("▸ Deck 03"));
        // One step up moves back by exactly one row.
        screen.mouseScrolled(100, 100, 0, 1);
        assertTrue(texts(screen).contains("3-9 / 10"));

        // The typing below is expected to reach the filter after this click.
        click(screen, 100, 70);
        // Leading and trailing spaces and letter case do not matter: nine decks match, Deck 10
        // does not, and the page restarts at the first match although the list was scrolled.
        screen.typeText(" DECK 0 ");
        List<String> filtered = texts(screen);
        assertTrue(filtered.containsAll(List.of("1-7 / 9", "Deck 01")) && !filtered.contains("Deck 10"), filtered.toString());
        screen.typeText("x");
        assertTrue(texts(screen).contains("No matching decks"));
        screen.typeText("10");
        // Clicking a row passes the deck name to the callback and closes the screen to its parent,
        // which is null here.
        click(screen, 100, 100);
        assertEquals(List.of("Deck 10"), picked);
        assertNull(mc.screen);
    }
}
