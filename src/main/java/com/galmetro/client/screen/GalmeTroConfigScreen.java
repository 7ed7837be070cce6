/*
 * Shows the mod's scrollable settings panel and edits a set of draft fields that are written to
 * ModConfig only when Done is pressed; Cancel and Escape drop the drafts. The constructor copies
 * ModConfig into the drafts. init then builds widgets and gives each one a virtual baseY, and
 * updateScrollingWidgets maps those offsets onto the visible band after every scroll. Sliders snap
 * to fixed stop lists and push each change into a draft through a callback. Deck refresh runs
 * asynchronously against the URL typed in the box, and its result is applied on the client thread.
 * Reset writes appearance defaults into the live config at once.
 */
package com.galmetro.client.screen;

import com.galmetro.GalmeTro;
import com.galmetro.client.GalmeTroClient;
import com.galmetro.client.hud.HudCorner;
import com.galmetro.client.scheduler.CardScheduler;
import com.galmetro.client.ui.GalmeTroUiTheme;
import com.galmetro.client.ui.UiDraw;
import com.galmetro.client.ui.UiTextures;
import com.galmetro.config.ModConfig;
import com.galmetro.config.UiAppearanceConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * Main in-game settings screen.
 */
public final class GalmeTroConfigScreen extends GalmeTroThemedScreen {

   /**
    * Width shared by every scrolling widget, including the sliders; contentLeft centres a column
    * of this width.
    */
   private static final int WIDGET_W = 200;
   /**
    * A widget row takes 20 pixels plus 8 of spacing. SECTION_GAP adds space before the next
    * section, and SECTION_HEADER_H reserves room for the header text.
    */
   private static final int ROW_GAP = 28;
   private static final int SECTION_GAP = 12;
   private static final int SECTION_HEADER_H = 18;

   /**
    * Sliders can only yield values from these lists. updateMessage picks the label format by
    * comparing list references, so each list must remain its own constant.
    */
   private static final List<Integer> HUD_WIDTH_STOPS = List
           .of(180, 200, 220, 240, 260, 280);
   private static final List<Integer> HUD_LINES_STOPS = List
           .of(6, 8, 10, 12, 14, 16, 18, 20);
   /**
    * A value of 0 is shown as off by intervalLabel.
    */
   private static final List<Integer> TIMER_STOPS_SECONDS = List.of(0, 15, 30, 45, 60, 90, 120, 180, 240, 300,
           420, 600, 720, 900, 1200, 1500, 1800, 2700, 3600);
   /**
    * 101 stops, so volume moves in one-percent steps.
    */
   private static final List<Integer> VOLUME_STOPS_PERCENT = IntStream.rangeClosed(0, 100)
           .boxed().toList();
   private static final List<Integer> DAMAGE_DELAY_STOPS_SECONDS = List.of(0, 1, 2, 3, 4, 5, 7, 10, 15, 20,
           30, 45, 60);

   /**
    * Screen restored by Done, Cancel and Escape.
    */
   private final Screen parent;
   /**
    * Draft values. Widget callbacks update them and widgets are rebuilt from them, so edits
    * survive a resize, but ModConfig is untouched until saveAndClose.
    */
   private boolean enabled;
   private boolean showIdleStatusPill;
   private boolean autoplayCardAudio;
   private boolean showDeckNameInHud;
   private String urlString;
   private String selectedDeck;
   private HudCorner hudCorner;
   private int hudPanelWidth;
   private int hudMaxBodyLines;
   private int audioVolumePercent;
   private int autoPopupIntervalSeconds;
   private int combatCooldownSeconds;

   /**
    * Starts with the client's cached names and is replaced after each successful refresh.
    */
   private final List<String> decks = new ArrayList<>();
   /**
    * Drawn above the footer only when its text is non-empty.
    */
   private Component statusLine = Component.empty();

   private CycleButton<Boolean> enabledCycle;
   private CycleButton<Boolean> idlePillCycle;
   private CycleButton<Boolean> showDeckNameCycle;
   private CycleButton<Boolean> autoplayAudioCycle;
   private Button hudCornerButton;
   private EditBox urlBox;
   private Button deckButton;
   private SettingsSlider volumeSlider;
   private SettingsSlider intervalSlider;
   private SettingsSlider damageDelaySlider;
   private SettingsSlider hudWidthSlider;
   private SettingsSlider hudLinesSlider;

