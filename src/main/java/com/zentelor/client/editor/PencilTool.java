/*
 * Pencil tool that writes the given color to one in-bounds pixel, recording the old and new values
 * in the edit history first.
 */
package com.zentelor.client.editor;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Pencil tool: draws single pixels with the selected color.
 */
public class PencilTool implements EditorTool {
    @Override
    public void apply(NativeImage image, int x, int y, int color, EditHistory history) {
        if (x < 0 || x >= image.getWidth() || y < 0 || y >= image.getHeight()) {
            return;
        }
        
        int oldColor = image.getPixel(x, y);
        // Skipping pixels that already hold the color keeps repeated strokes from filling the
        // action with no-op changes.
        if (oldColor != color) {
            history.recordChange(x, y, oldColor, color);
            image.setPixel(x, y, color);
        }
    }
    
    @Override
    public String getName() {
        return "Pencil";
    }
}
