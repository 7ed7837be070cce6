/*
 * extractRenderState runs each HUD frame. It picks one of three views: the off pill, the idle
 * status pill, or the card panel. The card panel is laid out in two passes: it first adds up the
 * height of every row so it can anchor the panel, then draws the same rows top to bottom while
 * advancing a y cursor. The two passes share helpers such as hintRowHeight and easeRowChipWidth so
 * their sizes agree. The public card methods pass straight through to FlashcardHudState, which
 * also starts and stops card audio.
 */
package com.galmetro.client.hud;

import com.galmetro.anki.AnkiCard;
import com.galmetro.anki.ConnectionStatus;
import com.galmetro.client.GalmeTroClient;
import com.galmetro.client.input.ForceCardKeybind;
import com.galmetro.client.media.AnkiCardContent;
import com.galmetro.client.scheduler.CardScheduler;
import com.galmetro.client.scheduler.DamageSuppressionTracker;
import com.galmetro.client.ui.GalmeTroUiTheme;
import com.galmetro.client.ui.UiDraw;
import com.galmetro.client.ui.UiTextures;
import com.galmetro.config.ModConfig;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Renders the current flashcard on the HUD. When no card is active, a
 * connection status pill is shown if {@link ModConfig#showIdleStatusPill}
 * is enabled.
 * <p>
 * State lives in {@link FlashcardHudState}; anchoring in {@link HudLayout}.
 */
public final class FlashcardHudRenderer implements HudElement {

    /**
     * The renderer's only mutable state; every card query and change goes through it.
     */
    private final FlashcardHudState state = new FlashcardHudState();

    /** Show a card and autoplay its audio when enabled. */
    public void showCard(AnkiCard card) {
        showCard(card, true);
    }

    /** @param autoplayAudio whether card audio starts playing now */
    public void showCard(final AnkiCard card, final boolean autoplayAudio) {
        showCard(card, autoplayAudio, false);
    }

    /** Show a card, optionally with its back face already visible. */
    public void showCard(final AnkiCard card, final boolean autoplayAudio, final boolean flipped) {
        state.showCard(card, autoplayAudio, flipped);
    }

    /** Flip to the back face and start back-face audio when autoplay is enabled. */
    public void flip() {
        state.flip();
    }

    /** Replay the audio of the side currently visible on the HUD. */
    public void replayVisibleAudio() {
        state.replayVisibleAudio();
    }

    /** Hide the card and stop its audio. */
    public void hideCard() {
        state.hideCard();
    }

    /** @return {@code true} if a card is currently displayed */
    public boolean hasActiveCard() {
        return state.hasActiveCard();
    }

    /** @return the currently-displayed card, or {@code null} if none */
    public AnkiCard currentCard() {
        return state.currentCard();
    }

    /** @return {@code true} if the back face is currently shown */
    public boolean isFlipped() {
        return state.isFlipped();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker delta) {
        final ModConfig cfg = ModConfig.get();
        final Font font = Minecraft.getInstance().font;

        // While the mod is disabled, no card is drawn even if one is active; at most the off pill
        // shows.
        if (!cfg.enabled) {
            if (cfg.showIdleStatusPill) {
                drawDisabledPill(g, font, cfg);
            }
            return;
        }

        // The card is not drawn while any screen is open.
        final boolean suppressCard = Minecraft.getInstance().screen != null;

        // An active card hidden by an open screen falls through to the idle pill when that pill is
        // enabled.
        if (state.hasActiveCard() && !suppressCard) {
            drawCardPanel(g, font, cfg);
        } else if (cfg.showIdleStatusPill) {
            drawIdlePill(g, font, cfg);
        }
    }

    private void drawDisabledPill(final GuiGraphicsExtractor g, final Font font, final ModConfig cfg) {
        final String label = "Anki: off";
        final int lh = font.lineHeight;
        final int iconW = UiDraw.iconRowWidth(UiTextures.ICON_LOGO);
        // Width is padding, icon column, label and padding; height is one text line with padding
        // above and below.
        final int pillW = HudLayout.PAD + iconW + font.width(label) + HudLayout.PAD;
        final int pillH = lh + HudLayout.PAD * 2;
        final int[] pos = HudLayout.anchorPos(g, cfg, pillW, pillH);
        final int x = pos[0];
        final int y = pos[1];
        final int textY = y + HudLayout.PAD;

        UiDraw.drawPanel(g, x, y, pillW, pillH, UiDraw.PanelKind.PILL, UiDraw.HUD_BACKDROP);
        UiDraw.drawIcon(g, UiTextures.ICON_LOGO, GalmeTroUiTheme.dotDisabled(),
                x + HudLayout.PAD, textY, lh);
        g.text(font, label, x + HudLayout.PAD + iconW, textY, GalmeTroUiTheme.textMuted());
    }

    private void drawIdlePill(final GuiGraphicsExtractor g, final Font font, final ModConfig cfg) {
        final ConnectionStatus status = GalmeTroClient.ANKI_CLIENT.getStatus();
        // These switch expressions have no default, so adding a ConnectionStatus constant fails to
        // compile until both switches handle it.
        final int dotColor = switch (status) {
            case CONNECTED -> GalmeTroUiTheme.statusOk();
            case DISCONNECTED -> GalmeTroUiTheme.statusWarn();
            case ERROR -> GalmeTroUiTheme.statusErr();
        };
        final var dotIcon = switch (status) {
            case CONNECTED -> UiTextures.ICON_CONNECTED;
            case DISCONNECTED -> UiTextures.ICON_WARN;
            case ERROR -> UiTextures.ICON_ERROR;
        };
        final String label = idlePillLabel(status);

        final int lh = font.lineHeight;
        final int iconW = UiDraw.iconRowWidth(dotIcon);
        final int pillW = HudLayout.PAD + iconW + font.width(label) + HudLayout.PAD;
        final int pillH = lh + HudLayout.PAD * 2;
        final int[] pos = HudLayout.anchorPos(g, cfg, pillW, pillH);
        final int x = pos[0];
        final int y = pos[1];
        final int textY = y + HudLayout.PAD;

        UiDraw.drawPanel(g, x, y, pillW, pillH, UiDraw.PanelKind.PILL, UiDraw.HUD_BACKDROP);
        UiDraw.drawIcon(g, dotIcon, dotColor, x + HudLayout.PAD, textY, lh);
        g.text(font, label, x + HudLayout.PAD + iconW, textY, GalmeTroUiTheme.textBody());
    }

    /**
     * Priority: an interrupted manual card, then manual mode, then the damage countdown, then the
     * next-card countdown (only while connected), then the status name.
     */
    private String idlePillLabel(final ConnectionStatus status) {
        if (DamageSuppressionTracker.hasInterruptedManualCard()) {
            return Component.translatable("galmetro.hud.pill.damaged_resume",
                    ForceCardKeybind.forceCardBracket()).getString();
        }

        if (CardScheduler.isManualMode()) return "Anki: manual mode";

        final long damageMillis = DamageSuppressionTracker.millisUntilResume();
        // A negative value means no damage pause is pending.
        if (damageMillis >= 0) return "Anki: card returns in " + formatDuration(damageMillis);

        if (status == ConnectionStatus.CONNECTED) {
            final long millis = CardScheduler.millisUntilNextCard();
            if (millis >= 0) return "Anki: next in " + formatDuration(millis);
        }

        // Fallback label, for example DISCONNECTED gives "Anki: disconnected".
        return "Anki: " + status.name().toLowerCase().replace('_', ' ');
    }

    /** Format milliseconds as {@code M:SS}, rounding up to the next second. */
    public static String formatDuration(final long millis) {
        // (millis + 999) / 1000 rounds up for non-negative input, so 61001 ms gives 62 s and
        // "1:02"; a negative input such as -5000 gives -4, and Math.max clamps it to 0, which
        // gives "0:00".
        final long seconds = Math.max(0, (millis + 999) / 1000);
        final long minutes = seconds / 60;
        final long remainingSeconds = seconds % 60;
        // Only the seconds are zero-padded, and minutes have no upper limit, so 3600000 ms gives
        // "60:00".
        return minutes + ":" + (remainingSeconds < 10 ? "0" : "") + remainingSeconds;
    }

    private void drawCardPanel(final GuiGraphicsExtractor g, final Font font, final ModConfig cfg) {
        final AnkiCard card = state.currentCard();
        final AnkiCardContent front = state.frontContent();
        final AnkiCardContent back = state.backContent();
        // If any piece is missing, nothing is drawn for this frame.
        if (card == null || front == null || back == null) return;

        final int panelW = HudLayout.panelWidth(cfg);
        final int wrapW = HudLayout.wrapWidth(cfg);
        final int lh = font.lineHeight;
        final int bodyLineH = lh + HudLayout.BODY_LINE_GAP;

        final List<FormattedCharSequence> frontLines = splitLimited(font, front.styledText(), wrapW, cfg);
        // The back face is wrapped only when flipped, so an unflipped card adds no back lines to
        // the height.
        final List<FormattedCharSequence> backLines = state.isFlipped()
                ? splitLimited(font, back.styledText(), wrapW, cfg)
                : List.<FormattedCharSequence>of();

        // These row heights must match how far the drawing code below moves cy; for example the
        // header adds lh + 6 here and again where the deck name is drawn.
        final int headerH = cfg.showDeckNameInHud ? lh + 6 : 0;
        final int easeRowH = easeRowHeight(font, lh, cfg);
        final int manualHintH = CardScheduler.isManualMode()
                ? hintRowHeight(font, UiTextures.ICON_MANUAL) : 0;
        final int frontAudioHintH = front.audioFiles().isEmpty()
                ? 0 : hintRowHeight(font, UiTextures.ICON_AUDIO);
        final int backAudioHintH = state.isFlipped() && !back.audioFiles().isEmpty()
                ? hintRowHeight(font, UiTextures.ICON_AUDIO) : 0;
        final int flipHintH = state.isFlipped() ? 0 : hintRowHeight(font, UiTextures.ICON_FLIP);
        final int divGap = 8;
        final int sectGap = 6;
        // Sums the rows in drawing order. When unflipped, only the flip hint follows the front;
        // when flipped, the divider, back lines, back audio hint and ease row take its place.
        // Changing a row in only one of the two passes makes the panel too short or too tall.
        final int panelH = HudLayout.PAD
                + headerH
                + manualHintH
                + frontLines.size() * bodyLineH
                + sectGap
                + frontAudioHintH
                + (state.isFlipped()
                ? divGap + backLines.size() * bodyLineH + sectGap + backAudioHintH + easeRowH + sectGap
                : flipHintH)
                + HudLayout.PAD;

        final int[] pos = HudLayout.anchorPos(g, cfg, panelW, panelH);
        final int x = pos[0];
        final int y = pos[1];

        UiDraw.drawCardPanel(g, x, y, panelW, panelH, UiDraw.HUD_BACKDROP);

        int cy = y + HudLayout.PAD + 2;

        if (cfg.showDeckNameInHud) {
            int headerX = x + HudLayout.PAD;
            UiDraw.drawIcon(g, UiTextures.ICON_LOGO, GalmeTroUiTheme.textMuted(),
                    headerX, cy, lh);
            headerX += UiDraw.iconRowWidth(UiTextures.ICON_LOGO);
            String deck = card.deckName();
            final int deckReserve = UiDraw.iconRowWidth(UiTextures.ICON_LOGO);
            // Names wider than the wrap width minus the icon column are cut 8 px shorter still,
            // which leaves room for the appended ellipsis.
            if (font.width(deck) > wrapW - deckReserve) {
                deck = font.plainSubstrByWidth(deck, wrapW - deckReserve - 8) + "\u2026";
            }
            g.text(font, deck, headerX, cy, GalmeTroUiTheme.textHeader());
            cy += lh + 6;
        }

        if (CardScheduler.isManualMode()) {
            cy += drawIconHintRow(g, font, UiTextures.ICON_MANUAL, GalmeTroUiTheme.textHint(),
                    Component.translatable("galmetro.hud.manual_mode"), x + HudLayout.PAD, cy);
        }

        for (final FormattedCharSequence line : frontLines) {
            UiDraw.drawStyledLine(g, font, line, x + HudLayout.PAD, cy);
            cy += bodyLineH;
        }

        // The section gap follows the front lines whether or not an audio hint comes next,
        // matching the height sum.
        cy += sectGap;
        if (!front.audioFiles().isEmpty()) {
            cy += drawIconHintRow(g, font, UiTextures.ICON_AUDIO, GalmeTroUiTheme.textHint(),
                    Component.translatable("galmetro.hud.replay_audio",
                            ForceCardKeybind.replayBracket()), x + HudLayout.PAD, cy);
        }

        if (state.isFlipped()) {
            UiDraw.drawDivider(g, x + HudLayout.PAD, cy, panelW - HudLayout.PAD * 2);
            cy += divGap;

            for (final FormattedCharSequence line : backLines) {
                UiDraw.drawStyledLine(g, font, line, x + HudLayout.PAD, cy);
                cy += bodyLineH;
            }

            cy += sectGap;
            if (!back.audioFiles().isEmpty()) {
                cy += drawIconHintRow(g, font, UiTextures.ICON_AUDIO, GalmeTroUiTheme.textHint(),
                        Component.translatable("galmetro.hud.replay_audio",
                                ForceCardKeybind.replayBracket()), x + HudLayout.PAD, cy);
            }

            // The ease row is the last row drawn on a flipped card.
            cy += drawEaseRow(g, font, card, x + HudLayout.PAD, cy, lh, wrapW);
        } else {
            // The return value is ignored because the flip hint is the last row.
            drawIconHintRow(g, font, UiTextures.ICON_FLIP, GalmeTroUiTheme.textHint(),
                    Component.translatable("galmetro.hud.flip_hint",
                            ForceCardKeybind.flipBracket()), x + HudLayout.PAD, cy);
        }
    }

    private static int drawIconHintRow(final GuiGraphicsExtractor g, final Font font,
                                       final Identifier icon, final int iconFallback,
                                       final Component text, final int x, final int y) {
        UiDraw.drawIconTextRow(g, font, icon, iconFallback, text, x, y, GalmeTroUiTheme.textHint());
        // Returns the row height so callers can move cy forward with the same value the height sum
        // used.
        return hintRowHeight(font, icon);
    }

    private static int hintRowHeight(final Font font, final Identifier icon) {
        // Takes the taller of a text line and the icon, plus 6 px spacing.
        return Math.max(font.lineHeight, UiDraw.iconSize(icon)) + 6;
    }

    private int drawEaseRow(final GuiGraphicsExtractor g, final Font font, final AnkiCard card,
                            final int x, final int y, final int lh, final int wrapW) {
        final List<AnswerRowFormatter.AnswerLabel> labels = AnswerRowFormatter.labels(card);
        if (labels.isEmpty()) return 0;

        final int gap = 4;
        final int totalW = easeRowChipWidth(font, labels, gap);
        // All chips go on one row if they fit the wrap width with their gaps. Otherwise the first
        // half, rounded up, goes on row one and the rest on row two; 3 labels give 2 chips on top
        // and 1 below.
        if (totalW <= wrapW) {
            int ex = x;
            for (int i = 0; i < labels.size(); i++) {
                if (i > 0) ex += gap;
                final var label = labels.get(i);
                UiDraw.drawEaseChip(g, font, label.text(), label.ease(), ex, y);
                ex += UiDraw.easeChipWidth(font, label.text());
            }
            return lh + 4;
        }

        final int split = Math.max(1, (labels.size() + 1) / 2);
        int ex = x;
        for (int i = 0; i < split; i++) {
            if (i > 0) ex += gap;
            final var label = labels.get(i);
            UiDraw.drawEaseChip(g, font, label.text(), label.ease(), ex, y);
            ex += UiDraw.easeChipWidth(font, label.text());
        }

        ex = x;
        // The second row starts one chip height plus 2 px below the first.
        final int y2 = y + lh + 4 + 2;
        for (int i = split; i < labels.size(); i++) {
            if (i > split) ex += gap;
            final var label = labels.get(i);
            UiDraw.drawEaseChip(g, font, label.text(), label.ease(), ex, y2);
            ex += UiDraw.easeChipWidth(font, label.text());
        }
        // Two chip rows, the 2 px between them and 6 px below; easeRowHeight must return the same
        // amount.
        return (lh + 4) * 2 + 6 + 2;
    }

    /**
     * Makes the same one-row or two-row choice as drawEaseRow, with the same 4 px gap and wrap
     * width, so the measured height matches the drawn height.
     */
    private int easeRowHeight(final Font font, final int lh, final ModConfig cfg) {
        final List<AnswerRowFormatter.AnswerLabel> labels = AnswerRowFormatter.labels(state.currentCard());
        if (labels.isEmpty()) return 0;
        final int chipH = lh + 4;
        return easeRowChipWidth(font, labels, 4) <= HudLayout.wrapWidth(cfg)
                ? chipH
                : chipH * 2 + 6 + 2;
    }

    private static int easeRowChipWidth(final Font font, final List<AnswerRowFormatter.AnswerLabel> labels,
                                        final int gap) {
        int w = 0;
        for (int i = 0; i < labels.size(); i++) {
            if (i > 0) w += gap;
            w += UiDraw.easeChipWidth(font, labels.get(i).text());
        }
        return w;
    }

    private static List<FormattedCharSequence> splitLimited(final Font font, final Component text,
                                                            final int wrapW, final ModConfig cfg) {
        final var all = font.split(text, wrapW);
        final int max = HudLayout.maxBodyLines(cfg);
        // Past the limit, the first max lines are kept and one ellipsis line is added; with a
        // limit of 6 and 9 wrapped lines the result is 6 lines plus "… (+3 lines)". Only the first
        // wrapped line of that ellipsis text is used.
        if (all.size() <= max) return all;

        final var out = new java.util.ArrayList<FormattedCharSequence>(all.subList(0, max));
        final int omitted = all.size() - max;
        final var ellipsis = font.split(Component.literal("\u2026 (+" + omitted + " lines)"), wrapW);
        if (!ellipsis.isEmpty()) out.add(ellipsis.get(0));
        return out;
    }
}
