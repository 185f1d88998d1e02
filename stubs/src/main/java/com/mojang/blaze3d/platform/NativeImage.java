// Stand-in for Mojang's NativeImage (written for this project).
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    // setPixelRGBA: the colour is stored as ABGR
    public void m_84988_(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    @Override public void close() {}
}
