/*
 * Shows one card's front, and also its back when showBack is set, as wrapped text in a vertically
 * scrollable panel. init fixes the panel and content rectangles and adds a Done button.
 * extractRenderState draws the header, then draws each section scrollOffset pixels higher,
 * skipping lines that do not touch the content area. maxScrollOffset rebuilds the total height
 * through sectionHeight using the same arithmetic as drawSection, so changing the spacing in one
 * without the other makes the scroll range wrong. mouseScrolled moves the offset in 24-pixel steps
 * within that range.
 */
package com.galmetro.client.screen;

import com.galmetro.anki.AnkiCard;
import com.galmetro.client.input.ForceCardKeybind;
import com.galmetro.client.media.AnkiCardContent;
import com.galmetro.client.ui.GalmeTroUiTheme;
import com.galmetro.client.ui.UiDraw;
import com.galmetro.client.ui.UiTextures;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Shows full card content: the front only, or front and back when {@code showBack} is set.
 */
public final class FullCardScreen extends GalmeTroThemedScreen {
    private static final int LINE_GAP = 4;
    private static final int SECTION_GAP = 10;
    /**
     * The scroll offset is in pixels, so each wheel notch moves the content 24 pixels.
     */
    private static final int SCROLL_STEP = 24;

    private final AnkiCard card;
    private final boolean showBack;

    /**
     * How many pixels the content is shifted up, kept between 0 and maxScrollOffset.
     */
    private int scrollOffset;

    private int panelLeft;
    private int panelTop;
    private int panelRight;
    private int panelBottom;
    private int contentTop;
    private int contentBottom;
    private int contentLeft;
    private int contentWidth;

    public FullCardScreen(AnkiCard card, boolean showBack) {
        super(Component.translatable("galmetro.full_card.title"));
        this.card = card;
        this.showBack = showBack;
    }

    @Override
    protected void init() {
        super.init();

        int margin = 20;
        this.panelLeft = margin;
        this.panelTop = margin;
        this.panelRight = width - margin;
        this.panelBottom = height - margin;
        // These bounds must be set before the clamp below, because maxScrollOffset measures
        // against contentTop, contentBottom and contentWidth.
        this.contentTop = panelTop + 48;
        this.contentBottom = panelBottom - 40;
        this.contentLeft = panelLeft + 12;
        this.contentWidth = panelRight - panelLeft - 24;

        // Keep the scroll position within range after a resize.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset()));
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 - 50, panelBottom - 32, 100, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        drawThemedBackdrop(graphics);
        UiDraw.drawPanel(graphics, panelLeft, panelTop, panelRight - panelLeft, panelBottom - panelTop, UiDraw.PanelKind.SCREEN);
        int headerY = panelTop + 10;
        int headerLh = font.lineHeight;
        int headerLeft = panelLeft + 12;
        int iconEnd = UiDraw.drawIcon(graphics, UiTextures.ICON_LOGO, GalmeTroUiTheme.textHeader(), headerLeft, headerY, headerLh);
        graphics.text(font, title,
                UiDraw.headerTextX(headerLeft, iconEnd),
                headerY,
                GalmeTroUiTheme.textHeader(), false);

        // The deck name sits one line height plus 4 pixels below the title.
        graphics.text(font, Component.literal(card.deckName()), panelLeft + 12, headerY + headerLh + 4,
                GalmeTroUiTheme.textMuted(), false);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // Both sections are rebuilt from the card on every frame, and maxScrollOffset rebuilds
        // them on each call.
        AnkiCardContent front = AnkiCardContent.fullFront(card);
        AnkiCardContent back = AnkiCardContent.fullBack(card);

        // Starting scrollOffset pixels higher moves every later line up by the same amount.
        int y = contentTop - scrollOffset;
        // drawSection returns the y just below the front's last line, which is where the divider
        // and back section begin.
        y = drawSection(graphics, Component.translatable("galmetro.full_card.front"), front.styledText(), y);

        if (showBack) {
            y += SECTION_GAP;
            UiDraw.drawDivider(graphics, contentLeft, y, contentWidth);
            // The gap between sections is SECTION_GAP + LINE_GAP (14 px). maxScrollOffset counts
            // the same sum.
            y += LINE_GAP;
            drawSection(graphics, Component.translatable("galmetro.full_card.back"), back.styledText(), y);
        } else {
            graphics.text(font,
                    Component.translatable("galmetro.full_card.front_only_hint"),
                    contentLeft,
                    panelBottom - 64,
                    GalmeTroUiTheme.textHint(),
                    false);
        }

        graphics.text(font,
                Component.translatable("galmetro.full_card.close_hint", ForceCardKeybind.fullCardBracket()),
                contentLeft,
                panelBottom - 48,
                GalmeTroUiTheme.textMuted(),
                false);

        // Scroll indicator
        if (maxScrollOffset() > 0) {
            // Counts pixel positions, not lines: an offset of 0 with a maximum of 26 reads "1 /
            // 27".
            String range = (scrollOffset + 1) + " / " + (maxScrollOffset() + 1);
            int rangeW = font.width(range);
            graphics.text(font,
                    Component.literal(range),
                    contentLeft + contentWidth - rangeW,
                    contentBottom + 4,
                    GalmeTroUiTheme.textMuted(),
                    false);
            UiDraw.drawScrollbar(
                    graphics,
                    panelRight - 14,
                    contentTop,
                    contentBottom - contentTop,
                    scrollOffset,
                    maxScrollOffset()
            );
        }
    }