   /**
    * Each entry pairs a widget with its offset below contentTop; both lists are cleared at the
    * start of every init.
    */
   private final List<PositionedWidget> scrollingWidgets = new ArrayList<>();
   private final List<SectionMarker> sectionMarkers = new ArrayList<>();
   private int panelLeft;
   private int panelTop;
   private int panelRight;
   private int panelBottom;
   private int contentLeft;
   private int contentTop;
   private int contentBottom;
   private int contentHeight;
   /**
    * Not reset in init, only clamped there, so the scroll position survives a rebuild.
    */
   private int scrollOffset;
   /**
    * deckTop is a baseY offset, not a screen y, so rebuildDeckButton can put a new button back in
    * the same row.
    */
   private int deckLeft;
   private int deckTop;
   private int deckWidth;
   /**
    * Allows one refresh at a time: the click claims it with compareAndSet and the completion
    * callback releases it.
    */
   private final AtomicBoolean refreshPending = new AtomicBoolean(false);

   /**
    * Copies each ModConfig setting into the matching draft field so the widgets can start from the
    * saved values.
    */
   public GalmeTroConfigScreen(Screen parent) {
      super(Component.translatable("galmetro.config.title"));
      this.parent = parent;
      ModConfig cfg = ModConfig.get();
      this.enabled = cfg.enabled;
      this.showIdleStatusPill = cfg.showIdleStatusPill;
      this.autoplayCardAudio = cfg.autoplayCardAudio;
      this.showDeckNameInHud = cfg.showDeckNameInHud;
      this.urlString = cfg.ankiConnectUrl;
      this.selectedDeck = cfg.selectedDeck;
      this.hudPanelWidth = cfg.hudPanelWidth;
      this.hudMaxBodyLines = cfg.hudMaxBodyLines;
      this.audioVolumePercent = cfg.audioVolumePercent;
      this.autoPopupIntervalSeconds = cfg.autoPopupIntervalSeconds;
      this.combatCooldownSeconds = cfg.combatCooldownSeconds;
      try {
         // The corner is stored by enum name; an unknown name falls back to TOP_LEFT instead of
         // failing the screen.
         this.hudCorner = HudCorner.valueOf(cfg.hudCorner);
      } catch (IllegalArgumentException e) {
         this.hudCorner = HudCorner.TOP_LEFT;
      }
      // Offers previously fetched deck names without waiting for a network call.
      this.decks.addAll(GalmeTroClient.cachedDeckNames());
   }

