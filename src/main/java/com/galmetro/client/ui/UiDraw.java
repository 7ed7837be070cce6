/*
 * Draws the mod's GUI building blocks onto a GuiGraphicsExtractor: the menu scrim, layered panels
 * and cards, dividers, section headers, icon-plus-text rows, ease chips, a scrollbar and an
 * appearance preview. Colors are read from GalmeTroUiTheme on each call rather than kept here.
 * Panel and card layers go through fillTranslucent. It either composites each color over a
 * caller-given backdrop with UiColorParser.compositeOver or, for the HUD_BACKDROP sentinel, draws
 * the color unchanged. Icon helpers return the X where the next content should start, and the
 * width helpers repeat the drawing math so callers can lay out a row before drawing it.
 */
package com.galmetro.client.ui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;

/**
 * Reusable HUD/screen drawing primitives.
 */
public final class UiDraw {

    /**
     * Pipeline for plain textured quads, used by the blit in drawIcon.
     */
    private static final RenderPipeline GUI_TEXTURED = RenderPipelines.GUI_TEXTURED;

    /** Backdrop sentinel: translucent fills are drawn as-is, without compositing. */
    public static final int HUD_BACKDROP = 0x80000000;

    private UiDraw() {
    }

    /**
     * Selects the body fill that drawPanel uses; PILL shares CARD's fill, but drawPanel leaves out
     * the inner strip for it.
     */
    public enum PanelKind {
        CARD,
        SCREEN,
        PILL;

        int fillColor() {
            return switch (this) {
                case CARD, PILL -> GalmeTroUiTheme.panelFill();
                case SCREEN -> GalmeTroUiTheme.screenFill();
            };
        }
    }

    /**
     * Covers the whole width by height area. The alpha byte is read with an unsigned shift so the
     * sign bit does not leak in, and an alpha of zero draws nothing.
     */
    public static void drawMenuScrim(GuiGraphicsExtractor g, int width, int height) {
        int scrim = GalmeTroUiTheme.menuScrim();
        if ((scrim >>> 24) == 0) {
            return;
        }
        g.fill(0, 0, width, height, scrim);
    }

    public static void drawPanel(GuiGraphicsExtractor g, int x, int y, int w, int h, PanelKind kind) {
        // Opaque black is not the sentinel, so this overload still composites every layer.
        drawPanel(g, x, y, w, h, kind, 0xFF000000);
    }

    /** Draw panel; {@code backdropArgb} is opaque content already under translucent panel. */
    public static void drawPanel(
            GuiGraphicsExtractor g,
            int x,
            int y,
            int w,
            int h,
            PanelKind kind,
            int backdropArgb
    ) {
        // Draws three layers in order: the border over the full rect, the body inset by 1px, then,
        // for non-pill panels only, a 1px strip inset by 2px. With x=10, y=20, w=100 the border
        // spans 10..110, the body 11..109 from y 21, and the strip 12..108 from y 22 to 23.
        int border = scaledPanelBorderAlpha();
        fillTranslucent(g, x, y, x + w, y + h, border, backdropArgb);
        int fill = kind.fillColor();
        fillTranslucent(g, x + 1, y + 1, x + w - 1, y + h - 1, fill, backdropArgb);
        // The strip is skipped when the body fill is fully transparent, so an invisible panel gets
        // no stray line.
        if (kind != PanelKind.PILL && ARGB.alpha(fill) > 0) {
            int inner = scaledPanelInnerAlpha();
            fillTranslucent(g, x + 2, y + 2, x + w - 2, y + 3, inner, backdropArgb);
        }
    }

