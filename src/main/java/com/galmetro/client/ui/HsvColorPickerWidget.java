/*
 * Keeps the chosen colour as hue (0–360) plus saturation and value (0–1) and turns pointer input
 * into those numbers: a press inside the 96×96 square sets saturation across and value down, a
 * press in the strip to its right sets hue, and later drags keep updating whichever part was
 * pressed until release. Each change runs the onChanged callback. The square is drawn from a
 * dynamic texture created and registered at construction and re-baked when hue moves; dispose()
 * must be called to release it, after which clicks are ignored and the square is no longer drawn.
 */
package com.galmetro.client.ui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * HSV 取色器：左 SV、右 Hue 竖条。
 */
public final class HsvColorPickerWidget extends AbstractWidget {
	private static final RenderPipeline GUI_TEXTURED = RenderPipelines.GUI_TEXTURED;

	private static final int SV_SIZE = 96;
	private static final int HUE_W = 14;
	private static final int HUE_TEX_H = 128;
	/** Hue 变化超过此阈值才重建 SV 纹理 */
	private static final float HUE_EPSILON = 0.05f;

	private static final int[] HUE_ROW_COLORS = buildHueRowColors();

	private final Minecraft client;
	private float hue;
	private float saturation;
	private float value;
	private boolean dragSv;
	private boolean dragHue;
	private Runnable onChanged;

	private DynamicTexture svTexture;
	private Identifier svTextureId;
	/**
	 * NaN until the first bake; holds the hue last written into the texture, so small hue drags
	 * skip the costly re-bake.
	 */
	private float lastBakedHue = Float.NaN;
	private boolean disposed;

	public HsvColorPickerWidget(Minecraft client, int x, int y, Runnable onChanged) {
		// Width is the square, a 4-pixel gap and the hue strip: 96 + 4 + 14 = 114; height is 96.
		super(x, y, SV_SIZE + 4 + HUE_W, SV_SIZE,
			Component.empty());
		this.client = client;
		this.onChanged = onChanged;
		initSvTexture();
	}

	public void setOnChanged(Runnable onChanged) {
		this.onChanged = onChanged;
	}

	public void setFromRgb(int rgb) {
		float[] hsv = HsvColor.rgbToHsv(rgb);
		this.hue = hsv[0];
		this.saturation = hsv[1];
		this.value = hsv[2];
		// Forced so the square matches the new hue even when it differs from the baked hue by less
		// than HUE_EPSILON.
		rebuildSvTextureIfNeeded(true);
	}

	public void setFromHex(String hex) {
		setFromRgb(UiColorParser.parseRgb(hex));
	}

	public String currentHex() {
		return HsvColor.toHex(hue, saturation, value);
	}

	public int currentRgb() {
		return HsvColor.hsvToRgb(hue, saturation, value);
	}

	/**
	 * Repeated calls return early, so the texture is released and closed only once.
	 */
	public void dispose() {
		if (disposed) {
			return;
		}
		disposed = true;
		PickerTextureHelper.release(client, svTextureId, svTexture);
		svTextureId = null;
		svTexture = null;
	}

	private void initSvTexture() {
		svTexture = PickerTextureHelper.createSvTexture(hue);
		svTextureId = PickerTextureHelper.register(client, "dynamic/picker_sv", svTexture);
		lastBakedHue = hue;
	}

