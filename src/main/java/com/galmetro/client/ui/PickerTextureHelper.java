/*
 * Creates, re-bakes and releases the 128×128 texture behind the picker's saturation/value square:
 * createSvTexture bakes a hue into a new DynamicTexture and uploads it, register binds it to an id
 * in the galmetro namespace, and release drops that id from the texture manager and closes the
 * texture, skipping whichever argument is null.
 */
package com.galmetro.client.ui;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * 取色器 SV 动态纹理生命周期（DynamicTexture + Minecraft.TextureManager）。
 */
public final class PickerTextureHelper {
	private static final int SV_TEX_SIZE = 128;

	private PickerTextureHelper() {
	}

	public static int svTextureSize() {
		return SV_TEX_SIZE;
	}

	/** 按给定色相重绘 SV 面像素：横向饱和度，纵向明度 */
	public static void bakeSvPlane(NativeImage image, float hue) {
		int w = image.getWidth();
		int h = image.getHeight();
		for (int py = 0; py < h; py++) {
			// Row 0 is value 1 and the last row value 0; column 0 is saturation 0, so the top-left
			// pixel is white and the bottom row black.
			float v = 1f - (float) py / (h - 1);
			for (int px = 0; px < w; px++) {
				float s = (float) px / (w - 1);
				int rgb = HsvColor.hsvToRgb(hue, s, v);
				image.setPixel(px, py, opaqueRgbToArgb(rgb));
			}
		}
	}

	public static DynamicTexture createSvTexture(float initialHue) {
		DynamicTexture texture = new DynamicTexture("galmetro_picker_sv", SV_TEX_SIZE, SV_TEX_SIZE, false);
		NativeImage image = texture.getPixels();
		if (image != null) {
			bakeSvPlane(image, initialHue);
			texture.upload();
		}
		return texture;
	}

	public static Identifier register(Minecraft client, String path, DynamicTexture texture) {
		Identifier id = Identifier.fromNamespaceAndPath("galmetro", path);
		client.getTextureManager().register(id, texture);
		return id;
	}

	public static void release(Minecraft client, Identifier id, DynamicTexture texture) {
		if (client != null && id != null) {
			client.getTextureManager().release(id);
		}
		if (texture != null) {
			texture.close();
		}
	}

	/** RGB int → 带满 alpha 的像素 int */
	private static int opaqueRgbToArgb(int rgb) {
		int r = rgb >> 16 & 0xFF;
		int g = rgb >> 8 & 0xFF;
		int b = rgb & 0xFF;
		// Rebuilds the pixel from the separate channels with alpha 0xFF, e.g. 0x3366CC becomes
		// 0xFF3366CC.
		return 0xFF000000 | b | (g << 8) | (r << 16);
	}
}