    /** Fill rect; translucent colors composite over {@code backdropArgb} unless it is {@link #HUD_BACKDROP}. */
    public static void fillTranslucent(
            GuiGraphicsExtractor g,
            int x1,
            int y1,
            int x2,
            int y2,
            int fgArgb,
            int backdropArgb
    ) {
        // A zero alpha means there is nothing to draw, and the color is never passed to
        // compositeOver.
        int alpha = ARGB.alpha(fgArgb);
        if (alpha <= 0) {
            return;
        }
        // HUD_BACKDROP skips compositing. Any other backdrop, including the default opaque black,
        // goes through compositeOver.
        if (backdropArgb != HUD_BACKDROP) {
            g.fill(x1, y1, x2, y2, UiColorParser.compositeOver(backdropArgb, fgArgb));
            return;
        }
        g.fill(x1, y1, x2, y2, fgArgb);
    }

    private static int scaledPanelBorderAlpha() {
        return GalmeTroUiTheme.panelBorderWithFillAlpha();
    }

    private static int scaledPanelInnerAlpha() {
        return GalmeTroUiTheme.panelInnerWithFillAlpha();
    }

    /** Study card: frame, body fill and top accent bar. */
    public static void drawCardPanel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        drawCardPanel(g, x, y, w, h, 0xFF000000);
    }

    public static void drawCardPanel(
            GuiGraphicsExtractor g,
            int x,
            int y,
            int w,
            int h,
            int backdropArgb
    ) {
        // The accent bar runs from y+1 to y+3 and is drawn after drawPanel. It lies over the top
        // of the body and over the inner strip at y+2.
        drawPanel(g, x, y, w, h, PanelKind.CARD, backdropArgb);
        int accent = GalmeTroUiTheme.accentWithFillAlpha();
        fillTranslucent(g, x + 1, y + 1, x + w - 1, y + 3, accent, backdropArgb);
    }

    public static void drawDivider(GuiGraphicsExtractor g, int x, int y, int w) {
        g.fill(x, y, x + w, y + 1, GalmeTroUiTheme.dividerColor());
    }

    public static void drawSectionHeader(GuiGraphicsExtractor g, Font font, Component title, int x, int y) {
        // A 3px wide bar in the border color, two pixels taller than a text line, marks the
        // section. The title starts 8px right of x, which leaves a 5px gap after the bar.
        g.fill(x, y, x + 3, y + font.lineHeight + 2, GalmeTroUiTheme.panelBorder());
        g.text(font, title, x + 8, y, GalmeTroUiTheme.textSection(), false);
    }

    /** Draw icon + label; returns X after text. */
    public static int drawIconTextRow(
            GuiGraphicsExtractor g,
            Font font,
            Identifier icon,
            int fallbackDotColor,
            String text,
            int x,
            int y,
            int textColor
    ) {
        // The icon is centered on one text line. If its texture is missing, drawIcon returns x,
        // textXAfterIcon adds no gap, and the text starts at x. The result is the text's right
        // edge: x=10, icon size 8 and a 40px label give 10+8+PAD_SM+40.
        int iconEnd = drawIcon(g, icon, fallbackDotColor, x, y, font.lineHeight);
        int tx = textXAfterIcon(x, iconEnd, GalmeTroUiTheme.PAD_SM);
        g.text(font, text, tx, y, textColor);
        return tx + font.width(text);
    }

    public static int drawIconTextRow(
            GuiGraphicsExtractor g,
            Font font,
            Identifier icon,
            int fallbackDotColor,
            Component text,
            int x,
            int y,
            int textColor
    ) {
        // Same layout as the String overload, for a Component label.
        int iconEnd = drawIcon(g, icon, fallbackDotColor, x, y, font.lineHeight);
        int tx = textXAfterIcon(x, iconEnd, GalmeTroUiTheme.PAD_SM);
        g.text(font, text, tx, y, textColor, false);
        return tx + font.width(text);
    }

    /** Draw icon at (x,y) aligned to a 16px line; returns X right after the icon. */
    public static int drawIcon(GuiGraphicsExtractor g, Identifier icon, int fallbackColor, int x, int y) {
        return drawIcon(g, icon, fallbackColor, x, y, GalmeTroUiTheme.ICON_SIZE);
    }

    /** Icon mid-aligned to {@code lineHeight}; returns X right after the icon, or {@code x} if it is missing. */
    public static int drawIcon(
            GuiGraphicsExtractor g,
            Identifier icon,
            int fallbackColor,
            int x,
            int y,
            int lineHeight
    ) {
        // A missing texture draws nothing and takes no horizontal space.
        if (!UiTextures.exists(icon)) {
            return x;
        }
        int size = iconSize(icon);
        // When the icon is taller than the line, the offset is clamped to 0 so the icon hangs from
        // y instead of rising above it. lineHeight 16 and size 8 give oy=y+4; lineHeight 9 and
        // size 16 give oy=y.
        int oy = y + Math.max(0, (lineHeight - size) / 2);
        // The texture is taken as size by size and drawn whole from UV 0,0.
        g.blit(GUI_TEXTURED, icon, x, oy, 0f, 0f, size, size, size, size);
        return x + size;
    }

    /** X for text after an icon that ends at {@code iconEndX}, with consistent padding. */
    public static int headerTextX(int rowStartX, int iconEndX) {
        // Header rows use the wider PAD gap, where icon rows use PAD_SM.
        return textXAfterIcon(rowStartX, iconEndX, GalmeTroUiTheme.PAD);
    }

    private static int textXAfterIcon(int rowStartX, int iconEndX, int gapAfterIcon) {
        // An icon end at or before the row start means no icon was drawn, so no gap is added.
        if (iconEndX <= rowStartX) {
            return rowStartX;
        }
        return iconEndX + gapAfterIcon;
    }

    public static int iconSize(Identifier icon) {
        if (!UiTextures.exists(icon)) {
            return 0;
        }
        // Identifiers are matched by reference (==), so only these exact constant instances get
        // the smaller sizes. An equal Identifier built elsewhere falls through to ICON_SIZE.
        if (icon == UiTextures.ICON_CONNECTED || icon == UiTextures.ICON_WARN || icon == UiTextures.ICON_ERROR) {
            return GalmeTroUiTheme.DOT_SIZE;
        }
        if (icon == UiTextures.ICON_AUDIO
                || icon == UiTextures.ICON_FLIP
                || icon == UiTextures.ICON_MANUAL
                || icon == UiTextures.ICON_TIMER) {
            return GalmeTroUiTheme.HINT_ICON_SIZE;
        }
        return GalmeTroUiTheme.ICON_SIZE;
    }

    public static int iconRowWidth(Identifier icon) {
        int size = iconSize(icon);
        // Adds the same PAD_SM gap that drawIconTextRow leaves after an icon, so this predicts
        // where that row's text starts. A missing icon counts as 0 with no gap.
        return size == 0 ? 0 : size + GalmeTroUiTheme.PAD_SM;
    }

    /** Ease answer chip (1–4). */
    public static void drawEaseChip(
            GuiGraphicsExtractor g,
            Font font,
            String label,
            int ease,
            int x,
            int y
    ) {
        int textW = font.width(label);
        // The chip is the label plus CHIP_PAD_H on each side and CHIP_PAD_V above and below.
        // easeChipWidth repeats this width formula and has to change with it.
        int chipW = textW + GalmeTroUiTheme.CHIP_PAD_H * 2;
        int chipH = font.lineHeight + GalmeTroUiTheme.CHIP_PAD_V * 2;
        g.fill(x, y, x + chipW, y + chipH, GalmeTroUiTheme.easeChipBackground(ease));
        g.text(font, label, x + GalmeTroUiTheme.CHIP_PAD_H, y + GalmeTroUiTheme.CHIP_PAD_V,
                GalmeTroUiTheme.easeColor(ease));
    }

    public static int easeChipWidth(Font font, String label) {
        return font.width(label) + GalmeTroUiTheme.CHIP_PAD_H * 2;
    }

    /** Thin vertical scrollbar track and thumb. */
    public static void drawScrollbar(
            GuiGraphicsExtractor g,
            int trackX,
            int trackY,
            int trackH,
            int scrollOffset,
            int maxScrollOffset
    ) {
        // Nothing to scroll, or a track of 8px or less, draws nothing. This also keeps
        // maxScrollOffset from being zero in the division below.
        if (maxScrollOffset <= 0 || trackH <= 8) {
            return;
        }
        int trackW = 6;
        int trackColor = GalmeTroUiTheme.dividerColor();
        g.fill(trackX, trackY, trackX + trackW, trackY + trackH, trackColor);
        // Thumb height is the visible share of the content, trackH/(trackH+max), times trackH,
        // with a 12px minimum. Example: trackH=100 and maxScrollOffset=300 give 10000/400=25 and a
        // travel of 75; scrollOffset 150 then gives thumbY=trackY+150*75/300=trackY+37.
        int thumbH = Math.max(12, trackH * trackH / (trackH + maxScrollOffset));
        int thumbTravel = trackH - thumbH;
        // The long cast keeps scrollOffset*thumbTravel from overflowing int. When scrollOffset
        // equals maxScrollOffset, the thumb sits flush with the bottom of the track.
        int thumbY = trackY + (int) ((long) scrollOffset * thumbTravel / maxScrollOffset);
        int thumbColor = GalmeTroUiTheme.textMuted();
        // The thumb is inset 1px on both sides of the 6px track, so it is 4px wide.
        g.fill(trackX + 1, thumbY, trackX + trackW - 1, thumbY + thumbH, thumbColor);
    }

    /** Body line using default dialog color (preserves MC {@link FormattedCharSequence} styling). */
    public static void drawStyledLine(GuiGraphicsExtractor g, Font font, FormattedCharSequence line, int x, int y) {
        g.text(font, line, x, y, GalmeTroUiTheme.textBody());
    }

    /** Small color preview swatch. */
    public static void drawColorSwatch(GuiGraphicsExtractor g, int x, int y, int size, int color) {
        // The border fills the whole square and the color is drawn 1px inside it, leaving a 1px
        // frame. With size 2 or less the color area is empty.
        g.fill(x, y, x + size, y + size, GalmeTroUiTheme.panelBorder());
        g.fill(x + 1, y + 1, x + size - 1, y + size - 1, color);
    }

    /** Mini card preview panel. */
    public static void drawAppearancePreview(GuiGraphicsExtractor g, Font font, int x, int y, int w) {
        int h = 52;
        int backdrop = GalmeTroUiTheme.menuScrim();
        // A translucent scrim is first flattened over opaque black with compositeOver. The result
        // is painted under the preview and passed to drawCardPanel as the backdrop, since the
        // panel doc expects an opaque backdrop.
        if (ARGB.alpha(backdrop) < 255) {
            backdrop = UiColorParser.compositeOver(0xFF000000, backdrop);
        }
        g.fill(x, y, x + w, y + h, backdrop);
        drawCardPanel(g, x, y, w, h, backdrop);
        // Text starts PAD+2 below the top. The body line follows lineHeight+2 lower, and the chip
        // sits a further lineHeight+4 down.
        int cy = y + GalmeTroUiTheme.PAD + 2;
        g.text(font, Component.literal("Deck"), x + GalmeTroUiTheme.PAD, cy, GalmeTroUiTheme.textHeader());
        cy += font.lineHeight + 2;
        g.text(font, Component.literal("Sample card"), x + GalmeTroUiTheme.PAD, cy, GalmeTroUiTheme.textBody());
        cy += font.lineHeight + 4;
        // Ease value 3 selects the theme's chip background and text color for this sample chip.
        drawEaseChip(g, font, "1 Good", 3, x + GalmeTroUiTheme.PAD, cy);
    }
}
