/*
 * Serves the client UI's fixed layout sizes and its colours, each colour read afresh from the
 * uiAppearance section of the mod config on every call, so an edited config shows on the next
 * draw. Hex strings go through UiColorParser: accessors ending in Rgb give the bare 24-bit value,
 * the WithFillAlpha ones pair a colour with panelFillAlpha, and the others, except menuScrim and
 * dividerColor, are fully opaque. When the section is absent it is filled with defaults first and
 * stored back into the config object.
 */
package com.galmetro.client.ui;

import com.galmetro.config.ModConfig;
import com.galmetro.config.UiAppearanceConfig;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/**
 * 主题访问器：从 ModConfig 的 {@code uiAppearance} 段读取配色与透明度。
 */
public final class GalmeTroUiTheme {

	public static final int PAD = 6;
	public static final int PAD_SM = 4;

	/** 界面图标：16×16 */
	public static final int ICON_SIZE = 16;
	/** 屏内提示文字图标：10×10 */
	public static final int HINT_ICON_SIZE = 10;
	public static final int DOT_SIZE = 8;

	/** 九宫格边框像素 */
	public static final int NINE_SLICE_BORDER = 8;

	/** 评分胶囊内边距 */
	public static final int CHIP_PAD_H = 4;
	public static final int CHIP_PAD_V = 2;

	private GalmeTroUiTheme() {
	}

	/**
	 * Replaces a null section in place with UiAppearanceConfig.createDefault(), so every accessor
	 * below sees a non-null object and later calls reuse the stored defaults.
	 */
	private static UiAppearanceConfig appearance() {
		ModConfig cfg = ModConfig.get();
		if (cfg.uiAppearance == null) {
			cfg.uiAppearance = UiAppearanceConfig.createDefault();
		}
		return cfg.uiAppearance;
	}

	// --- 面板填充与描边 ---
	public static int panelFill() {
		UiAppearanceConfig a = appearance();
		return UiColorParser.argb(a.panelFill, a.panelFillAlpha);
	}

	public static int panelFillAlphaValue() {
		return appearance().panelFillAlpha;
	}

	public static int panelBorderRgb() {
		return UiColorParser.parseRgb(appearance().panelBorder);
	}

	public static int panelInnerRgb() {
		return UiColorParser.parseRgb(appearance().panelInner);
	}

	public static int accentRgb() {
		return UiColorParser.parseRgb(appearance().accent);
	}

	/**
	 * Border, inner and accent colours here share the panel fill's alpha, so they fade together
	 * with the panel body.
	 */
	public static int panelBorderWithFillAlpha() {
		UiAppearanceConfig a = appearance();
		return UiColorParser.argb(a.panelBorder, a.panelFillAlpha);
	}

	public static int panelInnerWithFillAlpha() {
		UiAppearanceConfig a = appearance();
		return UiColorParser.argb(a.panelInner, a.panelFillAlpha);
	}

	public static int accentWithFillAlpha() {
		UiAppearanceConfig a = appearance();
		return UiColorParser.argb(a.accent, a.panelFillAlpha);
	}

	// --- 全屏菜单底板 ---
	public static int screenFill() {
		return UiColorParser.opaque(appearance().screenFill);
	}

	/** 黑色遮罩，透明度由 screenFillAlpha 控制 */
	public static int menuScrim() {
		// Black at screenFillAlpha, laid over the screen; UiColorParser.argb clamps the alpha to
		// 0–255.
		return UiColorParser.argb("000000", appearance().screenFillAlpha);
	}

	// --- 实色不透明 ---
	public static int panelBorder() {
		return UiColorParser.opaque(appearance().panelBorder);
	}

	public static int panelInner() {
		return UiColorParser.opaque(appearance().panelInner);
	}

	public static int accentBar() {
		return UiColorParser.opaque(appearance().accent);
	}

	public static int textHeader() {
		return UiColorParser.opaque(appearance().textHeader);
	}

	public static int textBody() {
		return UiColorParser.opaque(appearance().textBody);
	}

	public static int textMuted() {
		return UiColorParser.opaque(appearance().textMuted);
	}

	public static int textHint() {
		return UiColorParser.opaque(appearance().textHint);
	}

	public static int textSection() {
		return UiColorParser.opaque(appearance().textSection);
	}

	public static int statusOk() {
		return UiColorParser.opaque(appearance().statusOk);
	}

	public static int statusWarn() {
		return UiColorParser.opaque(appearance().statusWarn);
	}

	public static int statusErr() {
		return UiColorParser.opaque(appearance().statusErr);
	}

	public static int dotDisabled() {
		return UiColorParser.opaque(appearance().statusDisabled);
	}

	public static int dividerColor() {
		UiAppearanceConfig a = appearance();
		return UiColorParser.argb(a.textBody, a.dividerAlpha);
	}

	/**
	 * Maps a rating of 1–4 to the again, hard, good and easy colours; any other value, including
	 * 0, falls back to the body text colour.
	 */
	public static int easeColor(int ease) {
		UiAppearanceConfig a = appearance();
		String hex = switch (ease) {
			case 1 -> a.easeAgain;
			case 2 -> a.easeHard;
			case 3 -> a.easeGood;
			case 4 -> a.easeEasy;
			default -> a.textBody;
		};
		return UiColorParser.opaque(hex);
	}

	/** 评分按钮底纹：评分色压暗后按 chipBackgroundAlpha 半透 */
	public static int easeChipBackground(int ease) {
		int base = easeColor(ease);
		int r = (base >> 16) & 0xFF;
		int g = (base >> 8) & 0xFF;
		int b = base & 0xFF;
		int chipAlpha = appearance().chipBackgroundAlpha;
		// For chipAlpha in 0–255 this yields chipAlpha itself, e.g. 255 * 160 / 255 = 160.
		int a = Math.min(255, (255 * chipAlpha) / 255);
		// Darkens each channel to 30% with integer division, e.g. a rating colour 0x80C040 becomes
		// 38, 57, 19 (0x26, 0x39, 0x13).
		r = r * 3 / 10;
		g = g * 3 / 10;
		b = b * 3 / 10;
		return ARGB.color(a, r, g, b);
	}

	/**
	 * Paths resolve under textures/gui/ in the galmetro namespace, so pass only the remainder.
	 */
	public static Identifier texture(String path) {
		// For example texture("icons/star.png") yields galmetro:textures/gui/icons/star.png.
		return Identifier.fromNamespaceAndPath("galmetro", "textures/gui/" + path);
	}
}
