// Stand-in for Minecraft's DynamicTexture (the host, which can't be had here): it owns its image,
// and upload() takes a copy of the image's pixels for drawing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
        upload();
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        if (pixels == null) {
            throw new IllegalStateException("Texture " + label.get() + " is closed");
        }
        texels = pixels.getPixelsARGB();
        texelWidth = pixels.getWidth();
        texelHeight = pixels.getHeight();
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