	private void rebuildSvTextureIfNeeded(boolean force) {
		if (disposed || svTexture == null) {
			return;
		}
		// Without force, a hue within 0.05 of the baked hue keeps the old texture; e.g. baked
		// 120.00 and now 120.03 skips the bake.
		if (!force && !Float.isNaN(lastBakedHue) && Math.abs(hue - lastBakedHue) < HUE_EPSILON) {
			return;
		}
		NativeImage image = svTexture.getPixels();
		if (image != null) {
			PickerTextureHelper.bakeSvPlane(image, hue);
			svTexture.upload();
			lastBakedHue = hue;
		}
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		int svX = getX();
		int svY = getY();
		int hueX = svX + SV_SIZE + 4;
		int hueY = svY;

		// 左：SV（动态纹理）
		if (svTextureId != null) {
			int texSize = PickerTextureHelper.svTextureSize();
			g.blit(GUI_TEXTURED, svTextureId, svX, svY, 0f, 0f, SV_SIZE, SV_SIZE, texSize, texSize);
		}

		// 右：Hue 条
		if (UiTextures.exists(UiTextures.PICKER_HUE_STRIP)) {
			g.blit(GUI_TEXTURED, UiTextures.PICKER_HUE_STRIP, hueX, hueY, 0f, 0f, HUE_W, SV_SIZE,
				HUE_W, HUE_TEX_H);
		} else {
			drawHueStripFallback(g, hueX, hueY);
		}

		// SV 十字光标
		int cx = svX + Math.round(saturation * (SV_SIZE - 1));
		int cy = svY + Math.round((1f - value) * (SV_SIZE - 1));
		g.fill(cx - 2, cy - 2, cx + 3, cy + 3, 0xFFFFFFFF);
		g.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xFF000000);
		// Hue 箭头
		int hy = hueY + Math.round((hue / 360f) * (SV_SIZE - 1));
		g.fill(hueX - 1, hy, hueX + HUE_W + 1, hy + 2, 0xFFFFFFFF);
	}

	private static void drawHueStripFallback(GuiGraphicsExtractor g, int hueX, int hueY) {
		for (int py = 0; py < SV_SIZE; py++) {
			g.fill(hueX, hueY + py, hueX + HUE_W, hueY + py + 1, HUE_ROW_COLORS[py]);
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (!active || !visible || disposed || !contains(event.x(), event.y())) {
			return false;
		}
		double mx = event.x();
		double my = event.y();
		int svX = getX();
		int svY = getY();
		int hueX = svX + SV_SIZE + 4;
		// Presses in the 4-pixel gap between square and strip fail both tests and return false.
		if (mx >= svX && mx < svX + SV_SIZE && my >= svY && my < svY + SV_SIZE) {
			dragSv = true;
			updateSv(mx, my);
			return true;
		}
		if (mx >= hueX && mx < hueX + HUE_W && my >= svY && my < svY + SV_SIZE) {
			dragHue = true;
			updateHue(my);
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		dragSv = false;
		dragHue = false;
		return super.mouseReleased(event);
	}

	@Override
	protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
		if (dragSv) {
			updateSv(event.x(), event.y());
		} else if (dragHue) {
			updateHue(event.y());
		}
	}

	private boolean contains(double mx, double my) {
		return mx >= getX() && mx < getX() + getWidth()
			&& my >= getY() && my < getY() + getHeight();
	}

	private void updateSv(double mx, double my) {
		// Dividing by 95 rather than 96 lets the last pixel column reach 1, e.g. mx − x = 95 gives
		// saturation 1; positions dragged outside are clamped.
		saturation = (float) Math.max(0, Math.min(1, (mx - getX()) / (SV_SIZE - 1.0)));
		value = (float) Math.max(0, Math.min(1, 1.0 - (my - getY()) / (SV_SIZE - 1.0)));
		notifyChanged();
	}

	private void updateHue(double my) {
		hue = (float) Math.max(0, Math.min(360, 360.0 * (my - getY()) / (SV_SIZE - 1.0)));
		rebuildSvTextureIfNeeded(false);
		notifyChanged();
	}

	private static int[] buildHueRowColors() {
		int[] colors = new int[SV_SIZE];
		for (int py = 0; py < SV_SIZE; py++) {
			// Same row-to-hue mapping as updateHue: row 0 is 0° and row 95 is 360°; the alpha bits
			// make each row opaque for fill.
			float h = 360f * py / (SV_SIZE - 1f);
			colors[py] = 0xFF000000 | HsvColor.hsvToRgb(h, 1f, 1f);
		}
		return colors;
	}

	private void notifyChanged() {
		if (onChanged != null) {
			onChanged.run();
		}
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
		defaultButtonNarrationText(output);
	}
}
