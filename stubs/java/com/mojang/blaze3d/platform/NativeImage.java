// Stand-in for Minecraft's NativeImage (the host, which can't be had here): a heap image that
// reads and writes real PNG files. A pixel is an int 0xAARRGGBB.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    /**
     * Only RGBA exists here, while Minecraft's Format also has RGB and luminance formats, and read
     * always gives RGBA whatever channels the PNG holds.
     */
    public enum Format { RGBA }

    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The clear flag is ignored, because a new Java int array always starts zeroed, whereas
     * Minecraft's NativeImage leaves its memory uninitialized when clear is false.
     */
    public NativeImage(int width, int height, boolean clear) {
        this(Format.RGBA, width, height, clear);
    }

    public NativeImage(Format format, int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        if (bytes.length < PNG_SIGNATURE.length
                || !Arrays.equals(Arrays.copyOf(bytes, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
            throw new IOException("Bad PNG Signature");
        }
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        if (decoded == null) {
            throw new IOException("Could not load image");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixel(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void setPixel(int x, int y, int color) {
        pixels()[index(x, y)] = color;
    }

    public void copyFrom(NativeImage other) {
        if (other.width != width || other.height != height) {
            throw new IllegalArgumentException("Image sizes differ");
        }
        System.arraycopy(other.pixels(), 0, pixels(), 0, pixels.length);
    }

    /** A copy of all pixels, row by row; for the stand-in texture manager and renderer. */
    public int[] getPixelsARGB() {
        return pixels().clone();
    }

    public void writeToFile(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, width, height, pixels(), 0, width);
        if (!ImageIO.write(out, "png", path.toFile())) {
            throw new IOException("No PNG writer");
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] pixels() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return x + y * width;
    }
}
