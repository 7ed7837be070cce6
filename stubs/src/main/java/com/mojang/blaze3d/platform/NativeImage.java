// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package com.mojang.blaze3d.platform;

/** Pixels of a texture in memory, 0xAARRGGBB. */
public final class NativeImage {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPixel(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }
}
