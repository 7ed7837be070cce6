package com.galmetro.client.ui;

import com.galmetro.config.UiAppearanceConfig;

import net.minecraft.util.ARGB;

/**
 * 统一「HEX RGB + 独立 alpha」组装 ARGB。分层透明度由 {@link UiAppearanceConfig} 的 alpha 字段控制，
 * 本类仅负责颜色字符串 → int。
 */
public final class UiColorParser {
	private UiColorParser() {
	}

	/** 实色 RGB + alpha（0–255，越界截断） */
	public static int argb(String rgbHex, int alpha255) {
		int rgb = parseRgb(rgbHex);
		// Out-of-range alpha is clamped, e.g. 300 becomes 255 and -5 becomes 0.
		int a = Math.max(0, Math.min(255, alpha255));
		return ARGB.color(a, rgb);
	}

	/** 由 int RGB + alpha 组装 ARGB */
	public static int argb(int rgb24, int alpha255) {
		int a = Math.max(0, Math.min(255, alpha255));
		// Bits above the low 24 of rgb24 are dropped, so only alpha255 sets the alpha.
		return ARGB.color(a, rgb24 & 0xFFFFFF);
	}

	/** 完全不透明 */
	public static int opaque(String rgbHex) {
		return ARGB.opaque(parseRgb(rgbHex));
	}

	public static int parseRgb(String input) {
		// Integer.parseInt throws NumberFormatException if the normalized string is not hex.
		String normalized = UiAppearanceConfig.normalizeHex(input, "FFFFFF");
		return Integer.parseInt(normalized, 16);
	}

	/**
	 * Porter-Duff source-over：前景 {@code foregroundArgb} 叠加到背景 {@code backdropArgb}（均为 ARGB）。
	 */
	public static int compositeOver(int backdropArgb, int foregroundArgb) {
		// The s values are the source (foreground), the d values the destination (backdrop). Both
		// shortcuts always return an opaque colour.
		int sa = ARGB.alpha(foregroundArgb);
		if (sa <= 0) {
			return ARGB.opaque(backdropArgb);
		}
		if (sa >= 255) {
			return ARGB.opaque(foregroundArgb);
		}
		int da = ARGB.alpha(backdropArgb);
		int sr = ARGB.red(foregroundArgb), sg = ARGB.green(foregroundArgb), sb = ARGB.blue(foregroundArgb);
		int dr = ARGB.red(backdropArgb), dg = ARGB.green(backdropArgb), db = ARGB.blue(backdropArgb);
		int invSa = 255 - sa;
		// Rounded integer blend: opaque black under 0x80FFFFFF gives outA = 128 + 127 = 255 and
		// each channel (255·128 + 127) / 255 = 128, i.e. 0xFF808080.
		int outA = sa + (da * invSa + 127) / 255;
		if (outA <= 0) {
			return ARGB.opaque(backdropArgb);
		}
		int outR = (sr * sa + dr * da * invSa / 255 + outA / 2) / outA;
		int outG = (sg * sa + dg * da * invSa / 255 + outA / 2) / outA;
		int outB = (sb * sa + db * da * invSa / 255 + outA / 2) / outA;
		return ARGB.color(outA, outR, outG, outB);
	}
}