    private int drawSection(GuiGraphicsExtractor graphics, Component label, Component text, int y) {
        // A header or line is drawn only if some part of it lies in the content area, but y still
        // advances so the lines below keep their positions.
        if (isLineVisible(y)) {
            UiDraw.drawSectionHeader(graphics, font, label, contentLeft, y);
        }
        // The header takes one line height plus LINE_GAP plus 4, which is 17 pixels at a line
        // height of 9.
        y += font.lineHeight + LINE_GAP + 4;
        for (FormattedCharSequence line : wrappedLines(text)) {
            if (isLineVisible(y)) {
                UiDraw.drawStyledLine(graphics, font, line, contentLeft, y);
            }
            // Each wrapped line advances by the line height plus LINE_GAP, which is 13 pixels at
            // height 9.
            y += font.lineHeight + LINE_GAP;
        }
        return y;
    }

    private List<FormattedCharSequence> wrappedLines(Component text) {
        // Null or blank text is replaced by a placeholder, so every section has at least one line.
        Component value = text == null || text.getString().isBlank()
                ? Component.literal("(empty)")
                : text;
        return font.split(value, contentWidth);
    }

    private boolean isLineVisible(int y) {
        // Partly visible lines count: a line starting a few pixels above contentTop still passes
        // if its bottom reaches contentTop.
        return y + font.lineHeight >= contentTop && y <= contentBottom;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = maxScrollOffset();
        if (maxScroll <= 0) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // Wheel down (a negative scrollY) moves the content up by one step, and the result is
        // clamped to between 0 and maxScroll.
        int next = scrollOffset + (scrollY < 0 ? SCROLL_STEP : -SCROLL_STEP);
        next = Math.max(0, Math.min(next, maxScroll));
        // The event is consumed only when the offset actually moved; at either end it passes to
        // the base screen.
        if (next != scrollOffset) {
            scrollOffset = next;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private int maxScrollOffset() {
        int contentHeight = sectionHeight(AnkiCardContent.fullFront(card).styledText());
        if (showBack) {
            // Adds the 14-pixel gap that extractRenderState leaves between the two sections.
            contentHeight += SECTION_GAP + LINE_GAP + sectionHeight(AnkiCardContent.fullBack(card).styledText());
        }
        // Returns the height beyond the visible area: front and back sections of 56 pixels each
        // plus 14 give 126, and a 100-pixel area leaves 26. The max with 1 stops a zero or
        // negative area on a tiny window from widening the range.
        return Math.max(0, contentHeight - Math.max(1, contentBottom - contentTop));
    }

    private int sectionHeight(Component text) {
        int size = wrappedLines(text).size();
        // Matches how far drawSection advances: a 3-line section at line height 9 takes 17 + 3 ×
        // 13 = 56 pixels.
        return font.lineHeight + LINE_GAP + 4 + size * (font.lineHeight + LINE_GAP);
    }
}
