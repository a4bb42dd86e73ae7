package com.zentelor.client.editor;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Base interface for editor tools.
 * Each tool defines how mouse interaction modifies the skin pixels.
 */
public interface EditorTool {
    /**
     * Applies the tool effect at the given pixel coordinates.
     * @param image The NativeImage to modify
     * @param x Pixel x coordinate in the skin texture
     * @param y Pixel y coordinate in the skin texture
     * @param color The color to use (ARGB format: 0xAARRGGBB)
     * @param history The edit history to record the change
     */
    void apply(NativeImage image, int x, int y, int color, EditHistory history);
    
    /**
     * Gets the name of this tool.
     */
    String getName();
}
