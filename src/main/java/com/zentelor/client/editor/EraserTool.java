/*
 * Erase tool that sets one in-bounds pixel to fully zero, recording its old value in the edit
 * history first; the color argument is ignored.
 */
package com.zentelor.client.editor;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Eraser tool: sets pixels to transparent.
 */
public class EraserTool implements EditorTool {
    private static final int TRANSPARENT = 0x00000000;
    
    @Override
    public void apply(NativeImage image, int x, int y, int color, EditHistory history) {
        if (x < 0 || x >= image.getWidth() || y < 0 || y >= image.getHeight()) {
            return;
        }
        
        int oldColor = image.getPixel(x, y);
        // Pixels already at zero are skipped, so going over erased areas again adds nothing to the
        // current action.
        if (oldColor != TRANSPARENT) {
            history.recordChange(x, y, oldColor, TRANSPARENT);
            image.setPixel(x, y, TRANSPARENT);
        }
    }
    
    @Override
    public String getName() {
        return "Eraser";
    }
}
