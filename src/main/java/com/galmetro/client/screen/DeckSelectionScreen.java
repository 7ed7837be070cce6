/*
 * Lets the player pick one deck name from a list, filtered by a search box and shown seven rows at
 * a time. init lays out the panel, the search box, the list area and two buttons that return to
 * the parent screen. rebuildDeckButtons then replaces the row buttons using filterDecks and
 * scrollOffset, and both typing and mouseScrolled call it again. filteredDecks, scrollOffset and
 * deckButtons are shared state that extractRenderState reads to highlight the selected row and
 * print the visible range. Clicking a row stores the choice, passes it to onSelected and returns
 * to the parent.
 */
package com.galmetro.client.screen;

import com.galmetro.client.ui.GalmeTroUiTheme;
import com.galmetro.client.ui.UiDraw;
import com.galmetro.client.ui.UiTextures;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DeckSelectionScreen extends GalmeTroThemedScreen {
    /**
     * At most this many deck buttons exist at once; each row is 22 pixels tall for a 20-pixel
     * button, which leaves a 2-pixel gap.
     */
    private static final int VISIBLE_ROWS = 7;
    private static final int ROW_HEIGHT = 22;

    private final Screen parent;

    private final List<String> decks;
    private final Consumer<String> onSelected;
    private String selectedDeck;
    private EditBox searchBox;
    /**
     * Row buttons currently added as widgets; button i shows filteredDecks at scrollOffset + i,
     * and extractRenderState relies on that pairing.
     */
    private final List<Button> deckButtons = new ArrayList<>();
    private List<String> filteredDecks = List.of();
    /**
     * Index into filteredDecks of the first shown row, kept between 0 and size minus VISIBLE_ROWS.
     */
    private int scrollOffset = 0;

    private int panelLeft;
    private int panelTop;
    private int panelRight;
    private int panelBottom;
    private int listLeft;
    private int listTop;
    private int listWidth;

    public DeckSelectionScreen(
            Screen parent,
            List<String> decks,
            String selectedDeck,
            Consumer<String> onSelected
    ) {
        super(Component.translatable("galmetro.config.deck_picker_title"));
        this.parent = parent;
        // Copied, so later changes to the caller's list do not change what this screen filters.
        this.decks = new ArrayList<>(decks);
        this.selectedDeck = selectedDeck == null ? "" : selectedDeck;
        this.onSelected = onSelected;
    }

    @Override
    protected void init() {
        super.init();
        int margin = 24;
        this.panelLeft = margin;
        this.panelTop = margin;
        this.panelRight = width - margin;
        this.panelBottom = height - margin;

        // Centres the 240-pixel column: with a screen width of 400, cx is 80 and the list spans 80
        // to 320.
        int cx = width / 2 - 120;
        int row = panelTop + 40;

        listLeft = cx;
        listTop = row + 32;
        listWidth = 240;

        searchBox = new EditBox(
                font,
                cx,
                row,
                listWidth,
                20,
                Component.translatable("galmetro.config.deck_search")
        );
        searchBox.setMaxLength(256);
        searchBox.setHint(Component.translatable("galmetro.config.deck_search"));
        // Any edit jumps back to the first match and rebuilds the rows.
        searchBox.setResponder(s -> {
            scrollOffset = 0;
            rebuildDeckButtons();
        });
        addRenderableWidget(searchBox);

        // Runs after searchBox is assigned, so filterDecks reads the box's value.
        rebuildDeckButtons();

        // The buttons sit 24 pixels below the seventh row, but never lower than 12 pixels above
        // the panel's bottom edge; with listTop at 96 that is 96 + 154 + 24 = 274, unless the
        // panel ends sooner.
        int bottom = Math.min(panelBottom - 12, listTop + VISIBLE_ROWS * ROW_HEIGHT + 24);
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> minecraft.setScreen(parent))
                .bounds(cx, bottom, 115, 20)
                .build());

        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> minecraft.setScreen(parent))
                .bounds(cx + 125, bottom, 115, 20)
                .build());
    }

    private void rebuildDeckButtons() {
        // Old row buttons are removed first; otherwise every keystroke or scroll would stack
        // another set of widgets on the screen.
        for (Button button : deckButtons) {
            removeWidget(button);
        }
        deckButtons.clear();

        filteredDecks = filterDecks();
        // Clamps the offset because the filtered list may have shrunk: with 10 matches the offset
        // can be at most 3, and with 7 or fewer it becomes 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, filteredDecks.size() - VISIBLE_ROWS)));

        // Shows 7 rows when enough decks remain past the offset, fewer at the end, and 0 when
        // nothing matches.
        int rows = Math.min(VISIBLE_ROWS, Math.max(0, filteredDecks.size() - scrollOffset));
        for (int i = 0; i < rows; i++) {
            String deck = filteredDecks.get(scrollOffset + i);
            // Each row button records the choice, hands it to the callback and returns to the
            // parent screen.
            Button button = Button.builder(deckLabel(deck), b -> {
                selectedDeck = deck;
                onSelected.accept(deck);
                minecraft.setScreen(parent);
            })
                    .bounds(listLeft, listTop + i * ROW_HEIGHT, listWidth, 20)
                    .build();
            deckButtons.add(button);
            addRenderableWidget(button);
        }
    }

    private List<String> filterDecks() {
        // Matching ignores case and surrounding spaces; before init has created the box, the query
        // counts as empty and every deck is kept.
        String query = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            return List.copyOf(decks);
        }

        List<String> result = new ArrayList<>();
        for (String deck : decks) {
            // A deck matches when the query appears anywhere in its lowercased name, not only at
            // the start.
            if (deck.toLowerCase(Locale.ROOT).contains(query)) {
                result.add(deck);
            }
        }
        return result;
    }

    private Component deckLabel(String deck) {
        if (deck.equals(selectedDeck)) {
            return Component.literal("▸ " + deck);
        }
        return Component.literal(deck);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // With seven or fewer matches there is nothing to scroll, so the event goes to the base
        // screen.
        if (filteredDecks.size() <= VISIBLE_ROWS) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // A negative scrollY (wheel down) moves one row later; any other value moves one row
        // earlier.
        int nextOffset = scrollOffset + (scrollY < 0 ? 1 : -1);
        nextOffset = Math.max(0, Math.min(nextOffset, filteredDecks.size() - VISIBLE_ROWS));
        // Only a real change rebuilds the rows and consumes the event; at either end the event
        // passes on.
        if (nextOffset != scrollOffset) {
            scrollOffset = nextOffset;
            rebuildDeckButtons();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Escape returns to the parent like Cancel.
        minecraft.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        drawThemedBackdrop(graphics);

        UiDraw.drawPanel(graphics, panelLeft, panelTop, panelRight - panelLeft, panelBottom - panelTop, UiDraw.PanelKind.SCREEN);
        int headerY = panelTop + 10;
        UiDraw.drawIcon(graphics, UiTextures.ICON_LOGO, GalmeTroUiTheme.textHeader(), panelLeft + 12, headerY, font.lineHeight);
        graphics.centeredText(font, title, width / 2, headerY + 2, GalmeTroUiTheme.textHeader());

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // The label goes 12 pixels above the search box; the fallback repeats init's layout, where
        // the box sits 32 pixels above listTop.
        int searchY = searchBox != null ? searchBox.getY() : listTop - 32;

        graphics.text(font,
                Component.translatable("galmetro.config.deck_search"),
                listLeft, searchY - 12, GalmeTroUiTheme.textMuted(), false);

        // Selected row highlight on the visible button set.
        for (int rowIndex = 0; rowIndex < deckButtons.size(); rowIndex++) {
            String deck = filteredDecks.get(scrollOffset + rowIndex);
            if (deck.equals(selectedDeck)) {
                Button button = deckButtons.get(rowIndex);
                // Keeps the border's RGB and sets alpha to 0x60, about 38 percent opacity; since
                // it is drawn after the widgets, it tints over the selected button.
                int highlight = (GalmeTroUiTheme.panelBorder() & 0x00ffffff) | 0x60000000;
                graphics.fill(listLeft, button.getY(), listLeft + listWidth, button.getY() + 20, highlight);
            }
        }

        if (filteredDecks.isEmpty()) {
            graphics.centeredText(
                    font,
                    Component.translatable("galmetro.config.deck_no_matches"),
                    width / 2,
                    listTop + 8,
                    GalmeTroUiTheme.textMuted()
            );
        } else if (filteredDecks.size() > VISIBLE_ROWS) {
            // Shows the visible range: with 10 matches and offset 3 this reads "4-10 / 10".
            String range = (scrollOffset + 1) + "-" + Math.min(filteredDecks.size(), scrollOffset + VISIBLE_ROWS)
                    + " / " + filteredDecks.size();
            graphics.text(font, Component.literal(range),
                    listLeft, listTop + VISIBLE_ROWS * ROW_HEIGHT + 4,
                    GalmeTroUiTheme.textMuted(), false);
        }
    }
}
