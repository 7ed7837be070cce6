/*
 * Edits the UI appearance settings on a working copy and previews each change live by copying that
 * copy into the shared config before every frame is drawn. On construction the live settings are
 * snapshotted twice: once as the draft being edited and once as the state to restore. A scrolling
 * left column of preset, colour-row and alpha-slider widgets edits the draft. A right-hand HSV
 * picker and hex box both write to whichever colour row is selected. Done saves the draft to disk,
 * while Cancel and Escape copy the snapshot back into the live config before returning to the
 * parent screen.
 */
package com.galmetro.client.screen;

import com.galmetro.client.ui.GalmeTroUiTheme;
import com.galmetro.client.ui.HsvColorPickerWidget;
import com.galmetro.client.ui.UiColorParser;
import com.galmetro.client.ui.UiDraw;
import com.galmetro.client.ui.UiTextures;
import com.galmetro.config.ModConfig;
import com.galmetro.config.UiAppearanceConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AppearanceConfigScreen extends GalmeTroThemedScreen {

    /**
     * Layout constants in pixels; each colour or slider row advances the scrolling column by
     * ROW_GAP, and each section adds SECTION_HEADER_H before its rows and SECTION_GAP after them.
     */
    private static final int ROW_GAP = 28;
    private static final int SECTION_GAP = 12;
    private static final int SECTION_HEADER_H = 18;
    private static final int PREVIEW_H = 56;
    private static final int RIGHT_PANEL_PAD = 12;

    /**
     * Order of the preset button's cycle; indexes stored in presetIndex point into this list.
     */
    private static final List<String> PRESETS = List.of(
            "default",
            "anki",
            "contrast",
            "dark",
            "light");

    private final Screen parent;
    /**
     * The draft receives every edit, while savedAppearance keeps the pre-edit live settings so
     * Cancel and Escape can undo the live preview.
     */
    private final UiAppearanceConfig draft = UiAppearanceConfig.createDefault();
    private final UiAppearanceConfig savedAppearance = UiAppearanceConfig.createDefault();

    /**
     * Rebuilt on every init; scrollingWidgets holds each left-column widget with its unscrolled
     * offset from contentTop, so scrolling only needs to move them.
     */
    private final List<PositionedWidget> scrollingWidgets = new ArrayList<>();
    private final List<SectionMarker> sectionMarkers = new ArrayList<>();
    private final List<ColorField> colorFields = new ArrayList<>();

    private Button presetButton;
    private AlphaSlider panelAlphaSlider;
    private AlphaSlider screenAlphaSlider;
    private AlphaSlider dividerAlphaSlider;
    private AlphaSlider chipAlphaSlider;
    private HsvColorPickerWidget colorPicker;
    private EditBox hexBox;

    /**
     * Target of picker and hex-box edits; null only until init selects the first colour row.
     */
    private ColorField selectedField;
    private int panelLeft;
    private int panelTop;
    private int panelRight;
    private int panelBottom;
    private int splitX;
    private int leftLeft;
    private int leftWidth;
    private int leftWidgetW;
    private int contentTop;
    private int contentBottom;
    private int contentHeight;
    /**
     * Pixels the left column is scrolled down, kept between 0 and maxScrollOffset().
     */
    private int scrollOffset;
    private int pickerPanelLeft;
    private int pickerPanelTop;
    private int pickerPanelRight;
    private int pickerPanelBottom;
    private int presetIndex;
    private Component statusLine = Component.empty();
    /**
     * Starts true so the first frame pushes the draft into the live config.
     */
    private boolean previewDirty = true;

    public AppearanceConfigScreen(Screen parent) {
        super(Component.translatable("galmetro.appearance.title"));
        this.parent = parent;
        // Copies the live settings into the snapshot, not the object itself, so the preview can
        // overwrite the live config without losing what to restore.
        this.savedAppearance.copyFrom(ModConfig.get().uiAppearance);
        this.draft.copyFrom(savedAppearance);
        // Positions the preset cycle at the stored preset, so the next press moves on from it.
        this.presetIndex = presetIndex(draft.preset);
    }

    @Override
    protected void init() {
        super.init();

        int margin = 16;
        this.panelLeft = margin;
        this.panelTop = margin;
        this.panelRight = width - margin;
        this.panelBottom = height - margin;
        int innerW = panelRight - panelLeft;
        // The left column takes 11/20 of the inner width; for a 400-pixel screen, innerW is 368
        // and splitX is 16 + 4048/20 = 218.
        this.splitX = panelLeft + (innerW * 11) / 20;
        this.leftLeft = panelLeft + RIGHT_PANEL_PAD;
        this.leftWidth = splitX - leftLeft - 8;
        this.leftWidgetW = leftWidth;
        // Scrolling content starts below the header and the fixed preview strip, so with the
        // 16-pixel margin contentTop is 120.
        this.contentTop = panelTop + 48 + PREVIEW_H;
        this.contentBottom = panelBottom - 48;

        this.pickerPanelLeft = splitX + 4;
        this.pickerPanelTop = panelTop + 40;
        this.pickerPanelRight = panelRight - RIGHT_PANEL_PAD;
        this.pickerPanelBottom = panelBottom - 52;

        // Init runs again on resize, so the lists are emptied first to avoid duplicate rows and
        // stale widgets.
        scrollingWidgets.clear();
        sectionMarkers.clear();
        colorFields.clear();

        int row = 0;

        presetButton = Button.builder(presetLabel(), b -> cyclePreset())
                .bounds(leftLeft, 0, leftWidgetW, 20)
                .build();
        addScrollingWidget(presetButton, row);
        row += ROW_GAP;

        addSection("galmetro.appearance.section.panels", row);
        row += SECTION_HEADER_H;
        addColorField("galmetro.appearance.panel_fill", row, c -> c.panelFill, (c, v) -> c.panelFill = v);
        row += ROW_GAP;
        panelAlphaSlider = addAlphaSlider("galmetro.appearance.panel_fill_alpha", row, draft.panelFillAlpha,
                v -> draft.panelFillAlpha = v);
        row += ROW_GAP;
        addColorField("galmetro.appearance.screen_fill", row, c -> c.screenFill, (c, v) -> c.screenFill = v);
        row += ROW_GAP;
        screenAlphaSlider = addAlphaSlider("galmetro.appearance.screen_fill_alpha", row, draft.screenFillAlpha,
                v -> draft.screenFillAlpha = v);
        row += ROW_GAP;
        addColorField("galmetro.appearance.panel_border", row, c -> c.panelBorder, (c, v) -> c.panelBorder = v);
        row += ROW_GAP;
        addColorField("galmetro.appearance.accent", row, c -> c.accent, (c, v) -> c.accent = v);
        row += ROW_GAP;
        addColorField("galmetro.appearance.panel_inner", row, c -> c.panelInner, (c, v) -> c.panelInner = v);
        row += ROW_GAP + SECTION_GAP;

        addSection("galmetro.appearance.section.text", row);
        row += SECTION_HEADER_H;
        addColorField("galmetro.appearance.text_header", row, c -> c.textHeader, (c, v) -> c.textHeader = v);
        row += ROW_GAP;
        addColorField("galmetro.appearance.text_body", row, c -> c.textBody, (c, v) -> c.textBody = v);
        row += ROW_GAP;
        addColorField("galmetro.appearance.text_muted", row, c -> c.textMuted, (c, v) -> c.textMuted = v);
        row += ROW_GAP;
        addColorField("galmetro.appearance.text_hint", row, c -> c.textHint, (c, v) -> c.textHint = v);
        row += ROW_GAP;
        addColorField("galmetro.appearance.text_section", row, c -> c.textSection, (c, v) -> c.textSection = v);
        row += ROW_GAP + SECTION_GAP;

        addSection("galmetro.appearance.section.ease", row);
        row += SECTION_HEADER_H;
        addColorField("galmetro.appearance.ease_again", row, c -> c.easeAgain, (c, v) -> c.easeAgain = v);
        row += ROW_GAP;
        addColorField("galmetro.appearance.ease_hard", row, c -> c.easeHard, (c, v) -> c.easeHard = v);
        row += ROW_GAP;
        addColorField("galmetro.appearance.ease_good", row, c -> c.easeGood, (c, v) -> c.easeGood = v);
        row += ROW_GAP;
        addColorField("galmetro.appearance.ease_easy", row, c -> c.easeEasy, (c, v) -> c.easeEasy = v);
        row += ROW_GAP + SECTION_GAP;

        addSection("galmetro.appearance.section.status", row);
        row += SECTION_HEADER_H;
        addColorField("galmetro.appearance.status_ok", row, c -> c.statusOk, (c, v) -> c.statusOk = v);
        row += ROW_GAP;
        addColorField("galmetro.appearance.status_warn", row, c -> c.statusWarn, (c, v) -> c.statusWarn = v);
        row += ROW_GAP;
        addColorField("galmetro.appearance.status_err", row, c -> c.statusErr, (c, v) -> c.statusErr = v);
        row += ROW_GAP;
        addColorField("galmetro.appearance.status_disabled", row, c -> c.statusDisabled, (c, v) -> c.statusDisabled = v);
        row += ROW_GAP + SECTION_GAP;

        addSection("galmetro.appearance.section.effects", row);
        row += SECTION_HEADER_H;
        dividerAlphaSlider = addAlphaSlider("galmetro.appearance.divider_alpha", row, draft.dividerAlpha,
                v -> draft.dividerAlpha = v);
        row += ROW_GAP;
        chipAlphaSlider = addAlphaSlider("galmetro.appearance.chip_alpha", row, draft.chipBackgroundAlpha,
                v -> draft.chipBackgroundAlpha = v);
        row += ROW_GAP;

        // Sums every row and section step, giving a last row offset of 782 and a contentHeight of
        // 802.
        contentHeight = row + 20;
        // Keeps the current scroll across a resize but pulls it back if the new viewport is
        // taller.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset()));
        updateScrollingWidgets();

        markPreviewDirty();

        // Centres a 114-pixel span horizontally in the picker panel.
        int pickerX = pickerPanelLeft + (pickerPanelRight - pickerPanelLeft - 114) / 2;
        int pickerY = pickerPanelTop + 36;
        // A picker from an earlier init is disposed before it is replaced.
        if (colorPicker != null) {
            colorPicker.dispose();
        }
        colorPicker = new HsvColorPickerWidget(minecraft, pickerX, pickerY, this::applyPickerToSelectedField);
        colorPicker.setOnChanged(this::applyPickerToSelectedField);
        addRenderableWidget(colorPicker);

        // The hex box is at most 120 pixels wide but shrinks to leave 12 pixels each side in a
        // narrow panel.
        int hexW = Math.min(120, pickerPanelRight - pickerPanelLeft - 24);
        int hexX = pickerPanelLeft + (pickerPanelRight - pickerPanelLeft - hexW) / 2;
        int hexY = pickerY + 108;
        hexBox = new EditBox(font, hexX, hexY, hexW, 20, Component.translatable("galmetro.appearance.hex_label"));
        hexBox.setMaxLength(8);
        hexBox.setHint(Component.literal("#RRGGBB"));
        // Selected once the picker and hex box exist, so both start from the field's colour.
        if (!colorFields.isEmpty()) {
            selectColorField(colorFields.getFirst());
        }
        // The responder is attached after the first selection, so that selection's setValue does
        // not reach onHexEdited.
        hexBox.setResponder(this::onHexEdited);
        addRenderableWidget(hexBox);

        int footerY = panelBottom - 36;
        int btnW = 64;
        int gap = 6;
        // Three 64-pixel buttons with two 6-pixel gaps span 204 pixels, centred from width / 2 -
        // 102.
        int totalW = btnW * 3 + gap * 2;
        int startX = width / 2 - totalW / 2;
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> saveAndClose())
                .bounds(startX, footerY, btnW, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> cancel())
                .bounds(startX + btnW + gap, footerY, btnW, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("galmetro.appearance.reset"), b -> resetAppearance())
                .bounds(startX + (btnW + gap) * 2, footerY, btnW, 20)
                .build());
    }

    private void addSection(String key, int baseY) {
        sectionMarkers.add(new SectionMarker(baseY, Component.translatable(key)));
    }

    private void addScrollingWidget(AbstractWidget widget, int baseY) {
        scrollingWidgets.add(new PositionedWidget(widget, baseY));
        addRenderableWidget(widget);
    }

    /**
     * Creates one colour row whose getter and setter bind it to a single draft field; the row's
     * button is created first and stored on the field afterwards.
     */
    private void addColorField(String labelKey, int baseY, Function<UiAppearanceConfig, String> getter,
            BiConsumer<UiAppearanceConfig, String> setter) {
        ColorField field = new ColorField(labelKey, baseY, getter, setter);
        Button row = Button.builder(colorRowLabel(labelKey, getter.apply(draft)), b -> selectColorField(field))
                .bounds(leftLeft, 0, leftWidgetW, 20)
                .build();
        field.button = row;
        colorFields.add(field);
        addScrollingWidget(row, baseY);
    }

    private Component colorRowLabel(String labelKey, String hex) {
        return Component.translatable("galmetro.appearance.color_row",
                Component.translatable(labelKey),
                "#" + hex);
    }

    /**
     * Every row label is first reset to name plus hex, and then only the chosen row shows the
     * selected label. This clears the marker from the previous selection. The picker and hex box
     * are then loaded from the field's current value.
     */
    private void selectColorField(ColorField field) {
        selectedField = field;
        for (ColorField candidate : colorFields) {
            candidate.button.setMessage(colorRowLabel(candidate.labelKey, candidate.getter.apply(draft)));
        }
        selectedField.button.setMessage(Component.translatable("galmetro.appearance.color_row_selected",
                Component.translatable(field.labelKey)));
        if (colorPicker != null) {
            colorPicker.setFromHex(field.getter.apply(draft));
        }
        if (hexBox != null) {
            hexBox.setValue("#" + field.getter.apply(draft));
        }
    }

    /**
     * The picker's colour becomes the selected field's value, and the preset is marked custom
     * since the draft no longer matches a named preset. The selected row keeps its selected label.
     */
    private void applyPickerToSelectedField() {
        if (selectedField == null || colorPicker == null) {
            return;
        }
        String hex = colorPicker.currentHex();
        draft.preset = "custom";
        selectedField.setter.accept(draft, hex);
        if (hexBox != null) {
            hexBox.setValue("#" + hex);
        }
        selectedField.button.setMessage(Component.translatable("galmetro.appearance.color_row_selected",
                Component.translatable(selectedField.labelKey)));
        if (presetButton != null) {
            presetButton.setMessage(presetLabel());
        }
        markPreviewDirty();
    }

    private void onHexEdited(String raw) {
        if (selectedField == null) {
            return;
        }
        // Unparseable input falls back to the field's current value, so the equality check below
        // then ignores it until the text is valid.
        String hex = UiAppearanceConfig.normalizeHex(raw, selectedField.getter.apply(draft));
        // The box also echoes colours set by code (row selection, presets); those change nothing.
        if (hex.equals(selectedField.getter.apply(draft))) {
            return;
        }
        draft.preset = "custom";
        selectedField.setter.accept(draft, hex);
        if (colorPicker != null) {
            colorPicker.setFromHex(hex);
        }
        if (presetButton != null) {
            presetButton.setMessage(presetLabel());
        }
        markPreviewDirty();
    }

    /**
     * Each slider change is forwarded to the caller's setter and also flags the preview, so the
     * next frame shows the new alpha.
     */
    private AlphaSlider addAlphaSlider(String labelKey, int baseY, int initial, IntConsumer consumer) {
        AlphaSlider slider = new AlphaSlider(leftLeft, 0, leftWidgetW, Component.translatable(labelKey), initial,
                v -> {
                    consumer.accept(v);
                    markPreviewDirty();
                });
        addScrollingWidget(slider, baseY);
        return slider;
    }

    private void markPreviewDirty() {
        previewDirty = true;
    }

    private void cyclePreset() {
        // Wraps after the last entry, from index 4 back to 0. A draft loaded as an unknown preset
        // starts at index 0, so the first press applies "anki".
        presetIndex = (presetIndex + 1) % PRESETS.size();
        draft.applyPreset(PRESETS.get(presetIndex));
        reloadFieldsFromDraft();
        presetButton.setMessage(presetLabel());
        statusLine = Component.translatable("galmetro.appearance.preset_applied", PRESETS.get(presetIndex));
        markPreviewDirty();
    }

    /**
     * Re-runs selectColorField on the current selection so the picker and hex box follow the new
     * values. Sliders are set with setAlpha, which only changes their displayed value and text.
     */
    private void reloadFieldsFromDraft() {
        for (ColorField field : colorFields) {
            field.button.setMessage(colorRowLabel(field.labelKey, field.getter.apply(draft)));
        }
        if (selectedField != null) {
            selectColorField(selectedField);
        }
        panelAlphaSlider.setAlpha(draft.panelFillAlpha);
        screenAlphaSlider.setAlpha(draft.screenFillAlpha);
        dividerAlphaSlider.setAlpha(draft.dividerAlpha);
        chipAlphaSlider.setAlpha(draft.chipBackgroundAlpha);
    }

    private Component presetLabel() {
        return Component.translatable("galmetro.appearance.preset_button",
                Component.translatable("galmetro.appearance.preset." + draft.preset));
    }

    /**
     * Null maps to "default", and matching ignores case; a name not in PRESETS, such as "custom",
     * yields 0.
     */
    private static int presetIndex(String preset) {
        int idx = PRESETS.indexOf(preset == null ? "default" : preset.toLowerCase(Locale.ROOT));
        return idx >= 0 ? idx : 0;
    }

    /**
     * Takes the final widget values into the draft, clamps it and stores it both in the live
     * config and on disk. It then leaves through setScreen rather than onClose, so the snapshot is
     * not restored.
     */
    private void saveAndClose() {
        applyDraftFromWidgets();
        draft.preset = "custom";
        draft.clamp();
        ModConfig.get().uiAppearance.copyFrom(draft);
        ModConfig.save();
        if (colorPicker != null) {
            colorPicker.dispose();
        }
        minecraft.setScreen(parent);
    }

    private void cancel() {
        // The preview has already overwritten the live config, so the snapshot is copied back
        // before leaving.
        ModConfig.get().uiAppearance.copyFrom(savedAppearance);
        if (colorPicker != null) {
            colorPicker.dispose();
        }
        minecraft.setScreen(parent);
    }

    /**
     * Only the draft is reset here; the live config follows on the next frame's preview sync, and
     * nothing is saved until Done.
     */
    private void resetAppearance() {
        draft.copyFrom(UiAppearanceConfig.createDefault());
        presetIndex = 0;
        reloadFieldsFromDraft();
        presetButton.setMessage(presetLabel());
        statusLine = Component.translatable("galmetro.appearance.reset_done");
        markPreviewDirty();
    }

    private void applyDraftFromWidgets() {
        // Routes the picker colour through the selected field first, then lets any valid text in
        // the hex box override it. Slider values are then read directly.
        applyPickerToSelectedField();
        if (hexBox != null && selectedField != null) {
            selectedField.setter.accept(draft,
                    UiAppearanceConfig.normalizeHex(hexBox.getValue(), selectedField.getter.apply(draft)));
        }
        draft.panelFillAlpha = panelAlphaSlider.alpha();
        draft.screenFillAlpha = screenAlphaSlider.alpha();
        draft.dividerAlpha = dividerAlphaSlider.alpha();
        draft.chipBackgroundAlpha = chipAlphaSlider.alpha();
        draft.clamp();
    }

    // Pushes the draft into the live config so the rest of the UI previews it.
    private void syncPreviewIfDirty() {
        // Copying is skipped on frames where nothing changed since the last sync.
        if (!previewDirty) {
            return;
        }
        // Slider positions are read again because the draft may not yet hold the latest drag
        // value.
        draft.panelFillAlpha = panelAlphaSlider.alpha();
        draft.screenFillAlpha = screenAlphaSlider.alpha();
        draft.dividerAlpha = dividerAlphaSlider.alpha();
        draft.chipBackgroundAlpha = chipAlphaSlider.alpha();
        draft.clamp();
        // The live config is overwritten with the draft, so GalmeTroUiTheme colours used later in
        // this frame, including this screen's own chrome, already show the edit.
        ModConfig.get().uiAppearance.copyFrom(draft);
        previewDirty = false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Runs before any drawing so this frame's theme colours come from the draft.
        syncPreviewIfDirty();
        drawThemedBackdrop(graphics);
        UiDraw.drawPanel(graphics, panelLeft, panelTop, panelRight - panelLeft, panelBottom - panelTop, UiDraw.PanelKind.SCREEN);

        int headerY = panelTop + 10;
        int headerLh = font.lineHeight;
        int headerLeft = panelLeft + 12;
        int iconEnd = UiDraw.drawIcon(graphics, UiTextures.ICON_LOGO, GalmeTroUiTheme.textHeader(),
                headerLeft, headerY, headerLh);
        graphics.text(font, title, UiDraw.headerTextX(headerLeft, iconEnd), headerY, GalmeTroUiTheme.textHeader(), false);

        // The preview strip is capped at 200 pixels wide and sits between the header and
        // contentTop.
        int previewW = Math.min(leftWidgetW, 200);
        UiDraw.drawAppearancePreview(graphics, font, leftLeft, panelTop + 40, previewW);

        graphics.fill(splitX, panelTop + 36, splitX + 1, panelBottom - 44, GalmeTroUiTheme.panelBorder());

        UiDraw.drawPanel(graphics, pickerPanelLeft, pickerPanelTop, pickerPanelRight - pickerPanelLeft,
                pickerPanelBottom - pickerPanelTop, UiDraw.PanelKind.SCREEN, 0xFF101010);
        graphics.text(font, Component.translatable("galmetro.appearance.picker_title"),
                pickerPanelLeft + 12, pickerPanelTop + 8, GalmeTroUiTheme.textSection(), false);

        if (selectedField != null) {
            graphics.text(font,
                    Component.translatable("galmetro.appearance.editing", Component.translatable(selectedField.labelKey)),
                    pickerPanelLeft + 12, pickerPanelTop + 22, GalmeTroUiTheme.textMuted(), false);
            int swatchX = pickerPanelRight - 12 - 28;
            int swatchY = pickerPanelTop + 18;
            // The swatch is drawn opaque, since the colour rows carry no alpha of their own.
            UiDraw.drawColorSwatch(graphics, swatchX, swatchY, 24, UiColorParser.opaque(selectedField.getter.apply(draft)));
        }

        for (SectionMarker marker : sectionMarkers) {
            // Section titles scroll with the rows and are drawn only if some part of them lies
            // within contentTop..contentBottom.
            int y = contentTop + marker.baseY - scrollOffset;
            if (y + font.lineHeight >= contentTop && y <= contentBottom) {
                UiDraw.drawSectionHeader(graphics, font, marker.title, leftLeft - 4, y);
            }
        }

        // Draws the registered widgets after the panels, so buttons and sliders appear on top of
        // them.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (!statusLine.getString().isEmpty()) {
            graphics.text(font, statusLine, leftLeft, panelBottom - 58, GalmeTroUiTheme.textMuted(), false);
        }

        graphics.fill(panelLeft + 8, panelBottom - 42, panelRight - 8, panelBottom - 41, GalmeTroUiTheme.panelBorder());

        int scrollTrackX = splitX - 10;
        // The scrollbar is shown only when the content is taller than the viewport.
        if (maxScrollOffset() > 0) {
            UiDraw.drawScrollbar(graphics, scrollTrackX, contentTop, contentBottom - contentTop,
                    scrollOffset, maxScrollOffset());
        }
    }

    @Override
    public void onClose() {
        // Escape ends up here, discards the preview and returns to the parent like Cancel. Done and
        // Cancel switch screens directly with setScreen, so a save is not undone by this path.
        if (colorPicker != null) {
            colorPicker.dispose();
            // Cleared after disposal so a later re-init does not dispose the same picker twice.
            colorPicker = null;
        }
        ModConfig.get().uiAppearance.copyFrom(savedAppearance);
        minecraft.setScreen(parent);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling applies only over the left column. Each notch moves 24 pixels, and a negative
        // scrollY moves the content further down the list.
        if (mouseX < splitX && maxScrollOffset() > 0) {
            int next = scrollOffset + (scrollY < 0 ? 24 : -24);
            next = Math.max(0, Math.min(next, maxScrollOffset()));
            // At either end the clamped value equals the current one, so the event falls through
            // to the base screen.
            if (next != scrollOffset) {
                scrollOffset = next;
                updateScrollingWidgets();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void updateScrollingWidgets() {
        for (PositionedWidget positioned : scrollingWidgets) {
            AbstractWidget widget = positioned.widget;
            // Example: with scrollOffset 24, a widget at baseY 0 lands at contentTop - 24. Its
            // 20-pixel height ends before contentTop, so it is hidden.
            int y = contentTop + positioned.baseY - scrollOffset;
            widget.setX(leftLeft);
            widget.setY(y);
            boolean visible = y < contentBottom && y + widget.getHeight() > contentTop;
            widget.visible = visible;
            // Widgets outside the viewport are also made inactive, so a hidden row cannot take
            // clicks or keys.
            widget.active = visible;
        }
    }

    private int maxScrollOffset() {
        // Viewport height is floored at 1; with a 300-pixel screen it is 236 - 120 = 116, so the
        // maximum scroll is 802 - 116 = 686.
        return Math.max(0, contentHeight - Math.max(1, contentBottom - contentTop));
    }

    /**
     * Int-only callback used for the alpha sliders, from addAlphaSlider's setter to each slider's
     * responder.
     */
    private interface IntConsumer {
        void accept(int value);
    }

    /**
     * baseY is the unscrolled offset from contentTop, as for PositionedWidget.
     */
    private record SectionMarker(int baseY, Component title) {
    }

    private record PositionedWidget(AbstractWidget widget, int baseY) {
    }

    /**
     * One editable colour: the label key, row offset, and accessor pair that read and write its
     * hex value on any UiAppearanceConfig.
     */
    private static final class ColorField {
        final String labelKey;
        final int baseY;
        final Function<UiAppearanceConfig, String> getter;
        final BiConsumer<UiAppearanceConfig, String> setter;
        Button button;

        ColorField(String labelKey, int baseY, Function<UiAppearanceConfig, String> getter,
                BiConsumer<UiAppearanceConfig, String> setter) {
            this.labelKey = labelKey;
            this.baseY = baseY;
            this.getter = getter;
            this.setter = setter;
        }
    }

    /**
     * Maps the slider's 0.0..1.0 value to an alpha of 0..255 and shows it as a percentage after
     * the label.
     */
    private static final class AlphaSlider extends AbstractSliderButton {

        private final Component label;
        private final IntConsumer responder;

        private AlphaSlider(int x, int y, int width, Component label, int initialAlpha, IntConsumer responder) {
            super(x, y, width, 20, Component.empty(), initialAlpha / 255.0);
            this.label = label;
            this.responder = responder;
            // Called once the label is assigned, so the first text already shows the starting
            // percentage.
            updateMessage();
        }

        int alpha() {
            // Rounds to the nearest step: a value of 0.5 gives 127.5, which rounds to 128.
            return (int) Math.round(value * 255.0);
        }

        void setAlpha(int alpha) {
            // Clamps out-of-range input: 300 becomes 1.0 and a negative alpha becomes 0.0. The
            // responder is not called, so programmatic changes do not flag the preview.
            this.value = Math.max(0.0, Math.min(1.0, alpha / 255.0));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Integer division floors the percentage: alpha 128 gives 12800 / 255, which is 50.
            int percent = (alpha() * 100) / 255;
            setMessage(Component.literal(label.getString() + ": " + percent + "%"));
        }

        @Override
        protected void applyValue() {
            responder.accept(alpha());
        }
    }
}
