// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
// No renderer: it draws fills, a plain monospaced text and blits of dynamic textures into an image,
// and records each text it draws with its position.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public final class GuiGraphicsExtractor {
    /** Window pixels per GUI pixel. */
    public static final int SCALE = 2;

    private final int width;
    private final int height;
    private final BufferedImage image;
    private final Graphics2D g2;
    private final List<DrawnText> texts = new ArrayList<>();

    /** One text drawn: where, in which colour. */
    public record DrawnText(String text, int x, int y, int color) {}

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
        this.image = new BufferedImage(width * SCALE, height * SCALE, BufferedImage.TYPE_INT_ARGB);
        this.g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g2.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8 * SCALE));
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public BufferedImage image() {
        return image;
    }

    public List<DrawnText> texts() {
        return texts;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        g2.setColor(new Color(argb, true));
        g2.fillRect(Math.min(x1, x2) * SCALE, Math.min(y1, y2) * SCALE, Math.abs(x2 - x1) * SCALE, Math.abs(y2 - y1) * SCALE);
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    /**
     * The shadow flag is ignored in this stub, which draws every text without a shadow, unlike the
     * game, which adds a drop shadow when it is true; each call is also recorded for texts().
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(new DrawnText(text, x, y, color));
        drawRun(text, x, y, color);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        List<FormattedCharSequence.Run> runs = new ArrayList<>();
        text.visit((run, style) -> runs.add(new FormattedCharSequence.Run(run, style)), null);
        text(font, new FormattedCharSequence(runs), x, y, color);
    }

    public void text(Font font, FormattedCharSequence line, int x, int y, int color) {
        texts.add(new DrawnText(line.text(), x, y, color));
        int cx = x;
        for (FormattedCharSequence.Run run : line.runs()) {
            ChatFormatting style = run.style();
            drawRun(run.text(), cx, y, style == null ? color : color & 0xFF000000 | style.getColor());
            cx += font.width(run.text());
        }
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    /** Draws a width x height region of a registered dynamic texture; other textures are skipped. */
    public void blit(RenderPipeline pipeline, Identifier id, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        if (!(Minecraft.getInstance().getTextureManager().getTexture(id) instanceof DynamicTexture texture)) {
            return;
        }
        NativeImage pixels = texture.getPixels();
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                int tx = (int) u + px;
                int ty = (int) v + py;
                if (tx < pixels.getWidth() && ty < pixels.getHeight()) {
                    g2.setColor(new Color(pixels.getPixel(tx, ty), true));
                    g2.fillRect((x + px) * SCALE, (y + py) * SCALE, SCALE, SCALE);
                }
            }
        }
    }

    private void drawRun(String text, int x, int y, int color) {
        g2.setColor(new Color(color, true));
        int i = 0;
        for (int cp : text.codePoints().toArray()) {
            g2.drawString(new String(Character.toChars(cp)), (x + i * Font.CHAR_WIDTH) * SCALE, (y + 8) * SCALE);
            i++;
        }
    }
}
