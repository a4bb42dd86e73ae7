// Stand-in for Minecraft's AbstractTexture (the host, which can't be had here): what was last
// uploaded stands in for the GPU copy.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected int[] texels;
    protected int texelWidth;
    protected int texelHeight;

    public int[] texels() {
        return texels;
    }

    public int texelWidth() {
        return texelWidth;
    }

    public int texelHeight() {
        return texelHeight;
    }

    @Override
    public void close() {
        texels = null;
    }
}