   @Override
   protected void init() {
      super.init();
      if (this.minecraft != null) {
         // Hides any deck-refresh toast still on screen when the panel opens.
         SystemToast.forceHide(this.minecraft.getToastManager(), GalmeTroClient.DECK_REFRESH_TOAST_SLOT);
      }

      int margin = 16;
      this.panelLeft = margin;
      this.panelTop = margin;
      this.panelRight = this.width - margin;
      this.panelBottom = this.height - margin;
      // Centres the widget column, e.g. a width of 480 gives 240 - 100 = 140.
      this.contentLeft = this.width / 2 - WIDGET_W / 2;
      // 52 pixels above the band hold the title and connection line; 48 below hold the status
      // line, divider and footer buttons.
      this.contentTop = this.panelTop + 52;
      this.contentBottom = this.panelBottom - 48;
      this.scrollingWidgets.clear();
      this.sectionMarkers.clear();

      // row accumulates baseY offsets. Widgets are created at y 0 because updateScrollingWidgets
      // sets their real position. The first section puts its header at 0, the toggles at 18 and
      // 46, and the next header at 46 + 28 + 12 = 86.
      int row = 0;
      this.addSection("galmetro.config.section.general", row);
      row += SECTION_HEADER_H;
      this.enabledCycle = CycleButton
              .onOffBuilder(this.enabled)
              .create(
                      this.contentLeft,
                      0,
                      WIDGET_W,
                      20,
                      Component.translatable("galmetro.config.enabled"),
                      (btn, value) -> this.enabled = value
              );
      this.addScrollingWidget(this.enabledCycle, row);
      row += ROW_GAP;
      this.idlePillCycle = CycleButton
              .onOffBuilder(this.showIdleStatusPill)
              .create(
                      this.contentLeft,
                      0,
                      WIDGET_W,
                      20,
                      Component.translatable("galmetro.config.show_idle_status"),
                      (btn, value) -> this.showIdleStatusPill = value
              );
      this.addScrollingWidget(this.idlePillCycle, row);
      row += ROW_GAP + SECTION_GAP;

      this.addSection("galmetro.config.section.connection", row);
      row += SECTION_HEADER_H;
      this.urlBox = new EditBox(
              this.font,
              this.contentLeft,
              0,
              WIDGET_W,
              20,
              Component.translatable("galmetro.config.url_label")
      );
      // Allows long URLs; the default EditBox limit is much shorter.
      this.urlBox.setMaxLength(2048);
      this.urlBox.setValue(this.urlString);
      // Keeps urlString in step with typing so a rebuild refills the box with the typed text.
      this.urlBox.setResponder(s -> this.urlString = s);
      this.urlBox.setHint(Component.translatable("galmetro.config.url_hint"));
      this.addScrollingWidget(this.urlBox, row);
      row += ROW_GAP;

      this.addScrollingWidget(Button.builder(
              Component.translatable("galmetro.config.refresh_decks"), b -> this.refreshDecks()
      ).bounds(this.contentLeft, 0, WIDGET_W, 20).build(), row);
      row += ROW_GAP;

      // Saved so the deck button can be rebuilt in this row after a refresh.
      this.deckLeft = this.contentLeft;
      this.deckTop = row;
      this.deckWidth = WIDGET_W;
      this.deckButton = this.buildDeckButton();
      this.addScrollingWidget(this.deckButton, row);
      row += ROW_GAP + SECTION_GAP;

      this.addSection("galmetro.config.section.review", row);
      row += SECTION_HEADER_H;
      this.intervalSlider = SettingsSlider.interval(
              this.contentLeft,
              0,
              this.autoPopupIntervalSeconds,
              value -> this.autoPopupIntervalSeconds = value
      );
      this.addScrollingWidget(this.intervalSlider, row);
      row += ROW_GAP;
      this.damageDelaySlider = SettingsSlider.damageDelay(
              this.contentLeft,
              0,
              this.combatCooldownSeconds,
              value -> this.combatCooldownSeconds = value
      );
      this.addScrollingWidget(this.damageDelaySlider, row);
      row += ROW_GAP;
      this.autoplayAudioCycle = CycleButton
              .onOffBuilder(this.autoplayCardAudio)
              .create(
                      this.contentLeft,
                      0,
                      WIDGET_W,
                      20,
                      Component.translatable("galmetro.config.autoplay_audio"),
                      (btn, value) -> this.autoplayCardAudio = value
              );
      this.addScrollingWidget(this.autoplayAudioCycle, row);
      row += ROW_GAP;
      this.volumeSlider = SettingsSlider.volume(
              this.contentLeft,
              0,
              this.audioVolumePercent,
              value -> this.audioVolumePercent = value
      );
      this.addScrollingWidget(this.volumeSlider, row);
      row += ROW_GAP + SECTION_GAP;

      this.addSection("galmetro.config.section.hud", row);
      row += SECTION_HEADER_H;
      // Each click steps to the next corner in enum order, wrapping at the end, and relabels this
      // button.
      this.hudCornerButton = Button.builder(
              hudCornerLabel(), b -> {
         this.hudCorner = nextHudCorner(this.hudCorner);
         b.setMessage(hudCornerLabel());
      }
      ).bounds(this.contentLeft, 0, WIDGET_W, 20).build();
      this.addScrollingWidget(this.hudCornerButton, row);
      row += ROW_GAP;

      this.hudWidthSlider = SettingsSlider.hudWidth(
              this.contentLeft,
              0,
              this.hudPanelWidth,
              value -> this.hudPanelWidth = value
      );
      this.addScrollingWidget(this.hudWidthSlider, row);
      row += ROW_GAP;
      this.hudLinesSlider = SettingsSlider.hudLines(
              this.contentLeft,
              0,
              this.hudMaxBodyLines,
              value -> this.hudMaxBodyLines = value
      );
      this.addScrollingWidget(this.hudLinesSlider, row);
      row += ROW_GAP;
      this.showDeckNameCycle = CycleButton
              .onOffBuilder(this.showDeckNameInHud)
              .create(
                      this.contentLeft,
                      0,
                      WIDGET_W,
                      20,
                      Component.translatable("galmetro.config.show_deck_name_hud"),
                      (btn, value) -> this.showDeckNameInHud = value
              );
      this.addScrollingWidget(this.showDeckNameCycle, row);
      row += ROW_GAP + SECTION_GAP;

      this.addSection("galmetro.config.section.appearance", row);
      row += SECTION_HEADER_H;
      // The appearance screen gets this screen as its parent, so closing it returns here and init
      // rebuilds the widgets from the drafts.
      this.addScrollingWidget(Button.builder(
              Component.translatable("galmetro.config.appearance_open"),
              b -> this.minecraft.setScreen(new AppearanceConfigScreen(this))
      ).bounds(this.contentLeft, 0, WIDGET_W, 20).build(), row);
      row += ROW_GAP;

      // The final row plus 20 pixels of padding; with the layout above this is 530 + 20 = 550,
      // which maxScrollOffset compares with the band height.
      this.contentHeight = row + 20;
      this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, this.maxScrollOffset()));
      this.updateScrollingWidgets();

      // Three 64-pixel buttons with two 6-pixel gaps make 204 pixels, centred below the divider.
      int footerY = this.panelBottom - 36;
      int btnW = 64, gap = 6;
      int totalW = btnW * 3 + gap * 2;
      int startX = this.width / 2 - totalW / 2;
      this.addRenderableWidget(Button.builder(
              Component.translatable("gui.done"), b -> this.saveAndClose()
      ).bounds(startX, footerY, btnW, 20).build());
      this.addRenderableWidget(Button.builder(
              Component.translatable("gui.cancel"), b -> this.cancel()
      ).bounds(startX + btnW + gap, footerY, btnW, 20).build());
      this.addRenderableWidget(Button.builder(
              Component.translatable("galmetro.config.reset_defaults"), b -> this.resetDefaults()
      ).bounds(startX + (btnW + gap) * 2, footerY, btnW, 20).build());
   }

   /**
    * Records a header at a virtual offset; extractRenderState draws it with the same scroll
    * mapping as the widgets.
    */
   private void addSection(String key, int baseY) {
      this.sectionMarkers.add(new SectionMarker(baseY, Component.translatable(key)));
   }

   /**
    * Registers the widget both for rendering and input and for repositioning. A widget added only
    * with addRenderableWidget would stay fixed instead of scrolling.
    */
   private void addScrollingWidget(AbstractWidget widget, int baseY) {
      this.scrollingWidgets.add(new PositionedWidget(widget, baseY));
      this.addRenderableWidget(widget);
   }

   /**
    * The click handler opens DeckSelectionScreen with a fresh deckOptions copy, the current
    * selection, and selectDeck as the callback. The label is fixed when the button is built, and
    * updateScrollingWidgets overwrites the given y.
    */
   private Button buildDeckButton() {
      return Button.builder(
              this.deckButtonLabel(),
              b -> this.minecraft.setScreen(
                      new DeckSelectionScreen(
                              this, this.deckOptions(), this.selectedDeck, this::selectDeck
                      )
              )
      ).bounds(this.deckLeft, this.deckTop, this.deckWidth, 20).build();
   }

   private Component deckButtonLabel() {
      // A null or empty selection shows the translated none text. An arrow is appended either way
      // to mark the button as opening another screen.
      String deck = this.selectedDeck != null && !this.selectedDeck.isEmpty()
              ? this.selectedDeck
              : Language.getInstance().getOrDefault("galmetro.config.deck_none");
      return Component.translatable("galmetro.config.deck_button", deck + " ›");
   }

   /**
    * Works on a copy. A selected deck that is missing from the fetched list is put first, so a
    * saved deck stays visible and selectable after a refresh leaves it out.
    */
   private List<String> deckOptions() {
      List<String> vals = new ArrayList<>(this.decks);
      if (this.selectedDeck != null && !this.selectedDeck.isEmpty() && !vals.contains(this.selectedDeck)) {
         vals.addFirst(this.selectedDeck);
      }
      return vals;
   }

   private void selectDeck(String deck) {
      // Null becomes empty and surrounding spaces are trimmed; saveAndClose later turns an empty
      // selection into "Default".
      this.selectedDeck = deck == null ? "" : deck.trim();
      if (this.deckButton != null) {
         this.deckButton.setMessage(this.deckButtonLabel());
      }
   }

   /**
    * Removes the old button from the screen and, by identity, from scrollingWidgets, adds the new
    * one at the same offset, then repositions everything so it lands at the current scroll.
    */
   private void rebuildDeckButton() {
      this.removeWidget(this.deckButton);
      this.scrollingWidgets.removeIf(positioned -> positioned.widget() == this.deckButton);
      this.deckButton = this.buildDeckButton();
      this.addScrollingWidget(this.deckButton, this.deckTop);
      this.updateScrollingWidgets();
   }

   private void refreshDecks() {
      // A second click while a request is in flight is ignored.
      if (!this.refreshPending.compareAndSet(false, true)) {
         return;
      }
      this.statusLine = Component.translatable("galmetro.config.refresh_working");
      if (this.minecraft != null) {
         GalmeTroClient.showDeckRefreshToast(
                 toastText("galmetro.toast.decks_busy_title"),
                 toastText("galmetro.toast.decks_busy_detail"), 950L
         );
      }
      // Uses the unsaved text in the box, so a URL can be tested before Done; an empty string is
      // sent if the box was never built.
      String draftUrl = this.urlBox != null ? this.urlBox.getValue().trim() : "";
      GalmeTroClient.ANKI_CLIENT.deckNamesForSettingsStrict(draftUrl)
              .whenComplete((names, throwable) -> this.minecraft.execute(() -> {
                 this.refreshPending.set(false);
                 if (throwable != null) {
                    // Failures reaching whenComplete are often wrapped in CompletionException; its
                    // cause carries the useful message.
                    Throwable t = throwable instanceof CompletionException && throwable.getCause() != null
                            ? throwable.getCause()
                            : throwable;
                    String msg = t.getMessage();
                    // A blank message falls back to the exception's class name, so the toast
                    // always has text.
                    if (msg == null || msg.isBlank()) {
                       msg = t.getClass().getSimpleName();
                    }
                    // Caps the toast text at 200 characters: 197 characters plus three dots.
                    if (msg.length() > 200) {
                       msg = msg.substring(0, 197) + "...";
                    }
                    GalmeTro.LOGGER.warn("GalmeTro: deck list refresh failed", t);
                    this.statusLine = Component.translatable("galmetro.config.refresh_failed");
                    GalmeTroClient.showDeckRefreshToast(
                            toastText("galmetro.toast.decks_failed_title"), Component.literal(msg)
                    );
                    return;
                 }
                 // A null or empty answer leaves an empty list, which is still cached and counted
                 // as 0.
                 this.decks.clear();
                 if (names != null && !names.isEmpty()) {
                    this.decks.addAll(names);
                 }
                 GalmeTroClient.cacheDeckNames(this.decks);
                 this.statusLine = Component.translatable(
                         "galmetro.config.refresh_done", this.decks.size()
                 );
                 GalmeTroClient.showDeckRefreshToast(
                         toastText("galmetro.toast.decks_done_title"),
                         toastText("galmetro.toast.decks_done_detail", this.decks.size())
                 );
                 // Only the success path rebuilds the button; a failure keeps the old list and
                 // button.
                 this.rebuildDeckButton();
              }));
   }

   /**
    * Resolves the translation to plain text at once, showing the key itself when no translation
    * exists. Arguments are applied with Locale.ROOT; if formatting throws, the unformatted pattern
    * is shown, so a bad translation cannot break the toast.
    */
   private static Component toastText(String key, Object... args) {
      String pattern = Language.getInstance().getOrDefault(key, key);
      if (args.length == 0) {
         return Component.literal(pattern);
      }
      try {
         return Component.literal(String.format(Locale.ROOT, pattern, args));
      } catch (Exception ignored) {
         return Component.literal(pattern);
      }
   }

   private void saveAndClose() {
      // Reads the final values back from the widgets and not only from the callbacks before
      // copying everything into the shared config.
      this.enabled = this.enabledCycle.getValue();
      this.showIdleStatusPill = this.idlePillCycle.getValue();
      this.autoplayCardAudio = this.autoplayAudioCycle.getValue();
      this.showDeckNameInHud = this.showDeckNameCycle.getValue();
      this.urlString = this.urlBox.getValue().trim();
      this.audioVolumePercent = this.volumeSlider.intValue();
      this.autoPopupIntervalSeconds = this.intervalSlider.intValue();
      this.combatCooldownSeconds = this.damageDelaySlider.intValue();
      this.hudPanelWidth = this.hudWidthSlider.intValue();
      this.hudMaxBodyLines = this.hudLinesSlider.intValue();
      ModConfig cfg = ModConfig.get();
      cfg.enabled = this.enabled;
      cfg.showIdleStatusPill = this.showIdleStatusPill;
      cfg.autoplayCardAudio = this.autoplayCardAudio;
      cfg.showDeckNameInHud = this.showDeckNameInHud;
      cfg.ankiConnectUrl = this.urlString.isEmpty() ? "http://127.0.0.1:8765" : this.urlString;
      // An empty selection is saved as the deck "Default".
      if (this.selectedDeck.isEmpty()) {
         this.selectedDeck = "Default";
      }
      cfg.selectedDeck = this.selectedDeck;
      cfg.audioVolumePercent = this.audioVolumePercent;
      cfg.autoPopupIntervalSeconds = this.autoPopupIntervalSeconds;
      cfg.combatCooldownSeconds = this.combatCooldownSeconds;
      cfg.hudPanelWidth = this.hudPanelWidth;
      cfg.hudMaxBodyLines = this.hudMaxBodyLines;
      cfg.hudCorner = this.hudCorner.name();
      // Guarantees an appearance section exists before the config is written.
      if (cfg.uiAppearance == null) {
         cfg.uiAppearance = UiAppearanceConfig.createDefault();
      }
      ModConfig.save();
      // Called after the save so the scheduler sees the new interval.
      CardScheduler.onIntervalConfigChanged();
      this.minecraft.setScreen(this.parent);
   }

   /**
    * Drops all drafts; appearance defaults already written by resetDefaults stay in the live
    * config.
    */
   private void cancel() {
      this.minecraft.setScreen(this.parent);
   }

   @Override
   public void onClose() {
      // Escape does what Cancel does.
      this.cancel();
   }

   /**
    * Resets the drafts and their widgets without saving, so Cancel still discards them. The
    * appearance section is overwritten in the live config at once, and the selected deck is left
    * unchanged.
    */
   private void resetDefaults() {
      this.enabled = true;
      this.showIdleStatusPill = true;
      this.autoplayCardAudio = true;
      this.showDeckNameInHud = true;
      this.urlString = "http://127.0.0.1:8765";
      this.hudCorner = HudCorner.TOP_LEFT;
      this.hudPanelWidth = 220;
      this.hudMaxBodyLines = 14;
      this.audioVolumePercent = 100;
      this.autoPopupIntervalSeconds = 300;
      this.combatCooldownSeconds = 5;
      this.enabledCycle.setValue(true);
      this.idlePillCycle.setValue(true);
      this.showDeckNameCycle.setValue(true);
      this.autoplayAudioCycle.setValue(true);
      if (this.hudCornerButton != null) {
         this.hudCornerButton.setMessage(hudCornerLabel());
      }
      this.urlBox.setValue(this.urlString);
      // setIntValue snaps to the slider's stop list and passes the result to the responder, so
      // drafts and sliders agree.
      this.volumeSlider.setIntValue(this.audioVolumePercent);
      this.intervalSlider.setIntValue(this.autoPopupIntervalSeconds);
      this.damageDelaySlider.setIntValue(this.combatCooldownSeconds);
      this.hudWidthSlider.setIntValue(this.hudPanelWidth);
      this.hudLinesSlider.setIntValue(this.hudMaxBodyLines);
      ModConfig.get().uiAppearance.copyFrom(UiAppearanceConfig.createDefault());
      this.statusLine = Component.translatable("galmetro.config.defaults_reset");
   }

   @Override
   public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
      this.drawThemedBackdrop(graphics);
      UiDraw.drawPanel(
              graphics, this.panelLeft, this.panelTop,
              this.panelRight - this.panelLeft, this.panelBottom - this.panelTop,
              UiDraw.PanelKind.SCREEN
      );
      int headerY = this.panelTop + 10;
      int headerLh = this.font.lineHeight;
      int headerLeft = this.panelLeft + 12;
      int iconEnd = UiDraw.drawIcon(
              graphics, UiTextures.ICON_LOGO, GalmeTroUiTheme.textHeader(),
              headerLeft, headerY, headerLh
      );
      graphics.text(
              this.font, this.title, UiDraw.headerTextX(headerLeft, iconEnd), headerY,
              GalmeTroUiTheme.textHeader(), false
      );
      Component connection = this.connectionSummary();
      graphics.text(this.font, connection, this.panelLeft + 12, headerY + headerLh + 4, this.connectionColor(), false);

      for (SectionMarker marker : this.sectionMarkers) {
         // A header is skipped only once its line lies wholly outside the band.
         int y = this.contentTop + marker.baseY() - this.scrollOffset;
         // With contentTop 68 and a 9-pixel font, a header at y 60 is still drawn because 69 is
         // not above 68.
         if (y + this.font.lineHeight < this.contentTop || y > this.contentBottom) {
            continue;
         }
         UiDraw.drawSectionHeader(graphics, this.font, marker.title(), this.contentLeft - 4, y);
      }

      super.extractRenderState(graphics, mouseX, mouseY, partialTick);
      if (!this.statusLine.getString().isEmpty()) {
         // Sits above the divider at panelBottom - 42 and the buttons at panelBottom - 36.
         graphics.text(this.font, this.statusLine, this.contentLeft, this.panelBottom - 58, GalmeTroUiTheme.textMuted(), false);
      }

      graphics.fill(this.panelLeft + 8, this.panelBottom - 42, this.panelRight - 8, this.panelBottom - 41, GalmeTroUiTheme.panelBorder());
      // The scrollbar appears only when the content is taller than the band.
      if (this.maxScrollOffset() > 0) {
         UiDraw.drawScrollbar(
                 graphics,
                 this.panelRight - 14,
                 this.contentTop,
                 this.contentBottom - this.contentTop,
                 this.scrollOffset,
                 this.maxScrollOffset()
         );
      }
   }

   /**
    * The translation key comes from the enum name, so TOP_LEFT uses
    * "galmetro.config.hud_corner.top_left".
    */
   private Component hudCornerLabel() {
      // The value part's key is built from the corner's enum name in lower case.
      return Component.translatable("galmetro.config.hud_corner")
              .append(": ")
              .append(Component.translatable(
                      "galmetro.config.hud_corner." + this.hudCorner.name().toLowerCase(Locale.ROOT)
              ));
   }

   /**
    * Wraps from the last constant back to the first.
    */
   private static HudCorner nextHudCorner(HudCorner current) {
      HudCorner[] values = HudCorner.values();
      return values[(current.ordinal() + 1) % values.length];
   }

   /**
    * The switch covers each status with a translated text; connectionColor below gives the
    * matching colour.
    */
   private Component connectionSummary() {
      return switch (GalmeTroClient.ANKI_CLIENT.getStatus()) {
         case CONNECTED -> Component.translatable("galmetro.config.connection.connected");
         case DISCONNECTED -> Component.translatable("galmetro.config.connection.disconnected");
         case ERROR -> Component.translatable("galmetro.config.connection.error");
      };
   }

   private int connectionColor() {
      return switch (GalmeTroClient.ANKI_CLIENT.getStatus()) {
         case CONNECTED -> GalmeTroUiTheme.statusOk();
         case DISCONNECTED -> GalmeTroUiTheme.statusWarn();
         case ERROR -> GalmeTroUiTheme.statusErr();
      };
   }

   @Override
   public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
      if (this.maxScrollOffset() <= 0) {
         return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
      }

      int next = this.scrollOffset + (scrollY < 0.0 ? 24 : -24);
      next = Math.max(0, Math.min(next, this.maxScrollOffset()));
      if (next != this.scrollOffset) {
         this.scrollOffset = next;
         this.updateScrollingWidgets();
         return true;
      }

      return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
   }

   private void updateScrollingWidgets() {
      // Maps each offset to the screen and hides and deactivates any widget with no overlap with
      // the band, so it can't be clicked outside the panel. For example contentTop 68, baseY 18
      // and offset 40 give y 46; its bottom edge at 66 is above the band, so it is hidden.
      for (PositionedWidget positioned : this.scrollingWidgets) {
         AbstractWidget widget = positioned.widget();
         int y = this.contentTop + positioned.baseY() - this.scrollOffset;
         widget.setX(this.contentLeft);
         widget.setY(y);
         boolean visible = y < this.contentBottom && y + widget.getHeight() > this.contentTop;
         widget.visible = visible;
         widget.active = visible;
      }
   }

   private int maxScrollOffset() {
      // The band height is floored at 1; a window of height 360 gives a band of 228 and, for
      // content 550, a maximum of 322.
      return Math.max(0, this.contentHeight - Math.max(1, this.contentBottom - this.contentTop));
   }

   /**
    * Returns the stop closest to value; on a tie the earlier stop wins because the comparison is
    * strict, e.g. 6 among the damage stops becomes 5, not 7.
    */
   private static int nearestValue(int value, List<Integer> options) {
      int best = options.getFirst();
      int bestDistance = Math.abs(value - best);
      for (int option : options) {
         int distance = Math.abs(value - option);
         if (distance < bestDistance) {
            best = option;
            bestDistance = distance;
         }
      }
      return best;
   }

   private static Component intervalLabel(Integer seconds) {
      // Null or non-positive means off. Under a minute is shown in seconds, whole minutes in
      // minutes, and anything else in seconds again, e.g. 45 gives seconds, 120 gives 2 minutes
      // and 90 gives 90 seconds.
      if (seconds == null || seconds <= 0) {
         return Component.translatable("galmetro.config.interval_off");
      }
      if (seconds < 60) {
         return Component.translatable("galmetro.config.interval_seconds", seconds);
      }
      if (seconds % 60 == 0) {
         return Component.translatable("galmetro.config.interval_minutes", seconds / 60);
      }
      return Component.translatable("galmetro.config.interval_seconds", seconds);
   }

   private static Component secondsLabel(Integer seconds) {
      // Non-positive reads as off; other values reuse the interval's seconds text.
      if (seconds == null || seconds <= 0) {
         return Component.translatable("galmetro.config.damage_delay_off");
      }
      return Component.translatable("galmetro.config.interval_seconds", seconds);
   }

   /**
    * Slider whose position from 0 to 1 picks an index into a fixed stop list. Each change calls
    * the responder with that stop's value.
    */
   private static final class SettingsSlider extends AbstractSliderButton {

      private final Component label;
      private final List<Integer> values;
      private final IntConsumer responder;

      private SettingsSlider(int x, int y, Component label, List<Integer> values, int initialValue, IntConsumer responder) {
         // The starting position is the nearest stop to the given value; the message stays empty
         // until updateMessage fills it.
         super(x, y, WIDGET_W, 20, Component.empty(), toSliderValue(values, initialValue));
         this.label = label;
         this.values = values;
         this.responder = responder;
         // Pushes the snapped value into the draft at once, so an off-stop config value is saved
         // as its stop, e.g. an interval of 100 becomes 90.
         this.applyValue();
         this.updateMessage();
      }

      static SettingsSlider volume(int x, int y, int initialValue, IntConsumer responder) {
         return new SettingsSlider(x, y, Component.translatable("galmetro.config.volume_label"), VOLUME_STOPS_PERCENT, initialValue, responder);
      }

      static SettingsSlider interval(int x, int y, int initialValue, IntConsumer responder) {
         return new SettingsSlider(x, y, Component.translatable("galmetro.config.interval_label"), TIMER_STOPS_SECONDS, initialValue, responder);
      }

      static SettingsSlider damageDelay(int x, int y, int initialValue, IntConsumer responder) {
         return new SettingsSlider(x, y, Component.translatable("galmetro.config.damage_delay_label"), DAMAGE_DELAY_STOPS_SECONDS, initialValue, responder);
      }

      static SettingsSlider hudWidth(int x, int y, int initialValue, IntConsumer responder) {
         return new SettingsSlider(x, y, Component.translatable("galmetro.config.hud_width"), HUD_WIDTH_STOPS, initialValue, responder);
      }

      static SettingsSlider hudLines(int x, int y, int initialValue, IntConsumer responder) {
         return new SettingsSlider(x, y, Component.translatable("galmetro.config.hud_max_lines"), HUD_LINES_STOPS, initialValue, responder);
      }

      int intValue() {
         return this.values.get(this.index());
      }

      void setIntValue(int value) {
         // Writes the protected position directly; applyValue and updateMessage must follow so the
         // draft and label match the new position.
         this.value = toSliderValue(this.values, value);
         this.applyValue();
         this.updateMessage();
      }

      @Override
      protected void updateMessage() {
         int selected = this.intValue();
         Component valueText;
         // The list reference decides the label format; any list not matched here, which is
         // volume, falls through to the percent text.
         if (this.values == TIMER_STOPS_SECONDS) {
            valueText = intervalLabel(selected);
         } else if (this.values == DAMAGE_DELAY_STOPS_SECONDS) {
            valueText = secondsLabel(selected);
         } else if (this.values == HUD_WIDTH_STOPS) {
            valueText = Component.translatable("galmetro.config.hud_width_value", selected);
         } else if (this.values == HUD_LINES_STOPS) {
            valueText = Component.literal(String.valueOf(selected));
         } else {
            valueText = Component.translatable("galmetro.config.volume_value", selected);
         }
         // Flattened to literal text, so the label's language is fixed at the moment of this call.
         this.setMessage(Component.literal(this.label.getString() + ": " + valueText.getString()));
      }

      @Override
      protected void applyValue() {
         this.responder.accept(this.intValue());
      }

      /**
       * Rounds position times the last index and clamps to the list, e.g. 0.5 on the six width
       * stops gives 2.5, rounded to 3, which is 240.
       */
      private int index() {
         int max = this.values.size() - 1;
         return Math.max(0, Math.min(max, (int) Math.round(this.value * max)));
      }

      /**
       * Turns a value into a position, e.g. 240 in the width stops is index 3, giving 3 / 5 = 0.6;
       * a list with one stop gives 0.
       */
      private static double toSliderValue(List<Integer> values, int initialValue) {
         int nearest = nearestValue(initialValue, values);
         int index = values.indexOf(nearest);
         return values.size() <= 1 ? 0.0 : (double) index / (values.size() - 1);
      }
   }

   /**
    * A widget with its offset below contentTop, before scrolling.
    */
   private record PositionedWidget(AbstractWidget widget, int baseY) {}

   /**
    * A section header with its offset below contentTop, before scrolling.
    */
   private record SectionMarker(int baseY, Component title) {}

   @FunctionalInterface
   private interface IntConsumer {
      void accept(int value);
   }
}
