/*
 * Holds the Identifiers of the mod's UI textures, each built through GalmeTroUiTheme.texture when
 * the class loads. It also answers whether a texture is present in the client's currently loaded
 * resources. UiDraw relies on exists to decide whether an icon is drawn at all and how much width
 * it takes.
 */
package com.galmetro.client.ui;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Texture identifiers for UI elements; {@link #exists} checks whether a texture is present in loaded resources.
 */
public final class UiTextures {

    private UiTextures() {
    }

    public static final Identifier PANEL_CARD = GalmeTroUiTheme.texture("panel_card.png");
    public static final Identifier PANEL_SCREEN = GalmeTroUiTheme.texture("panel_screen.png");
    public static final Identifier PANEL_PILL = GalmeTroUiTheme.texture("panel_pill.png");
    public static final Identifier BAR_ACCENT = GalmeTroUiTheme.texture("bar_accent.png");
    public static final Identifier DIVIDER = GalmeTroUiTheme.texture("divider.png");

    public static final Identifier ICON_LOGO = GalmeTroUiTheme.texture("icon_logo.png");
    public static final Identifier ICON_AUDIO = GalmeTroUiTheme.texture("icon_audio.png");
    public static final Identifier ICON_FLIP = GalmeTroUiTheme.texture("icon_flip.png");
    public static final Identifier ICON_TIMER = GalmeTroUiTheme.texture("icon_timer.png");
    public static final Identifier ICON_MANUAL = GalmeTroUiTheme.texture("icon_manual.png");
    public static final Identifier ICON_CONNECTED = GalmeTroUiTheme.texture("icon_connected.png");
    public static final Identifier ICON_WARN = GalmeTroUiTheme.texture("icon_warn.png");
    public static final Identifier ICON_ERROR = GalmeTroUiTheme.texture("icon_error.png");

    public static final Identifier CHIP_EASE_BG = GalmeTroUiTheme.texture("chip_ease_bg.png");
    public static final Identifier SCROLLBAR_TRACK = GalmeTroUiTheme.texture("scrollbar_track.png");
    public static final Identifier SCROLLBAR_THUMB = GalmeTroUiTheme.texture("scrollbar_thumb.png");
    public static final Identifier PICKER_HUE_STRIP = GalmeTroUiTheme.texture("picker_hue_strip.png");

    public static boolean exists(Identifier id) {
        // Before the client instance exists there is no resource manager, so every texture counts
        // as absent.
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return false;
        }
        ResourceManager manager = client.getResourceManager();
        // The lookup runs on every call and nothing is cached here, so a resource reload changes
        // the answer on the next call. drawIcon and iconSize each call this for every icon they
        // handle.
        Optional<Resource> resource = manager.getResource(id);
        return resource.isPresent();
    }
}
