/*
 * Converts colours between packed 0xRRGGBB ints and HSV triples, and formats HSV as six-digit hex.
 * rgbToHsv and hsvToRgb are inverse up to rounding of each channel to 0–255. For example, 0x33CC99
 * gives r 0.2, g 0.8 and b 0.6, so hue is 60 × (0.4 / 0.6 + 2) = 160, saturation is 0.75 and value
 * is 0.8.
 */
package com.galmetro.client.ui;

/**
 * HSV 与 RGB 互转：色相 0–360，饱和度与明度 0–1。
 */
public final class HsvColor {
	private HsvColor() {
	}

	/** 0xRRGGBB → {hue, saturation, value} */
	public static float[] rgbToHsv(int rgb) {
		float r = (rgb >> 16 & 0xFF) / 255f;
		float g = (rgb >> 8 & 0xFF) / 255f;
		float b = (rgb & 0xFF) / 255f;
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float delta = max - min;
		float hue;
		// A grey has no hue; 0 is used so the picker's hue marker sits at the top.
		if (delta == 0f) {
			hue = 0f;
		} else if (max == r) {
			// Java's % keeps the sign, so magenta (g 0, b 1) gives −60 here, and the check below
			// turns that into 300.
			hue = 60f * (((g - b) / delta) % 6f);
		} else if (max == g) {
			hue = 60f * ((b - r) / delta + 2f);
		} else {
			hue = 60f * ((r - g) / delta + 4f);
		}
		if (hue < 0f) {
			hue += 360f;
		}
		float saturation = max == 0f ? 0f : delta / max;
		return new float[] {hue, saturation, max};
	}

	/** HSV → 0xRRGGBB；hue 360 与 0 相同，越界的饱和度与明度截断到 0–1 */
	public static int hsvToRgb(float hue, float saturation, float value) {
		// Folds any hue into [0, 360): −30 becomes 330 and 360 becomes 0.
		float h = ((hue % 360f) + 360f) % 360f;
		float s = Math.max(0f, Math.min(1f, saturation));
		float v = Math.max(0f, Math.min(1f, value));
		float c = v * s;
		float x = c * (1f - Math.abs((h / 60f) % 2f - 1f));
		float m = v - c;
		float r;
		float g;
		float b;
		// The sector index is 0–5, and default covers 5.
		switch ((int) (h / 60f)) {
			case 0 -> { r = c; g = x; b = 0f; }
			case 1 -> { r = x; g = c; b = 0f; }
			case 2 -> { r = 0f; g = c; b = x; }
			case 3 -> { r = 0f; g = x; b = c; }
			case 4 -> { r = x; g = 0f; b = c; }
			default -> { r = c; g = 0f; b = x; }
		}
		return channel(r + m) << 16 | channel(g + m) << 8 | channel(b + m);
	}

	/** HSV → 六位大写十六进制，不带 '#'，与 UiAppearanceConfig 存储格式一致 */
	public static String toHex(float hue, float saturation, float value) {
		// %06X zero-pads, so pure green gives "00FF00".
		return String.format("%06X", hsvToRgb(hue, saturation, value));
	}

	private static int channel(float unit) {
		// Math.round rounds halves up, so 0.5 maps to 128.
		return Math.round(unit * 255f);
	}
}
